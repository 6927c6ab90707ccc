/*
 * Plain data holder for one reason entry with id, text, description and active flag.
 */
package com.torleren.android.entities;

public class IptalSebepModel {
    public Integer Id;
    public String Reason;
    public String ReasonDescription;
    public Boolean Active;
}
