/*
 * Asks the user to confirm before synchronization is launched. onAttach binds the hosting activity
 * as the listener, so the host must implement OnLunchComfirmListener. The OK button calls
 * onLunchSynchronization and then dismisses, while cancel only dismisses without calling back.
 */
package pl.com.jalrovia;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class DispatchConfirmationDialog extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "DispatchConfirmationDialog";

    /**
     * Set in onAttach from the hosting activity; onClick relies on it being non-null when OK is
     * pressed.
     */
    private OnLunchComfirmListener mListener;

    public interface OnLunchComfirmListener {
        void onLunchSynchronization();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails here at attach time rather than
            // later, when OK is pressed.
            mListener = (OnLunchComfirmListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()+" must implement OnCompleteListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View confirmationView = inflater.inflate(R.layout.dispatch_confirmation_dialog,container,false);

        getDialog().setTitle(R.string.dispatch_recommendation_confirmation_tilte);

        TextView tvWarningMsg = (TextView) confirmationView.findViewById(R.id.warning_msg);
        tvWarningMsg.setText(R.string.dispatch_recommendation_confirmation);

        confirmationView.findViewById(R.id.ok).setOnClickListener(this);
        confirmationView.findViewById(R.id.cancel).setOnClickListener(this);

        return confirmationView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel) {
            dismiss();
            return;
        }

        // The listener runs first and then the dialog closes; clicks from any other view id are
        // ignored.
        if (view.getId() == R.id.ok) {
            mListener.onLunchSynchronization();
            dismiss();
        }
    }

}
