/*
 * Holds one import request: the server connection, forestry codes, data options, a from/to pair,
 * an update flag and the requested layers. The constructor fixes the data options and the range,
 * and the rest is set afterwards. getSelectedLayers filters the sketch layers according to the
 * data options.
 */
package pl.com.norveno.android.amldata.silp;

import java.util.ArrayList;
import java.util.Arrays;

public class SilpImportConfig {
	
	public SilpConfiguration silpConfig;
	
	public String[] forestries;
	private String[] dataOptions;
	/**
	 * Unboxed and negated by the service when isUpdate is true.
	 */
	private Integer fromDate;
	private Integer toDate;
	private boolean isUpdate;

	private String[] selectedLayers;

	public SilpConfiguration getSilpConfig() {
		return silpConfig;
	}
	public void setSilpConfig(SilpConfiguration silpConfig) {
		this.silpConfig = silpConfig;
	}
	public String[] getForestries() {
		return forestries;
	}
	public void setForestries(String[] forestries) {
		this.forestries = forestries;
	}
	public String[] getDataOptions() {
		return dataOptions;
	}
	public Integer getFromDate() {
		return fromDate;
	}
	public Integer getToDate() {
		return toDate;
	}
	public boolean isUpdate() {
		return isUpdate;
	}
	public void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}
	
	/**
	 * When any data option equals "szkice" (case ignored), the stored array itself is returned.
	 * Otherwise a new array is built without the four sketch layers; List.remove drops only the
	 * first occurrence of each.
	 */
	public String[] getSelectedLayers() {
		boolean planyProjChecked = false;
		for (String s : dataOptions) {
			if ("szkice".equalsIgnoreCase(s)){
				planyProjChecked = true;
				break;
			}
		}
		if (planyProjChecked){
			return selectedLayers;
		}
		else{
			// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before
			// removal.
			ArrayList<String> asList = new ArrayList<String>(Arrays.asList(selectedLayers));
			asList.remove("szkic_pkt");
			asList.remove("szkic_lin");
			asList.remove("szkic_pol");
			asList.remove("szkic_pnsw");
			return asList.toArray(new String[0]);
		}
	}
	
	public void setSelectedLayers(String[] selectedLayers) {
		this.selectedLayers = selectedLayers;
	}
	
	public SilpImportConfig(String[] dataOptions,
			Integer fromDate,
			Integer toDate) {
		super();
		this.dataOptions = dataOptions;
		this.fromDate = fromDate;
		this.toDate = toDate;
	}
}
