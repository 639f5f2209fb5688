/*
 * Binds the certificate wizard layout, a linear layout with one button named for generating a
 * certificate. inflate builds R.layout.fragment_wizard_certificate, attaches it only on request,
 * and calls bind. bind finds the button by ID or throws NullPointerException naming the missing
 * resource.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class FragmentWizardCertificateBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button wizardCertificateGenerate;

    private FragmentWizardCertificateBinding(@NonNull LinearLayout rootView,
            @NonNull Button wizardCertificateGenerate) {
        this.rootView = rootView;
        this.wizardCertificateGenerate = wizardCertificateGenerate;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentWizardCertificateBinding inflate(@NonNull LayoutInflater inflater) {
        // Returns a binding whose root has no parent until the caller adds it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentWizardCertificateBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only shapes the root's layout params here; attachToParent true requires parent to
        // be non-null for the addView below.
        View root = inflater.inflate(R.layout.fragment_wizard_certificate, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentWizardCertificateBinding bind(@NonNull View rootView) {
        int id = R.id.wizard_certificate_generate;
        Button wizardCertificateGenerate = ViewBindings.findChildViewById(rootView, id);
        // A null lookup means no view beneath the root carries this ID. getResourceName turns the
        // ID into a readable name for the message.
        if (wizardCertificateGenerate == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // The cast requires the layout root to be a LinearLayout.
        return new FragmentWizardCertificateBinding((LinearLayout) rootView,
                wizardCertificateGenerate);
    }
}
