/*
 * Shows FileInfo items in a list, building each row in code as a padded white LinearLayout holding
 * a black TextView, and adds a trailing slash to directory names.
 */
package com.ralrirex.connectedmesh.profiledemo.fileexplorer;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class FileInfoArrayAdapter extends ArrayAdapter<FileInfo> {
    private List<FileInfo> m_listFileInfo;

    public FileInfoArrayAdapter(Context context, List<FileInfo> listFileInfo) {
        // The resource id -1 is never used for inflating, because getView builds its own rows; the
        // superclass gets the same list, so the item count comes from it.
        super(context, -1, listFileInfo);

        m_listFileInfo = listFileInfo;
    }

    @Override
    public FileInfo getItem(int position) {
        return m_listFileInfo.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is built only when none is recycled; the "text" tag lets findViewWithTag find the
        // TextView in both new and reused rows.
        if (convertView == null) {
            // create text view
            Context context = getContext();
            LinearLayout layout = new LinearLayout(context);
            layout.setPadding(10, 10, 10, 10);
            layout.setBackgroundColor(Color.WHITE);

            TextView textView = new TextView(context);
            textView.setTag("text");
            textView.setTextColor(Color.BLACK);
            textView.setPadding(10, 10, 10, 10);

            layout.addView(textView);

            convertView = layout;
        }

        FileInfo fileInfo = m_listFileInfo.get(position);
        TextView textView = (TextView) convertView.findViewWithTag("text");

        // For a directory named "docs", the row shows "docs/".
        if (fileInfo.getFile().isDirectory()) {
            textView.setText(fileInfo.getName() + "/");
        } else {
            textView.setText(fileInfo.getName());
        }

        return convertView;
    }
}
