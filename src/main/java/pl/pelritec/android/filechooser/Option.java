/*
 * Immutable entry of a file list that carries a display name, a data string, a path, a Type and an
 * icon, all fixed by the constructor.
 */
package pl.pelritec.android.filechooser;

import android.graphics.drawable.Drawable;

/**
 * Pozycja listy plików: plik, katalog lub plik nieznanego typu.
 */
public class Option {

	/**
	 * Rodzaj pozycji.
	 */
	public enum Type {
		DIRECTORY, FILE, UNKNOWN
	}

	private final String name;
	private final String data;
	private final String path;
	private final Type type;
	private final Drawable drawable;

	public Option(String name, String data, String path, Type type, Drawable drawable) {
		this.name = name;
		this.data = data;
		this.path = path;
		this.type = type;
		this.drawable = drawable;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public String getPath() {
		return path;
	}

	public Type getType() {
		return type;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	@Override
	public String toString() {
		// Prints the type and the path, e.g. "DIRECTORY /sdcard/Download".
		return type + " " + path;
	}
}
