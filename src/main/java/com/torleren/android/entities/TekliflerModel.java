/*
 * Holds one driver offer for TekliflerAdapter, which divides ETA by 60 and DistanceToUser by 1000
 * for display, and treats an OfferedPrice of exactly 0.0 as a dimmed row that does not open.
 */
package com.torleren.android.entities;

public class TekliflerModel {
    public Integer RequestId;
    public Integer DriverId;
    public Integer ETA;
    public Integer DistanceToUser;
    public String DriverProfileImage;
    public String NameSurname;
    public String PlateNumber;
    public String Alias;
    public boolean IsFavorited;
    public boolean wifi;
    public boolean LaneExemptionCertificate;
    public Double OfferedPrice;
    public Integer Id;
    public Integer VehicleId;
    public Integer VehicleType;
    public String Currency;
    public Integer Status;
    public double Rating;
    public int RequestType;
}
