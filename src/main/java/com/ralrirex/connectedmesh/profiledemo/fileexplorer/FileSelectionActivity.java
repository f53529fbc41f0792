package com.ralrirex.connectedmesh.profiledemo.fileexplorer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the sub-directories of the "initialdir" extra and its files ending in the "ext" extra,
 * with a ".." entry first for the parent. Tapping a directory opens it; tapping a file returns it
 * as the Serializable extra "file" with RESULT_OK.
 */
public class FileSelectionActivity extends ListActivity {
    private String m_strExt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_strExt = "." + getIntent().getStringExtra("ext");
        fill(new File(getIntent().getStringExtra("initialdir")));
    }

    private void fill(File dir) {
        setTitle(dir.getAbsolutePath());
        List<FileInfo> listFileInfo = new ArrayList<FileInfo>();
        File[] files = dir.listFiles();
        // listFiles returns null for a directory that is missing or unreadable
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() || file.getName().endsWith(m_strExt)) {
                    listFileInfo.add(new FileInfo(file.getName(), file));
                }
            }
        }
        Collections.sort(listFileInfo);
        if (dir.getParentFile() != null) {
            listFileInfo.add(0, new FileInfo("..", dir.getParentFile()));
        }
        setListAdapter(new FileInfoArrayAdapter(this, listFileInfo));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        FileInfo fileInfo = (FileInfo) getListAdapter().getItem(position);
        // ".." opens the parent even when the directory shown does not exist
        if (fileInfo.getFile().isDirectory() || "..".equals(fileInfo.getName())) {
            fill(fileInfo.getFile());
        } else {
            Intent intent = new Intent();
            intent.putExtra("file", fileInfo.getFile());
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
