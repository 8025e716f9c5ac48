package com.zalnoren.mbs.services.media;

/**
* Receives the events of a plug-in and passes them on to the player's listeners.
*/
public interface EventSender
{
	/**
	* @param evt the event name, one of the PlayerListener constants
	* @param data associated event data
	*/
	void sendEvent(String evt, Object data);
}
