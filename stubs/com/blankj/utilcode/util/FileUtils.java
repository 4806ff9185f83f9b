package com.blankj.utilcode.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Stand-in for utilcode (com.blankj:utilcode), which is not served before AndroidX: only the
 * members this app calls.
 */
public final class FileUtils {

    /**
     * True when the file is gone afterwards (a missing file counts as deleted); false for no file.
     */
    public static boolean deleteFile(File file) {
        return file != null && (!file.exists() || (file.isFile() && file.delete()));
    }

    public static boolean deleteFile(String path) {
        return path != null && !path.trim().isEmpty() && deleteFile(new File(path));
    }

    /**
     * Moves src to dest, replacing a file there; true when the file then stands at dest.
     */
    public static boolean moveFile(File src, File dest) {
        if (src == null || dest == null || !src.isFile()) {
            return false;
        }
        // A move onto itself reports true here, whereas utilcode returns false when the source and
        // the destination are the same file.
        if (src.equals(dest)) {
            return true;
        }
        if (dest.exists() && !dest.delete()) {
            return false;
        }
        if (dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }
        if (src.renameTo(dest)) {
            return true;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return false;
        }
        return src.delete() && dest.isFile();
    }
}
