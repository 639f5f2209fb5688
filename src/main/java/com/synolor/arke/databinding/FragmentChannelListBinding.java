/*
 * Gives typed access to the fragment_channel_list layout, whose single required child is the
 * RecyclerView channelUsers under a LinearLayout root. inflate builds the tree, and bind checks
 * for that child and wraps it with the root in an immutable holder.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class FragmentChannelListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView channelUsers;

  private FragmentChannelListBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView channelUsers) {
    this.rootView = rootView;
    this.channelUsers = channelUsers;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChannelListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChannelListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated against the parent for layout params but is not attached here. The
    // addView below attaches it when asked, and a null parent with attachToParent true fails
    // there.
    View root = inflater.inflate(R.layout.fragment_channel_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChannelListBinding bind(@NonNull View rootView) {
    // On a missing child view, break out with its ID to report it.
    int id;
    // With just one lookup, the only ID this block can report is channelUsers.
    missingId: {
      id = R.id.channelUsers;
      RecyclerView channelUsers = ViewBindings.findChildViewById(rootView, id);
      if (channelUsers == null) {
        break missingId;
      }

      // A root other than a LinearLayout ends in ClassCastException rather than the missing-view
      // error.
      return new FragmentChannelListBinding((LinearLayout) rootView, channelUsers);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
