package com.synolor.arke.app.ui.custom;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.synolor.arke.R;

/**
 * Action mode shown while a user is picked: titled with the user's name, offering the one-to-one
 * call (menu_call). Subclasses handle the item.
 */
public class UserActionModeCallback implements ActionMode.Callback {
    private final String mName;

    public UserActionModeCallback(String name) {
        mName = name;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.setTitle(mName);
        mode.getMenuInflater().inflate(R.menu.user_action_mode, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
