/*
 * Holds a region of a container file by name, start offset and size, set once in the constructor
 * and only read through getters.
 */
package com.lanmenix.RSEngine;

public class ResourceContainerInfo {
    private String mContainerFileName;  // file
    private int    mStartOffset;        // offset in file
    private int    mSize;               // length

    /**
     * No range checks are made; the values are stored as given.
     */
    public ResourceContainerInfo(String aFileName, int aStart, int aSize) {
        mContainerFileName = aFileName;
        mStartOffset = aStart;
        mSize = aSize;
    }

    public String getContainerFileName() {
        return mContainerFileName;
    }

    public int    getContainerStartOffset() {
        return mStartOffset;
    }

    public int    getContainerSize() {
        return mSize;
    }
}
