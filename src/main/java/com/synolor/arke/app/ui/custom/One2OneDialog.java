/*
 * Shows a full-screen one-to-one call dialog with the user's name, the current speaker, a
 * push-to-talk area and a stop icon. The Builder gathers the text, the area's color and icon,
 * three listeners and the cancel flags. create() builds a themed dialog and wires the area to raw
 * touch events, so pressing and releasing it reach separate listeners. The view fields are public,
 * so callers can change the speaker text or the call status after the dialog is built.
 */
package com.synolor.arke.app.ui.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synolor.arke.R;

public class One2OneDialog extends Dialog {
    public TextView msgText;
    public TextView spkText;
    public ImageView callIcon;
    public LinearLayout callStartButton;
    public ImageView callStopButton;

    public One2OneDialog(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates dialog_one2one and binds the five view fields that create()
     * relies on.
     */
    public One2OneDialog(Context context, int themeResId) {
        super(context, themeResId);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_one2one,null);

        msgText = view.findViewById(R.id.message);
        spkText = view.findViewById(R.id.speaker);
        callStartButton = view.findViewById(R.id.callStart);
        callStopButton = view.findViewById(R.id.callStop);
        callIcon = view.findViewById(R.id.callIcon);

        setContentView(view);
    }

    protected One2OneDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public static class Builder {
        private Context context;
        private String speaker,message;
        /**
         * By default the area is white with icon_calling, until setCallStatus replaces both.
         */
        private int callBackgroundColor = Color.WHITE, callBackgroundIcon = R.drawable.icon_calling;
        private CallClickListener callPushedListener, callReleasedListener, callStopClick;
        private boolean isCancelable = false;
        private boolean isCancelableOutside = false;

        public Builder(Context context) {
            this.context = context;
            this.callPushedListener = null;
            this.callReleasedListener = null;
            this.callStopClick = null;
        }

        /**
         * Fills the message view. An empty or null value hides that view.
         */
        public Builder setYourName(String message) {
            this.message = message;
            return this;
        }

        public Builder setSpeaker(String speaker) {
            this.speaker = speaker;
            return this;
        }

        /**
         * color is a packed ARGB int and icon is a drawable resource id. Both are applied only
         * when the push-to-talk area is shown.
         */
        public Builder setCallStatus(int color, int icon){
            this.callBackgroundColor = color;
            this.callBackgroundIcon = icon;
            return this;
        }

        public Builder showCallPushed(CallClickListener listener) {
            this.callPushedListener = listener;
            return this;
        }

        public Builder showCallReleased(CallClickListener listener) {
            this.callReleasedListener = listener;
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

        public One2OneDialog create() {
            final One2OneDialog callDialog = new One2OneDialog(context, R.style.MyDialogStyle);

            if (!TextUtils.isEmpty(message)) {
                callDialog.msgText.setVisibility(View.VISIBLE);
                callDialog.msgText.setText(message);
            } else callDialog.msgText.setVisibility(View.GONE);

            // The speaker row is always visible, even when no speaker was set.
            callDialog.spkText.setVisibility(View.VISIBLE);
            callDialog.spkText.setText(speaker);

            // Either listener alone is enough to show the area; a missing one is skipped when its
            // event arrives.
            if (callPushedListener != null || callReleasedListener != null) {
                callDialog.callStartButton.setVisibility(View.VISIBLE);
                callDialog.callStartButton.setBackgroundColor(callBackgroundColor);
                callDialog.callIcon.setImageResource(callBackgroundIcon);
                callDialog.callStartButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // ACTION_DOWN reaches the pushed listener, ACTION_UP and ACTION_CANCEL the
                        // released one. Other actions are consumed without calling either listener.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (callPushedListener != null)
                                callPushedListener.onClick(callDialog);
                        }else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            if (callReleasedListener != null)
                                callReleasedListener.onClick(callDialog);
                        }
                        // Returning true for every event keeps the gesture's later events, such as
                        // ACTION_UP, coming to this listener, and keeps them from reaching the
                        // view's own click handling.
                        return true;
                    }
                });
            } else callDialog.callStartButton.setVisibility(View.GONE);

            // The stop icon appears only when a listener is set, and that listener receives the
            // dialog itself.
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
            // Unlike CallDialog, this window fills the screen in both width and height.
            callDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            return callDialog;
        }
    }


    /**
     * Shared by the press, release and stop callbacks; each one gets the dialog that raised it.
     */
    public interface CallClickListener {
        void onClick(One2OneDialog callDialog);
    }
}
