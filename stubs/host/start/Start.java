/*
 * The program's start: Robolectric plays the phone, Host plays the launcher and the missing
 * JavaScript. Each line read from standard input is one step:
 *   COMMAND JSON        a CampCore request (JSON defaults to {}); its answer is printed on one line.
 *                       While the app waits on a system page (PhotoPicker, DocumentSaver) it prints
 *                       "waiting COMMAND", the next lines drive that page, and the answer follows
 *                       once the user has left it. A request unanswered after 60 s prints an error.
 *   :texts              the visible texts of the front window, one per line
 *   :tap TEXT           taps the view showing TEXT
 *   :type LABEL = TEXT  types TEXT into the field with that hint or label
 *   :back               the back key
 *   :home               the home key: the app goes to the background
 *   :open URI           opens URI as a VIEW intent
 *   :start CLASS        starts an exported activity by class name
 *   :top                the class of the front activity
 *   :wait MS            lets MS milliseconds pass
 *   :jobs               the pending jobs;  :job ID  runs one
 *   :legacy ID NAME     leaves an older install's authorization for game account ID (such as 2:4242)
 *                       named NAME, as after an upgrade (LegacyInstall)
 *   :mount VIEW PROPS   mounts a CampCore view (PROPS a JSON object) in front and prints what it
 *                       drew: each text at its x,y, and each image
 *   :clip TEXT          puts TEXT on the clipboard, as copying it in another app does
 *   :notices            the posted notifications;  :notice TEXT  taps the one showing TEXT
 *   :qr                 the text of the QR image in front
 * Every campHostIntent event is printed as "event campHostIntent"; what the app hands to other
 * apps (a browser, say) is printed as "external ...".
 */
package start;

import android.app.Notification;
import android.app.job.JobInfo;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] args) {
    Result result = new JUnitCore().run(Start.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    Host host = Host.boot();
    out.println("ready " + host.top().getClass().getName());
    List<PendingRequest> waiting = new ArrayList<>();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      try {
        step(host, line, out, waiting);
        answered(host, out, waiting);
      } catch (Exception | AssertionError failure) {
        out.println("error " + failure);
      }
      for (String event : host.events()) out.println("event " + event);
      for (String uri : host.external()) out.println("external " + uri);
    }
  }

  /** Prints the answers of the requests that waited on the user, once the user has left the page. */
  private static void answered(Host host, PrintStream out, List<PendingRequest> waiting) {
    while (!waiting.isEmpty()) {
      PendingRequest request = waiting.remove(0);
      String answer = request.answer(host);
      if (answer == null) {
        waiting.add(0, request);
        return;
      }
      out.println(answer);
    }
  }

  private static void step(Host host, String line, PrintStream out, List<PendingRequest> waiting) throws Exception {
    if (!line.startsWith(":")) {
      int space = line.indexOf(' ');
      String command = space < 0 ? line : line.substring(0, space);
      String json = space < 0 ? "{}" : line.substring(space + 1).trim();
      PendingRequest request = PendingRequest.send(host, command, json);
      if (!waiting.isEmpty() || request.answer(host) == null) out.println("waiting " + command);
      waiting.add(request);
      return;
    }
    int space = line.indexOf(' ');
    String verb = space < 0 ? line : line.substring(0, space);
    String rest = space < 0 ? "" : line.substring(space + 1).trim();
    switch (verb) {
      case ":texts":
        for (String text : host.texts()) out.println("| " + text.replace('\n', ' '));
        break;
      case ":tap":
        out.println(host.tap(rest) ? "tapped " + rest : "not found " + rest);
        break;
      case ":type": {
        int split = rest.indexOf(" = ");
        if (split < 0) throw new IllegalArgumentException("use :type LABEL = TEXT");
        String label = rest.substring(0, split);
        out.println(host.type(label, rest.substring(split + 3)) ? "typed " + label : "not found " + label);
        break;
      }
      case ":back":
        host.back();
        out.println("back");
        break;
      case ":home":
        host.home();
        out.println("home");
        break;
      case ":open":
        host.open(rest);
        out.println("opened " + rest);
        break;
      case ":start":
        host.startActivity(rest);
        out.println("started " + rest);
        break;
      case ":top":
        out.println(host.top() == null ? "none" : host.top().getClass().getName());
        break;
      case ":wait":
        host.pass(Long.parseLong(rest));
        out.println("waited " + rest);
        break;
      case ":jobs":
        for (JobInfo job : host.jobs()) out.println("job " + job.getId() + " " + job.getService().getClassName());
        break;
      case ":job":
        host.runJob(Integer.parseInt(rest));
        out.println("ran job " + rest);
        break;
      case ":legacy": {
        int split = rest.indexOf(' ');
        if (split < 0) throw new IllegalArgumentException("use :legacy ID NAME");
        LegacyInstall.leave(host.app(), rest.substring(0, split), rest.substring(split + 1).trim());
        out.println("left an older authorization for " + rest.substring(0, split));
        break;
      }
      case ":mount": {
        int split = rest.indexOf(' ');
        ShadowLegacyCanvas canvas = Host.draw(host.mount(split < 0 ? rest : rest.substring(0, split),
            new JSONObject(split < 0 ? "{}" : rest.substring(split + 1))));
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
          ShadowCanvas.TextHistoryEvent text = canvas.getDrawnTextEvent(i);
          out.println("text " + text.x + "," + text.y + " " + text.text);
        }
        // The description's first line is the canvas's own bitmap; the drawn bitmaps follow.
        String[] drawn = canvas.getDescription().split("\n");
        for (int i = 1; i < drawn.length; i++) {
          if (drawn[i].startsWith("Bitmap ")) out.println("image " + drawn[i].substring(7));
        }
        break;
      }
      case ":clip":
        host.clip(rest);
        out.println("copied " + rest);
        break;
      case ":notices":
        for (StatusBarNotification posted : host.notices()) {
          Bundle extras = posted.getNotification().extras;
          out.println("notice " + extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
              + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        break;
      case ":notice":
        out.println(host.tapNotice(rest) ? "tapped notice " + rest : "not found " + rest);
        break;
      case ":qr": {
        String text = host.qr();
        out.println(text == null ? "no QR" : "qr " + text);
        break;
      }
      default:
        throw new IllegalArgumentException("unknown verb " + verb);
    }
  }
}
