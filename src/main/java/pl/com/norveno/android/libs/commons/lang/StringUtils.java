package pl.com.norveno.android.libs.commons.lang;

import android.text.TextUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Various utility method for strings.
 */
public final class StringUtils
{
	public static final String	EMPTY				= "";

	private static final String	STARTS_WITH_DIGIT_PATTERN	= "\\d+.*";

	/**
	 * Platform-dependent separator read from the system property, not a fixed "\n".
	 */
	public static final String	NEW_LINE			= System.getProperty("line.separator");



	public static boolean endsWith(String testString, String suffix, boolean ignoreCase)
	{
		// A fixed locale keeps lower-casing independent of the device locale, where letters such
		// as the Turkish dotted and dotless i would otherwise differ.
		return endsWith(testString, suffix, ignoreCase, Locale.ENGLISH);
	}

	/**
	 * Tests if testString ends with a suffix string.
	 * 
	 * @param testString Input string.
	 * @param suffix Suffix string.
	 * @param ignoreCase If 'true' case of the input strings is ignored. If 'false' case is taken into account.
	 * @param toLowerCaseLocale Locale template used when converting string to lower case if ignoring case is enabled.
	 * @return Test result.
	 */
	public static boolean endsWith(String testString, String suffix, boolean ignoreCase, Locale toLowerCaseLocale)
	{
		if (testString == null)
			throw new NullPointerException("Test string cannot be a null reference.");

		if (!ignoreCase)
			return testString.endsWith(suffix);

		return testString.toLowerCase(toLowerCaseLocale).endsWith(suffix.toLowerCase(toLowerCaseLocale));
	}
		

	public static boolean equals(String str1, String str2) {
		return equals(str1, str2, /* ignoreCase = */ false);
	}



	public static boolean equals(String str1, String str2, boolean ignoreCase)
	{
		// Identical references, including two nulls, are equal; a null on only one side is
		// unequal.
		if (str1 == str2)
			return true;

		if (str1 == null)
			return false;

		return ignoreCase ? str1.equalsIgnoreCase(str2) : str1.equals(str2);
	}

	/**
	 * Checks if given string is null or empty.
	 * 
	 * @param text
	 *            given string
	 * @return <code>true</code> if given string is null or empty, <code>false</code> if it has length - 1 or more
	 */
	public static boolean isNullOrEmpty(CharSequence text)
	{
		return text == null || text.length() == 0;
	}

	/**
	 * Counts occurrences of given character in text.
	 * 
	 * @param text text to search for specified character.
	 * @param ch character to search in text.
	 * @return count of specified character in text or 0 on {@code null} text.
	 */
	public static int countOccurrences(String text, char ch)
	{
		int count = 0;

		if (!isNullOrEmpty(text))
		{
			char[] chars = new char[text.length()];
			text.getChars(0, text.length(), chars, 0);

			for (int i = 0; i < chars.length; i++)
			{
				if (chars[i] == ch)
				{
					count++;
				}
			}
		}

		return count;
	}

	/**
	 * Counts occurrences of given string in text.
	 * 
	 * @param text text to search specified string.
	 * @param str string (regular expression) to search in text.
	 * @return count of specified string in text or 0 on {@code null} text.
	 */
	public static int countOccurrences(String text, String str)
	{
		int count = 0;
		// str is compiled as a regular expression, so "." counts every character; an empty str
		// matches at every position, giving 3 for "ab".
		if (text != null && (!isNullOrEmpty(text) || !isNullOrEmpty(str)))
		{
			Pattern pattern = Pattern.compile(str);
			Matcher matcher = pattern.matcher(text);
			while (matcher.find())
			{
				count++;
			}

		}
		return count;
	}

	private static final HashMap<Character, Character>	accents;
	static
	{
		// Anonymous HashMap subclass filled by an instance initializer; it maps each Polish letter
		// to its plain ASCII base.
		accents = new HashMap<Character, Character>()
		{
			{
				put('Ą', 'A');
				put('Ę', 'E');
				put('Ć', 'C');
				put('Ł', 'L');
				put('Ń', 'N');
				put('Ó', 'O');
				put('Ś', 'S');
				put('Ż', 'Z');
				put('Ź', 'Z');
				put('ą', 'a');
				put('ę', 'e');
				put('ć', 'c');
				put('ł', 'l');
				put('ń', 'n');
				put('ó', 'o');
				put('ś', 's');
				put('ż', 'z');
				put('ź', 'z');
			}
		};
	}



	/**
	 * Polish letters are replaced first because ł and Ł have no canonical decomposition, and NFD
	 * alone would leave them for the ASCII filter to delete.
	 */
	public static String simplifyString(String text)
	{
		// removes 'ogonki' manually before normalization
		text = replacePolishAccents(text);
		// NFD splits accented letters into a base plus combining marks; the filter then drops
		// those marks and any other non-ASCII character entirely.
		text = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");

		return text;
	}



	/**
	 * Replaces polish characters lying on Latin Extended-A with
	 * correspondent US-ASCII characters used in US keyboards
	 * 
	 * @param text text to modify
	 * @return text with replaced polish characters
	 */
	public static String replacePolishAccents(String text)
	{
		char[] chars = text.toCharArray();

		for (int i = 0; i < chars.length; i++)
		{
			Character cr = accents.get(chars[i]);
			if (cr != null)
			{
				chars[i] = cr;
			}
		}

		return new String(chars);
	}



	/**
	 * Splits string with given delimiter
	 * System call is done by TextUtils.SimpleStringSplitter
	 * 
	 * @param text text to split
	 * @param delimeter splitting character
	 * @return array of strings produced by splitting
	 */
	public static ArrayList<String> splitStringByChar(String text,
														  char delimeter)
	{
		// Null or blank text gives an empty list. Blank pieces are dropped, but kept pieces are
		// not trimmed: "a, b ,,c" with ',' gives ["a", " b ", "c"].
		if ((text == null) || isNullOrEmpty(text.trim()))
		{
			return new ArrayList<String>();
		}

		ArrayList<String> res = new ArrayList<String>();

		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(delimeter);
		splitter.setString(text.trim());
		for (String s : splitter)
		{
			if (!StringUtils.isNullOrEmpty(s.trim()))
			{
				res.add(s);
			}
		}
		return res;
	}



	public static String trimIfNotNull(String str)
	{
		if (isNullOrEmpty(str))
		{
			return str;
		}
		else
		{
			return str.trim();
		}
	}



	/**
	 * Replaces all characters in string that are illegal in database table name with 'nothing'.
	 * Leading digits are removed as well.
	 * 
	 * @param text - a string to be inserted as table name
	 * @return modified string
	 */
	public static String removeIllegalDbChars(String text)
	{
		// A run of leading digits and every char outside [a-zA-Z0-9_] are removed: "12ab-c" gives
		// "abc".
		return text.replaceAll("(^[0-9]+|[^a-zA-Z0-9_])", "");
	}



	/**
	 * Returns information whether given string is correctly formatted based on database table's name rules.
	 * 
	 * @param text given string
	 * @return true or false
	 */
	public static boolean isStringEligibleForDb(String text)
	{
		// Empty text and text starting with a digit do not match.
		return text.matches("^[a-zA-Z_][a-zA-Z0-9_]*$");
	}



	/**
	 * Normalizes the string by replacing PL accents and apply
	 * removeIllegalDbChars(String text) rules.
	 * 
	 * @param text - a string to be normalized
	 * @return modified string
	 */
	public static String normalizeStringForDb(String text)
	{
		String result = new String(text);
		// The "v" prefix keeps leading digits from being stripped by removeIllegalDbChars: "2020
		// plan" becomes "v2020plan".
		if (text.matches(STARTS_WITH_DIGIT_PATTERN))
		{
			result = "v" + result;
		}
		// Accents are replaced before illegal chars are removed, so Polish letters survive as
		// ASCII: "zażółć" gives "zazolc".
		return StringUtils.removeIllegalDbChars(
			StringUtils.replacePolishAccents(result));
	}



	/**
	 * Merges items of list into one string, separating them with given char.
	 * 
	 * @param list list contains string to be merged and separated
	 * @param separator item separator used to separate items in list
	 * @return merged string or empty string for {@code null} list
	 */
	public static String mergeItemsWithChar(List<String> list, char separator)
	{
		StringBuilder stringBuilder = new StringBuilder();
		if (list == null)
		{
			return StringUtils.EMPTY;
		}
		for (String el : list)
		{
			// A null element is appended as the text "null".
			stringBuilder.append(el);
			stringBuilder.append(separator);
		}

		String ret = stringBuilder.toString();
		if (!StringUtils.isNullOrEmpty(ret))
		{
			return ret.substring(0, ret.length() - 1);// remove last separator
		}
		return StringUtils.EMPTY;
	}



	/**
	 * Merges string items of list with separation char, wrapping each item with given char.
	 * 
	 * @param list list contains string to be merged and separated
	 * @param separator item separator used to separate items in list
	 * @param poisonChar char thats will be prepended and appended to all list elements
	 * @return merged string or empty string for {@code null} list
	 */
	public static String mergeItemsWithChar(List<String> list, char separator, char poisonChar)
	{
		StringBuilder stringBuilder = new StringBuilder();
		if (list == null)
		{
			return StringUtils.EMPTY;
		}
		for (String el : list)
		{
			stringBuilder.append(poisonChar);
			stringBuilder.append(el);
			stringBuilder.append(poisonChar);
			stringBuilder.append(separator);
		}

		String ret = stringBuilder.toString();
		if (!StringUtils.isNullOrEmpty(ret))
		{
			return ret.substring(0, ret.length() - 1);// remove last separator
		}
		return StringUtils.EMPTY;
	}



	/**
	 * Merges items of set into one string, separating them with given char.
	 * 
	 * @param list set contains string to be merged and separated
	 * @param separator item separator used to separate items in list
	 * @return merged string or empty string for {@code null} set
	 */
	public static String mergeItemsWithChar(Set<String> list, char separator)
	{
		StringBuilder stringBuilder = new StringBuilder();
		if (list == null)
		{
			return StringUtils.EMPTY;
		}
		for (String el : list)
		{
			stringBuilder.append(el);
			stringBuilder.append(separator);
		}

		String ret = stringBuilder.toString();
		if (!StringUtils.isNullOrEmpty(ret))
		{
			return ret.substring(0, ret.length() - 1);// remove last separator
		}
		return StringUtils.EMPTY;
	}



	/**
	 * Merges items of array into one string, separating them with given char.
	 * 
	 * @param table array contains string to be merged and separated
	 * @param separator item separator used to separate items in list
	 * @return merged string or empty string for {@code null} array
	 */
	public static String mergeItemsWithChar(String[] table, char separator)
	{
		StringBuilder stringBuilder = new StringBuilder();
		if (table == null)
		{
			return StringUtils.EMPTY;
		}
		for (String el : table)
		{
			stringBuilder.append(el);
			stringBuilder.append(separator);
		}

		String ret = stringBuilder.toString();
		if (!StringUtils.isNullOrEmpty(ret))
		{
			return ret.substring(0, ret.length() - 1);// remove last separator
		}
		return StringUtils.EMPTY;
	}

	public static String removeDiacriticalMarks(String string) {
		// Only combining marks are removed; letters without a decomposition, such as ł, stay as
		// they are, unlike in simplifyString.
		return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	public static String normalizeWhitespaceAndCapitalization(String str) {
		// Each run of whitespace, hyphens or dots becomes one underscore before English
		// lower-casing: "My  File.v2" gives "my_file_v2", and "a - b" gives "a___b".
		return str.replaceAll("\\s+|\\-+|\\.+","_").toLowerCase(Locale.ENGLISH);
	}
  
  public static int countMatches(String str, String pattern) {
     // Counts non-overlapping literal occurrences: "aaaa" with "aa" gives (4 - 0) / 2 = 2. pattern
     // must not be empty, or this divides by zero.
     return (str.length() - str.replace(pattern, "").length()) / pattern.length();
  }
  
  
  public static List<String> splitStringBySequence(String str, String delim) {
    if (str==null || isNullOrEmpty(str.trim())) {
      return new ArrayList<String>();
    } else {
      // delim is a regular expression and split drops trailing empty strings; the list is
      // fixed-size, so add and remove throw UnsupportedOperationException. Unlike
      // splitStringByChar, str is not trimmed.
      return Arrays.asList(str.split(delim));
    }
  }
  
  public static String singleQuoteWithDellimit(List<String> elements,char delim)
  {
    StringBuilder builder=new StringBuilder();
    // ["a","b"] with ',' gives "'a','b'"; an empty list gives "".
    for(String element:elements)
    {
      builder.append("'");
      builder.append(element);
      builder.append("'");
      builder.append(delim);
    }
    if(builder.length()>0)
    {
      return builder.substring(0, builder.length()-1);
    }
    return "";
  }
  

}
