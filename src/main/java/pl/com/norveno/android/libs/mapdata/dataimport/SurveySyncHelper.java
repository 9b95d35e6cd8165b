/*
 * Merges survey rows for one layer table from the `other.<layer>` table into `main.<layer>`,
 * matched by guid. Guids missing from main are inserted in one statement. Known guids are replaced
 * when the incoming mod_date is not older. After the merge, string columns longer than their
 * attribute length are cropped. When the multimedia folder holds subdirectories, multimedia
 * columns are left out of the copy and their main values are put back after the replace.
 * validateMultimedia either moves files from that nested layout into the flat folder and merges
 * their names into the columns, or drops names whose files are missing.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import dorvoza.Stmt;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.ObjectExtractedStringMerger;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.SurveyMetaAttributes;

public class SurveySyncHelper {

  /**
   * Names matched case-insensitively by isLayerSupported; an empty list supports no layer.
   */
  private List<String> layerNames;
  /**
   * Parses add_date and mod_date text read from both tables; a SimpleDateFormat instance keeps
   * parse state, so one helper should not be shared across threads.
   */
  private SimpleDateFormat surveyDateFormat;
  private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

  public SurveySyncHelper(List<String> layerNames) {
    this.layerNames = layerNames;
    surveyDateFormat = new SimpleDateFormat(DATE_PATTERN);
  }

  /**
   * Linear, case-insensitive scan; a null layerName never matches because equalsIgnoreCase(null)
   * returns false.
   */
  public boolean isLayerSupported(String layerName) {
    for (String l : layerNames) {
      if (l.equalsIgnoreCase(layerName))
        return true;
    }
    return false;
  }

  /**
   * Returns true only when some string value was over its length and the crop statement was run.
   * Throws ParseException when an add_date or a non-empty mod_date does not fit DATE_PATTERN.
   */
  public boolean sync(Context context, VectorDatabase db, String layerName, List<LayerVectorAttribute> newAttributes, File multimediaPath) throws SQLException, dorvoza.Exception, ParseException {
    List<LayerVectorAttribute> currentAttributes = new LayerAttributeExtractor().getVectorLayerAttributes(layerName, db, false);
    // Holds the new attribute objects whose column also exists in the current layer, in the
    // current layer's column order. Columns that exist only in the new data are dropped, so the
    // copy statements name only columns that main has.
    ArrayList<LayerVectorAttribute> systemAttributes = new ArrayList<LayerVectorAttribute>();
    for (LayerVectorAttribute lva : currentAttributes) {
      for (LayerVectorAttribute af : newAttributes) {
        if (af.getColumnName().equalsIgnoreCase(lva.getColumnName())) {
          systemAttributes.add(af);
          break;
        }
      }
    }
    // The schema prefixes "main" and "other" select which table the same layer name is read from.
    List<SurveyMetaAttributes> currentSurveyAttr = loadSurveyMetaAttributes(db, layerName, "main");
    List<SurveyMetaAttributes> newSurveyAttr = loadSurveyMetaAttributes(db, layerName, "other");
    List<SurveyMetaAttributes> newSurvey = new ArrayList<>(), updatedSurvey = new ArrayList<>();
    // Per incoming guid: if both mod_dates are null it is replaced, and if only the existing one
    // is set it is skipped. If only the incoming one is set it is replaced. If both are set, it is
    // replaced when the incoming date is equal or later. An older incoming row is skipped, but it
    // still counts as existing, so it is never inserted.
    for (SurveyMetaAttributes sma : newSurveyAttr) {
        boolean exist = false;
        for (SurveyMetaAttributes existingSma : currentSurveyAttr) {
          if (existingSma.uuid.equalsIgnoreCase(sma.uuid)) {
            exist = true;
            if (sma.modDate == null && existingSma.modDate == null) {
              updatedSurvey.add(sma);
              break;
            } else if (sma.modDate == null && existingSma.modDate != null) {
              break;
            } else if (sma.modDate != null && existingSma.modDate == null) {
              updatedSurvey.add(sma);
              break;
            } else if (sma.modDate.after(existingSma.modDate) || sma.modDate.equals(existingSma.modDate)) {
              updatedSurvey.add(sma);
              break;
            }
          }
        }
        // A guid not present in main at all is queued for INSERT.
        if (!exist) {
          newSurvey.add(sma);
        }
    }
    updateSurveys(db, layerName, updatedSurvey, systemAttributes, multimediaPath);
    copyNewSurveys(db, layerName, newSurvey, systemAttributes, multimediaPath);
    // Crop string values exceeding the attribute length
    RawResourcesTextReader r = new RawResourcesTextReader(context.getResources(), "UTF-8");
    boolean fieldsExceeded = areFieldsExceeded(r, layerName, systemAttributes, db);
    if (fieldsExceeded) {
      //Value limit detected
      String limit = prepareAttributesUpdate(systemAttributes);
      if (!StringUtils.isNullOrEmpty(limit)) {
        String exceededFieldsUpdate = r.readText(R.raw.aml_import_shp_universal_measurement_crop_fields);
        // The raw SQL template carries `${attribute_limit}` and `${table}` placeholders that are
        // replaced textually.
        exceededFieldsUpdate = exceededFieldsUpdate.replace("${attribute_limit}", limit).replace("${table}", layerName);
        Stmt stmt = null;
        try {
          stmt = db.prepare(exceededFieldsUpdate);
          stmt.step();
        } finally {
          if (stmt != null) stmt.close();
        }
      } else {
        // Without a crop clause nothing was changed, so no trimming is reported.
        fieldsExceeded = false;
      }
    }
    return fieldsExceeded;
  }

  /**
   * Copies all new guids with a single INSERT … SELECT; an empty or null list issues no statement.
   */
  private void copyNewSurveys(VectorDatabase db, String layerName, List<SurveyMetaAttributes> newSurvey, ArrayList<LayerVectorAttribute> systemAttributes, File multimediaPath) throws dorvoza.Exception {
    if (newSurvey == null || newSurvey.isEmpty())
      return;
    Stmt stmt = null;
    try {
      // A media folder containing subdirectories means files are kept per record, so multimedia
      // columns are not copied and keep their main values.
      final boolean ignoreMultimediaVar = multimediaPath.exists() && multimediaInNewStructure(multimediaPath);
      String fields = new ObjectExtractedStringMerger<LayerVectorAttribute>().mergeItemsWithChar(systemAttributes, ',',
              new ObjectExtractedStringMerger.ValueExtractor<LayerVectorAttribute>() {

                      @Override
                      public String extractValue(LayerVectorAttribute item) {
                        return item.getColumnName();
                      }

                      @Override
                      public boolean omit(LayerVectorAttribute item) {
                        return item.getTypeEnum().isMultimedia && ignoreMultimediaVar;
                      }
                    });
      // Example: fields "guid,name" and guids a, b give `INSERT INTO main.trees(guid,name) SELECT
      // guid,name FROM other.trees WHERE guid in ('a','b');`. The layer and column names are
      // inserted unquoted.
      String query = "INSERT INTO main." + layerName + "(" + fields + ")" + " SELECT " + fields + " FROM other." + layerName + " WHERE guid in (";
      query += new ObjectExtractedStringMerger<SurveyMetaAttributes>().mergeItemsWithChar(newSurvey, ',', new ObjectExtractedStringMerger.ValueExtractor<SurveyMetaAttributes>() {

        @Override
        public String extractValue(SurveyMetaAttributes item) {
          return quoteLiteral(item.uuid);
        }

        @Override
        public boolean omit(SurveyMetaAttributes item) {
          return false;
        }

      });
      query += ");";
      stmt = db.prepare(query);
      stmt.step();
    } finally {
      if (stmt != null) stmt.close();
    }
  }

  /**
   * Replaces each updated guid's row in main with the row from other, one bound execution per
   * guid, while preserving multimedia columns in the nested-folder case.
   */
  private void updateSurveys(VectorDatabase db, String layerName, List<SurveyMetaAttributes> updatedSurvey, ArrayList<LayerVectorAttribute> systemAttributes, File multimediaPath) throws dorvoza.Exception {
    if (updatedSurvey == null || updatedSurvey.isEmpty())
      return;
    final boolean ignoreMultimediaVar;
    final Map<String, String> uuidMap = new HashMap<>();
    if (multimediaPath.exists() && multimediaInNewStructure(multimediaPath)) ignoreMultimediaVar = true;
    else ignoreMultimediaVar = false;
    // Multimedia values are read from main before the REPLACE. In SQLite a REPLACE deletes the old
    // row and inserts a new one, so columns left out of the column list would lose their values.
    for (SurveyMetaAttributes sma : updatedSurvey) {
      if (ignoreMultimediaVar)
        loadMediaColValues(db, uuidMap, sma.uuid, systemAttributes, layerName);
    }
    Stmt stmt = null;
    try {
      String fields = new ObjectExtractedStringMerger<LayerVectorAttribute>().mergeItemsWithChar(systemAttributes, ',',
              new ObjectExtractedStringMerger.ValueExtractor<LayerVectorAttribute>() {

                        @Override
                        public String extractValue(LayerVectorAttribute item) {
                          return item.getColumnName();
                        }

                        @Override
                        public boolean omit(LayerVectorAttribute item) {
                          return item.getTypeEnum().isMultimedia && ignoreMultimediaVar;
                        }
                      });

      // One prepared statement is reused: bind the guid, step, then reset before the next guid.
      String query = "REPLACE INTO main." + layerName + " (" + fields + ") SELECT " + fields + " FROM other." + layerName + " WHERE guid =?;";
      stmt = db.prepare(query);
      for (SurveyMetaAttributes sma : updatedSurvey) {
        stmt.bind(1, sma.uuid);
        stmt.step();
        stmt.reset();
      }
    } finally {
      if (stmt != null) stmt.close();
    }
    // The saved media values are written back only after the REPLACE statement is closed.
    if (ignoreMultimediaVar && !uuidMap.isEmpty()) {
      restoreMediaColValues(db, uuidMap, layerName);
    }
  }

  /**
   * Each key has the form "guid;column", as built by loadMediaColValues. One UPDATE is run per
   * key. Empty values and the text "null" go through the no-value bind(1) overload instead of
   * being written as text.
   */
  private void restoreMediaColValues(VectorDatabase db, Map<String, String> uuidMap, String layerName) throws dorvoza.Exception {
    for (String key : uuidMap.keySet()) {
      StringBuilder queryBuilder = new StringBuilder();
      queryBuilder.append("UPDATE ").append(layerName).append(" SET ").append(key.split(";")[1]).append(" = ?").append(" WHERE guid = ?");
      Stmt stmt = null;
      try {
        stmt = db.prepare(queryBuilder.toString());
        String val = uuidMap.get(key);
        if (StringUtils.isNullOrEmpty(val) || "null".equalsIgnoreCase(val))
          stmt.bind(1);
        else stmt.bind(1, uuidMap.get(key));
        stmt.bind(2, key.split(";")[0]);
        stmt.step();
      } finally {
          if (stmt != null)
            stmt.close();
      }
    }
  }

  /**
   * Adds one "guid;column" → value entry to uuidMap for each multimedia column of the row.
   * Example: with columns photo and audio it runs `SELECT photo,audio FROM trees WHERE guid = ?`
   * and stores "abc;photo" and "abc;audio". It runs no query when there are no multimedia columns
   * and stores nothing when the guid has no row.
   */
  private void loadMediaColValues(VectorDatabase db, Map<String, String> uuidMap, String uuid, ArrayList<LayerVectorAttribute> systemAttributes, String layerName) throws dorvoza.Exception {
    StringBuilder queryBuilder = new StringBuilder();
    queryBuilder.append("SELECT ");
    boolean zeroMedia = true;
    for (LayerVectorAttribute lva : systemAttributes) {
      if (lva.getTypeEnum().isMultimedia) {
        queryBuilder.append(lva.getColumnName()).append(',');
        zeroMedia = false;
      }
    }
    if (zeroMedia) return;
    // Removes the trailing comma left by the column loop.
    queryBuilder.deleteCharAt(queryBuilder.length() - 1);
    queryBuilder.append(" FROM ").append(layerName).append(" WHERE guid = ?");
    Stmt stmt = null;
    try {
      stmt = db.prepare(queryBuilder.toString());
      stmt.bind(1, uuid);
      if (stmt.step()) {
        for (int i = 0; i < stmt.column_count(); i++) {
          uuidMap.put(uuid +";"+ stmt.column_name(i), stmt.column_string(i));
        }
      }
    } finally {
      if (stmt != null) stmt.close();
    }
  }

  /**
   * Reads guid, dates, user name, survey type and hash for every row of `<dbName>.<layerName>`. An
   * empty mod_date becomes null, and an unparsable date aborts with ParseException.
   */
  private List<SurveyMetaAttributes> loadSurveyMetaAttributes(VectorDatabase db, String layerName, String dbName) throws dorvoza.Exception, ParseException {
    Stmt stmt = null;
    List<SurveyMetaAttributes> attributes = new ArrayList<>();
    try {
      stmt = db.prepare("SELECT guid, add_date, mod_date, user_name, surveytype, hash FROM "+dbName+"."+layerName+";");
      while(stmt.step()) {

        SurveyMetaAttributes attr = new SurveyMetaAttributes(stmt.column_string(0),
            surveyDateFormat.parse(stmt.column_string(1)),
            StringUtils.isNullOrEmpty(stmt.column_string(2))? null :surveyDateFormat.parse(stmt.column_string(2)),
                stmt.column_string(3),
                stmt.column_string(4),
                stmt.column_string(5)
            );

        attributes.add(attr);
      }
    } finally {
      if (stmt != null) stmt.close();
    }
    return attributes;
  }

  /**
   * Chooses per folder layout: a nested folder is migrated into the flat one, otherwise existing
   * column values are pruned to files that exist. SQLException is printed, not rethrown.
   */
  public void validateMultimedia(VectorDatabase db, Map<String, List<LayerVectorAttribute>> newAttributes, File newMultimediaPath, File currentMultimediaPath) {
    if (multimediaInNewStructure(newMultimediaPath)) {
      migrateMultimediaToOldStructure(newMultimediaPath, currentMultimediaPath, db, newAttributes);
    }
    else {
      try {
        for (String layerName : newAttributes.keySet()) {
          fixMultimedia(db, newAttributes.get(layerName), layerName, currentMultimediaPath);
        }
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * For each "layer/column/guid" group it matches a layer and a multimedia column
   * case-insensitively. It unions the row's existing names with the group's file names, copies
   * each newly added file into the flat folder, and writes the merged list back.
   */
  private void migrateMultimediaToOldStructure(File newMultimediaPath, File currentMultimediaPath, VectorDatabase db, Map<String, List<LayerVectorAttribute>>  attributes) {
    Map<String, List<File>> multimediaFiles = readMultimedia(newMultimediaPath);
    try {
      for (String filesPathIdentifier: multimediaFiles.keySet()) {
        String filePathSplit[] = filesPathIdentifier.split(File.separator);
        for (String layerName : attributes.keySet()) {
          if (filePathSplit[0].equalsIgnoreCase(layerName)) {
            for (LayerVectorAttribute lva : attributes.get(layerName)) {
              if (filePathSplit[1].equalsIgnoreCase(lva.getColumnName()) && lva.getTypeEnum().isMultimedia) {
                Stmt stmt = null;
                String existingMediaFilenames = null;
                try {
                  stmt = db.prepare("SELECT "+lva.getColumnName()+" FROM "+layerName+" WHERE guid = ?");
                  stmt.bind(1, filePathSplit[2]);
                  if (stmt.step()) {
                    existingMediaFilenames = stmt.column_string(0);
                  }
                } finally {
                  if (stmt != null)
                    stmt.close();
                }
                Set<String> set = new HashSet<>();
                if (!StringUtils.isNullOrEmpty(existingMediaFilenames))
                  set.addAll(StringUtils.splitStringByChar(existingMediaFilenames, ';'));
                for (File f : multimediaFiles.get(filesPathIdentifier)) {
                  // Caps a record at 9 names. Example: 7 existing names and 4 new files means at
                  // most 2 files are added and copied.
                  if (set.size() == 9) break;
                  // Names already listed return false from add, so their files are not copied
                  // again.
                  if (set.add(f.getName())) {
                    FileHelper.copy(f, new File(currentMultimediaPath, f.getName()));
                  }
                }
                // The array supplies, in order, the merged name list and the guid for the two '%q'
                // placeholders.
                db.exec("UPDATE "+layerName+ " SET "+lva.getColumnName()+ " = '%q' WHERE guid = '%q'", null,
                    new String[] {StringUtils.mergeItemsWithChar(set, ';'), filePathSplit[2]});
              }
            }
          }
        }
      }
    } catch (IOException | dorvoza.Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Groups files by "layer/column/guid" and accepts only files exactly four path parts below the
   * root. Example: root/trees/photo/abc/1.jpg is stored under "trees/photo/abc".
   */
  private Map<String, List<File>> readMultimedia(File path) {
    Map<String, List<File>> multiFiles = new HashMap<>();
    for (File mFile : scanForFiles(path, 4)) {
      String split = mFile.getAbsolutePath().replace(path.getAbsolutePath(), "");
      // Removing the root path leaves a leading separator, which would otherwise produce an empty
      // first part.
      if (File.separator.equals(split.substring(0, 1))) split = split.substring(1);
      String[] fileSplit = split.split(File.separator);
      if (fileSplit.length != 4) continue;
      MapOfListsHelper.insertOrAddItemToList(multiFiles, fileSplit[0] + File.separator + fileSplit[1] + File.separator + fileSplit[2], mFile);
    }
    for (String multiKey : multiFiles.keySet()) {
      // Keeps only the last 9 files per group by clearing the leading ones; listFiles gives no
      // guaranteed order, so which files remain is not fixed. Example: 12 files lose the first 3.
      if (multiFiles.get(multiKey).size() > 9) {
        multiFiles.get(multiKey).subList(0, multiFiles.get(multiKey).size() - 9).clear();
      }
    }
    return multiFiles;

  }

  /**
   * The depth counter limits how far it descends. A start of 4 lists the root and three nested
   * levels, so files at most four parts deep are returned. A null or empty listing yields an empty
   * list.
   */
  private List<File> scanForFiles(File fileToScan, int recurrent) {
    List<File> files = new ArrayList<>();
    if (recurrent == 0)
      return files;
    else recurrent -= 1;

    File toScanFiles[] = fileToScan.listFiles();
    if (toScanFiles == null || toScanFiles.length <= 0) return files;
    for (File f : toScanFiles) {
      if (f.isDirectory()) files.addAll(scanForFiles(f, recurrent));
      else if (f.isFile())
        files.add(f);
    }
    return files;
  }

  /**
   * True when the folder has at least one subdirectory; a missing or unreadable folder gives a
   * null listing and so false.
   */
  private boolean multimediaInNewStructure(File dir) {
    File[] files = dir.listFiles(new FileFilter() {
      @Override
      public boolean accept(File file) {
        return file.isDirectory();
      }
    });
    return files != null && files.length > 0;
  }

  /**
   * For each multimedia column it reads guid and value for every row. It removes duplicate and
   * blank names and keeps only names whose file exists in the folder. Updates are collected and
   * run only after each SELECT is closed, so the table is not modified while a SELECT is still
   * stepping.
   */
  private void fixMultimedia(VectorDatabase db, List<LayerVectorAttribute> attributes, String layerName, File multimediaPath) throws SQLException {
    if (!multimediaPath.exists()) return;
    ArrayList<String> multimediaColumn = new ArrayList<>();
    for (LayerVectorAttribute attribute : attributes) {
      if (LayerVectorAttributeType.isMultimediaAttribute(attribute.getTypeEnum())) {
        multimediaColumn.add(attribute.getColumnName());
      }
    }
    ArrayList<String> updateQueries = new ArrayList<String>();
    for (int i = 0; i < multimediaColumn.size(); i++) {
      String selectMultimedia = String.format(Locale.ENGLISH, "SELECT %1$s, %2$s FROM %3$s", LayerVectorAttributeType.UUID.defaultName, multimediaColumn.get(i), layerName);
      Stmt stmt = null;
      try {
        try {
          stmt = db.prepare(selectMultimedia);
          while (stmt.step()) {
            // A null value keeps -1, which no merged string length can equal, so a null column is
            // always rewritten as ''.
            int lengthWithoutTrim = -1;
            ArrayList<String> multimediaFileNames;
            if (stmt.column_string(1) == null) {
              multimediaFileNames = new ArrayList<>();
            } else {
              lengthWithoutTrim = stmt.column_string(1).trim().length();
              multimediaFileNames = StringUtils.splitStringByChar(stmt.column_string(1), ';');
            }
            ArrayList<String> allFilesToUpdate = new ArrayList<>();
            int initialLength = multimediaFileNames.size();
            HashSet<String> hashSet = new HashSet<>(multimediaFileNames);
            // Deduplicating through a HashSet does not keep the original name order.
            if (hashSet.size() != initialLength) {
              multimediaFileNames.clear();
              multimediaFileNames.addAll(hashSet);
            }
            for (String fileName : multimediaFileNames) {
              if (!StringUtils.isNullOrEmpty(fileName.trim())) {
                File f = new File(multimediaPath, fileName);
                if (f.exists()) {
                  allFilesToUpdate.add(fileName);
                }
              }
            }
            String mergedItemsString = StringUtils.mergeItemsWithChar(allFilesToUpdate, ';').trim();
            // Example: "a.jpg;a.jpg" gives initialLength 2 but 1 kept name, so an UPDATE is
            // queued. The length check also catches text that differs after trimming and merging.
            if (initialLength != allFilesToUpdate.size() || mergedItemsString.length() != lengthWithoutTrim) {
              updateQueries.add(String.format(Locale.ENGLISH, "UPDATE %1$s SET %2$s=%3$s WHERE %4$s=%5$s;", layerName,
                  multimediaColumn.get(i), quoteLiteral(mergedItemsString), LayerVectorAttributeType.UUID.defaultName, quoteLiteral(stmt.column_string(0))));
            }
          }
        } finally {
          if (stmt != null) {
            stmt.close();
          }
        }
      } catch (dorvoza.Exception e) {
        // A failing column is printed and skipped; the remaining columns and queued updates still
        // run.
        e.printStackTrace();
      }
    }
    // update queries
    for (String q : updateQueries) {
      Stmt stmt = null;
      try {
        try {
          stmt = db.prepare(q);
          stmt.step();
        } finally {
          if (stmt != null) {
            stmt.close();
          }
        }
      } catch (dorvoza.Exception e) {
        e.printStackTrace();
      }
    }
  }

  // Builds an SQL string literal, doubling embedded single quotes
  private static String quoteLiteral(String value) {
    // A null value becomes the quoted text 'null' through String.valueOf, not SQL NULL.
    return "'" + String.valueOf(value).replace("'", "''") + "'";
  }

  /**
   * Builds the SET list for user-defined string columns, joined with ", ". Example: length 10
   * gives `name = substr(name, 0, 11)`; SQLite's substr with start 0 returns one character fewer,
   * so this keeps the first 10 characters.
   */
  private String prepareAttributesUpdate(ArrayList<LayerVectorAttribute> systemAttributes) {
    StringBuilder limit = new StringBuilder();
    for (LayerVectorAttribute a : systemAttributes) {
      if (LayerVectorAttributeType.STRING.equals(a.getTypeEnum()) &&
              !LayerVectorAttributeType.isGeneralAttribute(a)) {
        if (limit.length() > 0) {
          limit.append(", ");
        }
        limit.append(String.format(Locale.ENGLISH, "%1$s = substr(%1$s, 0, %2$d)", a.getColumnName(), a.getLength() + 1));
      }
    }

    // No matching column leaves the builder empty, and "" is returned.
    if (limit.length() > 1) {
      return limit.toString();
    } else {
      return "";
    }
  }

  /**
   * Runs the template filled with the OR condition; returns true when it produces at least one
   * row, and false without a query when there are no string columns to check.
   */
  private boolean areFieldsExceeded(RawResourcesTextReader r, String layerName, ArrayList<LayerVectorAttribute> systemAttributes, VectorDatabase db) throws dorvoza.Exception {
    String limit = prepareAttributesLimitString(systemAttributes);
    if (StringUtils.isNullOrEmpty(limit)) return false;
    String exceededFieldsUpdate = r.readText(R.raw.aml_import_shp_universal_measurement_exceeded_fields);
    exceededFieldsUpdate = exceededFieldsUpdate.replace("${attribute_limit}", limit).replace("${table}", layerName);
    Stmt stmt = null;
    try {
      stmt = db.prepare(exceededFieldsUpdate);
      return stmt.step();
    } finally {
      if (stmt != null) stmt.close();
    }
  }

  private String prepareAttributesLimitString(ArrayList<LayerVectorAttribute> systemAttributes) {
    StringBuilder limit = new StringBuilder();
    for (LayerVectorAttribute a : systemAttributes) {
      if (LayerVectorAttributeType.STRING.equals(a.getTypeEnum()) &&
              !LayerVectorAttributeType.isGeneralAttribute(a)) {
        if (limit.length() > 0) {
          limit.append(" OR ");
        }
        // Example: `LENGTH(name)>10 OR LENGTH(note)>50`.
        limit.append(String.format(Locale.ENGLISH, "LENGTH(%1$s)>%2$d", a.getColumnName(), a.getLength()));
      }
    }
    if (limit.length() > 1) {
      return limit.toString();
    } else {
      return "";
    }
  }

  /**
   * Copies only files not already in the target, skipping subdirectories. Returns false when the
   * source is missing or a copy fails, and files copied before the failure stay in place.
   */
  private boolean copyMedia(File mediaDir, File mediaTargetDir) {
    if (!mediaDir.exists()) return false;
    if (!mediaTargetDir.exists()) {
      mediaTargetDir.mkdirs();
    }
    for (File f : mediaDir.listFiles()) {
      if (f.isFile()) {
        try {
          File targetFile = new File(mediaTargetDir, f.getName());
          if (!targetFile.exists())
            FileHelper.copy(f, targetFile);
        } catch (IOException e) {
          e.printStackTrace();
          return false;
        }
      }
    }
    return true;
  }

  private String getGeometryString(RawResourcesTextReader r, String geomType) {
    String template;
    // The point template is chosen only when geomType equals POINT's toString; any other value
    // gets the multi-geometry template.
    if (LayerVectorAttributeType.POINT.toString().equals(geomType)) {
      template = r.readText(R.raw.aml_import_shp_universal_measurement_pointgeometry);
    } else {
      template = r.readText(R.raw.aml_import_shp_universal_measurement_multigeometry);
    }
    return template;
  }

}
