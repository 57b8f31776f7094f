/*
 * Fields are named exactly as the JSON keys; subclasses such as Responsev24TranControl add their
 * payload fields beside Header, so every reply shares one header layout.
 */
package com.ml.cloudeye.model;

/**
 * Envelope of every device reply: {"Header":{"SeqNo":..,"Result":..,"Cmd":..}, ...}.
 */
public class Responsev2Param {
    private HeaderBean Header;

    public HeaderBean getHeader() {
        return Header;
    }

    public static class HeaderBean {
        private int SeqNo;
        private int Result;
        private int Cmd;

        public int getSeqNo() {
            return SeqNo;
        }

        public int getResult() {
            return Result;
        }

        public int getCmd() {
            return Cmd;
        }
    }
}
