package pl.com.norveno.android.sld;

/**
 * Rotation of labels: a fixed angle or an angle read from an attribute.
 */
public final class LabelRotation {

	private LabelRotation() {
	}

	public interface RotationType {
	}

	public static class FixedValue implements RotationType {
		private final float value;

		public FixedValue(float value) {
			this.value = value;
		}

		public float getValue() {
			return value;
		}
	}

	public static class ValueFromAttribute implements RotationType {
		private final String attribute;

		public ValueFromAttribute(String attribute) {
			this.attribute = attribute;
		}

		public String getAttribute() {
			return attribute;
		}
	}
}
