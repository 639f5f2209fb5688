/*
 * Binds the drawer header layout, a linear layout with one title text view. inflate builds
 * R.layout.list_drawer_header and passes the root to bind. bind requires the title to exist
 * beneath the root and throws NullPointerException naming its ID when it does not.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class ListDrawerHeaderBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView drawerHeaderTitle;

    private ListDrawerHeaderBinding(@NonNull LinearLayout rootView,
            @NonNull TextView drawerHeaderTitle) {
        this.rootView = rootView;
        this.drawerHeaderTitle = drawerHeaderTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ListDrawerHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListDrawerHeaderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is inflated detached with parent's layout params and attached below only on
        // request, which then needs a non-null parent.
        View root = inflater.inflate(R.layout.list_drawer_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListDrawerHeaderBinding bind(@NonNull View rootView) {
        // There is one required child, so the lookup and null check are inline and the same id
        // serves the error message.
        int id = R.id.drawer_header_title;
        TextView drawerHeaderTitle = ViewBindings.findChildViewById(rootView, id);
        if (drawerHeaderTitle == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // The cast assumes the layout root is a LinearLayout.
        return new ListDrawerHeaderBinding((LinearLayout) rootView, drawerHeaderTitle);
    }
}
