package com.synolor.arke.db;

import java.util.List;

import se.lublin.humla.model.Server;

/**
 * Local store of saved servers, access tokens, per-server local mute and ignore lists, pinned
 * channels and client certificates (PKCS#12).
 */
public interface MumlaDatabase {
    void open();

    void close();

    void addServer(Server server);

    void updateServer(Server server);

    List<String> getAccessTokens(long serverId);

    List<Integer> getPinnedChannels(long serverId);

    List<Integer> getLocalMutedUsers(long serverId);

    void addLocalMutedUser(long serverId, int userId);

    void removeLocalMutedUser(long serverId, int userId);

    List<Integer> getLocalIgnoredUsers(long serverId);

    void addLocalIgnoredUser(long serverId, int userId);

    void removeLocalIgnoredUser(long serverId, int userId);

    DatabaseCertificate addCertificate(String name, byte[] data);

    /** The certificate's PKCS#12 bytes, or null when no such certificate is stored. */
    byte[] getCertificateData(long id);
}
