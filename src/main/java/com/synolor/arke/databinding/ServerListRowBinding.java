/*
 * Binds the server list row layout: a CardView root and ten views found inside it, among them text
 * views, a progress bar, an image view, a LinearLayout and a RelativeLayout. Compared with the
 * public server row binding, it has serverRowUser and no serverRowLocation. Each inflate overload
 * inflates the layout and passes it to bind, and bind can also wrap a row that was inflated
 * elsewhere. The binding is built only after every lookup succeeds, and its fields are final, so
 * holders can read any field without a null check.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class ServerListRowBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final LinearLayout serverCard;

  @NonNull
  public final TextView serverRowAddress;

  @NonNull
  public final RelativeLayout serverRowInfo;

  @NonNull
  public final TextView serverRowLatency;

  @NonNull
  public final ImageView serverRowMore;

  @NonNull
  public final TextView serverRowName;

  @NonNull
  public final ProgressBar serverRowPingProgress;

  @NonNull
  public final TextView serverRowUser;

  @NonNull
  public final TextView serverRowUsercount;

  @NonNull
  public final TextView serverRowVersionStatus;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private ServerListRowBinding(@NonNull CardView rootView, @NonNull LinearLayout serverCard,
      @NonNull TextView serverRowAddress, @NonNull RelativeLayout serverRowInfo,
      @NonNull TextView serverRowLatency, @NonNull ImageView serverRowMore,
      @NonNull TextView serverRowName, @NonNull ProgressBar serverRowPingProgress,
      @NonNull TextView serverRowUser, @NonNull TextView serverRowUsercount,
      @NonNull TextView serverRowVersionStatus) {
    this.rootView = rootView;
    this.serverCard = serverCard;
    this.serverRowAddress = serverRowAddress;
    this.serverRowInfo = serverRowInfo;
    this.serverRowLatency = serverRowLatency;
    this.serverRowMore = serverRowMore;
    this.serverRowName = serverRowName;
    this.serverRowPingProgress = serverRowPingProgress;
    this.serverRowUser = serverRowUser;
    this.serverRowUsercount = serverRowUsercount;
    this.serverRowVersionStatus = serverRowVersionStatus;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ServerListRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attachment, leaving the caller to place getRoot() in a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ServerListRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.server_list_row, parent, false);
    // attachToParent is honored only by this explicit addView, so when attachToParent is true the
    // parent must be non-null or this call throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ServerListRowBinding bind(@NonNull View rootView) {
    int id;
    // Searches in a fixed order, writing each id before its lookup, and the first null jumps past
    // the return. For example, if server_row_user is missing, the message names server_row_user
    // even when server_row_usercount is also absent.
    missingId: {
      id = R.id.server_card;
      LinearLayout serverCard = ViewBindings.findChildViewById(rootView, id);
      if (serverCard == null) {
        break missingId;
      }

      id = R.id.server_row_address;
      TextView serverRowAddress = ViewBindings.findChildViewById(rootView, id);
      if (serverRowAddress == null) {
        break missingId;
      }

      id = R.id.server_row_info;
      RelativeLayout serverRowInfo = ViewBindings.findChildViewById(rootView, id);
      if (serverRowInfo == null) {
        break missingId;
      }

      id = R.id.server_row_latency;
      TextView serverRowLatency = ViewBindings.findChildViewById(rootView, id);
      if (serverRowLatency == null) {
        break missingId;
      }

      id = R.id.server_row_more;
      ImageView serverRowMore = ViewBindings.findChildViewById(rootView, id);
      if (serverRowMore == null) {
        break missingId;
      }

      id = R.id.server_row_name;
      TextView serverRowName = ViewBindings.findChildViewById(rootView, id);
      if (serverRowName == null) {
        break missingId;
      }

      id = R.id.server_row_ping_progress;
      ProgressBar serverRowPingProgress = ViewBindings.findChildViewById(rootView, id);
      if (serverRowPingProgress == null) {
        break missingId;
      }

      id = R.id.server_row_user;
      TextView serverRowUser = ViewBindings.findChildViewById(rootView, id);
      if (serverRowUser == null) {
        break missingId;
      }

      id = R.id.server_row_usercount;
      TextView serverRowUsercount = ViewBindings.findChildViewById(rootView, id);
      if (serverRowUsercount == null) {
        break missingId;
      }

      id = R.id.server_row_version_status;
      TextView serverRowVersionStatus = ViewBindings.findChildViewById(rootView, id);
      if (serverRowVersionStatus == null) {
        break missingId;
      }

      // Reached only when all ten children exist. Casting here means a root that is not a CardView
      // raises a ClassCastException instead of the missing-view message.
      return new ServerListRowBinding((CardView) rootView, serverCard, serverRowAddress,
          serverRowInfo, serverRowLatency, serverRowMore, serverRowName, serverRowPingProgress,
          serverRowUser, serverRowUsercount, serverRowVersionStatus);
    }
    // Resolves the saved id to its resource name so the NullPointerException says which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
