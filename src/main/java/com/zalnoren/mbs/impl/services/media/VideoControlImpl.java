/*
 * Implements the video control of a composite player. initDisplayMode opens a video device through
 * the PluginManager singleton, using the player's video info, and accepts only mode 0. Until that
 * succeeds, mode stays -1 and most setters and display getters throw IllegalStateException, so
 * initDisplayMode must be called first. Snapshots take the device's pixel buffer and pass it to a
 * native PNG encoder from the fastpng library loaded in the static initializer. Display size is
 * always reported as the source size from player.vinfo.
 */
package com.zalnoren.mbs.impl.services.media;

import com.zalnoren.mbs.services.media.Constants;
import com.zalnoren.mbs.services.media.EventPlugin;
import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.VideoDevice;
import com.zalnoren.mbs.services.media.control.VideoControl;

public class VideoControlImpl implements VideoControl, Constants {
  static {
    try {
      // A load failure is only printed, so the class still loads. In that case the native
      // pngEncode would fail when it is first called.
      System.loadLibrary("fastpng");
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  private static final String NOT_INITIALIZED = "Not initialized. Call initDisplayMode() first.";
  private static final String NOT_SUPPORTED = "This operation is not supported";

  /**
   * -1 means not initialized. initDisplayMode only ever sets it to 0, and only when a device was
   * actually opened.
   */
  int mode = -1;
  VideoDevice videoDevice;

  private CompositePlayer player;

  /**
   * These are stored only when mode is 1. Otherwise the getters return 0 or whatever was stored
   * before.
   */
  private int dx, dy;

  public VideoControlImpl(CompositePlayer player) {
    this.player = player;
  }

  /**
   * Reports the device's visibility only for mode 0 with an open device, and false in every other
   * case.
   */
  boolean isShowing() {
    if (mode == USE_GUI_PRIMITIVE && videoDevice != null) {
      return videoDevice.isShowing();
    } else {
      return false;
    }
  }

  /**
   * A second call after a successful one throws. If no device plugin is found, null is returned
   * and mode stays -1, so the call may be retried.
   */
  public Object initDisplayMode(int mode, Object arguments) {
    if (this.mode != -1) {
      throw new IllegalStateException("Display mode already initialized");
    }

    if (mode == USE_GUI_PRIMITIVE) {
      videoDevice = PluginManager.getInstance().openVideoDevice(arguments, player.vinfo);
      if (videoDevice != null) {
        this.mode = mode;
        if (videoDevice instanceof EventPlugin) {
          ((EventPlugin)videoDevice).setEventSender(player);
        }
      }
      return videoDevice;
    } else
      throw new IllegalArgumentException("Video mode is not supported");
  }

  /**
   * In mode 0 the coordinates are ignored after the initialization check.
   */
  public void setDisplayLocation(int x, int y) {
    if (mode == -1) 
      throw new IllegalStateException(NOT_INITIALIZED);

    if (mode == 1) {
      dx = x;
      dy = y;
    }
  }

  public int getDisplayX() {
    return dx;
  }

  public int getDisplayY() {
    return dy;
  }

  public void setVisible(boolean visible) {
    if (mode == -1) 
      throw new IllegalStateException(NOT_INITIALIZED);

    if (mode == USE_GUI_PRIMITIVE) {
      videoDevice.setVisible(visible);
    }
  }

  /**
   * Passes the initialization check and then always throws MediaException.
   */
  public void setDisplaySize(int width, int height) throws MediaException {
    if (mode == -1) 
      throw new IllegalStateException(NOT_INITIALIZED);
    
    throw new MediaException(NOT_SUPPORTED);
  }

  public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
    if (mode == -1) 
      throw new IllegalStateException(NOT_INITIALIZED);

    throw new MediaException(NOT_SUPPORTED);
  }

  /**
   * There is no initialization check; the value is read straight from the player's video info.
   */
  public int getSourceWidth() {
    return player.vinfo.width;
  }

  public int getSourceHeight() {
    return player.vinfo.height;
  }

  public int getDisplayWidth() {
    if (mode == -1)
      throw new IllegalStateException(NOT_INITIALIZED);

    return getSourceWidth();
  }

  public int getDisplayHeight() {
    if (mode == -1) 
      throw new IllegalStateException(NOT_INITIALIZED);

    return getSourceHeight();
  }

//  0123456789012
//  encoding=png
//  width=0&height=0
  public byte[] getSnapshot(String imageType) throws MediaException {
    // imageType is parsed as '&'-separated tokens. For example, with a 320x240 source,
    // "encoding=png&width=320&height=240" gives encoding png with a matching size, and a PNG is
    // returned.
    String encoding = null;
    int width = getSourceWidth();
    int height = getSourceHeight();

    if (mode == -1 || videoDevice == null) 
      throw new IllegalStateException(NOT_INITIALIZED);

    if (imageType != null) {
      // The loop continues while the remaining text has at least two characters. Each pass
      // consumes one token and the '&' that follows it.
      for (int len = imageType.length(); len > 1; len = imageType.length()) {
        int i = 0;
        for (; i < len && imageType.charAt(i) != '&'; i++);

        // A token shorter than two characters, such as the empty token before a leading '&', ends
        // parsing.
        if (i < 2) {
        	break;
        }

        String tok = imageType.substring(0, i);
        
        if (tok.startsWith("encoding=")) {
        	encoding = tok.substring(9, tok.length());
        } else {
        	// Unknown tokens and non-numeric values leave width and height unchanged.
        	width = parseIntParam(tok, "width=", width);
        	height = parseIntParam(tok, "height=", height);
        }

        // If no '&' was found (i == len), or the '&' is the last character, there is nothing left
        // to parse.
        if (i < len - 1) {
          imageType = imageType.substring(i + 1);
        } else {
          break;
        }
      }
    }

    // Scaling is not done, so any requested size other than the source size is rejected.
    if (width != getSourceWidth() || height != getSourceHeight()) {
      throw new MediaException("Image scale not supported");
    }
    // A missing encoding defaults to PNG, and "png" is matched case-insensitively.
    if (encoding == null || encoding.equalsIgnoreCase("png")) {
      return getSnapshotPNG();
    }
    throw new MediaException("Unsupported format: " + encoding);
  }

  /**
   * Returns def when the token lacks the prefix or its remainder is not an integer.
   */
  private static final int parseIntParam(String tok, String prop, int def) {
    if (tok.startsWith(prop)) {
      tok = tok.substring(prop.length(), tok.length());
      try {
        return Integer.parseInt(tok);
      } catch (Exception e) {
        return def;
      }
    }
    return def;
  }

  private final byte[] getSnapshotPNG() {
    // The bound for a 320x240 source is 63 + (320*4 + 6) * 240 = 308703 bytes.
    int width = getSourceWidth();
    int height = getSourceHeight();
    // upper bound for the encoded image size
    byte[] out = new byte[63 + (width * 4 + 6) * height];

    int[] buffer = videoDevice.getVideoBuffer();

    // The native encoder writes into out and returns the number of bytes used. The device's
    // capabilities are passed through to it.
    int len = pngEncode(buffer, out, width, height, videoDevice.getCapabilities());

    // The result is trimmed to exactly the encoded length.
    byte[] ret = new byte[len];
    System.arraycopy(out, 0, ret, 0, len);
    out = null;
    
    return ret;
  }

  private static native int pngEncode(int[] pixels, byte[] out, int width, int height, int capabilities);
}
