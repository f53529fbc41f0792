package com.ralrirex.connectedmesh.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Stand-in for the platform's APK signature reader, which cannot run under Robolectric (its JAR
 * signature reader needs Android's native zip code, its v2/v3 reader Android's own byte buffers).
 * PackageManager.getPackageArchiveInfo still parses the archive with the platform's parser; for
 * GET_SIGNATURES this gives the signer certificates its JAR (v1) signature verifies with, checked
 * with the JDK's JarFile, or none when an entry is unsigned, altered or signed otherwise than the
 * rest. Registered for all tests in robolectric.properties.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowApkSigners extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~PackageManager.GET_SIGNATURES);
        if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) {
            info.signatures = signers(archiveFilePath);
        }
        return info;
    }

    private static Signature[] signers(String path) {
        Set<Signature> signers = null;
        byte[] buf = new byte[8192];
        try (JarFile jar = new JarFile(path, true)) {
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                // An entry's signers are known once it is read through; a digest mismatch throws.
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buf) != -1) {
                    }
                }
                Set<Signature> these = new HashSet<>();
                CodeSigner[] codeSigners = entry.getCodeSigners();
                for (int i = 0; codeSigners != null && i < codeSigners.length; i++) {
                    these.add(new Signature(codeSigners[i].getSignerCertPath().getCertificates().get(0).getEncoded()));
                }
                if (these.isEmpty() || signers != null && !signers.equals(these)) {
                    return null;
                }
                signers = these;
            }
        } catch (IOException | GeneralSecurityException | SecurityException e) {
            return null;
        }
        return signers == null ? null : signers.toArray(new Signature[0]);
    }
}
