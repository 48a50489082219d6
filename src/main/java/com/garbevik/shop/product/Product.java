/*
 * Plain data holder: each field starts at its Java default (null, 0 or false) and changes only
 * through its setter, so a Product read before it is filled shows those defaults.
 */
package com.garbevik.shop.product;

/**
 * A coins pack of the shop, as configured in the inapp<n>_* string resources (ProductService).
 */
public class Product {

    /**
     * id names the pack; price is kept as text, not as a number.
     */
    private String id;
    private String price;
    private String additionalText;
    private int coins;
    private boolean consumable;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getAdditionalText() {
        return additionalText;
    }

    public void setAdditionalText(String additionalText) {
        this.additionalText = additionalText;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public void setConsumable(boolean consumable) {
        this.consumable = consumable;
    }
}
