/*
 * Decodes and shows video frames on the player's video device in a pacing loop. One compressed
 * frame is kept in a byte buffer between reads. prefetch reads the first frame. render then
 * compares player.mediaTime, adjusted by offset, against the system time base. When the frame is
 * ahead it sleeps; when behind it decodes without drawing; otherwise it decodes and draws. The
 * loop ends when the player state is not 400, the parser returns -1, or doStopTimeControl returns
 * true.
 */
package com.zalnoren.mbs.impl.services.media;

import com.zalnoren.mbs.services.media.Constants;
import com.zalnoren.mbs.services.media.Manager;
import com.zalnoren.mbs.services.media.PlayerListener;
import com.zalnoren.mbs.services.media.StreamParser;
import com.zalnoren.mbs.services.media.VideoDecoder;
import com.zalnoren.mbs.services.media.VideoDevice;

import java.io.IOException;

public class VideoRun extends MediaRun implements Constants {

  private byte[] buffer = null;
  /**
   * -1 means no frame is held, either because nothing was read yet or because the stream ended or
   * failed. prefetch reads only while this is -1.
   */
  private int bytes = -1;
  private int[] image = null;
  /**
   * When the system property media.video.dropTwo is true, each drop step skips two frames instead
   * of one.
   */
  private boolean dropTwo = Boolean.getBoolean("media.video.dropTwo");

  public VideoRun(CompositePlayer player) {
    super(player, "video");
    // Falls back to 50*1024 = 51200 bytes when the suggested size is not positive.
    buffer = new byte[
        (player.vinfo.suggestedBufSize > 0) ? player.vinfo.suggestedBufSize : 50*1024];
  }

  void prefetch() {
    if (bytes == -1) {
      try {
        bytes = player.parser.readVideo(0, buffer, 0, buffer.length, 0);
      } catch (IOException ex) {
        log.error("VideoRun.prefetch(): error", ex);
        // After an IOException bytes stays -1, so render exits on its first check.
        bytes = -1;
      }
    }
  }

  @Override
  protected final void render() {
    // With no device there is nothing to draw, and no frame is read.
    if (player.vcontrol.videoDevice == null) {
      return;
    }

    image = player.vcontrol.videoDevice.getVideoBuffer();
    int dropped = 0, played = 0;

    long offset = player.baseStartTime - player.mediaStartTime;
    long rate = player.vinfo.framerate;
    // A frame counts as on time while diff lies between -rate and rate.
    long negRate = -rate;

    VideoDevice device = player.vcontrol.videoDevice;
    VideoDecoder decoder = player.vdecoder;
    StreamParser parser = player.parser;
    int deviceCap = device.getCapabilities();

    try {
      for (;;) {
        if (player.getPlayerState() != 400 || bytes == -1 || doStopTimeControl()) {
          break;
        }

        // A positive diff means the frame is ahead of the clock, and a negative diff means it is
        // late.
        long diff = player.mediaTime
            - Manager.getSystemTimeBase().getTime()
            + offset;

        if (diff > rate) {
        	//sleep
          try {
        	  if (log.getDebug()) log.debug("VideoRun.render(): frame(sleep) = " + player.vinfo.frame + ", " + (diff >> 11), null);
          	// Sleeps for diff >> 11, which is diff divided by 2048; for example, a diff of 40960
          	// sleeps 20.
          	sleep(diff >> 11);
          } catch (Exception ignore) {}
        } else if (diff < negRate) {
          // drop
          if (log.getDebug()) log.debug("VideoRun.render(): frame(drop) = " + player.vinfo.frame + ", " + diff, null);
          // A dropped frame is still passed to the decoder, with the high flag bit set and a zero
          // output length, but it is never drawn.
          decoder.decode(buffer, 0, bytes, image, 0, 0, 0x80000000 | deviceCap);
          ++dropped;

          bytes = parser.readVideo(0, buffer, 0, buffer.length, 1);
          if (dropTwo && bytes != -1) {
            if (log.getDebug()) log.debug("VideoRun.render(): frame(drop2) = " + player.vinfo.frame + ", " + diff, null);
            decoder.decode(buffer, 0, bytes, image, 0, 0, 0x80000000 | deviceCap);
            ++dropped;

            bytes = parser.readVideo(0, buffer, 0, buffer.length, 1);
          }
        } else {
          // show it
          if (log.getDebug()) log.debug("VideoRun.render(): frame(show) = " + player.vinfo.frame + ", " + diff, null);
          // An empty read is skipped without drawing, but the next frame is still read.
          if (bytes > 0) {
            decoder.decode(buffer, 0, bytes, image, 0, image.length, deviceCap);
            device.draw();
            ++played;
          }

          bytes = parser.readVideo(0, buffer, 0, buffer.length, 0);
        }

        Thread.yield();
      }
    } catch(Throwable ioe) {
      log.error("VideoRun.render(): error", ioe);
      player.sendEvent(PlayerListener.PLAYER_ERROR, "Error reading or decoding video data");
    }

    device = null;
    decoder = null;
    parser = null;

    if (log.getDebug()) log.debug("VideoRun.render(): Dropped " + dropped + " / Played " + played + " frames", null);
  }
  
}
