package com.ml.cloudeye.model;

/**
 * A network of a Wi-Fi scan as the list shows it: its SSID and its signal level (0-4).
 */
public class IP4Wifi {
    private String name;
    private int score;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
