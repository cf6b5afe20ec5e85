package com.welmetia.pdf.model;

/**
 * The conversion service's answer: its code, message, file name and download link. Only the file
 * name and the download link have getters.
 */
public class FileItem {
	private int code;
	private String fileName;
	private String message;
	private String downloadLink;
	
	public FileItem(){}
	
	public FileItem(int code, String message, String fileName, String downloadLink) {
		super();
		this.code = code;
		this.message = message;
		this.fileName = fileName;
		this.downloadLink = downloadLink;
	}

	public String getFileName() {
		return fileName;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}
	
}
