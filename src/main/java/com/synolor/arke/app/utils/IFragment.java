/*
 * Declares three callbacks with no result; one takes a username and a session number.
 */
package com.synolor.arke.app.utils;

public interface IFragment {
    void updateDrawerHeader();

    void startOne2OneChatting(String username, int session);

    void toTalk();
}
