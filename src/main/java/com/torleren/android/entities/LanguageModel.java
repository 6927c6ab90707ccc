/*
 * Pairs a locale code with a display name; toString returns dil, so list widgets show that name.
 */
package com.torleren.android.entities;

public class LanguageModel
{
    public LanguageModel(){}

    public LanguageModel(String locale, String dil){
        this.locale = locale;
        this.dil= dil;
    }
    public String locale;
    public String dil;


    public String toString() {
        return dil;
    }
}
