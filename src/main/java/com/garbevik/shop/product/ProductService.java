/*
 * Process-wide holder of the in-app products, which are read once from string resources, and of
 * their prices kept in SharedPreferences. getInstance creates the single instance on first call
 * with the application context, and the constructor loads the product list at that point. Shop
 * screens read the list and the stored prices. setProductPrice updates both the in-memory product
 * and the stored price.
 */
package com.garbevik.shop.product;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.veldazo.mobile.tools.commonutils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class ProductService {

    private List<Product> products;

    private static final String PRODUCT_PREFERENCES = "product_preferences";

    private static final String PRODUCT_PRICE_PREFS_SUFFIX = "_product_price";

    private final Context context;

    private static ProductService INSTANCE;

    public static ProductService getInstance(Context context) {
        if (INSTANCE == null) {
            // Keeps the application context rather than the caller's, so the singleton does not
            // hold on to an activity.
            INSTANCE = new ProductService(context.getApplicationContext());
        }

        return INSTANCE;
    }

    private ProductService(Context context) {
        this.context = context;
        this.products = loadProductsFromResourcesConfig(this.context);
    }

    public List<Product> getProducts() {
        return products;
    }

    protected List<Product> loadProductsFromResourcesConfig(Context context) {
        List<Product> result = new ArrayList<>();

        // Reads five slots named inapp1_... to inapp5_...; a slot is added only when its _id
        // string is non-empty, so the list can be shorter than five with skipped slots closed up.
        for (int i = 1; i <= 5; i++) {
            try {
                String argText = ResourceUtils.getStringFromResources("inapp" + i + "_text", context);
                String argId = ResourceUtils.getStringFromResources("inapp" + i + "_id", context);
                String argPrice = ResourceUtils.getStringFromResources("inapp" + i + "_price", context);
                String argCoins = ResourceUtils.getStringFromResources("inapp" + i + "_coins", context);
                String argIsConsumable = ResourceUtils.getStringFromResources("inapp" + i + "_consumable", context);
                if (argId != null && !argId.equals("")) {
                    result.add(createGoogleProduct(argText, argId, argPrice, argCoins, argIsConsumable));
                }
            } catch (Exception e) {
                // Any exception while reading or parsing a slot, such as a non-numeric _coins
                // value in parseInt, skips just that slot and logs its number.
                Log.w("in_app_shop", "button not configured " + i);
            }
        }

        return  result;
    }

    private Product createGoogleProduct(String argText, String argId, String argPrice, String argCoins, String argIsConsumable) {
        Product result = new Product();

        result.setPrice(argPrice);
        result.setAdditionalText(argText);
        result.setCoins(Integer.parseInt(argCoins));
        result.setId(argId);
        // Without a _consumable string the product defaults to consumable; Boolean.valueOf gives
        // true only for "true" in any letter case, so a value like "yes" makes it non-consumable.
        if(argIsConsumable != null) {
            result.setConsumable(Boolean.valueOf(argIsConsumable));
        } else {
            result.setConsumable(true);
        }

        return result;
    }

    public void setProductPrice(String productId, String price) {
        Product product = getProduct(productId);
        // Unknown ids are ignored, so nothing is written to preferences for them.
        if (product != null) {
            product.setPrice(price);

            SharedPreferences prefs = context.getSharedPreferences(PRODUCT_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            // The key is the id plus the suffix, e.g. id p1 is stored under p1_product_price,
            // which getProductPriceFromPrefs reads back.
            ed.putString(productId + PRODUCT_PRICE_PREFS_SUFFIX, price);
            ed.apply();
        }
    }

    public String getProductPriceFromPrefs(String productId) {
        SharedPreferences prefs = context.getSharedPreferences(PRODUCT_PREFERENCES, Context.MODE_PRIVATE);
        // Returns "" when no price has been stored for the id.
        return prefs.getString(productId + PRODUCT_PRICE_PREFS_SUFFIX, "");
    }

    public Product getProduct(String productId) {
        return getProduct(products, productId);
    }

    public Product getProduct(List<Product> products, String productId) {
        // Linear search that returns the first product whose id matches, or null if none does.
        for (Product product : products) {
            if (product.getId().equals(productId)) {
                return product;
            }
        }

        return null;
    }
}
