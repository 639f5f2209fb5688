/*
 * Binds the welcome wizard layout, a relative layout with a title text view. inflate builds
 * R.layout.fragment_wizard_welcome and hands the root to bind. bind requires the title to be
 * present beneath the root and throws NullPointerException naming its ID otherwise.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class FragmentWizardWelcomeBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final TextView wizardWelcomeTitle;

    private FragmentWizardWelcomeBinding(@NonNull RelativeLayout rootView,
            @NonNull TextView wizardWelcomeTitle) {
        this.rootView = rootView;
        this.wizardWelcomeTitle = wizardWelcomeTitle;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentWizardWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentWizardWelcomeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is inflated detached but with parent's layout params. It is attached only if
        // requested, which needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_wizard_welcome, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentWizardWelcomeBinding bind(@NonNull View rootView) {
        int id = R.id.wizard_welcome_title;
        // findChildViewById returns null when no descendant of rootView carries this ID, and that
        // null triggers the exception below.
        TextView wizardWelcomeTitle = ViewBindings.findChildViewById(rootView, id);
        if (wizardWelcomeTitle == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // The root must be a RelativeLayout for this cast to succeed.
        return new FragmentWizardWelcomeBinding((RelativeLayout) rootView, wizardWelcomeTitle);
    }
}
