/*
 * Binds the dialog_server_edit layout, a LinearLayout holding five EditText inputs for host, name,
 * password, port and username, plus a TextView with id server_edit_name_title. inflate builds the
 * layout, and bind looks each child up by id, constructing the binding only once all six are found
 * and throwing otherwise. The fields expose views only; reading or checking the entered text is
 * left to the caller.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class DialogServerEditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText serverEditHost;

  @NonNull
  public final EditText serverEditName;

  @NonNull
  public final TextView serverEditNameTitle;

  /**
   * A plain EditText reference; any input type or masking comes from the layout, not from this
   * class.
   */
  @NonNull
  public final EditText serverEditPassword;

  /**
   * An EditText, so the port arrives as text; this binding does no parsing or range checking.
   */
  @NonNull
  public final EditText serverEditPort;

  @NonNull
  public final EditText serverEditUsername;

  private DialogServerEditBinding(@NonNull LinearLayout rootView,
      @NonNull EditText serverEditHost, @NonNull EditText serverEditName,
      @NonNull TextView serverEditNameTitle, @NonNull EditText serverEditPassword,
      @NonNull EditText serverEditPort, @NonNull EditText serverEditUsername) {
    this.rootView = rootView;
    this.serverEditHost = serverEditHost;
    this.serverEditName = serverEditName;
    this.serverEditNameTitle = serverEditNameTitle;
    this.serverEditPassword = serverEditPassword;
    this.serverEditPort = serverEditPort;
    this.serverEditUsername = serverEditUsername;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogServerEditBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogServerEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.dialog_server_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogServerEditBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Six lookups run in the order host, name, name title, password, port, username. The first
    // absent one stops the search and is the only one reported.
    missingId: {
      id = R.id.server_edit_host;
      EditText serverEditHost = ViewBindings.findChildViewById(rootView, id);
      if (serverEditHost == null) {
        break missingId;
      }

      id = R.id.server_edit_name;
      EditText serverEditName = ViewBindings.findChildViewById(rootView, id);
      if (serverEditName == null) {
        break missingId;
      }

      id = R.id.server_edit_name_title;
      TextView serverEditNameTitle = ViewBindings.findChildViewById(rootView, id);
      if (serverEditNameTitle == null) {
        break missingId;
      }

      id = R.id.server_edit_password;
      EditText serverEditPassword = ViewBindings.findChildViewById(rootView, id);
      if (serverEditPassword == null) {
        break missingId;
      }

      id = R.id.server_edit_port;
      EditText serverEditPort = ViewBindings.findChildViewById(rootView, id);
      if (serverEditPort == null) {
        break missingId;
      }

      id = R.id.server_edit_username;
      EditText serverEditUsername = ViewBindings.findChildViewById(rootView, id);
      if (serverEditUsername == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a LinearLayout.
      return new DialogServerEditBinding((LinearLayout) rootView, serverEditHost, serverEditName,
          serverEditNameTitle, serverEditPassword, serverEditPort, serverEditUsername);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
