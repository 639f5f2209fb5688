/*
 * Gives typed access to the fragment_osm layout, a ConstraintLayout root holding an osmdroid
 * MapView and three ImageViews named for focus-self, zoom-down and zoom-up. inflate creates the
 * tree, and bind finds the four children in order. bind returns them with the root, or throws with
 * the first missing ID.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

import org.osmdroid.views.MapView;

public final class FragmentOsmBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView mapFocusSelf;

  @NonNull
  public final MapView mapView;

  @NonNull
  public final ImageView mapZoomDown;

  @NonNull
  public final ImageView mapZoomUp;

  private FragmentOsmBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView mapFocusSelf,
      @NonNull MapView mapView, @NonNull ImageView mapZoomDown, @NonNull ImageView mapZoomUp) {
    this.rootView = rootView;
    this.mapFocusSelf = mapFocusSelf;
    this.mapView = mapView;
    this.mapZoomDown = mapZoomDown;
    this.mapZoomUp = mapZoomUp;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOsmBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the returned root is detached and its layout params are not built
    // against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOsmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. The addView below attaches the view when
    // attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_osm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOsmBinding bind(@NonNull View rootView) {
    // On a missing child view, break out with its ID to report it.
    int id;
    missingId: {
      id = R.id.mapFocusSelf;
      ImageView mapFocusSelf = ViewBindings.findChildViewById(rootView, id);
      if (mapFocusSelf == null) {
        break missingId;
      }

      id = R.id.mapView;
      // This MapView is the osmdroid class, not the Google Maps one used by the map binding. The
      // ID name is shared, but the declared type decides what the result is cast to.
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.mapZoomDown;
      ImageView mapZoomDown = ViewBindings.findChildViewById(rootView, id);
      if (mapZoomDown == null) {
        break missingId;
      }

      id = R.id.mapZoomUp;
      ImageView mapZoomUp = ViewBindings.findChildViewById(rootView, id);
      if (mapZoomUp == null) {
        break missingId;
      }

      return new FragmentOsmBinding((ConstraintLayout) rootView, mapFocusSelf, mapView, mapZoomDown,
          mapZoomUp);
    }
    // Example: if both zoom images are left out of the layout, mapZoomDown is met first. id then
    // holds R.id.mapZoomDown, and only that name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
