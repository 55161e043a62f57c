/*
 * The device's part for the installed game (stand-in): a base APK of the game's package
 * (InstalledGame.PACKAGE) holding what the app reads from it, lib/arm64-v8a/libg.so and
 * assets/assets.scdb (stubs/data/installed-game/), registered with the package manager under the
 * stand-in signer. The libraries are placeholders, not loadable
 * code. Build 1 is the build the app's assets/installed-game.json registers; build 2 is known only
 * through the rules server's compatibility catalog.
 */
package start;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import cn.vallanor.app.InstalledGame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import servers.Tls;

public final class InstalledGameStandIn {
  /** The stand-in signing certificate; the registry holds the SHA-256 of these bytes. */
  static final byte[] SIGNER = "stand-in signing certificate of the game".getBytes(StandardCharsets.UTF_8);

  private InstalledGameStandIn() {}

  /** Installs build 1 of the game. */
  public static File install(Context context) {
    return install(context, 1);
  }

  /** Installs (or updates to) the given build of the game; returns its base APK. */
  public static File install(Context context, int build) {
    try {
      File apk = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("game-" + build).toFile(), "base.apk");
      try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
        put(zip, "lib/arm64-v8a/libg.so",
            ("stand-in engine core of the game, build " + build + "\n").getBytes(StandardCharsets.UTF_8));
        put(zip, "assets/assets.scdb",
            Files.readAllBytes(Paths.get(Tls.dataDir(), "installed-game", "assets.scdb")));
      }
      PackageInfo info = new PackageInfo();
      info.packageName = InstalledGame.PACKAGE;
      info.versionName = "1.0." + build;
      info.setLongVersionCode(build);
      info.firstInstallTime = info.lastUpdateTime = apk.lastModified();
      ApplicationInfo application = new ApplicationInfo();
      application.packageName = InstalledGame.PACKAGE;
      application.sourceDir = application.publicSourceDir = apk.getPath();
      application.enabled = true;
      info.applicationInfo = application;
      info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
      Shadows.shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(SIGNER)});
      Shadows.shadowOf(context.getPackageManager()).installPackage(info);
      return apk;
    } catch (IOException failure) {
      throw new IllegalStateException("the game stand-in could not be written", failure);
    }
  }

  /** Uninstalls the game. */
  public static void remove(Context context) {
    Shadows.shadowOf(context.getPackageManager()).deletePackage(InstalledGame.PACKAGE);
  }

  private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
    ZipEntry entry = new ZipEntry(name);
    entry.setTime(0);
    zip.putNextEntry(entry);
    zip.write(data);
    zip.closeEntry();
  }
}
