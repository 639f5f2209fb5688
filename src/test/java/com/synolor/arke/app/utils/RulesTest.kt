/*
 * Each test builds its input inline and asserts exact results, so the tables below pin down the
 * rules; changing a rule in UserConf, PrefsManager, LauUtil, DownloadUtil or realName means
 * changing the matching table here. The only shared state is app, and Robolectric gives each test
 * a fresh application. That is why the SOS list starts empty and the user list set for realName is
 * not seen elsewhere.
 */
package com.synolor.arke.app.utils

import com.google.gson.Gson
import com.synolor.arke.app.bean.UserConf
import com.synolor.arke.app.bean.UserData
import com.synolor.arke.app.bean.UserList
import com.synolor.arke.app.download.DownloadUtil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on: user config flags, names, the SOS user list, versions, md5. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * realName and userListConfig are called on it as extensions. LauUtil reads the installed
     * versionName from its package info, which the version test changes through the shadow.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** A UserConf as the platform's JSON gives it. */
    private fun conf(json: String) = Gson().fromJson(json, UserConf::class.java)

    @Test
    fun userConfFlagsAreOffWhenMissingEmptyOrZeroButSosCallingOnlyWhenZero() {
        // sos_enable is in names but not in flags, because isSosEnabled follows the opposite rule,
        // checked separately.
        val flags = listOf(UserConf::isSelfSosSoundEnabled, UserConf::isOtherSosSoundEnabled, UserConf::isUserListEnabled,
            UserConf::isWebMapEnabled, UserConf::isPreprocessorEnabled, UserConf::isAutoAnswer)
        val names = listOf("sos_sound_self", "sos_sound_other", "user_list", "view_web_map", "preprocessor_enabled", "auto_answer", "sos_enable")
        // For "1" the JSON is {"sos_sound_self":"1",…,"sos_enable":"1"}, and every flag must be
        // true; a null value writes a bare JSON null for each key.
        for ((value, on) in listOf(null to false, "" to false, "0" to false, "1" to true)) {
            val c = conf(names.joinToString(",", "{", "}") { "\"$it\":" + if (value == null) "null" else "\"$value\"" })
            flags.forEach { assertEquals("${it.name}($value)", on, it(c)) }
            // isSosEnabled is true for null, empty and "1", and false only for "0".
            assertEquals("isSosEnabled($value)", value != "0", c.isSosEnabled())
        }
    }

    @Test
    fun audioPerPacketTakesMillisecondsOrFramesAndFallsBackToTwo() {
        // 10, 20, 40 and 60 read as milliseconds and give 1, 2, 4 and 6 frames; 1, 2, 4 and 6
        // already count frames; 30 and a missing value fall back to 2.
        val expected = mapOf(10 to 1, 1 to 1, 20 to 2, 2 to 2, 40 to 4, 4 to 4, 60 to 6, 6 to 6, 30 to 2, null to 2)
        expected.forEach { (given, frames) -> assertEquals("$given", frames, conf("{\"audio_per_packet\":$given}").audioPerPacket()) }
    }

    @Test
    fun realNameDropsTheDeviceSuffixAndShowsTheDisplayName() {
        // One user in the list pairs alice with the display name Alice.
        app.userListConfig(UserList(listOf(UserData("alice", null, "Alice", "1")), 1))
        assertEquals("Alice", app.realName("alice-1a2b3c4d"))
        // dave has no list entry, so the name without its suffix comes back.
        assertEquals("dave", app.realName("dave-7"))
        // With a null list only the suffix is stripped; a name without a dash stays whole.
        assertEquals("alice", realName(null, "alice-1a2b3c4d"))
        assertEquals("carol", realName(null, "carol"))
    }

    @Test
    fun sosUserListKeepsEachNameOnceAndStripsOnlyEightCharacterSuffixes() {
        val prefs = PrefsManager(app)
        assertEquals(emptyList<String>(), prefs.sosReceivedUsers)
        prefs.addSosReceivedUser("alice-1a2b3c4d")
        // alice and bob are added again, yet each name is kept once, in the order first added.
        prefs.addSosReceivedUsers(listOf("alice-1a2b3c4d", "bob-12", "carol-abcdefgh"))
        prefs.addSosReceivedUser("bob-12")
        assertEquals(listOf("alice-1a2b3c4d", "bob-12", "carol-abcdefgh"), prefs.sosReceivedUsers)
        // Only eight-character suffixes are stripped: alice-1a2b3c4d gives alice and
        // carol-abcdefgh gives carol, but bob-12 stays whole.
        assertEquals("alice,bob-12,carol", prefs.sosReceivedUsersStrWithoutSuffix)
        prefs.removeSosReceivedUser("bob-12")
        assertEquals(listOf("alice-1a2b3c4d", "carol-abcdefgh"), prefs.sosReceivedUsers)
        // The update replaces the whole list.
        prefs.updateSosReceivedUsers(listOf("dave-00000000"))
        assertEquals(listOf("dave-00000000"), prefs.sosReceivedUsers)
    }

    @Test
    fun appUpdatesOnlyToANumericallyNewerVersion() {
        for (newer in listOf("2.0.0", "1.0.1", "1.1", "1.0.0.1")) assertTrue(newer, LauUtil.shouldAppUpdate(app, newer))
        for (same in listOf("1.0.0", "1.0", "1.0.0.0", "0.9.9")) assertFalse(same, LauUtil.shouldAppUpdate(app, same))
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        installed.versionName = "1.9.0-beta"
        // 10 is above 9 as a number, so 1.10.0 is newer than 1.9.0-beta even though it sorts lower
        // as text.
        assertTrue(LauUtil.shouldAppUpdate(app, "1.10.0"))
        installed.versionName = "v5"
        // An installed version that does not start with a number, such as v5, gives no update even
        // to 6.0.
        assertFalse(LauUtil.shouldAppUpdate(app, "6.0"))
    }

    @Test
    fun fileMd5IsTheFullHexDigestAndNullWithoutAFile() {
        val file = File(app.cacheDir, "md5.bin").apply { writeText("arke37") }
        // The expected digest starts with 0, so a hex conversion that dropped leading zeros would
        // fail here.
        assertEquals("08fdcbf27afdce24ad3bf3b68787e9d5", DownloadUtil.getFileMd5(file))
        // The file is never created; the result is null rather than an exception.
        assertNull(DownloadUtil.getFileMd5(File(app.cacheDir, "none.apk")))
    }
}
