package pl.com.norveno.android.libs.commons.lang;

/**
 * Various utility method for numbers.
 */
public final class NumberUtils
{
	public static boolean equals(Float number1, Float number2)
	{
		// Identical references, including two nulls, count as equal before the null check runs.
		if (number1 == number2)
			return true;
		// null is not considered as valid number in this method
		if (number1 == null || number2 == null)
			return false;
		return number1.equals(number2);
	}


	public static boolean equals(Integer number1, Integer number2)
	{
		if (number1 == number2)
			return true;
		// null is not considered as valid number in this method
		if (number1 == null || number2 == null)
			return false;
		return number1.equals(number2);
	}


	/**
	 * 
	 * @param value text to check
	 * @return true if given text represents double number, false otherwise.
	 */
	public static boolean isDoubleNumber(String value)
	{
		return parseDouble(value) != null;
	}


	public static Double parseDouble(String doubleAsText)
	{
		// Null or empty text gives null rather than an exception; isDoubleNumber relies on null
		// meaning "not a number".
		if (StringUtils.isNullOrEmpty(doubleAsText))
			return null;
		try
		{
			return Double.valueOf(doubleAsText);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}


	public static Float parseFloat(String floatAsText)
	{
		if (StringUtils.isNullOrEmpty(floatAsText))
			return null;
		try
		{
			return Float.valueOf(floatAsText);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}


	public static Integer parseInteger(String intAsText)
	{
		if (StringUtils.isNullOrEmpty(intAsText))
			return null;
		try
		{
			return Integer.valueOf(intAsText);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}


	public static String toString(Object valueObj)
	{
		if (valueObj == null)
			return null;
		return String.valueOf(valueObj);
	}

	
	public static float roundToDecimalPlaces(Float value, int decimalPlaces)
	{
		// A null value yields 0, which callers cannot tell apart from a real zero.
		if (value == null)
			return 0;
		
		// Scale, round to a whole number, scale back: 1.2345f with 2 places gives
		// Math.round(123.45...) = 123, so 1.23.
		return (float) (Math.round(value.floatValue() * Math.pow(10.0, decimalPlaces)) / Math.pow(10.0, decimalPlaces));
	}
	

	public static double roundToDecimalPlaces(Double value, int decimalPlaces)
	{
		if (value == null)
			return 0;
		
		return (Math.round(value.doubleValue() * Math.pow(10.0, decimalPlaces))) / Math.pow(10.0, decimalPlaces);
	}
}
