package com.fennoria.lib.ucatalog.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers; file2String comes from the UI layer's FileUtils.
 */
public class FileUtils extends com.ui.proxy.smartclient.utils.FileUtils {

	/**
	 * Writes the bytes to the file, replacing its content.
	 */
	public static void storeFile(File file, byte[] content) throws IOException {
		Files.write(file.toPath(), content);
	}
}
