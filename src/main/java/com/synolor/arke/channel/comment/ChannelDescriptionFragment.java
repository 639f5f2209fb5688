/*
 * Shows a channel's description on demand: requestComment registers a one-shot observer, then asks
 * the session for the description of the channel whose id is stored in the fragment arguments
 * under "channel". When a matching channel update carries a non-null description, the observer
 * hands it to loadComment and unregisters itself.
 */
package com.synolor.arke.channel.comment;

import se.lublin.humla.IHumlaService;
import se.lublin.humla.model.IChannel;
import se.lublin.humla.util.HumlaObserver;

public class ChannelDescriptionFragment extends AbstractCommentFragment
{
    @Override
    public void requestComment(IHumlaService service)
    {
        if(!service.isConnected())
            return;

        HumlaObserver observer = new HumlaObserver() {
            @Override
            public void onChannelStateUpdated(IChannel channel)
            {
                if(channel.getId() == getChannelId() && channel.getDescription() != null) {
                    loadComment(channel.getDescription());
                    service.unregisterObserver(this);
                }
            }
        };
        service.registerObserver(observer);

        service.HumlaSession().requestChannelDescription(getChannelId());
    }

    private int getChannelId()
    {
        return getArguments().getInt("channel");
    }

    @Override
    public void editComment(IHumlaService service, String comment)
    {
    }
}
