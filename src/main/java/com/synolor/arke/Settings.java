/*
 * Reads and writes the app's settings in the default SharedPreferences, through one instance per
 * application context obtained from getInstance. Each getter supplies its own default when a key
 * is absent. Numeric list values are stored as Strings: putString writes them and getIntString
 * parses them, so both sides must agree on that String form. Some getters derive a value instead
 * of returning the stored one: the transmit mode becomes an int code, percentages become float
 * multipliers and the hot corner becomes Gravity flags. Writes use apply(), so later reads in the
 * same process see the new value at once while the disk write happens in the background.
 */
package com.synolor.arke;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;

import androidx.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences under the keys below. The settings
 * screen and the change listeners use the same keys. List preferences are stored as Strings.
 */
public class Settings {
    /**
     * The stored String is one of the three ARRAY_INPUT_METHOD_* values below. getInputMethod
     * falls back to the push-to-talk value when the key is absent.
     */
    public static final String PREF_INPUT_METHOD = "audioInputMethod";
    public static final String ARRAY_INPUT_METHOD_VOICE = "voiceActivity";
    public static final String ARRAY_INPUT_METHOD_PTT = "ptt";
    public static final String ARRAY_INPUT_METHOD_CONTINUOUS = "continuous";
    public static final String PREF_THRESHOLD = "vadThreshold";
    public static final String PREF_AMPLITUDE_BOOST = "inputVolume";
    /**
     * The sample rate lives under the key input_quality and the bitrate under input_bitrate, so
     * code that reads the stored keys must use these constants, not a key guessed from the
     * constant's name.
     */
    public static final String PREF_INPUT_RATE = "input_quality";
    public static final String PREF_INPUT_QUALITY = "input_bitrate";
    public static final String PREF_FRAMES_PER_PACKET = "audio_per_packet";
    public static final String PREF_HALF_DUPLEX = "half_duplex";
    public static final String PREF_PREPROCESSOR = "preprocessor_enabled";
    public static final String PREF_HANDSET_MODE = "handset_mode";
    public static final String PREF_PTT_SOUND = "ptt_sound";
    public static final String PREF_PTT_KEY = "talkKey";
    public static final String PREF_PTT_TOGGLE = "togglePtt";
    public static final String PREF_HOT_CORNER_KEY = "hotCorner";
    /**
     * These are the stored Strings that getHotCornerGravity maps to Gravity flags; none is also
     * the default.
     */
    public static final String ARRAY_HOT_CORNER_NONE = "none";
    public static final String ARRAY_HOT_CORNER_TOP_LEFT = "topLeft";
    public static final String ARRAY_HOT_CORNER_BOTTOM_LEFT = "bottomLeft";
    public static final String ARRAY_HOT_CORNER_TOP_RIGHT = "topRight";
    public static final String ARRAY_HOT_CORNER_BOTTOM_RIGHT = "bottomRight";
    public static final String PREF_USE_TTS = "useTts";
    public static final String PREF_SHORT_TTS_MESSAGES = "shortTtsMessages";
    public static final String PREF_CHAT_NOTIFY = "chatNotify";
    public static final String PREF_AUTO_RECONNECT = "autoReconnect";
    public static final String PREF_FORCE_TCP = "forceTcp";
    public static final String PREF_USE_TOR = "useTor";
    public static final String PREF_DISABLE_OPUS = "disableOpus";
    /**
     * Stored as a long row id read with getLong, not as a String; the default -1 means no
     * certificate.
     */
    public static final String PREF_CERT_ID = "certificateId";
    public static final String PREF_STAY_AWAKE = "stay_awake";
    public static final String PREF_SHOW_USER_COUNT = "show_user_count";
    /**
     * Reads true until setFirstRun(false) has been written.
     */
    public static final String PREF_FIRST_RUN = "firstRun";
    /**
     * Written together with PREF_DEAFENED by setMutedAndDeafened.
     */
    public static final String PREF_MUTED = "muted";
    public static final String PREF_DEAFENED = "deafened";
    public static final String PREF_SOS_SOUND_SELF = "sos_sound_self";
    public static final String PREF_SOS_SOUND_OTHER = "sos_sound_other";
    public static final String PREF_SOS_ENABLED = "sos_enable";
    public static final String PREF_TALK_PRIORITY = "talk_priority";
    public static final String PREF_USER_LIST = "user_list";
    public static final String PREF_MAP = "view_web_map";
    public static final String PREF_AUTO_ANSWER = "auto_answer";
    public static final String PREF_ARKE_SERVER_HOST = "arke_server_host";

    /**
     * Cached instance, replaced whenever getInstance sees a different application context; access
     * is guarded by the synchronized getInstance.
     */
    private static Settings sInstance;
    /**
     * Application context, kept so getInstance can tell whether the cached instance still fits.
     */
    private final Context context;
    private final SharedPreferences preferences;

    /** One instance per application context. */
    public static synchronized Settings getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The comparison uses the application context rather than the caller's, so activities and
        // services of the same app share one instance.
        if (sInstance == null || sInstance.context != app) sInstance = new Settings(app);
        return sInstance;
    }

    private Settings(Context context) {
        this.context = context;
        // The default SharedPreferences file is the one a settings screen built on
        // androidx.preference writes to, so these keys are read where that screen stores them.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private int getIntString(String key, int def) {
        try {
            // The default is turned into a String so that an absent key parses back to def. A
            // stored value that is not a whole number, such as "16k", lands in the catch and also
            // yields def.
            return Integer.parseInt(preferences.getString(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private boolean get(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    private void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    private void putString(String key, Object value) {
        // String.valueOf keeps numbers in the form getIntString expects: setInputSampleRate(48000)
        // stores "48000", and getInputSampleRate then returns 48000.
        preferences.edit().putString(key, String.valueOf(value)).apply();
    }

    public String getInputMethod() {
        return preferences.getString(PREF_INPUT_METHOD, ARRAY_INPUT_METHOD_PTT);
    }

    /** The transmit mode handed to the voice service: 0 voice activity, 1 push-to-talk, 2 continuous. */
    public int getHumlaInputMethod() {
        String method = getInputMethod();
        // Any other value yields 1, including the push-to-talk default and unknown Strings.
        if (ARRAY_INPUT_METHOD_VOICE.equals(method)) return 0;
        if (ARRAY_INPUT_METHOD_CONTINUOUS.equals(method)) return 2;
        return 1;
    }

    /** Stored as a percentage 0..100. */
    public float getDetectionThreshold() {
        // Dividing by 100f gives a fraction: the default 50 becomes 0.5 and 100 becomes 1.0.
        return preferences.getInt(PREF_THRESHOLD, 50) / 100f;
    }

    /** Stored as a percentage 0..200. */
    public float getAmplitudeBoostMultiplier() {
        // The default 100 gives 1.0 and the top value 200 gives 2.0.
        return preferences.getInt(PREF_AMPLITUDE_BOOST, 100) / 100f;
    }

    public boolean isAutoReconnectEnabled() {
        // Defaults to true, unlike most of the boolean settings here.
        return get(PREF_AUTO_RECONNECT, true);
    }

    public boolean isOpusDisabled() {
        return get(PREF_DISABLE_OPUS, false);
    }

    public int getInputSampleRate() {
        // Defaults to 16000 and is written back in the same String form by setInputSampleRate.
        return getIntString(PREF_INPUT_RATE, 16000);
    }

    public void setInputSampleRate(int rate) {
        putString(PREF_INPUT_RATE, rate);
    }

    public int getInputQuality() {
        return getIntString(PREF_INPUT_QUALITY, 20000);
    }

    public void setInputQuality(int bitrate) {
        putString(PREF_INPUT_QUALITY, bitrate);
    }

    public boolean isTcpForced() {
        return get(PREF_FORCE_TCP, false);
    }

    public boolean isTorEnabled() {
        return get(PREF_USE_TOR, false);
    }

    public void disableTor() {
        // Writes false through apply(), so isTorEnabled returns false at once in this process.
        put(PREF_USE_TOR, false);
    }

    public boolean isHandsetMode() {
        return get(PREF_HANDSET_MODE, false);
    }

    public int getFramesPerPacket() {
        // Defaults to 2 and is stored as a String like the other list values.
        return getIntString(PREF_FRAMES_PER_PACKET, 2);
    }

    public void setFramesPerPacket(int frames) {
        putString(PREF_FRAMES_PER_PACKET, frames);
    }

    public boolean isHalfDuplex() {
        return get(PREF_HALF_DUPLEX, false);
    }

    public boolean isPreprocessorEnabled() {
        return get(PREF_PREPROCESSOR, true);
    }

    public void setPreprocessorEnabled(boolean enabled) {
        put(PREF_PREPROCESSOR, enabled);
    }

    public boolean isUsingCertificate() {
        // Any id of zero or more counts as a certificate; only a negative id, such as the default
        // -1, means none.
        return getDefaultCertificate() >= 0;
    }

    public long getDefaultCertificate() {
        return preferences.getLong(PREF_CERT_ID, -1);
    }

    public long getDefaultCertificateId() {
        // Returns the same value as getDefaultCertificate.
        return getDefaultCertificate();
    }

    public void setDefaultCertificateId(long id) {
        preferences.edit().putLong(PREF_CERT_ID, id).apply();
    }

    public boolean isChatNotifyEnabled() {
        return get(PREF_CHAT_NOTIFY, true);
    }

    public void setMutedAndDeafened(boolean muted, boolean deafened) {
        // Both flags go through one editor and one apply(), so a reader never sees the new muted
        // value paired with the old deafened one.
        preferences.edit().putBoolean(PREF_MUTED, muted).putBoolean(PREF_DEAFENED, deafened).apply();
    }

    public boolean isMuted() {
        return get(PREF_MUTED, false);
    }

    public boolean isDeafened() {
        return get(PREF_DEAFENED, false);
    }

    public boolean isSelfSosSoundEnabled() {
        return get(PREF_SOS_SOUND_SELF, true);
    }

    public void setSelfSosSoundEnabled(boolean enabled) {
        put(PREF_SOS_SOUND_SELF, enabled);
    }

    public boolean isOtherSosSoundEnabled() {
        return get(PREF_SOS_SOUND_OTHER, true);
    }

    public void setOtherSosSoundEnabled(boolean enabled) {
        put(PREF_SOS_SOUND_OTHER, enabled);
    }

    public boolean isSosEnabled() {
        return get(PREF_SOS_ENABLED, true);
    }

    public void setSosEnabled(boolean enabled) {
        put(PREF_SOS_ENABLED, enabled);
    }

    public boolean isPttSoundEnabled() {
        return get(PREF_PTT_SOUND, true);
    }

    public boolean isShortTextToSpeechMessagesEnabled() {
        return get(PREF_SHORT_TTS_MESSAGES, false);
    }

    public boolean isTextToSpeechEnabled() {
        return get(PREF_USE_TTS, false);
    }

    public int getHotCornerGravity() {
        // Gravity values are bit flags, so TOP | LEFT names one corner. The none value and any
        // String not listed both give NO_GRAVITY.
        switch (preferences.getString(PREF_HOT_CORNER_KEY, ARRAY_HOT_CORNER_NONE)) {
            case ARRAY_HOT_CORNER_TOP_LEFT: return Gravity.TOP | Gravity.LEFT;
            case ARRAY_HOT_CORNER_BOTTOM_LEFT: return Gravity.BOTTOM | Gravity.LEFT;
            case ARRAY_HOT_CORNER_TOP_RIGHT: return Gravity.TOP | Gravity.RIGHT;
            case ARRAY_HOT_CORNER_BOTTOM_RIGHT: return Gravity.BOTTOM | Gravity.RIGHT;
            default: return Gravity.NO_GRAVITY;
        }
    }

    public boolean isHotCornerEnabled() {
        // True for any stored String except none, read with the same default as
        // getHotCornerGravity.
        return !ARRAY_HOT_CORNER_NONE.equals(preferences.getString(PREF_HOT_CORNER_KEY, ARRAY_HOT_CORNER_NONE));
    }

    public boolean isAutoAnswer() {
        return get(PREF_AUTO_ANSWER, false);
    }

    public void setAutoAnswer(boolean enabled) {
        put(PREF_AUTO_ANSWER, enabled);
    }

    public String getArkeServerHost() {
        return preferences.getString(PREF_ARKE_SERVER_HOST, "");
    }

    public void setArkeServerHost(String host) {
        preferences.edit().putString(PREF_ARKE_SERVER_HOST, host).apply();
    }

    public boolean isPushToTalkToggle() {
        return get(PREF_PTT_TOGGLE, false);
    }

    /** The key code of the hardware push-to-talk key, -1 when none is set. */
    public int getPushToTalkKey() {
        // Read with getInt, unlike the list settings, which are stored as Strings.
        return preferences.getInt(PREF_PTT_KEY, -1);
    }

    public boolean isFirstRun() {
        return get(PREF_FIRST_RUN, true);
    }

    public void setFirstRun(boolean firstRun) {
        put(PREF_FIRST_RUN, firstRun);
    }

    public boolean shouldStayAwake() {
        return get(PREF_STAY_AWAKE, false);
    }

    public boolean shouldShowUserCount() {
        return get(PREF_SHOW_USER_COUNT, false);
    }

    public int getTalkPriority() {
        // Stored as a plain int with default 0; setTalkPriority writes it the same way.
        return preferences.getInt(PREF_TALK_PRIORITY, 0);
    }

    public void setTalkPriority(int priority) {
        preferences.edit().putInt(PREF_TALK_PRIORITY, priority).apply();
    }

    public boolean isUserListEnabled() {
        return get(PREF_USER_LIST, true);
    }

    public void setUserListEnabled(boolean enabled) {
        put(PREF_USER_LIST, enabled);
    }

    public boolean isMapEnabled() {
        return get(PREF_MAP, true);
    }

    public void setMapEnabled(boolean enabled) {
        put(PREF_MAP, enabled);
    }
}
