/*
 * Checked exception for bitmap errors; the no-argument constructor uses the fixed message "Invalid
 * bitmap".
 */
package dorvoza;

public class InvalidBitmap extends Exception {
    /**
     * Generated serial version id
     */
    private static final long serialVersionUID = -1754877090315449621L;

    public InvalidBitmap(String inString) {
        super(inString);
    }

    public InvalidBitmap() {
        super("Invalid bitmap");
    }
}
