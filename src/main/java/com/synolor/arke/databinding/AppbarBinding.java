/*
 * Wraps the appbar layout, whose only bound view is its Toolbar root. inflate builds the layout
 * and passes it to bind, which does no child lookups and simply casts the root.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.synolor.arke.R;

public final class AppbarBinding
        implements ViewBinding
{

    @NonNull
    private final androidx.appcompat.widget.Toolbar rootView;

    /**
     * Same object as rootView, exposed under the layout's name for it.
     */
    @NonNull
    public final androidx.appcompat.widget.Toolbar toolbar;

    private AppbarBinding(@NonNull androidx.appcompat.widget.Toolbar rootView)
    {
        this.rootView = rootView;
        this.toolbar = rootView;
    }

    @Override
    @NonNull
    public androidx.appcompat.widget.Toolbar getRoot()
    {
        return rootView;
    }

    @NonNull
    public static AppbarBinding inflate(@NonNull LayoutInflater inflater)
    {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AppbarBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent)
    {
        // A parent, if given, only informs layout params here; attaching is left to the addView
        // below.
        View root = inflater.inflate(R.layout.appbar, parent, false);
        if (attachToParent)
        {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AppbarBinding bind(@NonNull View rootView)
    {
        // Explicit check so a null root fails with a named NullPointerException before the cast;
        // the cast throws ClassCastException if the root is not a Toolbar.
        if (rootView == null)
        {
            throw new NullPointerException("rootView");
        }

        return new AppbarBinding((androidx.appcompat.widget.Toolbar) rootView);
    }
}
