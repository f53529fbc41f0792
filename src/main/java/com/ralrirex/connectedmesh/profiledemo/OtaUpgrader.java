package com.ralrirex.connectedmesh.profiledemo;

import android.content.Context;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Net OTA: sends a patch file to every node over the mesh broadcast, in a background thread.
 * A 0xFC command frame {1, size (4 bytes, little-endian)} starts the upgrade, 0xFD data frames
 * carry the file in DATA_BLOCK_SIZE blocks, each behind its block number seq_num (2 bytes,
 * little-endian), and a 0xFC frame {2} ends it. A node that misses a block asks for it again on
 * channel -5: the main screens then set seq_num and mOffset to that block and retransmit_wait to 1,
 * and the sending goes on from there.
 */
public class OtaUpgrader {
    private final static String TAG = "OtaUpgrader";

    public static final int DATA_BLOCK_SIZE = 16;

    public static short pre_retransmit_seq = 0;
    public static volatile short seq_num = 0;
    public static volatile int mOffset = 0;
    public static volatile int retransmit_wait = 0;

    public interface Callback {
        // realSize is the count of bytes sent, on the scale of getPatchSize()
        void onProgress(int realSize, int percent);

        // 0: success, 10: cancelled, anything else: failure
        void onFinish(int errorCode);
    }

    private String mAddress;
    private Callback mCallback;
    private String mPatchFilePath;
    private volatile boolean mStopped = false;

    public OtaUpgrader(Context context, String address, Callback callback) {
        mAddress = address;
        mCallback = callback;
    }

    public void setPatchFilePath(String path) {
        mPatchFilePath = path;
    }

    public int getPatchSize() {
        return (int) new File(mPatchFilePath).length();
    }

    /**
     * highSpeed sends a block every 50 ms, otherwise every 200 ms.
     */
    public void start(final boolean highSpeed) {
        mStopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                upgrade(highSpeed ? 50 : 200);
            }
        }).start();
    }

    public void stop() {
        mStopped = true;
    }

    private void upgrade(int interval) {
        byte[] patch;
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(mPatchFilePath));
            patch = new byte[getPatchSize()];
            in.readFully(patch);
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "read " + mPatchFilePath + " failed", e);
            mCallback.onFinish(1);
            return;
        }
        int size = patch.length;
        Log.d(TAG, "ota " + mAddress + " size " + size);

        seq_num = 0;
        mOffset = 0;
        retransmit_wait = 0;
        byte[] cmd = {1, (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)};
        // false when the mesh is not joined
        if (!MeshService.getInstance().API_CMD_ota_cmd(cmd)) {
            mCallback.onFinish(1);
            return;
        }

        int offset = 0;
        short seq = 0;
        while (offset < size) {
            if (mStopped) {
                mCallback.onFinish(10);
                return;
            }
            // A resend request sets seq_num and mOffset before retransmit_wait, and only this
            // side clears it, so a request is never lost: sending goes on from its block.
            if (retransmit_wait != 0) {
                retransmit_wait = 0;
                seq = seq_num;
                offset = mOffset;
            }
            int len = Math.min(DATA_BLOCK_SIZE, size - offset);
            byte[] block = new byte[len + 2];
            block[0] = (byte) seq;
            block[1] = (byte) (seq >> 8);
            System.arraycopy(patch, offset, block, 2, len);
            if (!MeshService.getInstance().API_CMD_ota_data(block)) {
                mCallback.onFinish(1);
                return;
            }
            offset += len;
            seq++;
            mCallback.onProgress(offset, (int) ((long) offset * 100 / size));
            Util.sleep(interval);
        }

        MeshService.getInstance().API_CMD_ota_cmd(new byte[]{2});
        mCallback.onFinish(0);
    }
}
