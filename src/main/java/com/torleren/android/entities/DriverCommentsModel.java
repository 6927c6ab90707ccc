/*
 * Plain data holder for one driver review: points, text, client name and a Long date.
 */
package com.torleren.android.entities;

public class DriverCommentsModel {
    public int Point;
    public String Review;
    public String ClientNameSurname;
    public Long ReviewDate;
}
