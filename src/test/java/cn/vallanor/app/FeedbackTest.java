/*
 * Exercises the feedback calls of a signed-in app, each sent through app.call with a JSON body.
 * The draft text is read and saved with feedbackDraft. Images are added by a mediaPick request
 * whose answer arrives only after a tap in the system picker, then previewed and removed by image
 * id. feedbackSubmit sends the draft and clears it. The tests also cover refusals for bad input
 * and opening the feedback group link in an external app.
 */
package cn.vallanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import start.PendingRequest;

/** The feedback page: its draft, screenshots from the system picker, submission and the QQ group link. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
  private SignedIn app;

  @Before
  public void boot() throws Exception {
    // The first read in the draft test expects an empty description, so each test needs this fresh
    // app.
    app = new SignedIn(false);
  }

  @Test
  public void draftWithScreenshotsIsSubmittedAndCleared() throws Exception {
    assertEquals("", draft("read", null).getString("description"));
    assertEquals("连胜后回放黑屏", draft("save", "连胜后回放黑屏").getString("description"));
    JSONObject first = pick("picture-1.png");
    assertTrue(first.toString(), first.getBoolean("picked"));
    JSONObject second = pick("picture-2.png");
    // The count is the number of images now in the draft, after both picks.
    assertEquals(2, second.getInt("count"));
    JSONObject thumb = app.call("mediaPreview", new JSONObject().put("imageId", first.getString("imageId")).put("size", "thumb"));
    assertTrue(thumb.toString(), thumb.getBoolean("ok"));
    JSONObject removed = app.call("mediaRemove", new JSONObject().put("imageId", second.getString("imageId")));
    assertTrue(removed.getBoolean("removed"));
    // Removing the second image leaves only the first, so the count drops from 2 to 1.
    assertEquals(1, removed.getJSONObject("images").getInt("count"));

    JSONObject sent = app.call("feedbackSubmit", new JSONObject());
    // The id must be a lowercase UUID in 8-4-4-4-12 hex groups.
    assertTrue(sent.toString(), sent.getString("feedbackId").matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}"));
    assertTrue(sent.getBoolean("receiptSaved"));
    JSONObject after = draft("read", null);
    assertEquals("", after.getString("description"));
    // A successful submit clears both the text and every attached image.
    assertEquals(0, after.getJSONObject("images").getInt("count"));
  }

  @Test
  public void emptyDraftCancelledPickAndUnknownImageAreRefused() throws Exception {
    JSONObject empty = app.call("feedbackSubmit", new JSONObject());
    assertEquals("BAD_REQUEST", empty.getString("code"));
    assertEquals("请填写1至2000字的问题描述", empty.getString("message"));
    // send starts the pick without waiting for it; going back closes the picker, so the answer
    // carries the reason cancelled.
    PendingRequest pick = PendingRequest.send(app.host, "mediaPick", "{}");
    app.host.back();
    assertEquals("cancelled", new JSONObject(pick.answer(app.host)).getString("reason"));
    // A random UUID name cannot match any stored image.
    String unknown = java.util.UUID.randomUUID() + ".image";
    assertEquals("NOT_FOUND", app.call("mediaPreview", new JSONObject().put("imageId", unknown).put("size", "full")).getString("code"));
    assertFalse(app.call("mediaRemove", new JSONObject().put("imageId", unknown)).getBoolean("removed"));
    // Saving an empty description is refused, just as an empty submit is.
    assertEquals("BAD_REQUEST", draft("save", "").getString("code"));
  }

  @Test
  public void feedbackGroupOpensInQq() throws Exception {
    app.host.external();
    JSONObject opened = app.call("openFeedbackGroup", new JSONObject());
    assertTrue(opened.toString(), opened.getBoolean("opened"));
    assertTrue(app.host.external().contains("https://qm.qq.com/q/ExampleGroup"));
  }

  /** Picks a picture of the gallery folder in the system photo picker. */
  private JSONObject pick(String picture) throws Exception {
    // The request must be sent before the tap, because the picker only answers once a picture is
    // chosen.
    PendingRequest pick = PendingRequest.send(app.host, "mediaPick", "{}");
    assertTrue(app.host.tap(picture));
    return new JSONObject(pick.answer(app.host));
  }

  private JSONObject draft(String action, String description) throws Exception {
    JSONObject body = new JSONObject().put("action", action);
    if (description != null) body.put("description", description);
    return app.call("feedbackDraft", body);
  }
}
