/*
 * Stores app settings in one private SharedPreferences file and offers typed getters and setters
 * over fixed keys. Every read goes through sp(), and each put method writes through editor() and
 * commits synchronously, so a setter has persisted its value when it returns; clear() instead uses
 * the asynchronous apply. Missing keys read as false, 0, 0f or an empty string, and derived
 * getters build on those defaults: aliases fall back to channel names, the server record adds a
 * per-install id to the stored username, and the SOS list is a comma-joined string rebuilt on
 * every change. Location fixes are stored only when isBetterLocation accepts them.
 */
package com.synolor.arke.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.gson.Gson;
import com.synolor.arke.app.bean.LatLong;
import com.synolor.arke.app.bean.UserList;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import se.lublin.humla.model.Server;

/**
 * @class PrefsManager Description
 * <p/>
 * Handle all shared values between instance / classes.
 */

public class PrefsManager {
    /**
     * Name of the single preferences file that every accessor in this class reads and writes.
     */
    private static final String PERFERENCE_NAME = "AppFrame";

    private final Context mContext;

    /**
     * Public so other classes can read the same connection keys directly; setDefaultServer writes
     * each of them.
     */
    public static final String MUMBLE_NAME = "mum_name";
    public static final String MUMBLE_HOST = "mum_host";
    public static final String MUMBLE_PORT = "mum_port";
    public static final String MUMBLE_USERNAME = "mum_username";
    public static final String MUMBLE_PASSWORD = "mum_password";
    public static final String MUMBLE_CHANNEL = "mum_channel";
    public static final String MUMBLE_SERVER_ID = "mum_server_id";
    public static final String MUMBLE_ID = "mum_id";

    public PrefsManager(final Context context) {
        mContext = context;
    }

    /**
     * Looks the file up through the context on every call rather than caching it, so each accessor
     * sees the current stored values.
     */
    public SharedPreferences sp() {
        return mContext.getSharedPreferences(PERFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor editor() {
        return sp().edit();
    }

    /** Remove all preferences */
    public void clear() {
        // Uses apply, which returns before the disk write finishes, unlike the put methods, which
        // commit and report success.
        editor().clear().apply();
    }

    public boolean contains() {
        return sp().contains(PERFERENCE_NAME);
    }

    public Boolean getBoolean(final String index) {
        return sp().getBoolean(index, false);
    }

    public Boolean getBooleanDefaultTrue(final String index) {
        return sp().getBoolean(index, true);
    }

    public Float getFloat(final String index) {
        return sp().getFloat(index, 0);
    }

    public int getInt(final String index) {
        return sp().getInt(index, 0);
    }

    public long getLong(final String index) {
        return sp().getLong(index, 0);
    }


    /**
     * An empty string is the "unset" marker that getUUID, getLatLng, getMapZoom, getBaseUrl and
     * the alias getters test for.
     */
    public String getString(final String index) {
        return sp().getString(index, "");
    }


    /**
     * commit blocks until the write finishes and returns false if it fails; each put method opens
     * its own editor, so a multi-key setter performs one commit per key.
     */
    public boolean putBoolean(final String index, final boolean value) {
        return editor().putBoolean(index, value).commit();
    }

    public boolean putFloat(final String index, final Float value) {
        return editor().putFloat(index, value).commit();
    }

    public boolean putInt(final String index, final int value) {
        return editor().putInt(index, value).commit();
    }

    public boolean putLong(final String index, final Long value) {
        return editor().putLong(index, value).commit();
    }

    public boolean putString(final String index, final String value) {
        return editor().putString(index, value).commit();
    }

    /**
     * Creates the id lazily on first use: the first 8 characters of a random UUID, which are hex
     * digits, are stored under "unique_id". Every later call returns the same value until the
     * preferences are cleared.
     */
    public String getUUID() {
        String uid = getString("unique_id");

        if (uid.isEmpty()) {
            uid = UUID.randomUUID().toString().substring(0, 8);
            putString("unique_id", uid);
        }

        return uid;
    }

    public void setAccessChannels(String channels) {
        putString("userChannels", channels);
    }

    public String getAccessChannels() {
        return getString("userChannels");
    }

    public boolean isLogin() {
        return getBoolean("isLogin");
    }

    public void setIsLogin(Boolean isLogin) {
        putBoolean("isLogin", isLogin);
    }

    public boolean isConnected() {
        return sp().getBoolean("isConnected", false);
    }

    public void setConnected(boolean isConnected) {
        putBoolean("isConnected", isConnected);
    }

    /**
     * Each of the four values is committed separately, so the stored lat, lng, time and accuracy
     * change together only when the fix passes isBetterLocation.
     */
    public void setLocation(Location loc) {

        if (isBetterLocation(loc)) {
            putString("lat", "" + loc.getLatitude());
            putString("lng", "" + loc.getLongitude());
            putLong("location_time", loc.getTime());
            putFloat("accuracy", loc.getAccuracy());
        }
    }

    public String getLat() {
        return getString("lat");
    }

    public String getLng() {
        return getString("lng");
    }

    public Float getAccuracy() {
        return getFloat("accuracy");
    }

    public Long getLocationTime() {
        return getLong("location_time");
    }


    /**
     * Returns null unless both coordinates have been stored. Otherwise they are parsed back from
     * the strings setLocation wrote.
     */
    public LatLong getLatLng() {
        String lat = getLat();
        String lng = getLng();
        if (!lat.isEmpty() && !lng.isEmpty()) {
            return new LatLong(Double.parseDouble(lat), Double.parseDouble(lng));
        } else {
            return null;
        }
    }

    /**
     * Accepts a fix if it is more than 10 s newer than the stored one, or else if its accuracy
     * radius is smaller. Example: stored time T with accuracy 12 m; a fix at T+5 s with 8 m is
     * accepted, T+5 s with 15 m is rejected, T+11 s with any accuracy is accepted. Before any fix
     * is stored, the stored time reads as 0, so a real timestamp passes the first test.
     */
    public boolean isBetterLocation(Location location) {

        long timeDelta = location.getTime() - getLocationTime();

        // Check whether the new location fix is newer or older
        if (timeDelta > 10 * 1000) {
            return true;
        }

        // Check whether the new location fix is more or less accurate
        return location.getAccuracy() < getAccuracy();
    }

    public int getCurrentChannelId() {
        return getInt(MUMBLE_ID);
    }

    public void setCurrentChannelId(int channel) {
        putInt(MUMBLE_ID, channel);
    }

    public String getUserName() {
        return getString(MUMBLE_USERNAME);
    }

    public String getPassword() {
        return getString(MUMBLE_PASSWORD);
    }

    /**
     * An unset server id reads as 0 and is replaced by 1. The port is parsed from its stored
     * string, so a port must have been stored first, because parseInt throws NumberFormatException
     * on an empty string. The username gets the install id appended, e.g. "alice" with id
     * "1a2b3c4d" becomes "alice-1a2b3c4d".
     */
    public Server getDefaultServer() {
        Long id = getLong(MUMBLE_SERVER_ID);
        if (id == 0)
            id = 1L;

        String name = getString(MUMBLE_NAME);
        String host = getString(MUMBLE_HOST);
        int port = Integer.parseInt(getString(MUMBLE_PORT));
        String username = getUserName();
        String password = getPassword();
        return new Server(id, name, host, port, username + "-" + getUUID(), password);
    }

    public void setDefaultServer(Server server) {
        putLong(MUMBLE_SERVER_ID, server.getId());
        putString(MUMBLE_NAME, server.getName());
        putString(MUMBLE_HOST, server.getHost());
        // The port is kept as a string and parsed back in getDefaultServer.
        putString(MUMBLE_PORT, "" + server.getPort());
        putString(MUMBLE_USERNAME, server.getUsername());
        putString(MUMBLE_PASSWORD, server.getPassword());
    }

    public void setDisplayName(String name) {
        putString("u_display_name", name);
    }

    public String getDisplayName() {
        return getString("u_display_name");
    }

    public void setCurrentChannel(String channelName) {
        putString(MUMBLE_CHANNEL, channelName);
    }

    public String getCurrentChannel() {
        return getString(MUMBLE_CHANNEL);
    }

    public void setCurrentChannelAlias(String channelAlias) {
        putString("current_channel_alias", channelAlias);
    }

    /**
     * Falls back to the current channel name when no alias is stored.
     */
    public String getCurrentChannelAlias() {
        String alias = getString("current_channel_alias");
        return alias.isEmpty() ? getCurrentChannel() : alias;
    }

    public void setDefaultChannel(String channelName) {
        putString("default_channel", channelName);
    }

    /**
     * Resolution chain: stored default channel, else the current channel; getDefaultChannelAlias
     * puts its own alias in front of this chain.
     */
    public String getDefaultChannel() {
        String channel = getString("default_channel");
        return channel.isEmpty() ? getCurrentChannel() : channel;
    }

    public void setDefaultChannelAlias(String channelAlias) {
        putString("default_channel_alias", channelAlias);
    }

    public String getDefaultChannelAlias() {
        String alias = getString("default_channel_alias");
        return alias.isEmpty() ? getDefaultChannel() : alias;
    }

    public void setLoginName(String name) {
        putString("loginName", name);
    }

    public String getLoginName() {
        return getString("loginName");
    }

    public void setLoginPWD(String pwd) {
        putString("loginPWD", pwd);
    }

    public String getLoginPWD() {
        return getString("loginPWD");
    }

    public void setToken(String token) {
        putString("token", token);
    }

    public String getToken() {
        return getString("token");
    }


    public int getMapChannelFilter() {
        return getInt("channel_filter");
    }

    public void setMapChannelFilter(int channelId) {
        putInt("channel_filter", channelId);
    }

    public Boolean getMapShowOffline() {
        return getBoolean("map_show_offline");
    }

    public void setMapShowOffline(boolean isShow) {
        putBoolean("map_show_offline", isShow);
    }

    /**
     * Zoom is stored as the Double's string form and defaults to 12 when absent.
     */
    public Double getMapZoom() {
        String z = getString("map_zoom");
        return z.isEmpty() ? 12 : Double.parseDouble(z);
    }

    public void setMapZoom(Double z) {
        putString("map_zoom",  z.toString());
    }

    public String getSosReceivedUsersStr() {
        return getString("sos_received");
    }

    /**
     * Strips the "-" plus 8-character install suffix that getDefaultServer appends to usernames.
     * The test only checks that the last dash-separated part has exactly 8 characters, e.g.
     * "alice-1a2b3c4d" becomes "alice", while "bob-smith" stays unchanged.
     */
    public String getSosReceivedUsersStrWithoutSuffix() {
        ArrayList<String> receivedUserList = new ArrayList<>(getSosReceivedUsers());
        receivedUserList.remove("");
        ArrayList<String> result = new ArrayList<>();

        for (String loopUserName : receivedUserList) {
            String[] spPart = loopUserName.split("-");
            // Strip the "-xxxxxxxx" device id suffix
            if (spPart.length > 1 && spPart[spPart.length - 1].length() == 8)
                loopUserName = loopUserName.substring(0, loopUserName.length() - 9);

            result.add(loopUserName);
        }

        return LauUtil.implode(",", result);
    }

    /**
     * Splitting an empty stored string yields one empty element, which is removed so that an empty
     * store gives an empty list. remove drops only the first empty entry.
     */
    public List<String> getSosReceivedUsers() {
        List<String> newList = Arrays.asList(getSosReceivedUsersStr().split(","));
        ArrayList<String> arrangedList = new ArrayList<String>(newList);
        arrangedList.remove("");

        return arrangedList;
    }

    /**
     * Ignores a username that is already present, so the stored list holds each name once; the
     * list is written back with a comma separator, the form getSosReceivedUsers splits.
     */
    public void addSosReceivedUser(String username) {
        ArrayList<String> receivedUserList = new ArrayList<>(getSosReceivedUsers());
        receivedUserList.remove("");
        if (!receivedUserList.contains(username))
            receivedUserList.add(username);
        putString("sos_received", LauUtil.implode(",", receivedUserList));
    }

    /**
     * Synchronized on this PrefsManager instance, so concurrent calls on the same instance run one
     * after another. Duplicates within users are skipped as well.
     */
    public synchronized void addSosReceivedUsers(List<String> users) {
        ArrayList<String> receivedUserList = new ArrayList<>(getSosReceivedUsers());
        receivedUserList.remove("");

        for (String u : users)
            if (!receivedUserList.contains(u))
                receivedUserList.add(u);

        putString("sos_received", LauUtil.implode(",", receivedUserList));
    }

    /**
     * Replaces the whole list: it is emptied first, then refilled with users minus duplicates.
     */
    public void updateSosReceivedUsers(List<String> users) {
        clearSosReceivedUsers();
        addSosReceivedUsers(users);
    }

    /**
     * Removes only the first matching entry and rewrites the list even when the name was absent.
     */
    public void removeSosReceivedUser(String username) {
        ArrayList<String> receivedUserList = new ArrayList<>(getSosReceivedUsers());
        receivedUserList.remove(username);
        putString("sos_received", LauUtil.implode(",", receivedUserList));
    }

    public void clearSosReceivedUsers() {
        putString("sos_received", "");
    }

    public boolean isOtherSosSoundStart() {
        return getBoolean("is_other_sos_start");
    }

    public void setOtherSosSoundStart(Boolean v) {
        putBoolean("is_other_sos_start", v);
    }


    /**
     * Parses the stored JSON with Gson; any exception during parsing is printed and the method
     * returns null.
     */
    public UserList getUserConfList() {

        String userListStr = getString("user_conf_list");
        try {
            Gson gson = new Gson();
            return gson.fromJson(userListStr, UserList.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public void setUserConfList(String userListStr) {
        putString("user_conf_list", userListStr);
    }


    public void setBaseUrl(String baseUrl) {
        putString("base_url", baseUrl);
    }

    public String getBaseUrl () {
        String url = getString("base_url");

        if (url.isEmpty()) {
            String urlStr = "https://api.example";
            try {
                URL theUrl = new URL(urlStr);
                return theUrl.getHost();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else {
            return url.replace("https://", "").replace("http://", "");
        }

        return "";
    }
}
