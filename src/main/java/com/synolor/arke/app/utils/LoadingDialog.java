/*
 * Builds a modal progress dialog. Builder collects a message and a cancel flag, and create
 * inflates the loading layout, sets its label and applies the flag.
 */
package com.synolor.arke.app.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;

import com.synolor.arke.databinding.DialogLoadingBinding;

/**
 * Modal dialog with a message and a progress bar. Build it through Builder; create() does not
 * show it.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String message;
        /**
         * The dialog stays non-cancelable unless setCancelable(true) is called.
         */
        private boolean isCancelable = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean isCancelable) {
            this.isCancelable = isCancelable;
            return this;
        }

        public LoadingDialog create() {
            LoadingDialog dialog = new LoadingDialog(context);
            DialogLoadingBinding binding = DialogLoadingBinding.inflate(LayoutInflater.from(context));
            // A null message shows an empty label.
            binding.loadingLabel.setText(message);
            dialog.setContentView(binding.getRoot());
            dialog.setCancelable(isCancelable);
            // The same flag governs both the back key and touches outside the dialog.
            dialog.setCanceledOnTouchOutside(isCancelable);
            return dialog;
        }
    }
}
