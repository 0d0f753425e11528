package ru.pelrevel.demo.smeter;

import java.io.File;

/**
 * A file list row that stands for one folder or file.
 */
public class FileItem implements Item {

	private final File file;

	public FileItem(File file) {
		this.file = file;
	}

	@Override
	public File getFile() {
		return file;
	}
}
