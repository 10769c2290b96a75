/*
 * Declares an empty public class with no fields or methods.
 */
package com.dalrolio.rs.fragments;

public class Cordinate {

}
