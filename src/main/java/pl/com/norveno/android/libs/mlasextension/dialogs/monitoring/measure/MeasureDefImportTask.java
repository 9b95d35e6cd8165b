/*
 * Imports measurement layer definitions in the background into two stores: the spatial data
 * database (AMLDatabase) and the ORMLite meta database behind MetaDatabaseHelper. For each
 * MeasureDefLayer, createOrUpdateVector first creates or alters the geometry table and an optional
 * "_m" monitoring table inside an AMLDatabase transaction. createOrUpdateMeta then writes the
 * matching meta rows (vector, attributes, dictionaries, map layer, group, sync time) in its own
 * ORMLite transaction. The data transaction is committed only when both steps succeed for that
 * layer. Progress and the final result reach the launching Activity through
 * MeasureDefImportTaskFeedback.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.misc.TransactionManager;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorAttributeDictM;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorAttributeM;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorGroup;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorSync;
import pl.com.norveno.android.sld.SldHelper;

/**
 * Input is a varargs array of layer definitions; progress values are percentages; the Boolean
 * result reports whether any meta step or the loop itself failed.
 */
public class MeasureDefImportTask extends AsyncTask<MeasureDefLayer, Integer, Boolean> {

	private final static String TAG = MeasureDefImportTask.class.getSimpleName();
	private MetaDatabaseHelper metaDatabaseHelper;
	private Activity activity;
	private MeasureDefImportTaskFeedback feedback;
	
	/**
	 * Suffix appended to a layer's table name to name its monitoring table, e.g. layer "trees"
	 * gets "trees_m".
	 */
	public static final String MONITOR_TABLE_APPENDIX = "_m";
	/**
	 * Produces exactly 19 characters, which is why the create-date attribute in prepareMAttributes
	 * is declared with length 19.
	 */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * Pairs a string resource for the visible label with the attribute type whose defaultName is
	 * used as the column name.
	 */
	private class MediaWithName {
		public final Integer visibleNameRes;
		public final LayerVectorAttributeType type;
		
		public MediaWithName(Integer visibleNameRes, LayerVectorAttributeType type) {
			this.visibleNameRes = visibleNameRes;
			this.type = type;
		}
	}
	
	/**
	 * The three media types that every layer receives as columns, meta attributes and, optionally,
	 * monitoring attributes; the iteration order here is the order in which those columns and rows
	 * are created.
	 */
	private final MediaWithName[] multimediaColumns = 
		{
			new MediaWithName(R.string.layer_editor_attribute_type_photo, LayerVectorAttributeType.PHOTO),
			new MediaWithName(R.string.layer_editor_attribute_type_movie, LayerVectorAttributeType.MOVIE),
			new MediaWithName(R.string.layer_editor_attribute_type_record, LayerVectorAttributeType.RECORD),
		};
	
	/**
	 * The Activity must implement MeasureDefImportTaskFeedback, or the cast below throws
	 * ClassCastException at construction time.
	 */
	public MeasureDefImportTask(Activity activity) {
		this.activity = activity;
		// The helper comes from OpenHelperManager's shared reference and is released in
		// onCancelled.
		metaDatabaseHelper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
		this.feedback = (MeasureDefImportTaskFeedback)activity;
	}

	private MetaDatabaseHelper getHelper() {
		return metaDatabaseHelper;
	}
	
	@Override
	protected Boolean doInBackground(MeasureDefLayer... layers) {
		boolean result = true;
		// The first update reaches the feedback as 100 because onProgressUpdate offsets every
		// value by 100.
		publishProgress(0);
		int count = layers.length;
		
		final AMLDatabase amlDatabase = AMLDatabase.getInstance();
		boolean transactionBegun = false;
		try {
			int i = 0;
			for(MeasureDefLayer layer : layers) {
				// Each layer gets its own data transaction, so a failed layer does not undo layers
				// already committed.
				amlDatabase.beginTransaction();
				transactionBegun = true;
				// A failed vector step skips the layer. The result stays true (the step fails on a
				// layer imported before), and i is still advanced so the progress reaches completion.
				boolean vectorSuccess = createOrUpdateVector(amlDatabase, layer);
				if (!vectorSuccess) {
					amlDatabase.rollbackTransaction();
					transactionBegun = false;
					Log.w(TAG, "Can not add " + layer.file  +" because of the exception above...");
					i++;
					publishProgress(i*100 / count);
					continue;
				}
				// Meta writes run in a separate ORMLite transaction; if they fail, the data-table
				// changes for this layer are rolled back so the two stores stay aligned.
				try {
					createOrUpdateMeta(layer);
					transactionBegun = true;
				} catch (SQLException e) {
					amlDatabase.rollbackTransaction();
					transactionBegun= false;
					vectorSuccess = false;
					Log.w(TAG, "Can not add " + layer.file + " because of " + e.getMessage());
					// Unlike a vector failure, a meta failure makes the whole task report false,
					// although later layers are still processed.
					result = false;
					e.printStackTrace();
				}
				
				if(vectorSuccess){
					amlDatabase.commitTransaction();
					transactionBegun = false;
				}
				i++;
				// Integer percentage of layers done; with three layers the updates are 0, 33, 66
				// and 100.
				publishProgress(i*100 / count);
			}
		} catch (Exception e) {
			result = false;
			if(transactionBegun) {
				try {
					amlDatabase.rollbackTransaction();
				} catch (dorvoza.Exception e1) {
					e1.printStackTrace();
				}
			}
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Shifts this task's 0–100 into the 100–200 range of the feedback's progress scale, e.g.
		// 66 becomes 166.
		feedback.onMeasureDefProgress(100 + values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		feedback.onMeasureDefFinish(result);
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		OpenHelperManager.releaseHelper();
		super.onCancelled();
	}

	
	//creates or updates vector table
	private boolean createOrUpdateVector(AMLDatabase amlDatabase, MeasureDefLayer layer) {
		try {
			// For an existing table, the three media columns are added with ALTER TABLE and the
			// measure UUID and date values are copied into the standard columns; otherwise a full
			// geometry table is created.
			if (amlDatabase.table_exists(layer.name)) {
				for (MediaWithName mediaType : multimediaColumns) {
					amlDatabase.exec(String.format(Locale.ENGLISH, "ALTER TABLE %1$s ADD COLUMN %2$s %3$s;", 
							quoteIdentifier(layer.name), quoteIdentifier(mediaType.type.defaultName), LayerVectorAttributeValue.getAttributeDbType(mediaType.type)), null);
				}
				copyUuidAndDateFields(amlDatabase, layer);
			}
			else {
				createGeometryTable(amlDatabase, layer);
			}
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
			return false;
		}
		
		//creates vector MAttributes table
		//TODO what about additional MAttributes and no MAttributes?
		if (layer.getMAttributes() == null || layer.getMAttributes().size() <= 0) {
			return true;
		}
		StringBuilder createTable = new StringBuilder();
		createTable.append("CREATE TABLE ");
		createTable.append(quoteIdentifier(layer.name + MONITOR_TABLE_APPENDIX));
		createTable.append('(');
		// Passing true includes the three media columns plus the create-date column after the
		// definition's own monitoring attributes.
		List<MeasureDefLayerAttribute> mAttributes = prepareMAttributes(layer, true);
		for(int i = 0; i < mAttributes.size(); i++) {
			if (i != 0) {
				createTable.append(',');
			}
			// General attribute types use their default column name and mapped database type; all
			// others use the definition's column name and the upper-cased type name as the SQL
			// type.
			if (mAttributes.get(i).type.generealAttribute) {
				createTable.append(quoteIdentifier(mAttributes.get(i).type.defaultName));
				createTable.append(' ');
				createTable.append(LayerVectorAttributeValue.getAttributeDbType(mAttributes.get(i).type));
			} else {
				createTable.append(quoteIdentifier(mAttributes.get(i).name));
				createTable.append(' ');
				createTable.append(mAttributes.get(i).type.toString().toUpperCase(Locale.ENGLISH));
			}
		}
		
		createTable.append(");");
		
		try {
			amlDatabase.exec(createTable.toString(), null);
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Copies the layer's monitoring list, so the list must be non-null; callers check this first.
	 * The flag controls whether the three media entries are appended, and the create-date entry is
	 * always appended last.
	 */
	private List<MeasureDefLayerAttribute> prepareMAttributes(MeasureDefLayer layer, boolean visibleGeneralAttributes) {
		List<MeasureDefLayerAttribute> existingAttributes = new ArrayList<MeasureDefLayerAttribute>(layer.getMAttributes());
		if (visibleGeneralAttributes) {
			for (MediaWithName mediaType : multimediaColumns) {
				existingAttributes.add(
						new MeasureDefLayerAttribute(mediaType.type.defaultName, mediaType.type.toString(), 255, getString(mediaType.visibleNameRes)));
			}
		}
		//recordDate
		existingAttributes.add(
				new MeasureDefLayerAttribute(LayerVectorAttributeType.CREATE_DATE.defaultName, 
						LayerVectorAttributeType.CREATE_DATE.toString(), 19, "")
				);
		return existingAttributes;
	}
	
	//creates or updates meta structures
	//TODO what about additional attributes 
	private void createOrUpdateMeta(final MeasureDefLayer layerDef) throws SQLException {
		TransactionManager.callInTransaction(
			getHelper().getConnectionSource(),
			new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					final Dao layerVectorDao = getHelper().getDaoFor(LayerVector.class);
					LayerVector layerVector = (LayerVector) layerVectorDao.queryBuilder()
							.where()
							.eq("data_table_name", layerDef.name)
							.queryForFirst();
					boolean vectorCreatedNow = false;
					// An existing vector only gets media attributes, dictionaries and refreshed
					// names; a missing one is built from scratch and then looked up again by table
					// name to obtain the stored row.
					if (layerVector != null) {
						final boolean mAttributesExist = layerDef.getMAttributes() != null && layerDef.getMAttributes().size() != 0;
						// The media monitoring rows are added here only when the definition has
						// monitoring attributes, matching the condition under which
						// addMonitoringAttributesWithDictionaries runs below.
						addMultimediaToMetaStructure(layerVector, mAttributesExist);
						addDictionariesToShpMeta(layerVector, layerDef.getAttributes());
						updateAttrNamesAndVisibility(layerVector, layerDef);
					} else {
						//has no layer Vector then create new
						createMetaStructureOfLayer(layerDef);
						layerVector = (LayerVector) layerVectorDao.queryBuilder()
								.where()
								.eq("data_table_name", layerDef.name)
								.queryForFirst();
						vectorCreatedNow = true;
					}
					if (layerDef.getMAttributes() != null && layerDef.getMAttributes().size() > 0) {
						// For an existing vector, vectorCreatedNow is false, so prepareMAttributes
						// omits the media entries that addMultimediaToMetaStructure has just
						// written, which avoids duplicate media monitoring rows.
						addMonitoringAttributesWithDictionaries(layerVector, layerDef, vectorCreatedNow);
					}
					// Group and sync time are written on every import, for both new and existing
					// vectors.
					addGroup(layerVector, layerDef);
					setSyncTime(layerVector);
					return null;
				}
			}
		);
	}
	
	/**
	 * Upserts the single sync row per vector, keyed by layer_vector_id, setting it to the current
	 * local time in DATE_TIME_FORMAT.
	 */
	private void setSyncTime(LayerVector layerVector) throws SQLException{
		Dao<LayerVectorSync, Long> layerVecSyncDao = getHelper().getDaoFor(LayerVectorSync.class);
		LayerVectorSync layerVecSync = layerVecSyncDao.queryBuilder().where().eq("layer_vector_id", layerVector.getId()).queryForFirst();
		if(layerVecSync==null){
			layerVecSync = new LayerVectorSync();
			layerVecSync.setLayerVector(layerVector);
			layerVecSync.setSyncTime(new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH).format(new Date()));
			layerVecSyncDao.create(layerVecSync);
		}
		else{
			layerVecSync.setLayerVector(layerVector);
			layerVecSync.setSyncTime(new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH).format(new Date()));
			layerVecSyncDao.update(layerVecSync);
		}
		
	}
	
	/**
	 * Inserts a new group row on each call without checking for an existing one, so re-importing a
	 * layer adds another group row.
	 */
	private void addGroup(LayerVector layerVector, MeasureDefLayer layerDef) throws SQLException {
		LayerVectorGroup group = new LayerVectorGroup();
		group.setLayerVector(layerVector);
		group.setName(layerDef.group);
		
		getHelper().getDaoFor(LayerVectorGroup.class).create(group);
	}
	
	/**
	 * Matches definition attributes to stored attributes by column name and updates only the first
	 * match; definition attributes with no stored column are ignored.
	 */
	private void updateAttrNamesAndVisibility(LayerVector layerVector, MeasureDefLayer layerDef) throws SQLException {
		final Dao<LayerVectorAttribute, Long> attrDao = getHelper().getDaoFor(LayerVectorAttribute.class);
		List<LayerVectorAttribute> attributesToUpdate = attrDao.queryBuilder().where().eq("layer_vector_id", layerVector).query();
		for (MeasureDefLayerAttribute defAttribute : layerDef.getAttributes()) {
			for (LayerVectorAttribute attribute : attributesToUpdate) {
				if (defAttribute.name.equals(attribute.getColumnName())) {
					attribute.setName(defAttribute.visible_name);
					attribute.setType(defAttribute.type.toString());
					// An attribute is visible only when the definition gives it a non-empty
					// visible name.
					attribute.setVisible(!StringUtils.isNullOrEmpty(defAttribute.visible_name));
					attribute.setLength(getMaxLength(attribute.getTypeEnum(), defAttribute.length));
					attrDao.update(attribute);
					break;
				}
			}
		}
	}
	
	/**
	 * Uses the type's default length when the requested length is 0 or exceeds it; for example,
	 * with a default of 255, a request of 300 or 0 gives 255 and a request of 50 gives 50.
	 */
	private int getMaxLength(LayerVectorAttributeType attrType, int requestedLength) {
		final int dbLength = LayerVectorAttributeValue.getAttributeDefaultLength(attrType);
		if (requestedLength == 0 || requestedLength > dbLength) {
			return dbLength;
		}
		return requestedLength;
	}

	//TODO different assumptions than in addMultimediaToMetaStructure
	private void addDictionariesToShpMeta(LayerVector layerVector, List<MeasureDefLayerAttribute> attributes) throws SQLException {
		final Dao<LayerVectorAttribute, Long> attrDao = getHelper().getDaoFor(LayerVectorAttribute.class);

		for (MeasureDefLayerAttribute defAttr : attributes) {
			if (defAttr.getValues() == null || defAttr.getValues().size() <= 0) {
				//no dictionary
				continue;
			}
			LayerVectorAttribute attribute = attrDao.queryBuilder()
					.where().eq("column_name", defAttr.name)
					.and().eq("layer_vector_id", layerVector)
					.queryForFirst();
			if (attribute == null) {
				continue;
			}
			// Assigns an empty foreign collection so that entries can be added through it; each
			// add on an ORMLite foreign collection inserts the entry row.
			attrDao.assignEmptyForeignCollection(attribute, "dictionary");
			final ForeignCollection<LayerVectorAttributeDict> dictionaryCollection = attribute.getDictionary();
			for (MeasureDefLayerAttributeValue defValue : defAttr.getValues()) {
				LayerVectorAttributeDict newDictionaryEntry = new LayerVectorAttributeDict();
				newDictionaryEntry.setLayerVectorAttribute(attribute);
				// The dictionary value is the code when present, otherwise the id.
				newDictionaryEntry.setValue(StringUtils.isNullOrEmpty(defValue.kod) ? defValue.id : defValue.kod);
				newDictionaryEntry.setOrderKey(1);
				dictionaryCollection.add(newDictionaryEntry);
			}
		}
	}
	
	/**
	 * The flag is passed to prepareMAttributes to decide whether media entries are included.
	 */
	private void addMonitoringAttributesWithDictionaries(LayerVector layerVector, MeasureDefLayer layerDef, boolean vectorCreatedNow) throws SQLException {
		final Dao<LayerVectorAttributeM, Long> mAttrDao = getHelper().getDaoFor(LayerVectorAttributeM.class);

		for (MeasureDefLayerAttribute defAttr : prepareMAttributes(layerDef, vectorCreatedNow)) {
			final LayerVectorAttributeM monitorAttr = new LayerVectorAttributeM();
			monitorAttr.setLayerVector(layerVector);
			monitorAttr.setName(StringUtils.isNullOrEmpty(defAttr.visible_name) ? defAttr.name : defAttr.visible_name);
			monitorAttr.setColumnName(defAttr.name);
			monitorAttr.setType(defAttr.type.toString().toUpperCase(Locale.ENGLISH));
			// The upper-cased type string must name a LayerVectorAttributeType constant; otherwise
			// valueOf throws IllegalArgumentException and the meta transaction rolls back.
			monitorAttr.setLength(getMaxLength(LayerVectorAttributeType.valueOf(defAttr.type.toString().toUpperCase(Locale.ENGLISH)), defAttr.length));
			// Media attributes get order key 99 and are always visible, so they sort after
			// ordinary attributes (key 1), whose visibility depends on having a visible name.
			if(defAttr.type.isMultimedia){
				monitorAttr.setOrderKey(99);
			}
			else{
				monitorAttr.setOrderKey(1);
			}
			if (defAttr.type.isMultimedia) {
				monitorAttr.setVisible(true);
			} else {
				monitorAttr.setVisible(!StringUtils.isNullOrEmpty(defAttr.visible_name));
			}
			mAttrDao.create(monitorAttr);
			List<MeasureDefLayerAttributeValue> defValues = defAttr.getValues();
			if (defValues == null || defValues.size() <= 0) {
				continue;
			}

			mAttrDao.assignEmptyForeignCollection(monitorAttr, "dictionary");
			final ForeignCollection<LayerVectorAttributeDictM> dictionaryCollection = monitorAttr.getDictionary();
			for (MeasureDefLayerAttributeValue defValue : defValues) {
				LayerVectorAttributeDictM newDictionaryEntry = new LayerVectorAttributeDictM();
				newDictionaryEntry.setLayerVectorAttribute(monitorAttr);
				newDictionaryEntry.setValue(StringUtils.isNullOrEmpty(defValue.kod) ? defValue.id : defValue.kod);
				//TODO implement proper order key
				newDictionaryEntry.setOrderKey(1);
				dictionaryCollection.add(newDictionaryEntry);
			}
		}
	}
	
	/**
	 * For each media type, writes one ordinary attribute row and, when the flag is set, one
	 * monitoring attribute row, both with order key 99, visible and length 255.
	 */
	private void addMultimediaToMetaStructure(LayerVector layerVector, boolean addToMAttrTable) throws SQLException {
		final Dao<LayerVectorAttribute, Long> attrDao = getHelper().getDaoFor(LayerVectorAttribute.class);
		final Dao<LayerVectorAttributeM, Long> monitorAttrDao = getHelper().getDaoFor(LayerVectorAttributeM.class);
		for (MediaWithName media : multimediaColumns) {
			if (addToMAttrTable) {
				final LayerVectorAttributeM monitorAttr = new LayerVectorAttributeM();
				monitorAttr.setLayerVector(layerVector);
				monitorAttr.setName(getString(media.visibleNameRes));
				monitorAttr.setColumnName(media.type.defaultName);
				monitorAttr.setType(media.type.toString());
				monitorAttr.setOrderKey(99);
				monitorAttr.setVisible(true);
				monitorAttr.setLength(255);
				monitorAttrDao.create(monitorAttr);
			}
			final LayerVectorAttribute attribute = new LayerVectorAttribute();
			attribute.setLayerVector(layerVector);
			attribute.setName(getString(media.visibleNameRes));
			attribute.setColumnName(media.type.defaultName);
			attribute.setType(media.type.toString());
			attribute.setOrderKey(99);
			attribute.setVisible(true);
			attribute.setLength(255);
			attrDao.create(attribute);
		}
	}

	//creates meta vector structures
	private void createMetaStructureOfLayer(MeasureDefLayer layerDef) throws SQLException {
		final Dao<LayerVector, Long> layerVectorDao = getHelper().getDaoFor(LayerVector.class);
		final Dao<LayerVectorAttribute, Long> lvAttrDao = getHelper().getDaoFor(LayerVectorAttribute.class);
		final Dao<MapLayer,Long> mapLayerDao = getHelper().getDaoFor(MapLayer.class);

		//create LayerVector
		LayerVector layerVector = new LayerVector();
		layerVector.setDataTableName(layerDef.name);
		layerVector.setEditable(true);
		// The CRS comes from a string resource parsed as an integer; a non-numeric value throws
		// NumberFormatException and aborts the meta transaction.
		layerVector.setCrs(Integer.valueOf(getString(R.string.default_epsg)));
		
		switch (layerDef.type){
		case POINT:
			layerVector.setType(LayerVector.LayerVectorType.POINT.toString());
			break;
		case LINE:
			layerVector.setType(LayerVector.LayerVectorType.LINE.toString());
			break;
		case POLYGON:
			layerVector.setType(LayerVector.LayerVectorType.POLYGON.toString());
			break;
		}
		layerVectorDao.create(layerVector);
		
		final Layer dataLayer = layerVector.createCorespondingLayer(getHelper(), layerDef.name);

		//create LayerVectorAttributes
		ArrayList<MeasureDefLayerAttribute> attributes = new ArrayList<MeasureDefLayerAttribute>(layerDef.getAttributes());
		// The definition's attributes come first, then the general, media and geometry attributes,
		// and order keys follow that sequence starting at 1.
		List<MeasureDefLayerAttribute> attributesArray = addGeneralAttributes(layerDef.type, attributes);
		int orderKey = 1;
		if (attributesArray != null && attributesArray.size() > 0) {
			for (MeasureDefLayerAttribute defAttr : attributesArray) {
				LayerVectorAttribute layerVectorAttribute = new LayerVectorAttribute();
				layerVectorAttribute.setLayerVector(layerVector);
				layerVectorAttribute.setName(StringUtils.isNullOrEmpty(defAttr.visible_name) ? defAttr.name : defAttr.visible_name);
				layerVectorAttribute.setColumnName(defAttr.name);
				layerVectorAttribute.setType(defAttr.type.toString());
				layerVectorAttribute.setOrderKey(orderKey++);
				layerVectorAttribute.setVisible(!StringUtils.isNullOrEmpty(defAttr.visible_name));
				layerVectorAttribute.setLength(getMaxLength(defAttr.type, defAttr.length));
				// Only STRING attributes can carry dictionaries; every other type is stored
				// without checking for values.
				if (!LayerVectorAttributeType.STRING.equals(defAttr.type)) {
					lvAttrDao.create(layerVectorAttribute);
					continue;
				}
				lvAttrDao.create(layerVectorAttribute);
				List<MeasureDefLayerAttributeValue> defValues = defAttr.getValues();
				if (defValues == null || defValues.size() <= 0) {
					//no dictionary in xml
					continue;
				}
				
				lvAttrDao.assignEmptyForeignCollection(layerVectorAttribute, "dictionary");
				final ForeignCollection<LayerVectorAttributeDict> dictionaryCollection = layerVectorAttribute.getDictionary();
				// Unlike the other dictionary writers, entries here get sequential order keys in
				// definition order: 1, 2, 3 and so on.
				int dictOrderKey = 1;
				for (MeasureDefLayerAttributeValue defValue : defValues) {
					LayerVectorAttributeDict newDictionaryEntry = new LayerVectorAttributeDict();
					newDictionaryEntry.setLayerVectorAttribute(layerVectorAttribute);
					newDictionaryEntry.setValue(StringUtils.isNullOrEmpty(defValue.kod) ? defValue.id : defValue.kod);
					newDictionaryEntry.setOrderKey(dictOrderKey++);
					dictionaryCollection.add(newDictionaryEntry);
				}
				
			}
		}
		
		//create MapLayer
		Style style = null;
		// A failure to build the style is only logged, and the MapLayer is then created with a
		// null style.
		try {
			style = SldHelper.createSimpleStyleForLayer(layerDef.type, getHelper());
		} catch (IOException e) {
			e.printStackTrace();
		}

		final MapLayer mapLayer = new MapLayer();
		mapLayer.setLayer(dataLayer);
		mapLayer.setName(layerDef.visible_name);
		mapLayer.setStyle(style);
		mapLayer.setOpacity(100);
		mapLayer.setVisible(true);
		// Places the new map layer at the next order key among measurement layers, as computed by
		// QueryHelper.
		mapLayer.setOrderKey(QueryHelper.getNextMeasurementOrderKey(getHelper()));
		mapLayerDao.create(mapLayer);
	}
	
	//creates geometry table
	private void createGeometryTable(AMLDatabase amlDatabase, MeasureDefLayer layerDef) throws dorvoza.Exception{
		List<AttributeEditorDialog.AttributeData> attributes = new ArrayList<AttributeEditorDialog.AttributeData>();
		
		ArrayList<MeasureDefLayerAttribute> defAttributes = 
				new ArrayList<MeasureDefLayerAttribute>(layerDef.getAttributes());
		for (MeasureDefLayerAttribute measureDefLayerAttribute : addGeneralAttributes(layerDef.type, defAttributes)) {						
			attributes.add(new AttributeEditorDialog.AttributeData(measureDefLayerAttribute.name, measureDefLayerAttribute.name,
					new AttributeEditorDialog.LayerVectorAttributeTypeData(measureDefLayerAttribute.type, measureDefLayerAttribute.type.defaultName), 255, null, false));
		}
		
		amlDatabase.createGeometryTable(
				layerDef.name, 
				Integer.valueOf(getString(R.string.default_epsg)), 
				attributes);
	}

	/**
	 * Copies non-null values from the measure UUID and observation-date columns into the standard
	 * UUID and create-date columns of an existing table.
	 */
	private void copyUuidAndDateFields(AMLDatabase amlDatabase, MeasureDefLayer layerDef) throws dorvoza.Exception {
		amlDatabase.exec(String.format(Locale.ENGLISH, "UPDATE %1$s SET %2$s=%3$s WHERE %3$s IS NOT NULL;",
				quoteIdentifier(layerDef.name), LayerVectorAttributeType.UUID.defaultName, MeasureAttributeType.UUID_.columnName), null);
		amlDatabase.exec(String.format(Locale.ENGLISH, "UPDATE %1$s SET %2$s=%3$s WHERE %3$s IS NOT NULL;",
				quoteIdentifier(layerDef.name), LayerVectorAttributeType.CREATE_DATE.defaultName, MeasureAttributeType.DAT_OBS.columnName), null);
	}

	/**
	 * Wraps the name in double quotes and doubles any embedded quote, e.g. a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Returns a new list, so the input is not modified; a null input yields only the appended
	 * entries.
	 */
	private ArrayList<MeasureDefLayerAttribute> addGeneralAttributes(final LayerVector.LayerVectorType type, final List<MeasureDefLayerAttribute> attributes) {
		//create array
		final ArrayList<MeasureDefLayerAttribute> measureDefAttributes;
		if (attributes == null) {
			measureDefAttributes = new ArrayList<MeasureDefLayerAttribute>();
		} else {
			measureDefAttributes = new ArrayList<MeasureDefLayerAttribute>(attributes);
		}

		// Appends every general attribute, then the three media attributes, then one geometry
		// column chosen by layer type.
		for (LayerVectorAttributeType atr : LayerVectorAttributeType.getGeneralAttributes()) {
			AttributeEditorDialog.LayerVectorAttributeTypeData type2 = new AttributeEditorDialog.LayerVectorAttributeTypeData(atr, atr.defaultName);
			measureDefAttributes.add(new MeasureDefLayerAttribute(atr.defaultName, type2.layerVectorAttributeType.toString(), 255, null));
		}

		for (MediaWithName mediaType : multimediaColumns) {
			AttributeEditorDialog.LayerVectorAttributeTypeData type3 = new AttributeEditorDialog.LayerVectorAttributeTypeData(mediaType.type, mediaType.type.defaultName);
			measureDefAttributes.add(new MeasureDefLayerAttribute(mediaType.type.defaultName, type3.layerVectorAttributeType.toString(), 255, getString(mediaType.visibleNameRes)));
		}
		//add geometry
		switch (type) {
		case POINT:
			// Geometry columns get length 0, which getMaxLength turns into the type's default
			// length.
			measureDefAttributes.add(new MeasureDefLayerAttribute(LayerVectorAttributeType.POINT.defaultName,
					new AttributeEditorDialog.LayerVectorAttributeTypeData(LayerVectorAttributeType.POINT, LayerVectorAttributeType.POINT.defaultName).layerVectorAttributeType.toString(), 0, null));
			break;
		case LINE:
			measureDefAttributes.add(new MeasureDefLayerAttribute(LayerVectorAttributeType.MULTILINESTRING.defaultName,
					new AttributeEditorDialog.LayerVectorAttributeTypeData(LayerVectorAttributeType.MULTILINESTRING, LayerVectorAttributeType.MULTILINESTRING.defaultName).layerVectorAttributeType.toString(), 0, null));
			break;
		case POLYGON:
			measureDefAttributes.add(new MeasureDefLayerAttribute(LayerVectorAttributeType.MULTIPOLYGON.defaultName,
					new AttributeEditorDialog.LayerVectorAttributeTypeData(LayerVectorAttributeType.MULTIPOLYGON, LayerVectorAttributeType.MULTIPOLYGON.defaultName).layerVectorAttributeType.toString(), 0, null));
			break;
		}

		return measureDefAttributes;
	}
	
	/**
	 * Resolves the resource through the Activity, so it depends on the Activity passed to the
	 * constructor.
	 */
	private String getString(Integer resId){
		return activity.getString(resId);
	}
	
	/**
	 * Implemented by the launching Activity; progress values arrive in the 100–200 range and the
	 * finish flag carries doInBackground's result.
	 */
	public interface MeasureDefImportTaskFeedback {
		public void onMeasureDefProgress(int progress);
		public void onMeasureDefFinish(boolean isSuccess);
	}
}
