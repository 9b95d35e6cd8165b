package pl.com.norveno.android.libs.commons.encoding;

/**
 * A character set: its Java name and, when it has one, its code page number ("1250").
 */
public class EncodingDefinition {
	private final String code;
	private final String altCode;

	public EncodingDefinition(String code, String altCode) {
		this.code = code;
		this.altCode = altCode;
	}

	public String getCode() {
		return code;
	}

	public String getAltCode() {
		return altCode;
	}
}
