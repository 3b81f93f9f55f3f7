/*
 * File helpers: get a file, creating it and its folders if missing; read a size that is 0 for a
 * missing file; format a byte count as KB, MB or GB text; and collect files by extension,
 * optionally from sub-folders too.
 */
package com.norvinor.assistant.util;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 文件工具类
 */
public class FileUtils {
    public static File getOrCreateFile(String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            return file;
        }

        try {
            File folder = file.getParentFile();
            if (!folder.exists()) {
                folder.mkdirs();
            }

            file.createNewFile();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            // Null means the file could not be created, so callers must check for it.
            return null;
        }
    }

    /**
     * 获取文件大小
     *
     * @return 字节单位
     */
    public static long getFileSize(String file) {
        File f = new File(file);
        if (!f.exists())
            return 0;
        else
            return f.length();
    }

    /**
     * 获取文件大小
     *
     * @return 字节单位
     */
    public static long getFileSize(File file) {
        if (!file.exists())
            return 0;
        else
            return file.length();
    }

    public static String formatSize(long size) {
        // Bytes become whole kilobytes by integer division first, so 1,536 bytes shows as 1.0KB
        // and anything under 1,024 bytes shows as 0.0KB.
        size = size / 1024;
        String show = "";

        if (size < 1024) {
            show = "" + (float) size + "KB";
        } else if (size < 100 * 1024) {
            // Here size is in KB. 5,000 KB gives 4.88MB; from 100 MB on one decimal is kept
            // (200,000 KB gives 195.3MB), and from 999 MB on it switches to GB (2,097,152 KB gives
            // 2.00GB).
            show = new DecimalFormat("#.00").format((float) size / 1024f) + "MB";
        } else if (size < 999 * 1024) {
            show = new DecimalFormat("#.0").format((float) size / 1024f) + "MB";
        } else {
            show = new DecimalFormat("#.00").format((float) size / 1048576f) + "GB";
        }
        return show;
    }

    /**
     * The files in dir whose names end in "." and one of the extensions, in any case; with
     * recursive, those of its sub-folders too.
     */
    public static Collection<File> listFiles(File dir, String[] extensions, boolean recursive) {
        List<File> found = new ArrayList<>();
        File[] children = dir.listFiles();
        // File.listFiles returns null when dir is not a folder or cannot be read, which gives an
        // empty result here.
        if (children == null) {
            return found;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                if (recursive) {
                    found.addAll(listFiles(child, extensions, true));
                }
                continue;
            }
            for (String extension : extensions) {
                // The dot is added and both sides are lower-cased, so Song.MP3 matches "mp3", but
                // a file named just mp3 does not.
                if (child.getName().toLowerCase().endsWith("." + extension.toLowerCase())) {
                    found.add(child);
                    break;
                }
            }
        }
        return found;
    }
}
