/*
 * Shows a dialog asking the user to +1 a page with a PlusOneButton, configured through Builder,
 * which checks the options in build. show decides from a launch counter in preferences whether to
 * display the dialog. If so, it builds the API client, inflates the layout, creates the dialog,
 * wires the button and texts, and opens it. These steps depend on their order: the dialog and the
 * button need popupView, and refreshPlusOneButton needs the button set up. The dialog closes only
 * through the close image, which notifies the optional PopupListener.
 */
package com.veldazo.mobile.support.google.plus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldazo.mobile.support.google.plus.services.R;
import com.veldazo.mobile.tools.commons.PopupListener;
import com.veldazo.mobile.tools.counter.CounterService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusOneButton;

public class PlusOnePopup {

    public static final String TAG = PlusOnePopup.class.getName();

    /**
     * Substituted when no format arguments were given, so a %1$s placeholder in the texts renders
     * as empty.
     */
    public static final String[] EMPTY_STRING_ARRAY = {""};

    private PlusOneButton plusOneButton;
    private GoogleApiClient plusClient;
    private CounterService counterService;
    private Dialog dialog;
    private View popupView;
    private int coninsToAdd;
    private int buttonSize;
    private int buttonAnnotation;
    private boolean displayPopup;
    private String customPopupLayoutName;
    private String[] h1Args;
    private String[] h2Args;
    private String[] labelBottomArgs;
    private PopupListener popupListener;
    private String url;
    /**
     * A value of -1 shows the popup on every show call, and any other value is compared with the
     * launch counter in canBeShown.
     */
    private int showOnStartNo;

    private PlusOnePopup() {
    }

    public void show(final Activity activity) {
        // Kept in a field because refreshPlusOneButton, which callers may invoke again, acts only
        // when the popup was actually displayed.
        displayPopup = canBeShown(activity);
        if (displayPopup) {
            initializePlusClient(activity);
            getPopupLayout(activity);
            createDialog(activity);
            setupPlusOneButton(activity);
            refreshPlusOneButton();
            setupPopup(activity);
            openPopup(activity);
        }
    }

    private void createDialog(Activity activity) {
        dialog = new Dialog(activity);
        // The title feature must be requested before setContentView, or the framework throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(popupView);
        // Neither the back key nor an outside tap dismisses the dialog. closePopup through the
        // close image is the only exit, and it is also the only place onDismiss is sent.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // A black drawable with alpha 0 makes the window background fully transparent, so only the
        // inflated layout is visible.
        Drawable dr = new ColorDrawable(Color.BLACK);
        dr.setAlpha(0);
        dialog.getWindow().setBackgroundDrawable(dr);
        dialog.getWindow().getAttributes().windowAnimations = R.style.gplus_popup_animations;
    }

    private boolean canBeShown(Activity activity) {
        boolean displayPopup = false;
        // The counter starts at 1 when nothing is stored. With showOnStartNo 3, a counter of 1
        // saves 2 and returns false, 2 saves 3 and returns false, and 3 saves 4 and returns true.
        // From 4 on neither branch runs, nothing is saved and the popup never appears again. Any
        // value below 1 other than -1 therefore never shows it.
        if (showOnStartNo != -1) {
            int startNo = getStartNoFromPreferences(activity);
            if (startNo < showOnStartNo) {
                // increment and save start no
                startNo++;
                saveStartNoToPreferences(activity, startNo);
            } else if (startNo == showOnStartNo) {
                // increment and save start no
                startNo++;
                saveStartNoToPreferences(activity, startNo);
                // and return true - we can display popup
                displayPopup = true;
            }
        } else {
            displayPopup = true;
        }
        return displayPopup;
    }

    /**
     * The save runs off the main thread because commit blocks, while the read in
     * getStartNoFromPreferences is synchronous.
     */
    private void saveStartNoToPreferences(final Activity activity, final int startNo) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                SharedPreferences settings = activity.getSharedPreferences("plus_one_popup_prefs", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("plus_one_popup_start_no", startNo);
                editor.commit();
                return null;
            }
        }.execute((Void) null);
    }

    private int getStartNoFromPreferences(final Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("plus_one_popup_prefs", 0);
        int startNo = prefs.getInt("plus_one_popup_start_no", 1);
        return startNo;
    }


    private void setupPlusOneButton(Activity activity) {
        // The view is looked up by name, so the inflated layout, custom or default, must contain a
        // PlusOneButton with the id plus_one_popup_plus_one_button.
        int plusOneButtonId = activity.getResources().getIdentifier("plus_one_popup_plus_one_button", "id", activity.getPackageName());
        plusOneButton = (PlusOneButton) popupView.findViewById(plusOneButtonId);
        plusOneButton.setSize(buttonSize);
        plusOneButton.setAnnotation(buttonAnnotation);
    }

    public void refreshPlusOneButton() {
        if (displayPopup && plusOneButton != null) {
            // 100 is the activity request code the button uses when it starts the +1 flow. The
            // method is public so callers can initialize the button again.
            plusOneButton.initialize(url, 100);
        } else if (displayPopup) {
            Log.w(TAG, "plusOneButton is null");
        }
    }

    private void setupPopup(final Activity activity) {
        TextView h1 = (TextView) popupView.findViewById(R.id.plus_one_popup_H1);
        // Each text is a string resource formatted with the caller's arguments and then parsed as
        // HTML, so the resources may contain markup tags.
        String h1Text = activity.getResources().getString(R.string.plus_one_h1, h1Args != null ? h1Args : EMPTY_STRING_ARRAY);
        h1.setText(Html.fromHtml(h1Text));

        TextView h2 = (TextView) popupView.findViewById(R.id.plus_one_popup_H2);
        String h2Text = activity.getResources().getString(R.string.plus_one_h2, h2Args != null ? h2Args : EMPTY_STRING_ARRAY);
        h2.setText(Html.fromHtml(h2Text));

        TextView labelBottom = (TextView) popupView.findViewById(R.id.plus_one_popup_label_bottom);
        String labelBottomText = activity.getResources().getString(R.string.plus_one_labelBottom, labelBottomArgs != null ? labelBottomArgs : EMPTY_STRING_ARRAY);
        labelBottom.setText(Html.fromHtml(labelBottomText));

        ImageView popupClose = (ImageView) popupView.findViewById(R.id.popup_one_popup_close);
        popupClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                closePopup(activity);
            }
        });
    }

    private void openPopup(final Activity activity) {
        // The listener is told before the view is made visible and the dialog appears.
        if (popupListener != null) {
            popupListener.onShow();
        }
        popupView.setVisibility(View.VISIBLE);
        dialog.show();
    }

    private void closePopup(final Activity activity) {
        if (popupListener != null) {
            popupListener.onDismiss();
        }
        dialog.dismiss();
    }

    private void initializePlusClient(final Activity activity) {
        GoogleApiClient.Builder gcBuilder = new GoogleApiClient.Builder(activity, new GoogleApiClient.ConnectionCallbacks() {

            @Override
            public void onConnected(Bundle bundle) {
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }
        }, new GoogleApiClient.OnConnectionFailedListener() {

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
            }
        });
        // Requests the Plus login scope and the Plus API for the client kept in plusClient.
        gcBuilder.addScope(Plus.SCOPE_PLUS_LOGIN);
        gcBuilder.addApi(Plus.API);
        plusClient = gcBuilder.build();
    }

    private void getPopupLayout(final Activity activity) {
        // Falls back to the layout named plus_one_popup when no usable custom name is set.
        int popupLayoutName = getResourceId(activity, "layout", customPopupLayoutName, "plus_one_popup");
        popupView = LayoutInflater.from(activity).inflate(popupLayoutName, null);
        // A null view stops show with a RuntimeException before any dialog is created.
        if (popupView == null) {
            Log.e(TAG, "Popup view is null. Check if you have layout with named plus_one_popup or if provided custom layout name is correct");
            throw new RuntimeException("Popup view is null");
        }
    }

    private int getResourceId(final Activity activity, final String resourceType, final String customResourceIdName, final String defaultResourceIdName) {

        // A null, empty or whitespace-only custom name selects the default, so for example "  "
        // gives the default name.
        String resourceName = customResourceIdName != null && !customResourceIdName.trim().equals("") ? customResourceIdName : defaultResourceIdName;

        // getIdentifier returns 0 when no resource of that name and type exists in the app
        // package.
        int resId = activity.getResources().getIdentifier(resourceName, resourceType, activity.getPackageName());

        return resId;
    }

    public static class Builder {

        private Context context;
        private CounterService counterService;
        private int coinsToAdd;
        /**
         * These defaults are copied into the popup by build when the matching setter is not
         * called.
         */
        private int buttonSize = PlusOneButton.SIZE_STANDARD;
        // bubble annotation
        private int buttonAnnotation = 1;
        private String customPopupLayoutName;
        private String[] h1Args;
        private String[] h2Args;
        private PopupListener popupListener;
        private String[] labelBottomArgs;
        private String url;
        /**
         * The default -1 makes the popup show on every show call until setShowOnStartNo is used.
         */
        private int showOnStartNo = -1;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setH1Args(String... h1Args) {
            this.h1Args = h1Args;
            return this;
        }

        /**
         * Sets the number when popup should be shown.
         * For example if first one is number 1, set 1. When you want to show popup on 10th start do:
         * setShowOnStartNo(10);
         */
        public Builder setShowOnStartNo(final int showOnStartNo) {
            this.showOnStartNo = showOnStartNo;
            return this;
        }


        public PlusOnePopup build() {

            PlusOnePopup plusOnePopup = new PlusOnePopup();
            plusOnePopup.buttonSize = buttonSize;
            plusOnePopup.buttonAnnotation = buttonAnnotation;
            plusOnePopup.counterService = counterService;
            plusOnePopup.coninsToAdd = coinsToAdd;
            plusOnePopup.customPopupLayoutName = customPopupLayoutName;
            plusOnePopup.h1Args = h1Args;
            plusOnePopup.h2Args = h2Args;
            plusOnePopup.popupListener = popupListener;
            plusOnePopup.labelBottomArgs = labelBottomArgs;
            plusOnePopup.showOnStartNo = showOnStartNo;
            // A non-blank plus_one_popup_url resource replaces any url already held by the
            // builder, and a blank one leaves it unchanged.
            String tmpUrl = context.getResources().getString(R.string.plus_one_popup_url);
            if(tmpUrl!=null && !tmpUrl.trim().equals("")){
                this.url = tmpUrl;
            }
            plusOnePopup.url = url;
            // validate runs after the copy, so on failure the assembled popup is discarded and the
            // exception reaches the caller of build.
            validate();
            return plusOnePopup;
        }

        private void validate() {
            // A non-zero coin count needs a counter service, while zero passes even without one.
            if (coinsToAdd != 0 && counterService == null) {
                throw new IllegalStateException("You set virtual currency but you didn't provide counter service. Call setCounterService method");
            }

            // Checks the builder's url, which by now includes the resource value when that value
            // was non-blank.
            if (url == null || url.trim().equals("")) {
                throw new IllegalStateException("You didn't set url. Call setUrl method or add string resource with name 'plus_one_popup_url'");
            }

        }
    }
}
