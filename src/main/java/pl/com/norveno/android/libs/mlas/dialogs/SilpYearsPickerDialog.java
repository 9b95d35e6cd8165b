/*
 * Shows a modal dialog with two year pickers for choosing a range of years, and reports the chosen
 * pair when the user saves. onCreateDialog builds the pickers and attaches the save handler once
 * the dialog is shown. It then fills the pickers from saved state or from
 * setPreviouslyPickedYears. On save, isRangeCorrect decides the outcome: a valid range goes to
 * yearsFeedback, or to the hosting activity if it implements YearsPicked, and the dialog closes,
 * while an inverted range opens an error alert and leaves the pickers open. onSaveInstanceState
 * stores the picker values so they survive re-creation.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import java.util.Calendar;

import pl.com.norveno.android.libs.mlas.R;

public class SilpYearsPickerDialog extends DialogFragment {

    private final static String TAG = SilpYearsPickerDialog.class.getSimpleName();
    private NumberPicker yearFromPicker;
    private NumberPicker yearToPicker;
    /**
     * Receives the chosen range. It is set through setYearsPickedFeedback or, on the first valid
     * save, taken from the hosting activity when that activity implements YearsPicked.
     */
    private YearsPicked yearsFeedback;
    /**
     * Holds the range to preselect; setPreviouslyPickedYears sets it and saved state overrides it
     * when the dialog is re-created.
     */
    private int yearFrom;
    private int yearTo;
    /**
     * Both pickers share these bounds, so no year outside them can be chosen.
     */
    private static int MIN_YEAR = 1970;
    private static int MAX_YEAR = 2099;


    public interface YearsPicked {
        public void onYearsPicked(int fromYear, int toYear);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.silp_data_tab_year_range_title);
        // A null listener only creates the button; the real click handling is attached after the
        // dialog is shown.
        builder.setNeutralButton(R.string.save, null);


        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(R.layout.silp_year_picker, null);
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);

        yearFromPicker = (NumberPicker) view.findViewById(R.id.silp_data_tab_import_date_from);
        yearFromPicker.setMinValue(MIN_YEAR);
        yearFromPicker.setMaxValue(MAX_YEAR);
        yearFromPicker.setValue(year);

        yearToPicker = (NumberPicker) view.findViewById(R.id.silp_data_tab_import_date_to);
        yearToPicker.setMinValue(MIN_YEAR);
        yearToPicker.setMaxValue(MAX_YEAR);
        yearToPicker.setValue(year);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // The save button is wired up here so that an invalid range keeps the dialog open
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only after the dialog has been shown, which is why
                // this lookup runs in onShow.
                Button button = (dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isRangeCorrect(yearFromPicker.getValue(), yearToPicker.getValue())) {
                            if (yearsFeedback == null && getActivity() instanceof YearsPicked) {
                                yearsFeedback = (YearsPicked) getActivity();
                            }
                            // If no callback is set and the host does not implement YearsPicked,
                            // the dialog still closes but no one receives the range.
                            if (yearsFeedback != null) {
                                yearsFeedback.onYearsPicked(yearFromPicker.getValue(), yearToPicker.getValue());
                            }
                            dialog.dismiss();
                        } else {
                            showIncorrectRangeDialog();
                        }
                    }
                });
            }
        });
        // Saved values take priority over those from setPreviouslyPickedYears. For example, with a
        // preset of 2010–2015, if the user moves "from" to 2012 and rotates, 2012–2015 is
        // restored.
        if (savedInstanceState != null) {
            yearFrom = savedInstanceState.getInt("yearFrom", yearFrom);
            yearTo = savedInstanceState.getInt("yearTo", yearTo);
        }
        yearFromPicker.setValue(yearFrom);
        yearToPicker.setValue(yearTo);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pickers exist only once onCreateDialog has run; before that, nothing is saved.
        if (yearFromPicker != null && yearToPicker != null) {
            outState.putInt("yearFrom", yearFromPicker.getValue());
            outState.putInt("yearTo", yearToPicker.getValue());
        }
    }


    private void showIncorrectRangeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_action_warning);
        builder.setTitle(R.string.dialog_title_error);
        builder.setMessage(R.string.silp_data_tab_year_range_incorrect);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    public void setYearsPickedFeedback(YearsPicked yearsFeedback) {
        this.yearsFeedback = yearsFeedback;
    }

    public void setPreviouslyPickedYears(int yearFrom, int yearTo) {
        this.yearFrom = yearFrom;
        this.yearTo = yearTo;
    }

    /**
     * Equal years count as a valid range, so 2015–2015 passes while 2016–2015 fails.
     */
    private boolean isRangeCorrect(int yearFrom, int yearTo) {
        return yearFrom <= yearTo;
    }

}
