/*
 * Binds the overlay layout: a FrameLayout root holding a title bar, a list and three image views.
 * inflate builds the layout, optionally adds it to a parent, and passes it to bind. bind resolves
 * six children by id in a fixed order and constructs the binding only if every one is present. The
 * fields are final and assigned once, so a binding always refers to the views of the one tree it
 * was built from.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class OverlayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView overlayClose;

  @NonNull
  public final ImageView overlayDrag;

  @NonNull
  public final ListView overlayList;

  @NonNull
  public final ImageView overlayTalk;

  @NonNull
  public final TextView overlayTitle;

  @NonNull
  public final LinearLayout overlayTitlebar;

  private OverlayBinding(@NonNull FrameLayout rootView, @NonNull ImageView overlayClose,
      @NonNull ImageView overlayDrag, @NonNull ListView overlayList, @NonNull ImageView overlayTalk,
      @NonNull TextView overlayTitle, @NonNull LinearLayout overlayTitlebar) {
    this.rootView = rootView;
    this.overlayClose = overlayClose;
    this.overlayDrag = overlayDrag;
    this.overlayList = overlayList;
    this.overlayTalk = overlayTalk;
    this.overlayTitle = overlayTitle;
    this.overlayTitlebar = overlayTitlebar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and stays unattached;
    // the caller must add getRoot() to a view hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayBinding bind(@NonNull View rootView) {
    int id;
    // The six lookups run in this order, and the first null stops the search. For example, if
    // overlay_list and overlay_title were both absent, id would hold overlay_list and only that
    // name would be reported.
    missingId: {
      id = R.id.overlay_close;
      ImageView overlayClose = ViewBindings.findChildViewById(rootView, id);
      if (overlayClose == null) {
        break missingId;
      }

      id = R.id.overlay_drag;
      ImageView overlayDrag = ViewBindings.findChildViewById(rootView, id);
      if (overlayDrag == null) {
        break missingId;
      }

      id = R.id.overlay_list;
      ListView overlayList = ViewBindings.findChildViewById(rootView, id);
      if (overlayList == null) {
        break missingId;
      }

      id = R.id.overlay_talk;
      ImageView overlayTalk = ViewBindings.findChildViewById(rootView, id);
      if (overlayTalk == null) {
        break missingId;
      }

      id = R.id.overlay_title;
      TextView overlayTitle = ViewBindings.findChildViewById(rootView, id);
      if (overlayTitle == null) {
        break missingId;
      }

      id = R.id.overlay_titlebar;
      LinearLayout overlayTitlebar = ViewBindings.findChildViewById(rootView, id);
      if (overlayTitlebar == null) {
        break missingId;
      }

      // The FrameLayout cast comes after the lookups, so a wrong root type surfaces as a
      // ClassCastException only when every child exists.
      return new OverlayBinding((FrameLayout) rootView, overlayClose, overlayDrag, overlayList,
          overlayTalk, overlayTitle, overlayTitlebar);
    }
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
