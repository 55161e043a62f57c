/*
 * A CampCore request that may wait on the user (host side): sent as Host.request sends it, but
 * the wait stops while a system page of the start (PhotoPicker, DocumentSaver) is in front, so the
 * user can act there while the app waits; the answer comes once the user has left the page.
 */
package start;

import java.util.concurrent.atomic.AtomicReference;

public final class PendingRequest {
  private static final long TIMEOUT_MS = 60_000;

  private final AtomicReference<String> answer;

  private PendingRequest(AtomicReference<String> answer) {
    this.answer = answer;
  }

  /** Sends the request; returns once it is answered or a system page is in front. */
  public static PendingRequest send(Host host, String command, String json) {
    PendingRequest request = new PendingRequest(host.send(command, json));
    request.answer(host);
    return request;
  }

  /** Waits for the answer while no system page is in front; null while the user is on one. */
  public String answer(Host host) {
    host.await(() -> answer.get() != null || systemPage(host), TIMEOUT_MS);
    return answer.get();
  }

  /** True when a page of the start (the phone's system pages) is in front. */
  private static boolean systemPage(Host host) {
    return host.top() != null && host.top().getClass().getPackage() == PendingRequest.class.getPackage();
  }
}
