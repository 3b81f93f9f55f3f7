package com.norvinor.assistant.listener;

/**
 * Told by PackageListAdapter when a folder row is tapped.
 */
public interface OnFolderClickListener {
    void onFolderClick(String path);
}
