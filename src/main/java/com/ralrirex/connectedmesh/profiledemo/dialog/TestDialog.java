/*
 * Runs a counter stress test against the connected mesh node. Start clears the node's counter,
 * then a Handler loop sends one add of 100 every 300 ms and logs each step; after 1000 adds it
 * reads the counter back. Get and Clear run the same read and reset on demand, and Cancel stops
 * logging and the loop before closing. The run state lives in testCounter and in the MeshService
 * test_logging and test_func fields, which Start sets before the first tick.
 */
package com.ralrirex.connectedmesh.profiledemo.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.TestLog;
import com.ralrirex.connectedmesh.profiledemo.R;

public class TestDialog extends Activity {
    private final static String TAG = "TestDialog";
    Button btn_cancel;
    Button btn_start;
    Button btn_get;
    Button btn_clear;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_dialog);

        btn_cancel = (Button)findViewById(R.id.cancel);
        btn_cancel.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                MeshService.getInstance().test_logging = false;
                // the send loop ends with the screen
                mHandler.removeCallbacks(runable_test);
                finish();
            }
        });

        btn_start = (Button)findViewById(R.id.start);
        btn_start.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                testCounter = 0;
                MeshService.getInstance().test_logging = true;
                MeshService.getInstance().test_func = "test_counter";
                MeshService.getInstance().testCountClear();
                // a run still going is replaced, not doubled
                mHandler.removeCallbacks(runable_test);
                mHandler.postDelayed(runable_test, 300);
            }
        });

        btn_get = (Button)findViewById(R.id.get);
        btn_get.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                MeshService.getInstance().testCountGet();
            }
        });

        btn_clear = (Button)findViewById(R.id.clear);
        btn_clear.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                MeshService.getInstance().testCountClear();
            }
        });
    }

    /**
     * Created with the activity, so every tick runs on the thread that constructed it.
     */
    Handler mHandler = new Handler();
    private int testCounter = 0;

    Runnable runable_test = new Runnable() {
        @Override
        public void run() {
            // While the link is down a tick does nothing and does not repost, which ends the run
            // until Start is pressed again.
            if(MeshService.getInstance().API_get_connection_status()) {
                // The 1001st tick reads the counter and stops without reposting, so a full run is
                // exactly 1000 adds and takes at least 300 seconds.
                if(testCounter == 1000) {
                    MeshService.getInstance().testCountGet();
                    return;
                }
                else if(testCounter > 1000) {
                    return;
                }
                testCounter ++;
                TestLog.writeData(MeshService.getInstance().test_func, "##testCountAdd "+testCounter);
                MeshService.getInstance().testCountAdd((short) 100);
                mHandler.postDelayed(runable_test, 300);
            }
        }
    };
}
