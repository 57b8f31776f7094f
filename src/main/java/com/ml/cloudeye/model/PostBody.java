package com.ml.cloudeye.model;

/**
 * The body of a device page write (Type 1): the new Wi-Fi station settings of page
 * frmSwitchSTAPara, with Dev and Ch the device and channel it is meant for.
 */
public class PostBody {
    private int Dev;
    private int Ch;
    private int Type;
    private DataBean Data;

    public void setDev(int dev) {
        Dev = dev;
    }

    public void setCh(int ch) {
        Ch = ch;
    }

    public void setType(int type) {
        Type = type;
    }

    public void setData(DataBean data) {
        Data = data;
    }

    public static class DataBean {
        private ModifyApBean ModifyAp;

        public void setModifyAp(ModifyApBean modifyAp) {
            ModifyAp = modifyAp;
        }

        public static class ModifyApBean {
            private STACfgBean STACfg;
            private IpAddrCfgBean IpAddrCfg;

            public void setSTACfg(STACfgBean STACfg) {
                this.STACfg = STACfg;
            }

            public void setIpAddrCfg(IpAddrCfgBean ipAddrCfg) {
                IpAddrCfg = ipAddrCfg;
            }

            /** The network to join: SSID, key, MAC and auth type (0 open, 6 WPA/WEP). */
            public static class STACfgBean {
                private String Ssid;
                private String Psk;
                private String Mac;
                private int AuthType;

                public void setSsid(String ssid) {
                    Ssid = ssid;
                }

                public void setPsk(String psk) {
                    Psk = psk;
                }

                public void setMac(String mac) {
                    Mac = mac;
                }

                public void setAuthType(int authType) {
                    AuthType = authType;
                }
            }

            /** Dhcp 1: the device takes its address from the network. */
            public static class IpAddrCfgBean {
                private int Dhcp;

                public void setDhcp(int dhcp) {
                    Dhcp = dhcp;
                }
            }
        }
    }
}
