/*
 * Gives typed access to the fragment_public_server_list layout, a RelativeLayout root holding a
 * GridView and a ProgressBar. inflate builds the tree and passes it to bind, which finds both
 * children. bind returns them with the root in final fields, or throws naming the first one that
 * is absent.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class FragmentPublicServerListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final GridView serverListGrid;

  @NonNull
  public final ProgressBar serverProgress;

  private FragmentPublicServerListBinding(@NonNull RelativeLayout rootView,
      @NonNull GridView serverListGrid, @NonNull ProgressBar serverProgress) {
    this.rootView = rootView;
    this.serverListGrid = serverListGrid;
    this.serverProgress = serverProgress;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPublicServerListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPublicServerListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view gets the parent for layout params but is not attached by the inflater. The addView
    // below attaches it on request, and a null parent with attachToParent true would fail there.
    View root = inflater.inflate(R.layout.fragment_public_server_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPublicServerListBinding bind(@NonNull View rootView) {
    // On a missing child view, break out with its ID to report it.
    int id;
    missingId: {
      id = R.id.server_list_grid;
      GridView serverListGrid = ViewBindings.findChildViewById(rootView, id);
      if (serverListGrid == null) {
        break missingId;
      }

      // The grid is checked first, so when both views are missing the message names
      // server_list_grid, never serverProgress.
      id = R.id.serverProgress;
      ProgressBar serverProgress = ViewBindings.findChildViewById(rootView, id);
      if (serverProgress == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout throws ClassCastException here, after both lookups
      // have passed.
      return new FragmentPublicServerListBinding((RelativeLayout) rootView, serverListGrid,
          serverProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
