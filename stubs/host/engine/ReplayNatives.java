/*
 * Stand-in for the app's native bridge library (outside code, not in the tree), test side: under
 * Robolectric the native methods of ReplayBootstrap and ReplayVideoService are routed here
 * (robolectric.properties lists these shadows) and hand on to the engine stand-in,
 * com.sellerex.titan.Engine, as the bridge hands on to the engine on a phone. A test may make the
 * engine report a failure through crash.
 */
package engine;

import cn.vallanor.player.ReplayBootstrap;
import cn.vallanor.player.ReplayVideoService;
import com.sellerex.titan.Engine;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

public final class ReplayNatives {
  private ReplayNatives() {}

  @Implements(value = ReplayBootstrap.class, isInAndroidSdk = false)
  public static final class Bootstrap {
    /** When set, the engine reports this failure, as an engine that stopped would. */
    public static String crash;

    @Implementation protected static boolean setAbilitySources(String sources) {
      return Engine.setAbilitySources(sources);
    }

    @Implementation protected static boolean submit(byte[] command, String files, long high, long low) {
      return Engine.submit(command, files, high, low);
    }

    @Implementation protected static String failure() {
      return crash != null ? crash : Engine.failure();
    }

    @Implementation protected static long firstFrameElapsed() {
      return Engine.firstFrameElapsed();
    }

    @Implementation protected static boolean hasFinished() {
      return Engine.hasFinished();
    }

    @Implementation protected static boolean shouldExit() {
      return Engine.shouldExit();
    }

    @Implementation protected static String result() {
      return Engine.result();
    }

    @Implementation protected static int presentedFrames() {
      return Engine.presentedFrames();
    }
  }

  @Implements(value = ReplayVideoService.class, isInAndroidSdk = false)
  public static final class Video extends ShadowService {
    @Implementation protected static boolean enableEngineAudio(int fd, int frameRate) {
      return Engine.enableAudio(fd, frameRate);
    }

    @Implementation protected static boolean engineAudioReady() {
      return Engine.audioReady();
    }
  }
}
