/*
 * Accepts files whose name ends with the given suffix, case-sensitively; the directory argument is
 * ignored.
 */
package com.lorrilia.gispolling.util;

import java.io.File;
import java.io.FilenameFilter;

public class CustomFilenameFilter implements FilenameFilter {
	private String fileType;

	public CustomFilenameFilter(String fileType) {
		this.fileType = fileType;
	}

	@Override
	public boolean accept(File dir, String filename) {
		return filename.endsWith(fileType);
	}

}
