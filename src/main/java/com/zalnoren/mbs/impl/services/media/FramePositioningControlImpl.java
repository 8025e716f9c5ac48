/*
 * Seeks and maps by frame number for the player's video track. Each conversion uses
 * vinfo.framerate as time per frame, and seeks go through the player's setMediaTime. For example,
 * frame 10 at 40000 per frame maps to time 400000, and time 400000 maps back to frame 10.
 */
package com.zalnoren.mbs.impl.services.media;

import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.control.FramePositioningControl;

public class FramePositioningControlImpl
implements FramePositioningControl {
    private CompositePlayer player;

    public FramePositioningControlImpl(final CompositePlayer player) {
        this.player = player;
    }

    public int seek(final int frameNumber) {
        try {
        	return mapTimeToFrame(
            		player.setMediaTime(frameNumber * player.vinfo.framerate));
            
        } catch (final MediaException ex) {
            // If seeking fails, the frame at the current media time is returned instead.
            return mapTimeToFrame(player.getMediaTime());
        }
    }


    public int skip(final int framesToSkip) {
        // skip is relative to the current frame and returns the number of frames actually moved.
        final int curr = player.vinfo.frame;
        final int next = (curr + framesToSkip);
        return seek(next) - curr;
    }


    public long mapFrameToTime(final int frameNumber) {
        return frameNumber * player.vinfo.framerate;
    }


    public int mapTimeToFrame(final long mediaTime) {
        // Integer division truncates to the frame that contains the given time.
        return (int)(mediaTime / player.vinfo.framerate);
    }
}
