/*
 * Checks an HTTP update server for a different build of this app, then downloads it and hands it
 * to the system installer. checkAppVer records the installed versionName, shows a spinner with an
 * 8-second timeout posted on the shared Handler, and starts CheckVersionTask, which reads the
 * remote version string from a JSON file. On the UI thread the result replaces the spinner with a
 * dialog comparing both strings; only when they differ is there an OK button, which starts
 * DownloadApkTask. DownloadApkTask streams the APK to a fixed file on external storage, shows a
 * cancelable percentage dialog, keeps the file only if its package name and signer set match the
 * installed app, and then launches an install intent for it.
 */
package com.ralrirex.connectedmesh.profiledemo.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrirex.connectedmesh.profiledemo.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppUpdate {

	private static String TAG = "AppUpdate";
	
    /**
     * Base URL, taken from the JVM system property when it is set and otherwise from the default;
     * it must end with "/" because file names are appended to it directly.
     */
    private final String UPDATE_SERVER = System.getProperty("connectedmesh.update.server", "http://www.update-server.example/");
    /**
     * Appended to the server URL to form the download address that the OK button passes to
     * DownloadApkTask.
     */
    private static final String UPDATE_APKNAME = "Connected_mesh_To_Server.apk";
    /**
     * Must hold a JSON array whose first object has a "pl_connected_mesh" string field.
     */
    private static final String UPDATE_VERJSON = "pl_connected_mesh.json";
    
    /**
     * Local name of the download; the write, the signer check and the install intent all rebuild
     * the path from apkPath plus this name, so all three must agree.
     */
    private static final String UPDATE_SAVENAME = "Connected_mesh_To_Server.apk";
	
    /**
     * Ends with "/" and is created on demand by DownloadApkTask.mkdirs before the file is written.
     */
    private String apkPath = Environment.getExternalStorageDirectory().getPath() + "/ralrirex/";
    
    private Context mContext;
    /**
     * Static but assigned in the constructor, so every instance uses the handler passed to the
     * most recently constructed AppUpdate; it carries the spinner timeout.
     */
    private static Handler mHandler;
    /**
     * Filled by checkAppVer on the UI thread before the check task starts, and read in
     * onPostExecute.
     */
    private String local_verInfo = "";
    /**
     * Written by getServerVerCode on the background thread and read in onPostExecute; it stays
     * empty, or keeps an earlier value, if the JSON array is empty.
     */
    private String remote_verInfo = "";
    private ProgressDialog progressDialog = null;
    
    
	public AppUpdate (Context context, Handler handler) {
		this.mContext = context;
		this.mHandler = handler;
    }

	/**
	 * Returns this package's versionName, or null when the package lookup throws; versionCode is
	 * only logged.
	 */
	private  String  getAppVersionName(Context mContext) { 
	    PackageManager manager = mContext.getPackageManager(); 
	    
	    PackageInfo info = null; 
	    
	    String app_version_name = null; 
	    
	    int version_code = 0;
	    
	    // Get the package name based on current's app context.
	    String pkgName = mContext.getPackageName();
	    
	    try { 
	        info = manager.getPackageInfo(pkgName, 0); 
	        
	        app_version_name = info.versionName; 
	        
	        version_code = info.versionCode;
	        
	        Log.w(TAG,"ver code: "+version_code+" app name: "+app_version_name);
	    } catch (PackageManager.NameNotFoundException e) { 
	        e.printStackTrace();
	    } 
	    
	    
	    Log.w(TAG,"getAPPVersionCodeFromAPP: "+app_version_name);
	    return app_version_name;
	} 

	/**
	 * True only when the archive parses, carries at least one signature, declares the same package
	 * name as the running app, and its signature set equals the installed app's set. Sets ignore
	 * order and duplicates, so an archive signed with {A} matches an installed {A}, while {A, B}
	 * against {A} does not. GET_SIGNATURES is required, because without it the signatures fields
	 * are not filled. Any lookup failure returns false.
	 */
	private boolean hasSameSigner(File apkFile) {
	    PackageManager manager = mContext.getPackageManager();
	    String pkgName = mContext.getPackageName();
	    PackageInfo archive = manager.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
	    if (archive == null || archive.signatures == null || archive.signatures.length == 0
	            || !pkgName.equals(archive.packageName)) {
	        return false;
	    }
	    try {
	        PackageInfo installed = manager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
	        if (installed.signatures == null || installed.signatures.length == 0) {
	            return false;
	        }
	        Set<Signature> expected = new HashSet<Signature>(Arrays.asList(installed.signatures));
	        Set<Signature> actual = new HashSet<Signature>(Arrays.asList(archive.signatures));
	        return expected.equals(actual);
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	        return false;
	    }
	}

	/**
	 * Fires 8 s after initProgressDlg unless dismissProgressDlg removes it first; it only closes
	 * the spinner, and the check task still reports its result later.
	 */
	private Runnable progressOverRunnale=new Runnable(){

        @Override
        public void run() {
            Log.w(TAG, "Get apk version progress failed.");
            dismissProgressDlg();
        }
        
    };
    
    private void initProgressDlg() {
        // Clearing any pending timeout first keeps repeated checks from stacking several timeouts.
        mHandler.removeCallbacks(progressOverRunnale);
        long timeout_max = 8000;
        mHandler.postDelayed(progressOverRunnale,timeout_max);
        
        showProgressDlg();
    }
    
    private void showProgressDlg() {
        progressDialog = new ProgressDialog(mContext,R.style.progressDialog);
        progressDialog.setMessage(mContext.getResources().getString(R.string.get_apk_doing));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    
    /**
     * Reached from both the timeout and onPostExecute; removing the callback stops a late timeout,
     * and the isShowing guard makes a second call harmless.
     */
    private void dismissProgressDlg() {
        mHandler.removeCallbacks(progressOverRunnale);
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    
    /**
     * Must run on the UI thread, because it creates dialogs and calls AsyncTask.execute.
     */
    public void checkAppVer() {
    	this.local_verInfo = getAppVersionName(this.mContext);

        initProgressDlg();
        
        new CheckVersionTask().execute(UPDATE_SERVER+UPDATE_APKNAME);
        
        
    }
    
    /**
     * Runs on the background thread. It returns false on any network, parse or missing-key
     * exception, and true otherwise, including for an empty array. Example: a body of
     * [{"pl_connected_mesh":"1.2"}] sets remote_verInfo to "1.2".
     */
    private boolean getServerVerCode() {
        try {
            String verjson = getContent(UPDATE_SERVER + UPDATE_VERJSON);    
            Log.w(TAG, "server version info: "+verjson);
            JSONArray array = new JSONArray(verjson);    
            if (array.length() > 0) {    
                JSONObject obj = array.getJSONObject(0);    
                try {    
                    this.remote_verInfo = obj.getString("pl_connected_mesh");
                } catch (Exception e) {    
                    return false;
                }    
            }    
        } catch (Exception e) {    
	    Log.e(TAG, "e: " + e.getMessage());
            return false;    
        }   
	
        return true;	
    }

    /**
     * Uses a 3 s connect timeout and a 5 s read timeout, and lets exceptions reach the caller. It
     * returns "" when the response has no entity; otherwise it returns every line with a "\n"
     * appended, so the text always ends with a newline.
     */
    public String getContent(String url) throws Exception {    
        StringBuilder builder = new StringBuilder();    
        HttpClient client = new DefaultHttpClient();
        HttpParams mHttpParams = client.getParams();
        HttpConnectionParams.setConnectionTimeout(mHttpParams, 3000);
        HttpConnectionParams.setSoTimeout(mHttpParams, 5000);

        HttpGet myget = new HttpGet(url);  
        HttpResponse response = client.execute(myget);
        
        final HttpEntity entity = response.getEntity();
        if ( entity == null ) {    
            return builder.toString();    
        }    
    
        // The body is decoded as UTF-8 whatever the response headers say, through an 8 KiB buffer.
        BufferedReader reader = new BufferedReader(new InputStreamReader(    
            entity.getContent(), "UTF-8"), 8 * 1024);    
        String line = null;    
        while ( (line = reader.readLine()) != null ) {    
            builder.append(line + "\n");    
        }    
    
        if (reader != null) {    
            reader.close();    
        }    
    
        return builder.toString();    
    }

    
    /*
     * Subthread 1 
     * check apk version from server.
     */
    class CheckVersionTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            Log.w(TAG, "MyAsyncTask1 doInBackground enter");

            return getServerVerCode();
        }

        @Override
        protected void onPostExecute(Boolean sccuess) {
        	Log.w(TAG,"MyAsyncTask1 onPostExecute: "+sccuess+" remote: "+remote_verInfo +" local: "+ 
                    local_verInfo);
            dismissProgressDlg();
            if(sccuess){
                boolean needUpdate = !local_verInfo.equals(remote_verInfo);

                View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_update,null);
                TextView tv = (TextView)layout.findViewById(R.id.tv_prename);
                // Shown as "local-->remote", for example "1.1-->1.2".
                tv.setText(local_verInfo+"-->"+remote_verInfo);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                if (needUpdate) {    
                    builder.setMessage(mContext.getResources().getString(R.string.update_tip_apk)).setView(layout);    
                } else {
                	builder.setMessage(mContext.getResources().getString(R.string.lastest_tip_apk)).setView(layout);
                }    
                builder.setTitle(mContext.getResources().getString(R.string.msg_tip));
                builder.setCancelable(false);
                // Only a differing version gets an OK button; Cancel is always added.
                if (needUpdate) {
                	builder.setPositiveButton(mContext.getResources().getString(R.string.msg_ok),    
                            new DialogInterface.OnClickListener() {    
                                public void onClick(DialogInterface dialog, int which) {    
                                    dialog.dismiss();    
                                    //and then download the apk from the server
                                    new DownloadApkTask().execute(UPDATE_SERVER + UPDATE_APKNAME);
                                    Log.w(TAG, "start to update apk...");
                                }    
                            });
                }
                builder.setNegativeButton(mContext.getResources().getString(R.string.msg_cancel),    
                        new DialogInterface.OnClickListener() {    
                            public void onClick(DialogInterface dialog, int which) {    
                                dialog.dismiss();    
                            }    
                        }).show();
            } else {
            	Log.w(TAG, "Get apk version from server failed.");
            	Toast.makeText(mContext,mContext.getResources().getString(R.string.get_apk_ver_failed), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
        	Log.w(TAG, "MyAsyncTask1 onPreExecute");
        }

        @Override
        protected void onCancelled() {
            Log.w(TAG, "MyAsyncTask1 onCancelled");
        }	
    }	
    
	class DownloadApkTask extends AsyncTask<String, Integer, Integer> {

	    ProgressDialog dialog;
        /**
         * Volatile because the Cancel button clears it on the UI thread while the download loop
         * reads it on the background thread; onPreExecute sets it before the loop starts.
         */
        private volatile boolean downFlag = false;
        private int DOWNLOAD_OK     = 1;
        private int DOWNLOAD_FAILED = 2;
        private int DOWNLOAD_CANCEL = 3;

        public void mkdirs(String dirPath) {
            File standardFileDir = new File(dirPath);
            if (!standardFileDir.exists()) {
                standardFileDir.mkdirs();
            }
        }

	    @Override
	    protected Integer doInBackground(String... params) {
            Log.w(TAG, "MyAsyncTask2 doInBackground enter");
		    // Starts as FAILED, so every exception path and the early size return report failure.
		    int res = DOWNLOAD_FAILED;
		    HttpClient client = new DefaultHttpClient();    
		    // The same timeouts as getContent, so a stalled download fails instead of hanging.
		    HttpConnectionParams.setConnectionTimeout(client.getParams(), 3000);
		    HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
		    HttpGet get = new HttpGet(params[0]);
		    long length = 0;    
		    int percent = 0;    
		    int process = 0;  
		    FileOutputStream fileOutputStream = null;
		
		    try {    
		        HttpResponse httpresponse = client.execute(get);    
		        HttpEntity entity = httpresponse.getEntity();  
		        length = entity.getContentLength(); 
                Log.w(TAG, "MyAsyncTask2 apk size: "+length);
		        // Any response shorter than 100000 bytes is refused, and so is an unknown length
		        // of -1, so a response without a Content-Length header never downloads. This also
		        // guarantees length > 0 for the percent division below.
		        if (length < 100000) {
                    Log.w(TAG, "!!!@@!!! get apk failed");
		        	//get apk failed
		        	return res; //download failed
		        }
		        InputStream is = entity.getContent();    
		        if (is != null) {    
		            mkdirs(apkPath);
		            File file = new File(apkPath, UPDATE_SAVENAME);    
		            fileOutputStream = new FileOutputStream(file);    
		            byte[] buf = new byte[1024];    
		            int ch = -1;    
		            // The flag is checked before each 1 KiB read, so Cancel stops the download
		            // within one buffer.
		            while (downFlag ) { 
		                ch = is.read(buf);    
		                if (ch == -1)    
		                    break;    
		                fileOutputStream.write(buf, 0, ch);    
		                process += ch; 
		                
		                //only publish when the percentage changes
		                if (percent != (int)(process * 100L / length) ){    
		                    percent = (int)(process * 100L / length);
		                    //update process to dialog    
		                    publishProgress(percent);    
		                }       
		            }

		            // Reaching this point with the flag still set means the loop ended at end of
		            // stream.
		            if (downFlag ) {
		                res = DOWNLOAD_OK;
		            } else {
		                res = DOWNLOAD_CANCEL;
		            }
		            is.close();
		        }    
		        // The file is closed before the signer check so the archive parser reads the
		        // complete file; the second close in finally has no effect on an already closed
		        // stream.
		        if (fileOutputStream != null) {    
		            fileOutputStream.flush();    
		            fileOutputStream.close();    
		        }    
		        // On a signature mismatch the file is deleted and the result becomes FAILED, so no
		        // install is started.
		        if (res == DOWNLOAD_OK) {
		            File apkFile = new File(apkPath, UPDATE_SAVENAME);
		            if (!hasSameSigner(apkFile)) {
		                Log.w(TAG, "downloaded apk signature does not match");
		                apkFile.delete();
		                res = DOWNLOAD_FAILED;
		            }
		        }
		    } catch (ClientProtocolException e) {
                Log.w(TAG, "##### ClientProtocolException");
                e.printStackTrace();    
            } catch (IOException e) {
                Log.w(TAG, "##### IOException");
                e.printStackTrace();    
            } finally {
                // A failed read or write leaves neither the file nor the connection open.
                try {
                    if (fileOutputStream != null) fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The finally block also runs on the early size return, so the connection is
                // released on every path.
                client.getConnectionManager().shutdown();
            }
            Log.w(TAG, "MyAsyncTask2 doInBackground over");
		    return res;    
	    }    
	
	    @Override    
	    protected void onProgressUpdate(Integer... values) {
            Log.w(TAG, "MyAsyncTask2 progress: "+values[0]);
	        // dialog is created in onPreExecute, so it is set before any progress arrives.
	        dialog.setProgress(values[0]);    
	    }    

	    @Override    
	    protected void onPostExecute(Integer result) {    
            Log.w(TAG, "MyAsyncTask2 onPostExecute result: "+result);
	        dialog.dismiss();
	        if (DOWNLOAD_OK == result) {    
	            Intent intent = new Intent(Intent.ACTION_VIEW);    
	            //if use context at here, must add Flag.
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri contentUri = FileProvider.getUriForFile(mContext,
                            "com.jiecang.app.android.connectedmesh.fileprovider",
                            new File(apkPath, UPDATE_SAVENAME));
                    Log.w(TAG, "contentUri: " + contentUri);
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                } else {
                    intent.setDataAndType(Uri.fromFile(new File(apkPath,UPDATE_SAVENAME)),"application/vnd.android.package-archive");
                }
	            mContext.startActivity(intent); 
	        } else if( DOWNLOAD_FAILED == result) {
                //get apk failed
                Toast.makeText(mContext,mContext.getResources().getString(R.string.download_apk_failed),Toast.LENGTH_LONG).show();
            }
	        
	    }

	    @Override
	    protected void onPreExecute() {
            Log.w(TAG, "MyAsyncTask2 onPreExecute");
	        //progress dialog    
	        downFlag = true;
	        createUpgradeProgressDialog();
	    }

	    @Override
	    protected void onCancelled() {
            Log.w(TAG, "MyAsyncTask2 onCancelled");
	    }

        
        /**
         * The maximum of 100 matches the percent values published by the download loop. The dialog
         * is not cancelable by back or outside taps, and its Cancel button only clears downFlag;
         * the task then ends as CANCEL.
         */
        private void createUpgradeProgressDialog() {
            dialog = new ProgressDialog(mContext);
            dialog.setTitle(R.string.ota_upgrade_progress_dialog_title);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(100);
            dialog.setProgress(0);
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @SuppressWarnings("deprecation")
                        public void onClick(DialogInterface dialog, int id) {
                            Log.w(TAG, "===### createUpgradeProgressDialog BUTTON_NEGATIVE");
                            downFlag = false;
                        }
                    });

            dialog.show();
        }

	}


}
