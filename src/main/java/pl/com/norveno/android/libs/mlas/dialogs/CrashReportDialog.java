/*
 * Shows a dialog that previews a crash log and lets the user send the log files through a share
 * chooser. On first creation it copies the current ".mlasLog" files from the "logs" directory
 * beside the vector database into a cleared "temp" subdirectory, then renames the originals to
 * ".log", then collects the copied paths. The order matters: renaming first would leave nothing
 * matching ".mlasLog" to copy. On recreation the path list comes from the saved state instead. The
 * list shows the lines of the first path only, while the positive button shares every path as
 * FileProvider URIs.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class CrashReportDialog extends DialogFragment {
	public static final String TAG = "CrashReportDialog";
	
	/**
	 * Bundle key under which logsToSend survives recreation of the fragment.
	 */
	private static final String FILES_TO_SEND_KEY = "fileToSend";
	
	/**
	 * Paths of the copies inside the temp directory, not of the original logs; null if a restored
	 * bundle lacks the key.
	 */
	private ArrayList<String> logsToSend;
	
	private ListView crashReportList;
	private TextView expandCrashReport;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Only a fresh creation touches the file system. Repeating it after rotation would clear
		// the temp copies and find no ".mlasLog" originals left to copy.
		if(savedInstanceState == null) {
			prepareLogsToSend();
			setLogsAsOld();
			
			logsToSend = getLogFilesToSend();
		} else {
			logsToSend = savedInstanceState.getStringArrayList(FILES_TO_SEND_KEY);
		}
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.crash_report_dialog, null);
		
		final TextView textView = (TextView)dialogView.findViewById(R.id.crash_report_description);
		textView.setText(R.string.crash_report_dialog_text);
		
		crashReportList = (ListView)dialogView.findViewById(R.id.crash_report_ListView);
		// With nothing to send the dialog dismisses itself at once, though the view is still built
		// and the dialog returned.
		if(logsToSend != null && logsToSend.size() > 0) {
			crashReportList.setAdapter(new FileReaderAdapter(inflater));
		} else {
			dismiss();
		}
		
		expandCrashReport = (TextView)dialogView.findViewById(R.id.crash_report_expand);
		// Revealing is one-way: the tap shows the list and hides the expand link, so nothing
		// collapses it again.
		expandCrashReport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(crashReportList.getVisibility() == View.GONE) {
					crashReportList.setVisibility(View.VISIBLE);
					expandCrashReport.setVisibility(View.GONE);
				}
				
			}
		});
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(dialogView);
        builder.setPositiveButton(R.string.crash_report_dialog_send, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendLog();
			}
		});
        builder.setNegativeButton(R.string.crash_report_dialog_dontsend, null);
    
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putStringArrayList(FILES_TO_SEND_KEY, logsToSend);
		super.onSaveInstanceState(outState);
	}
	
	private class ViewHolder {
		public TextView tv;
	}
	
	/**
	 * Lists the lines of the first file in logsToSend, read once when the adapter is constructed.
	 */
	private class FileReaderAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		
		private List<String> lines;
		
		public FileReaderAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
			lines = loadLines();
		}
		
		
		/**
		 * Reads the whole file into memory line by line. A read error is printed and the lines
		 * read before it are kept, so a broken file yields a partial or empty preview.
		 */
		private List<String> loadLines() {
			List<String> result = new ArrayList<String>();
			
			if(logsToSend == null || logsToSend.size() <= 0)
				return null;
			
			String path = logsToSend.get(0);
			
			FileReader fReader = null;
			BufferedReader bufferedReader = null;
			try {
				fReader = new FileReader(path);
				bufferedReader = new BufferedReader(fReader);
				
				String line = null;
				while((line = bufferedReader.readLine()) != null) {
					result.add(line);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			} finally {
				try {
					// The BufferedReader is closed first; the FileReader is closed afterwards as
					// well in case the wrapper was never created.
					if(bufferedReader != null)
						bufferedReader.close();
					if(fReader != null)
						fReader.close();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			
			
			return result;
		}
		
		
		@Override
		public int getCount() {
			return lines.size();
		}

		@Override
		public Object getItem(int position) {
			return lines.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are identified by position only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String item = (String)getItem(position);

			ViewHolder holder = null;
			// A recycled row already carries its ViewHolder in the tag, so only new rows are
			// inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.crash_report_line_row, null);
				holder = new ViewHolder();

				holder.tv = (TextView) convertView.findViewById(R.id.crash_report_line_row_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tv.setText(item);
			return convertView;
		}

	}
	
	/**
	 * The branch depends on the count. More than one path uses ACTION_SEND_MULTIPLE with a list of
	 * URIs, exactly one uses ACTION_SEND with a single stream, and an empty list sends nothing.
	 * Both address report_email_address and take the first file's name as the subject. Each URI
	 * comes from a FileProvider whose authority is the package name plus ".provider".
	 */
	private void sendLog() {
		
		if(logsToSend.size() > 1) {
			Intent i = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {getString(R.string.report_email_address)});
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, new File(logsToSend.get(0)).getName());
			
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for(String path : logsToSend) {
				Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(path));
				uris.add(uri);
			}
			
			i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			
			getActivity().startActivity(Intent.createChooser(i, getString(R.string.crash_report_dialog_chooser_title)));
		} else if(logsToSend.size() == 1){
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {getString(R.string.report_email_address)});
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, new File(logsToSend.get(0)).getName());
			
			Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(logsToSend.get(0)));
			i.putExtra(Intent.EXTRA_STREAM, uri);
			
			// In the single-file branch only, installs a VmPolicy built with no options, replacing
			// any StrictMode VM policy set earlier, before the chooser starts.
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
			getActivity().startActivity(Intent.createChooser(i, getString(R.string.crash_report_dialog_chooser_title)));
		}
			
	}
	
	// Copies the current log files into the "temp" subdirectory, which is cleared first.
	private void prepareLogsToSend() {
		// The logs directory is "logs" in the parent directory of the vector database path, the
		// same location getLogFiles and getLogFilesToSend compute.
		File logsDir = new File(new File(AppProperties.getInstance().getVectorDbPath()).getParent(), "logs");
		
		File tempDir = new File(logsDir, "temp");
		tempDir.mkdirs();
		// Clearing first keeps copies from an earlier report out of this one.
		for(File delFile : tempDir.listFiles())
			delFile.delete();
		
		for(File logFile : getLogFiles()) {
			InputStream in = null;
			OutputStream out = null;
			
			try {
				in = new FileInputStream(logFile);
				out = new FileOutputStream(new File(tempDir, logFile.getName()));

				// Copies in 1 KB chunks until read returns -1 at end of stream.
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}

				in.close();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if(in != null)
						in.close();
					if(out!= null)
						out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Renaming marks logs as already offered, because getLogFiles matches only ".mlasLog". replace
	 * acts on every occurrence in the full path, not just the extension.
	 */
	private void setLogsAsOld() {
		File[] files = getLogFiles();
		
		if(files != null && files.length > 0) {
			for(File file : files) {
				String pathNewFile = file.getPath().replace(".mlasLog", ".log");
				
				file.renameTo(new File(pathNewFile));
			}
		}
	}
	
	/**
	 * listFiles returns null when the logs directory can't be listed, which is why setLogsAsOld
	 * checks for null.
	 */
	private File[] getLogFiles() {
		return new File(new File(AppProperties.getInstance().getVectorDbPath()).getParent(), "logs").listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".mlasLog");
			}
		});
	}
	
	/**
	 * Only ".mlasLog" names are kept; for example, a temp directory holding "a.mlasLog" and
	 * "b.txt" yields one path, ".../logs/temp/a.mlasLog". The listing order decides which file is
	 * previewed and used as the subject.
	 */
	private ArrayList<String> getLogFilesToSend() {
		File logsDir = new File(new File(AppProperties.getInstance().getVectorDbPath()).getParent(), "logs");
		File[] files = new File(logsDir, "temp").listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".mlasLog");
			}
		});

		ArrayList<String> result = new ArrayList<String>();
		for(int i = 0; i < files.length; i++) {
			result.add(files[i].getPath());
		}
		
		return result;
	}
	
}
