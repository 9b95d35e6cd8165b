package dorvoza;

/**
 * Thrown when a layer that must hold single geometries has a feature of more than one part.
 */
public class InvalidShapeExceptionMultigeometry extends InvalidShapeException {
	private static final long serialVersionUID = -4120957012736145342L;

	public InvalidShapeExceptionMultigeometry() {
		super("Shape contains multi-part geometries");
	}
}
