// Replacement for the peer platform's file helpers (com.outhink.util.FileUtils): temp directories, zip
// extraction and readable sizes.
package com.outhink.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IProgressMonitor;

public class FileUtils {
	private static final String[] UNITS = {"KB", "MB", "GB", "TB"};

	/** Makes a new empty directory in java.io.tmpdir. */
	public static File createTempDirectory(String prefix, String suffix) throws IOException {
		File dir = File.createTempFile(prefix, suffix);
		dir.delete();
		if (!dir.mkdir())
			throw new IOException("Could not create directory " + dir);
		return dir;
	}

	/** Unpacks every entry of zip under destDir, then closes zip; monitor may be null. */
	public static void extractZipFile(File destDir, ZipFile zip, IProgressMonitor monitor) throws IOException {
		try {
			if (monitor != null)
				monitor.beginTask("Extracting " + new File(zip.getName()).getName(), zip.size());
			for (Enumeration e = zip.entries(); e.hasMoreElements();) {
				if (monitor != null && monitor.isCanceled())
					break;
				ZipEntry entry = (ZipEntry) e.nextElement();
				File file = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					OutputStream out = new FileOutputStream(file);
					try {
						StreamUtilities.copy(in, out, -1);
					} finally {
						out.close();
						in.close();
					}
				}
				if (monitor != null) {
					monitor.subTask(entry.getName());
					monitor.worked(1);
				}
			}
		} finally {
			zip.close();
			if (monitor != null)
				monitor.done();
		}
	}

	/** "512 bytes", "1.2 MB". */
	public static String toApproximateFileSize(long size) {
		if (size < 1024)
			return size + " bytes";
		double value = size;
		int unit = -1;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("0.#").format(value) + " " + UNITS[unit];
	}
}
