/*
 * Two outcomes of an export: it either succeeded or failed.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

public enum ExportResult {
	SUCCESS, FAILED
}
