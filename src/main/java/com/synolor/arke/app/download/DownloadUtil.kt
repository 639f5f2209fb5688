/*
 * Downloads a file over HTTP on a coroutine, writes a response body to disk, opens the system
 * installer for an APK and computes a file's MD5 hex string. download runs DownloadService on the
 * IO dispatcher and reports to the listener on the main thread. The success body can go to
 * saveFile, whose File can then be checked with getFileMd5 and passed to installApk.
 */
package com.synolor.arke.app.download

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

object DownloadUtil {

    fun download(url: String, downloadListener: DownloadListener): Job {
        // The scope is new and tied to no lifecycle, so the returned Job is the only way to cancel
        // it.
        return CoroutineScope(Dispatchers.Main).launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val downloadService = DownloadService(downloadListener)
                    downloadService.download(url)
                }

                if (response.isSuccessful) {
                    // body() may be null and is passed on as-is; saveFile returns null for it.
                    downloadListener.onDownloadSuccess(response.body())
                } else {
                    downloadListener.onDownloadError()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                downloadListener.onDownloadError()
            }
        }
    }

    suspend fun saveFile(body: ResponseBody?, filename: String, parentDir: File): File? {
        if (body == null) return null
        if (!parentDir.exists()) {
            parentDir.mkdirs()
        }
        // FileOutputStream truncates, so an existing file with this name is overwritten.
        val file = File(parentDir, filename)
        withContext(Dispatchers.IO) {
            body.byteStream().use { inputStream ->
                FileOutputStream(file).use { fos ->
                    val buffer = ByteArray(8192)
                    var count: Int
                    // A read may fill less than the buffer, so only count bytes are written.
                    while (inputStream.read(buffer).also { count = it } != -1) {
                        fos.write(buffer, 0, count)
                    }
                }
            }
        }
        return file
    }

    fun installApk(activity: Activity, apkFile: File?) {
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = Intent.ACTION_VIEW
        // From API 24 a content URI from the FileProvider under packageName + ".fileprovider" is
        // used, and the grant flags let the installer read it; a null apkFile throws here.
        val apkUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val authority = activity.packageName + ".fileprovider"
            FileProvider.getUriForFile(activity, authority, apkFile!!).also {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        } else {
            Uri.fromFile(apkFile)
        }
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")

        activity.startActivity(intent)
    }

    fun getFileMd5(targetFile: File?): String? {
        if (targetFile == null || !targetFile.isFile) return null
        var input: FileInputStream? = null
        val buffer = ByteArray(1024)
        // BigInteger(1, …) reads the digest as positive and %032x zero-pads, so a digest starting
        // 0x0a gives "0a…", not "a…".
        return try {
            val digest = MessageDigest.getInstance("MD5")
            input = targetFile.inputStream()
            var len: Int
            while (input.read(buffer).also { len = it } != -1) {
                digest.update(buffer, 0, len)
            }

            "%032x".format(BigInteger(1, digest.digest()))
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            // A failed close is only printed, so the computed hash is still returned.
            try {
                input?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

}
