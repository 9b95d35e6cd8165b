/*
 * Joins the elements of a list or array into one string split by a separator, taking each
 * element's text from a caller-supplied ValueExtractor; null input gives the empty string.
 */
package pl.com.norveno.android.libs.commons.lang;

import java.util.List;

public class ObjectExtractedStringMerger<T>
{
	/**
	 * Callbacks: extractValue supplies an element's text and omit filters the element out, but
	 * only the list overload calls omit.
	 */
	public static interface ValueExtractor<T>
	{
		public String extractValue(T element);
		
		public boolean omit(T element);
	};
	
	public String mergeItemsWithChar(List<T> list, char separator, ValueExtractor<T> valueExtractor)
	{
		StringBuilder stringBuilder = new StringBuilder();
		if(list == null)
		{
			return StringUtils.EMPTY;
		}
		for(T el: list)
		{
			if (valueExtractor.omit(el))
				continue;
			
			stringBuilder.append(valueExtractor.extractValue(el));
			stringBuilder.append(separator);
		}
		
		String ret = stringBuilder.toString();
		if(!StringUtils.isNullOrEmpty(ret))
		{
			// Each appended element adds one trailing separator, so cutting the last char removes
			// it: values "a","b" with ',' build "a,b," and return "a,b".
			return ret.substring(0, ret.length()-1);//remove last seperator
		}
		return StringUtils.EMPTY;
	}
	public String mergeItemsWithChar(T[] table, char separator, ValueExtractor<T> valueExtractor)
	{
		StringBuilder stringBuilder = new StringBuilder();
		if(table == null)
		{
			return StringUtils.EMPTY;
		}
		for(T el: table)
		{
			stringBuilder.append(valueExtractor.extractValue(el));
			stringBuilder.append(separator);
		}
		
		String ret = stringBuilder.toString();
		if(!StringUtils.isNullOrEmpty(ret))
		{
			return ret.substring(0, ret.length()-1);//remove last seperator
		}
		return StringUtils.EMPTY;
	}
}
