/*
 * Renders one debug frame to a video and samples its pixels to check that a TOP field is drawn in
 * the top-left corner. It also checks that Debug.openVideo returns false when none of its video,
 * script or directory exists.
 */
package com.ibm.coderally.graphics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.coderally.graphics.internal.Debug;
import com.ibm.coderally.graphics.presentation.DebugPresentation;
import com.ibm.coderally.graphics.presentation.DebugPresentation.Location;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.File;

import org.jcodec.api.awt.AWTFrameGrab;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A debug field drawn by the engine shows in the video. */
class DebugPresentationVideoTest {

    /**
     * Compares each colour channel with a tolerance below 40, because lossy video encoding shifts
     * colours slightly. The alpha channel of rgb is ignored.
     */
    static void assertNear(Color expected, int rgb) {
        Color c = new Color(rgb);
        assertTrue(Math.abs(c.getRed() - expected.getRed()) < 40 && Math.abs(c.getGreen() - expected.getGreen()) < 40
                && Math.abs(c.getBlue() - expected.getBlue()) < 40, expected + " expected, was " + c);
    }

    @Test
    void fieldShowsWhereItWasPlaced() throws Exception {
        DebugPresentation presentation = new DebugPresentation();
        presentation.addField("Lap", Location.TOP).setValue("3");
        BufferedImage track = presentation.track.getImage();
        // The engine is sized to the presentation's track image, so frame coordinates match the
        // layout.
        GraphicsEngine engine = new GraphicsEngine(track.getWidth(), track.getHeight());
        engine.addElement(presentation.getElements().toArray(new Renderable[0]));
        engine.renderFrame();
        File video = new File(engine.buildVideo());
        // Frame 0 is the only frame that was rendered.
        BufferedImage frame = AWTFrameGrab.getFrame(video, 0);
        video.delete();

        // The first TOP field is 100x50 and centred on (50, 25): a grey label bar over a white value box.
        assertNear(new Color(0x8B, 0x89, 0x89), frame.getRGB(85, 9));
        assertNear(Color.WHITE, frame.getRGB(85, 33));
        // Scans the value box for its darkest green channel. Text pulls it below 80, while an
        // empty white box stays near 255.
        int darkest = 255;
        for (int x = 3; x < 40; x++) {
            for (int y = 20; y < 47; y++) {
                darkest = Math.min(darkest, new Color(frame.getRGB(x, y)).getGreen());
            }
        }
        assertTrue(darkest < 80, "value text missing");
    }

    @Test
    void missingDebugVideoFallsBackToTheOtherWays(@TempDir File dir) {
        // The test is skipped on headless systems, where no desktop is available to open a video
        // with.
        assumeTrue(Desktop.isDesktopSupported(), "needs a desktop");
        // init runs first, and the three fields are then pointed into the empty temp directory, so
        // none of them is found.
        Debug.init();
        Debug.video = new File(dir, "debug.mp4");
        Debug.script = new File(dir, "open_video.bat");
        Debug.directory = new File(dir, "rendered_videos");
        // none of them exists: every way is tried, and none opens
        assertFalse(Debug.openVideo());
    }
}
