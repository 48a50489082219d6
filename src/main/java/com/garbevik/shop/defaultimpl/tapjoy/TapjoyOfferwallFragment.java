package com.garbevik.shop.defaultimpl.tapjoy;

import androidx.fragment.app.Fragment;

/**
 * Default first slot of the free shop (FreeShopFragment). The Tapjoy offerwall is not part of this
 * build, so the slot stays empty.
 */
public class TapjoyOfferwallFragment extends Fragment {
}
