/*
 * Checks the parts of the media services that work without plug-ins or a framework, under the
 * plain JUnit runner: Util's mappings of locators, MIME types, file paths and URI parameters,
 * Manager's tone and system time base, and AWTGraphPlot painted into an image.
 */
package com.zalnoren.mbs.test;

import static org.junit.Assert.*;

import com.zalnoren.mbs.services.media.Manager;
import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.TimeBase;
import com.zalnoren.mbs.services.media.gplot.AWTGraphPlot;
import com.zalnoren.mbs.services.media.util.Util;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

/** The jobs that need no plug-ins. */
public class PlainJobsTest {

    @Test
    public void utilMapsTypesFromMimeResourcesAndProtocols() {
        // src/test/resources/mime.types and mime.aliases replace the built-in tables here.
        assertEquals("video/x-test", Util.getContentType("/media/Clip.TST"));
        // A file URL is matched by its extension as a path is, and Clip.TST above shows the match
        // ignores case.
        assertEquals("video/x-test", Util.getContentType("file:///media/clip.tst2"));
        // The test table has no entry for .avi, and a name without extension has no type.
        assertNull(Util.getContentType("/media/clip.avi"));
        assertNull(Util.getContentType("/media/clip"));
        assertEquals("video/x-test", Util.getMimeAlias("video/test"));
        // A type with no alias comes back unchanged.
        assertEquals("audio/x-wav", Util.getMimeAlias("audio/x-wav"));
        // The scheme comes back lower-case, and a plain path has an empty one.
        assertEquals("http", Util.getProtocolType("HTTP://host/a.avi"));
        assertEquals("", Util.getProtocolType("/a.avi"));
        // %20 is decoded, and only file URLs give a path.
        assertEquals("/a b.avi", Util.getFilePath("file:///a%20b.avi"));
        assertNull(Util.getFilePath("http://host/a.avi"));
        // The whole name must match, so xname=1 is passed over.
        assertEquals("v", Util.getUriParameter("name", "a?xname=1&name=v&y=2"));
    }

    @Test
    public void playToneChecksArgumentsAndSystemTimeBaseRuns() throws Exception {
        // Each case has one value out of range: -1 and 128 in the first argument, 0 in the second.
        for (int[] bad : new int[][] {{-1, 100}, {128, 100}, {60, 0}}) {
            try {
                Manager.playTone(bad[0], bad[1], 50);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        // Valid arguments must still fail with MediaException when run outside the framework.
        try {
            Manager.playTone(60, 100, 500);
            fail();
        } catch (MediaException expected) {
        }
        TimeBase tb = Manager.getSystemTimeBase();
        // The system time base is one shared instance.
        assertSame(tb, Manager.getSystemTimeBase());
        long t = tb.getTime();
        Thread.sleep(20);
        // 20 ms of sleep is 20000 microseconds; the bound of 15000 leaves room for a coarse system
        // clock.
        assertTrue(tb.getTime() - t >= 15000); // microseconds
        try {
            Manager.createPlayer("device://tone");
            fail();
        } catch (MediaException expected) {
        }
    }

    @Test
    public void awtGraphPlotDrawsPolylineAndColumns() {
        AWTGraphPlot plot = new AWTGraphPlot();
        plot.setSize(40, 30);
        // With Ymax 10, values of 10 lie at the top of the plot.
        plot.setYmax(10);
        plot.setPlotValues(new float[] {10, 10, 10, 10});
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        plot.paint(img.getGraphics());
        assertEquals(0x0000FF, img.getRGB(10, 5) & 0xFFFFFF); // polyline at the top, style 1
        assertEquals(0x000000, img.getRGB(10, 16) & 0xFFFFFF); // x axis in the middle

        // Columns without tracing: 5 of Ymax 10 fills the lower half only.
        plot.setPlotStyle(2);
        plot.setTracePlot(false);
        plot.setPlotValues(new float[] {5, 0});
        plot.paint(img.getGraphics());
        assertEquals(0x0000FF, img.getRGB(3, 20) & 0xFFFFFF); // half-height column
        assertNotEquals(0x0000FF, img.getRGB(3, 10) & 0xFFFFFF);

        float[] many = new float[36]; // as many samples as pixels of width
        Arrays.fill(many, 10);
        plot.setPlotValues(many);
        plot.paint(img.getGraphics());
        for (int x = 3; x <= 37; x++) { // one column a pixel, the last inside the right margin
            assertEquals(0x0000FF, img.getRGB(x, 10) & 0xFFFFFF);
        }
    }
}
