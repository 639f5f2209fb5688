/*
 * Binds the server list layout, a relative layout holding a grid view and a text view named for
 * the grid's empty state. inflate builds R.layout.fragment_server_list and passes the root to
 * bind. bind resolves the grid first and then the empty-state text, throwing NullPointerException
 * with the resource name of the first one it cannot find.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class FragmentServerListBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final GridView serverListGrid;

    @NonNull
    public final TextView serverListGridEmpty;

    private FragmentServerListBinding(@NonNull RelativeLayout rootView,
            @NonNull GridView serverListGrid, @NonNull TextView serverListGridEmpty) {
        this.rootView = rootView;
        this.serverListGrid = serverListGrid;
        this.serverListGridEmpty = serverListGridEmpty;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentServerListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentServerListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here. Attaching happens below and only when
        // attachToParent is true, and in that case parent must be non-null.
        View root = inflater.inflate(R.layout.fragment_server_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentServerListBinding bind(@NonNull View rootView) {
        // id tracks the lookup in progress so the exception after the block names the view that
        // failed. For example, it names R.id.server_list_grid_empty when only the grid was found.
        int id;
        missingId: {
            id = R.id.server_list_grid;
            GridView serverListGrid = ViewBindings.findChildViewById(rootView, id);
            if (serverListGrid == null) {
                break missingId;
            }

            id = R.id.server_list_grid_empty;
            TextView serverListGridEmpty = ViewBindings.findChildViewById(rootView, id);
            if (serverListGridEmpty == null) {
                break missingId;
            }

            // The cast assumes the layout root is a RelativeLayout; any other root type fails with
            // ClassCastException.
            return new FragmentServerListBinding((RelativeLayout) rootView, serverListGrid,
                    serverListGridEmpty);
        }
        // Runs only when a break left the block, with id still set to the lookup that returned
        // null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
