/*
 * Callback contract through which a Player reports events, plus the constants that name those
 * events. Events arrive as plain strings, so a listener tells them apart by comparing the event
 * argument with these constants. eventData carries whatever object the player sends along with the
 * event.
 */
package com.zalnoren.mbs.services.media;

/**
* An object that implements the <code>PlayerListener</code> interface can register to 
* receive media events as text strings from a Player.
* 
* @see Player
*/

public interface PlayerListener {

	/**
	* Called when a Player sends an event.
	*
	* @param player the Player that is sending the event
	* @param event the event type
	* @param eventData associated event data
	*/
	void playerUpdate(Player player, String event, Object eventData);

	/**
	 * Each value is the camel-case form of its constant's name. A new event needs a distinct
	 * string, or listeners cannot tell it apart.
	 */
	public final static String PLAYER_STARTED = "playerStarted";
	public final static String PLAYER_STOPPED = "playerStopped";
	public final static String PLAYER_STOPPED_AT_TIME = "playerStoppedAtTime";
	public final static String PLAYER_END_OF_MEDIA = "playerEndOfMedia";
	public final static String PLAYER_DURATION_UPDATED = "playerDurationUpdated";
	public final static String PLAYER_DEVICE_UNAVAILABLE = "playerDeviceUnavailable";
	public final static String PLAYER_DEVICE_AVAILABLE = "playerDeviceAvailable";
	public final static String PLAYER_VOLUME_CHANGED = "playerVolumeChanged";
	public final static String PLAYER_SIZE_CHANGED = "playerSizeChanged";
	public final static String PLAYER_ERROR = "playerError";
	public final static String PLAYER_CLOSED = "playerClosed";
	public final static String PLAYER_RECORD_STARTED = "playerRecordStarted";
	public final static String PLAYER_RECORD_STOPPED = "playerRecordStopped";
	public final static String PLAYER_RECORD_ERROR = "playerRecordError";
	public final static String PLAYER_BUFFERING_STARTED = "playerBufferingStarted";
	public final static String PLAYER_BUFFERING_STOPPED = "playerBufferingStopped";
}
