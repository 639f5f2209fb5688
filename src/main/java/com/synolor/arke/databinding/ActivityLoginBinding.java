/*
 * Binds the login layout's views to typed fields so callers can reach them without their own
 * lookups. Either inflate overload builds the layout and passes its root to bind. bind looks up
 * each required child by id and builds the instance, and a single missing child stops binding with
 * a NullPointerException naming the absent id. The root itself also serves as the layoutLogin
 * view, so that field and getRoot return the same object.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class ActivityLoginBinding
        implements ViewBinding
{

    /**
     * Root of the inflated layout; the same object is also stored in layoutLogin.
     */
    @NonNull
    private final View rootView;

    @NonNull
    public final TextView btnChangeDomain;

    @NonNull
    public final TextView btnChkUpdate;

    @NonNull
    public final Button idBtnLogin;

    @NonNull
    public final EditText idEtDomain;

    @NonNull
    public final EditText idEtPassword;

    @NonNull
    public final EditText idEtUsername;

    @NonNull
    public final TextView idTvTitle;

    /**
     * Same object as rootView; bind assigns the root here instead of searching for it.
     */
    @NonNull
    public final View layoutLogin;

    @NonNull
    public final TextView tvAppVer;

    private ActivityLoginBinding(
            @NonNull View rootView,
            @NonNull TextView btnChangeDomain,
            @NonNull TextView btnChkUpdate,
            @NonNull Button idBtnLogin,
            @NonNull EditText idEtDomain,
            @NonNull EditText idEtPassword,
            @NonNull EditText idEtUsername,
            @NonNull TextView idTvTitle,
            @NonNull View layoutLogin,
            @NonNull TextView tvAppVer)
    {
        this.rootView = rootView;
        this.btnChangeDomain = btnChangeDomain;
        this.btnChkUpdate = btnChkUpdate;
        this.idBtnLogin = idBtnLogin;
        this.idEtDomain = idEtDomain;
        this.idEtPassword = idEtPassword;
        this.idEtUsername = idEtUsername;
        this.idTvTitle = idTvTitle;
        this.layoutLogin = layoutLogin;
        this.tvAppVer = tvAppVer;
    }

    @Override
    @NonNull
    public View getRoot()
    {
        return rootView;
    }

    /**
     * Inflates without a parent, so the root gets no layout params from a container and is not
     * attached anywhere.
     */
    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater)
    {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, since addView is called on it.
     */
    @NonNull
    public static ActivityLoginBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent)
    {
        // Inflating with attachToRoot false and adding afterwards lets the parent supply layout
        // params while the method still returns the layout's own root rather than the parent.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent)
        {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Fails fast on the first absent child: each step stores the id before searching, so a break
     * leaves id set to the view that was not found. For example, if btn_chk_update is missing, the
     * first lookup succeeds, id becomes R.id.btn_chk_update, and the exception names that
     * resource.
     */
    @NonNull
    public static ActivityLoginBinding bind(@NonNull View rootView)
    {
        // Look up each required child view; the first missing one is reported by its id.
        int id;
        missingId:
        {
            id = R.id.btn_change_domain;
            TextView btnChangeDomain = ViewBindings.findChildViewById(rootView, id);
            if (btnChangeDomain == null)
            {
                break missingId;
            }

            id = R.id.btn_chk_update;
            TextView btnChkUpdate = ViewBindings.findChildViewById(rootView, id);
            if (btnChkUpdate == null)
            {
                break missingId;
            }

            id = R.id.id_btn_login;
            Button idBtnLogin = ViewBindings.findChildViewById(rootView, id);
            if (idBtnLogin == null)
            {
                break missingId;
            }

            id = R.id.id_et_domain;
            EditText idEtDomain = ViewBindings.findChildViewById(rootView, id);
            if (idEtDomain == null)
            {
                break missingId;
            }

            id = R.id.id_et_password;
            EditText idEtPassword = ViewBindings.findChildViewById(rootView, id);
            if (idEtPassword == null)
            {
                break missingId;
            }

            id = R.id.id_et_username;
            EditText idEtUsername = ViewBindings.findChildViewById(rootView, id);
            if (idEtUsername == null)
            {
                break missingId;
            }

            id = R.id.id_tv_title;
            TextView idTvTitle = ViewBindings.findChildViewById(rootView, id);
            if (idTvTitle == null)
            {
                break missingId;
            }

            // No lookup here: the root view itself plays this role, so it can never be the
            // reported missing id.
            View layoutLogin = rootView;

            id = R.id.tv_app_ver;
            TextView tvAppVer = ViewBindings.findChildViewById(rootView, id);
            if (tvAppVer == null)
            {
                break missingId;
            }

            return new ActivityLoginBinding(rootView, btnChangeDomain, btnChkUpdate, idBtnLogin,
                    idEtDomain, idEtPassword, idEtUsername, idTvTitle, layoutLogin, tvAppVer);
        }
        // Reached only through a break; getResourceName turns the integer id into its resource
        // name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
