/*
 * Binds one channel row layout, with six child views and a LinearLayout root, to typed fields. The
 * inflate overloads create the row and pass its root to bind. bind fetches each child in order and
 * builds the instance only when every one exists. The first missing child becomes a
 * NullPointerException carrying its resource name.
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

public final class ChannelRowBinding
        implements ViewBinding
{

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView channelRowCount;

    @NonNull
    public final ImageView channelRowExpand;

    @NonNull
    public final ImageView channelRowJoin;

    @NonNull
    public final ImageView channelRowMore;

    @NonNull
    public final TextView channelRowName;

    /**
     * Found among the root's children by id, so it is a nested container rather than the root
     * itself.
     */
    @NonNull
    public final LinearLayout channelRowTitle;

    private ChannelRowBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView channelRowCount,
            @NonNull ImageView channelRowExpand,
            @NonNull ImageView channelRowJoin,
            @NonNull ImageView channelRowMore,
            @NonNull TextView channelRowName,
            @NonNull LinearLayout channelRowTitle)
    {
        this.rootView = rootView;
        this.channelRowCount = channelRowCount;
        this.channelRowExpand = channelRowExpand;
        this.channelRowJoin = channelRowJoin;
        this.channelRowMore = channelRowMore;
        this.channelRowName = channelRowName;
        this.channelRowTitle = channelRowTitle;
    }

    /**
     * Returns the LinearLayout passed to the constructor, narrowing the ViewBinding return type.
     */
    @Override
    @NonNull
    public LinearLayout getRoot()
    {
        return rootView;
    }

    /**
     * Creates a detached row; when inflating for a list, the overload with a parent lets the
     * parent supply layout params.
     */
    @NonNull
    public static ChannelRowBinding inflate(@NonNull LayoutInflater inflater)
    {
        return inflate(inflater, null, false);
    }

    /**
     * A non-null parent is needed when attachToParent is true; with false, the parent only affects
     * layout params.
     */
    @NonNull
    public static ChannelRowBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent)
    {
        View root = inflater.inflate(R.layout.channel_row, parent, false);
        if (attachToParent)
        {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The order of checks matters for errors: if channel_row_join and channel_row_name are both
     * absent, count and expand are found, id becomes R.id.channel_row_join, and that is the name
     * reported. channel_row_name is never searched.
     */
    @NonNull
    public static ChannelRowBinding bind(@NonNull View rootView)
    {
        // Look up each required child view; the first missing one is reported by its id.
        int id;
        missingId:
        {
            id = R.id.channel_row_count;
            TextView channelRowCount = ViewBindings.findChildViewById(rootView, id);
            if (channelRowCount == null)
            {
                break missingId;
            }

            id = R.id.channel_row_expand;
            ImageView channelRowExpand = ViewBindings.findChildViewById(rootView, id);
            if (channelRowExpand == null)
            {
                break missingId;
            }

            id = R.id.channel_row_join;
            ImageView channelRowJoin = ViewBindings.findChildViewById(rootView, id);
            if (channelRowJoin == null)
            {
                break missingId;
            }

            id = R.id.channel_row_more;
            ImageView channelRowMore = ViewBindings.findChildViewById(rootView, id);
            if (channelRowMore == null)
            {
                break missingId;
            }

            id = R.id.channel_row_name;
            TextView channelRowName = ViewBindings.findChildViewById(rootView, id);
            if (channelRowName == null)
            {
                break missingId;
            }

            id = R.id.channel_row_title;
            LinearLayout channelRowTitle = ViewBindings.findChildViewById(rootView, id);
            if (channelRowTitle == null)
            {
                break missingId;
            }

            // Reached only after all six lookups return non-null; the root cast throws
            // ClassCastException if the row's top view is not a LinearLayout.
            return new ChannelRowBinding((LinearLayout) rootView, channelRowCount, channelRowExpand,
                    channelRowJoin, channelRowMore, channelRowName, channelRowTitle);
        }
        // id still holds the value set just before the failed lookup.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
