/*
 * Builds and posts a system notification from settings gathered by the nested Builder. The
 * constructor is package-private and the fields private, so Builder.create() is what fills in the
 * context and parameters. show() picks the activity to open (a class set on the Builder first,
 * otherwise one named in string resources), copies the bundle and analytics extras into its
 * intent, and wraps it in a back-stack PendingIntent. It then posts the result under id 0, so each
 * new notification replaces the one already showing.
 */
package com.veldazo.gcm.client.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

public class GCMNotification {

    private Context context;

    private NotificationParams notificationParams;

    GCMNotification() {
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    public void show() {
        // Uses the application's own icon as the small icon.
        int icon = context.getApplicationInfo().icon;

        Class notificationResponseActivityClass;

        if (notificationParams.notificationResponseActivityClass != null) {
            notificationResponseActivityClass = notificationParams.notificationResponseActivityClass;
        } else {
            // Only reached when no class was set on the Builder; getClass returns null if the
            // named class cannot be loaded.
            notificationResponseActivityClass = getClass(context, "notification_response_activity");
        }

        Intent notificationIntent = new Intent(context, notificationResponseActivityClass);

        // The bundle is copied before the analytics extras, so those keys overwrite any same-named
        // keys from the bundle; a bundle carrying ga_start_from_notification=false still ends up
        // true.
        if (notificationParams.bundle != null) {
            notificationIntent.putExtras(notificationParams.bundle);
        }

        if (!TextUtils.isEmpty(notificationParams.extraData)) {
            // nothing for now
        }
        // add ga stuff
        notificationIntent.putExtra("ga_start_from_notification", true);
        // The label extra is added only when non-empty, so a null or "" label leaves the key
        // absent.
        if (!TextUtils.isEmpty(notificationParams.googleAnalyticsEventLabel)) {
            notificationIntent.putExtra("ga_start_from_notification_label", notificationParams.googleAnalyticsEventLabel);
        }

        // The subtitle serves both as the collapsed text and as the expanded big text, while
        // notificationTitle only feeds the ticker.
        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentTitle(notificationParams.title)
                .setContentText(notificationParams.subtitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationParams.subtitle))
                .setTicker(notificationParams.notificationTitle);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(notificationIntent);

        // With request code 0 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent keeps its
        // identity but has its extras replaced, so a tap carries the newest bundle.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        notBuilder.setContentIntent(resultPendingIntent);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification n = notBuilder.build();

        // The assignment replaces any flags build() set, leaving only auto-cancel, which dismisses
        // the notification when it is tapped.
        n.flags = Notification.FLAG_AUTO_CANCEL;

        nm.notify(0, n);
    }

    /**
     * return Class defined in res/strings.xml
     */
    @SuppressWarnings("rawtypes")
    private Class getClass(Context ctx, String resourceName) {
        Class className = null;
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException. As a result, only a class that cannot be loaded, not a
        // missing resource, produces the null return.
        String resource = ctx.getString(ctx.getResources().getIdentifier(resourceName, "string", ctx.getPackageName()));
        try {
            className = Class.forName(resource);
        } catch (ClassNotFoundException e) {
            Log.e("NotificationMessageHandler", "exception in getClass() - resourceName=" + resourceName, e);
        }

        return className;
    }

    /**
     * A plain holder for the notification settings. Fields left unset stay null; show() tolerates
     * a null bundle, class, extraData or label, but passes title and subtitle through as they are.
     */
    static class NotificationParams {
        private String title;
        private String subtitle;
        private String extraData;
        private String notificationTitle;
        private Class notificationResponseActivityClass;
        private String googleAnalyticsEventLabel;
        private Bundle bundle;
    }

    /**
     * Every setter writes into the same NotificationParams and returns this for chaining. create()
     * hands that same object to the notification without copying it, so setters called after
     * create() change notifications that have not yet been shown.
     */
    public static class Builder {

        private Context context;
        private NotificationParams notificationParams;

        public Builder(Context context) {
            this.context = context;
            notificationParams = new NotificationParams();
        }

        public Builder setTitle(String title) {
            notificationParams.title = title;

            return this;
        }

        public Builder setSubtitle(String subtitle) {
            notificationParams.subtitle = subtitle;

            return this;
        }

        public Builder setNotificationTitle(String notificationTitle) {
            notificationParams.notificationTitle = notificationTitle;

            return this;
        }

        public Builder setExtraData(String extraData) {
            notificationParams.extraData = extraData;

            return this;
        }

        public Builder setNotificationResponseActivityClass(Class notificationResponseActivityClass) {
            notificationParams.notificationResponseActivityClass = notificationResponseActivityClass;

            return this;
        }

        public Builder setGoogleAnalyticsEventLabel(String googleAnalyticsEventLabel) {
            notificationParams.googleAnalyticsEventLabel = googleAnalyticsEventLabel;

            return this;
        }

        public Builder setBundle(Bundle bundle) {
            notificationParams.bundle = bundle;

            return this;
        }

        public GCMNotification create() {
            GCMNotification notification = new GCMNotification();
            notification.notificationParams = notificationParams;
            notification.context = context;

            return notification;
        }
    }
}
