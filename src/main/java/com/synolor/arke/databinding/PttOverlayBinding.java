/*
 * Wraps the ptt overlay layout, whose root is a LinearLayout. No child views are looked up, so
 * getRoot() is the only view the binding offers. Both inflate overloads end in bind, which rejects
 * null and casts.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.synolor.arke.R;

public final class PttOverlayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private PttOverlayBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PttOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PttOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed for layout params, but the inflater never attaches the root. Only the
    // addView below attaches it, and only when asked.
    View root = inflater.inflate(R.layout.ptt_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PttOverlayBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new PttOverlayBinding((LinearLayout) rootView);
  }
}
