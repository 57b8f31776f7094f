package com.ml.cloudeye.smartconfig;

/**
 * The smart-function hub. In this version only its extra key is used: the smart-function
 * screens pass FROM_SOME to their sub-screens to say which function opened them (6 = e-bike).
 */
public class SmartConfigActivity {
    public static final String FROM_SOME = "from_some";
}
