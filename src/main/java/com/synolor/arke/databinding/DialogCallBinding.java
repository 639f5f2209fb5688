/*
 * Binds the dialog_call layout. bind finds callStart, callStop, message and title beneath a
 * LinearLayout root and stores them in final fields. inflate builds the layout and then delegates
 * to bind, and the object is constructed only after all four lookups succeed.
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

public final class DialogCallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout callStart;

  @NonNull
  public final ImageView callStop;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView title;

  private DialogCallBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout callStart,
      @NonNull ImageView callStop, @NonNull TextView message, @NonNull TextView title) {
    this.rootView = rootView;
    this.callStart = callStart;
    this.callStop = callStop;
    this.message = message;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCallBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating detached, with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only supplies layout params at inflation. addView below requires it to
    // be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCallBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Checks run in the order callStart, callStop, message, title, and the first null breaks out
    // with id still set to that view. For example, a layout without callStop produces "Missing
    // required view with ID:" followed by the resource name of callStop.
    missingId: {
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

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Throws ClassCastException if the top element of dialog_call is not a LinearLayout.
      return new DialogCallBinding((LinearLayout) rootView, callStart, callStop, message, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
