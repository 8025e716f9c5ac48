/*
 * Plays a media source by combining a stream parser, an audio decoder and device, and a video
 * decoder, each obtained from PluginManager. doRealize opens the source's first stream and finds a
 * parser and decoders for the first video and audio tracks. doPrefetch opens the audio device and
 * creates the render threads; video becomes the main thread when present, with audio as the
 * secondary thread. doStart sets state 400 and wakes the threads, and doStop sets state 300 and
 * waits for the main thread. Media time comes from the parser's video timestamp when video plays,
 * otherwise from its audio timestamp. The parser's clip info also serves the metadata keys.
 */
package com.zalnoren.mbs.impl.services.media;

import com.zalnoren.mbs.services.media.AudioDecoder;
import com.zalnoren.mbs.services.media.AudioDevice;
import com.zalnoren.mbs.services.media.AudioInfo;
import com.zalnoren.mbs.services.media.Control;
import com.zalnoren.mbs.services.media.EventPlugin;
import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.StreamParser;
import com.zalnoren.mbs.services.media.VideoDecoder;
import com.zalnoren.mbs.services.media.VideoInfo;
import com.zalnoren.mbs.services.media.control.FramePositioningControl;
import com.zalnoren.mbs.services.media.control.MetaDataControl;
import com.zalnoren.mbs.services.media.control.StopTimeControl;
import com.zalnoren.mbs.services.media.protocol.SourceStream;
import com.zalnoren.mbs.services.media.util.AbstractPlayer;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class CompositePlayer
extends AbstractPlayer
implements MetaDataControl {
    StreamParser parser;
    AudioInfo ainfo;
    AudioDecoder adecoder;
    AudioRun athread;
    AudioDevice adevice;
    VideoInfo vinfo;
    VideoDecoder vdecoder;
    VideoRun vthread;
    VideoControlImpl vcontrol;
    /**
     * Holds the last value computed by doGetMediaTime, which doStopTimeControl reads right after
     * refreshing it.
     */
    long mediaTime;
    private SourceStream stream;
    /**
     * The main thread is the one doStop waits on and the one that reports end of media or stop
     * time. secThread is the thread it waits for before sending that report.
     */
    protected MediaRun mainThread;
    protected MediaRun secThread;
    private FramePositioningControl fpc;

	/**
	 * Debug and console logging are switched on by the media.core.debug and media.core.console
	 * system properties.
	 */
	CompositePlayer() {
        log().setDebug(Boolean.getBoolean("media.core.debug"));
        log().setPrintOnConsole(Boolean.getBoolean("media.core.console"));
    }
    
    protected void doRealize() throws MediaException {
        if (log().getDebug()) log().debug("[CompositePlayer] doRealize", null);
        if (source == null) {
            throw new MediaException("null source");
        }
        try {
            source.startSource();
        } catch (IOException ioe) {
            log().error("[CompositePlayer] failed to start source in realize", ioe);
            throw new MediaException(ioe.getMessage()); 
        }

        final SourceStream streams[] = source.getSourceStreams();
        if (streams == null || streams.length == 0) {
            throw new MediaException("No source streams"); 
        }
        // Only the first source stream is used.
        stream = streams[0];

        final PluginManager pluginManager = PluginManager.getInstance();
        if (pluginManager == null) {
            throw new RuntimeException("Severe Error! Unable to get Plug-in Manager instance.");
        }
        parser = pluginManager.openStreamParser(stream);
        if (parser == null) {
            throw new MediaException("File format is not supported");
        }
        if (parser.getVideoStreamsCount() > 0) {
            vinfo = parser.getVideoInfo(0);

            vdecoder = pluginManager.openVideoDecoder(vinfo);
            if (vdecoder == null) {
                // The codec number is shown as a four-character code built by int2fcc.
                throw new MediaException("No decoder for video format " + PluginManager.int2fcc(vinfo.codec));
            }
            this.setEventSenderTo(vdecoder);

            vcontrol = new VideoControlImpl(this);
            
            if (parser.canSeek()) {
            	fpc = new FramePositioningControlImpl(this);
            }
        }

        if (parser.getAudioStreamsCount() > 0) {
            ainfo = parser.getAudioInfo(0);

            adecoder = pluginManager.openAudioDecoder(ainfo);
            if (adecoder == null) {
                // A missing audio codec is tolerated when video exists. Clearing ainfo makes
                // duration and media time depend on video alone.
                if (parser.getVideoStreamsCount() > 0) {
                	log().info("[CompositePlayer] Audio ignored! No CODEC for audio format ("+ainfo.format+")");
                    ainfo = null;
                } else {
                    throw new MediaException("No CODEC for audio format ("+ainfo.format+")");
                }
            } else {
                this.setEventSenderTo(adecoder);

                adevice = pluginManager.getAudioDevice();
                if (adevice == null) {
                    throw new MediaException("Unable to open audio device"); 
                }
                this.setEventSenderTo(adevice);
            }
        }
    }

    protected boolean doPrefetch() throws MediaException {
        if (adecoder != null && adevice != null) {
            try {
                // If opening the audio device fails, athread stays null and playback goes on with
                // video only. The error is rethrown only when there is no video decoder.
                adevice.open(ainfo);
                athread = new AudioRun(this);
                mainThread = athread;
            } catch (final MediaException me) {
            	log().error("[CompositePlayer] failed to start audio processing", me);
                if (vdecoder == null) {
                    throw me;
                }
            }
        }

        if (vdecoder != null) {
            vthread = new VideoRun(this);
            mainThread = vthread;
            secThread = athread;
        }

        // Always returns false.
        return false;
    }
    
    protected void doStart() throws MediaException {
        if (vdecoder != null && vcontrol.videoDevice == null) {
            throw new MediaException("Video device not initialized.");
        }
        this.state = 400;
        if (vthread != null) {
            // When the parser can seek, the audio track is re-seeked with reseekAudio(0,0). The
            // leftover decoder status and the device are then reset before both threads start.
            if (athread != null && parser.canSeek()) {
                parser.reseekAudio(0,0);
                athread.status = 0;
                adevice.reset();
            }
            vthread.prefetch();
            vthread.startRender();
        }
        if (athread != null) {
            athread.startRender();
        }
    }
    
    protected void doStop() throws MediaException {
        this.state = 300;
        // Only the main thread is awaited; its finishedRender in turn waits for the secondary
        // thread.
        mainThread.waitRender();
    }

    protected void doDeallocate() {  
        if (adevice != null) {
            adevice.close();
        }

        if (vthread != null) {
            vthread.terminate();
            vthread = null;
        }
        if (athread != null) {
            athread.terminate();
            athread = null;
        }
    }
    
    protected void doClose() { 
        if (parser != null) {
            parser.close();
            parser = null;
        }

        if (vcontrol!=null && vcontrol.videoDevice != null) {
            vcontrol.videoDevice.close();
            vcontrol.videoDevice = null;
            vcontrol = null;
        }

        if (vdecoder != null) {
            vdecoder.close();
            vdecoder = null;
            vinfo = null;
        }

        if (adevice != null) {
            adevice.close();
            adevice = null;
        }

        if (adecoder != null) {
            adecoder.close();
            adecoder = null;
            ainfo = null;
        }
        stream = null;

        if (source != null) {
            try {
                source.stopSource();
            } catch (IOException ignore) {
            	log().warning("[CompositePlayer] error during close", ignore);
            }
        }
    }

    /**
     * Checks run in a fixed order: StopTimeControl is answered by the player itself, and each
     * plugin is matched by searching its interfaces. Metadata is offered only when the parser
     * reports non-empty clip info.
     */
    protected Control doGetControl(final String control) {
    	if (StopTimeControl.class.getName().equals(control)) return this;
    	if (isControl(vcontrol, control))    return vcontrol;
        if (isControl(vdecoder, control))    return (Control)vdecoder;
        if (isControl(adevice, control))     return (Control)adevice;
        if (isControl(adecoder, control))    return (Control)adecoder;
        if (isControl(parser, control))      return (Control)parser;
        if (FramePositioningControl.class.getName().equals(control)) return fpc;
        if (MetaDataControl.class.getName().equals(control)) {
            Hashtable props = parser.getClipInfo();
            return (props!=null && props.size()>0) ? this : null;
        }
        return null;
    }

    protected long doGetDuration() {
        if (log().getDebug()) log().debug("[CompositePlayer] doGetDuration", null);
        if (vinfo != null) {
            // Multiplying framerate by the frame count means framerate holds time per frame; 40000
            // per frame times 250 frames gives 10000000.
            return vinfo.framerate * vinfo.numFrames;
        } else if (ainfo != null) {
            // just an estimate
            final int br = (ainfo.bitrate > 0) ? ainfo.bitrate : -ainfo.bitrate;
            // The estimate in microseconds is size*1000000/bitrate multiplied by 8, with a negative
            // bitrate taken as its magnitude. For size 1000000 and bitrate 128000,
            // 1000000000000/128000 = 7812500, and shifting left by 3 gives 62500000. The division
            // truncates before the shift. A zero bitrate leaves the duration unknown.
            return (br == 0) ? -1L : (ainfo.size * 1000000L / br) << 3;
        } else {
            return -1L;
        }
    }

    protected long doGetMediaTime() {
        if (log().getDebug()) log().debug("[CompositePlayer] doGetMediaTime", null);
        // The video timestamp is preferred whenever a video thread exists.
        if (vinfo != null && vthread != null) {
            mediaTime = parser.getVideoTimestamp(0);
        } else if (ainfo != null && athread != null) {
            mediaTime = parser.getAudioTimestamp(0);
        } else {
            mediaTime = -1L;
        }

        return mediaTime;
    }
    
    protected long doSetMediaTime(long now) throws MediaException {
        if (log().getDebug()) log().debug("[CompositePlayer] doSetMediaTime - " + now, null);
        // A parser that cannot seek allows only time 0, and only when the stream's seek type is
        // not 0.
        if (!parser.canSeek() && (now != 0L || stream.getSeekType() == 0)) {
            throw new MediaException("Cannot set media time " + now);
        }

        boolean started = false;
        // Playback is stopped around the seek and restarted afterwards only if it was playing.
        if (state == 400) {
            started = true;
            this.stopPlaying();
        }
        if (now == 0L) {
            try {
                // Time 0 resets the parser instead of seeking.
                parser.reset();
            } catch (IOException ioe) {
                log().error("[CompositePlayer] seek error", ioe);
                throw new MediaException("Parser Exception: " + ioe.getMessage());
            }
        } else {
            parser.seek(0, 0, now);
        }
        // Returns the position the parser actually reached, which may differ from the requested
        // time.
        now = doGetMediaTime();
        // Resetting the device and clearing status discards buffered output and leftover input
        // from before the seek.
        if (adevice != null) {
           adevice.reset();
           if (athread != null) {
               athread.status = 0;
           }
        }
        if (started) {
            this.startPlaying();
        }
        return now;
    }

    protected boolean doStopTimeControl() {
        doGetMediaTime();
        final long stopTime = getStopTime();
        // RESET means no stop time is set.
        return (stopTime != RESET && mediaTime > stopTime);
    }

    //------------------------------------------------------------------
    //  MetaData management
    //------------------------------------------------------------------

    public String[] getKeys() {
        // Returns null when there is no clip info or it is empty.
        final Hashtable props = parser.getClipInfo();
        String result[] = null;
        if (props != null) {
            final int size = props.size();
            if (size > 0) {
                result = new String[size];
                final Enumeration e = props.keys();
                for (int i = 0; i < size; ++i) {
                    result[i] = (String)e.nextElement();
                }
            }
        }
        return result;
    }

    public String getKeyValue(String key) {
        if (key != null) {
            final Hashtable props = parser.getClipInfo();
            if (props != null && props.size() > 0) {
                //map standard keys to the clip info keys
                if      ("author".equals(key))    key = "clip.author";
                else if ("copyright".equals(key)) key = "clip.copyright";
                else if ("date".equals(key))      key = "clip.date";
                else if ("title".equals(key))     key = "clip.name";

                final Object result = props.get(key);
                if (result != null) return result.toString();
            }
        }
        // Reached for a null key, empty or missing clip info, or a key with no value.
        throw new IllegalArgumentException("invalid key: " + key);
    }
    
    
    //------------------------------------------------------------------
    //  Interfaces helper methods
    //------------------------------------------------------------------

    private static final boolean isControl(final Object o, final String iFace) {
        // A null object is never a control.
        return (o != null) ? isControl(o.getClass(), iFace) : false;
    }

    /**
     * Searches the class's interfaces and their superinterfaces recursively, then repeats for each
     * superclass up to, but not including, Object.
     */
    private static final boolean isControl(Class clazz, final String iFace) {
        final Class x[] = clazz.getInterfaces();
        for (int i = 0; x!=null && i < x.length; i++) {
            if (x[i].getName().equals(iFace) || isControl(x[i], iFace)) {
                return true;
            }
        }
        clazz = clazz.getSuperclass();
        return (clazz != Object.class && clazz != null) ? isControl(clazz, iFace) : false;
    }

    private void setEventSenderTo(Object plugin) {
        // Plugins that do not implement EventPlugin are left unchanged.
        if (plugin instanceof EventPlugin) {
            ((EventPlugin)plugin).setEventSender(this);
        }
    }
}
