package pl.com.norveno.android.libs.mlas.activities.utils;

import pl.com.norveno.android.sld.PointSymbolizer;

/**
 * Posted on the EventBus when a symbol is tapped in the symbol picker: either a mark or a glyph of
 * a symbol font.
 */
public class SymbolSelectedEvent {

    public enum SymbolType {
        MARK,
        FONT
    }

    private final SymbolType type;
    private final PointSymbolizer.Marks mark;
    private final String font;
    private final int fontGlyphId;

    public SymbolSelectedEvent(PointSymbolizer.Marks mark) {
        this.type = SymbolType.MARK;
        this.mark = mark;
        this.font = null;
        this.fontGlyphId = -1;
    }

    public SymbolSelectedEvent(String font, int fontGlyphId) {
        this.type = SymbolType.FONT;
        this.mark = null;
        this.font = font;
        this.fontGlyphId = fontGlyphId;
    }

    public SymbolType getType() {
        return type;
    }

    public PointSymbolizer.Marks getMark() {
        return mark;
    }

    public String getFont() {
        return font;
    }

    public int getFontGlyphId() {
        return fontGlyphId;
    }
}
