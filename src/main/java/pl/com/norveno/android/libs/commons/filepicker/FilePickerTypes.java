/*
 * Each constant pairs the MIME types offered to the picker with the file extensions that identify
 * it, the first MIME type being its default. determineByExtension maps an extension back to a
 * constant by scanning constants in declaration order.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import java.util.Locale;

/**
 * Kinds of files offered by the system file picker, with their MIME types and extensions.
 */
public enum FilePickerTypes {
    /**
     * ALL has no extensions, so determineByExtension reaches it only as the fallback.
     */
    ALL(new String[]{"*/*"}, new String[]{}),
    ZIP(new String[]{"application/zip", "application/x-zip-compressed", "application/octet-stream"}, new String[]{"zip"}),
    /**
     * CSV also claims "txt", so a .txt file maps to CSV.
     */
    CSV(new String[]{"text/csv", "text/comma-separated-values", "text/plain"}, new String[]{"csv", "txt"}),
    XLS(new String[]{"application/vnd.ms-excel"}, new String[]{"xls"}),
    PDF(new String[]{"application/pdf"}, new String[]{"pdf"}),
    PHOTOS(new String[]{"image/*"}, new String[]{"jpg", "jpeg", "png"}),
    MOVIES(new String[]{"video/*"}, new String[]{"mp4", "3gp"}),
    RECORDS(new String[]{"audio/*"}, new String[]{"m4a", "3gpp", "amr", "mp3"});

    private final String[] mimeTypes;
    private final String[] extensions;

    FilePickerTypes(String[] mimeTypes, String[] extensions) {
        this.mimeTypes = mimeTypes;
        this.extensions = extensions;
    }

    /**
     * The array itself is returned, so callers must not change its contents.
     */
    public String[] getMimeTypes() {
        return mimeTypes;
    }

    public String getDefaultMime() {
        return mimeTypes[0];
    }

    /**
     * "zip" gives ZIP, "CSV" gives CSV; null or an unknown extension gives ALL.
     */
    public static FilePickerTypes determineByExtension(String extension) {
        if (extension == null) {
            return ALL;
        }
        // Locale.US lower-casing keeps the match independent of the device language.
        String ext = extension.toLowerCase(Locale.US);
        // Only one leading dot is removed: ".zip" gives ZIP, "..zip" gives ALL.
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        // The first match wins; no extension is listed under two constants, so the order does not
        // decide any result now.
        for (FilePickerTypes type : values()) {
            for (String e : type.extensions) {
                if (e.equals(ext)) {
                    return type;
                }
            }
        }
        return ALL;
    }
}
