/*
 * Plays test clips through Manager inside the embedded framework, where TestMedia registers a
 * parser, codecs and devices as MediaPlugin services before each test and unregisters them after
 * it. Clips reach the player as file paths, file URLs, HTTP URLs served by a local HttpServer, and
 * input streams; each test then drives the player or one of its controls and checks states,
 * events, timings and decoded pixels against the clip's known layout. Tests that change the static
 * TestMedia.audioBitrate or the property media.protocol.class restore them.
 */
package com.zalnoren.mbs.test;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.zalnoren.mbs.services.media.Manager;
import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.Player;
import com.zalnoren.mbs.services.media.PlayerListener;
import com.zalnoren.mbs.services.media.control.FramePositioningControl;
import com.zalnoren.mbs.services.media.control.GUIControl;
import com.zalnoren.mbs.services.media.control.MetaDataControl;
import com.zalnoren.mbs.services.media.control.StopTimeControl;
import com.zalnoren.mbs.services.media.control.VideoControl;
import com.zalnoren.mbs.services.media.gplot.MGUIGraphPlot;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;

/** The jobs that go through the plug-in lookups, run in Felix with the real bundles. */
@RunWith(InFelix.class)
public class MediaJobsTest {
    /**
     * Put in media.protocol.class to make the player read through the MIO data source.
     */
    static final String MIO = "com.zalnoren.mbs.impl.services.media.protocol.MioDataSourceImpl";

    TestMedia media;
    HttpServer http;
    File dir;
    /**
     * 4 x 3 pixels, 10 frames of 40000 microseconds and no audio, so 400000 microseconds of video.
     */
    final byte[] video = TestMedia.clip(4, 3, 10, 0, "Test Clip");

    @Before
    public void setUp() throws Exception {
        // A fresh TestMedia registers the plug-ins for each test, so a test that withdraws them
        // does not affect the next one.
        media = new TestMedia();
        dir = Files.createTempDirectory("media").toFile();
        // Port 0 lets the system pick a free port, which url reads back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same clip, declared as video/avi with its exact length.
        http.createContext("/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "video/avi");
            ex.sendResponseHeaders(200, video.length);
            ex.getResponseBody().write(video);
            ex.close();
        });
        http.start();
    }

    @After
    public void tearDown() {
        // Does nothing if the test already unregistered, since the registration list is then
        // empty.
        media.unregister();
        http.stop(0);
        // Undoes the MIO test's setting so later players use the default source.
        System.clearProperty("media.protocol.class");
    }

    String file(String name, byte[] data) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f.getPath();
    }

    String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/clip.avi";
    }

    /**
     * Fails with the symbolic name when no installed bundle has it.
     */
    static Bundle bundle(String name) {
        for (Bundle b : TestMedia.context().getBundles()) {
            if (b.getSymbolicName().equals(name)) return b;
        }
        throw new AssertionError(name);
    }

    /** Realizes the player, opens the video device and plays the clip to its end. */
    static TestMedia.Device play(Player p, TestMedia.Events events) throws Exception {
        // The listener goes on before realizing so no event is missed.
        p.addPlayerListener(events);
        p.realizeMedia();
        VideoControl vc = (VideoControl) p.getSourceControl("VideoControl");
        // The display mode has to be set before starting; playerRefusesCallsInWrongState expects
        // startPlaying to fail without it.
        TestMedia.Device device = (TestMedia.Device) vc.initDisplayMode(GUIControl.USE_GUI_PRIMITIVE, null);
        p.startPlaying();
        // Each await allows 5 seconds and consumes the events before the one it waits for.
        assertNotNull(events.await(PlayerListener.PLAYER_STARTED));
        assertNotNull(events.await(PlayerListener.PLAYER_END_OF_MEDIA));
        return device;
    }

    @Test
    public void bundleStopAndStartTurnLookupsOffAndOn() throws Exception {
        // Stopping the media bundle must leave no content types for file, and starting it again
        // must bring back the parser's type.
        Bundle b = bundle("com.zalnoren.mbs.media");
        assertEquals(Bundle.ACTIVE, b.getState());
        b.stop();
        assertEquals(0, Manager.getSupportedContentTypes("file").length);
        b.start();
        assertTrue(Arrays.asList(Manager.getSupportedContentTypes("file")).contains("video/x-msvideo"));
    }

    @Test
    public void playsFilePathFileUrlAndHttpUrlThroughParserDecoderAndDevice() throws Exception {
        String path = file("clip.avi", video);
        // A plain path, its file URL and the HTTP URL must all play the same clip.
        for (String loc : new String[] {path, new File(path).toURI().toString(), url()}) {
            Player p = Manager.createPlayer(loc);
            TestMedia.Device device = play(p, new TestMedia.Events());
            assertTrue(loc, device.drawn > 0);
            assertEquals(loc, "video/x-msvideo", p.getContentType());
            // 10 frames of 40000 microseconds.
            assertEquals(loc, 400000, p.getDuration());
            p.closePlayer();
        }
    }

    @Test
    public void monolithicPlayerTakesItsProtocol() throws Exception {
        // A player plug-in carries its own protocol, here rtsp, which must count for its own type
        // and not for the parser's.
        media.register("player", "video/mpeg", "rtsp", TestMedia.Mono::new);
        assertTrue(Arrays.asList(Manager.getSupportedProtocols("video/mpeg")).contains("rtsp"));
        assertTrue(Arrays.asList(Manager.getSupportedContentTypes("rtsp")).contains("video/mpeg"));
        assertFalse(Arrays.asList(Manager.getSupportedProtocols("video/x-msvideo")).contains("rtsp"));
        media.register("parser", "video/mpeg", "udp", TestMedia.Parser::new);
        assertFalse(Arrays.asList(Manager.getSupportedProtocols("video/mpeg")).contains("udp")); // players only
        // The rtsp locator must reach the registered monolithic player, whose hooks do nothing, so
        // realizing needs no data.
        Player p = Manager.createPlayer("rtsp://127.0.0.1/clip.mpg");
        assertTrue(p instanceof TestMedia.Mono);
        p.realizeMedia();
        assertEquals("video/mpeg", p.getContentType());
    }

    @Test
    public void playsInputStreamButNotWithoutType() throws Exception {
        // The type is given in capitals and under another name than the parser's, and must still
        // find it.
        Player p = Manager.createPlayer(new ByteArrayInputStream(video), "VIDEO/AVI");
        assertTrue(play(p, new TestMedia.Events()).drawn > 0);
        try {
            Manager.createPlayer(new ByteArrayInputStream(video), null);
            fail();
        } catch (MediaException expected) {
        }
    }

    @Test
    public void errorsOfLocatorsAndFormats() throws Exception {
        try {
            // No source takes ftp, and the message must name the protocol.
            Manager.createPlayer("ftp://127.0.0.1/clip.avi");
            fail("unsupported protocol");
        } catch (MediaException expected) {
            assertTrue(expected.getMessage().contains("ftp"));
        }
        try {
            // Only the file name differs from the playable clip, so the type taken from the name
            // decides the failure.
            Manager.createPlayer(file("clip.wav", video));
            fail("no composite player for audio/x-wav");
        } catch (MediaException expected) {
        }
        Player p = Manager.createPlayer(file("clip.avi", video));
        // The player is made while the plug-ins exist; withdrawing them before realizing makes the
        // parser lookup fail.
        media.unregister();
        try {
            p.realizeMedia();
            fail("no parser for the format");
        } catch (MediaException expected) {
            // A failed realize must leave the player unrealized.
            assertEquals(100, p.getPlayerState());
        }
        // After closing, state changes are refused as illegal state rather than media errors.
        p.closePlayer();
        try {
            p.startPlaying();
            fail("closed player");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void playerRefusesCallsInWrongState() throws Exception {
        Player p = Manager.createPlayer(file("clip.avi", video));
        try {
            // The time base may only be asked for once the player is realized.
            p.getTimeBase();
            fail("unrealized");
        } catch (IllegalStateException expected) {
        }
        p.realizeMedia();
        try {
            p.startPlaying();
            fail("no video device yet");
        } catch (MediaException expected) {
        }
        try {
            // A loop count of 0 is refused as an argument.
            p.setLoopCount(0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        VideoControl vc = (VideoControl) p.getSourceControl("VideoControl");
        try {
            // Before any display mode is set or frame drawn, a snapshot is refused by state.
            vc.getSnapshot(null);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void audioPlaysThroughDeviceWithEventsOnPoolAndOwnQueue() throws Exception {
        // Audio only: 8 chunks of 64 bytes and no frames.
        String path = file("clip.mp3", TestMedia.clip(0, 0, 0, 8, ""));
        for (boolean pooled : new boolean[] {true, false}) {
            Bundle util = bundle("com.zalnoren.util.stub");
            // With the util stub bundle stopped, events must come on the player's own queue thread
            // instead of a pooled one; finally restarts it for the next round and later tests.
            if (!pooled) util.stop();
            try {
                Player p = Manager.createPlayer(path);
                TestMedia.Events events = new TestMedia.Events();
                p.addPlayerListener(events);
                p.realizeMedia();
                assertEquals(64000, p.getDuration()); // 512 bytes at 64000 bit/s
                // Two loops give two end-of-media events, which the two awaits below consume in
                // turn.
                p.setLoopCount(2);
                p.startPlaying();
                assertNotNull(events.await(PlayerListener.PLAYER_END_OF_MEDIA));
                assertNotNull("loops", events.await(PlayerListener.PLAYER_END_OF_MEDIA));
                assertEquals(pooled ? "MMedia Event Queue (pooled)" : "Media Event Queue", events.thread);
                // Deallocating after playback brings the player back to realized.
                p.deallocate();
                assertEquals(200, p.getPlayerState());
                p.closePlayer();
                assertNotNull(events.await(PlayerListener.PLAYER_CLOSED));
            } finally {
                util.start();
            }
        }
        // Static and read when the parser opens; the finally block restores 64000 for the other
        // tests.
        TestMedia.audioBitrate = 0;
        try {
            Player p = Manager.createPlayer(path);
            p.realizeMedia();
            assertEquals(-1, p.getDuration()); // unknown, not a division by zero
        } finally {
            TestMedia.audioBitrate = 64000;
        }
    }

    @Test
    public void stopsAtStopTime() throws Exception {
        Player p = Manager.createPlayer(file("clip.avi", video));
        TestMedia.Events events = new TestMedia.Events();
        p.addPlayerListener(events);
        p.realizeMedia();
        ((VideoControl) p.getSourceControl("VideoControl")).initDisplayMode(0, null);
        ((StopTimeControl) p.getSourceControl("StopTimeControl")).setStopTime(120000);
        // The stop time of 120000 microseconds falls after 3 of the 10 frames.
        p.startPlaying();
        assertNotNull(events.await(PlayerListener.PLAYER_STOPPED_AT_TIME));
        // Stopping at the time leaves the player prefetched, not closed.
        assertEquals(300, p.getPlayerState());
        assertTrue(p.getMediaTime() < 400000);
        assertEquals(StopTimeControl.RESET, ((StopTimeControl) p).getStopTime());
    }

    @Test
    public void videoControlSnapshotIsPngOfShownFrame() throws Exception {
        Player p = Manager.createPlayer(file("clip.avi", video));
        // Play runs to the end of the media, so the snapshot shows the last frame drawn.
        TestMedia.Device device = play(p, new TestMedia.Events());
        VideoControl vc = (VideoControl) p.getSourceControl("VideoControl");
        vc.setVisible(true);
        assertTrue(device.visible);
        assertEquals(4, vc.getDisplayWidth());
        // Asking for the source size of 4 x 3 must give a PNG of that size.
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(vc.getSnapshot("encoding=png&width=4&height=3")));
        assertEquals(4, img.getWidth());
        assertEquals(3, img.getHeight());
        // Pixel (1, 1) of a 4-wide frame is index 1 * 4 + 1 = 5 of the device buffer.
        assertEquals(device.pixels[5], img.getRGB(1, 1));
        try {
            // A size other than the source's must be refused.
            vc.getSnapshot("width=8&height=6");
            fail();
        } catch (MediaException expected) {
        }
        try {
            // An encoding other than PNG must be refused.
            vc.getSnapshot("encoding=jpeg");
            fail();
        } catch (MediaException expected) {
        }
    }

    @Test
    public void framePositioningSeeksAndSkips() throws Exception {
        Player p = Manager.createPlayer(file("clip.avi", video));
        // Prefetched but not started, so seeks move the position without playing.
        p.prefetchMedia();
        FramePositioningControl fpc = (FramePositioningControl) p.getSourceControl("FramePositioningControl");
        // Frame 6 starts at 6 * 40000 = 240000.
        assertEquals(6, fpc.seek(6));
        assertEquals(240000, p.getMediaTime());
        // skip returns the frames actually moved, landing on frame 4.
        assertEquals(-2, fpc.skip(-2));
        assertEquals(4, fpc.mapTimeToFrame(p.getMediaTime()));
        assertEquals(9 * 40000, fpc.mapFrameToTime(9));
        assertEquals(10, fpc.seek(50)); // clamped to the duration
    }

    @Test
    public void metaDataFromClipInfo() throws Exception {
        Player p = Manager.createPlayer(file("clip.avi", video));
        p.realizeMedia();
        MetaDataControl md = (MetaDataControl) p.getSourceControl("MetaDataControl");
        assertArrayEquals(new String[] {"clip.name"}, md.getKeys());
        assertEquals("Test Clip", md.getKeyValue("title"));
        try {
            md.getKeyValue("author");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // One frame and an empty title, so the parser's clip info is empty.
        Player untitled = Manager.createPlayer(file("untitled.avi", TestMedia.clip(4, 3, 1, 0, "")));
        untitled.realizeMedia();
        assertNull(untitled.getSourceControl("MetaDataControl"));
    }

    @Test
    public void mioDataSourceOverHttpConnectionAndInputStream() throws Exception {
        System.setProperty("media.protocol.class", MIO);
        Player[] players = {
            Manager.createPlayer(url()),
            Manager.createPlayer(new ByteArrayInputStream(video), "video/x-msvideo"),
        };
        for (Player p : players) {
            p.prefetchMedia();
            assertEquals("video/x-msvideo", p.getContentType());
            FramePositioningControl fpc = (FramePositioningControl) p.getSourceControl("FramePositioningControl");
            assertEquals(7, fpc.seek(7));
            assertEquals(2, fpc.seek(2)); // backwards: rewound and skipped
            TestMedia.Device device = (TestMedia.Device)
                ((VideoControl) p.getSourceControl("VideoControl")).initDisplayMode(0, "screen");
            // Started after the seek to frame 2, so the first frame drawn is frame 2.
            p.startPlaying();
            // Polls for up to about one second until the device has drawn once.
            for (int i = 0; i < 100 && device.drawn == 0; i++) Thread.sleep(10);
            p.stopPlaying();
            // Frame 2 holds gray 20, which is 0x14 in each color byte.
            assertEquals(0xFF141414, device.pixels[0]); // frame 2 decoded
        }
    }

    @Test
    public void mguiGraphPlotDrawsColumns() {
        MGUIGraphPlot plot = new MGUIGraphPlot();
        // Style 2 draws columns, here without tracing.
        plot.setPlotStyle(2);
        plot.setTracePlot(false);
        // A value of 10 reaches the full plot height.
        plot.setYmax(10);
        BufferedImage screen = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        // Plot values drawn later go straight into this image, with no paint call.
        plot.setScreen(screen);
        plot.setPlotValues(new float[] {10, 5, 0, 10});
        assertEquals(0x0000FF, screen.getRGB(29, 6) & 0xFFFFFF); // last column too
        assertEquals(0xC0C0C0, screen.getRGB(20, 2) & 0xFFFFFF); // background
        assertEquals(0x0000FF, screen.getRGB(3, 6) & 0xFFFFFF);  // first column, full height
        assertEquals(0x000000, screen.getRGB(1, 10) & 0xFFFFFF); // y axis

        float[] many = new float[36]; // as many samples as pixels of width
        Arrays.fill(many, 10);
        plot.setPlotValues(many);
        for (int x = 3; x <= 37; x++) { // one column a pixel, the last inside the right margin
            assertEquals(0x0000FF, screen.getRGB(x, 10) & 0xFFFFFF);
        }

        plot.setPlotStyle(1); // axis in the middle, row 15
        plot.setPlotValues(new float[] {-5});
        assertEquals(0x0000FF, screen.getRGB(3, 20) & 0xFFFFFF); // negative column below the axis
    }
}
