/*
 * Binds the token row layout, a LinearLayout root with one ImageButton and one TextView. The
 * inflate overloads inflate the layout and delegate to bind, which finds both children by id and
 * throws if either is missing, so both fields are set whenever an instance exists.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class TokenRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton tokenItemDelete;

  @NonNull
  public final TextView tokenItemTitle;

  /**
   * Private, so bind is the only way in, and every argument has already passed its null check.
   */
  private TokenRowBinding(@NonNull LinearLayout rootView, @NonNull ImageButton tokenItemDelete,
      @NonNull TextView tokenItemTitle) {
    this.rootView = rootView;
    this.tokenItemDelete = tokenItemDelete;
    this.tokenItemTitle = tokenItemTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TokenRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TokenRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.token_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TokenRowBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each search, so a break reports tokenItemDelete when both views are absent
    // and tokenItemTitle when only the title is missing.
    missingId: {
      id = R.id.tokenItemDelete;
      ImageButton tokenItemDelete = ViewBindings.findChildViewById(rootView, id);
      if (tokenItemDelete == null) {
        break missingId;
      }

      id = R.id.tokenItemTitle;
      TextView tokenItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (tokenItemTitle == null) {
        break missingId;
      }

      return new TokenRowBinding((LinearLayout) rootView, tokenItemDelete, tokenItemTitle);
    }
    // Reached only after a break; the message carries the full resource name of the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
