/*
 * Decodes and plays the audio track on its own worker thread. render reads compressed bytes from
 * the player's parser into an input buffer that can grow, passes them to the audio decoder, and
 * writes each decoded chunk from the device's buffer to the audio device. When a video thread
 * exists, audio waits while its timestamp is more than 10000 ahead of video. The status field
 * carries the decoder result from one pass to the next; a negative value counts input bytes the
 * decoder left unconsumed.
 */
package com.zalnoren.mbs.impl.services.media;

import com.zalnoren.mbs.services.media.AudioDecoder;
import com.zalnoren.mbs.services.media.AudioDevice;
import com.zalnoren.mbs.services.media.PlayerListener;
import com.zalnoren.mbs.services.media.StreamParser;

public class AudioRun
extends MediaRun {
    private byte[] ibuf = null;
    private int ibufsize = 0;
    
    // last decoder result; negative values mean unconsumed input bytes
    int status = 0;
    
    public AudioRun(final CompositePlayer player) {
        super(player, "audio");
        // The input buffer size is the stream's suggested size when positive, otherwise 2048
        // bytes.
        ibuf = new byte[(player.ainfo.suggestedBufSize>0) ? player.ainfo.suggestedBufSize : 2048];
        ibufsize = ibuf.length;
    }

    protected final void render() {
        StreamParser parser = player.parser;
        AudioDecoder decoder = player.adecoder;
        AudioDevice device = player.adevice;
        final byte[] obuf = device.getAudioBuffer();
        final int caps = device.getCapabilities();
        device.start();
        try {
            // State 400 is the playing state set by doStart. Integer.MIN_VALUE from the decoder is
            // treated as a fatal error. doStopTimeControl ends the loop once the stop time has
            // passed.
            while (player.getPlayerState()==400 && status!=Integer.MIN_VALUE && !doStopTimeControl()) {
                if (player.vthread != null) {
                    for (long diff = parser.getAudioTimestamp(0) - parser.getVideoTimestamp(0);
                         player.getPlayerState()==400 && diff > 10000L;
                         diff = parser.getAudioTimestamp(0) - parser.getVideoTimestamp(0)) {
                        try {
                            sleep(10L);
                        } catch (Exception ignore) {}
                    }
                }
                // A status of -n means the last n bytes of the filled region were not consumed, so
                // they are moved to the front and the next read appends after them. If they fill
                // the whole region, the buffer grows by 1024; a full 2048-byte buffer becomes
                // 3072, leaving room to read 1024 more. If n exceeds the filled size, the leftover
                // is dropped.
                if (status < 0) {
                    status = -status;
                    if (ibufsize > status) {
                        if (log.getDebug()) log.debug("AudioRun.render(): copying " + status, null);
                        System.arraycopy(ibuf, ibufsize - status, ibuf, 0, status);
                    } else if (ibufsize == status) {
                        if (log.getDebug()) log.debug("AudioRun.render(): reallocating", null);
                        final byte[] tmp = ibuf;
                        ibuf = new byte[ibuf.length + 1024];
                        System.arraycopy(tmp, 0, ibuf, 0, tmp.length);
                    } else {
                        status = 0;
                    }
                }
                // The read starts at offset status, so adding status back gives the total number
                // of valid bytes from index 0.
                ibufsize = parser.readAudio(0, ibuf, status, ibuf.length-status, 0);
                if (ibufsize == -1) {//EOF
                    break;
                }
                if (ibufsize >= 0) {
                    ibufsize += status;
                    status = decoder.decode(ibuf, 0, ibufsize, obuf, 0, obuf.length, caps);

                    while (status >= 0) {
                        if (status > 0) {
                            device.write(status);
                        } else if (log.getDebug()) log.debug("AudioRun.render(): decode error = " + status, null);

                        // A null input asks the decoder for more output from data it already
                        // holds. Each positive result is written to the device, zero is only
                        // logged, and a negative result ends the inner loop.
                        status = decoder.decode(null, 0, ibuf.length, obuf, 0, obuf.length, caps);
                    }
                }
            }
        } catch (Throwable ioe) {
            log.warning("AudioRun.render(): severe error", ioe);
            status = Integer.MIN_VALUE; // reported below as playerError
        }
        // Queued audio is drained only when the loop ended while still playing, for example at end
        // of stream. After doStop has changed the state, draining is skipped.
        if (player.getPlayerState() == 400) {
            device.drain();
        }
        device.stop();
        parser = null;
        decoder = null;
        device = null;
        
        // The error event is sent after the device has stopped.
        if (status == Integer.MIN_VALUE) {
            player.sendEvent(PlayerListener.PLAYER_ERROR, "Severe error decompressing audio data");
        }
    }//render
}
