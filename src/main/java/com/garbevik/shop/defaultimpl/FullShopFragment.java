/*
 * Hosts a three-tab shop screen for buy, earn and special, where each tab shows one child fragment
 * in a single container and a pair of label views marks it active or inactive. onCreate creates
 * the tab fragments in index order. onCreateView wires the labels and opens the tab set through
 * setTabToActivate, and activateTab swaps fragments by detaching the current one and attaching or
 * adding the chosen one. The active index is saved in instance state and reopened when view state
 * is restored. Both setters must be called before onCreateView, which is where their values are
 * read.
 */
package com.garbevik.shop.defaultimpl;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.veldazo.mobile.tools.commonutils.ResourceUtils;
import com.veldazo.mobile.tools.sound.SoundUtils;
import com.veldazo.mobile.tools.sound.SoundUtilsFactory;
import cyrotro.song.music.pop.quiz.R;
import com.garbevik.shop.defaultimpl.google.GoogleShopFragment;
import guess.song.music.pop.quiz.activities.fragments.SpecialShopFragment;

import java.util.ArrayList;
import java.util.List;

public class FullShopFragment extends Fragment {

  private int framgnetContainerId;
  /**
   * Holds the active labels in tab order, so list position equals the tab index used by
   * activateTab.
   */
  List<View> activeTabs = new ArrayList<>();
  TextView tab1Active;
  TextView tab2Active;
  TextView tab3Active;

  TextView tab1Inactive;
  TextView tab2Inactive;
  TextView tab3Inactive;

  private FragmentManager fm;
  private View fragmentView;
  private int currentActiveTabIndex;
  private int tabToActivate;
  /**
   * Index 0 is buy, 1 is earn and 2 is special; a tab number outside 0..2 makes activateTab and
   * getSimpleName throw.
   */
  private List<Fragment> tabFramgents = new ArrayList<>();
  private boolean showSpecialTab = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    fm = getChildFragmentManager();
    tabFramgents.add(new GoogleShopFragment());
    tabFramgents.add(new FreeShopFragment());
    tabFramgents.add(new SpecialShopFragment());
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    fragmentView = inflater.inflate(R.layout.full_shop_fragment, container, false);
    configureTabs();
    framgnetContainerId = R.id.fragment_container;

    int closeIconResId = ResourceUtils.getResourceId("close_icon", "id", getActivity());

    // A zero id means the resource lookup found no close icon, so no listener is set.
    if (closeIconResId != 0)
      fragmentView.findViewById(closeIconResId).setOnClickListener(v -> requireActivity().finish());

    activateTab(tabToActivate);
    return fragmentView;
  }

  private void configureTabs() {
    tab1Active = (TextView) fragmentView.findViewById(R.id.tab_1_active);
    tab2Active = (TextView) fragmentView.findViewById(R.id.tab_2_active);
    tab3Active = (TextView) fragmentView.findViewById(R.id.tab_3_active);

    tab1Inactive = (TextView) fragmentView.findViewById(R.id.tab_1_inactive);
    tab2Inactive = (TextView) fragmentView.findViewById(R.id.tab_2_inactive);
    tab3Inactive = (TextView) fragmentView.findViewById(R.id.tab_3_inactive);

    // The special tab's two labels are removed from layout unless the flag was set earlier through
    // showSpecialTab.
    if (showSpecialTab) {
      tab3Inactive.setVisibility(View.VISIBLE);
      tab3Active.setVisibility(View.VISIBLE);
    } else {
      tab3Inactive.setVisibility(View.GONE);
      tab3Active.setVisibility(View.GONE);
    }

    tab1Active.setText(requireActivity().getString(R.string.shop_buy));
    tab2Active.setText(requireActivity().getString(R.string.shop_earn));
    tab3Active.setText(requireActivity().getString(R.string.shop_special));

    tab1Inactive.setText(requireActivity().getString(R.string.shop_buy));
    tab2Inactive.setText(requireActivity().getString(R.string.shop_earn));
    tab3Inactive.setText(requireActivity().getString(R.string.shop_special));

    activeTabs.add(tab1Active);
    activeTabs.add(tab2Active);
    activeTabs.add(tab3Active);

    // Only the inactive labels take clicks, and each listener carries its fixed tab index.
    tab1Inactive.setOnClickListener(new OnTabClickedListener(0, requireActivity()
        .getApplicationContext()));
    tab2Inactive.setOnClickListener(new OnTabClickedListener(1, requireActivity()
        .getApplicationContext()));
    tab3Inactive.setOnClickListener(new OnTabClickedListener(2, requireActivity()
        .getApplicationContext()));
  }

  void activateTab(int tabNo) {

    FragmentTransaction ft = fm.beginTransaction();

    // Detaches the current tab's fragment but keeps it in the manager, so a later attach reuses it
    // with its state. If tabNo equals the current index, the same fragment is detached and
    // reattached in one transaction.
    Fragment fragment = fm.findFragmentByTag(getSimpleName(currentActiveTabIndex));
    if (fragment != null) {
      ft.detach(fragment);
    }

    fragment = fm.findFragmentByTag(getSimpleName(tabNo));
    if (fragment == null) {
      fragment = tabFramgents.get(tabNo);
      ft.add(framgnetContainerId, fragment, getSimpleName(tabNo));
    } else {
      ft.attach(fragment);
    }

    // Commits even if state was already saved, in which case this change is not kept in that saved
    // state; the next line applies it at once.
    ft.commitAllowingStateLoss();
    fm.executePendingTransactions();

    for (int i = 0; i < activeTabs.size(); i++) {
      if (tabNo == i) {
        activeTabs.get(i).setVisibility(View.VISIBLE);
      } else {
        // INVISIBLE rather than GONE keeps the hidden label's layout space.
        activeTabs.get(i).setVisibility(View.INVISIBLE);
      }
    }

    currentActiveTabIndex = tabNo;

  }

  /**
   * Tags are the tab fragments' simple class names; for example, tab 1 is tagged FreeShopFragment.
   */
  private String getSimpleName(int tabNo) {
    return tabFramgents.get(tabNo).getClass().getSimpleName();
  }

  @Override
  public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    if (savedInstanceState != null) {
      // Reopens the tab saved under currentTabIndex, replacing the one opened from
      // setTabToActivate in onCreateView.
      activateTab(savedInstanceState.getInt("currentTabIndex"));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("currentTabIndex", currentActiveTabIndex);
  }

  public void setTabToActivate(int tabToActivate) {
    this.tabToActivate = tabToActivate;
  }

  public void showSpecialTab(boolean showSpecialTab) {
    this.showSpecialTab = showSpecialTab;
  }

  private class OnTabClickedListener implements View.OnClickListener {

    int tabNo;
    SoundUtils soundUtils;

    private OnTabClickedListener(int tabNo, Context context) {
      this.tabNo = tabNo;
      this.soundUtils = SoundUtilsFactory.INSTANCE.getInstance(context);
    }

    @Override
    public void onClick(View v) {
      activateTab(tabNo);
      soundUtils.playSound(R.raw.pop);
    }
  }
}
