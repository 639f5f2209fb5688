/*
 * Holds string constants that name app commands or events for SOS, push-to-talk, configuration,
 * expiry and one-to-one calls. Being const vals, they are inlined into each place that uses them.
 */
package com.synolor.arke.app.utils

object ArkeCommand {
    const val startSos = "EGO_APP_SOS_KEY_START"
    const val stopSos = "EGO_APP_SOS_KEY_STOP"
    const val stopTalking = "EGO_APP_PTT_TALK_STOP"
    const val updateConf = "EGO_APP_USER_CONF_UPDATE"
    const val updateAccessChannel = "EGO_APP_ACCESS_CHANNEL_UPDATE"

    /**
     * Paired enable and disable keys for SOS sound, split between the local user's own sound and
     * sound from others.
     */
    const val selfSoundDisabled = "EGO_APP_SOS_SOUND_SELF_DISABLED"
    const val selfSoundEnable = "EGO_APP_SOS_SOUND_SELF_ENABLE"
    const val otherSoundEnable = "EGO_APP_SOS_SOUND_OTHER_ENABLE"
    const val otherSoundDisabled = "EGO_APP_SOS_SOUND_OTHER_DISABLED"

    /**
     * Expiry notices: server verification on its last day, server verification expired, and
     * production expired.
     */
    const val serverVerifyExpiredLastDay = "EGO_APP_SERVER_VERIFY_EXPIRED_LAST_DAY"
    const val serverVerifyExpired = "EGO_APP_SERVER_VERIFY_EXPIRED"
    const val productionExpired = "EGO_APP_PRODUCTION_EXPIRED"

    // One 2 One
    const val one2oneCall = "EGO_APP_ONE_2_ONE"
    /**
     * Outcomes of a one-to-one call: busy, cancel, reject, resolve and end.
     */
    const val one2oneCallBusy = "EGO_APP_ONE_2_ONE_BUSY"
    const val one2oneCallCancel = "EGO_APP_ONE_2_ONE_CANCEL"
    const val one2oneCallReject = "EGO_APP_ONE_2_ONE_REJECT"
    const val one2oneCallResolve = "EGO_APP_ONE_2_ONE_RESOLVE"
    const val one2oneCallEnd = "EGO_APP_ONE_2_ONE_END"

}
