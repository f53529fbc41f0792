package com.ralrirex.connectedmesh.profiledemo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListAdapter;

import com.ralrirex.connectedmesh.profiledemo.fileexplorer.FileInfo;
import com.ralrirex.connectedmesh.profiledemo.fileexplorer.FileSelectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileSelectionActivityTest {

    @Test
    public void listsParentDirectoriesAndExtensionFilesOnly() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fw");
        new File(dir, "sub").mkdirs();
        new File(dir, "b.bin").createNewFile();
        new File(dir, "a.txt").createNewFile();
        new File(dir, "c.bin.txt").createNewFile();
        Intent intent = new Intent().putExtra("initialdir", dir.getPath()).putExtra("ext", "bin");

        ListAdapter adapter = Robolectric.buildActivity(FileSelectionActivity.class, intent).create().get().getListAdapter();

        String[] expected = {"..", "sub", "b.bin"};
        assertEquals(expected.length, adapter.getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((FileInfo) adapter.getItem(i)).getName());
        }
    }
}
