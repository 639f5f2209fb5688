package com.synolor.arke.channel;

import se.lublin.humla.model.IChannel;

/** Holds the chat target (the channel picked last) and tells its listeners when it changes. */
public interface ChatTargetProvider {
    class ChatTarget {
        private final IChannel mChannel;

        public ChatTarget(IChannel channel) {
            mChannel = channel;
        }
    }

    interface OnChatTargetSelectedListener {
        void onChatTargetSelected(ChatTarget target);
    }

    ChatTarget getChatTarget();

    void setChatTarget(ChatTarget target);

    void registerChatTargetListener(OnChatTargetSelectedListener listener);

    void unregisterChatTargetListener(OnChatTargetSelectedListener listener);
}
