/*
 * The system photo picker (stand-in; Robolectric has none): the page that answers
 * android.provider.action.PICK_IMAGES. It lists the pictures of the gallery folder on this machine,
 * stubs/data/gallery; tapping one answers its file, back cancels.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.util.Arrays;
import servers.Tls;

public final class PhotoPicker extends Activity {
  /** Registers the page with the package manager as the handler of PICK_IMAGES for images. */
  static void register(Application app) {
    Phone.page(app, PhotoPicker.class, new IntentFilter("android.provider.action.PICK_IMAGES"), "image/*");
  }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    TextView title = new TextView(this);
    title.setText("Choose a picture");
    list.addView(title);
    File[] pictures = new File(Tls.dataDir(), "gallery").listFiles(File::isFile);
    if (pictures == null) pictures = new File[0];
    Arrays.sort(pictures);
    for (File picture : pictures) {
      TextView item = new TextView(this);
      item.setText(picture.getName());
      item.setOnClickListener(tapped -> {
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(picture.getAbsoluteFile())));
        finish();
      });
      list.addView(item);
    }
    setContentView(list);
  }
}
