/*
 * Declares an empty public class with no fields or methods.
 */
package com.torleren.android.entities;

public class Response {

}
