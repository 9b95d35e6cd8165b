package pl.com.norveno.android.libs.mapdata.db.models;

/**
 * Numer RDLP i nadleśnictwa odczytany z nazwy użytkownika w postaci "rdlp-nadl".
 */
public class ForestData {

    public final String rdlp;

    public final String nadl;

    public ForestData(String rdlp, String nadl) {
        this.rdlp = rdlp;
        this.nadl = nadl;
    }

    /**
     * "12-03" gives rdlp "12" and nadl "03"; a name without "-" gives only rdlp.
     */
    public static ForestData of(String username) {
        if (username == null) {
            return new ForestData(null, null);
        }
        String[] parts = username.split("-", 2);
        return new ForestData(parts[0].trim(), parts.length > 1 ? parts[1].trim() : null);
    }
}
