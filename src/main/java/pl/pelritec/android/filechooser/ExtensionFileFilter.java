package pl.pelritec.android.filechooser;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Directories are always accepted so the user can navigate. Files are matched by extension,
 * ignoring case.
 */
public class ExtensionFileFilter implements FileFilter {

	private final List<String> extensions;

	public ExtensionFileFilter(String... extensionsArgs) {
		// empty (match all files)
		if(extensionsArgs==null || extensionsArgs.length==0) {
			extensions = Collections.emptyList();
		} else {
			// non empty - lookup for allowed file extensions
			extensions = new ArrayList<String>();
			// lower case extensions and trim empty spaces
			for(String e : extensionsArgs) {
				// Normalised so "PDF " matches "pdf". A null entry becomes "", which matches files
				// without an extension.
				extensions.add(StringUtils.trimToEmpty(e).toLowerCase());
			}
		}
	}

	@Override
	public boolean accept(File file) {
		if(file.isDirectory()) return true;
		// empty (match all files)
		if(extensions.isEmpty()) return true;
		// non empty - lookup for allowed file extensions
		String ext = FilenameUtils.getExtension(file.getName());
		// getExtension gives "" when the name has no dot.
		ext = StringUtils.trimToEmpty(ext).toLowerCase();
		return extensions.contains(ext);
	}

}
