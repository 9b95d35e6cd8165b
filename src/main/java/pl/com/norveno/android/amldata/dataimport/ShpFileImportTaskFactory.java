package pl.com.norveno.android.amldata.dataimport;

/**
 * Makes the task that imports a package's shapefiles; an edition may register its own.
 */
public abstract class ShpFileImportTaskFactory {
	private static ShpFileImportTaskFactory instance;

	public abstract ShpFileImportTask createTask();

	public static ShpFileImportTaskFactory getInstance() {
		return instance != null ? instance : ShpFileImportTask.DEFAULT_FACTORY;
	}

	public static void registerInstance(ShpFileImportTaskFactory factory) {
		instance = factory;
	}
}
