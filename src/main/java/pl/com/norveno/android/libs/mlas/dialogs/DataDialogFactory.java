package pl.com.norveno.android.libs.mlas.dialogs;

/**
 * Makes the data management dialog. An application registers its own subclass to show its own
 * dialog.
 */
public class DataDialogFactory {

	private static DataDialogFactory instance = new DataDialogFactory();

	public static void registerInstance(DataDialogFactory factory) {
		instance = factory;
	}

	public static DataDialogFactory getInstance() {
		return instance;
	}

	public DataDialog createDataDialog() {
		return new DataDialog();
	}
}
