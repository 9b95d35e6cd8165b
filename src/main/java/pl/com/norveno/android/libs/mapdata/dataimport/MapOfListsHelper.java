/*
 * Appends value to the list kept under key, creating an ArrayList for a key not yet in the map and
 * storing it back.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapOfListsHelper {
	public static <K,V> void insertOrAddItemToList(Map<K, List<V>> map, K key, V value){
		List<V> list;
		
		if (map.containsKey(key)){
			list = map.get(key);
		}else{
			list = new ArrayList<V>();
		}
		
		list.add(value);
		map.put(key, list);
	}
}
