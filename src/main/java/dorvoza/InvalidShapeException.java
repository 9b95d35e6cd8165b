package dorvoza;

/**
 * Thrown when a shapefile cannot be read as a geometry layer.
 */
public class InvalidShapeException extends Exception {
	private static final long serialVersionUID = 2712356051542398810L;

	public InvalidShapeException(String inString) {
		super(inString);
	}
}
