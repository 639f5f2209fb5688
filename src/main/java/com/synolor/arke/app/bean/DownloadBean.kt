/*
 * Wraps a download response whose code defaults to 0, with an optional message and data.
 */
package com.synolor.arke.app.bean

import java.io.Serializable

data class DownloadBean(var rc: Int = 0, var msg: String? = null, var data: DownloadBeanData? = null) :
    Serializable
