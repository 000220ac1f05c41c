/*
 * Measures and empties the app's internal and external cache folders and reports the total as text
 * such as 1.5MB. Sizes are summed recursively over all files. Clearing deletes everything under
 * each folder but keeps the folders themselves.
 */
package com.pellatra.guanzhang.utils;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 缓存大小的计算与清除
 */
public class DataCleanManager {

	public static long getFolderSize(File file) {
		long size = 0;
		// A null folder, such as a missing external cache, or a folder that cannot be listed
		// counts as 0 bytes.
		File[] fileList = file == null ? null : file.listFiles();
		if (fileList != null) {
			for (File f : fileList) {
				size += f.isDirectory() ? getFolderSize(f) : f.length();
			}
		}
		return size;
	}

	public static String getTotalCacheSize(Context context) {
		long cacheSize = getFolderSize(context.getCacheDir())
				+ getFolderSize(context.getExternalCacheDir());
		return getFormatSize(cacheSize);
	}

	public static void clearAllCache(Context context) {
		deleteContents(context.getCacheDir());
		deleteContents(context.getExternalCacheDir());
	}

	// 删除目录下的所有文件和子目录, 保留目录本身
	private static void deleteContents(File dir) {
		File[] children = dir == null ? null : dir.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children are emptied first because File.delete fails on a non-empty directory.
				deleteContents(child);
				child.delete();
			}
		}
	}

	private static String getFormatSize(double size) {
		String[] units = { "KB", "MB", "GB" };
		// Bytes become KB first, and less than 1 KB gives 0K; e.g. 1572864 bytes is 1536 KB, which
		// one division turns into 1.5, giving 1.5MB. GB is the largest unit, so anything bigger
		// stays in GB.
		double value = size / 1024;
		if (value < 1) {
			return "0K";
		}
		int i = 0;
		while (value >= 1024 && i < units.length - 1) {
			value = value / 1024;
			i++;
		}
		return new BigDecimal(value).setScale(1, RoundingMode.HALF_UP)
				.toPlainString() + units[i];
	}
}
