package com.welmetia.pdf.model;

/**
 * Holds an index, name, path and title. Only the path and the title have getters.
 */
public class FileItem {
	private int index;
	private String path;
	private String name;
	private String title;
	
	public FileItem(){}
	
	public FileItem(int index, String name, String path, String title) {
		super();
		this.index = index;
		this.name = name;
		this.path = path;
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
}
