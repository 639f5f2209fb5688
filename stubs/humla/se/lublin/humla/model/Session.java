// Stand-in replacement of the voice library se.lublin.humla: one connection to a Mumble voice server (Debian's
// mumble-server 1.3) over TLS. It speaks the control protocol by hand (2-byte type, 4-byte length, protobuf body),
// keeps the channel tree and the users, and signals talking as legacy Opus voice packets with empty frames in
// UDPTunnel messages. The model changes and every event run on the executor given (the main thread).
package se.lublin.humla.model;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import se.lublin.humla.protobuf.Mumble;
import se.lublin.humla.util.HumlaException;
import se.lublin.humla.util.IHumlaObserver;

/**
 * Only the TLS control connection is used, and all voice goes through it as UDPTunnel messages.
 * Humla also sets up encrypted UDP voice and tunnels over TCP only as a fallback.
 */
public final class Session {
    /** Called on the executor: once synchronized, and once when the connection ends (not after close()). */
    public interface Listener {
        void onSynchronized();

        /** untrustedChain is set when the server's certificate is not in the trust store. */
        void onEnded(HumlaException e, X509Certificate[] untrustedChain);
    }

    // Control message types of the protocol
    private static final int VERSION = 0, UDP_TUNNEL = 1, AUTHENTICATE = 2, PING = 3, REJECT = 4, SERVER_SYNC = 5,
            CHANNEL_REMOVE = 6, CHANNEL_STATE = 7, USER_REMOVE = 8, USER_STATE = 9, TEXT_MESSAGE = 11,
            PERMISSION_DENIED = 12, REQUEST_BLOB = 23;
    /** Voice packet type Opus, the terminator bit of an Opus frame header, the client version 1.3.0. */
    private static final int OPUS = 4, TERMINATOR = 0x2000, CLIENT_VERSION = 0x010300;
    /** PermissionDenied's types, in the order of their numbers. */
    private static final String[] DENY_TYPES = {"Text", "Permission", "SuperUser", "ChannelName", "TextTooLong", "H9K",
            "TemporaryChannel", "MissingCertificate", "UserName", "ChannelFull", "NestingLimit", "ChannelCountLimit"};
    /** One tick sends a voice frame while talking; a ping every 150 ticks (15 s); silence ends a talk after 600 ms. */
    private static final int TICK_MS = 100, PING_TICKS = 150, SILENCE_MS = 600;

    private final Server server;
    private final String clientName, trustPath, trustFormat;
    private final List<String> tokens;
    private final byte[] certificate;
    private final char[] trustPassword;
    private final Collection<?> localMuted, localIgnored;
    private final Executor main;
    private final IHumlaObserver events;
    private final Listener listener;

    private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "humla-io");
        t.setDaemon(true);
        return t;
    });
    private final Map<Integer, Channel> channels = new HashMap<>();
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<Integer, Long> lastVoice = new ConcurrentHashMap<>();
    private volatile boolean closed, talking;
    private volatile Socket socket;
    private volatile X509Certificate[] untrusted;
    private DataOutputStream out;
    private int session = -1, sequence, ticks;

    public Session(Server server, String clientName, List<String> tokens, byte[] certificate, String trustPath,
                   char[] trustPassword, String trustFormat, Collection<?> localMuted, Collection<?> localIgnored,
                   Executor main, IHumlaObserver events, Listener listener) {
        this.server = server;
        this.clientName = clientName;
        this.tokens = tokens;
        this.certificate = certificate;
        this.trustPath = trustPath;
        this.trustPassword = trustPassword;
        this.trustFormat = trustFormat;
        this.localMuted = localMuted;
        this.localIgnored = localIgnored;
        this.main = main;
        this.events = events;
        this.listener = listener;
    }

    public void start() {
        Thread t = new Thread(this::run, "humla-session");
        t.setDaemon(true);
        t.start();
    }

    /** Ends the connection without telling the listener. */
    public void close() {
        closed = true;
        queue(() -> {
            Socket s = socket;
            if (s != null) s.close();
        });
        io.shutdown();
    }

    private void run() {
        try {
            Socket plain = new Socket();
            socket = plain;
            if (closed) return;
            plain.connect(new InetSocketAddress(server.getHost(), server.getPort()), 10000);
            SSLSocket s = (SSLSocket) tls().getSocketFactory().createSocket(plain, server.getHost(), server.getPort(), true);
            s.startHandshake();
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            send(VERSION, encode(1, CLIENT_VERSION, 2, clientName, 3, "Android", 4, System.getProperty("os.version")));
            send(AUTHENTICATE, encode(1, server.getUsername(), 2, server.getPassword(), 3, tokens, 5, true));
            io.scheduleAtFixedRate(this::tick, 0, TICK_MS, TimeUnit.MILLISECONDS);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            for (; ; ) {
                int type = in.readUnsignedShort();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                if (type == UDP_TUNNEL) voice(body);
                else main.execute(() -> handle(type, body));
            }
        } catch (Exception e) {
            X509Certificate[] chain = untrusted;
            String message = chain != null ? "Server certificate not trusted" : "Connection lost: " + e;
            main.execute(() -> end(new HumlaException(message, e), chain));
        }
    }

    private SSLContext tls() throws Exception {
        KeyManager[] keys = null;
        if (certificate != null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(certificate), new char[0]);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, new char[0]);
            keys = kmf.getKeyManagers();
        }
        KeyStore trust = KeyStore.getInstance(trustFormat != null ? trustFormat : KeyStore.getDefaultType());
        if (trustPath != null && new File(trustPath).exists()) {
            try (InputStream in = new FileInputStream(trustPath)) {
                trust.load(in, trustPassword);
            }
        } else {
            trust.load(null, null);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        X509TrustManager pkix = (X509TrustManager) tmf.getTrustManagers()[0];
        // Trusted: the server's own certificate is in the store, or the store's certificates vouch for its chain.
        TrustManager check = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("Not a server");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    if (trust.getCertificateAlias(chain[0]) == null) pkix.checkServerTrusted(chain, authType);
                } catch (Exception e) {
                    untrusted = chain;
                    throw new CertificateException(e);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys, new TrustManager[]{check}, null);
        return context;
    }

    /** On the executor: ends the connection and tells the listener, unless it was closed. */
    private void end(HumlaException e, X509Certificate[] chain) {
        if (closed) return;
        close();
        listener.onEnded(e, chain);
    }

    private void handle(int type, byte[] body) {
        if (closed) return;
        try {
            if (type == REJECT) {
                end(new HumlaException(Mumble.Reject.parseFrom(body)), null);
                return;
            }
            Map<Integer, List<Object>> m = parse(body);
            // Message types not listed here are dropped without effect, among them CryptSetup,
            // CodecVersion, ServerConfig and PermissionQuery, which Humla processes.
            switch (type) {
                case SERVER_SYNC:
                    session = num(m, 1);
                    listener.onSynchronized();
                    break;
                case CHANNEL_STATE:
                    channelState(m);
                    break;
                case CHANNEL_REMOVE:
                    Channel c = channels.remove(num(m, 1));
                    if (c != null) {
                        if (c.parent != null) c.parent.subchannels.remove(c);
                        events.onChannelRemoved(c);
                    }
                    break;
                case USER_STATE:
                    userState(m);
                    break;
                case USER_REMOVE:
                    // The own user stays in the model until the connection ends: observers may still ask its channel.
                    User u = num(m, 1) == session ? users.get(session) : users.remove(num(m, 1));
                    if (u != null) {
                        lastVoice.remove(u.session);
                        u.channel.users.remove(u);
                        events.onUserRemoved(u, m.containsKey(3) ? str(m, 3) : "", u.channel);
                    }
                    break;
                case TEXT_MESSAGE:
                    int actor = m.containsKey(1) ? num(m, 1) : -1;
                    User sender = users.get(actor);
                    List<IChannel> trees = new ArrayList<>();
                    for (int id : nums(m, 4)) if (channels.containsKey(id)) trees.add(channels.get(id));
                    events.onMessageLogged(new Message(actor, sender != null ? sender.name : null,
                            m.containsKey(5) ? str(m, 5) : "", trees));
                    break;
                case PERMISSION_DENIED:
                    int deny = m.containsKey(5) ? num(m, 5) : 0;
                    events.onPermissionDenied(m.containsKey(4) ? str(m, 4) : "Permission denied: "
                            + (deny < DENY_TYPES.length ? DENY_TYPES[deny] : String.valueOf(deny)));
                    break;
            }
        } catch (IOException e) {
            end(new HumlaException("Bad message from server: " + e, e), null);
        }
    }

    private void channelState(Map<Integer, List<Object>> m) {
        int id = m.containsKey(1) ? num(m, 1) : 0;
        Channel c = channels.get(id);
        boolean added = c == null;
        if (added) channels.put(id, c = new Channel(id));
        Channel parent = m.containsKey(2) ? channels.get(num(m, 2)) : c.parent;
        if (parent != c.parent) {
            if (c.parent != null) c.parent.subchannels.remove(c);
            if (parent != null) parent.subchannels.add(c);
            c.parent = parent;
        }
        if (m.containsKey(3)) c.name = str(m, 3);
        if (m.containsKey(5)) c.description = str(m, 5);
        if (m.containsKey(8)) c.temporary = num(m, 8) != 0;
        if (m.containsKey(9)) c.position = num(m, 9);
        if (m.containsKey(4)) c.links.clear();
        List<Integer> add = nums(m, 4);
        add.addAll(nums(m, 6));
        for (int l : add) if (channels.containsKey(l) && !c.links.contains(channels.get(l))) c.links.add(channels.get(l));
        for (int l : nums(m, 7)) c.links.remove(channels.get(l));
        if (added) events.onChannelAdded(c);
        else events.onChannelStateUpdated(c);
    }

    private void userState(Map<Integer, List<Object>> m) {
        int s = num(m, 1);
        User u = users.get(s);
        boolean added = u == null;
        if (added) users.put(s, u = new User(s));
        if (m.containsKey(3)) u.name = str(m, 3);
        if (m.containsKey(4)) {
            u.userId = num(m, 4);
            u.localMuted = localMuted != null && localMuted.contains(u.userId);
            u.localIgnored = localIgnored != null && localIgnored.contains(u.userId);
        }
        if (m.containsKey(6)) u.muted = num(m, 6) != 0;
        if (m.containsKey(7)) u.deafened = num(m, 7) != 0;
        if (m.containsKey(8)) u.suppressed = num(m, 8) != 0;
        if (m.containsKey(9)) u.selfMuted = num(m, 9) != 0;
        if (m.containsKey(10)) u.selfDeafened = num(m, 10) != 0;
        if (m.containsKey(11)) u.texture = bytes(m, 11);
        if (m.containsKey(14)) u.comment = str(m, 14);
        if (m.containsKey(17)) u.textureHash = bytes(m, 17);
        if (m.containsKey(19)) u.recording = num(m, 19) != 0;
        Channel old = u.channel, now = m.containsKey(5) ? channels.get(num(m, 5)) : old;
        if (now == null) now = channels.get(0);
        if (now != null && now != old) {
            if (old != null) old.users.remove(u);
            now.users.add(u);
            u.channel = now;
        }
        if (added) events.onUserConnected(u);
        else if (now != old) events.onUserJoinedChannel(u, now, old);
        else events.onUserStateUpdated(u);
    }

    /** On the reader thread: another member's voice packet (header, session, sequence, Opus frame header). */
    private void voice(byte[] packet) {
        // Only a talk state is taken from the packet and the Opus audio is discarded, whereas
        // Humla decodes and plays other members' voice.
        ByteBuffer b = ByteBuffer.wrap(packet);
        int header = b.get() & 0xFF, type = header >> 5, target = header & 31;
        if (type == 1) return; // a ping
        int from = (int) varint(b);
        varint(b);
        if (type == OPUS && b.hasRemaining() && (varint(b) & TERMINATOR) != 0) {
            lastVoice.remove(from);
            talkState(from, TalkState.PASSIVE);
        } else if (lastVoice.put(from, System.currentTimeMillis()) == null) {
            talkState(from, target == 1 ? TalkState.SHOUTING : target == 2 ? TalkState.WHISPERING : TalkState.TALKING);
        }
    }

    private void talkState(int session, TalkState state) {
        main.execute(() -> {
            User u = users.get(session);
            if (closed || u == null || u.talkState == state) return;
            u.talkState = state;
            events.onUserTalkStateUpdated(u);
        });
    }

    /** On the io thread every 100 ms: ping, our empty voice frame while talking, others' silence. */
    private void tick() {
        try {
            if (ticks++ % PING_TICKS == 0) write(PING, encode(1, System.currentTimeMillis()));
            if (talking) write(UDP_TUNNEL, voicePacket(false));
        } catch (IOException ignored) {
            // The reader sees the broken connection.
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<Integer, Long> e : lastVoice.entrySet()) {
            if (now - e.getValue() > SILENCE_MS && lastVoice.remove(e.getKey(), e.getValue())) {
                talkState(e.getKey(), TalkState.PASSIVE);
            }
        }
    }

    private byte[] voicePacket(boolean last) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(OPUS << 5); // target 0: normal talking
        varint(b, sequence++);
        varint(b, last ? TERMINATOR : 0); // an empty frame
        return b.toByteArray();
    }

    private interface IoTask {
        void run() throws IOException;
    }

    private void queue(IoTask task) {
        try {
            io.execute(() -> {
                try {
                    task.run();
                } catch (Exception ignored) {
                    // The reader sees the broken connection.
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Closed.
        }
    }

    private void send(int type, byte[] body) {
        queue(() -> write(type, body));
    }

    private void write(int type, byte[] body) throws IOException {
        out.writeShort(type);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    // The session's model and requests

    public int getSessionId() {
        return session;
    }

    public IUser getSessionUser() {
        return users.get(session);
    }

    public IChannel getSessionChannel() {
        User self = users.get(session);
        if (self == null) throw new IllegalStateException("Not synchronized");
        return self.channel;
    }

    public IUser getUser(int session) {
        return users.get(session);
    }

    public IChannel getChannel(int id) {
        return channels.get(id);
    }

    public IChannel getRootChannel() {
        return channels.get(0);
    }

    public void joinChannel(int channelId) {
        send(USER_STATE, encode(1, session, 5, channelId));
    }

    public void sendUserTextMessage(int session, String message) {
        send(TEXT_MESSAGE, encode(2, session, 5, message));
    }

    public void sendChannelTextMessage(int channelId, String message, boolean tree) {
        send(TEXT_MESSAGE, encode(tree ? 4 : 3, channelId, 5, message));
    }

    public void createChannel(int parent, String name, String description, int position, boolean temporary) {
        send(CHANNEL_STATE, encode(2, parent, 3, name, 5, description, 9, position, 8, temporary));
    }

    public void setSelfMuteDeafState(boolean muted, boolean deafened) {
        send(USER_STATE, encode(1, session, 9, muted, 10, deafened));
    }

    public void requestChannelDescription(int channelId) {
        send(REQUEST_BLOB, encode(3, channelId));
    }

    public void requestComment(int session) {
        send(REQUEST_BLOB, encode(2, session));
    }

    public void requestAvatar(int session) {
        send(REQUEST_BLOB, encode(1, session));
    }

    public void setUserComment(int session, String comment) {
        send(USER_STATE, encode(1, session, 14, comment));
    }

    public boolean isTalking() {
        return talking;
    }

    /** Starts or stops our voice frames; the last one carries the terminator. */
    public void setTalkingState(boolean on) {
        // No microphone is recorded. Turning talking on only makes each tick send an empty Opus
        // frame, and turning it off sends one frame with the terminator bit set. Humla, by
        // contrast, captures and encodes real audio while talking.
        if (on == talking) return;
        talking = on;
        if (!on) queue(() -> write(UDP_TUNNEL, voicePacket(true)));
        User self = users.get(session);
        if (self != null) {
            self.talkState = on ? TalkState.TALKING : TalkState.PASSIVE;
            events.onUserTalkStateUpdated(self);
        }
    }

    // Protobuf by hand: fields as (number, value) pairs; Integer/Long varint, Boolean, String, List<String>.

    private static byte[] encode(Object... fields) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            CodedOutputStream o = CodedOutputStream.newInstance(b);
            for (int i = 0; i < fields.length; i += 2) {
                int f = (Integer) fields[i];
                Object v = fields[i + 1];
                if (v instanceof Integer) o.writeInt32(f, (Integer) v);
                else if (v instanceof Long) o.writeUInt64(f, (Long) v);
                else if (v instanceof Boolean) o.writeBool(f, (Boolean) v);
                else if (v instanceof String) o.writeString(f, (String) v);
                else if (v instanceof List) for (Object s : (List<?>) v) o.writeString(f, String.valueOf(s));
            }
            o.flush();
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<Integer, List<Object>> parse(byte[] body) throws IOException {
        Map<Integer, List<Object>> m = new HashMap<>();
        CodedInputStream in = CodedInputStream.newInstance(body);
        for (int tag; (tag = in.readTag()) != 0; ) {
            Object v;
            switch (tag & 7) {
                case 0: v = in.readRawVarint64(); break;
                case 1: v = in.readRawLittleEndian64(); break;
                case 2: v = in.readBytes(); break;
                case 5: v = (long) in.readRawLittleEndian32(); break;
                default: in.skipField(tag); continue;
            }
            List<Object> values = m.get(tag >>> 3);
            if (values == null) m.put(tag >>> 3, values = new ArrayList<>());
            values.add(v);
        }
        return m;
    }

    private static Object last(Map<Integer, List<Object>> m, int f) {
        List<Object> values = m.get(f);
        return values.get(values.size() - 1);
    }

    private static int num(Map<Integer, List<Object>> m, int f) {
        return (int) (long) (Long) last(m, f);
    }

    private static String str(Map<Integer, List<Object>> m, int f) {
        return ((ByteString) last(m, f)).toStringUtf8();
    }

    private static byte[] bytes(Map<Integer, List<Object>> m, int f) {
        return ((ByteString) last(m, f)).toByteArray();
    }

    private static List<Integer> nums(Map<Integer, List<Object>> m, int f) {
        List<Integer> result = new ArrayList<>();
        if (m.containsKey(f)) for (Object v : m.get(f)) result.add((int) (long) (Long) v);
        return result;
    }

    // The voice packets' variable length integers: the count of leading 1 bits of the first byte gives the
    // number of bytes that follow (0 to 3, high bits first); 0xF0 is followed by 4 bytes, 0xF4 by 8.

    private static void varint(ByteArrayOutputStream b, long v) {
        int n = v < 0x80 ? 0 : v < 0x4000 ? 1 : v < 0x200000 ? 2 : v < 0x10000000 ? 3 : 4;
        b.write(n == 4 ? 0xF0 : (0xFF00 >> n) & 0xFF | (int) (v >> 8 * n));
        for (int i = n == 4 ? 3 : n - 1; i >= 0; i--) b.write((int) (v >> 8 * i));
    }

    private static long varint(ByteBuffer b) {
        int v = b.get() & 0xFF;
        if ((v & 0x80) == 0) return v;
        if ((v & 0xC0) == 0x80) return (v & 0x3F) << 8 | b.get() & 0xFF;
        if ((v & 0xE0) == 0xC0) return (v & 0x1F) << 16 | b.getShort() & 0xFFFF;
        if ((v & 0xF0) == 0xE0) return (long) (v & 0x0F) << 24 | (b.get() & 0xFF) << 16 | b.getShort() & 0xFFFF;
        if ((v & 0xFC) == 0xF0) return b.getInt() & 0xFFFFFFFFL;
        if ((v & 0xFC) == 0xF4) return b.getLong();
        return (v & 0xFC) == 0xF8 ? ~varint(b) : ~(v & 3);
    }
}
