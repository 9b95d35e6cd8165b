/*
 * Resolves resource ids and names through the platform Resources lookups and builds
 * string-resource keys from enum constants, so an enum value can fetch its label from strings by
 * convention. getStringForEnum chains these: build the key, look up its id, load the string.
 */
package pl.com.norveno.android.libs.commons.content.res;

import android.content.Context;
import android.content.res.Resources;

import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class ResourcesHelper {

    public static int getResourceId(Context context, String resourceType, final String pVariableName){
        return getResourceId(context.getResources(), context.getPackageName(), resourceType, pVariableName);
    }

    public static int getResourceId(Context context, ResourceType resourceType, final String pVariableName){
        return getResourceId(context.getResources(), context.getPackageName(), resourceType.type, pVariableName);
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists.
     */
    public static int getResourceId(Resources resources, String packageName,
            String resourceType, final String pVariableName) {
        return resources.getIdentifier(pVariableName, resourceType, packageName);
    }

    public static String getResourceName(Context packageContext, int resourceId) {
        Resources resources = packageContext.getResources();
        return resources.getResourceName(resourceId);
    }

    public static String getStringKeyForEnum(Enum enumValue){
        return getStringKeyForEnum(enumValue, true, true);
    }

    /**
     * Example: constant RED of enum Color nested in class Theme gives "Color.RED", then
     * "Theme.Color.RED" with outer classes, then "theme.color.red" lowercased.
     */
    public static String getStringKeyForEnum(Enum enumValue, boolean lowerCase, boolean outerClasses) {
        if (enumValue == null)
            throw new IllegalArgumentException("Enum value cannot be a null value.");
        // getDeclaringClass, unlike getClass, gives the enum type even for constants with their
        // own bodies.
        Class<?> enumValueClass = enumValue.getDeclaringClass();
        String stringResourceKey = String.format("%s.%s", enumValueClass.getSimpleName(), enumValue.name());
        if(outerClasses){
            String outers = "";
            Class<?> enumDeclaringClass = enumValueClass.getDeclaringClass();
            while(enumDeclaringClass != null){
                // Prepends each enclosing class, innermost first, so the outermost ends up
                // leading.
                outers = enumDeclaringClass.getSimpleName() + "." + outers;
                enumDeclaringClass = enumDeclaringClass.getDeclaringClass();
            }
            stringResourceKey = outers + stringResourceKey;
        }
        if(lowerCase){
            // Locale.ENGLISH keeps the lowercasing independent of the device locale.
            stringResourceKey = stringResourceKey.toLowerCase(Locale.ENGLISH);
        }
        return stringResourceKey;
    }

    public static String getStringForEnum(final Context context, final Enum enumValue){
        final String key = getStringKeyForEnum(enumValue);
        return ResourcesHelper.getString(context, key);
    }

    public static String getString(final Context context, final String key) {
        Resources resources = context.getResources();
        int stringResId
                = getResourceId(resources, context.getPackageName(), ResourceType.STRING.type, key);
        // Returns null instead of throwing when no such string exists.
        if (stringResId == 0) return null;
        return resources.getString(stringResId);
    }

    public enum ResourceType {
        /**
         * Each constant carries the type name passed to getIdentifier; NULL carries null.
         */
        NULL(null), DRAWABLE("drawable"), STRING("string"),
        ;
        public final String type;

        ResourceType(final String type) {
            this.type = type;
        }
    }
}
