/*
 * Looks up resources by name in the calling app's own package through getIdentifier, treating an
 * ID of 0 as not found.
 */
package com.veldazo.mobile.tools.commonutils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class ResourceUtils {
    public static int getResourceId(String resourceName, String resourceType, Context context) {
        return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
    }

    public static <T extends View> T getViewById(String resourceName, Activity activity) {
        int resId = getResourceId(resourceName, "id", activity);
        // Returns null when the id name is unknown; the type T is inferred from the caller's
        // assignment.
        return resId != 0 ? activity.findViewById(resId) : null;
    }

    public static String getStringFromResources(String resName, Context context) {
        int resourceId = context.getResources().getIdentifier(resName, "string", context.getPackageName());
        // A missing string name gives null, not an exception; getEnvironment then reports that
        // null in its error.
        return resourceId != 0 ? context.getString(resourceId) : null;
    }
}
