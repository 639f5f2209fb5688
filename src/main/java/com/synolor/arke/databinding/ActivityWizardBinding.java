/*
 * Binds the wizard layout's back button, next button and ViewPager to fields, with a LinearLayout
 * root. inflate produces the view tree and passes it to bind. bind looks the three children up in
 * order and returns the instance only if all are present. Otherwise it throws a
 * NullPointerException carrying the resource name of the first missing id.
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

public final class ActivityWizardBinding
        implements ViewBinding
{

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button wizardBackButton;

    @NonNull
    public final Button wizardNextButton;

    /**
     * Declared with its full package name because the type is not imported.
     */
    @NonNull
    public final androidx.viewpager.widget.ViewPager wizardPager;

    private ActivityWizardBinding(
            @NonNull LinearLayout rootView,
            @NonNull Button wizardBackButton,
            @NonNull Button wizardNextButton,
            @NonNull androidx.viewpager.widget.ViewPager wizardPager)
    {
        this.rootView = rootView;
        this.wizardBackButton = wizardBackButton;
        this.wizardNextButton = wizardNextButton;
        this.wizardPager = wizardPager;
    }

    @Override
    @NonNull
    public LinearLayout getRoot()
    {
        return rootView;
    }

    @NonNull
    public static ActivityWizardBinding inflate(@NonNull LayoutInflater inflater)
    {
        return inflate(inflater, null, false);
    }

    /**
     * Callers passing attachToParent true must also pass a parent, since addView is invoked on it.
     */
    @NonNull
    public static ActivityWizardBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent)
    {
        View root = inflater.inflate(R.layout.activity_wizard, parent, false);
        if (attachToParent)
        {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Example: if wizard_next_button is absent, the back button is found and id is set to
     * R.id.wizard_next_button. That lookup returns null, and the break sends control to the error
     * path with that id.
     */
    @NonNull
    public static ActivityWizardBinding bind(@NonNull View rootView)
    {
        // Look up each required child view; the first missing one is reported by its id.
        int id;
        missingId:
        {
            id = R.id.wizard_back_button;
            Button wizardBackButton = ViewBindings.findChildViewById(rootView, id);
            if (wizardBackButton == null)
            {
                break missingId;
            }

            id = R.id.wizard_next_button;
            Button wizardNextButton = ViewBindings.findChildViewById(rootView, id);
            if (wizardNextButton == null)
            {
                break missingId;
            }

            id = R.id.wizard_pager;
            androidx.viewpager.widget.ViewPager wizardPager = ViewBindings.findChildViewById(rootView, id);
            if (wizardPager == null)
            {
                break missingId;
            }

            // The root cast throws ClassCastException when the layout's top view is not a
            // LinearLayout; this happens only after all three children are found.
            return new ActivityWizardBinding((LinearLayout) rootView, wizardBackButton,
                    wizardNextButton, wizardPager);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
