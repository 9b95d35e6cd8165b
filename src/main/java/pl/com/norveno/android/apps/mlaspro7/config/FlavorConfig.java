/*
 * Holds one mutable static flag, DISABLE_UPDATES, which defaults to false.
 */
package pl.com.norveno.android.apps.mlaspro7.config;

public class FlavorConfig {
    public static boolean DISABLE_UPDATES = false;
}
