/*
 * Lets the user pick a .bin firmware file and send it over the air to one device, with a
 * confirmation dialog followed by a progress dialog. onCreate wires the buttons, restores the last
 * chosen file and folder from the "fw_info" preferences, and builds an OtaUpgrader for the device
 * address from the launching intent, together with a callback. onActivityResult takes the picked
 * file, shows it and saves it. The confirmation dialog's Upgrade button sets the patch file, reads
 * its size as the progress maximum and starts the upgrade. The callback then moves the progress
 * bar, and when the upgrade finishes it removes the progress dialog and shows a toast with the
 * outcome.
 */
package com.ralrirex.connectedmesh.profiledemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrirex.connectedmesh.profiledemo.fileexplorer.FileSelectionActivity;

import java.io.File;

public class UpdateActivity extends Activity {
    private final static String TAG = "UpdateActivity";

    private OtaUpgrader mOtaUpgrader;
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /**
     * Request code for the file picker; onActivityResult only handles results that come back with
     * this code.
     */
    private static final int REQUEST_FILESELECT = 0;

    /**
     * Managed dialog ids handled by onCreateDialog. Each dialog is removed with removeDialog after
     * use, so the next showDialog builds a new one from the current field values.
     */
    private static final int DIALOG_ID_OTA_UPGRAGE = 1;
    private static final int DIALOG_ID_OTA_UPGRAGE_PROGRESS = 2;

    private String mDeviceAddress;
    private boolean mConnected = false;

    private AlertDialog mOtaUpgradeDialog;
    private ProgressDialog mUpgradeProgressDialog;
    private int appID = 0;
    /**
     * Absolute path of the chosen firmware, used to prefill the confirmation dialog; the parent
     * folder below is saved as "path" and becomes the picker's start folder next time.
     */
    private String fw_abs_path = "";
    private String fw_parent_path = "";
    /**
     * Text field inside the confirmation dialog. Its text, possibly edited by the user, is the
     * path the upgrade actually uses, not fw_abs_path.
     */
    private TextView mPatchPath_tv;

    /**
     * Static, so every instance shares it, and it is reassigned on each onCreate.
     */
    private static SharedPreferences mPrefer;
    private TextView file_path_tv;
    private Button select_file_btn;
    private Button update_btn;
    private static SharedPreferences.Editor mEditor;

    /**
     * Set from getPatchSize before the progress dialog is shown, because
     * createUpgradeProgressDialog reads it for setMax.
     */
    private int mMaxProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_activity);

        mDeviceAddress = getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS);
        mPrefer = getSharedPreferences("fw_info", MODE_PRIVATE);
        mEditor= mPrefer.edit();

        update_btn = (Button) findViewById(R.id.update);
        file_path_tv = (TextView) findViewById(R.id.file_path);
        select_file_btn = (Button) findViewById(R.id.select_file);
        // Checked by default. The upgrade looks the box up again by id when it starts and passes
        // its state to start.
        CheckBox cb_highSpeed = (CheckBox) findViewById(R.id.cb_highspeed);
        cb_highSpeed.setChecked(true);

        // On first run no "abs_path" is stored yet, so the string resource is shown instead.
        fw_abs_path = mPrefer.getString("abs_path", getResources().getString(R.string.ota_upgrade_default_path_pre));
        file_path_tv.setText(fw_abs_path);

        select_file_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UpdateActivity.this, FileSelectionActivity.class);
                // Parent folder of the last picked file, or "/sdcard/Download" before any file has
                // been picked.
                String directoryName = mPrefer.getString("path", "/sdcard/Download");
                Log.d(TAG, ">>>>> loggingDirectoryName: " + directoryName);
                intent.putExtra("initialdir", directoryName);
                intent.putExtra("ext", "bin");
                startActivityForResult(intent, REQUEST_FILESELECT);

            }
        });
        update_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Log.i(TAG, "going to update, mConnected: " + mConnected);
                // Only opens the confirmation dialog; nothing is sent until its Upgrade button is
                // pressed.
                showDialog(DIALOG_ID_OTA_UPGRAGE);
            }
        });


        final OtaUpgrader.Callback mCallback = new OtaUpgrader.Callback() {
            @Override
            public void onProgress(final int realSize, final int percent) {
                Log.d(TAG, "===@@@ realSize: " + realSize + " precent: " + percent);
                // Reaching 100 percent is only logged here; closing the dialog and reporting the
                // result happen in onFinish.
                if (100 == percent) {
                    Log.d(TAG, "@@@@!!!! update success! cancel connection.");
        
                }
                // onProgress may run off the UI thread, so the dialog is only touched inside
                // runOnUiThread. The null checks skip updates before the dialog exists or after
                // onFinish cleared it, also when that happens after the update was posted.
                if (mUpgradeProgressDialog != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mUpgradeProgressDialog != null)
                                mUpgradeProgressDialog.setProgress(realSize);
                        }
                    });
                }
            }

            @Override
            public void onFinish(final int errorCode) {
                int msgId;
                // 0: success, 10: cancelled, anything else: failure
                switch (errorCode) {
                    case 0:
                        msgId = R.string.upgrade_success;
                        break;
                    case 10:
                        msgId = R.string.upgrade_cancelled;
                        break;
                    default:
                        msgId = R.string.upgrade_failed;
                        break;
                }
                Log.d(TAG, "####@@@ onFinish: " + getResources().getString(msgId) + " cancel connection.");

                // Copied into a final local so the Runnable below can capture it.
                final int resId = msgId;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the dialog is removed, so any onProgress update still
                        // queued finds null and does nothing. Removing the dialog also means the
                        // next upgrade builds a new one with the new size.
                        mUpgradeProgressDialog = null;
                        removeDialog(DIALOG_ID_OTA_UPGRAGE_PROGRESS);
                        Toast.makeText(UpdateActivity.this, resId, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        // Created once per activity instance; the dialog buttons still check it for null before
        // using it.
        mOtaUpgrader = new OtaUpgrader(this, mDeviceAddress, mCallback);
    }

    /**
     * Safe to call from any thread because the view change is posted to the UI thread; state true
     * colours the text green, false red.
     */
    public void updateInfo(final TextView tv, final String info, final boolean state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state)
                    tv.setTextColor(getResources().getColor(R.color.green));
                else
                    tv.setTextColor(getResources().getColor(R.color.red));

                tv.setText(info);
            }
        });
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Log.d(TAG, "====!!!! onCreateDialog");
        Dialog dialog = null;
        // An unknown id falls through and returns null.
        switch (id) {
            case DIALOG_ID_OTA_UPGRAGE:
                mOtaUpgradeDialog = createOtaUpgradeDialog();
                dialog = mOtaUpgradeDialog;
                break;
            case DIALOG_ID_OTA_UPGRAGE_PROGRESS:
                mUpgradeProgressDialog = createUpgradeProgressDialog();
                dialog = mUpgradeProgressDialog;
                break;
        }
        return dialog;
    }
    /**
     * Scans from the last character to the first and stops at the first non-digit. An empty string
     * returns true because the loop body never runs.
     */
    public boolean isNumeric(String str){
        int i = str.length();
        while(--i >= 0){
            if(!Character.isDigit(str.charAt(i))){
                return false;
            }
        }
        return true;
    }
    /**
     * Returns the number between the last '/' and the first '_' in the path, else 0. Example:
     * "/sdcard/12_fw.bin" gives pos1 7 and pos2 10, so the result is 12. For "/my_dir/fw.bin" pos2
     * is 3, which is before the slash, so the result is 0.
     */
    private int getAppId(String filename){
        int appID = 0;
        int pos1,pos2;
        pos1 = filename.lastIndexOf("/");
        pos2 = filename.indexOf("_");
        String appid_str = "";
        System.out.println("pos1: " + pos1 + " pos2: " + pos2);
        // At least one character must lie between the slash and the underscore, which also rules
        // out an underscore that comes before the last slash.
        if(pos2 > (pos1 + 1)) {
            appid_str = filename.substring(pos1 + 1, pos2);
            if(isNumeric(appid_str)){
                appID = Integer.parseInt(appid_str);
            }
        }
        System.out.println(appid_str);
        return appID;
    }

    private AlertDialog createOtaUpgradeDialog() {
        Log.d(TAG, "====!!! createOtaUpgradeDialog");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.ota_upgrade_dialog_title)
                .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
            public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "=== createOtaUpgradeDialog mOtaUpgrader: " + mOtaUpgrader);
                // The confirmation dialog is removed first, so reopening it later builds a new one
                // that shows the current path.
                removeDialog(DIALOG_ID_OTA_UPGRAGE);
                if (mOtaUpgrader != null) {
                    String patchPath = mPatchPath_tv.getText().toString();
                    Log.d(TAG, "=== patchPath: " + patchPath);

                    // If the file is missing, the user gets a toast, the Update button is enabled
                    // again, and the method returns before the progress dialog would be shown.
                    if(new File(patchPath).exists() == false){
                        String errorMsg = patchPath + " isn't exist, load ota file failed.";
                        Log.d(TAG, errorMsg);
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        update_btn.setEnabled(true);
                        return ;
                    }
                    mOtaUpgrader.setPatchFilePath(patchPath);

                    // Must come before showDialog below, since the progress dialog reads
                    // mMaxProgress for its maximum.
                    mMaxProgress = mOtaUpgrader.getPatchSize();
                    Log.d(TAG, "=== mMaxProgress: " + mMaxProgress);
                    CheckBox cb = (CheckBox) findViewById(R.id.cb_highspeed);
                    mOtaUpgrader.start(cb.isChecked());

                }
                // Shown after start, so progress reported before the dialog exists is dropped by
                // the null checks in onProgress.
                showDialog(DIALOG_ID_OTA_UPGRAGE_PROGRESS);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling before any upgrade starts only enables the button again, shows a
                // toast and discards the dialog.
                update_btn.setEnabled(true);
                Toast.makeText(UpdateActivity.this, R.string.upgrade_cancelled, Toast.LENGTH_SHORT).show();
                removeDialog(DIALOG_ID_OTA_UPGRAGE);
                }
            });

        View v = getLayoutInflater().inflate(R.layout.ota_upgrade_dialog, null);
        alertDialogBuilder.setView(v);
        mPatchPath_tv = (TextView) v.findViewById(R.id.patch_path_editor);
        Log.d(TAG, "createOtaUpgradeDialog: fw_abs_path: " + fw_abs_path);
        // Filled each time the dialog is built, so it reflects the latest file picked.
        mPatchPath_tv.setText(fw_abs_path);
        // The back key cannot close the dialog, so the user has to choose Upgrade or Cancel.
        alertDialogBuilder.setCancelable(false);

        return alertDialogBuilder.create();
    }

    private ProgressDialog createUpgradeProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.ota_upgrade_progress_dialog_title);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The maximum is the patch size, in the same units as the realSize passed to setProgress.
        // For example, a size of 20000 with realSize 5000 shows the bar a quarter full.
        progressDialog.setMax(mMaxProgress);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "===### createUpgradeProgressDialog BUTTON_NEGATIVE");
                // Cancelling during the upgrade enables the Update button again and asks the
                // upgrader to stop.
                update_btn.setEnabled(true);
                if (mOtaUpgrader != null) {
                    mOtaUpgrader.stop();
                }
            }
        });
        return progressDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gatt_services, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only the action bar home item is handled here; it closes the activity, and every other
        // item goes to the superclass.
        if (itemId == android.R.id.home) {
            Log.d(TAG, "=== onOptionsItemSelected actionbar is pressed.");
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // see which of our activities is returning a result
        switch (requestCode) {
            case REQUEST_FILESELECT:

                // if the file selection finished successfully
                if (resultCode == RESULT_OK) {

                    // get the extras Bundle
                    Bundle extras = data.getExtras();
                    // if we have extras then process the "file" item
                    if (extras != null) {
                        // The picker returns the chosen File as a Serializable extra under the key
                        // "file".
                        File result = (File) extras.getSerializable("file");
                        fw_abs_path = result.getAbsolutePath();
                        fw_parent_path = result.getParent();

                        file_path_tv.setText(fw_abs_path);
                        mEditor.putString("abs_path", fw_abs_path);
                        mEditor.putString("path", fw_parent_path);
                        // commit writes the values synchronously, so the new path and folder are
                        // saved before this method returns.
                        mEditor.commit();
                        Log.d(TAG, "fw_abs_path: " + fw_abs_path + " path: " + fw_parent_path);
                    }
                }
                break;
        }
    }
}
