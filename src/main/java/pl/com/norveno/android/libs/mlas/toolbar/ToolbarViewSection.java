package pl.com.norveno.android.libs.mlas.toolbar;

/**
 * Sections of the map toolbar, each opened by its own open/close button. The opened section is
 * kept by name in AppProperties.
 */
public enum ToolbarViewSection {
    FOREST_TOOLS,
    MAP_TOOLS;

    /**
     * Like valueOf, but gives null for null or an unknown name (no section opened).
     */
    public static ToolbarViewSection valueOfOrNull(String name) {
        if (name == null)
            return null;
        for (ToolbarViewSection section : values()) {
            if (section.name().equals(name))
                return section;
        }
        return null;
    }
}
