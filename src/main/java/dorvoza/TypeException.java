/*
 * Checked exception that carries only a caller-supplied message string.
 */
package dorvoza;

public class TypeException extends Exception {
  private static final long serialVersionUID = 1494921127817771556L;

  public TypeException(String inString) {
    super(inString);
  }
}
