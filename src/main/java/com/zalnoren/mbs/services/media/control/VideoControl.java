/*
 * Control for the display of video: the display mode, location, size and visibility, and
 * snapshots of the shown frame.
 */
package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.MediaException;

public interface VideoControl extends GUIControl {

	void setDisplayLocation(int x, int y);

	int getDisplayX();

	int getDisplayY();

	void setVisible(boolean visible);

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	int getSourceWidth();

	int getSourceHeight();

	int getDisplayWidth();

	int getDisplayHeight();

	/**
	 * @param imageType '&amp;'-separated settings such as "encoding=png&amp;width=320&amp;height=240",
	 *            or null for the default PNG of the source size
	 */
	byte[] getSnapshot(String imageType) throws MediaException;
}
