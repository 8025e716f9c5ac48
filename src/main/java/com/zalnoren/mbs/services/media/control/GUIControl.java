/*
 * Control whose initDisplayMode switches the display mode by int type and returns a mode-specific
 * object. USE_GUI_PRIMITIVE is the only mode defined here.
 */
package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.Control;

public interface GUIControl extends Control {
	/**
	* Identifies request to use native implementation for graphics operations
	*/
	public final static int USE_GUI_PRIMITIVE = 0;

	/**
	* Switches this GUIControl to the given display mode.
	* @param type the display mode
	* @param data mode-specific data
	*/
	public Object initDisplayMode(int type, Object data);
}
