/*
 * Holds typed references to the views of the nested dropdown item layout, whose root is a
 * LinearLayout. Both inflate overloads inflate that layout and hand the result to bind, which can
 * also take a view that was already inflated. bind returns an instance only when all three
 * children are found, so each public field is non-null afterwards.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class NestedDropdownItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView channelCount;

  @NonNull
  public final TextView channelName;

  @NonNull
  public final ImageView returnImage;

  private NestedDropdownItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView channelCount, @NonNull TextView channelName,
      @NonNull ImageView returnImage) {
    this.rootView = rootView;
    this.channelCount = channelCount;
    this.channelName = channelName;
    this.returnImage = returnImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NestedDropdownItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NestedDropdownItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching is done by the addView below, so
    // attachToParent true with a null parent throws a NullPointerException there.
    View root = inflater.inflate(R.layout.nested_dropdown_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NestedDropdownItemBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so a break leaves id on the first missing view, and
    // the exception below names it. Views after that one are not checked.
    missingId: {
      id = R.id.channel_count;
      TextView channelCount = ViewBindings.findChildViewById(rootView, id);
      if (channelCount == null) {
        break missingId;
      }

      id = R.id.channel_name;
      TextView channelName = ViewBindings.findChildViewById(rootView, id);
      if (channelName == null) {
        break missingId;
      }

      id = R.id.return_image;
      ImageView returnImage = ViewBindings.findChildViewById(rootView, id);
      if (returnImage == null) {
        break missingId;
      }

      return new NestedDropdownItemBinding((LinearLayout) rootView, channelCount, channelName,
          returnImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
