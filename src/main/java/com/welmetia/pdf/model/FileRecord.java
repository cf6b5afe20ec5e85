/*
 * Holds a file's path, modification time and page count, plus an index that can be set but is not
 * read here. The no-argument constructor leaves every field at its default, and the other one
 * leaves index at 0.
 */
package com.welmetia.pdf.model;

public class FileRecord {
	private int index;
	private String path;
	private long modified;
	private int pageCount;
	
	public FileRecord(){}
	public FileRecord(String path, long modified, int pageCount){
		this.path = path;
		this.modified = modified;
		this.pageCount = pageCount;
	}
	
	public String getPath() {
		return path;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public void setModified(long modified) {
		this.modified = modified;
	}
	public void setPath(String path) {
		this.path = path;
	}
	
	public long getModified() {
		return modified;
	}
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	public int getPageCount() {
		return pageCount;
	}
}
