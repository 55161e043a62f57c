/*
 * Stand-in for the game engine's application class (outside code, not rebuilt here): only the
 * flag that the app reads and writes by reflection. The engine sets it once its native library is
 * loaded, and pauses its native side only while it is set.
 */
package com.sellerex.titan;

public class TitanApplication {
    public static boolean nativeLibrariesLoaded;
}
