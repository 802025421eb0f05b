package com.ibm.coderally.graphics;

/**
 * Where one frame element lies in the file of the DeferredRenderFactory that made it.
 */
public class DeferredRenderImpl {

    private final long offset;
    private final int length;

    DeferredRenderImpl(long offset, int length) {
        this.offset = offset;
        this.length = length;
    }

    /** Reads the element back from the factory that made this handle; null once it is closed. */
    public RenderableImpl getRenderableImpl(DeferredRenderFactory factory) {
        return factory.read(offset, length);
    }
}
