/*
 * Wraps a Play Games GoogleApiClient, built by the nested Builder for one Activity, to show
 * achievements and fetch the player's high-resolution image, connecting first when needed. connect
 * registers a one-shot MyConnectionCallbacks, which forwards the connection and then unregisters
 * itself. A failed connection goes to the builder's listener, which starts a resolution with
 * request code 9000 or shows a sign-in-failed dialog. The Activity must forward onActivityResult
 * and onStop so that the resolution result is handled and the client is disconnected.
 * showLoginPopup shows a sign-in button in a borderless dialog and connects when it is tapped.
 */
package com.veldazo.mobile.support.google.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.veldazo.mobile.support.google.plus.services.R$id;
import com.veldazo.mobile.support.google.plus.services.R$layout;
import com.veldazo.mobile.support.google.plus.services.R$string;
import com.veldazo.mobile.support.google.plus.services.R$style;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;

public class BaseGamesService {
  /**
   * Set by Builder.build and used for inflating views, dialogs, ImageManager and
   * startActivityForResult.
   */
  protected Activity activity;
  
  /**
   * The most recently registered callbacks, kept so that onActivityResult can unregister them when
   * the user cancels the resolution.
   */
  private MyConnectionCallbacks connectionCallbacks;
  
  /**
   * Assigned by Builder.build; every method except onStop calls it without a null check.
   */
  protected GoogleApiClient googleApiClient;
  
  /**
   * Each call replaces the stored callbacks, and connectListener must be non-null because
   * MyConnectionCallbacks.onConnected calls it unconditionally.
   */
  public void connect(OnConnectedListener connectListener, OnSignInFailedListener signInFailedListener) {
    this.connectionCallbacks = new MyConnectionCallbacks(connectListener, signInFailedListener);
    this.googleApiClient.registerConnectionCallbacks(this.connectionCallbacks);
    this.googleApiClient.connect();
  }
  
  public GoogleApiClient getGamesClient() {
    return this.googleApiClient;
  }
  
  /**
   * Loads at once when connected; otherwise it connects and loads from the connected callback,
   * passing no sign-in-failed listener, so a suspension reports nothing.
   */
  public void getPlayerHiResImage(final OnUserImageUriLoadedListener listener) {
    if (this.googleApiClient.isConnected()) {
      loadImage(listener);
      return;
    } 
    connect(new OnConnectedListener() {
          public void onConnected(Bundle bundle) {
            BaseGamesService.this.loadImage(listener);
          }
        }, null);
  }
  
  /**
   * Acts only on request code 9000. A response of 0 (cancelled) unregisters the pending callbacks
   * so that a later connection does not fire them. A response of -1 (OK) retries connect, and any
   * other response shows the failure dialog.
   */
  public void onActivityResult(int requestCode, int responseCode, Intent data) {
    // 9000 is the request code used when resolving a failed connection
    if (requestCode == 9000 && responseCode == 0) {
      MyConnectionCallbacks myConnectionCallbacks = this.connectionCallbacks;
      if (myConnectionCallbacks != null)
        this.googleApiClient.unregisterConnectionCallbacks(myConnectionCallbacks); 
      return;
    } 
    if (requestCode == 9000 && responseCode == -1) {
      this.googleApiClient.connect();
    } else if (requestCode == 9000) {
      showDialog();
    } 
  }
  
  /**
   * The null check allows a call before a client has been assigned; loadImage also calls this to
   * disconnect after reading the image Uri.
   */
  public void onStop() {
    GoogleApiClient googleApiClient = this.googleApiClient;
    if (googleApiClient != null)
      googleApiClient.disconnect(); 
  }
  
  /**
   * Uses request code 1, which onActivityResult ignores because it only handles 9000.
   */
  public void showAchievements() {
    if (this.googleApiClient.isConnected()) {
      this.activity.startActivityForResult(Games.Achievements.getAchievementsIntent(getGamesClient()), 1);
    } else {
      connect(new OnConnectedListener() {
            public void onConnected(Bundle bundle) {
              BaseGamesService.this.activity.startActivityForResult(Games.Achievements.getAchievementsIntent(BaseGamesService.this.getGamesClient()), 1);
            }
          }, null);
    } 
  }
  
  /**
   * closeOutOfDialog controls whether back and outside taps dismiss the dialog, and only then is
   * cancel reported to onCloseByUserListener.
   */
  public void showLoginPopup(final OnConnectedListener listener, final OnCloseByUserListener onCloseByUserListener, final OnSignInFailedListener onSignInFailedListener, boolean closeOutOfDialog) {
    View myPopup = LayoutInflater.from(this.activity).inflate(R$layout.sign_in_popup, null);
    final Dialog dialog = createDialog(myPopup, closeOutOfDialog);
    if (closeOutOfDialog)
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              if (onCloseByUserListener != null)
                onCloseByUserListener.onCloseByUser(); 
            }
          }); 
    ((SignInButton)myPopup.findViewById(R$id.sign_in_popup_sign_in_button)).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // The dialog is dismissed before connecting, and connect runs only with a non-null
            // listener, since the callbacks would call it without a check.
            dialog.dismiss();
            if (listener != null)
              BaseGamesService.this.connect(listener, onSignInFailedListener); 
          }
        });
    ((ImageView)myPopup.findViewById(R$id.sign_in_popup_close)).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            if (onCloseByUserListener != null)
              onCloseByUserListener.onCloseByUser(); 
            dialog.dismiss();
          }
        });
    dialog.show();
  }
  
  /**
   * Shown both for connection failures without a resolution and for resolution results other than
   * OK or cancelled.
   */
  protected void showDialog() {
    (new AlertDialog.Builder(this.activity)).setMessage(R$string.google_plus_services_sign_in_failed).setNeutralButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).create().show();
  }
  
  private Dialog createDialog(View view, boolean canClose) {
    Dialog dialog = new Dialog(this.activity);
    // Feature 1 removes the title bar; it has to be requested before setContentView.
    dialog.requestWindowFeature(1);
    dialog.setContentView(view);
    dialog.setCancelable(canClose);
    dialog.setCanceledOnTouchOutside(canClose);
    Drawable transparentColor = new ColorDrawable(-16777216);
    // Alpha 0 makes the window background fully transparent, so only the inflated layout is drawn.
    transparentColor.setAlpha(0);
    dialog.getWindow().setBackgroundDrawable(transparentColor);
    dialog.getWindow().getAttributes().windowAnimations = R$style.gplus_popup_animations;
    return dialog;
  }
  
  private void loadImage(final OnUserImageUriLoadedListener listener) {
    // The Uri is read while the client is still connected, because the next line disconnects it.
    Uri imageUri = Games.Players.getCurrentPlayer(getGamesClient()).getHiResImageUri();
    onStop();
    ImageManager manager = ImageManager.create(this.activity);
    // The listener receives both the Uri and the loaded drawable once ImageManager finishes, and a
    // null listener is skipped.
    manager.loadImage(new ImageManager.OnImageLoadedListener() {
          public void onImageLoaded(Uri uri, Drawable drawable, boolean requiredReplacement) {
            if (listener != null)
              listener.onImageUriLoaded(uri, drawable); 
          }
        },  imageUri);
  }
  
  public static interface OnCloseByUserListener {
    void onCloseByUser();
  }
  
  public static interface OnConnectedListener {
    void onConnected(Bundle bundle);
  }
  
  public static interface OnSignInFailedListener {
    void onSignInFailed();
  }
  
  public static interface OnUserImageUriLoadedListener {
    void onImageUriLoaded(Uri uri, Drawable drawable);
  }
  
  /**
   * One-shot callbacks: each unregisters itself after the first connection or suspension, so later
   * connections on the shared client do not repeat its work.
   */
  private class MyConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
    private final BaseGamesService.OnConnectedListener listener;
    
    private final BaseGamesService.OnSignInFailedListener onSignInFailedListener;
    
    public MyConnectionCallbacks(BaseGamesService.OnConnectedListener listener, BaseGamesService.OnSignInFailedListener onSignInFailedListener) {
      this.listener = listener;
      this.onSignInFailedListener = onSignInFailedListener;
    }
    
    public void onConnected(Bundle bundle) {
      this.listener.onConnected(bundle);
      BaseGamesService.this.googleApiClient.unregisterConnectionCallbacks(this);
    }
    
    /**
     * A suspension is reported as a sign-in failure when a failure listener was given.
     */
    public void onConnectionSuspended(int i) {
      if (this.onSignInFailedListener != null)
        this.onSignInFailedListener.onSignInFailed(); 
      BaseGamesService.this.googleApiClient.unregisterConnectionCallbacks(this);
    }
  }
  
  public static class Builder {
    private Activity activity;
    
    private Api[] apis;
    
    /**
     * Passed to setGravityForPopups in build.
     */
    private int gravityForPopups = 49;
    
    private View popupContainer;
    
    private Scope[] scopes;
    
    /**
     * When this holds entries, build uses them in place of the default scope array.
     */
    private List<Scopes> scopesList;
    
    /**
     * Defaults to the games scope and the games API alone.
     */
    public Builder(Activity activity) {
      this.activity = activity;
      this.scopesList = new ArrayList<>();
      this.scopes = new Scope[] { Games.SCOPE_GAMES };
      this.apis = new Api[] { Games.API };
    }
    
    public BaseGamesService build() {
      final BaseGamesService baseGamesService = new BaseGamesService();
      baseGamesService.activity = this.activity;
      if (this.scopesList.size() > 0) {
        List<Scopes> list = this.scopesList;
        this.scopes = list.<Scope>toArray(new Scope[list.size()]);
      } 
      // The client-level connection callbacks do nothing, because per-request work is registered
      // through connect.
      GoogleApiClient.Builder builder = new GoogleApiClient.Builder(baseGamesService.activity, new GoogleApiClient.ConnectionCallbacks() {
            public void onConnected(Bundle bundle) {}
            
            public void onConnectionSuspended(int i) {}
          }, new GoogleApiClient.OnConnectionFailedListener() {
            public void onConnectionFailed(ConnectionResult connectionResult) {
              if (connectionResult.hasResolution()) {
                try {
                  // The resolution result comes back to the Activity with code 9000, which must
                  // pass it to onActivityResult here.
                  connectionResult.startResolutionForResult(BaseGamesService.Builder.this.activity, 9000);
                } catch (IntentSender.SendIntentException e) {
                  // If the resolution intent cannot be sent, this retries the connection instead.
                  baseGamesService.googleApiClient.connect();
                } 
              } else {
                baseGamesService.showDialog();
              } 
            }
          }).setGravityForPopups(this.gravityForPopups);
      Scope[] scopeArray = this.scopes;
      int count = scopeArray.length;
      int i;
      for (i = 0; i < count; i++) {
        Scope scope = scopeArray[i];
        builder.addScope(scope);
      } 
      Api[] apiArray = this.apis;
      count = apiArray.length;
      for (i = 0; i < count; i++) {
        Api api = apiArray[i];
        builder.addApi(api);
      } 
      // A popup view is set only when popupContainer is non-null.
      View view = this.popupContainer;
      if (view != null)
        builder.setViewForPopups(view); 
      // The failure listener reads this field only when it fires, which happens after connect has
      // been called on this client.
      baseGamesService.googleApiClient = builder.build();
      return baseGamesService;
    }
  }
}
