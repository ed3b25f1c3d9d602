/*
 * Packs the existing files among a list of paths into one zip archive with flat, name-only
 * entries. It also has two small helpers that return the last name of a path and a random UUID
 * string.
 */
package com.garvavia.upload.main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 文件打包工具
 */
public class FileUtil {

	/**
	 * 把列表中存在的文件打包成filePath目录下的zipName，条目以文件名命名。
	 * 没有可打包的文件时不写文件，返回的File不存在。
	 */
	public static File packageFile(String filePath, ArrayList<String> listpath, String zipName) throws IOException {
		File zip = new File(filePath, zipName);
		ArrayList<File> files = new ArrayList<File>();
		if (IsNonEmptyUtils.isList(listpath)) {
			for (String path : listpath) {
				File f = new File(path);
				// Only paths that name existing regular files are kept, so directories and missing
				// paths are dropped without an error.
				if (f.isFile()) {
					files.add(f);
				}
			}
		}
		if (files.isEmpty()) {
			return zip;
		}
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		try {
			byte[] buffer = new byte[8192];
			for (File f : files) {
				// Entries take only the file's own name, so the folder structure is lost. Two
				// listed files with the same name would make putNextEntry throw a ZipException.
				zos.putNextEntry(new ZipEntry(f.getName()));
				InputStream in = new FileInputStream(f);
				try {
					int len;
					while ((len = in.read(buffer)) != -1) {
						zos.write(buffer, 0, len);
					}
				} finally {
					in.close();
				}
				zos.closeEntry();
			}
		} finally {
			// Closing writes the zip's central directory. It sits in finally so the output file is
			// released even when a read throws.
			zos.close();
		}
		return zip;
	}

	/**
	 * 获取路径中的文件名
	 */
	public static String getFileName(String path) {
		return new File(path).getName();
	}

	/**
	 * 生成新的UUID
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString();
	}
}
