/*
 * Exercises the file chooser activity against a small tree on Robolectric's external storage: a
 * folder holding one file, plus one file at the root. Each test starts the activity fresh and
 * reads the entries back through the list view's adapter. It then drives the chooser with
 * simulated clicks, long presses or a context-menu item. Finally it checks the listing, the
 * activity result or the file system.
 */
package pl.pelritec.android.filechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.pelritec.android.mobilesign.acr32.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest extends AppTestBase {

	/**
	 * Both the fixture and the assertions build paths from this one directory, so the expected
	 * paths match what the chooser lists.
	 */
	private final File root = Environment.getExternalStorageDirectory();

	@Before
	public void files() throws IOException {
		// Runs before each test, so both files exist when the activity first lists the root;
		// writeStringToFile also creates the missing docs folder.
		FileUtils.writeStringToFile(new File(root, "docs/b.txt"), "b", "UTF-8");
		FileUtils.writeStringToFile(new File(root, "a.txt"), "a", "UTF-8");
	}

	/**
	 * Entries come back from the list's adapter as Option objects; position 0 is the first entry
	 * shown.
	 */
	private static Option item(ListView list, int position) {
		return (Option) list.getItemAtPosition(position);
	}

	@Test
	public void browsesFoldersAndReturnsThePickedFile() {
		FileChooserActivity chooser = Robolectric.setupActivity(FileChooserActivity.class);
		ListView list = chooser.getListView();
		assertEquals("folders first, no parent entry at the root", "docs", item(list, 0).getName());
		assertEquals("a.txt", item(list, 1).getName());
		// Only files open the long-press menu.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
		// Returning true consumes the long press, so no menu opens for the folder at 0; returning
		// false for the file at 1 lets the context menu show.
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1));

		// Clicking the folder descends into it: the title then ends with the folder's absolute
		// path, and a ".." entry comes ahead of b.txt.
		list.performItemClick(null, 0, 0);
		assertTrue(chooser.getTitle().toString().endsWith(new File(root, "docs").getAbsolutePath()));
		assertEquals("..", item(list, 0).getName());
		assertEquals("b.txt", item(list, 1).getName());

		// Clicking a file picks it: the chooser returns RESULT_OK with a file URI whose path is
		// the file's absolute path, then finishes.
		list.performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals(new File(root, "docs/b.txt").getAbsolutePath(), shadowOf(chooser).getResultIntent().getData().getPath());
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void deletesAFileAfterConfirming() {
		FileChooserActivity chooser = Robolectric.setupActivity(FileChooserActivity.class);
		final ListView list = chooser.getListView();
		// Position 1 of the root listing is a.txt; the anonymous menu item supplies that position
		// through its menu info, as a real long press would.
		chooser.onContextItemSelected(new RoboMenuItem(pl.pelritec.android.filechooser.R.id.MenuDelete) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 1, 1);
			}
		});
		// Delete only asks first, so the file must still exist until the positive button is
		// pressed.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(new File(root, "a.txt").exists());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click posted to the main thread before the file
		// and the list are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(root, "a.txt").exists());
		// With a.txt gone, only the docs folder is left in the root listing.
		assertEquals(1, list.getCount());
	}
}
