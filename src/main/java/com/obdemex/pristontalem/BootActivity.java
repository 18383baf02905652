/*
 * Static and public, so any class can read or assign it without an instance.
 */
package com.obdemex.pristontalem;

/**
 * Holds the version of the boot resources that clientJsonCommand type 1 reports to the game.
 * Nothing in this code sets it.
 */
public class BootActivity {
    public static String bootResourcesVersion = "";
}
