/*
 * Plain data holder for one payment card: id, number, type, association, currency and cost.
 */
package com.torleren.android.entities;

public class PaymentCardModel {
    public Integer cardId;
    public String cardNumber;
    public String cardType;
    public String cardAssociation;
    public String currency;
    public Double cost;
}
