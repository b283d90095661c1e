package pl.pelritec.android.filechooser.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import pl.pelritec.android.filechooser.ExtensionFileFilter;
import pl.pelritec.android.filechooser.FileArrayAdapter;
import pl.pelritec.android.filechooser.Option;
import pl.pelritec.android.filechooser.OptionComparator;
import pl.pelritec.android.filechooser.R;

/**
 * Preferencja (znana równiez jako dialog preference) umożliwiająca wybór pliku z systemu plików
 * urządzenia mobilnego.<br/>
 */
public class FileChooserPreference extends DialogPreference implements AdapterView.OnItemClickListener {

	/**
	 * Nazwa ekstra wskazującego na dopuszczalne do przyjęcia rozszerzenia plików (rozdzielane
	 * przecinkami).
	 */
	public static final String EXTRAS_IN_FILTER_EXTENSIONS = "extensions";

	/**
	 * {@link String} z nazwą klasy, używany do logowania w klasie.
	 */
	private static final String TAG = FileChooserPreference.class.getSimpleName();

	/** Używane przy sortowaniu opcji w oknie dialogowym. */
	private final OptionComparator comparator = new OptionComparator();

	/**
	 * Filtr plików używamy do określenia, które pliki mają być wyświetlane użytkownikowi w oknie
	 * dialogowym.
	 */
	private ExtensionFileFilter fileFilter;

	/** Ikona używana dla przycisku PRZYJDŹ DO FOLDERU NADRZĘDNEGO. */
	private Drawable backIcon;
	private Drawable fileIcon;
	private Drawable directoryIcon;

	/** Ścieżka do katalogu głównego, wartość zawsze taka sama. */
	private String rootPath;

	private ListView listView;
	/** Scieżka obecnie przeglądanego katalogu. */
	private File currentDir;
	private FileArrayAdapter adapter;

	/**
	 * Tworzy nowy obiekt preferencji.
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public FileChooserPreference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		setDialogLayoutResource(R.layout.file_list);

		prepareExtensionFileFilter(context, attrs);
		prepareDrawable(context);

		// Fixed once here; fill compares each directory with it to decide whether to offer "..",
		// so the user cannot browse above this root through the list.
		rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public FileChooserPreference(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Metoda odpowiedzialna za przygotowanie filtra plików.
	 * 
	 * @param context
	 * @param attrs
	 */
	private void prepareExtensionFileFilter(final Context context, final AttributeSet attrs) {

		// Stays null when neither the styled attribute nor a raw "extensions" attribute gives a
		// value, and null selects the no-argument filter below.
		String[] extensions = (String[]) null;
		if (attrs != null) {

			/*
			 * Musieliśmy zdefiniować zdefiniować plik "attrs.xml", która zawiera deklarację
			 * atrybutu "extensions".
			 */
			TypedArray typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.FileChooserPreference);
			// Index 0 is the first attribute declared in the FileChooserPreference styleable, so
			// reordering that declaration changes what is read here.
			String extensionsString = typedArray.getString(0);
			if (StringUtils.isNotBlank(extensionsString)) {
				// Whitespace around commas is dropped, e.g. "pdf , xml" gives ["pdf", "xml"].
				extensions = extensionsString.split("\\s*,\\s*");
			}
			// The typed array must not be read after recycle.
			typedArray.recycle();
		}

		// Fallback scan of raw attributes, matched by name ignoring case; if several match, the
		// last one wins.
		if (extensions == null && attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				String attr = attrs.getAttributeName(i);
				String val = attrs.getAttributeValue(i);

				if (attr.equalsIgnoreCase(EXTRAS_IN_FILTER_EXTENSIONS)) {
					extensions = val.split("\\s*,\\s*");
				}
			}
		}

		if (extensions != null) {
			fileFilter = new ExtensionFileFilter(extensions);
			Log.d(TAG, "Extensions: " + Arrays.toString(extensions));
		} else {
			fileFilter = new ExtensionFileFilter();
		}
	}

	/**
	 * Metoda odpowiedzialna za pobranie niezbędnych obrazków z pliku zasobów.
	 * 
	 * @param context
	 */
	private void prepareDrawable(final Context context) {
		// Loaded once per preference and shared by every option built in fill.
		backIcon = context.getResources().getDrawable(R.drawable.undo);
		fileIcon = context.getResources().getDrawable(R.drawable.file);
		directoryIcon = context.getResources().getDrawable(R.drawable.folder);
	}

	/**
	 * Metoda wywołana przed stworzeniem okna do wyboru pliku (dla tej preferencji).
	 */
	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		builder.setTitle(R.string.FileChooserPreference_title);
		/*
		 * Usuwam przyciski dialogu - wybranie pliku i powrót do okna preferencji ma się udawać przy
		 * kliknięciu w plik, a nie dodatkowo w klawisz.
		 */
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
	}

	/**
	 * Metoda wywołana przed zwizualizowaniem okna "wyboru pliku".
	 */
	@Override
	protected void onBindDialogView(final View view) {
		super.onBindDialogView(view);

		// A new adapter is built on every bind because the dialog view is recreated each time it
		// opens.
		adapter = new FileArrayAdapter(getContext(), R.layout.file_view);
		listView = (ListView) view.findViewById(R.id.file_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		/* Mapowanie konfiguracji. */
		String persistedFile = getPersistedString((String) null);

		// With nothing stored, browsing starts at the root; otherwise it starts in the folder of
		// the stored file.
		if (persistedFile == null) {
			currentDir = new File(rootPath);
		} else {
			currentDir = new File(persistedFile).getParentFile();
		}

		fill(currentDir);

		// StringUtils.equals treats two nulls as equal, so with no stored path only an option
		// whose path is null can match.
		Option item = findOptionByPath(persistedFile);
		if (item != null) {
			/*
			 * Przechowujemy informację o aktualnie wybranej opcji - przy zapisie do
			 * SharedPreferences.
			 */
			adapter.setSelected(item);

			// Scrolls the list to the stored file.
			listView.setSelection(adapter.getPosition(item));
		}
	}

	/**
	 * Szuka opcji o zadanej ścieżce i zwraca ją.
	 * 
	 * @param path
	 * @return
	 */
	private Option findOptionByPath(final String path) {

		Option item;

		for (int i = 0; i < adapter.getCount(); i++) {
			item = adapter.getItem(i);
			if (StringUtils.equals(path, item.getPath())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Wypełnia okno dialogowe zawartością katalogu poprzez odpowiednie dodanie pliku.
	 * 
	 * @param dir
	 */
	private void fill(final File dir) {

		// Cleared first so entries from the previous directory do not remain.
		adapter.clear();
		File[] files = dir.listFiles(fileFilter);

		// listFiles returns null when dir is not a readable directory; the list then holds at most
		// the ".." entry.
		if (files != null) {

			for (File file : files) {

				if (file.isDirectory()) {
					adapter.add(new Option(file.getName(), "", file.getAbsolutePath(),
							pl.pelritec.android.filechooser.Option.Type.DIRECTORY, directoryIcon));

				} else if (file.isFile()) {
					adapter.add(new Option(file.getName(), getContext().getString(
							R.string.FileChooserSize) + ": " + FileUtils.byteCountToDisplaySize(file.length()),
							file.getAbsolutePath(),
							pl.pelritec.android.filechooser.Option.Type.FILE, fileIcon));

				} else {
					adapter.add(new Option(
							file.getName(),
							"[" + getContext().getString(R.string.FileChooserUnknownType) + "]",
							file.getAbsolutePath(),
							pl.pelritec.android.filechooser.Option.Type.UNKNOWN, fileIcon));
				}
			}

			// Sorting happens before ".." is inserted, so the parent entry stays at position 0
			// whatever the comparator does.
			adapter.sort(comparator);
		}

		if (!dir.getAbsolutePath().equalsIgnoreCase(rootPath)) {
			// Typed DIRECTORY, so a click goes through the directory branch of onItemClick and
			// opens dir.getParent().
			adapter.insert(new Option("..", getContext().getString(R.string.FileChooserParentDir), dir
					.getParent(), pl.pelritec.android.filechooser.Option.Type.DIRECTORY, backIcon),
					0);
		}

		// Returns the view to the top after each refill.
		listView.setSelectionAfterHeaderView();
	}

	/**
	 * Metoda odpowiedzialna za obsługę zdarzenia kliknięcia na pozycję w liście. Kliknięcie na
	 * katalog otwiera go, a kliknięcie na plik zapisuje jego ścieżkę w
	 * {@link android.content.SharedPreferences SharedPreferences} i zamyka okno.
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position,
			final long id) {

		Option option = adapter.getItem(position);

		// Every type other than DIRECTORY, UNKNOWN included, is stored as the chosen file.
		if (option.getType() == pl.pelritec.android.filechooser.Option.Type.DIRECTORY) {

			currentDir = new File(option.getPath());
			fill(currentDir);

		} else {
			
			onFileClick(option);
		}
	}

	/**
	 * Metoda wywoływana przy kliknięciu na plik (nie-katalog).
	 * 
	 * @param option
	 */
	private void onFileClick(final Option option) {

		String path = option.getPath();

		Log.d(TAG, "Selected file: " + path);

		// The stored absolute path is what onBindDialogView later uses to reopen this folder and
		// select the file.
		persistString(path);
		
		// The only way a file choice closes the dialog, since its buttons are removed in
		// onPrepareDialogBuilder.
		getDialog().dismiss();
	}

}
