// Stand-in replacement of the voice library se.lublin.humla: the voice server to connect to.
package se.lublin.humla.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Fields are final and there are no setters here, unlike Humla's Server, whose id, name, host,
 * port, username and password can each be set after construction.
 */
public class Server implements Parcelable {
    private final long id;
    private final String name, host, username, password;
    private final int port;

    public Server(long id, String name, String host, int port, String username, String password) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public long getId() { return id; }
    public String getName() { return name; }
    public String getHost() { return host; }
    public int getPort() { return port; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }

    /** A server stored in the local database has an id; -1 means unsaved. */
    public boolean isSaved() { return id != -1; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(name);
        out.writeString(host);
        out.writeInt(port);
        out.writeString(username);
        out.writeString(password);
    }

    public static final Creator<Server> CREATOR = new Creator<Server>() {
        @Override
        public Server createFromParcel(Parcel in) {
            return new Server(in.readLong(), in.readString(), in.readString(), in.readInt(), in.readString(), in.readString());
        }

        @Override
        public Server[] newArray(int size) {
            return new Server[size];
        }
    };
}
