package com.ml.cloudeye.model;

import java.util.List;

/**
 * Body of a face-record search by list type (BinaryData Type 3 on the device page frmFaceCompare).
 */
public class FaceByTypeParam {

    public static class DataBean {
        /** 0 all lists, 1 white list, 2 black list. */
        private int SearchType;
        /** Channels to search, 1-based. */
        private List<Integer> Channels;
        /** yyyy-MM-dd HH:mm:ss */
        private String BeginDateTime;
        private String EndDateTime;

        public void setSearchType(int searchType) {
            SearchType = searchType;
        }

        public void setChannels(List<Integer> channels) {
            Channels = channels;
        }

        public void setBeginDateTime(String beginDateTime) {
            BeginDateTime = beginDateTime;
        }

        public void setEndDateTime(String endDateTime) {
            EndDateTime = endDateTime;
        }
    }
}
