/*
 * File browser dialog for choosing an NMEA log, stored as the "mockNmeaLogPath" preference. It
 * opens in the parent folder of the saved path, or at the external storage root when no path is
 * saved, and each getDir call replaces the list with that folder's subfolders and then its files.
 * Tapping a folder enters it, "../" goes up, and tapping a file saves its absolute path and
 * dismisses, which notifies the optional feedback listener.
 */
package pl.com.norveno.android.libs.gps.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;

public class GpsComponentConfigDialogMock extends DialogFragment {
	
    /**
     * Row text for going up one folder, compared against the clicked row's text.
     */
    private static final String ParentDirString = "../";
	private List<String> items = null;
	private ListView listView;
	/**
	 * External storage path captured when the fragment is constructed; the "../" row is hidden
	 * only when the listed path string equals it.
	 */
	private String rootDir;
	/**
	 * Folder currently listed; clicked names are resolved against it.
	 */
	private String pickedDir;
	private GpsComponentConfigDialogFeedback feedback;

    public GpsComponentConfigDialogMock() {
        rootDir = Environment.getExternalStorageDirectory().getPath();
	}
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.file_browser, null);

        listView = (ListView) dialogView.findViewById(R.id.list);
        listView.setOnItemClickListener(onListItemClick);
        
        String path = getNmeaLogPathFromConf();
        if (!StringUtils.isNullOrEmpty(path)) {
        	getDir((new File(path)).getParent());
        } else {
            getDir(rootDir);
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
	        .setTitle(R.string.pick_nmea_file)
	        .setView(dialogView)
	        .setNeutralButton(R.string.cancel, null)
	        .create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public void setGpsComponentConfigDialogFeedback(GpsComponentConfigDialogFeedback feedback) {
    	this.feedback = feedback;
    }

    @Override
	public void onDismiss(DialogInterface dialog) {
    	if (feedback != null) {
    		feedback.onDismissConfigDialog();
    	}
    	super.onDismiss(dialog);
	}
	AdapterView.OnItemClickListener onListItemClick =
		new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Rows are plain TextViews from the file_row layout, so the text is the entry name,
			// with a trailing slash on folders.
			String FilePathStrings = ((TextView) view).getText().toString();

		    // java.io.File drops the folder's trailing slash, so "logs/" resolves to the logs
		    // folder.
		    File file = new File(pickedDir, FilePathStrings);

			if (FilePathStrings.equals(ParentDirString)) {
				getDir(new File(pickedDir).getParent());
			} else {
				if (file.isDirectory()) {
					// Unreadable folders are ignored and the list stays unchanged.
					if (file.canRead()) {
						getDir(file.getAbsolutePath());
					}
				} else {
					setNmeaLogPathInConf(file.getAbsolutePath());
					Toast.makeText(getActivity(), "Wybrano: " + file.getName(), Toast.LENGTH_SHORT).show();
					dismiss();
				}
			}
		}
	};
	
    private String getNmeaLogPathFromConf(){
        return GpsProperties.getInstance().getPreference("mockNmeaLogPath");
    }

    private void setNmeaLogPathInConf(String nmeaPath) {
        GpsProperties.getInstance().putPreference("mockNmeaLogPath", nmeaPath);
    }
	
	private void getDir(String dirPath) {
		pickedDir = dirPath;

	    // Collator orders names by the default locale's rules; a TreeSet built on it also drops
	    // names the collator ranks equal.
	    Comparator<? super String> comparator = Collator.getInstance();

		Collection<String> dirs = new TreeSet<String>(comparator);
		Collection<String> files = new TreeSet<String>(comparator);

	    File[] listFiles = (new File(dirPath)).listFiles();
		// listFiles() gives null for a missing or unreadable directory
		if (listFiles != null) {
			for(File file : listFiles){
				if (file.isDirectory()) {
					dirs.add(file.getName() + "/");
				} else {
					files.add(file.getName());
				}
			}
		}
		
		items = new ArrayList<String>();
		items.addAll(dirs);
		items.addAll(files);

		// For example, in /sdcard/logs holding folder a and file b.nmea, the rows are "../", "a/",
		// "b.nmea".
		if(!dirPath.equals(rootDir)) {
			items.add(0, ParentDirString);
		}

		ArrayAdapter<String> fileList;
		fileList = new ArrayAdapter<String>(getActivity(), R.layout.file_row, items);
		
		listView.setAdapter(fileList);
    }
}
