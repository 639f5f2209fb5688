/*
 * Gives typed access to the fragment_channel_v2 layout. It holds a channel name, a ViewPager with
 * its PagerTabStrip, a push-to-talk group, and a target panel with a cancel icon and warning text.
 * inflate builds the tree and passes it to bind, which looks up eight children one at a time. bind
 * either returns a holder with all of them plus the root, or throws naming the first absent ID.
 * channelcontainer is the LinearLayout root itself, so it and getRoot return one object.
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
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.synolor.arke.R;

public final class FragmentChannelV2Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView channelName;

  @NonNull
  public final PagerTabStrip channelTabStrip;

  @NonNull
  public final ViewPager channelViewPager;

  @NonNull
  public final LinearLayout channelcontainer;

  @NonNull
  public final LinearLayout pushToTalkView;

  @NonNull
  public final ImageView pushtotalk;

  @NonNull
  public final FrameLayout targetPanel;

  @NonNull
  public final ImageView targetPanelCancel;

  @NonNull
  public final TextView targetPanelWarning;

  private FragmentChannelV2Binding(@NonNull LinearLayout rootView, @NonNull TextView channelName,
      @NonNull PagerTabStrip channelTabStrip, @NonNull ViewPager channelViewPager,
      @NonNull LinearLayout channelcontainer, @NonNull LinearLayout pushToTalkView,
      @NonNull ImageView pushtotalk, @NonNull FrameLayout targetPanel,
      @NonNull ImageView targetPanelCancel, @NonNull TextView targetPanelWarning) {
    this.rootView = rootView;
    this.channelName = channelName;
    this.channelTabStrip = channelTabStrip;
    this.channelViewPager = channelViewPager;
    this.channelcontainer = channelcontainer;
    this.pushToTalkView = pushToTalkView;
    this.pushtotalk = pushtotalk;
    this.targetPanel = targetPanel;
    this.targetPanelCancel = targetPanelCancel;
    this.targetPanelWarning = targetPanelWarning;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChannelV2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChannelV2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but attach false gives the root layout params from the parent
    // while leaving the parent untouched until the addView below. attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_channel_v2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChannelV2Binding bind(@NonNull View rootView) {
    // On a missing child view, break out with its ID to report it.
    int id;
    missingId: {
      id = R.id.channel_name;
      TextView channelName = ViewBindings.findChildViewById(rootView, id);
      if (channelName == null) {
        break missingId;
      }

      // findChildViewById searches the whole subtree under the root, so the tab strip is found
      // however deeply it is nested.
      id = R.id.channel_tab_strip;
      PagerTabStrip channelTabStrip = ViewBindings.findChildViewById(rootView, id);
      if (channelTabStrip == null) {
        break missingId;
      }

      id = R.id.channel_view_pager;
      ViewPager channelViewPager = ViewBindings.findChildViewById(rootView, id);
      if (channelViewPager == null) {
        break missingId;
      }

      // findChildViewById looks only at descendants, so the root cannot be found by ID and
      // channelcontainer is the root cast to LinearLayout. A different root type throws
      // ClassCastException here, after the first three lookups have already passed.
      LinearLayout channelcontainer = (LinearLayout) rootView;

      id = R.id.pushToTalkView;
      LinearLayout pushToTalkView = ViewBindings.findChildViewById(rootView, id);
      if (pushToTalkView == null) {
        break missingId;
      }

      id = R.id.pushtotalk;
      ImageView pushtotalk = ViewBindings.findChildViewById(rootView, id);
      if (pushtotalk == null) {
        break missingId;
      }

      // The three target_panel views are checked as separate lookups from the root. If any one is
      // missing, the message gives that view's ID even though the others are present.
      id = R.id.target_panel;
      FrameLayout targetPanel = ViewBindings.findChildViewById(rootView, id);
      if (targetPanel == null) {
        break missingId;
      }

      id = R.id.target_panel_cancel;
      ImageView targetPanelCancel = ViewBindings.findChildViewById(rootView, id);
      if (targetPanelCancel == null) {
        break missingId;
      }

      id = R.id.target_panel_warning;
      TextView targetPanelWarning = ViewBindings.findChildViewById(rootView, id);
      if (targetPanelWarning == null) {
        break missingId;
      }

      return new FragmentChannelV2Binding((LinearLayout) rootView, channelName, channelTabStrip,
          channelViewPager, channelcontainer, pushToTalkView, pushtotalk, targetPanel,
          targetPanelCancel, targetPanelWarning);
    }
    // Example: a layout with everything but pushtotalk leaves id at R.id.pushtotalk when the block
    // breaks, and that resource name ends the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
