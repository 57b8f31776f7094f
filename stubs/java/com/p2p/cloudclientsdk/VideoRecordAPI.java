/*
 * Stand-in for the P2P SDK's recording module: only the start-up call the app makes.
 */
package com.p2p.cloudclientsdk;

public class VideoRecordAPI {
    public static int Init(String root, String dir) {
        return 0;
    }
}
