/*
 * Turns shapefiles into survey tables inside one vector database file. After each import it reads
 * the table's attribute structure and sorts it into one of three cases: every general survey type
 * present, all but HASH and SURVEY_METHOD present, or anything else. Depending on the case it adds
 * missing columns, fills blank UUID, date, user and method values, and computes hashes. The
 * single-file path keeps tables of every structure, while the sync path drops tables of the third
 * kind and copies type and length data from the meta database.
 */
package pl.com.norveno.android.libs.mapdata.dataimport.surveyimport;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorvoza.EncodingException;
import dorvoza.InvalidShapeException;
import dorvoza.Stmt;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.dataimport.LayerAttributeExtractor;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyHashHelper;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveySyncHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;

/**
 * Each public entry point opens its own connection to dbLocation and closes it in a finally block.
 */
public class SurveyDbCreator
{
	public SurveyDbCreator(File dbLocation)
	{
		this.dbLocation = dbLocation;
	}
	
	/**
	 * przygotowuje bazę do importu shp
	 * @return null je¿eli nie uda³o siê przygotowaæ bazy
	 */
	public List<LayerVectorAttribute> prepareDbForNewSurveys(File shpFile, String tableName, int srid, @SuppressWarnings("unused") int newLayerId, String encoding) throws InvalidShapeException, EncodingException 
	{
		List<LayerVectorAttribute> updatedAttributes = null;
		
		VectorDatabase db = new VectorDatabase();
		
		try
		{
			try
			{
				// The inner finally closes the database before any catch below runs, so it is
				// closed whether the method returns, rethrows or returns null.
				db.openOrCreate(dbLocation.getAbsolutePath(), dorvoza.Constants.SQLITE_OPEN_READWRITE);
				
				//zaimportuj tabele z shapefila
				db.importShapefile(shpFile, tableName, srid, encoding, true, false);
				
				//odczyta strukture wczytanego pliku
				List<LayerVectorAttribute> importedAttributes = new LayerAttributeExtractor().getVectorLayerAttributes(tableName, db, false);
						
				// The cases cannot overlap: a full structure has no missing general type, while
				// the second case needs exactly HASH and SURVEY_METHOD missing. MOD_DATE is not in
				// this fill list, so blank modification dates in a full table stay as they are.
				if(isStructureFull(importedAttributes))
				{
					/**
					 * pełna struktura pomiarowa, więc uzupełnimy puste wartości UUID, CREATE_DATE, USER i SURVEY_METHOD
					 */

					checkValuesAndFillIfNecessary(db, tableName, LayerVectorAttributeType.UUID, LayerVectorAttributeType.CREATE_DATE, LayerVectorAttributeType.USER, LayerVectorAttributeType.SURVEY_METHOD);
				}
				else if (isStructureSurveyWithoutHashAndMethod(importedAttributes))
				{
					// struktura typu importedAttributes to struktura surveyowa ale bez pola hash, dodajemy pola hash oraz
					// survey_method, uzupelniamy te wartosci, a nastepnie obliczamy hash dla wybranych pol i robimy sumkontrolna
					db.add_column_to_table(tableName, LayerVectorAttributeType.SURVEY_METHOD.defaultName, LayerVectorAttributeValue.getAttributeDbType(LayerVectorAttributeType.SURVEY_METHOD));
					// Both columns get their full database type here, while the generic branch
					// strips UNIQUE first.
					db.add_column_to_table(tableName, LayerVectorAttributeType.HASH.defaultName, LayerVectorAttributeValue.getAttributeDbType(LayerVectorAttributeType.HASH));
					
					checkValuesAndFillIfNecessary(db, tableName, LayerVectorAttributeType.UUID, LayerVectorAttributeType.CREATE_DATE, LayerVectorAttributeType.USER, LayerVectorAttributeType.SURVEY_METHOD);
					
					// Runs after the fill, so whatever fields the hash reads already hold their
					// generated values.
					SurveyHashHelper.fillWithHash(db, tableName);
				}
				else
				{
					//uuzpelnij pola ktorych nie ma i ustaw ze schemat dojdzie do pelnego wyposazenia, pamietaj o wyliczeniu hasha
					addGenericMeasurementAttributes(db, tableName, importedAttributes);
					
					checkValuesAndFillIfNecessary(db, tableName, LayerVectorAttributeType.UUID, LayerVectorAttributeType.CREATE_DATE, LayerVectorAttributeType.USER, LayerVectorAttributeType.MOD_DATE, LayerVectorAttributeType.SURVEY_METHOD);

					SurveyHashHelper.fillWithHash(db, tableName);
				}

				// Read again because the branches above may have added columns that
				// importedAttributes does not list.
				updatedAttributes = new LayerAttributeExtractor().getVectorLayerAttributes(tableName, db, false);
			}
			finally 
			{
				db.close();
			}
		}
		catch(InvalidShapeException e)
		{
			// Shape and encoding errors are logged and passed on to the caller, while SQL and
			// other library errors below become a null result.
			e.printStackTrace();
			throw e;
		}
		catch(EncodingException e)
		{
			e.printStackTrace();
			throw e;
		}
		catch(SQLException e)
		{
			e.printStackTrace();
			return null;
		}
		catch(dorvoza.Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		return updatedAttributes;
	}


	/**
	 * przygotowuje bazê do wystawienia warstwy do synchronizacji
	 * 
	 * @param syncHelper helper synchronizacji
	 * @return mapa, w której klucz to nazwa tabeli, a wartość to lista jej atrybutów; null jeżeli nie udało się przygotować bazy
	 */
	public Map<String, List<LayerVectorAttribute>> prepareDbForSurveySync(MetaDatabaseHelper metaDatabaseHelper, File [] shpFiles, int srid, String encoding, SurveySyncHelper syncHelper, SurveyImporter.SurveyImporterFeedback feedback) 
		throws EncodingException, InvalidShapeException
	{
		// Kept in a field so updateProgress can reach it; a null feedback only turns progress
		// reports off.
		this.feedback = feedback;
		// Keyed by the normalized table name; put replaces, so two files that normalize to the
		// same name leave only the later entry.
		Map<String, List<LayerVectorAttribute>> importedTablesAttributes = new HashMap<String, List<LayerVectorAttribute>>();
		
		VectorDatabase db = new VectorDatabase();
		
		try
		{
			// Opened outside the inner try, so if opening throws, close is not called.
			db.openOrCreate(dbLocation.getAbsolutePath(), dorvoza.Constants.SQLITE_OPEN_READWRITE);
		
			try {
				for (File file : shpFiles)
				{
					String tableName = null;
					
					tableName = normalizeString(FileHelper.getFileWithoutExtension(file).getName());
	

					// Files rejected by the sync helper or lacking .shx or .dbf siblings are
					// skipped before anything is imported.
					if (!isShpSupported(syncHelper, file, tableName))
						continue;

					
					// Reported before the import, so the listener sees the name even when that
					// import then fails.
					updateProgress(tableName);
						
					db.importShapefile(file, tableName, srid, encoding, true, false);
					
					//odczyta strukture wczytanego pliku
					List<LayerVectorAttribute> importedAttributes = new LayerAttributeExtractor().getVectorLayerAttributes(tableName, db, false);
						
					// Unlike the single-file path, MOD_DATE is filled in both kept cases, and a
					// full table gets fillWithHashForUnknown instead of fillWithHash.
					if(isStructureFull(importedAttributes))
					{						
						/**
						 * pełna struktura pomiarowa, więc uzupełnimy puste wartości UUID, CREATE_DATE, MOD_DATE, USER i SURVEY_METHOD
						 */

						checkValuesAndFillIfNecessary(db, tableName, LayerVectorAttributeType.UUID, LayerVectorAttributeType.CREATE_DATE, LayerVectorAttributeType.MOD_DATE, LayerVectorAttributeType.USER, LayerVectorAttributeType.SURVEY_METHOD);
						
						SurveyHashHelper.fillWithHashForUnknown(db, tableName);
					}
					else if(isStructureSurveyWithoutHashAndMethod(importedAttributes))
					{
						// struktura typu importedAttributes to struktura surveyowa ale bez pola hash, dodajemy pola hash oraz
						// survey_method, uzupelniamy te wartosci, a nastepnie obliczamy hash dla wybranych pol i robimy sumkontrolna

						db.add_column_to_table(tableName, LayerVectorAttributeType.SURVEY_METHOD.defaultName, LayerVectorAttributeValue.getAttributeDbType(LayerVectorAttributeType.SURVEY_METHOD));
						db.add_column_to_table(tableName, LayerVectorAttributeType.HASH.defaultName, LayerVectorAttributeValue.getAttributeDbType(LayerVectorAttributeType.HASH));

						checkValuesAndFillIfNecessary(db, tableName, LayerVectorAttributeType.UUID, LayerVectorAttributeType.CREATE_DATE, LayerVectorAttributeType.MOD_DATE, LayerVectorAttributeType.USER, LayerVectorAttributeType.SURVEY_METHOD);

						SurveyHashHelper.fillWithHash(db, tableName);
					}
					else
					{
						// Any other structure is not kept for sync: the table just imported is
						// dropped and the file gets no map entry.
						db.drop_table(tableName, "Geometry");
						continue;
					}

					List<LayerVectorAttribute> updatedAttributes = new LayerAttributeExtractor().getVectorLayerAttributes(tableName, db, false);
					
					updateLengths(tableName, metaDatabaseHelper, updatedAttributes);
					
					importedTablesAttributes.put(tableName, updatedAttributes);
				}
				// Returned from inside the inner try, so the finally still closes the database
				// first.
				return importedTablesAttributes;
			} finally {
				db.close();
			}
		} catch (EncodingException e) {
			// Propagated without printing, unlike in prepareDbForNewSurveys.
			throw e;
		}
		catch(InvalidShapeException e)
		{
			throw e;
		}
		catch(dorvoza.Exception e)
		{
			// A failure partway through the loop discards the map built so far and yields null.
			e.printStackTrace();
			return null;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * For the measurement layer whose data table matches tableName ignoring case, copies length
	 * and type onto each loaded attribute whose column name matches ignoring case. The passed list
	 * is changed in place; columns without a match keep their extracted values.
	 */
	private void updateLengths(String tableName, MetaDatabaseHelper metaDatabaseHelper, List<LayerVectorAttribute> loadedTableAttributes) throws SQLException {
		List<Layer> layers = QueryHelper.getMeasurementLayersWithData(metaDatabaseHelper);
		for (Layer l : layers) {
			LayerVector lv = (LayerVector)l.getData();
			if(lv.getDataTableName().equalsIgnoreCase(tableName))
			{
				List<LayerVectorAttribute> layerAttributes = lv.getAttributes();

				for (LayerVectorAttribute lva: layerAttributes) {
					for(LayerVectorAttribute lvaT : loadedTableAttributes) {
						if(lvaT.getColumnName().equalsIgnoreCase(lva.getColumnName())) {
							lvaT.setLength(lva.getLength());
							lvaT.setType(lva.getType());
						}
					}

				}
			}

		}

	}

	private void updateProgress(String tableName) {
		if(feedback != null)
			feedback.onImportProgress(tableName);
	}

	/**
	 * Example: for roads.shp the sibling names come from replacing ".shp", giving roads.shx and
	 * roads.dbf in the same directory.
	 */
	private boolean isShpSupported(SurveySyncHelper syncHelper, File file, String tableName) {
		if(!syncHelper.isLayerSupported(tableName))
			return false;
		//bez plików .shx i .dbf obok pliku .shp warstwa nie jest obsługiwana
		if(!new File(file.getParentFile(), file.getName().replace(SHP_FILE_EXT, ".shx")).exists())
			return false;
		if(!new File(file.getParentFile(), file.getName().replace(SHP_FILE_EXT, ".dbf")).exists())
			return false;

		return true;
	}

	private static final String SHP_FILE_EXT = ".shp";

	/**
	 * Selects every row where at least one listed column is blank, fills only those blanks and
	 * writes each row back. UUID, CREATE_DATE and USER get values from LayerVectorAttributeValue,
	 * MOD_DATE becomes an empty string and SURVEY_METHOD becomes UNKNOWN; blanks of other types
	 * and all non-blank values are written back as read.
	 */
	private void checkValuesAndFillIfNecessary(VectorDatabase db, String tableName, LayerVectorAttributeType ... types) throws dorvoza.Exception
	{
		// At least one type is needed because both query builders cut a trailing separator off
		// their output.
		if(types.length == 0)
			throw new IllegalArgumentException();
		
		List<String []> rowsRequiringFilling = getRowsRequiringFilling(db, tableName, types);
		
		for(String [] fillingData : rowsRequiringFilling)
		{
			// Index i matches types[i] because each row lists the type columns first, in the order
			// of types, with PK_UID last.
			for(int i = 0; i < fillingData.length; i++)
			{
				if(StringUtils.isNullOrEmpty(fillingData[i]))
				{
					switch(types[i])
					{
						case UUID:
							fillingData[i] = LayerVectorAttributeValue.getAttributeValue(LayerVectorAttributeType.UUID, null);
						break;
						case CREATE_DATE:
							fillingData[i] = LayerVectorAttributeValue.getAttributeValue(LayerVectorAttributeType.CREATE_DATE, null);
						break;
						case MOD_DATE:
							fillingData[i] = "";
						break;
						case USER:
							fillingData[i] = LayerVectorAttributeValue.getAttributeValue(LayerVectorAttributeType.USER, null);
						break;
						case SURVEY_METHOD:
							fillingData[i] = "UNKNOWN";
							break;
					}
				}
			}
		}
		
		updateValues(db, tableName, types, rowsRequiringFilling);
	}

	/**
	 * Prepares one UPDATE and reuses it for every row; reset after step readies it for the next
	 * row, and the finally closes it even when a row fails.
	 */
	private void updateValues(VectorDatabase db, String tableName, LayerVectorAttributeType[] fillingTypes, List<String[]> updatedData)
			throws dorvoza.Exception 
	{
		String updateQuery = prepareUpdateValuesQuery(tableName, fillingTypes);
		Stmt stmt = null;
		
		try
		{
			stmt = db.prepare(updateQuery);
			
			for(String [] dataRow : updatedData)
			{
				int bindColumnNumber = 1;
				for(String fillingValue : dataRow)
				{
					// Example: for types UUID and USER, a filled row [generated uuid, "u1", "7"]
					// binds the uuid to 1, "u1" to 2 and "7" to the PK_UID placeholder at 3.
					stmt.bind(bindColumnNumber++, fillingValue);
				}
				
				stmt.step();
				stmt.reset();
			}
		}
		finally
		{
			if(stmt != null)
				stmt.close();
		}
	}

	private List<String[]> getRowsRequiringFilling(VectorDatabase db, String tableName, LayerVectorAttributeType[] types) throws dorvoza.Exception 
	{
		String emptyValuesQuery = prepareQueryForEmptyValues(tableName, types);
		
		return getRowsWithEmptyValues(db, emptyValuesQuery, types.length);
	}

	/**
	 * Each result row becomes an array of typesLength + 1 strings matching the SELECT list, the
	 * extra last slot being PK_UID; no blank rows give an empty list.
	 */
	private List<String[]> getRowsWithEmptyValues(VectorDatabase db, String query, int typesLength) throws dorvoza.Exception
	{
		List<String []> rowsWithEmptyValues = new ArrayList<String[]>();
		Stmt stmt = null;
		
		try
		{
			stmt = db.prepare(query);
			
			while (stmt.step()) 
			{
				String[] row = new String[typesLength+1];
				int column = 0;
				
				for(column = 0; column < typesLength + 1; column++) 
				{
					row[column]  = stmt.column_string(column);
				}
				rowsWithEmptyValues.add(row);
			}
		}
		finally
		{
			if(stmt != null)
				stmt.close();
		}
		
		return rowsWithEmptyValues;
	}
	
	private String prepareUpdateValuesQuery(String tableName, LayerVectorAttributeType[] fillingTypes)
	{
		// For types UUID and USER the result is UPDATE t SET uuidName = ?,userName = ? WHERE
		// PK_UID = ?, one placeholder per type plus the key, which is how many values updateValues
		// binds per row.
		StringBuilder query = new StringBuilder();
		
		//UPDATE tabela SET ATTR = ?, ATTR1 = ? WHERE PK_UID = ?
		query.append("UPDATE ");
		query.append(tableName);
		query.append(" SET ");
		
		for(LayerVectorAttributeType type : fillingTypes)
		{
			query.append(type.defaultName);
			query.append(" = ?,");
		}
		
		//wywal ostatni divider
		query.setLength(query.length() - 1);
		
		// The trailing comma left by the loop was cut just above, so this follows the last
		// placeholder directly.
		query.append(" WHERE PK_UID = ?");
		
		return query.toString();
	}

	/**
	 * Formuje zapytanie zwracaj¹ce odpowiednie wiersze z nie wype³nionymi wymaganymi wartoœciami atrybutów
	 * 
	 * @param types atrybuty które bêd¹ wchodzi³y w sk³ad zapytania
	 */
	private String prepareQueryForEmptyValues(String tableName, LayerVectorAttributeType[] types)
	{
		// A row qualifies when any listed column is NULL or has length zero after trim; the
		// clauses are joined by OR, and the last four characters cut afterwards are the final " OR
		// ".
		StringBuilder query = new StringBuilder();
		
		query.append("SELECT ");
		for(LayerVectorAttributeType type : types)
		{
			query.append(type.defaultName);
			query.append(',');
		}
		query.append(" PK_UID");
		query.append(" FROM ");
		query.append(tableName);
		query.append(" WHERE ");
		
		for(LayerVectorAttributeType type : types)
		{
			query.append("(Length(trim(");
			query.append(type.defaultName);
			query.append(")) == 0 OR ");
			query.append(type.defaultName);
			query.append(" IS NULL)");
			query.append(" OR ");
		}
		
		//usuñ ostatniego OR i spacjê
		query.setLength(query.length() - 4);
		
		return query.toString();
	}	
	 
	/**
	 * Adds a column, under the type's default name, for each general survey type that no table
	 * attribute carries, and returns true when at least one was added.
	 */
	private boolean addGenericMeasurementAttributes(VectorDatabase db, String tableName, List<LayerVectorAttribute> attributes) throws dorvoza.Exception, SQLException 
	{
		List<LayerVectorAttributeType> missingTypes = new ArrayList<LayerVectorAttributeType>();
		
		//typy atrybutów pomiarowych, których brak w tabeli, przepisz do oddzielnej listy
		for(LayerVectorAttributeType replacementType : LayerVectorAttributeType.getGeneralAttributes())
		{
			boolean typeExists = false;
			
			for(LayerVectorAttribute tableAttribute : attributes)
			{
				if(replacementType.equals(tableAttribute.getTypeEnum()))
				{
					typeExists = true;
					break;
				}
			}
			
			if(!typeExists)
			{
				missingTypes.add(replacementType);
				//dodaj brakującą kolumnę do tabeli
				db.add_column_to_table(tableName, replacementType.defaultName, getSimpleAttributeDbType(replacementType));
			}
		}
		
		return missingTypes.size() > 0;
	}
	
	private static String getSimpleAttributeDbType(LayerVectorAttributeType attributeType)
	{
		// Removes every occurrence of the text UNIQUE from the type string and keeps the rest of
		// the definition.
		return LayerVectorAttributeValue.getAttributeDbType(attributeType).replace("UNIQUE", "");
	}

	/**
	 * Crosses each attribute's type off the general list and checks what remains. Example: a table
	 * with every general type except HASH and SURVEY_METHOD leaves exactly those two and returns
	 * true; if USER were also missing, three would remain and it returns false.
	 */
	private boolean isStructureSurveyWithoutHashAndMethod(List<LayerVectorAttribute> attributes)
	{
		List<LayerVectorAttributeType> generalAttributes = LayerVectorAttributeType.getGeneralAttributes();
		
		for(LayerVectorAttribute a : attributes)
		{
			generalAttributes.remove(a.getTypeEnum());
		}
	
		return generalAttributes.size() == 2
				&& generalAttributes.contains(LayerVectorAttributeType.HASH)
				&& generalAttributes.contains(LayerVectorAttributeType.SURVEY_METHOD);
	}
	
	/**
	 * True only when every general type occurs among the attributes; extra non-general columns do
	 * not matter.
	 */
	private boolean isStructureFull(List<LayerVectorAttribute> attributes)
	{
		List<LayerVectorAttributeType> generalAttributes = LayerVectorAttributeType.getGeneralAttributes();
		
		for(LayerVectorAttribute a : attributes)
		{
			generalAttributes.remove(a.getTypeEnum());
		}
	
		return generalAttributes.isEmpty();
	}
	
	private File dbLocation;
	/**
	 * Set by each prepareDbForSurveySync call and left in place afterwards.
	 */
	private SurveyImporter.SurveyImporterFeedback feedback;

	/**
	 * String.matches needs the whole string to match, so this means one or more leading digits
	 * followed by anything.
	 */
	private static final String STARTS_WITH_DIGIT_PATTERN = "\\d+.*";
	
	private static String normalizeString(String originalName)
	{
		// The digit test looks at the original name, and a match puts a v in front of the
		// normalized result, so a file named 12roads gets a table name starting with v.
		String str = StringUtils.normalizeWhitespaceAndCapitalization(StringUtils.removeDiacriticalMarks(originalName));
		
		//nazwy zaczynające się od cyfry dostają prefiks "v"
		if(originalName.matches(STARTS_WITH_DIGIT_PATTERN))
			str = "v" + str;
		
		return str;
	}
}
