package pl.com.norveno.android.tcloud;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of tCloud to the "get services" request: the services that hold data for the asked area.
 */
public class TCloudServiceResponse {

	private final List<TCloudService> serviceList = new ArrayList<TCloudService>();

	public List<TCloudService> getServiceList() {
		return serviceList;
	}

	/**
	 * One tCloud service: its name and the paths (relative to the tCloud address) of its layer list
	 * and of its data download.
	 */
	public static class TCloudService {
		private final String name;
		private final String getDataPath;
		private final String getCapabilitiesPath;

		public TCloudService(String name, String getDataPath, String getCapabilitiesPath) {
			this.name = name;
			this.getDataPath = getDataPath;
			this.getCapabilitiesPath = getCapabilitiesPath;
		}

		public String getName() {
			return name;
		}

		public String getGetDataPath() {
			return getDataPath;
		}

		public String getGetCapabilitiesPath() {
			return getCapabilitiesPath;
		}
	}
}
