/*
 * Binds the dialog_server_search layout, whose LinearLayout root holds two EditText inputs with
 * ids server_search_country and server_search_name. inflate creates the layout, and bind finds
 * both inputs, failing with an exception that names the first one not found.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class DialogServerSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText serverSearchCountry;

  @NonNull
  public final EditText serverSearchName;

  private DialogServerSearchBinding(@NonNull LinearLayout rootView,
      @NonNull EditText serverSearchCountry, @NonNull EditText serverSearchName) {
    this.rootView = rootView;
    this.serverSearchCountry = serverSearchCountry;
    this.serverSearchName = serverSearchName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogServerSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent or attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogServerSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches. The manual addView runs only when asked and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.dialog_server_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogServerSearchBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // If server_search_country is missing, the block exits before server_search_name is searched,
    // so the message names server_search_country.
    missingId: {
      id = R.id.server_search_country;
      EditText serverSearchCountry = ViewBindings.findChildViewById(rootView, id);
      if (serverSearchCountry == null) {
        break missingId;
      }

      id = R.id.server_search_name;
      EditText serverSearchName = ViewBindings.findChildViewById(rootView, id);
      if (serverSearchName == null) {
        break missingId;
      }

      // Requires a LinearLayout root; other types throw ClassCastException.
      return new DialogServerSearchBinding((LinearLayout) rootView, serverSearchCountry,
          serverSearchName);
    }
    // The id left by the break is turned into a package:id/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
