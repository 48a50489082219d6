package com.garbevik.shop.defaultimpl.tapjoy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garbevik.shop.reward.AdmobRewardedVideo;
import com.veldazo.mobile.tools.sound.SoundUtilsFactory;

import cyrotro.song.music.pop.quiz.R;

/**
 * Default first slot of the free shop (FreeShopFragment). The Tapjoy offerwall is not part of this
 * build, so its button shows the rewarded video, as the basic shop's tapjoy_button does.
 */
public class TapjoyOfferwallFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.product_button_tapjoy_offerwall, container, false);
        view.findViewById(R.id.offerwall_button).setOnClickListener(v -> {
            SoundUtilsFactory.INSTANCE.getInstance(requireContext().getApplicationContext()).playSound(R.raw.pop);
            AdmobRewardedVideo.INSTANCE.show(requireActivity());
        });
        return view;
    }
}
