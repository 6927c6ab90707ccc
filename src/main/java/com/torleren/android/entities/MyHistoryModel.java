/*
 * Plain data holder for one past trip: id, request time, images, alias, status, total price, type
 * and currency.
 */
package com.torleren.android.entities;

public class MyHistoryModel {

    public Integer Id;
    public Long requestTime;
    public String profileImage;
    public String alias;
    public Integer TripStatus;
    public String routeImage;
    public Double TotalPrice;
    public Integer RequestType;
    public String Currency;

}
