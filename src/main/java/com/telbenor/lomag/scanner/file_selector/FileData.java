package com.telbenor.lomag.scanner.file_selector;

/**
 * One row of the folder browser. type 0 is the "../" entry, 1 a folder and 2 a file; rows sort
 * by type, then by name ignoring case.
 */
public class FileData implements Comparable<FileData> {
	private final String fileName;
	private final int type;

	public FileData(String fileName, int type) {
		this.fileName = fileName;
		this.type = type;
	}

	public String getFileName() {
		return fileName;
	}

	public int getType() {
		return type;
	}

	@Override
	public int compareTo(FileData another) {
		if (type != another.type) {
			return type < another.type ? -1 : 1;
		}
		return fileName.compareToIgnoreCase(another.fileName);
	}
}
