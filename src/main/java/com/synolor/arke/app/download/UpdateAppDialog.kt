/*
 * Shows an app-update dialog whose data comes from the UpdateAppModel that show() places in the
 * fragment arguments. Tapping the update view disables it. If target.apk under save_path already
 * has a hash equal to download_md5, that file is installed. Otherwise a download starts, and its
 * Job is kept so that dismissing the dialog cancels it. The listener shows the percentage on the
 * button, saves and re-hashes the body, and then installs and dismisses on a match; a mismatch or
 * an error shows a toast and re-enables the button.
 */
package com.synolor.arke.app.download

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.synolor.arke.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.ResponseBody

class UpdateAppDialog : DialogFragment() {
    val TAG = "UpdateAppDialog"

    /**
     * Stays null when an existing apk is installed without downloading; onDismiss cancels it only
     * if a download was started.
     */
    private var job: Job? = null

    private var mDownloadBean: UpdateAppModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Read here so it is set before onCreateView calls bindEvent, which dereferences it
            // with !!; a null bean passed to show() fails there.
            mDownloadBean = it.getSerializable(KEY_DOWNLOAD_BEAN) as UpdateAppModel?
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val contentView = inflater.inflate(R.layout.dialog_updater, container, false)
        bindEvent(contentView)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Makes the window background transparent so only the inflated layout's own drawing is
        // visible.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    @SuppressLint("SetTextI18n")
    private fun bindEvent(view: View) {
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val tvContent = view.findViewById<TextView>(R.id.tv_content)
        val tvUpdate = view.findViewById<TextView>(R.id.tv_update)
        tvTitle.text = mDownloadBean!!.title
        tvContent.text = mDownloadBean!!.content

        tvUpdate.setOnClickListener {
            // Disabled first so repeated taps cannot start a second download; only the
            // md5-mismatch and download-error paths re-enable it.
            it.isEnabled = false

            mDownloadBean?.let { bean ->
                val downloadUrl = bean.download
                val downloadMd5 = bean.download_md5
                val savePath = bean.save_path

                // Uses the same fixed name that saveFile is given later, so a finished earlier
                // download is found and reused here.
                val apk = File(savePath, "target.apk")
                // 判斷是否已經有apk -> 是否已經下載過相同版本
                val fileMd5 = DownloadUtil.getFileMd5(apk)
                activity?.let { activity ->
                    if (fileMd5 != null && fileMd5 == downloadMd5) {
                        // 推送升級
                        DownloadUtil.installApk(activity, apk)
                    } else {
                        // Starting progress text, which onDownloadUpdate values then overwrite.
                        tvUpdate.text = "0%"
                        job = DownloadUtil.download(downloadUrl, object : DownloadListener {
                            override fun onDownloadSuccess(body: ResponseBody) {
                                CoroutineScope(Dispatchers.Main).launch {
                                    // Saves under the same name checked before the download, so
                                    // the next tap can reuse a good file.
                                    val file = DownloadUtil.saveFile(body, "target.apk", savePath)
                                    //比对md5
                                    val downloadFileMd5 = DownloadUtil.getFileMd5(file)
                                    Log.e(TAG, "onDownloadSuccess: download md5 = $downloadFileMd5 , server md5 = $downloadMd5")
                                    // A null hash falls into the mismatch branch just like a
                                    // differing one.
                                    if (downloadFileMd5 != null && downloadFileMd5 == downloadMd5) {
                                        //合法apk文件，直接安装
                                        DownloadUtil.installApk(activity, file)
                                        // dismiss runs onDismiss, which calls cancel on the stored
                                        // job.
                                        dismiss()
                                    } else {
                                        context?.let { context ->
                                            Toast.makeText(context, "md5不匹配", Toast.LENGTH_SHORT).show()
                                        }
                                        tvUpdate.isEnabled = true
                                    }
                                }
                            }

                            override fun onDownloadError() {
                                context?.let { context ->
                                    Toast.makeText(context, "下載失敗", Toast.LENGTH_SHORT).show()
                                }
                                // Lets the user tap again to retry the download.
                                tvUpdate.isEnabled = true
                            }

                            override fun onDownloadUpdate(percent: Int) {
                                Log.e(TAG, "onDownloadUpdate: $percent%")
                                // Each percent value launches its own coroutine on the main
                                // dispatcher to set the text.
                                CoroutineScope(Dispatchers.Main).launch {
                                    tvUpdate.text = "$percent%"
                                }
                            }
                        })
                    }
                }
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Cancelling here stops an unfinished download when the dialog closes by any route.
        job?.cancel()
        super.onDismiss(dialog)
    }

    companion object {
        private const val KEY_DOWNLOAD_BEAN = "update_app"

        /**
         * Passes the bean through arguments rather than a constructor, so a recreated fragment
         * still finds it in onCreate.
         */
        fun show(activity: FragmentActivity, bean: UpdateAppModel?) {
            val bundle = Bundle()
            bundle.putSerializable(KEY_DOWNLOAD_BEAN, bean)
            val dialog = UpdateAppDialog()
            dialog.arguments = bundle
            dialog.show(activity.supportFragmentManager, "UpdateAppDialog")
        }
    }
}
