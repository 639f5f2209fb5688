// Stand-in replacement of the voice library se.lublin.humla: an observer that ignores every event; override what you need.
package se.lublin.humla.util;

import java.security.cert.X509Certificate;

import se.lublin.humla.model.Channel;
import se.lublin.humla.model.IChannel;
import se.lublin.humla.model.IMessage;
import se.lublin.humla.model.IUser;

public class HumlaObserver implements IHumlaObserver {
    @Override public void onConnected() {}
    @Override public void onConnecting() {}
    @Override public void onDisconnected(HumlaException e) {}
    @Override public void onTLSHandshakeFailed(X509Certificate[] chain) {}
    @Override public void onChannelAdded(IChannel channel) {}
    @Override public void onChannelStateUpdated(IChannel channel) {}
    @Override public void onChannelRemoved(IChannel channel) {}
    @Override public void onUserConnected(IUser user) {}
    @Override public void onUserStateUpdated(IUser user) {}
    @Override public void onUserTalkStateUpdated(IUser user) {}
    @Override public void onUserJoinedChannel(IUser user, IChannel newChannel, IChannel oldChannel) {}
    @Override public void onUserRemoved(IUser user, String reason, Channel finalChannel) {}
    @Override public void onMessageLogged(IMessage message) {}
    @Override public void onLogInfo(String message) {}
    @Override public void onLogWarning(String message) {}
    @Override public void onLogError(String message) {}
    @Override public void onPermissionDenied(String reason) {}
    @Override public void onLogout() {}
    @Override public void onPtt(int pttStatus) {}
    @Override public void onSos(boolean isStart) {}
    @Override public void onSosReceived(String who, IChannel channel, boolean isStart) {}
}
