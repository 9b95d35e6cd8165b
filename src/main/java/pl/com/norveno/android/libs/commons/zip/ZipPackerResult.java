/*
 * Whether a zip packing run succeeded or failed.
 */
package pl.com.norveno.android.libs.commons.zip;

public enum ZipPackerResult {
    SUCCESS, FAILED
}
