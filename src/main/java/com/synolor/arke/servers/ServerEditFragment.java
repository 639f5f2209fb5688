package com.synolor.arke.servers;

import androidx.fragment.app.DialogFragment;

import se.lublin.humla.model.Server;

/** Dialog to add, edit or connect to a server; its listener gets the result. */
public class ServerEditFragment extends DialogFragment {
    public enum Action {
        ADD_ACTION,
        EDIT_ACTION,
        CONNECT_ACTION
    }

    public interface ServerEditListener {
        void onServerEdited(Action action, Server server);
    }
}
