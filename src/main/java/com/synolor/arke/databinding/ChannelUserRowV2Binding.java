/*
 * Binds channel_user_row_v2. inflate creates the layout, and bind looks up the name, status and
 * title views beneath the LinearLayout root and stores them in final fields. Unlike the
 * channel_user_row binding, the title here is a separate FrameLayout child found by id, not the
 * root.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class ChannelUserRowV2Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView userRowName;

  @NonNull
  public final ImageView userRowStatus;

  @NonNull
  public final FrameLayout userRowTitle;

  private ChannelUserRowV2Binding(@NonNull LinearLayout rootView, @NonNull TextView userRowName,
      @NonNull ImageView userRowStatus, @NonNull FrameLayout userRowTitle) {
    this.rootView = rootView;
    this.userRowName = userRowName;
    this.userRowStatus = userRowStatus;
    this.userRowTitle = userRowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelUserRowV2Binding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout params come only from its own attributes, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelUserRowV2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true with a null parent fails at addView, since the inflater itself is never
    // asked to attach.
    View root = inflater.inflate(R.layout.channel_user_row_v2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelUserRowV2Binding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Each lookup overwrites id before its check, so on exit id identifies the view that caused
    // the failure. The exception reports only the first one found missing, in the order name,
    // status, title.
    missingId: {
      id = R.id.user_row_name;
      TextView userRowName = ViewBindings.findChildViewById(rootView, id);
      if (userRowName == null) {
        break missingId;
      }

      id = R.id.user_row_status;
      ImageView userRowStatus = ViewBindings.findChildViewById(rootView, id);
      if (userRowStatus == null) {
        break missingId;
      }

      id = R.id.user_row_title;
      FrameLayout userRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (userRowTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new ChannelUserRowV2Binding((LinearLayout) rootView, userRowName, userRowStatus,
          userRowTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
