package com.lannevel.adx.sdk.base;

/**
 * Host-settable layout flags for express ads.
 */
public final class AdConstant {

    /** When true, express ads are requested at full width (-1) instead of the slot's width. */
    public static boolean isAdFullWidth = false;

    /** When true, express ads are requested with automatic height (-2) instead of the slot's height. */
    public static boolean isAdAutoHeight = false;

    private AdConstant() {
    }
}
