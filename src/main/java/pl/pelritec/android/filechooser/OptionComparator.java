/*
 * Orders chooser entries with directories before other types, and by case-insensitive name within
 * the same type.
 */
package pl.pelritec.android.filechooser;

import java.util.Comparator;

public class OptionComparator implements Comparator<Option> {

	@Override
	public int compare(Option o1, Option o2) {
		if (o1.getType() == o2.getType()) {
			return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
		} else {
			if (o1.getType() == Option.Type.DIRECTORY) return -1;
			else return 1;
		}
	}

}
