/*
 * A string constant, the app key code, readable without an instance.
 */
package com.jaldetor.milanbazar.Utility;

public class AppConstent {
    public static final String APPKeyCode = "milanbazar";
}
