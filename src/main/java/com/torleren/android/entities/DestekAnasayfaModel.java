/*
 * Holds one help topic: a konu key or title, an id, and detay text that is filled in after
 * construction.
 */
package com.torleren.android.entities;

public class DestekAnasayfaModel {
    public String konu;
    public int id;
    public String detay;


    public DestekAnasayfaModel(
            String konu,
            Integer id
    ){
        this.konu = konu;
        this.id = id;
    }
}
