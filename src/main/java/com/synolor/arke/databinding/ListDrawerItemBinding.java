/*
 * Binds a drawer row layout: a linear layout holding an icon image view and a title text view.
 * inflate builds R.layout.list_drawer_item and passes the root to bind. bind resolves the icon and
 * then the title, stops at the first missing one and throws NullPointerException with its resource
 * name.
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

public final class ListDrawerItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView drawerItemIcon;

    @NonNull
    public final TextView drawerItemTitle;

    private ListDrawerItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView drawerItemIcon,
            @NonNull TextView drawerItemTitle) {
        this.rootView = rootView;
        this.drawerItemIcon = drawerItemIcon;
        this.drawerItemTitle = drawerItemTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ListDrawerItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Produces a detached row; the caller must attach getRoot() itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListDrawerItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only supplies layout params here. When attachToParent is true, parent must be
        // non-null for the addView below.
        View root = inflater.inflate(R.layout.list_drawer_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListDrawerItemBinding bind(@NonNull View rootView) {
        // id names the lookup under way. If the icon is found but the title is not, the exception
        // reports R.id.drawer_item_title.
        int id;
        missingId: {
            id = R.id.drawer_item_icon;
            ImageView drawerItemIcon = ViewBindings.findChildViewById(rootView, id);
            if (drawerItemIcon == null) {
                break missingId;
            }

            id = R.id.drawer_item_title;
            TextView drawerItemTitle = ViewBindings.findChildViewById(rootView, id);
            if (drawerItemTitle == null) {
                break missingId;
            }

            // Both children were found. The cast requires the layout root to be a LinearLayout.
            return new ListDrawerItemBinding((LinearLayout) rootView, drawerItemIcon,
                    drawerItemTitle);
        }
        // Reached only when a lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
