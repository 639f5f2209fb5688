/*
 * Carries the update text, apk URL, expected MD5 and save directory; Serializable so it fits in
 * fragment arguments.
 */
package com.synolor.arke.app.download

import java.io.File
import java.io.Serializable

data class UpdateAppModel(
    var title: String,
    var content: String,
    var download: String,
    var download_md5: String,
    var save_path: File
) : Serializable
