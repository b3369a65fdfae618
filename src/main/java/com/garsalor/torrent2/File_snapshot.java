/*
 * Holds a file name with its dimension, progress and priority, set once by the constructor and
 * read back through getters; no method changes them afterward.
 */
package com.garsalor.torrent2;

public class File_snapshot {
	//Members
	private String fileName;
	private long dimension;
	private long progress;
	private int priority;
	//Constructor
	public File_snapshot(String fileName, long dimension, long progress, int priority){
		this.fileName = fileName;
		this.dimension = dimension;
		this.progress = progress;
		this.priority = priority;
	}
	//Methods
	public String getFilename(){ return fileName; }
	public long getDimension(){ return dimension; }
	public long getProgress(){ return progress; }
	public int getPriority(){ return priority; }
}
