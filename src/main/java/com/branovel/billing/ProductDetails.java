package com.branovel.billing;

/** A product as the store lists it. */
public class ProductDetails {
    public String priceText;

    public ProductDetails(String priceText) {
        this.priceText = priceText;
    }
}
