/*
 * Lets a folder listing keep only the entries whose names match a filter text, ignoring case:
 * mode 0 keeps names that start with the text, mode 1 names that contain it (the two entries of
 * filter_names). Mode -1 keeps everything. Folders are matched by name like files.
 */
package com.tellavel.tools.mp3cutter.others;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public class BrowseFilter implements FileFilter {

	private int mode;
	private String text;

	public BrowseFilter(int _mode, String _text)
	{
		mode = _mode;
		text = _text;
	}

	public boolean accept(File file)
	{
		if (mode == -1)
			return true;

		String name = file.getName().toLowerCase(Locale.getDefault());
		String filter = text.toLowerCase(Locale.getDefault());

		if (mode == 0)
			return name.startsWith(filter);
		if (mode == 1)
			return name.contains(filter);
		return false;
	}
}
