/*
 * The system's save page (stand-in; Robolectric has none): the page that answers
 * ACTION_CREATE_DOCUMENT. It offers the suggested name (EXTRA_TITLE) in a field the user may change;
 * Save creates that file, empty (replacing one of that name), in the documents folder on this
 * machine, target/documents, and answers it; back cancels.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public final class DocumentSaver extends Activity {
  /** The documents folder, where saved files go. */
  public static final File FOLDER = new File("target/documents");

  /** Registers the page with the package manager as the handler of CREATE_DOCUMENT for any type. */
  static void register(Application app) {
    IntentFilter filter = new IntentFilter(Intent.ACTION_CREATE_DOCUMENT);
    filter.addCategory(Intent.CATEGORY_OPENABLE);
    Phone.page(app, DocumentSaver.class, filter, "*/*");
  }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    EditText name = new EditText(this);
    name.setHint("File name");
    name.setText(getIntent().getStringExtra(Intent.EXTRA_TITLE));
    page.addView(name);
    Button save = new Button(this);
    save.setText("Save");
    save.setOnClickListener(tapped -> {
      FOLDER.mkdirs();
      File file = new File(FOLDER, new File(name.getText().toString()).getName()).getAbsoluteFile();
      try {
        Files.write(file.toPath(), new byte[0]);
      } catch (IOException failure) {
        throw new UncheckedIOException(failure);
      }
      setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
      finish();
    });
    page.addView(save);
    setContentView(page);
  }
}
