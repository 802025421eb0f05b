/*
 * Writes N elements through DeferredRenderFactory on the test thread while two reader threads read
 * each one back through its handle as soon as it appears. Each reader compares every field with a
 * freshly built copy. Elements are built from their index alone, so readers rebuild the expected
 * value instead of sharing objects with the writer. Afterwards the factory is closed and must
 * refuse both new writes and reads.
 */
package com.ibm.coderally.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.coderally.geo.Point;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The race's frame store keeps frame elements in its temp file and gives them back. */
class DeferredRenderFactoryTest {
    static final int N = 3000;

    /**
     * Varies every field with the index, so mixed-up elements would show. Even i get an image path
     * and odd i get null, and usernames are null for multiples of 3. Damage runs from -1 to 100:
     * i=0 gives -1 and i=101 gives 100.
     */
    static RenderableImpl element(int i) {
        RenderableImpl r = new RenderableImpl(i, new Point(i * 0.5, -i), i / 100.0, i % 2 == 0 ? "/cars/car" + i + ".png" : null, (i % 10) / 10f, 0.25f + i % 3);
        r.setDamage(i % 102 - 1);
        r.setUsername(i % 3 == 0 ? null : "user" + i);
        return r;
    }

    @Test
    void readersGetEveryElementBackWhileTheWriterGoesOn(@TempDir Path dir) throws Exception {
        File file = dir.resolve("frames").toFile();
        DeferredRenderFactory factory = new DeferredRenderFactory(file);
        List<DeferredRenderImpl> handles = new CopyOnWriteArrayList<>();
        ExecutorService readers = Executors.newFixedThreadPool(2);
        Future<?>[] done = new Future<?>[2];
        for (int t = 0; t < done.length; t++) {
            done[t] = readers.submit(() -> {
                for (int i = 0; i < N; i++) {
                    while (handles.size() <= i) Thread.onSpinWait();
                    RenderableImpl in = element(i), out = handles.get(i).getRenderableImpl(factory);
                    assertEquals(in.getId(), out.getId());
                    assertEquals(in.getX(), out.getX());
                    assertEquals(in.getY(), out.getY());
                    assertEquals(in.getRadians(), out.getRadians());
                    assertEquals(in.getOpacity(), out.getOpacity());
                    assertEquals(in.getScale(), out.getScale());
                    assertEquals(in.getDamage(), out.getDamage());
                    assertEquals(in.getUsername(), out.getUsername());
                    assertEquals(in.getImageURL(), out.getImageURL());
                }
                return null;
            });
        }
        // shutdown only stops new tasks; both readers keep running until they finish.
        readers.shutdown();
        // The writer starts only after the readers are submitted, so reading overlaps writing.
        for (int i = 0; i < N; i++) handles.add(factory.createDeferredRenderImpl(element(i)));
        // get rethrows any assertion failure from a reader, wrapped in an ExecutionException.
        for (Future<?> f : done) f.get();
        // The elements must have gone into the file.
        assertTrue(file.length() > 0);

        // Race.disposeResources closes the factory and deletes the file; frames saved later are skipped.
        factory.close();
        assertTrue(factory.isClosed());
        assertNull(factory.createDeferredRenderImpl(element(1)));
        assertNull(handles.get(0).getRenderableImpl(factory));
        assertTrue(file.delete());
    }
}
