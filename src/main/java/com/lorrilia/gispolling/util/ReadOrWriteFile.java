/*
 * Checks whether a path exists, and reads or writes a whole file as UTF-8 text.
 */
package com.lorrilia.gispolling.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 读写文件 (UTF-8 text).
 */
public class ReadOrWriteFile {

    public static boolean fileIsExists(String path) {
        return new File(path).exists();
    }

    /**
     * Returns the file's text, or null when it cannot be read.
     */
    public static String readSdcardFile(String path) {
        try {
            FileInputStream in = new FileInputStream(path);
            try {
                // The buffer is sized once from the file's length at this moment, so bytes
                // appended later are not read.
                byte[] buffer = new byte[(int) new File(path).length()];
                int n = 0;
                // read may return fewer bytes than asked for, so the loop continues until the
                // buffer is full or the stream ends. A file that shrank stops early, and only the
                // n bytes read are decoded.
                while (n < buffer.length) {
                    int r = in.read(buffer, n, buffer.length - n);
                    if (r < 0) break;
                    n += r;
                }
                return new String(buffer, 0, n, "UTF-8");
            } finally {
                // Closed in finally, so the stream is released even if reading or decoding throws.
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes content to path, replacing the file and creating its folder when missing.
     */
    public static void saveFile(String content, String path) throws IOException {
        File file = new File(path);
        // A bare file name has no parent, so no folder is made. The result of mkdirs is ignored;
        // if the folder is still missing, the FileOutputStream constructor throws.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // Opening without append truncates any existing file before writing.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
