/*
 * Builds up to three child fragments for the free shop screen and places them in three fixed
 * containers of its layout. onCreate resolves each slot from a string resource holding a fully
 * qualified class name and creates that class by reflection. Slots one and three fall back to a
 * built-in fragment when the name is empty, while slot two is then left out. onViewStateRestored
 * adds each child by list position, tagged with its simple class name, or reattaches one the child
 * manager already holds.
 */
package com.garbevik.shop.defaultimpl;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.veldazo.mobile.tools.commonutils.ResourceUtils;
import cyrotro.song.music.pop.quiz.R;
import com.garbevik.shop.defaultimpl.autopromotion.AutopromotionFragment;
import com.garbevik.shop.defaultimpl.tapjoy.TapjoyOfferwallFragment;

import java.util.ArrayList;
import java.util.List;

public class FreeShopFragment extends Fragment {

  /**
   * Children are kept in slot order, and a slot that is skipped or fails to load leaves no entry,
   * so later children shift down one container; for example, an empty slot two puts the slot-three
   * fragment in container2.
   */
  private List<Fragment> childFramgents = new ArrayList<>();
  private int[] fragmentContainersIds = new int[3];

  private FragmentManager fm;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    fm = getChildFragmentManager();

    String name = ResourceUtils.getStringFromResources("inapp_shop_free_shop_container1_name", getActivity());
    if(!TextUtils.isEmpty(name)) {
      Fragment fragment;
      try {
        // The named class must be a Fragment with a public no-argument constructor; any failure is
        // logged and the slot is dropped.
        fragment = (Fragment) Class.forName(name).newInstance();
        childFramgents.add(fragment);
      } catch (Exception e) {
        Log.e(
            "in-app-shop",
            e.getMessage(),
            e
        );
      }
    }else{
      childFramgents.add(new TapjoyOfferwallFragment());
    }

    name = ResourceUtils.getStringFromResources("inapp_shop_free_shop_container2_name", getActivity());
    if(!TextUtils.isEmpty(name)) {
      Fragment fragment;
      try {
        fragment = (Fragment) Class.forName(name).newInstance();
        childFramgents.add(fragment);
      } catch (Exception e) {
        Log.e(
            "in-app-shop",
            e.getMessage(),
            e
        );
      }
    }

    name = ResourceUtils.getStringFromResources("inapp_shop_free_shop_container3_name", getActivity());
    if(!TextUtils.isEmpty(name)) {
      Fragment fragment;
      try {
        fragment = (Fragment) Class.forName(name).newInstance();
        childFramgents.add(fragment);
      } catch (Exception e) {
        Log.e(
            "in-app-shop",
            e.getMessage(),
            e
        );
      }
    }else{
      childFramgents.add(new AutopromotionFragment());
    }

    fragmentContainersIds[0] = R.id.free_shop_fragment_container1;
    fragmentContainersIds[1] = R.id.free_shop_fragment_container2;
    fragmentContainersIds[2] = R.id.free_shop_fragment_container3;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View myFragmentView = inflater.inflate(R.layout.free_shop, container, false);
    return myFragmentView;
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    FragmentTransaction transaction = fm.beginTransaction();

    // The loop is bounded by both lengths, so at most three children are placed, one per container
    // by index.
    for(int i = 0; i < Math.min(childFramgents.size(), fragmentContainersIds.length); i++){
      // The tag is the simple class name, so a child the manager restored is found and reattached
      // instead of being added twice.
      Fragment fragment = fm.findFragmentByTag(childFramgents.get(i).getClass().getSimpleName());
      if (fragment == null) {
        if(fragmentContainersIds[i] != 0){
          transaction.add(fragmentContainersIds[i], childFramgents.get(i), childFramgents.get(i).getClass().getSimpleName());
        }
      } else {
        transaction.attach(fragment);
      }
    }

    transaction.commit();
    // Runs the commit at once, so the children are in place before this callback returns.
    fm.executePendingTransactions();
  }
}
