/*
 * Exposes the certificate-info layout's single text view through a typed field, with the
 * LinearLayout root kept for getRoot. inflate builds the layout and hands it to bind. bind finds
 * the text view by id, or throws a NullPointerException naming that id when it is absent.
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

public final class CertificateInfoBinding
        implements ViewBinding
{

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView certificateInfoText;

    private CertificateInfoBinding(@NonNull LinearLayout rootView,
            @NonNull TextView certificateInfoText)
    {
        this.rootView = rootView;
        this.certificateInfoText = certificateInfoText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot()
    {
        return rootView;
    }

    @NonNull
    public static CertificateInfoBinding inflate(@NonNull LayoutInflater inflater)
    {
        return inflate(inflater, null, false);
    }

    /**
     * attachToParent true requires a non-null parent; the root is added to it after inflation.
     */
    @NonNull
    public static CertificateInfoBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent)
    {
        View root = inflater.inflate(R.layout.certificate_info, parent, false);
        if (attachToParent)
        {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * With only one lookup, a missing view is always reported as certificate_info_text; a root
     * that is not a LinearLayout fails at the cast instead.
     */
    @NonNull
    public static CertificateInfoBinding bind(@NonNull View rootView)
    {
        // Look up the required child view; if it is missing, report its id.
        int id;
        missingId:
        {
            id = R.id.certificate_info_text;
            TextView certificateInfoText = ViewBindings.findChildViewById(rootView, id);
            if (certificateInfoText == null)
            {
                break missingId;
            }

            return new CertificateInfoBinding((LinearLayout) rootView, certificateInfoText);
        }
        // id is assigned before the lookup, so it is already set when the break lands here.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
