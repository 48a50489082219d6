/*
 * All rows are built once in the constructor, and rows follow the list's order. For each
 * application it inflates the row layout without attaching it, fills whichever of the three views
 * the layout has, sets the store click and adds the row. Views are looked up by resource name at
 * runtime, so one class serves row layouts that lack some of the ids.
 */
package com.veldazo.mobile.tools.autopromotion;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldazo.mobile.tools.commonutils.ResourceUtils;

import java.util.List;

/**
 * A vertical list with one row (rowLayoutRes) per application: its icon (id app_icon), name
 * (app_name_text) and recommendation (app_desc_text), each optional; a tap on the row opens the
 * application's store page.
 */
public class ApplicationsListView extends LinearLayout {

    public ApplicationsListView(final Activity activity, int rowLayoutRes, List<Application> applications) {
        super(activity);
        setOrientation(VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (final Application application : applications) {
            // attachToRoot false because addView attaches the row below; passing this as parent
            // still gives it LinearLayout params.
            View row = inflater.inflate(rowLayoutRes, this, false);
            ImageView icon = findIn(row, "app_icon");
            if (icon != null) icon.setImageResource(application.getIconResourceId());
            TextView name = findIn(row, "app_name_text");
            if (name != null) name.setText(application.getUserFriendlyName(activity));
            TextView description = findIn(row, "app_desc_text");
            if (description != null) description.setText(application.getRecommendation(activity));
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every row passes the same "my_apps" string with its store intent.
                    activity.startActivity(application.getIntentToStore(activity, "my_apps"));
                }
            });
            addView(row);
        }
    }

    private static <T extends View> T findIn(View row, String idName) {
        int id = ResourceUtils.getResourceId(idName, "id", row.getContext());
        // An id of 0 means the name is not an id in the app's resources, so null is returned and
        // that view is skipped.
        return id != 0 ? row.<T>findViewById(id) : null;
    }
}
