/*
 * The phone the start and the tests share (device stand-in), set up by Host.boot(): an arm64 CPU,
 * a phone-sized xxhdpi screen, an AVC encoder (surface input) and an AAC encoder, and free storage
 * in the app's data and external folders. Robolectric's default device has none of these.
 * page() registers the phone's system pages (PhotoPicker, DocumentSaver) with the package manager.
 */
package start;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

final class Phone {
  private Phone() {}

  static void install(Context context) {
    ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
    RuntimeEnvironment.setQualifiers("w360dp-h800dp-xxhdpi");
    codecs();
    // 16 GiB free in each of the app's folders.
    ShadowStatFs.registerStats(context.getApplicationInfo().dataDir, 8 << 20, 4 << 20, 4 << 20);
    ShadowStatFs.registerStats(context.getExternalFilesDir(null), 8 << 20, 4 << 20, 4 << 20);
  }

  /** Registers a system page of the phone as the handler of the filter's intents for that data type. */
  static void page(Context context, Class<? extends Activity> page, IntentFilter filter, String type) {
    ComponentName component = new ComponentName(context, page);
    ShadowPackageManager packages = Shadows.shadowOf(context.getPackageManager());
    packages.addActivityIfNotPresent(component);
    try {
      filter.addDataType(type);
    } catch (IntentFilter.MalformedMimeTypeException impossible) {
      throw new IllegalStateException(impossible);
    }
    packages.addIntentFilterForActivity(component, filter);
  }

  /** The device's AVC encoder (surface input) and AAC encoder; both hand their input on as output. */
  private static void codecs() {
    MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 1920, 1920);
    MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
    level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
    level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
        .setName("c2.device.avc.encoder").setIsEncoder(true)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(avc).setIsEncoder(true).setColorFormats(new int[] {0x7f000789})
            .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level}).build())
        .build());
    ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in));
    ShadowMediaCodec.addEncoder("video/avc", copy);
    ShadowMediaCodec.addEncoder("audio/mp4a-latm", copy);
  }
}
