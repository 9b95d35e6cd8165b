package pl.com.zalneren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import pl.com.jalrovia.R;

/**
 * Asks for the three parts of a sub-stock number (arguments "First", "Second", "Third"; "sort"
 * is the chosen assortment) and hands them to the fragment that implements
 * StorageFilterNrDialogFeedback.
 */
public class StorageFilterNrDialog extends DialogFragment {

    public interface StorageFilterNrDialogFeedback {
        void onNrSet(String first, String second, String third);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.storage_filter_nr_dialog, null);
        final EditText first = (EditText) view.findViewById(R.id.etStorageFilterNrFirst);
        final EditText second = (EditText) view.findViewById(R.id.etStorageFilterNrSecond);
        final EditText third = (EditText) view.findViewById(R.id.etStorageFilterNrThird);
        Bundle args = getArguments();
        if (args != null && savedInstanceState == null) {
            first.setText(args.getString("First"));
            second.setText(args.getString("Second"));
            third.setText(args.getString("Third"));
        }
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.tvStorageFilter_nr).setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StorageFilterNrDialogFeedback feedback = findFeedback();
                        if (feedback != null) {
                            // an empty part is handed on as "" (the form shows it as its placeholder)
                            feedback.onNrSet(first.getText().toString().trim(), second.getText().toString().trim(),
                                    third.getText().toString().trim());
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).create();
    }

    private StorageFilterNrDialogFeedback findFeedback() {
        if (getTargetFragment() instanceof StorageFilterNrDialogFeedback) {
            return (StorageFilterNrDialogFeedback) getTargetFragment();
        }
        for (Fragment fragment : getFragmentManager().getFragments()) {
            if (fragment instanceof StorageFilterNrDialogFeedback) {
                return (StorageFilterNrDialogFeedback) fragment;
            }
        }
        return null;
    }
}
