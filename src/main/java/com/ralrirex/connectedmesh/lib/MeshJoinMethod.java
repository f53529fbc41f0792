/*
 * Decides by trial whether this phone should join the mesh as peripheral or central, and keeps the
 * answer in SharedPreferences. A detection run arms startRunnable, which starts a peripheral join
 * and arms checkRunnable as a timeout. connectionChange and pingReceived move the check from
 * waiting for a connection to waiting for a ping, and checkResult either finishes or retries. One
 * success picks peripheral, and three failures pick central. init must run first, because without
 * it the result is not persisted. All timers share one Handler, so the callbacks run on that
 * Handler's thread.
 */
package com.ralrirex.connectedmesh.lib;

import android.content.SharedPreferences;
import android.os.Handler;

import com.ralrirex.connectedmesh.lib.util.PlLog;

public class MeshJoinMethod {
    private static final String TAG = "MeshJoinMethod";

    // join method
    public static final int JOIN_METHOD_INIT = 0;
    public static final int JOIN_METHOD_PERIPHERAL = 1;
    public static final int JOIN_METHOD_CENTRAL = 2;

    /**
     * Holds the last decided method, loaded in init and updated by save_result. It stays
     * JOIN_METHOD_INIT until one of these runs.
     */
    public static int join_method = JOIN_METHOD_INIT;

    // check progress
    public static final int JOIN_DETECT_ASK = 0;
    public static final int JOIN_DETECT_PROGRESS = 1;
    public static final int JOIN_DETECT_OK = 2;
    public static final int JOIN_DETECT_FAIL = 3;

    public static final int JOIN_CHECK_TYPE_INIT = 0;
    public static final int JOIN_CHECK_TYPE_CONNECTION = 1;
    public static final int JOIN_CHECK_TYPE_NO_ADV = 2;

    public static final int JOIN_CHECKRETRY_MAX_TIMES = 3;

    private static MeshJoinMethod instance = new MeshJoinMethod();
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates it. Here that is the
     * thread that first loads this class, because the instance is static.
     */
    Handler mHandler = new Handler();
    private int joinCheckType = JOIN_CHECK_TYPE_INIT; //0:init 1:connection change 2:no adv change
    private int okCount = 0;
    private int failCount = 0;
    private int initFailCount = 0;
    private boolean checking = false;
    /**
     * Set by pingReceived and cleared on entry to the no-adv phase, so only a ping that arrives
     * after the connection counts.
     */
    private boolean pingSeen = false;

    public static MeshJoinMethod getInstance() {
        return instance;
    }

    public void init(SharedPreferences prefs) {
        this.prefsEditor = prefs.edit();
        this.prefs = prefs;
        // The key must match the one written in save_result, or a saved choice will not be read
        // back.
        join_method = this.prefs.getInt("mesh_join_method", JOIN_METHOD_INIT);
        PlLog.e(TAG, "MeshJoinMethod init  join_method " + join_method);
        joinCheckType = JOIN_CHECK_TYPE_INIT;
        checking = false;
    }

    /**
     * timeout is a delay in milliseconds before the first attempt. Counters are reset, and any
     * pending start is cancelled so repeated calls do not stack attempts.
     */
    public void joinMeshMethodDetectStart(int timeout) {
            okCount = 0;
            failCount = 0;
            initFailCount = 0;

            mHandler.removeCallbacks(startRunnable);
            mHandler.postDelayed(startRunnable, timeout);
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onJoinMethodAutoSelect(JOIN_DETECT_PROGRESS, 5);
            }
    }

    public int getJoinCheckType() {
        return joinCheckType;
    }

    private Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            checking = true;
            joinCheckType = JOIN_CHECK_TYPE_CONNECTION;
            mHandler.removeCallbacks(checkRunnable);
            // Opens an 8-second window for a connection. If checkRunnable fires while the type is
            // still CONNECTION, the attempt fails.
            mHandler.postDelayed(checkRunnable, 8000);

            // Set before API_peripheral_join_mesh so the service sees it during this join.
            MeshService.peripheral_stop_adv_after_welcome = true;
            PlLog.e(TAG, "runableJoinStart  " + joinCheckType);
            MeshService.getInstance().API_peripheral_join_mesh();
        }
    };

    public void pingReceived() {
        PlLog.d(TAG, "pingReceived");
        pingSeen = true;
    }

    public void connectionChange(boolean connected) {
        // Events outside a running attempt, including the gap while a retry is pending, are
        // ignored.
        if (!checking) {
            PlLog.e(TAG, "connection_change no_checking ret");
            return;
        }
        if (connected && JOIN_CHECK_TYPE_CONNECTION == joinCheckType) {
            PlLog.e(TAG, "check noadv");
            pingSeen = false;
            joinCheckType = JOIN_CHECK_TYPE_NO_ADV;
            mHandler.removeCallbacks(checkRunnable);
            // Restarts the timeout at 5 seconds for the ping phase. When it fires, the attempt
            // succeeds only if pingSeen is true.
            mHandler.postDelayed(checkRunnable, 5000);
        } else if (!connected && JOIN_CHECK_TYPE_NO_ADV == joinCheckType) {
            PlLog.e(TAG, "check noadv fail");
            checkResult(false);
        } else {
            PlLog.e(TAG, "connection_change ignore, " + connected + ", " + joinCheckType);
        }
    }

    Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            if (JOIN_CHECK_TYPE_CONNECTION == joinCheckType) {
                checkResult(false);
            } else if (JOIN_CHECK_TYPE_NO_ADV == joinCheckType) {
                if (pingSeen) {
                    checkResult(true);
                } else {
                    PlLog.e(TAG, "noPing received fail");
                    checkResult(false);
                }
            }
        }
    };

    /**
     * Traces: fail, fail, ok gives okCount 1, so it finishes with peripheral. Three fails give a
     * total of 3, so it finishes and checkFinish saves central.
     */
    public void checkResult(boolean result) {
        PlLog.e(TAG, result + ", checkResult,  " + getJoinCheckType());

        if (result) {
            okCount++;
            // on success the check finishes right away
        } else {
            if (JOIN_CHECK_TYPE_CONNECTION == joinCheckType) {
                // initFailCount counts failures where no connection was made; it is only logged.
                initFailCount++;
            }
            failCount++;
        }

        if (okCount > 0) {
            checkFinish();
        } else if ((okCount + failCount) >= JOIN_CHECKRETRY_MAX_TIMES) {
            checkFinish();
        } else {
            checkRetry(result);
        }
    }

    /**
     * The progress reported after the first failure is 5 + 1*30 = 35, and after the second it is
     * 65.
     */
    public void checkRetry(boolean result) {
        PlLog.e(TAG, joinCheckType + ", stop adv checkRetry, ok:" + okCount + ", fail:" + failCount);
        if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onJoinMethodAutoSelect(JOIN_DETECT_PROGRESS, 5 + (okCount + failCount) * 30);
        }

        mHandler.removeCallbacks(checkRunnable);
        mHandler.removeCallbacks(startRunnable);
        // checking stays false until startRunnable runs again, so connectionChange ignores events
        // during the delay.
        checking = false;

        if (result) {
            MeshService.getInstance().API_exit_mesh();
            // After a success, the device leaves the mesh and waits 3 seconds before rejoining. A
            // failure retries after 100 ms.
            mHandler.postDelayed(startRunnable, 3000);
        } else {
            mHandler.postDelayed(startRunnable, 100);
        }
    }

    public void checkFinish() {
        mHandler.removeCallbacks(checkRunnable);
        mHandler.removeCallbacks(startRunnable);
        checking = false;
        if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onJoinMethodAutoSelect(JOIN_DETECT_PROGRESS, 100);
        }
        PlLog.e(TAG, joinCheckType + ", stop adv checkFinish, ok:" + okCount + ", fail:" + failCount);

        if (okCount > 0) {
            save_result(true);
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onJoinMethodAutoSelect(JOIN_DETECT_OK, 0);
            }
        } else if ((okCount + failCount) == JOIN_CHECKRETRY_MAX_TIMES) {
            if (okCount == JOIN_CHECKRETRY_MAX_TIMES) {
                PlLog.e(TAG, "adv check finish success " + okCount + ", " + failCount + ", " + initFailCount);
                save_result(true);
                if (MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onJoinMethodAutoSelect(JOIN_DETECT_OK, 0);
                }
            } else {
                PlLog.e(TAG, "adv check finish fail " + okCount + ", " + failCount + ", " + initFailCount);

                // With no successes and 3 attempts, failCount is 3 here, which selects central and
                // reports the fail count.
                if (JOIN_CHECKRETRY_MAX_TIMES == failCount) {
                    save_result(false);
                    if (MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onJoinMethodAutoSelect(JOIN_DETECT_FAIL, failCount);
                    }
                } else {
                    save_result(true);
                    if (MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onJoinMethodAutoSelect(JOIN_DETECT_OK, 0);
                    }
                }
            }
        }

        joinCheckType = JOIN_CHECK_TYPE_INIT;
        checking = false;
    }

    private void save_result(boolean use_peripheral) {
        if (use_peripheral) {
            join_method = JOIN_METHOD_PERIPHERAL;
        } else {
            join_method = JOIN_METHOD_CENTRAL;
        }

        if (prefsEditor != null) {
            prefsEditor.putInt("mesh_join_method", join_method);
            // commit writes synchronously on the calling thread and returns only after the write.
            prefsEditor.commit();
        }
    }
}
