/*
 * Binds the dialog_one2one layout. bind finds callIcon, callStart, callStop, message and speaker
 * beneath a LinearLayout root and keeps them in final fields set by the private constructor.
 * Compared with the dialog_call binding, it adds an icon and has speaker where that one has title;
 * it shares the callStart, callStop and message ids with it.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class DialogOne2oneBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView callIcon;

  @NonNull
  public final LinearLayout callStart;

  @NonNull
  public final ImageView callStop;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView speaker;

  private DialogOne2oneBinding(@NonNull LinearLayout rootView, @NonNull ImageView callIcon,
      @NonNull LinearLayout callStart, @NonNull ImageView callStop, @NonNull TextView message,
      @NonNull TextView speaker) {
    this.rootView = rootView;
    this.callIcon = callIcon;
    this.callStart = callStart;
    this.callStop = callStop;
    this.message = message;
    this.speaker = speaker;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOne2oneBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOne2oneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true needs a non-null parent, as addView is called on it directly.
    View root = inflater.inflate(R.layout.dialog_one2one, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOne2oneBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Five lookups run in a fixed order. With callIcon and callStart present but callStop missing,
    // id equals R.id.callStop at the break, and message and speaker are never searched.
    missingId: {
      id = R.id.callIcon;
      ImageView callIcon = ViewBindings.findChildViewById(rootView, id);
      if (callIcon == null) {
        break missingId;
      }

      id = R.id.callStart;
      LinearLayout callStart = ViewBindings.findChildViewById(rootView, id);
      if (callStart == null) {
        break missingId;
      }

      id = R.id.callStop;
      ImageView callStop = ViewBindings.findChildViewById(rootView, id);
      if (callStop == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.speaker;
      TextView speaker = ViewBindings.findChildViewById(rootView, id);
      if (speaker == null) {
        break missingId;
      }

      // Throws ClassCastException when the root is not a LinearLayout.
      return new DialogOne2oneBinding((LinearLayout) rootView, callIcon, callStart, callStop,
          message, speaker);
    }
    // Converts the id to its package:id/entry name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
