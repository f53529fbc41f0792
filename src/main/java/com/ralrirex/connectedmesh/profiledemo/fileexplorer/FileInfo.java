/*
 * Pairs a display name with a File and orders items so directories come before files, then by name
 * ignoring case.
 */
package com.ralrirex.connectedmesh.profiledemo.fileexplorer;

import java.io.File;

public class FileInfo implements Comparable<FileInfo> {
    private String m_strName;
    private File m_file;

    public FileInfo(String strName, File file) {
        this.m_strName = strName;
        this.m_file = file;
    }

    public String getName() {
        return m_strName;
    }

    public File getFile() {
        return m_file;
    }



    @Override
    public int compareTo(FileInfo fileInfo) {
        // if directory, return -1 to make directory precedes other files
        if (m_file.isDirectory() && !fileInfo.getFile().isDirectory()) {
            return -1;
        } else if(!m_file.isDirectory() && fileInfo.getFile().isDirectory()){
            return 1;
        }

        // Sorts by the File's own name, not the display name; two items of the same kind whose
        // names differ only in case compare equal.
        return m_file.getName().toLowerCase().compareTo(fileInfo.getFile().getName().toLowerCase());
    }
}
