/*
 * Gives typed access to the views of the fragment_about_us layout. inflate creates the view tree
 * and hands it to bind, which checks for five child views in a fixed order and fails on the first
 * one that is absent. aboutContainer is not looked up; it is the ConstraintLayout root itself, so
 * it and getRoot refer to one object.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class FragmentAboutUsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout aboutContainer;

  @NonNull
  public final TextView copyRight;

  @NonNull
  public final TextView label;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView version;

  @NonNull
  public final TextView website;

  private FragmentAboutUsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout aboutContainer, @NonNull TextView copyRight,
      @NonNull TextView label, @NonNull ImageView logo, @NonNull TextView version,
      @NonNull TextView website) {
    this.rootView = rootView;
    this.aboutContainer = aboutContainer;
    this.copyRight = copyRight;
    this.label = label;
    this.logo = logo;
    this.version = version;
    this.website = website;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAboutUsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAboutUsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching happens below, only when
    // attachToParent is true, and that case needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_about_us, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAboutUsBinding bind(@NonNull View rootView) {
    // On a missing child view, break out with its ID to report it.
    int id;
    missingId: {
      // ViewBindings.findChildViewById searches only the root's descendants, so the view carrying
      // the container's ID is taken by casting the root. A root that is not a ConstraintLayout
      // throws ClassCastException before any lookup runs.
      ConstraintLayout aboutContainer = (ConstraintLayout) rootView;

      // Lookups run in field order, so when several views are missing the message names the first
      // of them, copy_right before label and so on.
      id = R.id.copy_right;
      TextView copyRight = ViewBindings.findChildViewById(rootView, id);
      if (copyRight == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.version;
      TextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      id = R.id.website;
      TextView website = ViewBindings.findChildViewById(rootView, id);
      if (website == null) {
        break missingId;
      }

      return new FragmentAboutUsBinding((ConstraintLayout) rootView, aboutContainer, copyRight,
          label, logo, version, website);
    }
    // Example: for a layout lacking logo, the first two lookups succeed and id is left at
    // R.id.logo. getResourceName turns that ID into the readable name placed in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
