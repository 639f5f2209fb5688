package com.synolor.arke.channel;

import se.lublin.humla.model.IChannel;

/** Told when a channel row is tapped. */
public interface OnChannelClickListener {
    void onChannelClick(IChannel channel);
}
