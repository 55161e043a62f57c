/*
 * Starts the stand-ins and replacements of the outside world (stubs/host/servers) on this machine,
 * once per JVM. Each server class has a static start(); the list names them all. They are loaded
 * by the JVM's own class loader, outside any Robolectric sandbox, so every sandbox sees the same
 * servers and their state.
 */
package servers;

import java.lang.reflect.Method;

public final class Servers {
  private static final String[] SERVERS = {
    "servers.cloud.CloudServer",
    "servers.update.UpdateServer",
    "servers.game.GameServer",
    "servers.rules.RulesServer",
    "servers.signin.SignInServer",
    "servers.intl.IntlSiteServer",
  };
  private static boolean started;

  private Servers() {}

  /** Starts every server of the list that is built; call it from the JVM's class loader. */
  public static synchronized void startAll() throws Exception {
    if (started) return;
    for (String name : SERVERS) {
      Class<?> type;
      try {
        type = Class.forName(name);
      } catch (ClassNotFoundException notBuilt) {
        continue;
      }
      Method start = type.getMethod("start");
      start.invoke(null);
    }
    started = true;
  }

  /** Starts the servers in the JVM's class loader, whichever loader calls. */
  public static void startOutsideSandbox() throws Exception {
    ClassLoader system = ClassLoader.getSystemClassLoader();
    system.loadClass(Servers.class.getName()).getMethod("startAll").invoke(null);
  }
}
