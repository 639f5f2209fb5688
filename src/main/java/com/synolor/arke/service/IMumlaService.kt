package com.synolor.arke.service

import se.lublin.humla.IHumlaService

/**
 * What the screens reach MumlaService through, beyond the voice service itself. isConnected and
 * isReconnecting stay the inherited Java methods of IHumlaService.
 */
interface IMumlaService : IHumlaService {
    val isOverlayShown: Boolean
    val isErrorShown: Boolean
    val isSelfSosStart: Boolean
    val isOtherSosStart: Boolean

    fun setOverlayShown(showOverlay: Boolean)
    fun markErrorShown()
    fun onTalkKeyDown()
    fun onTalkKeyUp()
    fun getMessageLog(): List<IChatMessage>?
    fun clearMessageLog()
    fun setSuppressNotifications(suppressNotifications: Boolean)
    fun resetErrorFlag()
    fun hideTalkNotification()
    fun startUpdateLocation()
    fun isSomebodyTalking(): Boolean
    fun joinCurrentChannel()
    fun getCurrentSpeakerDisplayName(): String
    fun clearChatNotifications()
}
