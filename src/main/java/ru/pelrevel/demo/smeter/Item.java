package ru.pelrevel.demo.smeter;

import java.io.File;

/**
 * A row of the file list.
 */
public interface Item {

	public File getFile();
}
