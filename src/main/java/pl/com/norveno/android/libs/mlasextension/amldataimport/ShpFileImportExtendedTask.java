/*
 * Finds the raw import script for a shapefile by taking each listed resource's entry name,
 * removing "aml_import_shp_" from it and comparing what is left with the shortcut the caller
 * passes. It returns the first resource that matches, or null when none does. Callers obtain
 * instances through DEFAULT_FACTORY, whose private factory creates this subclass instead of the
 * base task. The base task decides when to call the lookup.
 */
package pl.com.norveno.android.libs.mlasextension.amldataimport;

import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportContext;
import pl.com.norveno.android.amldata.dataimport.ShpFileImportTask;
import pl.com.norveno.android.amldata.dataimport.ShpFileImportTaskFactory;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;

public class ShpFileImportExtendedTask extends ShpFileImportTask {
  public static final ShpFileImportTaskFactory DEFAULT_FACTORY = new Factory();

  @Override
  protected Integer findImportScriptResIdByShpName(AMLDatabaseImportContext context, String shpFilenameShortcut) {
    for (Integer resId : SHP_IMPORT_SCRIPT_RAW_RES_IDS) {
      String resName = context.getResourceEntryName(resId);
      // String.replace removes every occurrence of the text, not only a leading one.
      resName = resName.replace("aml_import_shp_", "");
      if (StringUtils.equals(resName, shpFilenameShortcut)) {
        return resId;
      }
    }

    return null;
  }

  /**
   * Only scripts listed here can be found by the lookup. All names are distinct after the prefix
   * is removed, so the order of the array does not change which resource is picked.
   */
  private static final Integer[] SHP_IMPORT_SCRIPT_RAW_RES_IDS =
          {R.raw.aml_import_shp_bud_pol,
                  R.raw.aml_import_shp_ciek_lin,
                  R.raw.aml_import_shp_gen_pkt,
                  R.raw.aml_import_shp_inz_pkt,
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
                  R.raw.aml_import_shp_os_p_pol,
                  R.raw.aml_import_shp_ow_pkt,
                  R.raw.aml_import_shp_pnsw_pol,
                  R.raw.aml_import_shp_ppoz_pkt,
                  R.raw.aml_import_shp_sied_pol,
                  R.raw.aml_import_shp_syt_pkt,
                  R.raw.aml_import_shp_syt_pol,
                  R.raw.aml_import_shp_tur_lin,
                  R.raw.aml_import_shp_tur_pkt,
                  R.raw.aml_import_shp_uzbr_lin,
                  R.raw.aml_import_shp_wydz_pol,
                  R.raw.aml_import_shp_gr_pkt,
                  R.raw.aml_import_shp_zreb_pol,
                  R.raw.aml_import_shp_dzew_pol,
                  R.raw.aml_import_shp_uzyt_pol,
                  R.raw.aml_import_shp_oprz_pol};

  /**
   * Private, so DEFAULT_FACTORY is the only way to get this task type from outside.
   */
  private static class Factory extends ShpFileImportTaskFactory {
    protected Factory() {
    }

    @Override
    public ShpFileImportTask createTask() {
      return new ShpFileImportExtendedTask();
    }
  }
}
