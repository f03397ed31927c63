/*
 * Reads a whole file as UTF-8 text and returns it as one string. Lines are rejoined with "\n", so
 * "\r\n" endings are turned into "\n" and any final line break is dropped.
 */
package com.ui.proxy.smartclient.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class FileUtils {

    private static Logger logger = Logger.getLogger(FileUtils.class);

    @SuppressWarnings("resource")
    public static String file2String(File file) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), "UTF8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // The separator goes only between lines, so a one-line file gives its line alone
                // and an empty file gives "".
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("\n");
                }
                stringBuilder.append(line);
            }
        } finally {
            // The reader is null here only if opening the file failed.
            if (reader != null) {
                reader.close();
            }
        }
        return stringBuilder.toString();
    }

}
