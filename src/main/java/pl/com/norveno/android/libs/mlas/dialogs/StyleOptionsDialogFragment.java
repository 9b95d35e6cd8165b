/*
 * Offers a titled dialog with four options for a style rule (edit, copy, paste and delete) and
 * passes the id of the clicked option view to the registered Listener. The title comes from the
 * RULE_NAME argument, so the fragment must be created with arguments that hold it.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.style.adapters.RulesPointsListAdapter;

public class StyleOptionsDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Must be set through setListener before any option is clicked, because onClick calls it
     * without a null check.
     */
    private Listener mListener;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // A click leaves the dialog open; closing it is up to the listener or the cancel button.
        mListener.returnData(v.getId());
    }

    public interface Listener {

        // Receives the id of the clicked option view
        void returnData(int code);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_style_options, null, false);
        view.findViewById(R.id.style_options_edit).setOnClickListener(this);
        view.findViewById(R.id.style_options_copy).setOnClickListener(this);
        view.findViewById(R.id.style_options_paste).setOnClickListener(this);
        view.findViewById(R.id.style_options_delete).setOnClickListener(this);
        mBuilder.setTitle(getArguments().getString(RulesPointsListAdapter.RULE_NAME));
        mBuilder.setView(view);
        mBuilder.setNeutralButton(R.string.cancel, null);
        return mBuilder.create();
    }

}
