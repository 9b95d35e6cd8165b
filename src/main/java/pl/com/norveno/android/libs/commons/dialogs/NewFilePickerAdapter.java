/*
 * Filters and orders files for the picker list. addAll drops hidden or dot-named entries and keeps
 * folders, plus files with a wanted extension when showFiles is set. It sorts the batch and
 * appends it. Each row shows the name, with "/" after folders.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the in-app file picker: folders first, then files with one of the wanted extensions
 * (no files at all when showFiles is false), each group by name. Hidden entries are left out.
 */
class NewFilePickerAdapter extends ArrayAdapter<File> {

	private final String[] extensions;
	private final boolean showFiles;

	NewFilePickerAdapter(Context context, String[] extensions, boolean showFiles) {
		super(context, android.R.layout.simple_list_item_1, android.R.id.text1, new ArrayList<File>());
		this.extensions = extensions;
		this.showFiles = showFiles;
	}

	@Override
	public void addAll(File... items) {
		List<File> shown = new ArrayList<File>();
		for (File file : items) {
			// Dot-prefixed names are also dropped, in addition to whatever isHidden reports.
			if (file.isHidden() || file.getName().startsWith(".")) {
				continue;
			}
			if (file.isDirectory() || (showFiles && hasWantedExtension(file))) {
				shown.add(file);
			}
		}
		// Folders sort before files, then names compare case-insensitively: "b/", "Docs/",
		// "a.txt", "B.txt". Only this batch is sorted; super.addAll appends it after any rows
		// already present.
		Collections.sort(shown, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		super.addAll(shown);
	}

	private boolean hasWantedExtension(File file) {
		// With no extensions given, every file is accepted.
		if (extensions == null || extensions.length == 0) {
			return true;
		}
		String name = file.getName().toLowerCase(Locale.US);
		for (String ext : extensions) {
			if (ext == null) {
				continue;
			}
			String e = ext.toLowerCase(Locale.US);
			// Extensions may be given with or without the dot and in any case: "txt" and ".TXT"
			// both become ".txt", which matches "Data.TXT" but not "datatxt".
			if (!e.startsWith(".")) {
				e = "." + e;
			}
			if (name.endsWith(e)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView text = (TextView) view.findViewById(android.R.id.text1);
		File file = getItem(position);
		text.setText(file.isDirectory() ? file.getName() + "/" : file.getName());
		return view;
	}
}
