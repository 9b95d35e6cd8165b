package pl.com.norveno.android.libs.mapdata.dataimport;

import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorvoza.Stmt;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class LayerAttributeExtractor {
	private static final String TAG = LayerAttributeExtractor.class.getSimpleName();
	
	/**
	 * Maps declared SQLite type names to attribute types. Lookups are exact and case sensitive,
	 * and the MULTI geometry kinds collapse onto their single counterparts.
	 */
	private static Map<String, LayerVectorAttributeType> ATTRIBUTE_MAPPINGS = new HashMap<String, LayerVectorAttributeType>();
	
	static{
		ATTRIBUTE_MAPPINGS.put("INTEGER", LayerVectorAttributeType.INTEGER);
		ATTRIBUTE_MAPPINGS.put("TEXT", LayerVectorAttributeType.STRING);
		ATTRIBUTE_MAPPINGS.put("DOUBLE", LayerVectorAttributeType.DOUBLE);
		ATTRIBUTE_MAPPINGS.put("DATE", LayerVectorAttributeType.DATE);
		
		ATTRIBUTE_MAPPINGS.put("POINT", LayerVectorAttributeType.POINT);
		ATTRIBUTE_MAPPINGS.put("MULTIPOINT", LayerVectorAttributeType.POINT);
		
		ATTRIBUTE_MAPPINGS.put("LINESTRING", LayerVectorAttributeType.LINESTRING);
		ATTRIBUTE_MAPPINGS.put("MULTILINESTRING", LayerVectorAttributeType.LINESTRING);
		
		ATTRIBUTE_MAPPINGS.put("POLYGON", LayerVectorAttributeType.POLYGON);
		ATTRIBUTE_MAPPINGS.put("MULTIPOLYGON", LayerVectorAttributeType.POLYGON);
	}
	
	private static LayerVectorAttributeType getLayerVectorAttributeType(String key){
		return ATTRIBUTE_MAPPINGS.get(key);
	}
	
	public List<LayerVectorAttribute> getVectorLayerAttributes(String tableName, VectorDatabase vectorDb) throws SQLException{
		// Keeps the PK_UID column in the result.
		return getVectorLayerAttributes(tableName, vectorDb, true);
	}
	
	public List<LayerVectorAttribute> getVectorLayerAttributes(String tableName, VectorDatabase vectorDb, boolean includeInternalAttributes) 
		throws SQLException{
		
		StringBuilder builder = new StringBuilder();
		builder.append("PRAGMA table_info('");
		builder.append(tableName);
		builder.append("');");
		
		List<LayerVectorAttribute> attributes = new ArrayList<LayerVectorAttribute>();
		Stmt stmt = null;
		try{
			try{
				stmt = vectorDb.prepare(builder.toString());
				
				// Counts only the columns that are kept, so skipping PK_UID leaves no gap. With
				// columns PK_UID, name and Geometry and internal attributes excluded, name gets 1
				// and Geometry gets 2.
				int count = 1;
				while(stmt.step()){
					// In table_info rows, column 1 holds the column name and column 2 its declared
					// type.
					String columnName = stmt.column_string(1);
					String type = stmt.column_string(2);
					
					if (!includeInternalAttributes && "PK_UID".equals(columnName)){
						continue;
					}
					
					LayerVectorAttributeType dataType = LayerVectorAttributeType.getByDefaultName(columnName);
					
					if (dataType == null){
						dataType = getLayerVectorAttributeType(type);
					} 
					
					if (dataType == null){
						// Thrown inside the try, so the catch below logs it and wraps it as
						// SQLException like any library error. A lower-case declared type or one
						// such as VARCHAR ends up here.
						throw new dorvoza.Exception("Invalid layer attribute data type encountered: "+type);
					}
					
					LayerVectorAttribute attr = new LayerVectorAttribute();
					attr.setColumnName(columnName);
					attr.setName(columnName);
					attr.setType(dataType.toString());
					attr.setOrderKey(count);
					// When included, the key column stays in the list but is hidden.
					if ("PK_UID".equals(columnName)){
						attr.setVisible(false);
					}
					attributes.add(attr);
					count++;
				}
			}finally{
				// Runs before the outer catch, so the statement is closed whether the loop ends
				// normally or throws.
				if (stmt != null){
					stmt.close();
				}
			}
		}catch(dorvoza.Exception e){
			Log.e(TAG, "Error while retrieving attributes for table: "+e.getMessage());
			throw new SQLException(e);
		}
		return attributes;
	}
}
