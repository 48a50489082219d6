/*
 * Checks on activity creation that the app defines a non-empty string resource named
 * gcm_sender_id, then hands it to the background registration check in GCMService.
 */
package com.veldazo.gcm.client.activity;

import android.app.Activity;
import android.text.TextUtils;

import com.veldazo.gcm.client.service.GCMService;
import com.veldazo.mobile.tools.activities.BaseActivityAction;
import com.veldazo.mobile.tools.commonutils.ResourceUtils;

public class GCMRegistrationActivityAction extends BaseActivityAction
{
    public GCMRegistrationActivityAction(Activity activity)
    {
        super(activity);
    }

    @Override
    public void onCreateAction()
    {
        String senderId = ResourceUtils.getStringFromResources("gcm_sender_id", getActivity());
        // TextUtils.isEmpty treats a missing value and an empty one alike, and either stops
        // creation with an exception.
        if (TextUtils.isEmpty(senderId))
            throw new IllegalStateException("Sender id not found. Define [gcm_sender_id] value in your string-resources");

        // Passing the application context means the background work keeps no reference to the
        // activity.
        GCMService.check(senderId, getActivity().getApplicationContext());
    }
}
