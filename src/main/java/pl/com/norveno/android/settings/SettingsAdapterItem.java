package pl.com.norveno.android.settings;

/**
 * One row of the settings list: its id (what a tap does), its view type (how it is drawn), icon,
 * title, description and, for checkbox rows, the checked state.
 */
public class SettingsAdapterItem {

    private final int id;
    private int itemViewType;
    private final Integer iconRes;
    private final String title;
    private String description;
    private Boolean checked;

    public SettingsAdapterItem(int id, int itemViewType, Integer iconRes, String title, String description, Boolean checked) {
        this.id = id;
        this.itemViewType = itemViewType;
        this.iconRes = iconRes;
        this.title = title;
        this.description = description;
        this.checked = checked;
    }

    public int getId() {
        return id;
    }

    public int getItemViewType() {
        return itemViewType;
    }

    public void setItemViewType(int itemViewType) {
        this.itemViewType = itemViewType;
    }

    public Integer getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }
}
