/*
 * Decides whether a file passes an extension filter for the file selector. The "*.*" filter and
 * any directory always pass; otherwise the file's lowercased suffix from the last dot must equal
 * the filter exactly.
 */
package com.telbenor.lomag.scanner.file_selector;

import java.io.File;

public class FileUtils {
	public static final String FILTER_ALLOW_ALL = "*.*";

	public static boolean accept(File file, String filter) {
		if (filter.compareTo(FILTER_ALLOW_ALL) != 0
				&& !file.isDirectory()) {
			int lastDot = file.getName().lastIndexOf('.');
			if(lastDot==-1)
				return false;
			// The substring keeps the dot, so the filter must look like .csv; the filter itself is
			// not lowercased.
			String extension = file.getName().substring(lastDot)
					.toLowerCase();
			if (extension.compareTo(filter) != 0)
				return false;
			else
				return true;
		} else {
			return true;
		}
	}

}
