// Stand-in replacement of the voice library se.lublin.humla: a user on the voice server.
package se.lublin.humla.model;

public interface IUser {
    int getSession();

    String getName();

    IChannel getChannel();

    TalkState getTalkState();

    boolean isSelfMuted();

    boolean isSelfDeafened();

    boolean isMuted();

    boolean isDeafened();

    boolean isSuppressed();

    byte[] getTexture();

    byte[] getTextureHash();

    boolean isRecording();

    String getComment();

    int getUserId();

    boolean isLocalMuted();

    boolean isLocalIgnored();
}
