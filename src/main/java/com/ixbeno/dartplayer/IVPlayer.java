/*
 * Declares what a video player must provide: an error logger, a UI connection, video layout, and a
 * media command returning a long.
 */
package com.ixbeno.dartplayer;

public interface IVPlayer
{
	public void setLogTo(final ErrorLogger logger);
	public void connectToUI(final DartUI client);
	public void layoutTheVideo();

	public long mediaCommand(final String uuid, final String fetchURL, final int startVideo, final int startTime, final int endVideo, final int endTime, final int volume); 
}
