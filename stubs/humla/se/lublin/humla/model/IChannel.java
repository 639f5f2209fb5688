// Stand-in replacement of the voice library se.lublin.humla: a channel of the voice server.
package se.lublin.humla.model;

import java.util.List;

public interface IChannel {
    int getId();

    String getName();

    boolean isTemporary();

    List<IChannel> getSubchannels();

    List<IUser> getUsers();

    int getSubchannelUserCount();

    List<IChannel> getLinks();

    int getPosition();

    String getDescription();
}
