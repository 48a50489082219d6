/*
 * Describes a promotable app: its package, store intent, display texts, icon, target countries and
 * weight. It is Serializable, so instances can be passed as serialized data.
 */
package com.veldazo.mobile.tools.autopromotion;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.List;

public interface Application extends Serializable {
    List<String> getCountries();

    int getIconResourceId();

    Intent getIntentToStore(Context context, String str);

    String getAppPackage();

    String getRecommendation(Context context);

    String getUserFriendlyName(Context context);

    int getWeight();
}
