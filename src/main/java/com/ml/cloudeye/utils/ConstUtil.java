package com.ml.cloudeye.utils;

public class ConstUtil {
    /** UDP port of the LAN device search. */
    public static final int SEARCH_PORT = 6000;
}
