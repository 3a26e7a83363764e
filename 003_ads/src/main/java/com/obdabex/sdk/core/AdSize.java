package com.obdabex.sdk.core;

/** The sizes an AdView comes in. */
public enum AdSize {
    /** The full-screen ad of a splash screen. */
    Initial
}
