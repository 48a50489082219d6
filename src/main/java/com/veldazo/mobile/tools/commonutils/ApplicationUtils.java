/*
 * Reads facts about the running app and other packages through PackageManager and string
 * resources. getAppSignature loads package info with signatures and hashes the first signature
 * through getEncodedSignature. isInDebugMode compares that hash with the string resource named
 * debug_signature. getEnvironment reads the environment string through ResourceUtils and maps it
 * to a numeric code, or throws if it is not recognized.
 */
package com.veldazo.mobile.tools.commonutils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ApplicationUtils {
    public static String getCurrentApplicationName(Context context) {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (NameNotFoundException e) {
            // A failed lookup leaves the info null, so the label falls back to "(unknown)" instead
            // of throwing.
            applicationInfo = null;
        }
        String applicationName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
        return applicationName;
    }

    public static boolean isInstalled(String appPackage, Context context) {
        try {
            context.getPackageManager().getPackageInfo(appPackage, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String getEncodedSignature(Signature signature) throws NoSuchAlgorithmException {
        // Takes a SHA digest of the raw signature bytes and Base64-encodes it with default flags;
        // trim removes the trailing newline that the default flags append.
        MessageDigest messageDigest = MessageDigest.getInstance("SHA");
        messageDigest.update(signature.toByteArray());
        return Base64.encodeToString(messageDigest.digest(), 0).trim();
    }

    public static boolean isInDebugMode(Context context) {
        String currentSignature = getAppSignature(context);
        // A debug_signature string resource must exist in this package, because the ID is passed
        // straight to getString.
        int debugSignatureStringId = context.getResources().getIdentifier("debug_signature", "string", context.getPackageName());
        String debugSignature = context.getString(debugSignatureStringId);
        // True only when both strings are non-null and equal, meaning the current signing hash
        // matches the stored debug_signature value.
        return (currentSignature == null || debugSignature == null || !currentSignature.equals(debugSignature)) ? false : true;
    }

    public static String getAppSignature(Context context) {
        String sig = null;
        try {
            PackageInfo packageInfo = getPackageInfo(context);
            Signature[] signatures = packageInfo.signatures;
            // Only the first signature is hashed. If there is none, or the lookup or digest fails
            // (the failure is logged), the result stays null.
            if (signatures != null && signatures.length > 0) {
                sig = getEncodedSignature(signatures[0]);
            }
        } catch (NameNotFoundException e) {
            Log.e("ApplicationUtils", e.getMessage(), e);
        } catch (NoSuchAlgorithmException e2) {
            Log.e("ApplicationUtils", e2.getMessage(), e2);
        }
        return sig;
    }

    private static PackageInfo getPackageInfo(Context context) throws NameNotFoundException {
        String pckgName = context.getPackageName();
        // 64 = GET_SIGNATURES
        return context.getPackageManager().getPackageInfo(pckgName, 64);
    }

    public static int getEnvironment(Context context) {
        String environmentName = ResourceUtils.getStringFromResources("environment", context);
        // The comparison ignores case, so "Amazon" yields 2 and "Google" yields 1.
        if ("amazon".equalsIgnoreCase(environmentName)) {
            return 2;
        }
        if ("google".equalsIgnoreCase(environmentName)) {
            return 1;
        }
        // A missing resource gives null, and null, like any other unmatched value, ends here with
        // an IllegalStateException.
        throw new IllegalStateException("unknown environment - " + environmentName + ". Define string resource with value 'google' or 'amazon'");
    }
}
