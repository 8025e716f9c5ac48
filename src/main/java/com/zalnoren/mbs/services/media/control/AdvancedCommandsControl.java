/*
 * Control for sending named or raw text commands to a player and getting a string result back.
 */
package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.Control;

/**
* A control for sending special commands to the Player.
*/

public interface AdvancedCommandsControl extends Control
{

	
	public static final String RESULT_NONE = "<none>";
	/**
	 * RESULT_ERROR is null, so test for it with == null; calling equals on this constant throws
	 * NullPointerException.
	 */
	public static final String RESULT_ERROR = null;
	/**
	* Gets the list of supported commands
	* 
	* @return String [] including command names
	*/
	String[] getSupportedCommands();

	/**
	 * Tells whether raw commands are available.
	 */
	boolean hasRawCommands();

	/**
	 * Sends a command to the player.
	 *
	 * @return the command result
	 */
	String sendCommand(String command);
	String sendRawCommand(String command, String parms);

}
