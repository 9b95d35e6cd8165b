/*
 * Writes one note as a two-column sheet of labels and values into an .xls file in the external
 * cache, then offers the file for sharing. onPreExecute shows a blocking progress dialog.
 * doInBackground recreates a temporary folder and builds the workbook with jxl. onPostExecute
 * either opens a share picker for the file or shows a failure toast, and then closes the dialog.
 * The file field is set in the background step and read in onPostExecute, which is how the written
 * path passes between them. Which rows appear depends on the note's fields, whether it counts as a
 * recommendation, and the full-version flag.
 */
package pl.com.jalrovia;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import jxl.Workbook;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;
import pl.com.norveno.android.libs.commons.io.FileHelper;

public class ExportSingleNoteAsyncTask extends AsyncTask<Integer, Void, ExportResult> {
    private static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";
    @SuppressWarnings("FieldCanBeLocal")
    private static final String MIME_EXCEL = "application/vnd.ms-excel";
    Activity activity;
    String fileName;
    NoteModel note;
    boolean isFullAppVersion;
    /**
     * Created in onPreExecute and dismissed at the end of onPostExecute, whichever result is
     * returned.
     */
    private ProgressDialog mSaveProgress = null;
    File file = null;

    ExportSingleNoteAsyncTask(
            Activity activity,
            String fileName,
            NoteModel note,
            boolean isFullAppVersion) {
        this.activity = activity;
        this.fileName = fileName;
        this.note = note;
        this.isFullAppVersion = isFullAppVersion;
    }

    @Override
    protected void onPreExecute() {
        mSaveProgress = new ProgressDialog(activity);
        mSaveProgress.setMessage(activity.getText(R.string.export_progress));
        // Back and outside touches cannot cancel it, so it stays until onPostExecute dismisses it.
        mSaveProgress.setCancelable(false);
        mSaveProgress.setCanceledOnTouchOutside(false);
        mSaveProgress.show();
        super.onPreExecute();
    }

    @Override
    protected ExportResult doInBackground(Integer... params) {
        // When external storage is unavailable the cache dir is null, and the export fails before
        // anything is written.
        File folder = activity.getExternalCacheDir();
        if (folder == null) {
            return ExportResult.FAILED;
        }

        File temporaryExcelFilesFolder = new File(folder.getAbsolutePath() + "/" + "TemporaryExcelFiles");

        // The folder is wiped first, so only the file from the latest export is kept and an
        // earlier file is never appended to.
        FileHelper.deleteDirectoryWithContent(temporaryExcelFilesFolder);

        // mkdirs returns false both on failure and when the folder already exists, so its result
        // is only logged and the exists check below decides.
        if (temporaryExcelFilesFolder.mkdirs())
            Log.d("MKDIR", "true");

        if (!(temporaryExcelFilesFolder.exists())) {
            return ExportResult.FAILED;
        }

        file = new File(temporaryExcelFilesFolder, fileName + ".xls");

        WritableWorkbook workbook = null;
        try {
            workbook = Workbook.createWorkbook(file);
            //Excel sheet name. 0 represents first sheet
            WritableSheet sheet = workbook.createSheet(activity.getString(R.string.note), 0);

            //Excel font.
            WritableFont fontCellText = new WritableFont(WritableFont.TIMES, 10);
            fontCellText.setColour(Colour.BLACK);

            //Excel font
            //Used for section titles
            WritableFont fontTitle = new WritableFont(WritableFont.TIMES, 12);
            fontTitle.setColour(Colour.GREEN);
            fontTitle.setBoldStyle(WritableFont.BOLD);

            //Object with formatting for cell with title
            WritableCellFormat cellFormatTitle = new WritableCellFormat(fontTitle);

            Label label;
            // The title names a recommendation when isRecommendation holds; otherwise it names
            // note details.
            if (!isRecommendation(note)) {
                label = new Label(0, 0, activity.getResources().getString(R.string.title_noteDetails), cellFormatTitle);
            } else {
                label = new Label(0, 0, activity.getResources().getString(R.string.title_recommendation), cellFormatTitle);
            }

            // Row 0 holds the title, merged across columns 0 to 2. Labels go in column 0 and
            // values in column 1, which are set to 20 and 30 characters wide.
            sheet.mergeCells(0, 0, 2, 0);
            sheet.addCell(label);
            sheet.setColumnView(0,20);
            sheet.setColumnView(1,30);

            // Address and content always take rows 1 and 2; every later row is optional.
            sheet.addCell(new Label(0, 1, activity.getResources().getString(R.string.detailsAddress)));
            sheet.addCell(new Label(1, 1, note.getAddressForest()));

            sheet.addCell(new Label(0, 2, activity.getResources().getString(R.string.detailsContent)));
            sheet.addCell(new Label(1, 2, note.getNoteText()));

            // rowNumber is the next free row. Each optional field writes its label with
            // rowNumber++ and its value at rowNumber - 1, so both land on the same row and skipped
            // fields leave no gaps. For example, a recommendation with a check date puts that date
            // on row 3, the recommendation date on row 4, status on row 5, and the next field
            // present on row 6.
            int rowNumber = 3;
            if (note.getCheckDate() != null) {
                // The full version and recommendations label the check date with detailsDate;
                // other notes use detailsNoteDate.
                if (isFullAppVersion || isRecommendation(note)) {
                    sheet.addCell(new Label(0, rowNumber++, activity.getResources().getString(R.string.detailsDate)));
                } else {
                    sheet.addCell(new Label(0, rowNumber++, activity.getResources().getString(R.string.detailsNoteDate)));
                }
                sheet.addCell(new Label(1, rowNumber - 1, new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(note.getCheckDate())));
            }
            if (isRecommendation(note)) {
                sheet.addCell(new Label(0, rowNumber++, activity.getResources().getString(R.string.detailsRecommendationDate)));
                // For a recommendation this row is written even without a recommendation date, and
                // its value is then empty.
                sheet.addCell(new Label(1, rowNumber - 1, note.getRecommendationDate() != null
                        ? new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(note.getRecommendationDate())
                        : ""));
            }
            // The status row is left out for plain notes outside the full version.
            if(isFullAppVersion || isRecommendation(note)){
                sheet.addCell(new Label(0, rowNumber++, activity.getResources().getString(R.string.detailsStatus)));
                sheet.addCell(new Label(1, rowNumber - 1, note.getNoteUserType()));
            }

            if (note.getPlanPos() != null) {
                sheet.addCell(new Label(0, rowNumber++, activity.getResources().getString(R.string.detailsPlan)));
                sheet.addCell(new Label(1, rowNumber - 1, note.getPlanPos()));
            }
            if (note.getActivityCd() != null) {
                sheet.addCell(new Label(0, rowNumber++, activity.getResources().getString(R.string.detailsActivity)));
                sheet.addCell(new Label(1, rowNumber - 1, note.getActivityCd()));
            }
            if (note.getBookingDate() != null) {
                sheet.addCell(new Label(0, rowNumber++, activity.getResources().getString(R.string.detailsactivityDate)));
                sheet.addCell(new Label(1, rowNumber - 1, note.getBookingDate()));
            }
            if (note.getTypSzac() != null) {
                sheet.addCell(new Label(0, rowNumber++, activity.getResources().getString(R.string.detailsEstimation)));
                sheet.addCell(new Label(1, rowNumber - 1, note.getTypSzac()));
            }
            if (note.getRokSzac() != null) {
                sheet.addCell(new Label(0, rowNumber++, activity.getResources().getString(R.string.detailsEstimationYear)));
                sheet.addCell(new Label(1, rowNumber - 1, String.valueOf(note.getRokSzac())));
            }
            // Numeric fields appear only when above zero, so a zero or negative value is left out
            // rather than written.
            if (note.getNrRapt() > 0) {
                sheet.addCell(new Label(0, rowNumber++, activity.getResources().getString(R.string.detailsAgenda)));
                sheet.addCell(new Label(1, rowNumber - 1, String.valueOf(note.getNrRapt())));
            }
            if (note.getNrZlc() > 0) {
                sheet.addCell(new Label(0, rowNumber++, activity.getResources().getString(R.string.detailsOrder)));
                sheet.addCell(new Label(1, rowNumber - 1, String.valueOf(note.getNrZlc())));
            }
            if (note.getNrZes() > 0) {
                sheet.addCell(new Label(0, rowNumber++, activity.getResources().getString(R.string.detailsCompilation)));
                sheet.addCell(new Label(1, rowNumber - 1, String.valueOf(note.getNrZes())));
            }
            // From here on, non-null object fields are written through String.valueOf.
            if (note.getSubStockNr() != null) {
                sheet.addCell(new Label(0, rowNumber++, activity.getResources().getString(R.string.detailsStock)));
                sheet.addCell(new Label(1, rowNumber - 1, String.valueOf(note.getSubStockNr())));
            }
            if (note.getBeginQty() > 0) {
                sheet.addCell(new Label(0, rowNumber++, activity.getResources().getString(R.string.detailsBeginQty)));
                sheet.addCell(new Label(1, rowNumber - 1, String.valueOf(note.getBeginQty())));
            }
            if (note.getStockQty() > 0) {
                sheet.addCell(new Label(0, rowNumber++, activity.getResources().getString(R.string.detailsStockQty)));
                sheet.addCell(new Label(1, rowNumber - 1, String.valueOf(note.getStockQty())));
            }
            if (note.getArtNr() != null) {
                sheet.addCell(new Label(0, rowNumber++, activity.getResources().getString(R.string.detailsArtNr)));
                sheet.addCell(new Label(1, rowNumber - 1, String.valueOf(note.getArtNr())));
            }

            // The details section starts on the row after the last one written, with its own title
            // in column 0. It requires both a type above 8 and a realization date.
            if(hasRecommendation(note)) {
                sheet.addCell(new Label(0, rowNumber++, activity.getResources().getString(R.string.title_recommendationDetails), cellFormatTitle));

                // The realization date row is written only when the date is set and formats to
                // non-empty text.
                if (note.getRealizationDate() != null &&
                        !(new SimpleDateFormat(SIMPLE_DATE_FORMAT)).format(note.getRealizationDate()).isEmpty()) {
                    sheet.addCell(new Label(0, rowNumber++, activity.getResources().getString(R.string.detailsRealilationDate)));
                    sheet.addCell(new Label(1, rowNumber - 1, new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(note.getRealizationDate())));
                }
                if (note.getRealizationStatus() != null) {
                    sheet.addCell(new Label(0, rowNumber++, activity.getResources().getString(R.string.detailsRealilationStatus)));
                    sheet.addCell(new Label(1, rowNumber - 1, note.getRealizationStatus()));
                }
                if (note.getRecommendationNote() != null) {
                    sheet.addCell(new Label(0, rowNumber++, activity.getResources().getString(R.string.detailsRecommendationComment)));
                    sheet.addCell(new Label(1, rowNumber - 1, note.getRecommendationNote()));
                }
                if (note.getNoteOwnerName() != null) {
                    sheet.addCell(new Label(0, rowNumber++, activity.getResources().getString(R.string.detailsRecommendationOwner)));
                    sheet.addCell(new Label(1, rowNumber - 1, note.getNoteOwnerName()));
                }
                if (note.getNoteResponderName() != null) {
                    sheet.addCell(new Label(0, rowNumber++, activity.getResources().getString(R.string.detailsRecommendationResponder)));
                    sheet.addCell(new Label(1, rowNumber - 1, note.getNoteResponderName()));
                }
            }

            // write must come before close for the contents to reach the file; workbook is then
            // set to null so that finally does not close it again.
            workbook.write();
            workbook.close();
            workbook = null;
        } catch (IOException e) {
            e.printStackTrace();
            return ExportResult.FAILED;
        } catch (WriteException e) {
            e.printStackTrace();
            return ExportResult.FAILED;
        } finally {
            // Reached with a non-null workbook only after an I/O or write error; it closes the
            // partly built workbook and ignores any error from that close.
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (Exception ignored) {
                }
            }
        }

        return ExportResult.SUCCESS;
    }

    /**
     * True when the type is above 8 or a recommendation note is set, so a note with a
     * recommendation comment counts as a recommendation whatever its type.
     */
    private boolean isRecommendation(NoteModel note) {
        return (note.getNoteType() > 8 || note.getRecommendationNote() != null);
    }

    /**
     * Stricter than isRecommendation, since it needs both a type above 8 and a realization date;
     * any note that passes it also passes isRecommendation.
     */
    private boolean hasRecommendation(NoteModel note) {
        return (note.getNoteType() > 8 && note.getRealizationDate() != null );
    }


    @Override
    protected void onPostExecute(ExportResult result) {
        // The share picker receives the file path and the Excel MIME type as its arguments.
        if (ExportResult.SUCCESS.equals(result)) {
            ShareIntentPicker fileUriPicker = new ShareIntentPicker();

            Bundle bundle = new Bundle();

            bundle.putString("fileUriKey", file.toString());
            bundle.putString("fileMimePicker", MIME_EXCEL);

            fileUriPicker.setArguments(bundle);

            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Any earlier picker with the same tag is removed in the same transaction, so only one
            // picker is shown after repeated exports.
            Fragment prev = fragmentManager.findFragmentByTag("filePickerDialogFragment");

            if (prev != null) {
                fragmentTransaction.remove(prev);
            }

            fragmentTransaction.add(fileUriPicker, "filePickerDialogFragment");
            fragmentTransaction.commit();
        } else if (ExportResult.FAILED.equals(result)) {
            // A failure shows a long toast built from the application context rather than the
            // activity.
            Toast.makeText(activity.getApplication().getApplicationContext(), activity.getString(R.string.export_failed), Toast.LENGTH_LONG).show();
        }
        // Runs for both results, after the picker has been committed or the toast shown.
        mSaveProgress.dismiss();
        super.onPostExecute(result);
    }
}
