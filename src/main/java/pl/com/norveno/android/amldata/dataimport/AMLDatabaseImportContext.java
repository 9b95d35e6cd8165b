package pl.com.norveno.android.amldata.dataimport;

import java.util.List;

/**
 * What the import steps need from the running import: resources, raw SQL scripts, progress output
 * and the predefined layer styles.
 */
public interface AMLDatabaseImportContext {
	String getResourceEntryName(int id);

	String getStringResources(int resourceId);

	String getTextFromRawResources(int resourceId);

	void publishProgress(String message);

	List<PredefinedMapLayerStyleDefinition> getPredefinedStyleDefinitions();
}
