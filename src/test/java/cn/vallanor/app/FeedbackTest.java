package cn.vallanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

/** The feedback page: its draft, screenshots from the system picker, submission and the QQ group link. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
  /** The system photo picker, played by the test: it answers the picked file, or cancels when null. */
  public static final class PhotoPicker extends Activity {
    static volatile Uri answer;

    @Override protected void onCreate(Bundle state) {
      super.onCreate(state);
      setResult(answer == null ? RESULT_CANCELED : RESULT_OK, answer == null ? null : new Intent().setData(answer));
      finish();
    }
  }

  private SignedIn app;

  @Before
  public void boot() throws Exception {
    app = new SignedIn(false);
    ComponentName picker = new ComponentName(app.host.app(), PhotoPicker.class);
    ShadowPackageManager packages = Shadows.shadowOf(app.host.app().getPackageManager());
    packages.addActivityIfNotPresent(picker);
    IntentFilter filter = new IntentFilter("android.provider.action.PICK_IMAGES");
    filter.addDataType("image/*");
    packages.addIntentFilterForActivity(picker, filter);
    File shot = new File(app.host.app().getCacheDir(), "shot.png");
    ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", shot);
    PhotoPicker.answer = Uri.fromFile(shot);
  }

  @Test
  public void draftWithScreenshotsIsSubmittedAndCleared() throws Exception {
    assertEquals("", draft("read", null).getString("description"));
    assertEquals("连胜后回放黑屏", draft("save", "连胜后回放黑屏").getString("description"));
    JSONObject first = app.call("mediaPick", new JSONObject());
    assertTrue(first.toString(), first.getBoolean("picked"));
    JSONObject second = app.call("mediaPick", new JSONObject());
    assertEquals(2, second.getInt("count"));
    JSONObject thumb = app.call("mediaPreview", new JSONObject().put("imageId", first.getString("imageId")).put("size", "thumb"));
    assertTrue(thumb.toString(), thumb.getBoolean("ok"));
    JSONObject removed = app.call("mediaRemove", new JSONObject().put("imageId", second.getString("imageId")));
    assertTrue(removed.getBoolean("removed"));
    assertEquals(1, removed.getJSONObject("images").getInt("count"));

    JSONObject sent = app.call("feedbackSubmit", new JSONObject());
    assertTrue(sent.toString(), sent.getString("feedbackId").matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}"));
    assertTrue(sent.getBoolean("receiptSaved"));
    JSONObject after = draft("read", null);
    assertEquals("", after.getString("description"));
    assertEquals(0, after.getJSONObject("images").getInt("count"));
  }

  @Test
  public void emptyDraftCancelledPickAndUnknownImageAreRefused() throws Exception {
    JSONObject empty = app.call("feedbackSubmit", new JSONObject());
    assertEquals("BAD_REQUEST", empty.getString("code"));
    assertEquals("请填写1至2000字的问题描述", empty.getString("message"));
    PhotoPicker.answer = null;
    assertEquals("cancelled", app.call("mediaPick", new JSONObject()).getString("reason"));
    String unknown = java.util.UUID.randomUUID() + ".image";
    assertEquals("NOT_FOUND", app.call("mediaPreview", new JSONObject().put("imageId", unknown).put("size", "full")).getString("code"));
    assertFalse(app.call("mediaRemove", new JSONObject().put("imageId", unknown)).getBoolean("removed"));
    assertEquals("BAD_REQUEST", draft("save", "").getString("code"));
  }

  @Test
  public void feedbackGroupOpensInQq() throws Exception {
    app.host.external();
    JSONObject opened = app.call("openFeedbackGroup", new JSONObject());
    assertTrue(opened.toString(), opened.getBoolean("opened"));
    assertTrue(app.host.external().contains("https://qm.qq.com/q/ExampleGroup"));
  }

  private JSONObject draft(String action, String description) throws Exception {
    JSONObject body = new JSONObject().put("action", action);
    if (description != null) body.put("description", description);
    return app.call("feedbackDraft", body);
  }
}
