/*
 * Turns directory statistics into short size strings: each public method picks the data directory
 * or the external storage directory, getAvailableSize or getTotalSize reads its block counts
 * through StatFs, and formatSize turns the byte count into text.
 */
package com.telrenex.android;

import java.io.File;

import android.os.Environment;
import android.os.StatFs;

/**
 * Total and free space of the SD card (external storage) and of the internal data partition,
 * as readable strings such as "1.8 GB".
 */
public class getSDmem {

	private static boolean externalMemoryAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static String getAvailableInternalMemorySize() {
		return getAvailableSize(Environment.getDataDirectory());
	}

	public static String getTotalInternalMemorySize() {
		return getTotalSize(Environment.getDataDirectory());
	}

	public static String getAvailableExternalMemorySize() {
		// When external storage is not mounted, "none" is returned in place of a size, so callers
		// get a string in every case.
		if (!externalMemoryAvailable()) return "none";
		return getAvailableSize(Environment.getExternalStorageDirectory());
	}

	public static String getTotalExternalMemorySize() {
		if (!externalMemoryAvailable()) return "none";
		return getTotalSize(Environment.getExternalStorageDirectory());
	}

	@SuppressWarnings("deprecation")
	private static String getAvailableSize(File path) {
		StatFs stat = new StatFs(path.getPath());
		// Both factors are widened to long before multiplying, so sizes above 2 GB do not overflow
		// int.
		return formatSize((long) stat.getBlockSize() * (long) stat.getAvailableBlocks());
	}

	@SuppressWarnings("deprecation")
	private static String getTotalSize(File path) {
		StatFs stat = new StatFs(path.getPath());
		return formatSize((long) stat.getBlockSize() * (long) stat.getBlockCount());
	}

	// bytes to B/KB/MB/GB with one decimal above KB, e.g. 1932735283 -> "1.8 GB"
	private static String formatSize(long size) {
		if (size < 1024) return size + " B";
		if (size < 1024L * 1024L) return (size / 1024) + " KB";
		// Integer division cuts off the digits after the first decimal, e.g. 5505024 bytes:
		// 55050240 / 1048576 = 52, and 52 / 10f gives "5.2 MB", not 5.3.
		if (size < 1024L * 1024L * 1024L) return (size * 10 / (1024L * 1024L)) / 10f + " MB";
		return (size * 10 / (1024L * 1024L * 1024L)) / 10f + " GB";
	}
}
