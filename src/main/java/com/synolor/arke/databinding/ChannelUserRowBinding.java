/*
 * Binds the channel_user_row layout to typed fields. bind finds three child views by id, while
 * userRowTitle is the LinearLayout root itself. inflate builds the layout and passes its root to
 * bind, and a missing child stops construction with an exception naming it.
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

public final class ChannelUserRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView userRowMore;

  @NonNull
  public final TextView userRowName;

  @NonNull
  public final ImageView userRowTalkHighlight;

  @NonNull
  public final LinearLayout userRowTitle;

  private ChannelUserRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView userRowMore,
      @NonNull TextView userRowName, @NonNull ImageView userRowTalkHighlight,
      @NonNull LinearLayout userRowTitle) {
    this.rootView = rootView;
    this.userRowMore = userRowMore;
    this.userRowName = userRowName;
    this.userRowTalkHighlight = userRowTalkHighlight;
    this.userRowTitle = userRowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelUserRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, so the caller places the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelUserRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument stays false so the inflater never attaches; adding happens only below and
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.channel_user_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelUserRowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // If, say, user_row_name is absent, id still holds its value when the block is left, and
    // user_row_talk_highlight is never checked.
    missingId: {
      id = R.id.user_row_more;
      ImageView userRowMore = ViewBindings.findChildViewById(rootView, id);
      if (userRowMore == null) {
        break missingId;
      }

      id = R.id.user_row_name;
      TextView userRowName = ViewBindings.findChildViewById(rootView, id);
      if (userRowName == null) {
        break missingId;
      }

      id = R.id.user_row_talk_highlight;
      ImageView userRowTalkHighlight = ViewBindings.findChildViewById(rootView, id);
      if (userRowTalkHighlight == null) {
        break missingId;
      }

      // The title is taken from the root rather than looked up, so it cannot be missing and is the
      // same object that getRoot() returns. A root that is not a LinearLayout throws
      // ClassCastException here.
      LinearLayout userRowTitle = (LinearLayout) rootView;

      return new ChannelUserRowBinding((LinearLayout) rootView, userRowMore, userRowName,
          userRowTalkHighlight, userRowTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
