package com.ibm.coderally.entity;

/**
 * Holds images that can be let go once a race is over.
 */
public interface RaceImageContainer {

    void disposeImages();
}
