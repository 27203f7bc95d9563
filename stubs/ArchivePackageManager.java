/*
 * Stand-in for the device's package manager reading an APK's signatures: under Robolectric the
 * framework parses package and version from an archive but fails on its signatures. This shadow
 * lets the framework read the rest and takes the signer certificates from the file's JAR
 * signature, verified by java.util.jar; an unsigned, tampered or mixed-signer file gives null.
 */
package stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.CodeSigner;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchivePackageManager extends ShadowApplicationPackageManager {
  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
    if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
    CodeSigner[] signers = null;
    try (JarFile jar = new JarFile(path, true)) {
      for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
        JarEntry entry = entries.nextElement();
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
        try (InputStream input = jar.getInputStream(entry)) {
          input.transferTo(OutputStream.nullOutputStream());
        }
        CodeSigner[] these = entry.getCodeSigners();
        if (these == null || (signers != null && !Arrays.equals(signers, these))) return null;
        signers = these;
      }
      if (signers == null) return null;
      info.signatures = new Signature[signers.length];
      for (int i = 0; i < signers.length; i++)
        info.signatures[i] = new Signature(
            signers[i].getSignerCertPath().getCertificates().get(0).getEncoded());
      return info;
    } catch (Exception e) {
      return null;
    }
  }
}
