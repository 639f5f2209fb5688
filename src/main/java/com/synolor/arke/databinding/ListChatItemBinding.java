/*
 * Binds a chat list row: a card view holding a linear layout box and three text views for a
 * target, the message text and a time. inflate builds R.layout.list_chat_item and hands the root
 * to bind, which resolves the box, target, text and time in that order. The first missing ID ends
 * the lookup and is reported in a NullPointerException, so a returned binding has all four
 * children set.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class ListChatItemBinding implements ViewBinding {
    @NonNull
    private final CardView rootView;

    @NonNull
    public final LinearLayout listChatItemBox;

    @NonNull
    public final TextView listChatItemTarget;

    @NonNull
    public final TextView listChatItemText;

    @NonNull
    public final TextView listChatItemTime;

    private ListChatItemBinding(@NonNull CardView rootView, @NonNull LinearLayout listChatItemBox,
            @NonNull TextView listChatItemTarget, @NonNull TextView listChatItemText,
            @NonNull TextView listChatItemTime) {
        this.rootView = rootView;
        this.listChatItemBox = listChatItemBox;
        this.listChatItemTarget = listChatItemTarget;
        this.listChatItemText = listChatItemText;
        this.listChatItemTime = listChatItemTime;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ListChatItemBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the card gets no layout params from a list container and is left
        // detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListChatItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false gives the row layout params suited to that parent
        // while leaving it unattached. attachToParent true requires a non-null parent.
        View root = inflater.inflate(R.layout.list_chat_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListChatItemBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup so the code after the labeled block can name the
        // missing view. For example, if the box and target are found but the text is not, the
        // error names R.id.list_chat_item_text.
        int id;
        missingId: {
            id = R.id.list_chat_item_box;
            // The box is a child found by ID beneath the card root, not the root itself.
            LinearLayout listChatItemBox = ViewBindings.findChildViewById(rootView, id);
            if (listChatItemBox == null) {
                break missingId;
            }

            id = R.id.list_chat_item_target;
            TextView listChatItemTarget = ViewBindings.findChildViewById(rootView, id);
            if (listChatItemTarget == null) {
                break missingId;
            }

            id = R.id.list_chat_item_text;
            TextView listChatItemText = ViewBindings.findChildViewById(rootView, id);
            if (listChatItemText == null) {
                break missingId;
            }

            id = R.id.list_chat_item_time;
            TextView listChatItemTime = ViewBindings.findChildViewById(rootView, id);
            if (listChatItemTime == null) {
                break missingId;
            }

            // The cast requires the row's root to be a CardView; another root type throws
            // ClassCastException.
            return new ListChatItemBinding((CardView) rootView, listChatItemBox, listChatItemTarget,
                    listChatItemText, listChatItemTime);
        }
        // Reached only through a break, with id naming the lookup that returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
