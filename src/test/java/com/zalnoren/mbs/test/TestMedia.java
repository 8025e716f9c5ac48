/*
 * Supplies the plug-ins of a small clip format, registered as MediaPlugin services from the test
 * bundle's own context the way another bundle would offer them, and builds clips in that format.
 * Parser reads the header, describes the video or audio stream and hands out one frame or at most
 * 64 audio bytes a call; Decoder turns gray bytes into ARGB pixels or passes audio through; Device
 * counts draws and writes and exposes its buffers so tests can read what was decoded. Mono stands
 * in as a monolithic player, and Events queues listener events for tests to wait on.
 */
package com.zalnoren.mbs.test;

import com.zalnoren.mbs.services.media.AudioDecoder;
import com.zalnoren.mbs.services.media.AudioDevice;
import com.zalnoren.mbs.services.media.AudioInfo;
import com.zalnoren.mbs.services.media.Control;
import com.zalnoren.mbs.services.media.MediaPlugin;
import com.zalnoren.mbs.services.media.MonolithicPlayer;
import com.zalnoren.mbs.services.media.Player;
import com.zalnoren.mbs.services.media.PlayerListener;
import com.zalnoren.mbs.services.media.StreamParser;
import com.zalnoren.mbs.services.media.VideoDecoder;
import com.zalnoren.mbs.services.media.VideoDevice;
import com.zalnoren.mbs.services.media.VideoInfo;
import com.zalnoren.mbs.services.media.protocol.SourceStream;
import com.zalnoren.mbs.services.media.util.AbstractPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;

/**
 * The plug-ins of a small test format, handed in as MediaPlugin services as another bundle
 * would. A clip holds width, height, frame count, audio byte count / 64 and a title, then the
 * frames (one gray byte a pixel, all of frame i at level 10 * i) or the audio bytes.
 */
class TestMedia {
    /**
     * A clip of 10 frames lasts 400000 microseconds, and frame n starts at n * 40000.
     */
    static final long FRAME = 40000; // microseconds a frame
    /**
     * Packs the characters t, e, s, t into an int with the first in the lowest byte; the parser
     * reports it as the video codec.
     */
    static final int CODEC = 't' | 'e' << 8 | 's' << 16 | 't' << 24;
    /**
     * Static and read by Parser.open, so a change affects every parser opened later until it is
     * restored.
     */
    static int audioBitrate = 64000;

    static byte[] clip(int w, int h, int frames, int audioChunks, String title) {
        // The 5 header bytes, the title, one byte a pixel for every frame and 64 bytes an audio
        // chunk: clip(4, 3, 10, 0, "Test Clip") gives 5 + 9 + 120 = 134 bytes. Audio bytes stay
        // zero.
        byte[] clip = new byte[5 + title.length() + w * h * frames + 64 * audioChunks];
        // Each count is kept in one byte and read back signed by Parser, so each must stay below
        // 128; the title must be ASCII so its byte count equals its length.
        clip[0] = (byte) w; clip[1] = (byte) h; clip[2] = (byte) frames; clip[3] = (byte) audioChunks;
        clip[4] = (byte) title.length();
        System.arraycopy(title.getBytes(), 0, clip, 5, title.length());
        for (int i = 0; i < w * h * frames; i++) {
            // i / (w * h) is the frame of pixel i, so with 4 x 3 frames pixels 24 to 35 belong to
            // frame 2 and hold 20.
            clip[5 + title.length() + i] = (byte) (10 * (i / (w * h)));
        }
        return clip;
    }

    /**
     * The registrations of this instance, so unregister withdraws exactly these.
     */
    private final List<ServiceRegistration<?>> regs = new ArrayList<>();

    /** Registers the parser, codecs and devices. */
    TestMedia() {
        // One parser serves both types, given as a String array under media.plugin.type.
        register("parser", new String[] {"video/x-msvideo", "audio/mpeg"}, null, Parser::new);
        register("vcodec", "test", null, Decoder::new);
        register("acodec", "0x10000", null, Decoder::new);
        register("vdevice", "screen", null, Device::new);
        register("adevice", "speaker", null, Device::new);
    }

    /**
     * Registers under the test bundle's context, so the services also go when that bundle stops;
     * the protocol property is set only when one is given.
     */
    void register(String cls, Object type, String protocol, MediaPlugin plugin) {
        Hashtable<String, Object> props = new Hashtable<>();
        props.put("media.plugin.class", cls);
        props.put("media.plugin.type", type);
        if (protocol != null) props.put("media.plugin.protocol", protocol);
        regs.add(context().registerService(MediaPlugin.class, plugin, props));
    }

    /**
     * Clearing the list makes a second call do nothing.
     */
    void unregister() {
        for (ServiceRegistration<?> r : regs) r.unregister();
        regs.clear();
    }

    /**
     * Gives a context only while the test bundle is active, as InFelix leaves it.
     */
    static BundleContext context() {
        return FrameworkUtil.getBundle(TestMedia.class).getBundleContext();
    }

    static class Parser implements StreamParser {
        SourceStream in;
        /**
         * frame and audioRead are the read positions in frames and audio bytes; header is the byte
         * offset of the first frame.
         */
        int w, h, frames, audio, header, frame, audioRead;
        String title;
        VideoInfo vi;
        AudioInfo ai;

        public void open(SourceStream s) throws IOException {
            in = s;
            // Reads the header and title first, leaving the stream at the frame or audio data.
            byte[] hd = readHeader();
            // audio is a byte count, 64 times the stored chunk count.
            w = hd[0]; h = hd[1]; frames = hd[2]; audio = 64 * hd[3];
            // A stream's info exists only when the clip has data for it; otherwise its getter
            // returns null and its stream count is 0.
            if (frames > 0) {
                vi = new VideoInfo();
                vi.codec = CODEC; vi.width = w; vi.height = h; vi.numFrames = frames;
                // framerate holds the frame duration in microseconds, and a frame needs one buffer
                // byte a pixel.
                vi.framerate = FRAME; vi.suggestedBufSize = w * h;
            }
            if (audio > 0) {
                ai = new AudioInfo();
                // With a bitrate of 64000 the 512 bytes of an 8-chunk clip last 64000
                // microseconds; MediaJobsTest sets 0 to get an unknown duration.
                ai.format = 0x00010001; ai.samprate = 8000; ai.channels = 1; ai.bitrate = audioBitrate; ai.size = audio;
            }
        }

        private byte[] readHeader() throws IOException {
            byte[] hd = new byte[5];
            in.read(hd, 0, 5);
            byte[] t = new byte[hd[4]];
            in.read(t, 0, t.length);
            title = new String(t);
            // The 5 fixed bytes plus the title, 14 for Test Clip.
            header = 5 + t.length;
            return hd;
        }

        public void close() {}
        /**
         * Rereads the header after seeking to 0 so the stream sits at the data again, then
         * restarts both read positions.
         */
        public void reset() throws IOException {
            in.seek(0);
            readHeader();
            frame = audioRead = 0;
        }
        /**
         * Only a randomly seekable stream, type 2, counts as seekable.
         */
        public boolean canSeek() { return in.getSeekType() == 2; }
        public void seek(int type, int stream, long timestamp) {
            try {
                // Rounds down to a whole frame: 240000 gives frame 6, and the stream moves to
                // header + 6 * w * h, 14 + 72 = 86 for the 4 x 3 Test Clip. The IOException is
                // rethrown unchecked because this method declares none.
                frame = (int) (timestamp / FRAME);
                in.seek(header + (long) frame * w * h);
                vi.frame = frame;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        public void reseekAudio(int stream, int timestamp) {}
        public Hashtable getClipInfo() {
            Hashtable<String, String> info = new Hashtable<>();
            // An empty title leaves the table empty, which MediaJobsTest expects to mean no
            // MetaDataControl.
            if (title.length() > 0) info.put("clip.name", title);
            return info;
        }
        public int getAudioStreamsCount() { return ai != null ? 1 : 0; }
        public AudioInfo getAudioInfo(int stream) { return ai; }
        public int readAudio(int stream, byte[] buf, int off, int len, int n) throws IOException {
            // -1 once all audio bytes are read.
            if (audioRead >= audio) return -1;
            // At most 64 bytes a call, and never past the audio data.
            int r = in.read(buf, off, Math.min(Math.min(len, 64), audio - audioRead));
            if (r > 0) audioRead += r;
            return r;
        }
        /**
         * One byte is one sample at 8000 Hz mono, so 512 bytes read give 64000 microseconds.
         */
        public long getAudioTimestamp(int stream) { return audioRead * 1000000L / 8000; }
        public int getVideoStreamsCount() { return vi != null ? 1 : 0; }
        public VideoInfo getVideoInfo(int stream) { return vi; }
        public int readVideo(int stream, byte[] buf, int off, int len, int n) throws IOException {
            // -1 after the last frame ends the video.
            if (frame >= frames) return -1;
            // Reads one frame of w * h bytes whatever len is, so buf must hold that many from off.
            int r = in.read(buf, off, w * h);
            vi.frame = ++frame;
            return r;
        }
        /**
         * The timestamp of the next frame to read, frame * 40000.
         */
        public long getVideoTimestamp(int stream) { return frame * FRAME; }
    }

    /** Video: gray bytes to ARGB pixels; audio: bytes passed through. */
    static class Decoder implements VideoDecoder, AudioDecoder {
        public void init(VideoInfo info) {}
        /**
         * Copies min(outLen, len) pixels, gray g becoming opaque 0xFF followed by g in each color
         * byte, and reports all len input bytes consumed.
         */
        public int decode(byte[] in, int off, int len, int[] image, int outOff, int outLen, int caps) {
            for (int i = 0; i < outLen && i < len; i++) {
                int g = in[off + i] & 255;
                image[outOff + i] = 0xFF000000 | g << 16 | g << 8 | g;
            }
            return len;
        }
        public int decode(byte[] in, int off, int len, byte[] out, int outOff, int outLen, int caps) {
            // A null input asks for held-back output; this decoder keeps none and answers with a
            // negative value, -1 when len is 0.
            if (in == null) return -(len + 1); // nothing held back
            // Otherwise the bytes pass unchanged, so out must have room for len bytes from outOff.
            System.arraycopy(in, off, out, outOff, len);
            return len;
        }
        public void close() {}
    }

    static class Device implements VideoDevice, AudioDevice {
        int[] pixels;
        final byte[] samples = new byte[4096];
        /**
         * Volatile because the player's threads update them while test threads poll them.
         */
        volatile int drawn, written;
        boolean visible;

        /**
         * The pixel buffer exists only after init, sized by the video's width and height.
         */
        public void init(VideoInfo info) { pixels = new int[info.width * info.height]; }
        public int[] getVideoBuffer() { return pixels; }
        public void draw() { drawn++; }
        public int getCapabilities() { return 0; }
        public boolean isShowing() { return visible; }
        public void setVisible(boolean v) { visible = v; }
        public void open(AudioInfo info) {}
        /**
         * Accepts and counts every byte it is told of.
         */
        public int write(int n) { written += n; return n; }
        public void start() {}
        public void stop() {}
        public void drain() {}
        public void reset() {}
        public byte[] getAudioBuffer() { return samples; }
        public void close() {}
    }

    /** A monolithic player that takes its locator itself. */
    static class Mono extends AbstractPlayer implements MonolithicPlayer {
        public void setSource(InputStream stream, String type) {}
        /**
         * Each hook is empty: media time stays 0, a set time is taken as given and the duration is
         * unknown.
         */
        protected void doRealize() {}
        protected boolean doPrefetch() { return false; }
        protected void doStart() {}
        protected void doStop() {}
        protected void doDeallocate() {}
        protected void doClose() {}
        protected long doSetMediaTime(long t) { return t; }
        protected long doGetMediaTime() { return 0; }
        protected long doGetDuration() { return -1; }
        protected Control doGetControl(String type) { return null; }
    }

    static class Events implements PlayerListener {
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        volatile String thread;

        public void playerUpdate(Player player, String event, Object data) {
            // Keeps the name of the delivering thread, which MediaJobsTest compares with the event
            // queue's name.
            thread = Thread.currentThread().getName();
            events.add(event);
        }

        /** Waits for the event, passing over others; null if it does not come. */
        String await(String event) throws InterruptedException {
            // Each poll waits up to 5 seconds; events passed over are consumed, so two awaits for
            // the same name need two separate events.
            for (String e; (e = events.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (e.equals(event)) return e;
            }
            return null;
        }
    }
}
