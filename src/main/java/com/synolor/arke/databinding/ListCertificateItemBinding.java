/*
 * Binds a certificate list row whose layout is a single checked text view, which serves both as
 * the root and as the text1 field. bind performs no ID lookup: it checks rootView for null and
 * casts it, so text1 and getRoot() return the same object.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.synolor.arke.R;

public final class ListCertificateItemBinding implements ViewBinding {
    @NonNull
    private final CheckedTextView rootView;

    @NonNull
    public final CheckedTextView text1;

    private ListCertificateItemBinding(@NonNull CheckedTextView rootView,
            @NonNull CheckedTextView text1) {
        this.rootView = rootView;
        this.text1 = text1;
    }

    @Override
    @NonNull
    public CheckedTextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ListCertificateItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListCertificateItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.list_certificate_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Both inflate paths converge here; attachToParent true requires a non-null parent.
        return bind(root);
    }

    @NonNull
    public static ListCertificateItemBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            // An explicit null check is needed because no lookup step would otherwise catch a null
            // root. The message names the parameter.
            throw new NullPointerException("rootView");
        }

        // The row has no children to search because the root itself is the text view. A root that
        // is not a CheckedTextView fails here with ClassCastException.
        CheckedTextView text1 = (CheckedTextView) rootView;

        return new ListCertificateItemBinding((CheckedTextView) rootView, text1);
    }
}
