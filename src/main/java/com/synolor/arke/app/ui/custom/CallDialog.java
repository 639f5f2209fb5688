/*
 * Shows a call prompt with a title, an optional message, a start area and a stop icon. The Builder
 * collects the text, click listeners and cancel flags. create() then builds a themed dialog, fills
 * its views, and hides the message or any button whose input is empty or missing. Each button's
 * listener is handed the dialog itself.
 */
package com.synolor.arke.app.ui.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synolor.arke.R;

public class CallDialog extends Dialog {
    TextView titleText;
    TextView msgText;
    LinearLayout callStartButton;
    ImageView callStopButton;

    public CallDialog(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates dialog_call and binds the four view fields that create()
     * fills. The other two constructors leave those fields null.
     */
    public CallDialog(Context context, int themeResId) {
        super(context, themeResId);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_call,null);

        titleText = view.findViewById(R.id.title);
        msgText = view.findViewById(R.id.message);
        callStartButton = view.findViewById(R.id.callStart);
        callStopButton = view.findViewById(R.id.callStop);

        setContentView(view);
    }

    protected CallDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public static class Builder {
        private Context context;
        private String title,message;
        private CallClickListener callStartClick, callStopClick;
        /**
         * Both flags default to false, so unless they are set the dialog ignores back presses and
         * outside touches.
         */
        private boolean isCancelable = false;
        private boolean isCancelableOutside = false;

        public Builder(Context context) {
            this.context = context;
            this.callStartClick = null;
            this.callStopClick = null;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Setting a listener is what makes the start area visible; passing null hides it.
         */
        public Builder showCallStart(CallClickListener listener) {
            this.callStartClick = listener;
            return this;
        }

        public Builder showCallStop(CallClickListener listener) {
            this.callStopClick = listener;
            return this;
        }

        public Builder setCancelable(boolean is) {
            this.isCancelable = is;
            return this;
        }

        public Builder setCancelableOutside(boolean is) {
            this.isCancelableOutside = is;
            return this;
        }

        public CallDialog create() {
            final CallDialog callDialog = new CallDialog(context, R.style.MyDialogStyle);

            callDialog.titleText.setText(title);
            // TextUtils.isEmpty treats null and "" alike, so either one hides the message row
            // entirely.
            if (!TextUtils.isEmpty(message)) {
                callDialog.msgText.setVisibility(View.VISIBLE);
                callDialog.msgText.setText(message);
            } else callDialog.msgText.setVisibility(View.GONE);

            if (callStartClick != null) {
                callDialog.callStartButton.setVisibility(View.VISIBLE);
                callDialog.callStartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener gets the dialog so it can dismiss or update it; nothing
                        // here dismisses it automatically.
                        callStartClick.onClick(callDialog);
                    }
                });
            }else callDialog.callStartButton.setVisibility(View.GONE);

            if (callStopClick != null) {
                callDialog.callStopButton.setVisibility(View.VISIBLE);
                callDialog.callStopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callStopClick.onClick(callDialog);
                    }
                });
            } else callDialog.callStopButton.setVisibility(View.GONE);

            callDialog.setCancelable(isCancelable);
            callDialog.setCanceledOnTouchOutside(isCancelableOutside);
            // Stretches the window to full screen width, with its height wrapping the content.
            callDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            return callDialog;
        }
    }


    /**
     * Callback for both buttons; it receives the dialog whose button was clicked.
     */
    public interface CallClickListener {
        void onClick(CallDialog callDialog);
    }
}
