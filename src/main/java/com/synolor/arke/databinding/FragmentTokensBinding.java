/*
 * Binds the tokens layout: a linear layout with an image button, an edit text and a list view,
 * each exposed as a final field. inflate builds R.layout.fragment_tokens and defers to bind. bind
 * looks up the button, the field and the list in that order and throws NullPointerException naming
 * the first ID it cannot find, so a returned binding never holds a null child.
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

public final class FragmentTokensBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton tokenAddButton;

    @NonNull
    public final EditText tokenField;

    @NonNull
    public final ListView tokenList;

    private FragmentTokensBinding(@NonNull LinearLayout rootView,
            @NonNull ImageButton tokenAddButton, @NonNull EditText tokenField,
            @NonNull ListView tokenList) {
        this.rootView = rootView;
        this.tokenAddButton = tokenAddButton;
        this.tokenField = tokenField;
        this.tokenList = tokenList;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentTokensBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attach, so the caller must add getRoot() to a container
        // itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentTokensBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_tokens, parent, false);
        // addView is called on parent, so passing attachToParent true with a null parent fails
        // with NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentTokensBinding bind(@NonNull View rootView) {
        // id holds the ID being looked up at each step so the failure path reports the right view.
        // If tokenField is missing, id equals R.id.tokenField when the block is left.
        int id;
        missingId: {
            id = R.id.tokenAddButton;
            ImageButton tokenAddButton = ViewBindings.findChildViewById(rootView, id);
            if (tokenAddButton == null) {
                break missingId;
            }

            id = R.id.tokenField;
            EditText tokenField = ViewBindings.findChildViewById(rootView, id);
            if (tokenField == null) {
                break missingId;
            }

            id = R.id.tokenList;
            ListView tokenList = ViewBindings.findChildViewById(rootView, id);
            if (tokenList == null) {
                break missingId;
            }

            // All three children were found. The root is cast to LinearLayout, so the layout's
            // root must be one.
            return new FragmentTokensBinding((LinearLayout) rootView, tokenAddButton, tokenField,
                    tokenList);
        }
        // The resource name of the failed ID goes into the message; the exception type matches the
        // @NonNull contract of the fields.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
