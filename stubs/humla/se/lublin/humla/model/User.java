// Stand-in replacement of the voice library se.lublin.humla: a user as the server's UserState messages describe it.
package se.lublin.humla.model;

/**
 * Session sets these package-private fields directly. Humla's User has setters and more state,
 * such as its hashes and a priority speaker flag.
 */
public class User implements IUser {
    final int session;
    String name = "";
    Channel channel;
    TalkState talkState = TalkState.PASSIVE;
    boolean selfMuted, selfDeafened, muted, deafened, suppressed, recording, localMuted, localIgnored;
    byte[] texture, textureHash;
    String comment;
    int userId = -1;

    User(int session) {
        this.session = session;
    }

    @Override public int getSession() { return session; }
    @Override public String getName() { return name; }
    @Override public IChannel getChannel() { return channel; }
    @Override public TalkState getTalkState() { return talkState; }
    @Override public boolean isSelfMuted() { return selfMuted; }
    @Override public boolean isSelfDeafened() { return selfDeafened; }
    @Override public boolean isMuted() { return muted; }
    @Override public boolean isDeafened() { return deafened; }
    @Override public boolean isSuppressed() { return suppressed; }
    @Override public byte[] getTexture() { return texture; }
    @Override public byte[] getTextureHash() { return textureHash; }
    @Override public boolean isRecording() { return recording; }
    @Override public String getComment() { return comment; }
    @Override public int getUserId() { return userId; }
    @Override public boolean isLocalMuted() { return localMuted; }
    @Override public boolean isLocalIgnored() { return localIgnored; }
}
