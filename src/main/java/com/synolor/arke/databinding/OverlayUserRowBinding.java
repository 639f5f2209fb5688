/*
 * Binds the overlay user row layout: a LinearLayout root plus a name text view and a state image
 * view. The inflate overloads inflate the layout and route it through bind, which fills the fields
 * from the view tree and throws if a required child is absent.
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

public final class OverlayUserRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout channelUserRowLayout;

  @NonNull
  public final TextView userRowName;

  @NonNull
  public final ImageView userRowState;

  private OverlayUserRowBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout channelUserRowLayout, @NonNull TextView userRowName,
      @NonNull ImageView userRowState) {
    this.rootView = rootView;
    this.channelUserRowLayout = channelUserRowLayout;
    this.userRowName = userRowName;
    this.userRowState = userRowState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayUserRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayUserRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.overlay_user_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayUserRowBinding bind(@NonNull View rootView) {
    // The root view itself is the channel user row layout.
    LinearLayout channelUserRowLayout = (LinearLayout) rootView;

    int id;
    // The earlier cast has already run, so a root that is not a LinearLayout fails with a
    // ClassCastException before these lookups. Past that cast, channelUserRowLayout and rootView
    // are the same object, so both fields refer to one view.
    missingId: {
      id = R.id.user_row_name;
      TextView userRowName = ViewBindings.findChildViewById(rootView, id);
      if (userRowName == null) {
        break missingId;
      }

      id = R.id.user_row_state;
      ImageView userRowState = ViewBindings.findChildViewById(rootView, id);
      if (userRowState == null) {
        break missingId;
      }

      return new OverlayUserRowBinding((LinearLayout) rootView, channelUserRowLayout, userRowName,
          userRowState);
    }
    // Reached only through a break, with id holding the first absent child: user_row_name if both
    // are missing, user_row_state if only it is.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
