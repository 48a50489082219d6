/*
 * Opens a full-screen activity with a transparent background that shows one of two shop fragments,
 * chosen by the launching intent's shop_type extra. It connects the billing client lifecycle
 * first. It then attaches a FullShopFragment for full_shop or a GoogleBasicShopFragment for that
 * fragment's tag, reusing an existing instance found by tag, and any other value attaches nothing.
 * Touches outside the window and the back button both finish it.
 */
package com.garbevik.shop.defaultimpl;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.veldazo.mobile.tools.sound.SoundUtilsFactory;
import cyrotro.song.music.pop.quiz.R;
import com.garbevik.shop.BillingApplication;

public class ShopActivity extends FragmentActivity {

  private FragmentManager fm;
  private FragmentTransaction ft;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((BillingApplication) getApplication()).getBillingClientLifecycle().connect();

    // Window features must be requested before setContentView, otherwise Android throws.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.shop_activity_layout);
    this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
    // Alpha 0 makes the black background fully transparent, so the screen behind shows through.
    colorDrawable.setAlpha(0x00);
    this.getWindow().setBackgroundDrawable(colorDrawable);
    fm = getSupportFragmentManager();

    // The intent must carry extras, since getExtras is dereferenced directly; tab defaults to 0,
    // showSpecialTab to false and env to 1.
    String shopName = getIntent().getExtras().getString("shop_type");
    int tabNo = getIntent().getExtras().getInt("tab", 0);
    boolean showSpecial = getIntent().getExtras().getBoolean("showSpecialTab", false);
    int env = getIntent().getExtras().getInt("env", 1);

    if ("full_shop".equals(shopName)) {
      attachFullShopFragment(tabNo, showSpecial, env);
    } else if (GoogleBasicShopFragment.Companion.getFRAGMENT_TAG().equals(shopName)) {
      attachBasicShopFragment(showSpecial, env);
    }

  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // If we've received a touch notification that the user has touched outside the app, finish the activity.
    if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
      finish();
      return true;
    }

    return super.onTouchEvent(event);
  }

  private void attachBasicShopFragment(boolean showSpecialTab, int env) {
    ft = fm.beginTransaction();
    // The tag lookup reuses an instance the manager already holds, and only a new fragment gets
    // the env and showSpecialTab arguments.
    Fragment fragment = fm.findFragmentByTag(GoogleBasicShopFragment.Companion.getFRAGMENT_TAG());

    if (fragment == null) {
      fragment = new GoogleBasicShopFragment();
      Bundle args = new Bundle();
      args.putInt("env", env);
      args.putBoolean("showSpecialTab", showSpecialTab);
      fragment.setArguments(args);
      ft.add(R.id.fragment_container, fragment, GoogleBasicShopFragment.Companion.getFRAGMENT_TAG());
    } else {
      ft.attach(fragment);
    }

    ft.commit();
    fm.executePendingTransactions();
  }

  private void attachFullShopFragment(int tabNo, boolean showSpecial, int env) {
    ft = fm.beginTransaction();
    Fragment fullShopFragment = fm.findFragmentByTag("full_shop");

    if (fullShopFragment == null) {
      fullShopFragment = new FullShopFragment();
      Bundle args = new Bundle();
      args.putInt("env", env);
      fullShopFragment.setArguments(args);
      ft.add(R.id.fragment_container, fullShopFragment, "full_shop");
    } else {
      ft.attach(fullShopFragment);
    }

    ft.commit();
    // After the add has run, the tab index and special flag go through setters rather than
    // arguments, and the fragment reads them when it builds its view.
    fm.executePendingTransactions();
    ((FullShopFragment) fullShopFragment).setTabToActivate(tabNo);
    ((FullShopFragment) fullShopFragment).showSpecialTab(showSpecial);
  }

  @Override
  public void onBackPressed() {
    // The activity closes before the pop sound plays, which uses the application context.
    finish();
    super.onBackPressed();
    SoundUtilsFactory.INSTANCE.getInstance(getApplicationContext()).playSound(R.raw.pop);
  }

}
