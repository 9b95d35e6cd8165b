/*
 * Holds a template's id, text and type in final fields. toString returns only the text, which is
 * what adapters relying on toString display.
 */
package pl.com.jalrovia;

/**
 * A note template: its text and the template type it belongs to.
 */
public class TemplateItem {
    private final int templateId;
    private final String templateText;
    private final int templateType;

    public TemplateItem(int templateId, String templateText, int templateType) {
        this.templateId = templateId;
        this.templateText = templateText;
        this.templateType = templateType;
    }

    public int getTemplateId() {
        return templateId;
    }

    public String getTemplateText() {
        return templateText;
    }

    public int getTemplateType() {
        return templateType;
    }

    @Override
    public String toString() {
        return templateText;
    }
}
