/*
 * Shows the log entries returned by UtilLog.readData in a list, with four buttons: copy every
 * entry to the clipboard, close, reload from UtilLog.readData, and delete MeshLibLog.txt from
 * external storage. The inner LogAdapter owns the list of entry strings and splits each entry at
 * '#' into a time part and a message part for its row. Copy and delete both finish the dialog
 * afterwards. Refresh keeps it open and redraws through notifyDataSetChanged.
 */
package com.ralrirex.connectedmesh.profiledemo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.util.UtilLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogDialog extends Activity {
    private ListView               lv;
    private Button                 btn_copy;
    private Button                 btn_close;
    private Button                 btn_refresh;
    private Button                 btn_clear;
    private ClipboardManager       mClipboardManager;
    private ClipData               newPlainText;
    private LogAdapter logAdapter;
    private static final String    TAG = LogDialog.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.log);
        lv = (ListView) findViewById(R.id.log_list);
        logAdapter = new LogAdapter(this);
        lv.setAdapter(logAdapter);

        btn_copy = (Button) findViewById(R.id.btn_copy);
        btn_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // getLogs joins the entries with no separator, so the clipboard text is the
                // entries back to back.
                newPlainText = ClipData.newPlainText("simple_text", logAdapter.getLogs());
                mClipboardManager.setPrimaryClip(newPlainText);
                finish();
            }
        });

        btn_close = (Button) findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                finish();
            }
        });

        btn_refresh = (Button) findViewById(R.id.btn_refresh);
        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                // setLogList ignores a null result from readData, so the rows already shown stay.
                logAdapter.setLogList(UtilLog.readData());
            }
        });

        btn_clear = (Button) findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                // Deletes the file directly, and the adapter keeps the rows it loaded, but the
                // dialog closes right after. File.delete returns false rather than throwing when
                // the file is absent, and that result is not checked.
                String path_sd = Environment.getExternalStorageDirectory() + "/MeshLibLog.txt";
                File file_sd = new File(path_sd);
                file_sd.delete();
                finish();
            }
        });

    }

    /**
     * Caches the two text views of one inflated log_info row and is stored as the row's tag, so
     * recycled rows skip findViewById.
     */
    public class LogViewHolder {
        public TextView logTime;
        public TextView logMsg;
    }

    public class LogAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * The constructor replaces this initial list with whatever UtilLog.readData returns, which
         * getCount allows to be null.
         */
        private List<String> logs = Collections.synchronizedList(new ArrayList<String>());

        public LogAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            logs = UtilLog.readData();
        }

        /**
         * A null argument is ignored, so a failed read never empties the adapter. Otherwise the
         * old list is emptied before the reference is swapped to the new one.
         */
        public void setLogList(List<String> logs) {
            if (logs != null) {
                this.logs.clear();
                this.logs = logs;
                notifyDataSetChanged();
            }
        }

        /**
         * Empties the current list in place rather than replacing it, then redraws with zero rows.
         */
        public void clearLogList() {
            if (logs != null) {
                logs.clear();
            }
            notifyDataSetChanged();
        }

        public String getLogs() {
            StringBuffer sb = new StringBuffer();
            for (String log : logs) {
                sb.append(log);
            }
            return sb.toString();
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the ListView never asks getView for a position.
            return (null == logs) ? 0 : logs.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Locks on the adapter instance while this row's entry is read and bound.
            synchronized (this) {
                Log.d(TAG, "<<>> devices.size()" + logs.size());
                if (logs.size() == 0)
                    return convertView;

                LogViewHolder holder;
                View vi = convertView;
                if (convertView == null) {
                    holder = new LogViewHolder();
                    vi = mInflater.inflate(R.layout.log_info, parent, false);
                    holder.logTime = (TextView) vi.findViewById(R.id.log_time);
                    holder.logMsg = (TextView) vi.findViewById(R.id.log_msg);
                    vi.setTag(holder);
                } else {
                    holder = (LogViewHolder) vi.getTag();
                }

                // An entry such as "12:00:01#connected" gives time "12:00:01" and message
                // "connected". Text after a second '#' is dropped, since only parts 0 and 1 are
                // used.
                String time = logs.get(position).split("#")[0];
                if (time != null)
                    holder.logTime.setText(time);

                String msg = logs.get(position).split("#")[1];
                if (msg != null)
                    holder.logMsg.setText(msg);

                return vi;
            }
        }
    }
}
