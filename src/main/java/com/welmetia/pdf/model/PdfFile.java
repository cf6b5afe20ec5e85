/*
 * Describes one listed PDF: its path, display name, icon resource and modification time. Its
 * natural order is by lastModified, oldest first, and compareByDate puts this before a null
 * argument by returning -1.
 */
package com.welmetia.pdf.model;

public class PdfFile implements Comparable<PdfFile> {

	public String name;
	public int iconRes;
	public String path;
	public long lastModified;

	/**
	 * The boxed arguments are unboxed into primitive fields, so passing null throws
	 * NullPointerException.
	 */
	public PdfFile(String path, String name, Integer iconRes, Long lastModified) {
		this.name = name;
		this.iconRes = iconRes;
		this.path = path;
		this.lastModified = lastModified;
	}

	public int compareByDate(PdfFile other) {
		if (other != null) {
			return Long.valueOf(lastModified).compareTo(
					other.lastModified);
		}
		return -1;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int compareTo(PdfFile another) {
		return this.compareByDate(another);
	}

	@Override
	public String toString() {
		return this.name;
	}
}
