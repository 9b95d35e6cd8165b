package pl.com.norveno.android.apps.mlaspro7;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest { 
    public static final class permission {
        /**
         * The permission name is built from the app package name, so it must change if the package
         * does.
         */
        public static final String C2D_MESSAGE="pl.com.norveno.android.apps.mlaspro7.permission.C2D_MESSAGE";
    }
}
