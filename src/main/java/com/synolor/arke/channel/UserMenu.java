package com.synolor.arke.channel;

import se.lublin.humla.model.IUser;

/** Per-user menu actions that change local state. */
public class UserMenu {
    /** Told after a user's local mute or ignore state has changed. */
    public interface IUserLocalStateListener {
        void onLocalUserStateUpdated(IUser user);
    }
}
