/*
 * Download details, every field nullable and defaulting to null; must stay Serializable, or
 * serializing a DownloadBean holding it fails.
 */
package com.synolor.arke.app.bean

import java.io.Serializable

data class DownloadBeanData(
    var id: String? = null,
    var title: String? = null,
    var content: String? = null,
    var version: String? = null,
    var username: String? = null,
    var versionName: String? = null,
    var download: String? = null,
    var download_md5: String? = null,
    var mtime: String? = null
) :
    Serializable
