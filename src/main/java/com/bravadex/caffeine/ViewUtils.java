package com.bravadex.caffeine;

import android.app.Activity;
import android.view.View;

/**
 * View utility class.
 *
 */
public class ViewUtils {

    /**
     * Entry point look up any view by its id in an activity.
     * <p/>
     * Your activity should call this to populate a view for an activity.
     * <p/>
     * For example in the onCreate() call: <br>
     * <code>view = ViewUtils.findViewById(activity, R.id.view);</code>
     *
     * @param activity the activity to search in
     * @param viewId The id of the view to find
     * @return the view or null if the view is not found
     */
    public static <T extends View> T findViewById(Activity activity, int viewId) {
        // Unchecked cast: the caller's declared type picks T, so a wrong view type fails with
        // ClassCastException where the result is assigned, not here. Null passes through when no
        // view has the id.
        return (T) activity.findViewById(viewId);
    }

    /** Entry point to lookup any view by its id in a view.
     * <p/>
     * This is useful if you need to populate subviews, such as for
     * a viewholder for a RecyclerView or ListView.
     * <p/>
     * For example in the onBindViewHolder() call: <br>
     * <code>view = ViewUtils.findViewById(holder.inflatedView, R.id.view);</code>
     *
     * @param parentView The parent view to search in
     * @param viewId The id of the view to find
     * @return the view or null if the view is not found
     */
    public static <T extends View> T findViewById(View parentView, int viewId) {
        // Same unchecked cast as above; only the parent view and its descendants are searched.
        return (T) parentView.findViewById(viewId);
    }

}
