package pl.com.norveno.android.libs.mlasextension.dialogs;

import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialogFactory;

/**
 * Makes the data management dialog with measurement export and removal.
 */
public class DataExtendedDialogFactory extends DataDialogFactory {

	public static final DataExtendedDialogFactory INSTANCE = new DataExtendedDialogFactory();

	@Override
	public DataDialog createDataDialog() {
		return new DataExtendedDialog();
	}
}
