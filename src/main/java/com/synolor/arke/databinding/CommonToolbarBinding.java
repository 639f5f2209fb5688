/*
 * Wraps the common_toolbar layout, whose top element is a platform android.widget.Toolbar. There
 * are no children to look up, so bind only casts the root and stores it twice, as rootView and
 * idToolbar.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.synolor.arke.R;

public final class CommonToolbarBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  @NonNull
  public final Toolbar idToolbar;

  private CommonToolbarBinding(@NonNull Toolbar rootView, @NonNull Toolbar idToolbar) {
    this.rootView = rootView;
    this.idToolbar = idToolbar;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static CommonToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CommonToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.common_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CommonToolbarBinding bind(@NonNull View rootView) {
    // The only input check: a null root throws NullPointerException with the message rootView
    // rather than failing inside the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Requires android.widget.Toolbar specifically; a root of any other Toolbar class throws
    // ClassCastException.
    Toolbar idToolbar = (Toolbar) rootView;

    return new CommonToolbarBinding((Toolbar) rootView, idToolbar);
  }
}
