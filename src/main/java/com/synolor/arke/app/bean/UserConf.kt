package com.synolor.arke.app.bean

import com.google.gson.annotations.SerializedName

/**
 * Flags are strings: null, empty or "0" mean off and any other value means on, except SOS calling,
 * which stays on unless it is exactly "0".
 */
data class UserConf(

    var sos_sound_self: String?,//自己是否可听到SOS
    var sos_sound_other: String?,//别人SOS时自己是否可听到
    @SerializedName("talk_priority")
    var priority: Int? = 0,//优先级
    var sos_enable: String?,//呼救是否开启
    var bitrate: Int?,//比特率
    var user_list: String?,//用户列表(配置是否可显示)
    var view_web_map: String?,//地图 (配置是否可显示)
    var audio_per_packet: Int?,//每个包数据采样点数量
    var hz: String?,//采样率
    var preprocessor_enabled: String?,//噪音抑制
    var server_host: String?,//服务器地址
    var auto_answer: String?//自动接听   1: 开启   0: 关闭
){
    //自己是否可听到SOS    1: 可 0:不可
    fun isSelfSosSoundEnabled()=!sos_sound_self.isNullOrEmpty()&& sos_sound_self != "0"
    //别人SOS时自己是否可听到     1: 可 0:不可
    fun isOtherSosSoundEnabled()=!sos_sound_other.isNullOrEmpty()&& sos_sound_other != "0"
    //呼救是否开启   1: 开启   0: 关闭
    fun isSosEnabled()=sos_enable.isNullOrEmpty()||sos_enable != "0"
    //用户列表(配置是否可显示)  1: 可显示  0: 不可显示
    fun isUserListEnabled()=!user_list.isNullOrEmpty()&& user_list != "0"
    //地图 (配置是否可显示)  1: 可显示  0: 不可显示
    fun isWebMapEnabled()=!view_web_map.isNullOrEmpty()&& view_web_map != "0"
    //目标比特率
    fun bitrate()= bitrate ?:20000
    //每个包数据采样点数量
    fun audioPerPacket():Int{
        // Either form, 10/20/40/60 or 1/2/4/6, maps to 1, 2, 4 or 6; null falls back to 20, giving
        // 2, as does any unlisted value.
        return when(audio_per_packet ?: 20){
            10,1 -> 1
            20,2-> 2
            40,4-> 4
            60,6-> 6
            else -> 2
        }
    }
    //采样率
    fun hz()= hz ?: "16000"
    //噪音抑制    1: 开启   0: 关闭
    fun isPreprocessorEnabled()=!preprocessor_enabled.isNullOrEmpty()&&preprocessor_enabled != "0"
    //服务器地址
    fun serverHost()= server_host ?: ""
    //自动接听   1: 开启   0: 关闭
    fun isAutoAnswer()=!auto_answer.isNullOrEmpty()&&auto_answer != "0"
}
