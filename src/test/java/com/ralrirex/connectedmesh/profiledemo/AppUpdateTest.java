/*
 * Runs the App Update menu item end to end against UpdateServer, whose url() goes into the system
 * property connectedmesh.update.server. setUp builds once, with aapt, keytool and jarsigner, an
 * APK of this package at versionName 2.0 signed with key a, plus the certificate of key b. Each
 * test records an installed signer, starts the app from its launcher and picks the menu item. It
 * then checks the version dialog, the download's progress dialog, the saved file, the toast and
 * the install intent. until() runs the main looper while the AsyncTasks work on their own threads.
 */
package com.ralrirex.connectedmesh.profiledemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralrirex.connectedmesh.start.AppHost;
import com.ralrirex.connectedmesh.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /** Made once: this app's package at versionName 2.0, padded past 100000 bytes, signed with key a. */
    private static File apk;
    /** Certificates of key a (the APK's signer) and of another key b. */
    private static byte[] certA, certB;
    private Application app;
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // apk is static, so the build runs only for the first test in this JVM; later tests reuse
        // the file and both certificates.
        if (apk == null) {
            File dir = Files.createTempDirectory("apk").toFile();
            new File(dir, "assets").mkdir();
            // 100000 random bytes in assets keep the APK above 100000 bytes; a 99999-byte body
            // fails in bodyUnder100000BytesFails.
            byte[] pad = new byte[100000];
            new Random().nextBytes(pad);
            Files.write(new File(dir, "assets/pad").toPath(), pad);
            Files.write(new File(dir, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"" + app.getPackageName() + "\" android:versionName=\"2.0\" />").getBytes());
            String bin = System.getProperty("java.home") + "/bin/";
            // aapt packs the manifest and assets into app.apk; run asserts exit code 0, so a
            // missing tool fails setUp.
            run(dir, "aapt", "package", "-M", "AndroidManifest.xml", "-A", "assets", "-I",
                    "/usr/share/android-framework-res/framework-res.apk", "-F", "app.apk");
            // Two RSA keys in one keystore: a signs the APK, b only supplies a second certificate.
            for (String alias : new String[]{"a", "b"}) {
                run(dir, bin + "keytool", "-genkeypair", "-keystore", "ks", "-storepass", "secret", "-alias", alias,
                        "-keyalg", "RSA", "-dname", "CN=" + alias, "-validity", "1000");
            }
            run(dir, bin + "jarsigner", "-keystore", "ks", "-storepass", "secret", "app.apk", "a");
            // The certificates are read back in encoded form, the bytes a Signature is built from.
            KeyStore ks = KeyStore.getInstance(new File(dir, "ks"), "secret".toCharArray());
            certA = ks.getCertificate("a").getEncoded();
            certB = ks.getCertificate("b").getEncoded();
            apk = new File(dir, "app.apk");
        }
    }

    private static void run(File dir, String... command) throws Exception {
        // Runs the command in dir with the test's own standard streams and fails unless it exits
        // with 0.
        assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
    }

    @After
    public void tearDown() {
        server.stop();
        // The property is cleared so the next test's checkFromStart sets its own URL.
        System.clearProperty("connectedmesh.update.server");
    }

    /** Records the installed app's signer as Android does at install, starts the app and picks App Update. */
    private void checkFromStart(byte[] installedCert) throws Exception {
        System.setProperty("connectedmesh.update.server", server.url());
        // Overwrites the signatures of the package's stored info, so the app sees installedCert as
        // its own signer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(installedCert)};
        shadowOf(AppHost.start()).clickMenuItem(R.id.apk_update);
        // Done once a toast appears or the latest alert dialog is no longer a ProgressDialog,
        // which covers both the version dialog and a failure.
        until(() -> ShadowToast.getLatestToast() != null
                || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    }

    /** Lets the main looper run while the AsyncTasks work on their own threads, until cond holds. */
    private static void until(BooleanSupplier cond) throws InterruptedException {
        // At most 3000 rounds of a 10 ms sleep plus an idle, about 30 seconds, then the condition
        // is asserted.
        for (int i = 0; i < 3000 && !cond.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cond.getAsBoolean());
    }

    private AlertDialog versionDialog(String message, String versions) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage());
        // tv_prename shows installed and offered version, as in "1.0-->2.0".
        assertEquals(versions, ((TextView) dialog.findViewById(R.id.tv_prename)).getText().toString());
        return dialog;
    }

    /** Accepts the update and waits for the download's progress dialog to close. */
    private ProgressDialog download(AlertDialog dialog) throws InterruptedException {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's work runs on the looper first, so the latest dialog is the download's
        // progress dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        until(() -> !progress.isShowing());
        return progress;
    }

    private File saved() {
        return new File(Environment.getExternalStorageDirectory(), "ralrirex/Connected_mesh_To_Server.apk");
    }

    @Test
    public void sameVersionShowsLatestWithoutDownload() throws Exception {
        // The server offers 1.0, the version shown as installed, so no update is offered.
        server = new UpdateServer("1.0", apk);
        checkFromStart(certA);
        AlertDialog dialog = versionDialog(app.getString(R.string.lastest_tip_apk), "1.0-->1.0");
        // With no newer version the positive button is hidden and only the negative one is left.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void newVersionDownloadsAndHandsApkToInstaller() throws Exception {
        server = new UpdateServer("2.0", apk);
        checkFromStart(certA);
        // Launches from the start are cleared so the next started activity is the install intent.
        shadowOf(app).clearNextStartedActivities();
        ProgressDialog progress = download(versionDialog(app.getString(R.string.update_tip_apk), "1.0-->2.0"));

        assertEquals(100, progress.getProgress());
        // The saved file must equal the served APK byte for byte.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(saved().toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.jiecang.app.android.connectedmesh.fileprovider/apk/Connected_mesh_To_Server.apk",
                install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void apkSignedByAnotherKeyIsDeleted() throws Exception {
        server = new UpdateServer("2.0", apk);
        // The installed signer is key b while the APK is signed with key a.
        checkFromStart(certB);
        shadowOf(app).clearNextStartedActivities();
        download(ShadowAlertDialog.getLatestAlertDialog());

        // The file signed by the other key is gone and no installer is launched.
        assertFalse(saved().exists());
        assertEquals(app.getString(R.string.download_apk_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void stalledDownloadFailsAfterTheReadTimeout() throws Exception {
        server = new UpdateServer("2.0", apk);
        // The server stops sending, so only the app's read timeout can end the download.
        server.stall = true;
        checkFromStart(certA);
        download(ShadowAlertDialog.getLatestAlertDialog());

        assertEquals(app.getString(R.string.download_apk_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bodyUnder100000BytesFails() throws Exception {
        File small = new File(apk.getParentFile(), "small.apk");
        // One byte short of 100000.
        Files.write(small.toPath(), new byte[99999]);
        server = new UpdateServer("2.0", small);
        checkFromStart(certA);
        download(ShadowAlertDialog.getLatestAlertDialog());

        assertFalse(saved().exists());
        assertEquals(app.getString(R.string.download_apk_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerShowsVersionFailed() throws Exception {
        server = new UpdateServer("2.0", apk);
        // Stopped before the app asks, so the version request itself fails.
        server.stop();
        checkFromStart(certA);
        assertEquals(app.getString(R.string.get_apk_ver_failed), ShadowToast.getTextOfLatestToast());
    }
}
