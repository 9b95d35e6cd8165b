/*
 * Lists the import data options with the code string and the flags that decide whether each option
 * is shown, preselected, needs a date range and is offered for updates. The three static methods
 * filter values() into new lists, keeping declaration order.
 */
package pl.com.norveno.android.amldata.silp;

import java.util.ArrayList;

public enum SilpImportOptions {
	/**
	 * Constructor arguments are code, selected, visible, dateNeeded, availableInUpdate, which is
	 * not the order in which the fields are declared.
	 */
	TAKSACYJNY("", true, true, false, false),
	EWIDENCJA("ewidencja", false, true, false, false),
	PLANY("plany", false, true, true, true),
	POZYSKANIE("pozyskanie", false, true, true, true),
	MAGAZYN("magazyn", false, true, true, true),
	PLANYPROJ("planyProj", false, true, false, true),
	CZYNNOSCI("czynnosci", false, true, true, false),
	SZACUNKI("szacunki", false, true, true, false),
	ZLECENIA("zlecenia", false, true, true, true),
	ZESTAWIENIA("zestawienia", false, true, true, true),
	SZKICOWNIK("szkicownik", false, true, true, true),
	NEWVERSION("newVersion", true, false, false, true),
	NOINDEX("noindex", true, false, false, true);

	public final String code;
	public final boolean availableInUpdate;
	public final boolean selected;
	public final boolean visible;
	public final boolean dateNeeded;

	private SilpImportOptions(String code, boolean selected, boolean visible, boolean dateNeeded, boolean availableInUpdate) {
		this.code = code;
		this.selected = selected;
		this.visible = visible;
		this.dateNeeded = dateNeeded;
		this.availableInUpdate = availableInUpdate;
	}
	
	/**
	 * Returns every constant except NEWVERSION and NOINDEX, the only two with visible false.
	 */
	public static ArrayList<SilpImportOptions> getVisible() {
		ArrayList<SilpImportOptions> ret = new ArrayList<SilpImportOptions>();
		for (SilpImportOptions silpImportOptions : values()) {
			if (silpImportOptions.visible)
				ret.add(silpImportOptions);
		}
		return ret;
	}
	
	/**
	 * Only TAKSACYJNY, NEWVERSION and NOINDEX pass selected as true.
	 */
	public static ArrayList<SilpImportOptions> getSelected() {
		ArrayList<SilpImportOptions> ret = new ArrayList<SilpImportOptions>();
		for (SilpImportOptions silpImportOptions : values()) {
			if (silpImportOptions.selected) {
				ret.add(silpImportOptions);
			}
		}
		return ret;
	}
	
	/**
	 * Yields PLANY, POZYSKANIE, MAGAZYN, PLANYPROJ, ZLECENIA, ZESTAWIENIA and SZKICOWNIK;
	 * NEWVERSION and NOINDEX are available in update mode but hidden, so they are left out.
	 */
	public static ArrayList<SilpImportOptions> getUpdateOptions() {
		ArrayList<SilpImportOptions> ret = new ArrayList<SilpImportOptions>();
		for (SilpImportOptions silpImportOptions : values()) {
			if(silpImportOptions.availableInUpdate &&
					silpImportOptions.visible)
				ret.add(silpImportOptions);
		}
		return ret;
	}
}
