package com.ixbeno.dartplayer;

/**
 * btSomethingHappened is called on BtConnection's worker threads; btFinishedClosing receives
 * getId() after end()'s settle delay.
 */
interface BtConnectionControl
{
    // Alerts the listener that something changed on the connection.  Generally just re-ask (or go ask the questions
    // if you have to start it)
    void btSomethingHappened(BtConnection who);

    void btFinishedClosing(int who);
}
