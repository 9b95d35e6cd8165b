/*
 * Holds the string constants that tag the app's pages and sub-tabs and name its saved-state keys,
 * plus one numeric threshold. Each group shares a name prefix by area (forest info, plan system,
 * plan project, wood stock, inventory, evidence, ord, szac, notes, search). The nine tabForestInfo
 * tags are the identifiers ForestInfoActivity gives its drawer pages. A page is found by an exact
 * equals on these values, so two pages in one list must not share a value. The threshold is
 * written as a long because 10000000000 is above the int maximum of 2147483647.
 */
package pl.com.norveno.android.libs.forestinfo;

public class Constants {
	
	/**
	 * Top-level page tags. ForestInfoActivity pairs each with a fragment class, and a search-type
	 * extra holding one of these values opens that page directly.
	 */
	public static final String tabForestInfoEvidenceTag = "tab_forest_info_evidence";
	public static final String tabForestInfoInventoryTag = "tab_forest_info_inventory";
	public static final String tabForestInfoNotesTag = "tab_forest_info_notes";
	public static final String tabForestInfoWoodStockTag = "tab_forest_info_wood_stock";
	public static final String tabForestInfoWorkTag = "tab_forest_info_work";
	public static final String tabForestInfoPlanSystemTag = "tab_forest_info_plan_system";
	public static final String tabForestInfoPlanProjectTag = "tab_forest_info_plan_project";
	public static final String tabForestInfoOrdTag = "tab_forest_info_ord";
	public static final String tabForestInfoSzacTag = "tab_forest_info_szac";
	
	/**
	 * Sub-tab tags within the plan system area; their values follow the tab_plan_system_ pattern
	 * of the field names.
	 */
	public static final String tabPlanSystemInfoTag = "tab_plan_system_info";
	public static final String tabPlanSystemActivityTag = "tab_plan_system_activity";
	public static final String tabPlanSystemInspectionTag = "tab_plan_system_inspection";
	public static final String tabPlanSystemMaterialTag = "tab_plan_system_material";
	public static final String tabPlanSystemProductsTag = "tab_plan_system_products";

	/**
	 * Sub-tab tags for the plan project area, grouped apart from the plan system tags above though
	 * some suffixes repeat.
	 */
	public static final String tabPlanProjectProductsTag = "tab_plan_project_products";
	public static final String tabPlanProjectActivityTag = "tab_plan_project_activity";
	public static final String tabPlanProjectMaterialTag = "tab_plan_project_material";
	
	/**
	 * Sub-tab tags for the wood stock area; the suffixes are used as they stand.
	 */
	public static final String tabWoodStockSpeciesTag = "tab_wood_stock_species";
	public static final String tabWoodStockArticleTag = "tab_wood_stock_article";
	public static final String tabWoodStockExpendTag = "tab_wood_stock_expend";
	public static final String tabWoodStockAssortTag = "tab_wood_stock_assort";
	public static final String tabWoodStockPosTag = "tab_wood_stock_pos";
	
	/**
	 * Sub-tab tags for the inventory area, from parcel down to the per-storey and descriptive
	 * tabs.
	 */
	public static final String tabInventoryParcelTag = "tab_inventory_parcel";
	public static final String tabInventorySubareaTag = "tab_inventory_subarea";
	public static final String tabInventoryArodStoreyTag = "tab_inventory_arod_storey";
	public static final String tabInventorySetTag = "tab_inventory_set";
	public static final String tabInventoryHistTag = "tab_inventory_hist";
	public static final String tabInventoryPnswTag = "tab_inventory_pnsw";
	public static final String tabInventoryHabitatTag = "tab_inventory_habitat";
	public static final String tabInventoryCuesTag = "tab_inventory_cues";
	public static final String tabInventoryLmpTag = "tab_inventory_lmp";
	
	/**
	 * Inventory tag kept apart from the group above; its value still follows the tab_inventory_
	 * pattern.
	 */
	public static final String tabInventoryPhenomenaTag = "tab_inventory_phenomena";
	
	/**
	 * Evidence sub-tab tags; the third value carries the parcel_ infix even though its field name
	 * does not.
	 */
	public static final String tabEvidenceParcelOwnersTag = "tab_evidence_parcel_owners";
	public static final String tabEvidenceParcelLandUseTag = "tab_evidence_parcel_land_use";
	public static final String tabEvidenceForestriesTag = "tab_evidence_parcel_forestries";
	
	/**
	 * Sub-tab tags for the ord area.
	 */
	public static final String tabOrdZlecTag = "tab_ord_zlec";
	public static final String tabOrdZestTag = "tab_ord_zest";
	
	/**
	 * Sub-tab tags for the szac area.
	 */
	public static final String tabSzacInfoTag = "tab_szac_info";
	public static final String tabSzacDescTag = "tab_szac_desc";
	public static final String tabSzacMassTag = "tab_szac_mass";
	public static final String tabSzacUsesTag = "tab_szac_uses";
	public static final String tabSzacParcelTag = "tab_szac_parcel";

	/**
	 * Tags that pick which area a notes tab belongs to, one per area that shows notes.
	 */
	public static final String tabNotePlanSystemTag = "tab_note_plan_system";
	public static final String tabNotePlanProjectTag = "tab_note_plan_project";
	public static final String tabNoteWoodStockTag = "tab_note_wood_stock";
	public static final String tabNoteInventoryTag = "tab_note_inventory";
	public static final String tabNoteWorkTag = "tab_note_work";

	/**
	 * Search sub-tab tags. Lookups go by the literal value, and the natural protection value has
	 * no tab_search_ prefix.
	 */
	public static final String tabSearchSiteTag = "tab_search_site";
	public static final String tabSearchStoreysTag = "tab_search_storeys";
	public static final String tabSearchSubareaTag = "tab_search_subarea";
	public static final String tabSearchCueTag = "tab_search_cue";
	public static final String tabSearchSpeciesTag = "tab_search_species";
	public static final String tabSearchNaturalProtectionTag = "tab_natural_protection";
	
	/**
	 * Keys that differ from the tags above by their key_ prefix, one per area, so a key and a tag
	 * never collide even for the same area.
	 */
	public static final String keyForestInfoFragment = "key_forest_info";
	public static final String keyInventoryTab = "key_inventory";
	public static final String keyNoteTab = "key_note";
	public static final String keyOrdTab = "key_ord";
	public static final String keyPlanProjectTab = "key_plan_project";
	public static final String keyPlanSystemTab = "key_plan_system";
	public static final String keySearchTab = "key_search";
	public static final String keySzacTab = "key_szac";
	public static final String keyWoodStockTab = "key_wood_stock";
	public static final String keyEvidenceTab = "key_evidence";
	
	/**
	 * Key for the forest address entry, separate from the per-area keys above.
	 */
	public static final String keyAddressForest = "key_address_forest"; 
	
	/**
	 * 10**10 threshold for int part of number.
	 */
	public static final long intNumBaseThreshold = 10000000000L;
}
