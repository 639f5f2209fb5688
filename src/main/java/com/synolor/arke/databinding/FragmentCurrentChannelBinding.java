/*
 * Gives typed access to the fragment_current_channel layout. Its FrameLayout root holds channel
 * and speaker labels, an error message view, push-to-talk and sos images, and a target panel with
 * cancel and warning views. inflate builds the tree and hands it to bind, which checks ten
 * children in a fixed order. bind either returns a holder with them all or throws with the first
 * absent ID. channelcontainer is the root itself, so it and getRoot return the same FrameLayout.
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

public final class FragmentCurrentChannelBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView channelLabel;

  @NonNull
  public final TextView channelName;

  @NonNull
  public final FrameLayout channelcontainer;

  @NonNull
  public final TextView errMsg;

  @NonNull
  public final LinearLayout pushToTalkView;

  @NonNull
  public final ImageView pushtotalk;

  @NonNull
  public final ImageView sos;

  @NonNull
  public final TextView speakerName;

  @NonNull
  public final FrameLayout targetPanel;

  @NonNull
  public final ImageView targetPanelCancel;

  @NonNull
  public final TextView targetPanelWarning;

  private FragmentCurrentChannelBinding(@NonNull FrameLayout rootView,
      @NonNull TextView channelLabel, @NonNull TextView channelName,
      @NonNull FrameLayout channelcontainer, @NonNull TextView errMsg,
      @NonNull LinearLayout pushToTalkView, @NonNull ImageView pushtotalk, @NonNull ImageView sos,
      @NonNull TextView speakerName, @NonNull FrameLayout targetPanel,
      @NonNull ImageView targetPanelCancel, @NonNull TextView targetPanelWarning) {
    this.rootView = rootView;
    this.channelLabel = channelLabel;
    this.channelName = channelName;
    this.channelcontainer = channelcontainer;
    this.errMsg = errMsg;
    this.pushToTalkView = pushToTalkView;
    this.pushtotalk = pushtotalk;
    this.sos = sos;
    this.speakerName = speakerName;
    this.targetPanel = targetPanel;
    this.targetPanelCancel = targetPanelCancel;
    this.targetPanelWarning = targetPanelWarning;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCurrentChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCurrentChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated with the parent so its layout params match it. It is attached only by
    // the addView below, when attachToParent is true, and that case needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_current_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCurrentChannelBinding bind(@NonNull View rootView) {
    // On a missing child view, break out with its ID to report it.
    int id;
    missingId: {
      id = R.id.channel_label;
      TextView channelLabel = ViewBindings.findChildViewById(rootView, id);
      if (channelLabel == null) {
        break missingId;
      }

      id = R.id.channel_name;
      TextView channelName = ViewBindings.findChildViewById(rootView, id);
      if (channelName == null) {
        break missingId;
      }

      // findChildViewById skips the root and looks only in its subtree, so the root's own ID
      // cannot be looked up. The root is cast instead, which throws ClassCastException if the
      // layout's top element is not a FrameLayout.
      FrameLayout channelcontainer = (FrameLayout) rootView;

      id = R.id.err_msg;
      TextView errMsg = ViewBindings.findChildViewById(rootView, id);
      if (errMsg == null) {
        break missingId;
      }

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

      // The sos and pushtotalk images are separate required views; if either is removed from the
      // layout, every bind of this layout throws.
      id = R.id.sos;
      ImageView sos = ViewBindings.findChildViewById(rootView, id);
      if (sos == null) {
        break missingId;
      }

      id = R.id.speaker_name;
      TextView speakerName = ViewBindings.findChildViewById(rootView, id);
      if (speakerName == null) {
        break missingId;
      }

      // The target panel and its two views are each looked up from the root, not from targetPanel.
      // A duplicate of one of these IDs elsewhere in the tree could therefore be returned instead,
      // whichever the search meets first.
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

      return new FragmentCurrentChannelBinding((FrameLayout) rootView, channelLabel, channelName,
          channelcontainer, errMsg, pushToTalkView, pushtotalk, sos, speakerName, targetPanel,
          targetPanelCancel, targetPanelWarning);
    }
    // Example: with all views present except speaker_name, the six lookups before it succeed. The
    // message then ends with the resource name for R.id.speaker_name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
