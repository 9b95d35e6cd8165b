package pl.com.norveno.android.tcloud;

/**
 * A layer offered by a tCloud service: the name shown, a description, the estimated download size
 * in bytes, and the name tCloud knows it by (used when asking for its data).
 */
public class TCloudServiceLayer {
	private final String tcloudName;
	private final String name;
	private final String description;
	private final long size;

	public TCloudServiceLayer(String tcloudName, String name, String description, long size) {
		this.tcloudName = tcloudName;
		this.name = name;
		this.description = description;
		this.size = size;
	}

	public String getTCloudName() {
		return tcloudName;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public long getSize() {
		return size;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TCloudServiceLayer && tcloudName.equals(((TCloudServiceLayer) o).tcloudName);
	}

	@Override
	public int hashCode() {
		return tcloudName.hashCode();
	}
}
