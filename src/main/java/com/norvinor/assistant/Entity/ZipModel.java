/*
 * Serializable holder for an unpacked size and an export path, each read and written through plain
 * accessors with no further logic.
 */
package com.norvinor.assistant.Entity;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class ZipModel implements Serializable {

    private long unSize;
    private Drawable icon;
    private String ImportFilePath;
    private String ExportPath;

    public long getUnSize() {
        return unSize;
    }

    public void setUnSize(long unSize) {
        this.unSize = unSize;
    }

    public String getExportPath() {
        return ExportPath;
    }

    public void setExportPath(String exportPath) {
        ExportPath = exportPath;
    }

}
