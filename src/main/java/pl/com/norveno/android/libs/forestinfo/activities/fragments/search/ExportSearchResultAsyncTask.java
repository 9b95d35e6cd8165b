/*
 * Exports the search results to an Excel sheet in the background, then offers the file for
 * sharing. onPreExecute shows a blocking progress dialog. doInBackground reads the stored
 * selections and the joined subarea rows, writes a workbook into an emptied cache folder and keeps
 * the file in a field. onPostExecute reads that field to open a share picker, or shows a failure
 * toast, and then dismisses the dialog. The database helper is created in the constructor and
 * closed when the background work ends.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.dao.RawRowMapper;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import pl.com.jalrovia.ExportResult;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FSubarea;
import pl.com.norveno.android.libs.forestinfo.data.models.search.MlasSelection;
import pl.com.norveno.android.libs.forestinfo.data.models.search.MlasSelectionIntegerItem;

public class ExportSearchResultAsyncTask extends
		AsyncTask<Void, Void, ExportResult> {
	/**
	 * MIME type passed to the share picker along with the file path.
	 */
	private static final String MIME_EXCEL = "application/vnd.ms-excel";
	/**
	 * Timestamp pattern for the file name; the result goes through FileHelper's illegal-character
	 * replacement before use.
	 */
	private static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
	ResultTableFragment resultTableFragment;
	DatabaseOpenHelper mDataDb;
	/**
	 * First row of the raw count query; only index 0 is read, in the summary.
	 */
	String[] subareaCounter;
	String[] minSelection;
	/**
	 * Set in doInBackground and read in onPostExecute, which reads it only on SUCCESS, so early
	 * failures that leave it null never reach it.
	 */
	File file = null;
	
	private ProgressDialog mSaveProgress = null;
	private String mResultDesc = null;

	public ExportSearchResultAsyncTask(
			ResultTableFragment resultTableFragment, String databaseName) {
		this.resultTableFragment = resultTableFragment;
		// The task owns this helper and closes it in doInBackground's finally block.
		this.mDataDb = new DatabaseOpenHelper(databaseName, 17);
	}

	@Override
	protected void onPreExecute() {
		mSaveProgress = new ProgressDialog(resultTableFragment.getActivity());
		mSaveProgress.setMessage(resultTableFragment.getActivity().getText(
				R.string.export_progress));
		// The dialog cannot be dismissed by the user; it closes only in onPostExecute, after
		// either outcome.
		mSaveProgress.setCancelable(false);
		mSaveProgress.setCanceledOnTouchOutside(false);
		mSaveProgress.show();
		super.onPreExecute();
	}

	@Override
	protected ExportResult doInBackground(Void... params) {
		try {
			List<MlasSelection> mlasSelections = this.mDataDb
					.getDao(MlasSelection.class).queryForAll();
			// Counts non-null forest addresses across the whole f_arodes table, not only the
			// selected rows.
			subareaCounter = this.mDataDb.getDao(FSubarea.class).queryRaw("SELECT COUNT(f_arodes.adress_forest) FROM f_arodes").getFirstResult();
			minSelection = this.mDataDb.getDao(MlasSelectionIntegerItem.class).queryRaw("SELECT MIN(selection_id) FROM mlas_selection_integer_item").getFirstResult();
			// With no stored selection, the task fails before touching any files, and the finally
			// block still closes the database.
			if (mlasSelections.size() == 0)
				return ExportResult.FAILED;
			else {
				// The sheet title is the description of the last element returned by queryForAll.
				mResultDesc = mlasSelections.get(mlasSelections.size() -1).getDescription();
				// Joins selection items to subareas and arodes on arodes_int_num, and GROUP BY
				// keeps one row per arodes_int_num. The mapper reads columns by position, so the
				// select list order must stay address, area type, sub area, arodes id, selection
				// id.
				List<FSubarea> fSubareas = this.mDataDb.getDao(FSubarea.class).queryRaw("SELECT DISTINCT f_arodes.adress_forest,f_subarea.area_type_cd,f_subarea.sub_area,f_arodes.arodes_int_num,mlas_selection_integer_item.selection_id FROM mlas_selection_integer_item,f_subarea,f_arodes WHERE mlas_selection_integer_item.referenced_id=f_subarea.arodes_int_num AND f_subarea.arodes_int_num=f_arodes.arodes_int_num GROUP BY f_arodes.arodes_int_num ORDER BY mlas_selection_integer_item.selection_id,f_arodes.order_key", 
				new RawRowMapper<FSubarea>() {
					@Override
					public FSubarea mapRow(String[] columnNames,
							String[] resultColumns) {
						FSubarea row = new FSubarea();
						row.setAddressForest(resultColumns[0]);
						row.setAreaTypeCd(resultColumns[1]);
						// A null sub_area stays null, so the total skips it and its cell is left
						// empty.
						row.setSubArea(resultColumns[2] != null ? Float.parseFloat(resultColumns[2]) : null);
						row.setArodID(Integer.parseInt(resultColumns[3]));
						row.setSelectionID(Integer.parseInt(resultColumns[4]));
						return row;
					}
				}).getResults();
				
				File basePath = resultTableFragment.getActivity().getExternalCacheDir();
				// getExternalCacheDir returns null when external storage is unavailable.
				if (basePath == null) {
					return ExportResult.FAILED;
				}
				File MyDir = new File(basePath.getAbsolutePath() + "/TemporaryExcelFiles");				
				// Emptying the folder first means only the newest export remains in it.
				FileHelper.deleteDirectoryWithContent(MyDir);
				MyDir.mkdirs();
				
				// If mkdirs could not create the folder, the export fails.
				if (MyDir.exists()) {

					Calendar c = Calendar.getInstance();
					SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_NOW);
					String formattedDate = df.format(c.getTime());
					String fileName = "Wyszukiwanie_"+formattedDate;
					fileName = FileHelper.replaceIllegalCharsFromFileName(fileName, "_");
					
					file = new File(MyDir,fileName+".xls");

					WritableWorkbook workbook = Workbook.createWorkbook(file);
					// The finally block closes the workbook even when adding a cell throws;
					// write() is reached only after every cell is added.
					try {

					WritableSheet currentSheet = workbook.createSheet(resultTableFragment.getString(R.string.forestinfo_search_result_dialog_title), 0);

					// This is bold 12-point Times with no underline set, and it is used for every
					// cell, headers and data alike.
					WritableFont timesBoldUnderline = new WritableFont(WritableFont.TIMES, 12);
					timesBoldUnderline.setColour(Colour.PALETTE_BLACK);
					timesBoldUnderline.setBoldStyle(WritableFont.BOLD);					
					WritableCellFormat fontBoldUnderline = new WritableCellFormat(timesBoldUnderline);
					fontBoldUnderline.setAlignment(Alignment.CENTRE);
					fontBoldUnderline.setVerticalAlignment(VerticalAlignment.CENTRE);
					fontBoldUnderline.setWrap(true);
					
					// The 0.## pattern shows at most two decimals and drops trailing zeros.
					WritableCellFormat floatFormat = new WritableCellFormat(new NumberFormat("0.##"));
					floatFormat.setShrinkToFit(true);
					floatFormat.setFont(timesBoldUnderline);

					// Widths for the address, area type and sub area columns.
					currentSheet.setColumnView(0, 25);
					currentSheet.setColumnView(1, 10);
					currentSheet.setColumnView(2, 12);

					// Summary
					Float sumaryKey = 0f;
					for (FSubarea subarea : fSubareas){
						if (subarea.getSubArea() != null)
							sumaryKey += subarea.getSubArea();
					}				
					// The resource format takes the row count, the count string and the rounded
					// total, in that order. The English locale makes the decimal separator a dot.
					// For example, 0.125 + 0.5 gives "0.625", which rounds HALF_UP to 0.63.
					String summaryStr = String.format(Locale.ENGLISH,
							resultTableFragment.getActivity().getString(R.string.forestinfo_search_table_result_counter),
							fSubareas.size(),
							subareaCounter[0],
							new BigDecimal(sumaryKey.toString()).setScale(2, RoundingMode.HALF_UP).floatValue());
					// The formatted summary must contain a newline, or reading summaryList[1]
					// throws.
					String[] summaryList = summaryStr.split("\n");

					// Rows 0 to 2 hold the title and the two summary lines, row 3 holds the
					// headers, and data starts at row 4.
					Label mainTitleCell = new Label(0, 0, mResultDesc, fontBoldUnderline);
					Label summaryKeyCell = new Label(0, 1, summaryList[0], fontBoldUnderline);
					Label summaryValueCell = new Label(0, 2, summaryList[1], fontBoldUnderline);
					
					Label forestAddressCell = new Label(0, 3, resultTableFragment.getActivity().getString(R.string.forestinfo_search_result_address_forest), fontBoldUnderline);
					Label areaTypeCell = new Label(1, 3, resultTableFragment.getActivity().getString(R.string.forestinfo_search_result_area_type), fontBoldUnderline);
					Label subareaKeyCell = new Label(2, 3, resultTableFragment.getActivity().getString(R.string.forestinfo_search_result_sub_area), fontBoldUnderline);
					
					currentSheet.addCell(mainTitleCell);
					currentSheet.addCell(summaryKeyCell);
					currentSheet.addCell(summaryValueCell);
				
					
					
					currentSheet.addCell(forestAddressCell);
					currentSheet.addCell(areaTypeCell);
					currentSheet.addCell(subareaKeyCell);			
									
					for(int i=0;i<fSubareas.size();i++){						
						Label row_forestAddress = new Label(0, i+4, fSubareas.get(i).getAddressForest(),fontBoldUnderline);
						Label row_forestArea = new Label(1, i+4,fSubareas.get(i).getAreaTypeCd(),fontBoldUnderline);
						// Going through the float's string keeps its short decimal form, so 0.1f
						// becomes 0.1 rather than 0.10000000149011612.
						double subArea = fSubareas.get(i).getSubArea() != null ? new Double(String.valueOf(fSubareas.get(i).getSubArea())) : 0;
						jxl.write.Number row_forestSubArea = new jxl.write.Number(2,i+4,subArea,floatFormat);
						currentSheet.addCell(row_forestAddress);
						currentSheet.addCell(row_forestArea);
						// A null area leaves the cell blank instead of writing the 0 computed
						// above.
						if (fSubareas.get(i).getSubArea() != null)
							currentSheet.addCell(row_forestSubArea);
					}
					
					workbook.write();
					} finally {
						workbook.close();
					}
				} else {          
					return ExportResult.FAILED;
				}     
			}
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), e.toString());
			// Database errors are not turned into FAILED; they propagate as an unchecked
			// exception.
			throw new RuntimeException("Database query error", e);
		} catch (WriteException e) {
			e.printStackTrace();
			return ExportResult.FAILED;
		} catch (IOException e) {
			e.printStackTrace();
			return ExportResult.FAILED;
		} finally {
			// Runs on every path, including returns and the rethrown exception.
			mDataDb.close();
		}
		
		return ExportResult.SUCCESS;
	}
	
	@Override
	protected void onPostExecute(ExportResult result) {
		if (ExportResult.SUCCESS.equals(result)) {
			ShareIntentPicker sharedIntentPicker = new ShareIntentPicker();
			Bundle args = new Bundle();
			args.putString("fileUriKey", file.toString());
			args.putString("fileMimePicker", MIME_EXCEL);
			sharedIntentPicker.setArguments(args);
			FragmentManager fragmentManager = resultTableFragment.getFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			// Removing any fragment with the same tag first keeps a single picker on screen.
			Fragment prev = fragmentManager.findFragmentByTag("filePickerDialogFragment");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.add(sharedIntentPicker, "filePickerDialogFragment");
			ft.commit();
		} else if (ExportResult.FAILED.equals(result)) {
			Toast.makeText(resultTableFragment.getActivity(), resultTableFragment.getActivity().getString(R.string.export_failed),
					Toast.LENGTH_LONG).show();			
		}
		
		mSaveProgress.dismiss();
		super.onPostExecute(result);
	}
}
