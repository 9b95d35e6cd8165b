package pl.com.norveno.android.exceptions;

/**
 * A layer whose type the operation does not support.
 */
public class InvalidLayerTypeException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String type;

	public InvalidLayerTypeException(String type) {
		super("Unsupported layer type: " + type);
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
