/*
 * Binds a map marker layout: a linear layout with an icon image view and a text view. inflate
 * builds R.layout.map_marker, attaches it to parent only on request, and passes the root to bind.
 * bind looks up the icon and then the text and throws NullPointerException naming the first ID it
 * cannot find.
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

public final class MapMarkerBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView markerIcon;

    @NonNull
    public final TextView markerText;

    private MapMarkerBinding(@NonNull LinearLayout rootView, @NonNull ImageView markerIcon,
            @NonNull TextView markerText) {
        this.rootView = rootView;
        this.markerIcon = markerIcon;
        this.markerText = markerText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MapMarkerBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the marker view starts detached and without container layout
        // params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MapMarkerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated against parent but not attached; attaching with a null parent would fail on
        // addView.
        View root = inflater.inflate(R.layout.map_marker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MapMarkerBinding bind(@NonNull View rootView) {
        // id follows each lookup in turn, so if the icon is found but the text is not, the error
        // names R.id.marker_text.
        int id;
        missingId: {
            id = R.id.marker_icon;
            ImageView markerIcon = ViewBindings.findChildViewById(rootView, id);
            if (markerIcon == null) {
                break missingId;
            }

            id = R.id.marker_text;
            TextView markerText = ViewBindings.findChildViewById(rootView, id);
            if (markerText == null) {
                break missingId;
            }

            // The cast requires the layout root to be a LinearLayout.
            return new MapMarkerBinding((LinearLayout) rootView, markerIcon, markerText);
        }
        // getResourceName can itself throw Resources.NotFoundException if id is not known to
        // rootView's resources.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
