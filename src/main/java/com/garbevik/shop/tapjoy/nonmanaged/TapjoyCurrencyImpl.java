/*
 * Mutable Serializable bean implementing TapjoyCurrency: setters store a currency's id, callback
 * name and display name, and the interface getters return them, with name() returning the name
 * field.
 */
package com.garbevik.shop.tapjoy.nonmanaged;

import java.io.Serializable;

public class TapjoyCurrencyImpl implements TapjoyCurrency, Serializable {
    private String currencyId;
    private String callbackName;
    private String name;

    @Override
    public String getCurrencyId() {
        return currencyId;
    }

    @Override
    public String getCallbackName() {
        return callbackName;
    }

    @Override
    public String name() {
        return name;
    }

    /**
     * The setters do no validation, so any field never set reads back as null.
     */
    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCallbackName(String callbackName) {
        this.callbackName = callbackName;
    }
}
