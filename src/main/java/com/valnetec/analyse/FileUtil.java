/*
 * Small helpers on file paths; getRootDir needs AppInfo.init to have run.
 */
package com.valnetec.analyse;

import java.io.File;
import java.io.IOException;
import java.util.List;

final class FileUtil {

	/** The folder under which the caches are kept, ending in "/". */
	static String getRootDir() {
		return AppInfo.getContext().getFilesDir().getAbsolutePath() + "/";
	}

	static boolean exists(String path, boolean isDir) {
		File file = new File(path);
		return isDir ? file.isDirectory() : file.isFile();
	}

	static boolean createFile(String path) throws IOException {
		File file = new File(path);
		// Parent folders are made first; createNewFile then returns false if the file already
		// exists.
		file.getParentFile().mkdirs();
		return file.createNewFile();
	}

	static boolean delete(String path) {
		return new File(path).delete();
	}

	static void listFiles(File dir, List<String> files) {
		// null when dir is not a folder or cannot be read, and then nothing is added; only plain
		// files are added, and subfolders are not searched.
		File[] list = dir.listFiles();
		if (list != null) {
			for (File file : list) {
				if (file.isFile()) {
					files.add(file.getAbsolutePath());
				}
			}
		}
	}
}
