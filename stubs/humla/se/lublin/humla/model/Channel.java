// Stand-in replacement of the voice library se.lublin.humla: a channel as the server's ChannelState messages describe it.
// One instance per channel id, so equals is identity.
package se.lublin.humla.model;

import java.util.ArrayList;
import java.util.List;

public class Channel implements IChannel {
    final int id;
    String name = "";
    Channel parent;
    boolean temporary;
    int position;
    String description;
    final List<IChannel> subchannels = new ArrayList<>();
    final List<IUser> users = new ArrayList<>();
    final List<IChannel> links = new ArrayList<>();

    Channel(int id) {
        this.id = id;
    }

    @Override public int getId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isTemporary() { return temporary; }
    @Override public List<IChannel> getSubchannels() { return subchannels; }
    @Override public List<IUser> getUsers() { return users; }
    @Override public List<IChannel> getLinks() { return links; }
    @Override public int getPosition() { return position; }
    @Override public String getDescription() { return description; }

    @Override
    public int getSubchannelUserCount() {
        int count = users.size();
        for (IChannel c : subchannels) count += c.getSubchannelUserCount();
        return count;
    }
}
