// Stand-in replacement of the voice library se.lublin.humla: the events of the voice service, delivered on the main thread.
package se.lublin.humla.util;

import java.security.cert.X509Certificate;

import se.lublin.humla.model.Channel;
import se.lublin.humla.model.IChannel;
import se.lublin.humla.model.IMessage;
import se.lublin.humla.model.IUser;

public interface IHumlaObserver {
    void onConnected();

    void onConnecting();

    /** e is null after a deliberate disconnect. */
    void onDisconnected(HumlaException e);

    void onTLSHandshakeFailed(X509Certificate[] chain);

    void onChannelAdded(IChannel channel);

    void onChannelStateUpdated(IChannel channel);

    void onChannelRemoved(IChannel channel);

    void onUserConnected(IUser user);

    void onUserStateUpdated(IUser user);

    void onUserTalkStateUpdated(IUser user);

    void onUserJoinedChannel(IUser user, IChannel newChannel, IChannel oldChannel);

    void onUserRemoved(IUser user, String reason, Channel finalChannel);

    /** A text message received from the server (never one this client sent). */
    void onMessageLogged(IMessage message);

    void onLogInfo(String message);

    void onLogWarning(String message);

    void onLogError(String message);

    void onPermissionDenied(String reason);

    void onLogout();

    void onPtt(int pttStatus);

    void onSos(boolean isStart);

    void onSosReceived(String who, IChannel channel, boolean isStart);
}
