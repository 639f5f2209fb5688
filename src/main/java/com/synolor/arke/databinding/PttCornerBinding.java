/*
 * Wraps the ptt corner layout, whose root is a FrameLayout with no child views referenced by id,
 * so the binding exposes only that root. inflate builds the layout and passes it to bind, which
 * just checks for null and casts.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.synolor.arke.R;

public final class PttCornerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private PttCornerBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PttCornerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PttCornerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.ptt_corner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PttCornerBinding bind(@NonNull View rootView) {
    // Rejects a null argument even though the parameter is annotated non-null; the exception
    // message is the parameter name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a FrameLayout throws a ClassCastException here.
    return new PttCornerBinding((FrameLayout) rootView);
  }
}
