/*
 * Builds a small race recording in memory as gzipped JSON: a track, and a car moving five pixels
 * right per frame over 12 frames. It converts the recording with VideoCreator and reads the
 * resulting file's metadata with jcodec.
 */
package com.ibm.coderally.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.junit.jupiter.api.Test;

/** A gzip recording becomes an mp4 with one video frame per recorded frame, at the recorded speed. */
class VideoCreatorTest {

    @Test
    void recordingReplaysAtItsRecordedSpeed() throws Exception {
        StringBuilder frames = new StringBuilder();
        // Frames are joined with commas, with none before the first.
        for (int i = 0; i < 12; i++) {
            frames.append(i == 0 ? "" : ",").append("{\"pos\":[{\"id\":0,\"x\":32,\"y\":24,\"rot\":0,\"opacity\":1,\"damage\":-1},")
                    .append("{\"id\":1,\"x\":").append(4 + 5 * i).append(",\"y\":20,\"rot\":").append(i / 10.0)
                    .append(",\"opacity\":1,\"username\":\"me\",\"damage\":100}]}");
        }
        // An engineFrameTimeInMsecs of 20 with videoStreamEveryNthFrame of 5 gives 100 ms per
        // recorded frame, so 12 frames last 1.2 seconds.
        String json = "{\"objs\":[{\"rID\":0,\"URL\":\"/videotest/track.png\",\"opac\":1,\"scale\":1},"
                + "{\"rID\":1,\"URL\":\"/videotest/car.png\",\"opac\":1,\"scale\":1}],\"frames\":[" + frames
                + "],\"scale\":1,\"checkpoints\":[],\"engineFrameTimeInMsecs\":20,\"videoStreamEveryNthFrame\":5}";
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer before the bytes are read back.
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }

        File video = new File(new VideoCreator(-1).createVideoFromCompressedStream(new ByteArrayInputStream(gzip.toByteArray())));
        DemuxerTrackMeta meta = FrameGrab.createFrameGrab(NIOUtils.readableChannel(video)).getVideoTrack().getMeta();
        // One video frame per recorded frame.
        assertEquals(12, meta.getTotalFrames());
        assertEquals(12 * 0.1, meta.getTotalDuration(), 0.001);
        // The track is 64x48; the engine adds a row, and the video one more to keep it even.
        assertEquals(64, meta.getVideoCodecMeta().getSize().getWidth());
        assertEquals(50, meta.getVideoCodecMeta().getSize().getHeight());
        video.delete();
    }
}
