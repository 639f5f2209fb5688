/*
 * Loads and edits the comment of one user, identified by the session number stored in the fragment
 * arguments under "session". requestComment registers an observer before sending the request. The
 * observer passes the first non-null comment for that session to loadComment, then unregisters.
 * editComment sends new text only while connected.
 */
package com.synolor.arke.channel.comment;

import se.lublin.humla.IHumlaService;
import se.lublin.humla.model.IUser;
import se.lublin.humla.util.HumlaObserver;

public class UserCommentFragment extends AbstractCommentFragment
{
    @Override
    public void requestComment(IHumlaService service)
    {
        if(!service.isConnected())
            return;

        HumlaObserver observer = new HumlaObserver() {
            @Override
            public void onUserStateUpdated(IUser user) {
                if(user.getSession() == getSession() && user.getComment() != null) {
                    loadComment(user.getComment());
                    service.unregisterObserver(this);
                }
            }
        };
        service.registerObserver(observer);

        service.HumlaSession().requestComment(getSession());
    }

    @Override
    public void editComment(IHumlaService service, String comment)
    {
        if(!service.isConnected())
            return;

        service.HumlaSession().setUserComment(getSession(), comment);
    }

    public int getSession()
    {
        return getArguments().getInt("session");
    }
}
