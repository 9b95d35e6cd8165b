package pl.com.norveno.android.libs.commons.epsg;

/**
 * A coordinate reference system: its EPSG code and name.
 */
public class EPSGDefinition {
	private final String code;
	private final String name;

	public EPSGDefinition(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return code + " " + name;
	}
}
