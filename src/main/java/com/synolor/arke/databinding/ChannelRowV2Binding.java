/*
 * Gives typed access to the views of the channel_row_v2 layout. inflate builds the layout from the
 * resource and hands the root to bind, which finds five child views by id and stores them in final
 * fields. If any of them is absent, bind throws instead. The private constructor sets every field
 * once, so a caller gets either a fully populated object or an exception. getRoot returns the
 * LinearLayout that the layout's top element was cast to.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class ChannelRowV2Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView channelRowCount;

  @NonNull
  public final ImageView channelRowExpand;

  @NonNull
  public final TextView channelRowName;

  @NonNull
  public final LinearLayout channelRowTitle;

  @NonNull
  public final RecyclerView channelUsers;

  private ChannelRowV2Binding(@NonNull LinearLayout rootView, @NonNull TextView channelRowCount,
      @NonNull ImageView channelRowExpand, @NonNull TextView channelRowName,
      @NonNull LinearLayout channelRowTitle, @NonNull RecyclerView channelUsers) {
    this.rootView = rootView;
    this.channelRowCount = channelRowCount;
    this.channelRowExpand = channelRowExpand;
    this.channelRowName = channelRowName;
    this.channelRowTitle = channelRowTitle;
    this.channelUsers = channelUsers;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelRowV2Binding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent means the root gets no layout params from a container and is not
    // attached anywhere, so the caller must place it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelRowV2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater use parent's layout params for the root while
    // leaving attachment to the next step. When attachToParent is true, parent must be non-null
    // because addView is called on it directly.
    View root = inflater.inflate(R.layout.channel_row_v2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelRowV2Binding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Lookups run in a fixed order and id is reassigned before each one, so the label exits with
    // id naming the first absent view. For example, if channel_row_count is found but
    // channel_row_expand is not, the exception names channel_row_expand even if later views are
    // also absent.
    missingId: {
      id = R.id.channel_row_count;
      TextView channelRowCount = ViewBindings.findChildViewById(rootView, id);
      if (channelRowCount == null) {
        break missingId;
      }

      id = R.id.channel_row_expand;
      ImageView channelRowExpand = ViewBindings.findChildViewById(rootView, id);
      if (channelRowExpand == null) {
        break missingId;
      }

      id = R.id.channel_row_name;
      TextView channelRowName = ViewBindings.findChildViewById(rootView, id);
      if (channelRowName == null) {
        break missingId;
      }

      id = R.id.channel_row_title;
      LinearLayout channelRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (channelRowTitle == null) {
        break missingId;
      }

      id = R.id.channelUsers;
      RecyclerView channelUsers = ViewBindings.findChildViewById(rootView, id);
      if (channelUsers == null) {
        break missingId;
      }

      // The cast requires the inflated top element to be a LinearLayout; any other root type fails
      // here with ClassCastException rather than with the missing-view exception.
      return new ChannelRowV2Binding((LinearLayout) rootView, channelRowCount, channelRowExpand,
          channelRowName, channelRowTitle, channelUsers);
    }
    // getResourceName turns the numeric id into a readable name of the form package:id/entry, so
    // the message shows which view was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
