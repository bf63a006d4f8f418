/*
 * Where a resource pack is read from: a file path, the byte offset where the pack begins inside
 * that file, and its length. All three are set in the constructor and have no setters.
 */
package com.lanmenix.RSEngineJavaBridge;

public class ResourceContainerInfo
{
	private String mContainerFileName;
	private int mStartOffset;
	private int mSize;
	
	public ResourceContainerInfo(String fileName, int startOffset, int size)
	{
		mContainerFileName = fileName;
		mStartOffset = startOffset;
		mSize = size;
	}
	
	public String getContainerFileName()
	{
		return mContainerFileName;
	}
	
	public int getContainerStartOffset()
	{
		return mStartOffset;
	}
	
	public int getContainerSize()
	{
		return mSize;
	}

}
