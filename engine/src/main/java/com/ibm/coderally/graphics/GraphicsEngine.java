package com.ibm.coderally.graphics;

import com.ibm.coderally.entity.RaceImageContainer;
import com.ibm.coderally.geo.Point;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Rational;

/**
 * Draws its elements into frames and encodes each frame at once into an H.264 .mp4 temp file,
 * which buildVideo() finishes. The first frame starts a new file.
 */
public class GraphicsEngine implements RaceImageContainer {
    private static final Logger log = Logger.getLogger("coderally");

    private final List<Renderable> elements = new ArrayList<Renderable>();
    private final int width;
    private final int height;
    private BufferedImage canvas;
    private Rational fps = Rational.R(25, 1);
    private boolean panAndScan = true;
    private File video;
    private SeekableByteChannel channel;
    private AWTSequenceEncoder encoder;

    public GraphicsEngine() {
        this(800, 600);
    }

    public GraphicsEngine(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Elements are drawn in the order they were added; an element's index is its id. */
    public void addElement(Renderable... renderables) {
        Collections.addAll(elements, renderables);
    }

    public List<Renderable> getElements() {
        return elements;
    }

    /**
     * How long each frame of the next video is shown; 25 frames a second until set. Values of 0 or
     * less (recordings that do not carry their frame time) keep the current rate.
     */
    public void setFrameTimeInMsecs(long msecs) {
        if (msecs > 0) {
            fps = Rational.R(1000, (int) msecs);
        }
    }

    /** Clipped frames follow their centre (the default). */
    public void togglePanAndScan() {
        panAndScan = true;
    }

    /** Clipped frames show the whole picture, like renderFrame(). */
    public void toggleFullScreen() {
        panAndScan = false;
    }

    public void renderFrame() {
        render(new AffineTransform());
    }

    /**
     * A window of half the width and height around the centre, kept inside the picture and drawn
     * at twice its size, so every frame has the same size.
     */
    public void renderClippedFrame(Point centre) {
        AffineTransform view = new AffineTransform();
        if (panAndScan) {
            view.scale(2, 2);
            view.translate(-Math.max(0, Math.min(width / 2.0, centre.getX() - width / 4.0)),
                    -Math.max(0, Math.min(height / 2.0, centre.getY() - height / 4.0)));
        }
        render(view);
    }

    /**
     * Each visible element's image is centred on its position, turned about its centre and drawn
     * with its opacity, over a black background. H.264 needs even sizes, so an odd width or height
     * gets one more column or row.
     */
    private void render(AffineTransform view) {
        if (canvas == null) {
            canvas = new BufferedImage(width + width % 2, height + height % 2,
                    BufferedImage.TYPE_3BYTE_BGR);
        }
        Graphics2D g = canvas.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.transform(view);
        for (Renderable r : elements) {
            if (r.getOpacity() > 0.0f && r.getImage() != null) {
                AffineTransform trans = new AffineTransform();
                trans.translate(r.getPosition().getX(), r.getPosition().getY());
                trans.rotate(r.getRotation().getRadians());
                trans.translate(-r.getImage().getWidth() / 2, -r.getImage().getHeight() / 2);
                g.setComposite(AlphaComposite.SrcOver.derive(r.getOpacity()));
                g.drawImage(r.getImage(), trans, null);
            }
        }
        g.dispose();
        try {
            if (encoder == null) {
                video = File.createTempFile("coderally", ".mp4");
                channel = NIOUtils.writableChannel(video);
                encoder = new AWTSequenceEncoder(channel, fps);
            }
            encoder.encodeImage(canvas);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Finishes the video of the frames rendered since the last call; null if there were none. */
    public String buildVideo() {
        if (encoder == null) {
            return null;
        }
        try {
            encoder.finish();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            NIOUtils.closeQuietly(channel);
            encoder = null;
        }
        log.info("Video written to " + video.getAbsolutePath());
        return video.getAbsolutePath();
    }

    @Override
    public void disposeImages() {
        for (Renderable r : elements) {
            if (r instanceof RaceImageContainer) {
                ((RaceImageContainer) r).disposeImages();
            }
        }
        canvas = null;
    }
}
