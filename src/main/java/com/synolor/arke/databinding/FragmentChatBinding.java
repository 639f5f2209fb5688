/*
 * Gives typed access to the fragment_chat layout, a LinearLayout holding a ListView, an EditText
 * and an ImageButton. inflate produces the tree and passes it to bind, which looks up the three
 * children in turn. bind keeps them with the root in final public fields, so callers read them
 * without repeated findViewById calls.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class FragmentChatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView chatList;

  @NonNull
  public final EditText chatTextEdit;

  @NonNull
  public final ImageButton chatTextSend;

  private FragmentChatBinding(@NonNull LinearLayout rootView, @NonNull ListView chatList,
      @NonNull EditText chatTextEdit, @NonNull ImageButton chatTextSend) {
    this.rootView = rootView;
    this.chatList = chatList;
    this.chatTextEdit = chatTextEdit;
    this.chatTextSend = chatTextSend;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the result is detached and the root's layout params are not
    // resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChatBinding bind(@NonNull View rootView) {
    // On a missing child view, break out with its ID to report it.
    int id;
    missingId: {
      id = R.id.chat_list;
      ListView chatList = ViewBindings.findChildViewById(rootView, id);
      if (chatList == null) {
        break missingId;
      }

      // IDs here mix styles, chat_list beside chatTextEdit. Each lookup uses the ID exactly as the
      // layout declares it, so a renamed ID in the layout must be renamed here too.
      id = R.id.chatTextEdit;
      EditText chatTextEdit = ViewBindings.findChildViewById(rootView, id);
      if (chatTextEdit == null) {
        break missingId;
      }

      id = R.id.chatTextSend;
      ImageButton chatTextSend = ViewBindings.findChildViewById(rootView, id);
      if (chatTextSend == null) {
        break missingId;
      }

      return new FragmentChatBinding((LinearLayout) rootView, chatList, chatTextEdit,
          chatTextSend);
    }
    // If the EditText is absent, the ListView lookup before it has already passed, id still holds
    // R.id.chatTextEdit, and the thrown message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
