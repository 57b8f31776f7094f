package com.ml.cloudeye.utils;

import com.ml.cloudeye.presenter.MainActivityPersenter;

/**
 * Helpers of the main screen.
 */
public class MainActivity2Utils {

    /** The tiles per side of a split mode (the inverse of the presenter's initSplitScreenNum). */
    public static int enumSpliScreenToRanksInt(MainActivityPersenter.SpliScreen spliScreen) {
        switch (spliScreen) {
            case ONE_SCREEN:
                return 1;
            case NINE_SCREEN:
                return 3;
            case SIXTEEN_SCREEN:
                return 4;
            default:
                return 2;
        }
    }
}
