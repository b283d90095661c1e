/*
 * Lets the user browse external storage from its root and either pick a file or delete one after
 * confirmation. A picked file goes back to the caller as a file Uri. onCreate builds the extension
 * filter from the intent extras and fills the list for the root. fill rebuilds the adapter for one
 * directory. A click on a directory calls fill again, and a click on any other entry finishes with
 * that path. currentDir holds the directory on screen so the list can be refreshed after a delete.
 */
package pl.pelritec.android.filechooser;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

public class FileChooserActivity extends ListActivity {

	private static final String TAG = FileChooserActivity.class.getSimpleName();

	/**
	 * The value may be a single String or a String array. A single String becomes one extension,
	 * so "p12" accepts only .p12 files and a comma-separated list is not split.
	 */
	public static final String EXTRAS_IN_FILTER_EXTENSIONS = "extensions";

	private final OptionComparator comparator = new OptionComparator();

	private File currentDir;
	private FileArrayAdapter adapter;
	private String rootPath;
	private ExtensionFileFilter fileFilter;

	private Drawable backIcon;
	private Drawable fileIcon;
	private Drawable directoryIcon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new FileArrayAdapter(this, R.layout.file_view);
		setListAdapter(adapter);
		backIcon = getResources().getDrawable(R.drawable.undo);
		fileIcon = getResources().getDrawable(R.drawable.file);
		directoryIcon = getResources().getDrawable(R.drawable.folder);

		Bundle extras = null;
		extras = getIntent().getExtras();

		fileFilter = getExtensionFileFilter(extras);
		rootPath = Environment.getExternalStorageDirectory().getPath();
		currentDir = new File(rootPath);

		fill(currentDir);

		ListView listView = getListView();
		// Returning true for non-file rows consumes the long click, so no context menu opens for
		// directories or "..". File rows return false, and the long click goes on to the
		// registered context menu.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Option fileOperator = (Option) arg0.getItemAtPosition(arg2);
				// do not allow deleting non-file objects like '..'
				if (Option.Type.FILE == fileOperator.getType()) {
					return false;
				} else
					return true;
			}
		});
		registerForContextMenu(listView);
	}

	/**
	 * Tries the String form first and the array form second; each read is wrapped so that a
	 * failure falls through. With no extras, or neither form present, the empty filter accepts
	 * every file.
	 */
	private ExtensionFileFilter getExtensionFileFilter(Bundle extras) {
		if (extras != null) {
			try {
				String extensions = extras.getString(EXTRAS_IN_FILTER_EXTENSIONS);
				if (extensions != null) {
					Log.d(TAG, "Selected extensions: " + extensions);
					return new ExtensionFileFilter(extensions);
				}
			} catch (Throwable th) {
				// eat it
			}
			try {
				String[] extensions = extras.getStringArray(EXTRAS_IN_FILTER_EXTENSIONS);
				if (extensions != null) {
					Log.d(TAG, "Selected extensions: " + Arrays.toString(extensions));
					return new ExtensionFileFilter(extensions);
				}
			} catch (Throwable th) {
				// eat it
			}
		}
		Log.d(TAG, "No extensions selected");
		return new ExtensionFileFilter();
	}

	/**
	 * listFiles keeps directories and files with a matching extension. A null result, for example
	 * from an unreadable path, leaves only the ".." row. Entries are sorted first and ".." is
	 * inserted at index 0 afterwards, so it stays on top. The root comparison ignores case.
	 */
	private void fill(File f) {
		setTitle(this.getString(R.string.FileChooserCurrentPath) + ": " + f.getAbsolutePath());
		// clear adapter
		adapter.clear();
		// fill adapter with files (includes directories)
		File[] files = f.listFiles(fileFilter);
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					adapter.add(new Option(file.getName(), "", file.getAbsolutePath(), Option.Type.DIRECTORY, directoryIcon));
				} else if (file.isFile()) {
					adapter.add(new Option(file.getName(), this.getString(R.string.FileChooserSize) + ": "
							+ FileUtils.byteCountToDisplaySize(file.length()), file.getAbsolutePath(), Option.Type.FILE, fileIcon));
				} else {
					adapter.add(new Option(file.getName(), "[" + this.getString(R.string.FileChooserUnknownType) + "]", file
							.getAbsolutePath(), Option.Type.UNKNOWN, fileIcon));
				}
			}
			adapter.sort(comparator);
		}

		// add link to parent directory
		if (!f.getAbsolutePath().equalsIgnoreCase(rootPath)) {
			adapter.insert(new Option("..", this.getString(R.string.FileChooserParentDir), f.getParent(), Option.Type.DIRECTORY,
					backIcon), 0);
		}
		getListView().setSelectionAfterHeaderView();
	}

	/**
	 * Directory rows, including "..", whose path is the parent, become currentDir and are
	 * refilled. FILE and UNKNOWN rows both go to onFileClick.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// selected item
		Option o = adapter.getItem(position);
		// open directory clicked or onFileClick clicked
		if (o.getType() == Option.Type.DIRECTORY) {
			currentDir = new File(o.getPath());
			fill(currentDir);
		} else onFileClick(o);
	}

	private void onFileClick(Option selectedFile) {
		try {
			String path = selectedFile.getPath();
			Log.d(TAG, "Selected file: " + path);
			Intent intent = new Intent();
			Uri uri = Uri.fromFile(new File(path));
			intent.setData(uri);
			setResult(RESULT_OK, intent);
			finish();
		} catch (Exception ex) {
			Log.e(TAG, "Error while viewing file: " + selectedFile.getPath(), ex);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Option fileOperator = (Option) getListView().getItemAtPosition((int) info.id);

			// just allow for file entries
			if (Option.Type.FILE == fileOperator.getType()) {
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.context_menu, menu);
				menu.findItem(R.id.MenuDelete).setTitle(getString(R.string.MenuDelete_text) + " '" + fileOperator.getName() + "'");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error while create context menu", ex);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.MenuDelete) {
			// info.position indexes the adapter, which holds the rows in the order shown, ".."
			// included.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			Option file = adapter.getItem(info.position);
			deleteSelectedFile(file);
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Deletion runs only on Yes. forceDelete is followed by fill(currentDir) to refresh the list.
	 * An IOException is only logged and the list is left unchanged.
	 */
	private void deleteSelectedFile(final Option file) {
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.ConfirmDeleteDialog_title).setMessage(getString(R.string.ConfirmDeleteDialog_message) + " " + file.getName() + "?")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							FileUtils.forceDelete(new File(file.getPath()));
							fill(currentDir);
							Log.d(TAG, "File successfully removed: " + file.getPath());
						} catch (IOException ex) {
							Log.e(TAG, "Error while removing file: " + String.valueOf(file), ex);
						}
					}
				}).setNegativeButton(android.R.string.no, null).show();
	}

}
