// Stand-in replacement of the voice library se.lublin.humla: the voice service. It connects to the Mumble server
// named by the connect intent's extras (see configureExtras), keeps the session (model/Session), reconnects after a
// lost connection when asked to, and tells its observers every event on the main thread. It also holds the
// push-to-talk bar and SOS states of the app. Microphone and Bluetooth audio are devices: plain stand-ins.
package se.lublin.humla;

import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.lublin.humla.audio.AudioHandler;
import se.lublin.humla.exception.AudioException;
import se.lublin.humla.model.IChannel;
import se.lublin.humla.model.IUser;
import se.lublin.humla.model.Server;
import se.lublin.humla.model.Session;
import se.lublin.humla.util.HumlaException;
import se.lublin.humla.util.IHumlaObserver;

public abstract class HumlaService extends Service implements IHumlaService, IHumlaSession {
    public static final int STATUS_PTT_NORMAL = 0;
    public static final int STATUS_PTT_PRESS = 1;
    public static final int STATUS_PTT_LISTEN = 2;
    public static final int STATUS_PTT_ERROR = 3;
    public static final int STATUS_PTT_LISTEN_ONLY_PRESS = 4;
    public static final int STATUS_PTT_BUSY = 5;

    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        CONNECTION_LOST
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<IHumlaObserver> mObservers = new CopyOnWriteArrayList<>();
    /** Calls each registered observer (a snapshot of them) on the main thread. */
    private final IHumlaObserver mDispatch = (IHumlaObserver) Proxy.newProxyInstance(
            IHumlaObserver.class.getClassLoader(), new Class<?>[]{IHumlaObserver.class}, (proxy, method, args) -> {
                Runnable call = () -> {
                    for (IHumlaObserver observer : mObservers) {
                        try {
                            method.invoke(observer, args);
                        } catch (InvocationTargetException e) {
                            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                            if (e.getCause() instanceof Error) throw (Error) e.getCause();
                            throw new RuntimeException(e.getCause());
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                };
                if (Looper.myLooper() == Looper.getMainLooper()) call.run();
                else mHandler.post(call);
                return null;
            });
    private final Runnable mReconnect = this::connect;

    private Server mServer;
    private String mClientName, mTrustStore, mTrustStoreFormat;
    private char[] mTrustStorePassword;
    private List<String> mTokens;
    private byte[] mCertificate;
    private Collection<?> mLocalMuted, mLocalIgnored;
    private int mTransmitMode, mReconnectDelay = 5000;
    private boolean mAutoReconnect;

    private Session mSession;
    private ConnectionState mState = ConnectionState.DISCONNECTED;
    private HumlaException mError;
    private boolean mReconnecting, mSosStart, mSosReceivedStart;
    private int mErrorTimes, mPttStatus = STATUS_PTT_NORMAL;
    private AudioHandler mAudioHandler;

    /**
     * Takes the connect intent's extras, or some of them. Voice settings that only the audio devices would use
     * need nothing here. Returns whether a reconnect is needed to apply them: never.
     */
    public boolean configureExtras(Bundle extras) throws AudioException {
        extras.setClassLoader(Server.class.getClassLoader());
        if (extras.containsKey("server")) mServer = extras.getParcelable("server");
        if (extras.containsKey("client_name")) mClientName = extras.getString("client_name");
        if (extras.containsKey("transmit_mode")) mTransmitMode = extras.getInt("transmit_mode");
        if (extras.containsKey("auto_reconnect")) mAutoReconnect = extras.getBoolean("auto_reconnect");
        if (extras.containsKey("auto_reconnect_delay")) mReconnectDelay = extras.getInt("auto_reconnect_delay");
        if (extras.containsKey("access_tokens")) mTokens = extras.getStringArrayList("access_tokens");
        if (extras.containsKey("certificate")) mCertificate = extras.getByteArray("certificate");
        if (extras.containsKey("trust_store")) mTrustStore = extras.getString("trust_store");
        if (extras.containsKey("trust_store_format")) mTrustStoreFormat = extras.getString("trust_store_format");
        Object password = extras.get("trust_store_password");
        if (password != null) mTrustStorePassword = password instanceof char[] ? (char[]) password : password.toString().toCharArray();
        if (extras.containsKey("local_mute_history")) mLocalMuted = (Collection<?>) extras.getSerializable("local_mute_history");
        if (extras.containsKey("local_ignore_history")) mLocalIgnored = (Collection<?>) extras.getSerializable("local_ignore_history");
        // This stub always returns false, whereas Humla reports that a reconnect is needed when
        // extras such as the server or the client certificate are given.
        return false;
    }

    /** Connects to the configured server, dropping any connection first; ends in onConnected or onDisconnected. */
    public void connect() {
        beforeConnect();
        mHandler.removeCallbacks(mReconnect);
        if (mSession != null) mSession.close();
        mError = null;
        mState = ConnectionState.CONNECTING;
        mSession = new Session(mServer, mClientName, mTokens, mCertificate, mTrustStore, mTrustStorePassword,
                mTrustStoreFormat, mLocalMuted, mLocalIgnored, mHandler::post, mDispatch, new Session.Listener() {
            @Override
            public void onSynchronized() {
                mState = ConnectionState.CONNECTED;
                mErrorTimes = 0;
                mReconnecting = false;
                onConnectionSynchronized();
            }

            @Override
            public void onEnded(HumlaException e, X509Certificate[] untrustedChain) {
                mSession = null;
                mError = e;
                if (untrustedChain != null) {
                    mState = ConnectionState.DISCONNECTED;
                    mDispatch.onTLSHandshakeFailed(untrustedChain);
                    onConnectionDisconnected(null);
                    mDispatch.onDisconnected(null);
                    return;
                }
                mState = ConnectionState.CONNECTION_LOST;
                mErrorTimes++;
                onConnectionDisconnected(e);
                mDispatch.onDisconnected(e);
                if (mAutoReconnect && e.getReason() != HumlaException.HumlaDisconnectReason.REJECT
                        && mErrorTimes < getMaxErrorTimes()) {
                    mReconnecting = true;
                    mHandler.postDelayed(mReconnect, mReconnectDelay);
                }
            }
        });
        mDispatch.onConnecting();
        mSession.start();
    }

    /** Called before each connect; the connect does not wait for it. */
    protected void beforeConnect() {
    }

    /** false stops a connection attempt under way; true lets it go on. */
    public void canConnect(boolean allowed) {
        if (!allowed && mState == ConnectionState.CONNECTING) disconnect();
    }

    /** Runs once the server has synchronized: tells the observers onConnected. */
    protected void onConnectionSynchronized() {
        mDispatch.onConnected();
    }

    /** Runs when a connection ends (e is null for a deliberate end); may run more than once. */
    protected void onConnectionDisconnected(HumlaException e) {
    }

    @Override
    public void disconnect() {
        Session session = mSession;
        if (session == null) return;
        mSession = null;
        session.close();
        mError = null;
        mState = ConnectionState.DISCONNECTED;
        onConnectionDisconnected(null);
        mDispatch.onDisconnected(null);
    }

    @Override
    public boolean isConnected() {
        return mSession != null && mState == ConnectionState.CONNECTED;
    }

    public boolean isConnectionEstablished() {
        return isConnected();
    }

    @Override
    public boolean isReconnecting() {
        return mReconnecting;
    }

    public void setReconnecting(boolean reconnecting) {
        mReconnecting = reconnecting;
    }

    @Override
    public void cancelReconnect() {
        mHandler.removeCallbacks(mReconnect);
        mReconnecting = false;
    }

    /** The cap on consecutive connection errors for automatic reconnects. */
    protected int getMaxErrorTimes() {
        return 5;
    }

    public void resetErrorTimes() {
        mErrorTimes = 0;
    }

    /** Tells the observers onLogout. */
    public void logout() {
        mDispatch.onLogout();
    }

    @Override
    public void registerObserver(IHumlaObserver observer) {
        mObservers.addIfAbsent(observer);
    }

    @Override
    public void unregisterObserver(IHumlaObserver observer) {
        mObservers.remove(observer);
    }

    @Override
    public IHumlaSession HumlaSession() {
        return this;
    }

    @Override
    public Server getTargetServer() {
        return mServer;
    }

    @Override
    public ConnectionState getConnectionState() {
        return mState;
    }

    @Override
    public HumlaException getConnectionError() {
        return mError;
    }

    public int getTransmitMode() {
        return mTransmitMode;
    }

    @Override
    public void initAudioRecord() {
        if (mAudioHandler == null) mAudioHandler = new AudioHandler();
    }

    /** The microphone stand-in; null until initAudioRecord. */
    public AudioHandler getAudioHandler() {
        return mAudioHandler;
    }

    public void setPttButtonStatus(int status) {
        mPttStatus = status;
        mDispatch.onPtt(status);
    }

    public int getCurrentPttButtonStatus() {
        return mPttStatus;
    }

    public void setSosButtonStatus(boolean isStart) {
        mSosStart = isStart;
        mDispatch.onSos(isStart);
    }

    public boolean isSosStart() {
        return mSosStart;
    }

    public void setSosReceived(String who, IChannel channel, boolean isStart) {
        mSosReceivedStart = isStart;
        mDispatch.onSosReceived(who, channel, isStart);
    }

    public boolean isSosReceivedStart() {
        return mSosReceivedStart;
    }

    public void logWarning(String warning) {
        mDispatch.onLogWarning(warning);
    }

    // IHumlaSession, through the current connection

    private Session session() {
        if (mSession == null) throw new IllegalStateException("Not connected");
        return mSession;
    }

    @Override
    public IChannel getSessionChannel() {
        return session().getSessionChannel();
    }

    @Override
    public IUser getUser(int session) {
        return session().getUser(session);
    }

    @Override
    public IChannel getChannel(int id) {
        return session().getChannel(id);
    }

    @Override
    public IChannel getRootChannel() {
        return session().getRootChannel();
    }

    @Override
    public int getSessionId() {
        return mSession != null ? mSession.getSessionId() : -1;
    }

    @Override
    public IUser getSessionUser() {
        return mSession != null ? mSession.getSessionUser() : null;
    }

    @Override
    public void joinChannel(int channelId) {
        session().joinChannel(channelId);
    }

    @Override
    public void sendUserTextMessage(int session, String message) {
        session().sendUserTextMessage(session, message);
    }

    @Override
    public void sendChannelTextMessage(int channelId, String message, boolean tree) {
        session().sendChannelTextMessage(channelId, message, tree);
    }

    @Override
    public void createChannel(int parent, String name, String description, int position, boolean temporary) {
        session().createChannel(parent, name, description, position, temporary);
    }

    @Override
    public void setSelfMuteDeafState(boolean muted, boolean deafened) {
        session().setSelfMuteDeafState(muted, deafened);
    }

    @Override
    public void requestChannelDescription(int channelId) {
        session().requestChannelDescription(channelId);
    }

    @Override
    public void requestComment(int session) {
        session().requestComment(session);
    }

    public void requestAvatar(int session) {
        session().requestAvatar(session);
    }

    @Override
    public void setUserComment(int session, String comment) {
        session().setUserComment(session, comment);
    }

    @Override
    public boolean isTalking() {
        return mSession != null && mSession.isTalking();
    }

    @Override
    public void setTalkingState(boolean talking) {
        if (mSession != null) mSession.setTalkingState(talking);
    }

    /** Bluetooth audio is a device: nothing to route here. */
    @Override
    public void enableBluetoothSco() {
    }

    @Override
    public void disableBluetoothSco() {
    }
}
