// Stand-in replacement of the voice library se.lublin.humla: the live session with the voice server.
// Lookups throw IllegalStateException while there is no connection.
package se.lublin.humla;

import se.lublin.humla.model.IChannel;
import se.lublin.humla.model.IUser;

public interface IHumlaSession {
    IChannel getSessionChannel();

    IUser getUser(int session);

    IChannel getChannel(int id);

    IChannel getRootChannel();

    int getSessionId();

    IUser getSessionUser();

    void joinChannel(int channelId);

    void sendUserTextMessage(int session, String message);

    void sendChannelTextMessage(int channelId, String message, boolean tree);

    void createChannel(int parent, String name, String description, int position, boolean temporary);

    void setSelfMuteDeafState(boolean muted, boolean deafened);

    void requestChannelDescription(int channelId);

    void requestComment(int session);

    void setUserComment(int session, String comment);

    void enableBluetoothSco();

    void disableBluetoothSco();

    boolean isTalking();

    void setTalkingState(boolean talking);
}
