/*
 * Binds the audio wizard layout, a linear layout whose one required child is a spinner for the
 * audio input. inflate builds R.layout.fragment_wizard_audio and passes the root to bind. bind
 * looks up the spinner and throws if it is absent, so a returned binding never holds a null
 * spinner.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class FragmentWizardAudioBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Spinner wizardAudioInputSpinner;

    private FragmentWizardAudioBinding(@NonNull LinearLayout rootView,
            @NonNull Spinner wizardAudioInputSpinner) {
        this.rootView = rootView;
        this.wizardAudioInputSpinner = wizardAudioInputSpinner;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentWizardAudioBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentWizardAudioBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is inflated against parent for layout params but not attached. Attaching is
        // left to the check below, which needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_wizard_audio, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentWizardAudioBinding bind(@NonNull View rootView) {
        // With a single child to look up, the check is made inline without a labeled block. The
        // same id feeds both the lookup and the error message.
        int id = R.id.wizard_audio_input_spinner;
        Spinner wizardAudioInputSpinner = ViewBindings.findChildViewById(rootView, id);
        if (wizardAudioInputSpinner == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // The cast succeeds only if the layout root is a LinearLayout.
        return new FragmentWizardAudioBinding((LinearLayout) rootView, wizardAudioInputSpinner);
    }
}
