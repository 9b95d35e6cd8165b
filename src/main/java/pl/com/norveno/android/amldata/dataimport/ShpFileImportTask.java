/*
 * Imports shapefiles from a directory into the database by running one bundled SQL script for each
 * recognised shapefile. A shapefile is recognised when its lowercase base name matches a raw
 * resource name after the aml_import_shp_ prefix. Unknown shapefiles, and those lacking .shx or
 * .dbf companions, are skipped. Each script has ${path} replaced by the import directory before it
 * runs, and the wydz_pol script is followed by one of two insert scripts. Instances come from
 * DEFAULT_FACTORY or from subclasses, since the constructor is protected.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.R;

public class ShpFileImportTask {
    private static final boolean DEBUG = false;

    protected static final String SHP_IMPORT_RES_NAME_PREFIX = "aml_import_shp_";
    public static final ShpFileImportTaskFactory DEFAULT_FACTORY = new Factory();
    protected static final String tag = ShpFileImportTask.class.getSimpleName();

    /**
     * Scripts are looked up only through this array, so a new shapefile type needs both a raw
     * resource and an entry here.
     */
    private static final Integer[] SHP_IMPORT_SCRIPT_RAW_RES_IDS = {
            R.raw.aml_import_shp_ciek_lin,
            R.raw.aml_import_shp_gr_pkt,
            R.raw.aml_import_shp_kom_lin,
            R.raw.aml_import_shp_komp_lin,
            R.raw.aml_import_shp_les_pol,
            R.raw.aml_import_shp_low_pkt,
            R.raw.aml_import_shp_nadl_pol,
            R.raw.aml_import_shp_od_pkt,
            R.raw.aml_import_shp_oddz_pol,
            R.raw.aml_import_shp_ol_pkt,
            R.raw.aml_import_shp_oprz_pkt,
            R.raw.aml_import_shp_os_p_pkt,
            R.raw.aml_import_shp_ow_pkt,
            R.raw.aml_import_shp_pnsw_pol,
            R.raw.aml_import_shp_ppoz_pkt,
            R.raw.aml_import_shp_syt_pkt,
            R.raw.aml_import_shp_syt_pol,
            R.raw.aml_import_shp_uzbr_lin,
            R.raw.aml_import_shp_wydz_pol,
            R.raw.aml_import_shp_wydz_pol_insert_full,
            R.raw.aml_import_shp_wydz_pol_insert_simple
    };

    protected ShpFileImportTask() {
    }

    /**
     * Imports shapefiles as Spatialite tables.
     */

    public void importGeometry(AMLDatabase database, String importDir, AMLDatabaseImportContext context, MetaDatabaseHelper metaDB) throws dorvoza.Exception {
        String shpFile = null;
        File importDirFile = new File(importDir);
        // importDir must be an existing directory: listFiles returns null otherwise, and the loop
        // below would fail.
        File[] files = importDirFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.toLowerCase(Locale.ENGLISH).endsWith(".shp");
            }
        });

        final String importPublishProgressMsgFormat = context.getStringResources(R.string.shp_import_import_data);
        try {

            // Every listed shapefile is counted, skipped ones included. Progress is counter * 100
            // / files.length, so four files report 0, 25, 50 and 75 percent, and 100 is never
            // reported here.
            int counter = -1;
            for (File shapefile : files) {
                counter++;
                shpFile = shapefile.getName();
                // "Name.SHP" becomes "name", which matches the resource entry aml_import_shp_name.
                String tableNamePart = shpFile.toLowerCase(Locale.ENGLISH).replace(".shp", "");
                Integer importScriptResId = findImportScriptResIdByShpName(context, tableNamePart);
                if (importScriptResId == null) {
                    continue;
                }
            	/*
                 * Check if SHX and DBF files exists for shapefile
            	 */
                File shxFile = new File(shapefile.getParentFile(), sidecarName(shpFile, ".shx"));
                // Companion names follow the case of the .shp extension; see sidecarName.
                if (!shxFile.exists()) {
                    Log.w(tag, "Lack of SHX file for shapefile: " + shpFile);
                    continue;
                }
                File dbfFile = new File(shapefile.getParentFile(), sidecarName(shpFile, ".dbf"));
                if (!dbfFile.exists()) {
                    Log.w(tag, "Lack of DBF file for shapefile: " + shpFile);
                    continue;
                }

                context.publishProgress(String.format(importPublishProgressMsgFormat, counter * 100 / files.length));
                String importScript = context.getTextFromRawResources(importScriptResId);
                // Every ${path} in the script is replaced with importDir exactly as given.
                importScript = importScript.replace("${path}", importDir);
                database.exec(importScript, null);

                // After the wydz_pol script, one of two insert scripts also runs, with ${path}
                // substituted the same way.
                if (importScriptResId == R.raw.aml_import_shp_wydz_pol) {
                    String additionalFixScript;

                    // the full insert is used only when both map_tsl and map_spec columns exist
                    if (database.checkIfColumnExist("wydz_pol_t", "map_tsl") &&
                            database.checkIfColumnExist("wydz_pol_t", "map_spec")) {
                        additionalFixScript = context.getTextFromRawResources(R.raw.aml_import_shp_wydz_pol_insert_full);
                    } else {
                        additionalFixScript = context.getTextFromRawResources(R.raw.aml_import_shp_wydz_pol_insert_simple);
                    }

                    additionalFixScript = additionalFixScript.replace("${path}", importDir);
                    database.exec(additionalFixScript, null);
                }
            }
        } catch (dorvoza.Exception e) {
            // Logs which shapefile failed and the database's last error code and message, then
            // rethrows; shapefiles after it are not imported.
            Log.e(tag, String.format("DorvoZa Exception for shape (%s): %s", shpFile, e.getMessage()));
            Log.e(tag, String.format("Last DB error(%d): %s", database.last_error(), database.error_message()));
            throw e;
        }
    }

    /**
     * The entry aml_import_shp_x matches shpNameOrig "x". A null return makes importGeometry skip
     * the file.
     */
    protected Integer findImportScriptResIdByShpName(AMLDatabaseImportContext context, String shpNameOrig) {
        for (Integer importScriptResId : SHP_IMPORT_SCRIPT_RAW_RES_IDS) {
            if (StringUtils.equals(context.getResourceEntryName(importScriptResId).replace(SHP_IMPORT_RES_NAME_PREFIX, ""), shpNameOrig)) {
                return importScriptResId;
            }
        }
        return null;
    }

    private static String sidecarName(String shpFile, String ext) {
        // Assumes a four-character extension. "A.SHP" gives "A.SHX" and "A.DBF", while "a.shp" or
        // "a.Shp" gives lowercase companions.
        String base = shpFile.substring(0, shpFile.length() - 4);
        String shpExt = shpFile.substring(shpFile.length() - 4);
        return base + (shpExt.equals(".SHP") ? ext.toUpperCase(Locale.ENGLISH) : ext);
    }

    /**
     * Default product of the factory: a plain task with no overrides.
     */
    private static class Factory extends ShpFileImportTaskFactory {
        @Override
        public ShpFileImportTask createTask() {
            return new ShpFileImportTask();
        }
    }
}
