/*
 * Builds an Excel spreadsheet from stored notes on a worker thread and then offers the file for
 * sharing. The constructor only stores the export options. onPreExecute shows a blocking progress
 * dialog. doInBackground loads the notes from NotesDatabase, writes a one-sheet workbook into a
 * freshly emptied folder under the external cache directory, and returns SUCCESS or FAILED.
 * onPostExecute then either opens a share picker for the written file or shows a failure toast,
 * and it dismisses the dialog in both cases. Data columns are added one after another, and a
 * column appears only if some note has a value for it or all columns are requested, so column
 * positions shift with the data.
 */
package pl.com.jalrovia;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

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

import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;
import pl.com.norveno.android.libs.commons.io.FileHelper;

/**
 * AsyncTask runs onPreExecute and onPostExecute on the UI thread and doInBackground on a worker
 * thread. The dialog is therefore created and dismissed on the UI thread, while the database query
 * and all workbook writing stay off it.
 */
public class ExportAsyncTask extends AsyncTask<Integer, Void, ExportResult> {
    /**
     * MIME type handed to the share picker together with the file path, so the picker can offer
     * apps that accept spreadsheet files.
     */
    private static final String MIME_EXCEL = "application/vnd.ms-excel";
    /**
     * Pattern used for the check date and the realization date cells: a four-digit year, a
     * two-digit month and a two-digit day, joined by hyphens.
     */
    private static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Set in doInBackground only after the export folder exists. It stays null on the early FAILED
     * return for a missing cache directory, which is why onPostExecute reads it only on SUCCESS.
     */
    File file = null;
    /**
     * Created in onPreExecute and dismissed in onPostExecute. Between those two calls the user
     * cannot close it.
     */
    private ProgressDialog mSaveProgress = null;
    Activity activity;
    /**
     * Filled in doInBackground. List order decides row order: note i goes to the row just below
     * the column headers plus i.
     */
    ArrayList<NoteModel> entries = null;
    String fileName;
    String noteRangeHeader;
    /**
     * Zero means the ids in list are exported and the sheet gets the note-list name. Any other
     * value is passed to the database query as a range, and noteRangeHeader becomes the sheet
     * name.
     */
    int noteRange;
    /**
     * When true, adds the title block above the table, which pushes the table down to row 10, and
     * adds the three-row signature footer below it.
     */
    boolean isHeader;
    /**
     * When true, every column block writes its header and cells even if no note has a value for
     * that column.
     */
    boolean isAllColumns;
    /**
     * Passed to both database queries. Any nonzero value also adds the recommendation date column
     * and the five recommendation columns.
     */
    int noteCharacter;
    /**
     * Chooses between two header texts for the date and content columns. It also decides whether
     * the status column is considered at all.
     */
    boolean isAppVersionFull;
    /**
     * Note ids to export. Read only when noteRange is zero.
     */
    ArrayList<Integer> list;

    /**
     * Stores the options only; nothing runs until the task is executed. The entries field stays
     * null until doInBackground fills it.
     */
    ExportAsyncTask(Activity activity, String fileName, ArrayList<Integer> list, int noteRange, boolean isHeader, boolean isAllColumns, int noteCharacter, String noteRangeHeader, boolean isAppVersionFull) {
        this.activity = activity;
        this.fileName = fileName;
        this.noteRange = noteRange;
        this.isHeader = isHeader;
        this.isAllColumns = isAllColumns;
        this.noteCharacter = noteCharacter;
        this.list = list;
        this.noteRangeHeader = noteRangeHeader;
        this.isAppVersionFull = isAppVersionFull;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is built on the activity, so the activity must still be alive when the task
        // starts and when it finishes.
        mSaveProgress = new ProgressDialog(activity);
        mSaveProgress.setMessage(activity.getText(R.string.export_progress));
        // Neither the back key nor a touch outside closes the dialog, so the dismiss call in
        // onPostExecute is the one that ends it.
        mSaveProgress.setCancelable(false);
        mSaveProgress.setCanceledOnTouchOutside(false);
        mSaveProgress.show();
        super.onPreExecute();
    }

    @Override
    protected ExportResult doInBackground(Integer... value) {
        Context context = activity.getApplication().getApplicationContext();
        // A database is opened just for this export and closed right after the query, before any
        // file work starts, so the whole workbook is built with the database closed.
        NotesDatabase db = new NotesDatabase(context);
        db.open();

        // range 0 exports the selected notes, any other range is queried directly
        if (noteRange == 0) {
            // An empty selection skips the query and leaves entries as an empty list, so no data
            // rows are written below the column headers.
            if (!list.isEmpty()) {
                ArrayList<NoteModel> tmp = db.getNotesForExport(list, noteCharacter);
                // The query result is copied into a new list held by this task.
                entries = new ArrayList<>(tmp);
            } else entries = new ArrayList<>();
        } else {
            ArrayList<NoteModel> tmp = db.getNotesForExport(noteRange, noteCharacter);
            entries = new ArrayList<>(tmp);
        }

        db.close();

        WritableWorkbook workbook = null;
        try {
            final File path;
            // getExternalCacheDir returns null when shared storage is not available. The task then
            // returns FAILED before any folder or file is touched, and file stays null.
            File cacheDir = activity.getExternalCacheDir();
            if (cacheDir == null) {
                return ExportResult.FAILED;
            }
            path = new File(cacheDir.getAbsolutePath() + "/TemporaryExcelFiles");

            WritableFont arial10fBGreen;
            WritableFont arial10fGreen;
            WritableCellFormat arial10format;

            // The folder is cleared and recreated on every run, so any file left from an earlier
            // export is removed before this one is written. Whether the folder exists afterwards
            // is what decides between going on and FAILED.
            FileHelper.deleteDirectoryWithContent(path);
            path.mkdirs();

            if (!path.exists()) {
                return ExportResult.FAILED;
            }

            String name = fileName;
            // fileName is used exactly as given. Nothing is added to it, so the caller decides the
            // name and extension.
            file = new File(path, name);

            // The workbook is assembled in memory from here on. It reaches the file in its final
            // form only through the write and close calls at the end of the try block.
            workbook = Workbook.createWorkbook(file);
            // The sheet sits at index 0. Its name is the localized note-list string for a
            // selection export, or the caller's range header otherwise.
            WritableSheet sheet = workbook.createSheet(noteRange == 0 ? activity.getString(R.string.export_note_list) : noteRangeHeader, 0);

            // Column header font: Times 12, bold, white. It is drawn on the green background set
            // on the header format below.
            arial10fBGreen = new WritableFont(WritableFont.TIMES, 12);
            arial10fBGreen.setColour(Colour.WHITE);
            arial10fBGreen.setBoldStyle(WritableFont.BOLD);

            // Text font for even data rows (i = 0, 2, ...): Times 10 in green.
            arial10fGreen = new WritableFont(WritableFont.TIMES, 10);
            arial10fGreen.setColour(Colour.GREEN);

            WritableFont arial10fPlain = new WritableFont(WritableFont.TIMES, 10);
            arial10fBGreen.setColour(Colour.WHITE);
            // Header cell format: green background, centred both horizontally and vertically, with
            // wrapping so a long header label breaks into lines within the column width.
            arial10format = new WritableCellFormat(arial10fBGreen);

            arial10format.setBackground(Colour.GREEN);
            arial10format.setAlignment(Alignment.CENTRE);
            arial10format.setVerticalAlignment(VerticalAlignment.CENTRE);
            arial10format.setWrap(true);

            // Data rows alternate text colour only. Even rows use the green font and odd rows use
            // the plain Times 10 font. Neither format sets a background.
            WritableCellFormat arial10formatGreen = new WritableCellFormat(arial10fGreen);

            WritableCellFormat arial10formatBGreen = new WritableCellFormat(arial10fPlain);

            Label labelNag;
            ArrayList<Integer> arrayListId = new ArrayList<>();
            for (NoteModel entrya : entries) {
                if (!arrayListId.contains(entrya.getNoteType())) {
                    arrayListId.add(entrya.getNoteType());
                }
            }

            //HEADER
            int startClrow = 0;
            // Times 12 bold black, centred. It is shared by the title, the address line, the
            // protocol row and every footer cell.
            WritableFont arial12fB = new WritableFont(WritableFont.TIMES, 12);
            arial12fB.setColour(Colour.BLACK);
            arial12fB.setBoldStyle(WritableFont.BOLD);
            WritableCellFormat titl = new WritableCellFormat(arial12fB);
            titl.setAlignment(Alignment.CENTRE);
            String title = activity.getString(R.string.export_controlt_results);
            // The title label is always created at column 0, row 3, but it is added to the sheet
            // only when isHeader is set.
            labelNag = new Label(0, 3, title, titl);

            if (isHeader) {
                // Rows 3 and 5 are merged across columns 0 to 5, so the title and the address line
                // span six columns. The text sits in the top-left cell of each merge.
                sheet.mergeCells(0, 3, 5, 3);// Nagłowek ===Wyniki Kontroli
                sheet.mergeCells(0, 5, 5, 5);
                sheet.addCell(labelNag);

                ArrayList<String> arrayList = new ArrayList<>();
                for (NoteModel entrya : entries) {
                    // Addresses are grouped by their first 10 characters and listed once each, in
                    // order of first appearance. A shorter address is listed whole; a missing one
                    // is left out.
                    String addressForest = entrya.getAddressForest();
                    if (addressForest == null) {
                        continue;
                    }
                    String prefix = addressForest.substring(0, Math.min(10, addressForest.length()));
                    if (!arrayList.contains(prefix)) {
                        arrayList.add(prefix);
                    }
                }
                // listCount counts down as prefixes are appended, so only the last one gets no
                // separator. Example: prefixes A, B, C give listCount 2, 1, 0 and the text "A,
                // \tB, \tC". With no addresses the line is empty.
                String address = "";
                int listCount = arrayList.size();
                for (String listEntries : arrayList) {
                    listCount--;
                    if (listCount == 0) {
                        address += listEntries;
                    } else {
                        address += listEntries + ", \t";
                    }
                }
                String forestAddress = address;
                Label labelAddresForest = new Label(0, 5, forestAddress, titl);// dodanie adresow Lasow w Nadleśnictwie
                sheet.addCell(labelAddresForest);

                String protocolNr = activity.getString(R.string.export_protocol_nr);
                // Protocol number label goes to column 0, row 8, with the dotted fill-in text
                // beside it in column 1.
                Label labelProtocolNr = new Label(0, 8, protocolNr, titl);//dodanie Nr protokolu
                sheet.addCell(labelProtocolNr);

                String comas = activity.getString(R.string.export_comas);
                labelNag = new Label(1, 8, comas, titl);//dodanie "............."
                sheet.addCell(labelNag);
                // With the header block, rows 0 to 9 belong to it and the column headers go to row
                // 10. Without it, startClrow stays 0 and the table starts at the top of the sheet.
                startClrow = 10;
            }

            // clrow is the column header row for the whole table, and data row i is written at
            // clrow + 1 + i. clcolumn is the column of the block currently being written. Each
            // later block moves it one step to the right only when that block will write.
            int clrow = startClrow;
            int clcolumn = 0;
            // Every column block follows one pattern. First a scan stops at the first note with a
            // value, or at the first note at all when isAllColumns is set. The flag then records
            // whether the column is needed. Finally a header cell at clrow and one cell per note
            // below it are written. This first block writes at column 0 without moving clcolumn.
            boolean hasNullForestAddress = true;
            //Add: Forest address
            for (NoteModel entry2 : entries) {
                // If the first note has no address and isAllColumns is set, the scan ends at once.
                // The column is still written because of the isAllColumns test below.
                if (null != entry2.getAddressForest()) {
                    hasNullForestAddress = false;
                    break;
                } else if (isAllColumns) {
                    break;
                }
            }
            if (!hasNullForestAddress || isAllColumns) {
                final String forestAddress = activity.getString(R.string.export_forest_addres);
                Label labelAddresForest3 = new Label(clcolumn, clrow, forestAddress, arial10format);
                sheet.addCell(labelAddresForest3);
                // Column widths are given in characters. This one is 20 wide; later blocks use 6
                // to 30.
                sheet.setColumnView(clcolumn, 20);
                for (int i = 0; i < entries.size(); i++) {
                    String forestAddress3 = entries.get(i).getAddressForest();
                    int cr3 = clrow + i + 1;
                    // Even row indexes (i = 0, 2, 4) use the green-text format and odd ones use
                    // the plain format, giving the alternating stripes.
                    WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                    labelAddresForest3 = new Label(clcolumn, cr3, forestAddress3, arial10format2);
                    sheet.addCell(labelAddresForest3);
                }
                hasNullForestAddress = true;
            }

            //Add: Date
            final String date;
            boolean hasNullDate = true;
            for (NoteModel entry2 : entries) {
                if (null != entry2.getCheckDate()) {
                    // From here on, clcolumn is moved inside the scan, exactly once and only when
                    // the block will write. Example: with addresses in column 0, no check dates
                    // and some plan positions, the date block leaves clcolumn at 0 and the plan
                    // position block later moves it to 1.
                    clcolumn++;
                    hasNullDate = false;
                    break;
                } else if (isAllColumns) {
                    clcolumn++;
                    break;
                }
            }
            if (!hasNullDate || isAllColumns) {
                // isAppVersionFull picks which of two localized header texts this column gets. The
                // cell values are the same either way.
                if (isAppVersionFull) {
                    date = activity.getString(R.string.export_cotntol_date);
                } else {
                    date = activity.getString(R.string.export_note_date);
                }
                Label labelContolDate = new Label(clcolumn, clrow, date, arial10format);
                sheet.addCell(labelContolDate);
                sheet.setColumnView(clcolumn, 12);
                for (int i = 0; i < entries.size(); i++) {
                    java.util.Date controlDate = entries.get(i).getCheckDate();
                    // A note without a check date gets an empty cell, so the row stays aligned. A
                    // new formatter is built for every row that has a date.
                    String controlDateDate = (controlDate == null) ? "" : new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(controlDate);
                    int cr3 = clrow + i + 1;
                    WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                    labelContolDate = new Label(clcolumn, cr3, controlDateDate, arial10format2);
                    sheet.addCell(labelContolDate);
                }
                hasNullDate = true;
            }
            //END Add: date

            //Add: Recommendation date
            if (noteCharacter != 0) {
                final String recommendationDate;
                boolean hasNullRecommendationDate = true;
                for (NoteModel entry2 : entries) {
                    if (null != entry2.getRecommendationDate()) {
                        clcolumn++;
                        hasNullRecommendationDate = false;
                        break;
                    } else if (isAllColumns) {
                        clcolumn++;
                        break;
                    }
                }
                if (!hasNullRecommendationDate || isAllColumns) {
                    recommendationDate = activity.getString(R.string.export_recommendation_date);
                    Label labelRecommendationDate = new Label(clcolumn, clrow, recommendationDate, arial10format);
                    sheet.addCell(labelRecommendationDate);
                    sheet.setColumnView(clcolumn, 12);
                    for (int i = 0; i < entries.size(); i++) {
                        String recommendationDateText = entries.get(i).getRecommendationDateText();
                        int cr3 = clrow + i + 1;
                        WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                        labelRecommendationDate = new Label(clcolumn, cr3, recommendationDateText, arial10format2);
                        sheet.addCell(labelRecommendationDate);
                    }
                    hasNullRecommendationDate = true;
                }
            }

            //Add: Status
            if (isAppVersionFull) {
                final String status;
                boolean hasNullStatus = true;
                for (NoteModel entry4 : entries) {
                    if (null != entry4.getCheckDate()) {
                        clcolumn++;
                        hasNullStatus = false;
                        break;
                    } else if (isAllColumns) {
                        clcolumn++;
                        break;
                    }
                }
                if (!hasNullStatus || isAllColumns) {
                    status = activity.getString(R.string.export_status);
                    Label labelStatus = new Label(clcolumn, clrow, status, arial10format);
                    sheet.addCell(labelStatus);
                    sheet.setColumnView(clcolumn, 15);
                    for (int i = 0; i < entries.size(); i++) {
                        String status1 = entries.get(i).getNoteUserType();
                        int cr3 = clrow + i + 1;
                        WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                        labelStatus = new Label(clcolumn, cr3, status1, arial10format2);
                        sheet.addCell(labelStatus);
                    }
                    hasNullStatus = true;
                }
            }
            //END Add: Status

            //Add: Control content
            final String controlContent;
            boolean hasNullConroContent = true;
            for (NoteModel entry6 : entries) {
                if (null != entry6.getCheckDate()) {
                    clcolumn++;
                    hasNullConroContent = false;
                    break;
                } else if (isAllColumns) {
                    clcolumn++;
                    break;
                }
            }
            if (!hasNullConroContent || isAllColumns) {
                // Content header text depends on the version, as with the date column. Cells hold
                // the note text in a 30-character column, the widest in the table.
                if (isAppVersionFull) {
                    controlContent = activity.getString(R.string.export_content);
                } else {
                    controlContent = activity.getString(R.string.export_noteContent);
                }
                Label labelConroContent = new Label(clcolumn, clrow, controlContent, arial10format);
                sheet.addCell(labelConroContent);
                sheet.setColumnView(clcolumn, 30);
                for (int i = 0; i < entries.size(); i++) {
                    String content = entries.get(i).getNoteText();
                    int cr5 = clrow + i + 1;
                    WritableCellFormat arial10format3 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                    labelConroContent = new Label(clcolumn, cr5, content, arial10format3);
                    sheet.addCell(labelConroContent);
                }
                hasNullConroContent = true;
            }
            //END Add: Control content

            //Add: Plan position
            final String planPos;
            boolean hasNullPlanPos = true;
            for (NoteModel entry4 : entries) {
                if (null != entry4.getPlanPos()) {
                    clcolumn++;
                    hasNullPlanPos = false;
                    break;
                } else if (isAllColumns) {
                    clcolumn++;
                    break;
                }
            }
            if (!hasNullPlanPos || isAllColumns) {
                planPos = activity.getString(R.string.export_plan_poz);
                Label labelStatus = new Label(clcolumn, clrow, planPos, arial10format);
                sheet.addCell(labelStatus);
                // Plan position values are written as stored, in a 9-character column.
                sheet.setColumnView(clcolumn, 9);
                for (int i = 0; i < entries.size(); i++) {
                    String status1 = entries.get(i).getPlanPos();
                    int cr3 = clrow + i + 1;
                    WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                    labelStatus = new Label(clcolumn, cr3, status1, arial10format2);
                    sheet.addCell(labelStatus);
                }
                hasNullPlanPos = true;
            }
            //END Add: Plan position

            //Add: Plan type
            final String planType;
            boolean hasNullPlanType = true;
            for (NoteModel entry4 : entries) {
                if (null != entry4.getPlanTypeCd()) {
                    clcolumn++;
                    hasNullPlanType = false;
                    break;
                } else if (isAllColumns) {
                    clcolumn++;
                    break;
                }
            }
            if (!hasNullPlanType || isAllColumns) {
                // Plan type code column: present when any note has a plan type code, and values
                // are written as stored.
                planType = activity.getString(R.string.export_plan_type);
                Label labelStatus = new Label(clcolumn, clrow, planType, arial10format);
                sheet.addCell(labelStatus);
                sheet.setColumnView(clcolumn, 9);
                for (int i = 0; i < entries.size(); i++) {
                    String status1 = entries.get(i).getPlanTypeCd();
                    int cr3 = clrow + i + 1;
                    WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                    labelStatus = new Label(clcolumn, cr3, status1, arial10format2);
                    sheet.addCell(labelStatus);
                }
                hasNullPlanType = true;
            }
            //END Add: Plan type

            //Add: Measure cd
            final String measureCd;
            boolean hasNullMeasureCd = true;
            for (NoteModel entry4 : entries) {
                if (null != entry4.getMeasureCd()) {
                    clcolumn++;
                    hasNullMeasureCd = false;
                    break;
                } else if (isAllColumns) {
                    clcolumn++;
                    break;
                }
            }
            if (!hasNullMeasureCd || isAllColumns) {
                // Measure code column: present when any note has a measure code, written as
                // stored, 11 characters wide.
                measureCd = activity.getString(R.string.export_gr_czynnosc);
                Label labelStatus = new Label(clcolumn, clrow, measureCd, arial10format);
                sheet.addCell(labelStatus);
                sheet.setColumnView(clcolumn, 11);
                for (int i = 0; i < entries.size(); i++) {
                    String status1 = entries.get(i).getMeasureCd();
                    int cr3 = clrow + i + 1;
                    WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                    labelStatus = new Label(clcolumn, cr3, status1, arial10format2);
                    sheet.addCell(labelStatus);
                }
                hasNullMeasureCd = true;
            }
            //END Add: Measure cd

            //Add: Activity cd
            final String activityCd;
            boolean hasNullActivityCd = true;
            for (NoteModel entry4 : entries) {
                if (null != entry4.getActivityCd()) {
                    clcolumn++;
                    hasNullActivityCd = false;
                    break;
                } else if (isAllColumns) {
                    clcolumn++;
                    break;
                }
            }
            if (!hasNullActivityCd || isAllColumns) {
                // Activity code column: same presence rule on getActivityCd, written as stored.
                activityCd = activity.getString(R.string.export_czynn);
                Label labelStatus = new Label(clcolumn, clrow, activityCd, arial10format);
                sheet.addCell(labelStatus);
                sheet.setColumnView(clcolumn, 9);
                for (int i = 0; i < entries.size(); i++) {
                    String status1 = entries.get(i).getActivityCd();
                    int cr3 = clrow + i + 1;
                    WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                    labelStatus = new Label(clcolumn, cr3, status1, arial10format2);
                    sheet.addCell(labelStatus);
                }
                hasNullActivityCd = true;
            }
            //END Add: Activity cd

            //Add: Booking date
            final String bookingDate;
            boolean hasNullBookingDate = true;
            for (NoteModel entry4 : entries) {
                if (null != entry4.getBookingDate()) {
                    clcolumn++;
                    hasNullBookingDate = false;
                    break;
                } else if (isAllColumns) {
                    clcolumn++;
                    break;
                }
            }
            if (!hasNullBookingDate || isAllColumns) {
                // The booking date is already a string on the note, so it is written as stored
                // rather than through SIMPLE_DATE_FORMAT.
                bookingDate = activity.getString(R.string.export_accounting_date);
                Label labelStatus = new Label(clcolumn, clrow, bookingDate, arial10format);
                sheet.addCell(labelStatus);
                sheet.setColumnView(clcolumn, 10);
                for (int i = 0; i < entries.size(); i++) {
                    String status1 = entries.get(i).getBookingDate();
                    int cr3 = clrow + i + 1;
                    WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                    labelStatus = new Label(clcolumn, cr3, status1, arial10format2);
                    sheet.addCell(labelStatus);
                }
                hasNullBookingDate = true;
            }
            //END Add: Booking date

            //Add: Order nr
            final String orderNr;
            boolean hasNullOrderNr = true;
            for (NoteModel entry4 : entries) {
                // Numeric fields count as present only when greater than zero, and zero or less is
                // shown as an empty cell. Example: getNrZlc 0 gives "" and 57 gives "57".
                if (entry4.getNrZlc() > 0) {
                    clcolumn++;
                    hasNullOrderNr = false;
                    break;
                } else if (isAllColumns) {
                    clcolumn++;
                    break;
                }
            }
            if (!hasNullOrderNr || isAllColumns) {
                orderNr = activity.getString(R.string.export_zlec_nr);
                Label labelStatus = new Label(clcolumn, clrow, orderNr, arial10format);
                sheet.addCell(labelStatus);
                sheet.setColumnView(clcolumn, 15);
                for (int i = 0; i < entries.size(); i++) {
                    String status1 = entries.get(i).getNrZlc() > 0 ? String.valueOf(entries.get(i).getNrZlc()) : "";
                    int cr3 = clrow + i + 1;
                    WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                    labelStatus = new Label(clcolumn, cr3, status1, arial10format2);
                    sheet.addCell(labelStatus);
                }
                hasNullOrderNr = true;
            }
            //END Add: Order nr

            //Add: Test nr
            final String testNr;
            boolean hasNullTestNy = true;
            for (NoteModel entry4 : entries) {
                // Same rule as the order number: a value above zero shows the column and fills the
                // cell, anything else leaves the cell empty.
                if (entry4.getNrZes() > 0) {
                    clcolumn++;
                    hasNullTestNy = false;
                    break;
                } else if (isAllColumns) {
                    clcolumn++;
                    break;
                }
            }
            if (!hasNullTestNy || isAllColumns) {
                testNr = activity.getString(R.string.export_zest_nr);
                Label labelStatus = new Label(clcolumn, clrow, testNr, arial10format);
                sheet.addCell(labelStatus);
                sheet.setColumnView(clcolumn, 15);
                for (int i = 0; i < entries.size(); i++) {
                    String status1 = entries.get(i).getNrZes() > 0 ? String.valueOf(entries.get(i).getNrZes()) : "";
                    int cr3 = clrow + i + 1;
                    WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                    labelStatus = new Label(clcolumn, cr3, status1, arial10format2);
                    sheet.addCell(labelStatus);
                }
                hasNullTestNy = true;
            }
            //END Add: Test nr

            //Add: WOD
            final String wod;
            boolean hasNullWod = true;
            for (NoteModel entry4 : entries) {
                // Object-valued fields are present when not null. A null value becomes an empty
                // cell, anything else its String.valueOf text.
                if (null != entry4.getStockNr()) {
                    clcolumn++;
                    hasNullWod = false;
                    break;
                } else if (isAllColumns) {
                    clcolumn++;
                    break;
                }
            }
            if (!hasNullWod || isAllColumns) {
                wod = activity.getString(R.string.export_wod);
                Label labelStatus = new Label(clcolumn, clrow, wod, arial10format);
                sheet.addCell(labelStatus);
                sheet.setColumnView(clcolumn, 12);
                for (int i = 0; i < entries.size(); i++) {
                    String status1 = entries.get(i).getStockNr() == null ? "" : String.valueOf(entries.get(i).getStockNr());
                    int cr3 = clrow + i + 1;
                    WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                    labelStatus = new Label(clcolumn, cr3, status1, arial10format2);
                    sheet.addCell(labelStatus);
                }
                hasNullWod = true;
            }
            //END Add: WOD

            //Add: ROD
            final String rod;
            boolean hasNullRod = true;
            for (NoteModel entry4 : entries) {
                // Same null-to-empty rule, applied to getOrigDocumentNr.
                if (null != entry4.getOrigDocumentNr()) {
                    clcolumn++;
                    hasNullRod = false;
                    break;
                } else if (isAllColumns) {
                    clcolumn++;
                    break;
                }
            }
            if (!hasNullRod || isAllColumns) {
                rod = activity.getString(R.string.export_rod);
                Label labelStatus = new Label(clcolumn, clrow, rod, arial10format);
                sheet.addCell(labelStatus);
                sheet.setColumnView(clcolumn, 12);
                for (int i = 0; i < entries.size(); i++) {
                    String status1 = entries.get(i).getOrigDocumentNr() == null ? "" : String.valueOf(entries.get(i).getOrigDocumentNr());
                    int cr3 = clrow + i + 1;
                    WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                    labelStatus = new Label(clcolumn, cr3, status1, arial10format2);
                    sheet.addCell(labelStatus);
                }
                hasNullRod = true;
            }
            //END Add: ROD

            //Add: substock nr
            final String substockNr;
            boolean hasNullSubstock = true;
            for (NoteModel entry4 : entries) {
                // Sub-stock number column, same null-to-empty rule, in a narrow 8-character
                // column.
                if (null != entry4.getSubStockNr()) {
                    clcolumn++;
                    hasNullSubstock = false;
                    break;
                } else if (isAllColumns) {
                    clcolumn++;
                    break;
                }
            }
            if (!hasNullSubstock || isAllColumns) {
                substockNr = activity.getString(R.string.export_substock_nr);
                Label labelStatus = new Label(clcolumn, clrow, substockNr, arial10format);
                sheet.addCell(labelStatus);
                sheet.setColumnView(clcolumn, 8);
                for (int i = 0; i < entries.size(); i++) {
                    String status1 = entries.get(i).getSubStockNr() == null ? "" : String.valueOf(entries.get(i).getSubStockNr());
                    int cr3 = clrow + i + 1;
                    WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                    labelStatus = new Label(clcolumn, cr3, status1, arial10format2);
                    sheet.addCell(labelStatus);
                }
                hasNullSubstock = true;
            }
            //END Add: substock nr

            //ADD: massPoz
            final String massPoz;
            boolean hasNullMassPoz = true;
            for (NoteModel entry : entries) {
                // Float quantities count as present only above 0.0f. The cell text swaps the
                // decimal point for a comma. Example: 12.5f becomes "12,5", while 0.0f or a
                // negative value gives an empty cell.
                if (entry.getBeginQty() > 0.0f) {
                    clcolumn++;
                    hasNullMassPoz = false;
                    break;
                } else if (isAllColumns) {
                    clcolumn++;
                    break;
                }
            }
            if (!hasNullMassPoz || isAllColumns) {
                massPoz = activity.getString(R.string.export_mass_poz);
                Label labelMassPoz = new Label(clcolumn, clrow, massPoz, arial10format);
                sheet.addCell(labelMassPoz);
                sheet.setColumnView(clcolumn, 7);
                for (int i = 0; i < entries.size(); i++) {
                    // Cells in this block are written through labelNag, the same variable that
                    // earlier held the title label. It only holds the label about to be added.
                    String massPozz = (entries.get(i).getBeginQty() > 0.0f) ? String.valueOf(entries.get(i).getBeginQty()).replace(".", ",") : "";
                    int cr3 = clrow + i + 1;
                    WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                    labelNag = new Label(clcolumn, cr3, massPozz, arial10format2);
                    sheet.addCell(labelNag);
                }
                hasNullMassPoz = true;
            }
            //END ADD: massPoz

            //ADD: massControl
            final String massControl;
            boolean hasNullMassControl = true;
            for (NoteModel entry : entries) {
                if (entry.getStockQty() > 0.0f) {
                    clcolumn++;
                    hasNullMassControl = false;
                    break;
                } else if (isAllColumns) {
                    clcolumn++;
                    break;
                }
            }
            if (!hasNullMassControl || isAllColumns) {
                massControl = activity.getString(R.string.export_mass_control);
                Label labelMassControl = new Label(clcolumn, clrow, massControl, arial10format);
                sheet.addCell(labelMassControl);
                sheet.setColumnView(clcolumn, 7);
                // Every cell in this column uses one format built from the green font and a number
                // pattern, so unlike the other columns it is not striped. Values are still written
                // as text labels with a comma decimal.
                NumberFormat twopDpl = new NumberFormat("#0,0");
                WritableCellFormat withDecPl = new WritableCellFormat(arial10fGreen, twopDpl);

                for (int i = 0; i < entries.size(); i++) {
                    // Same comma conversion as the begin quantity. Example: 3.75f gives "3,75".
                    String massCont = (entries.get(i).getStockQty() > 0.0f) ? String.valueOf(entries.get(i).getStockQty()).replace(".", ",") : "";
                    int cr3 = clrow + i + 1;
                    labelMassControl = new Label(clcolumn, cr3, massCont, withDecPl);
                    sheet.addCell(labelMassControl);
                }
                hasNullMassControl = true;
            }
            //ENDADD: massControl

            //Add: Article nr
            final String articleNr;
            boolean hasNullArticleNr = true;
            for (NoteModel entry4 : entries) {
                if (null != entry4.getArtNr()) {
                    clcolumn++;
                    hasNullArticleNr = false;
                    break;
                } else if (isAllColumns) {
                    clcolumn++;
                    break;
                }
            }
            if (!hasNullArticleNr || isAllColumns) {
                articleNr = activity.getString(R.string.export_art_nr);
                Label labelStatus = new Label(clcolumn, clrow, articleNr, arial10format);
                sheet.addCell(labelStatus);
                sheet.setColumnView(clcolumn, 16);
                for (int i = 0; i < entries.size(); i++) {
                    // Article number column: present when any note has one, and null becomes an
                    // empty cell.
                    String status1 = entries.get(i).getArtNr() == null ? "" : String.valueOf(entries.get(i).getArtNr());
                    int cr3 = clrow + i + 1;
                    WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                    labelStatus = new Label(clcolumn, cr3, status1, arial10format2);
                    sheet.addCell(labelStatus);
                }
                hasNullArticleNr = true;
            }
            //END Add: Article nr

            //Add: Estimation type
            final String estimationType;
            boolean hasNullEstimationType = true;
            for (NoteModel entry4 : entries) {
                if (null != entry4.getTypSzac()) {
                    clcolumn++;
                    hasNullEstimationType = false;
                    break;
                } else if (isAllColumns) {
                    clcolumn++;
                    break;
                }
            }
            if (!hasNullEstimationType || isAllColumns) {
                estimationType = activity.getString(R.string.export_estimation_type);
                Label labelStatus = new Label(clcolumn, clrow, estimationType, arial10format);
                sheet.addCell(labelStatus);
                sheet.setColumnView(clcolumn, 6);
                for (int i = 0; i < entries.size(); i++) {
                    // Estimation type column: present when any note has getTypSzac set, with null
                    // shown as empty. It is 6 characters wide.
                    String status1 = entries.get(i).getTypSzac() != null ? String.valueOf(entries.get(i).getTypSzac()) : "";
                    int cr3 = clrow + i + 1;
                    WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                    labelStatus = new Label(clcolumn, cr3, status1, arial10format2);
                    sheet.addCell(labelStatus);
                }
                hasNullEstimationType = true;
            }
            //END Add: Estimation type

            //Add: Estimation year
            final String estimationYear;
            boolean hasNullEstEstimationYear = true;
            for (NoteModel entry4 : entries) {
                if (null != entry4.getRokSzac()) {
                    clcolumn++;
                    hasNullEstEstimationYear = false;
                    break;
                } else if (isAllColumns) {
                    clcolumn++;
                    break;
                }
            }
            if (!hasNullEstEstimationYear || isAllColumns) {
                estimationYear = activity.getString(R.string.export_estimation_year);
                Label labelStatus = new Label(clcolumn, clrow, estimationYear, arial10format);
                sheet.addCell(labelStatus);
                sheet.setColumnView(clcolumn, 6);
                for (int i = 0; i < entries.size(); i++) {
                    // Estimation year column, same null-to-empty rule on getRokSzac.
                    String status1 = entries.get(i).getRokSzac() != null ? String.valueOf(entries.get(i).getRokSzac()) : "";
                    int cr3 = clrow + i + 1;
                    WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                    labelStatus = new Label(clcolumn, cr3, status1, arial10format2);
                    sheet.addCell(labelStatus);
                }
                hasNullEstEstimationYear = true;
            }
            //END Add: Estimation year

            //Add: Agenda_nr
            final String agenda;
            boolean hasNullAgendaNr = true;
            for (NoteModel entry4 : entries) {
                if (entry4.getNrRapt() > 0) {
                    clcolumn++;
                    hasNullAgendaNr = false;
                    break;
                } else if (isAllColumns) {
                    clcolumn++;
                    break;
                }
            }
            if (!hasNullAgendaNr || isAllColumns) {
                agenda = activity.getString(R.string.export_agenda_nr);
                Label labelStatus = new Label(clcolumn, clrow, agenda, arial10format);
                sheet.addCell(labelStatus);
                sheet.setColumnView(clcolumn, 6);
                for (int i = 0; i < entries.size(); i++) {
                    // Agenda number column uses the greater-than-zero rule. Example: getNrRapt 0
                    // gives "" and 4 gives "4".
                    String status1 = entries.get(i).getNrRapt() > 0 ? String.valueOf(entries.get(i).getNrRapt()) : "";
                    int cr3 = clrow + i + 1;
                    WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                    labelStatus = new Label(clcolumn, cr3, status1, arial10format2);
                    sheet.addCell(labelStatus);
                }
                hasNullAgendaNr = true;
            }
            //END Add: Agenda_nr

            //Add: Recommendation
            if (noteCharacter != 0) {
                //Add: date of realization
                final String dataRealization;
                // The recommendation columns are present when some note passes isRecommendation,
                // meaning it has a realization date or a recommendation note.
                boolean hasNullDataRealizationDate = true;
                for (NoteModel entry4 : entries) {
                    if (isRecommendation(entry4)) {
                        clcolumn++;
                        hasNullDataRealizationDate = false;
                        break;
                    } else if (isAllColumns) {
                        clcolumn++;
                        break;
                    }
                }
                if (!hasNullDataRealizationDate || isAllColumns) {
                    dataRealization = activity.getString(R.string.export_data_realization_date);
                    Label labelDataRealizationDate = new Label(clcolumn, clrow, dataRealization, arial10format);
                    sheet.addCell(labelDataRealizationDate);
                    sheet.setColumnView(clcolumn, 15);
                    // Five adjacent columns are laid out from clcolumn: realization date, then
                    // status at +1, response comment at +2, owner at +3 and responder at +4.
                    // clcolumn is not moved past them, so this block is the rightmost part of the
                    // table.
                    int clcolumnStatus = clcolumn + 1;
                    String commentStatus = activity.getString(R.string.export_comment_status);
                    Label labelcommentStatus = new Label(clcolumnStatus, clrow, commentStatus, arial10format);
                    sheet.addCell(labelcommentStatus);
                    sheet.setColumnView(clcolumnStatus, 12);
                    int clcolumnComment = clcolumn + 2;
                    String commentResp = activity.getString(R.string.export_comment_wyk_zalec);
                    Label labelcommentResp = new Label(clcolumnComment, clrow, commentResp, arial10format);
                    sheet.addCell(labelcommentResp);
                    sheet.setColumnView(clcolumnComment, 25);
                    int clcolumnRecomOwner = clcolumn + 3;
                    String recomOwner = activity.getString(R.string.export_recommendation_owner);
                    Label labelrecomOwner = new Label(clcolumnRecomOwner, clrow, recomOwner, arial10format);
                    sheet.addCell(labelrecomOwner);
                    sheet.setColumnView(clcolumnRecomOwner, 12);
                    int clcolumnRecomResponder = clcolumn + 4;
                    String recomResponder = activity.getString(R.string.export_recommendation_responder);
                    Label labelrecomResponder = new Label(clcolumnRecomResponder, clrow, recomResponder, arial10format);
                    sheet.addCell(labelrecomResponder);
                    sheet.setColumnView(clcolumnRecomResponder, 12);

                    for (int i = 0; i < entries.size(); i++) {
                        // Notes that are not recommendations leave all five cells of their row
                        // empty.
                        if (isRecommendation(entries.get(i))) {
                            // The realization date cell is written only when the note has that
                            // date, formatted with SIMPLE_DATE_FORMAT.
                            if (null != entries.get(i).getRealizationDate()) {
                                String dataRealizationDate = new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(entries.get(i).getRealizationDate());
                                int rowNumber = clrow + i + 1;
                                WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                                labelDataRealizationDate = new Label(clcolumn, rowNumber, dataRealizationDate, arial10format2);
                                sheet.addCell(labelDataRealizationDate);
                            }
                            // The status, comment, owner and responder cells all require a
                            // recommendation note. A note with only a realization date therefore
                            // fills just the date cell. The status text comes from
                            // getRealizationStatus.
                            if (null != entries.get(i).getRecommendationNote()) {
                                String statusComment = entries.get(i).getRealizationStatus();
                                int rowNumber2 = clrow + i + 1;
                                WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                                labelcommentStatus = new Label(clcolumnStatus, rowNumber2, statusComment, arial10format2);
                                sheet.addCell(labelcommentStatus);
                            }
                            if (null != entries.get(i).getRecommendationNote()) {
                                String statusComment = entries.get(i).getRecommendationNote();
                                int rowNumber2 = clrow + i + 1;
                                WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                                labelcommentResp = new Label(clcolumnComment, rowNumber2, statusComment, arial10format2);
                                sheet.addCell(labelcommentResp);
                            }
                            if (null != entries.get(i).getRecommendationNote()) {
                                // The owner cell shows getNoteOwnerName and the responder cell
                                // below shows getNoteResponderName, both under the same
                                // recommendation-note condition.
                                String statusComment = entries.get(i).getNoteOwnerName();
                                int rowNumber2 = clrow + i + 1;
                                WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                                labelrecomOwner = new Label(clcolumnRecomOwner, rowNumber2, statusComment, arial10format2);
                                sheet.addCell(labelrecomOwner);
                            }
                            if (null != entries.get(i).getRecommendationNote()) {
                                String statusComment = entries.get(i).getNoteResponderName();
                                int rowNumber2 = clrow + i + 1;
                                WritableCellFormat arial10format2 = (i % 2 == 0) ? arial10formatGreen : arial10formatBGreen;
                                labelrecomResponder = new Label(clcolumnRecomResponder, rowNumber2, statusComment, arial10format2);
                                sheet.addCell(labelrecomResponder);
                            }
                        }
                    }
                }
            }

            //Reported //Approved
            if (isHeader) {
                // Data ends at row clrow + entries.size(), so the footer starts four empty rows
                // later. Example: with the header block (clrow 10) and 3 notes, data fills rows 11
                // to 13 and the footer starts at row 18.
                int endRow = entries.size() + clrow + 5;
                String reported = activity.getString(R.string.export_reported);
                // Each footer row has a label in column 0 and one in column 3, each followed by
                // dotted fill-in text in the next column, giving two side-by-side sign-off blocks.
                Label labelreported = new Label(0, endRow, reported, titl);
                sheet.addCell(labelreported);

                String comas = activity.getString(R.string.export_comas);
                labelreported = new Label(1, endRow, comas, titl);
                sheet.addCell(labelreported);

                String approved = activity.getString(R.string.export_approved);
                labelreported = new Label(3, endRow, approved, titl);
                sheet.addCell(labelreported);

                comas = activity.getString(R.string.export_comas);
                labelreported = new Label(4, endRow, comas, titl);
                sheet.addCell(labelreported);

                // Second footer row: signature labels with their dotted fields.
                endRow++;
                String signature = activity.getString(R.string.export_signature);
                labelreported = new Label(0, endRow, signature, titl);
                sheet.addCell(labelreported);

                comas = activity.getString(R.string.export_comas);
                labelreported = new Label(1, endRow, comas, titl);
                sheet.addCell(labelreported);

                signature = activity.getString(R.string.export_signature);
                labelreported = new Label(3, endRow, signature, titl);
                sheet.addCell(labelreported);

                comas = activity.getString(R.string.export_comas);
                labelreported = new Label(4, endRow, comas, titl);
                sheet.addCell(labelreported);

                // Third footer row: date labels with their dotted fields.
                endRow++;
                String dateLabel = activity.getString(R.string.export_date);
                labelreported = new Label(0, endRow, dateLabel, titl);
                sheet.addCell(labelreported);

                comas = activity.getString(R.string.export_comas);
                labelreported = new Label(1, endRow, comas, titl);
                sheet.addCell(labelreported);

                dateLabel = activity.getString(R.string.export_date);
                labelreported = new Label(3, endRow, dateLabel, titl);
                sheet.addCell(labelreported);

                comas = activity.getString(R.string.export_comas);
                labelreported = new Label(4, endRow, comas, titl);
                sheet.addCell(labelreported);
            }

            // write puts the assembled sheet into the file and close finishes it. Setting workbook
            // to null afterwards keeps the finally block from closing it a second time.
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
            // Reached with a non-null workbook only when the try block left early. Close errors
            // are swallowed here because the result is already decided.
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Reached only after the workbook has been written and closed without an exception.
        return ExportResult.SUCCESS;
    }

    /**
     * A note counts as a recommendation when it has a realization date or a recommendation note,
     * or both. This decides both whether the recommendation columns appear and which rows fill
     * them.
     */
    private boolean isRecommendation(NoteModel note) {
        return (null != note.getRealizationDate() || null != note.getRecommendationNote());
    }

    @Override
    protected void onPostExecute(ExportResult result) {
        // Only SUCCESS leads to sharing. Any other value falls to the FAILED test, so a result
        // that is neither would only dismiss the dialog.
        if (ExportResult.SUCCESS.equals(result)) {
            ShareIntentPicker shareIntentPicker = new ShareIntentPicker();
            Bundle mArgs = new Bundle();
            // file.toString() gives the path the File was built from, that is, the cache folder
            // plus fileName. It is passed with the MIME type as fragment arguments.
            mArgs.putString("fileUriKey", file.toString());
            mArgs.putString("fileMimePicker", MIME_EXCEL);
            shareIntentPicker.setArguments(mArgs);
            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Any fragment already shown under the same tag is removed in the same transaction
            // that adds the new picker, so at most one picker with that tag is attached.
            Fragment prev = fragmentManager.findFragmentByTag("filePickerDialogFragment");
            if (prev != null) {
                fragmentTransaction.remove(prev);
            }
            fragmentTransaction.add(shareIntentPicker, "filePickerDialogFragment");
            fragmentTransaction.commit();

        } else if (ExportResult.FAILED.equals(result)) {
            // The failure toast uses the application context and a long duration. No file is
            // offered in this case.
            Toast.makeText(activity.getApplication().getApplicationContext(), activity.getString(R.string.export_failed), Toast.LENGTH_LONG).show();
        }
        // Dismissed on every path, after the picker transaction is committed or the toast is
        // shown, because the dialog cannot be cancelled by the user.
        mSaveProgress.dismiss();
        super.onPostExecute(result);
    }
}
