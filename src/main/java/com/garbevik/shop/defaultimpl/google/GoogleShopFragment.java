/*
 * Fragment that fills up to four shop buttons from the products ProductService loaded and starts a
 * purchase when one is tapped. onCreate fetches the product list once, and onCreateView inflates
 * the layout before the buttons are set up. Each button is found by a resource name built from its
 * position, made visible and given its product's coins, price and text. A tap plays a sound and
 * hands the product id to the inherited buyProduct.
 */
package com.garbevik.shop.defaultimpl.google;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldazo.mobile.tools.sound.SoundUtilsFactory;
import cyrotro.song.music.pop.quiz.R;
import com.garbevik.shop.google.AbstractInappFragment;
import com.garbevik.shop.product.Product;
import com.garbevik.shop.product.ProductService;

import java.util.List;

public class GoogleShopFragment extends AbstractInappFragment {

    private List<Product> products;
    private View fragmentView;
    private ProductService productService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        productService = ProductService.getInstance(requireActivity());
        products = productService.getProducts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.google_shop, container, false);
        setupButtons(products);
        return fragmentView;
    }

    private void setupButtons(List<Product> products) {
        // Caps at the four button slots in the layout; e.g. with five configured products only the
        // first four get a button and the fifth is never shown.
        int numberOfButtonsOnShop = Math.min(products.size(), 4);
        for (int i = 1; i <= numberOfButtonsOnShop; i++) {
            setupButton(i);
        }
    }

    private void setupButton(int buttonNumber) {
        // Button numbers start at 1, so the ids looked up run from inapp1_button to inapp4_button
        // and the product used below is at index buttonNumber - 1.
        int uiID = getResources().getIdentifier("inapp" + buttonNumber + "_button", "id", getActivity().getPackageName());

        View buttonView = fragmentView.findViewById(uiID);
        buttonView.setVisibility(View.VISIBLE);

        TextView itemText = (TextView) buttonView.findViewById(R.id.button_item);
        TextView priceText = (TextView) buttonView.findViewById(R.id.button_price);
        TextView shopButtonText = (TextView) buttonView.findViewById(R.id.button_text);

        Product product = products.get(buttonNumber - 1);
        String productId = product.getId();
        itemText.setText(product.getCoins() + " " + requireActivity().getString(R.string.coins_text));

        String productPrice = ProductService.getInstance(requireActivity()).getProductPriceFromPrefs(productId);
        // An empty string is what ProductService returns when no price has been stored for this
        // id, so the price configured in resources is shown instead.
        if ("".equals(productPrice)) {
            priceText.setText(product.getPrice());
        } else {
            priceText.setText(productPrice);
        }

        shopButtonText.setText(products.get(buttonNumber - 1).getAdditionalText());
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundUtilsFactory.INSTANCE.getInstance(getContext().getApplicationContext()).playSound(R.raw.pop);
                buyProduct(productId);
            }
        });
    }
}
