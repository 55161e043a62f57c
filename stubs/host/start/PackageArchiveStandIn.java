/*
 * The device's reading of an APK's signer (stand-in; robolectric.properties lists this shadow).
 * Under Robolectric the framework's getPackageArchiveInfo reads an archive's manifest, but fails
 * whenever it is asked for the signer: its JAR (v1) check lists the entries through native zip
 * calls that Robolectric leaves empty, and its v2/v3 check maps the file natively. So with
 * GET_SIGNING_CERTIFICATES the framework parses the archive without it, and the signer is read
 * from the file's own JAR signature, which the JDK verifies as Android's v1 check does: every
 * entry signed by the same one signer, or the archive is unreadable (null).
 */
package start;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PackageArchiveStandIn extends ShadowApplicationPackageManager {
  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
    if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
    Signature signer = signer(path);
    if (signer == null) return null;
    info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
    Shadows.shadowOf(info.signingInfo).setSignatures(new Signature[] {signer});
    return info;
  }

  /** The certificate that signs every entry of the archive; null when unsigned, mixed or tampered. */
  private static Signature signer(String path) {
    CodeSigner[] signers = null;
    try (JarFile jar = new JarFile(path, true)) {
      byte[] buffer = new byte[8192];
      for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
        JarEntry entry = entries.nextElement();
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
        // The JDK checks an entry's digest while it is read and throws if it does not match.
        try (InputStream in = jar.getInputStream(entry)) {
          while (in.read(buffer) != -1) {}
        }
        CodeSigner[] these = entry.getCodeSigners();
        if (these == null || these.length != 1 || (signers != null && !Arrays.equals(signers, these))) {
          return null;
        }
        signers = these;
      }
      return signers == null ? null
          : new Signature(signers[0].getSignerCertPath().getCertificates().get(0).getEncoded());
    } catch (Exception unreadable) {
      return null;
    }
  }
}
