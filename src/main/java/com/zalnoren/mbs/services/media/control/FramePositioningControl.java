/*
 * Control for seeking and skipping by frame number, and for converting between frame numbers and
 * media time.
 */
package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.Control;

public interface FramePositioningControl extends Control {

	int seek(int frameNumber);

	int skip(int framesToSkip);

	long mapFrameToTime(int frameNumber);

	int mapTimeToFrame(long mediaTime);

}
