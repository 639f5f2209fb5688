package com.synolor.arke.app.download;

import okhttp3.ResponseBody;

/** Told how a download goes: progress in percent, then success with the body, or an error. */
public interface DownloadListener {
    void onDownloadSuccess(ResponseBody body);

    void onDownloadError();

    void onDownloadUpdate(int percent);
}
