/*
 * Turns one JSON object from the server into a fixed tree of name strings, with one subtree for
 * each network and, inside each, one branch per key (nfd, sh, rd, fl and cn for TT; cn, sh, rd, fl
 * and efd for GDT). Construction runs top-down in a single pass: each constructor pulls its child
 * object through obj and hands it to that child's constructor. Because obj turns a missing or
 * non-object child into an empty JSONObject, every bean in the tree exists. Absent leaves read as
 * "" for names and 0 for counts.
 */
package com.lannevel.adx.sdk.entity;

import org.json.JSONObject;

/**
 * Field names, sent by the server, for reading TT and GDT ad details by reflection (config keys
 * "rfx" and "rfx2"). Each JSON key is the member's name. The TT side is read through public
 * fields, the GDT side through getters.
 */
public class RfxEntity {

    /**
     * Read with optBoolean, so a missing key gives false.
     */
    private final boolean sh;
    private final TtBean tt;
    private final GdtBean gdt;

    /**
     * json must not be null, or the first optBoolean call throws a NullPointerException. No other
     * read here can throw, because every one uses the opt forms, which fall back instead of
     * failing on a missing or mistyped key.
     */
    public RfxEntity(JSONObject json) {
        sh = json.optBoolean("sh");
        // The top-level sh flag and the tt.sh object below are separate keys at different depths;
        // reading one never touches the other.
        tt = new TtBean(obj(json, "tt"));
        gdt = new GdtBean(obj(json, "gdt"));
    }

    /**
     * This helper is shared by every nested constructor. For example, with {"tt":"x"} the tt value
     * is a string, so optJSONObject gives null and TtBean is built from {}. All of TtBean's names
     * then come out empty instead of failing.
     */
    static JSONObject obj(JSONObject json, String key) {
        JSONObject o = json.optJSONObject(key);
        return o == null ? new JSONObject() : o;
    }

    /** Whether the server-side field names are to be used. */
    public boolean isSh() {
        return sh;
    }

    /**
     * Never null: it is built in the constructor from obj's result, even when the key is missing.
     */
    public TtBean getTt() {
        return tt;
    }

    /**
     * Never null, for the same reason as getTt.
     */
    public GdtBean getGdt() {
        return gdt;
    }

    public static class TtBean {
        private final OjBean nfd;
        private final OjBean sh;
        private final OjBean rd;
        private final OjBean fl;
        private final CnBean cn;

        /**
         * Each of nfd, sh, rd and fl gets the same OjBean shape; only cn has its own content
         * layout.
         */
        TtBean(JSONObject json) {
            nfd = new OjBean(obj(json, "nfd"));
            sh = new OjBean(obj(json, "sh"));
            rd = new OjBean(obj(json, "rd"));
            fl = new OjBean(obj(json, "fl"));
            cn = new CnBean(obj(json, "cn"));
        }

        public OjBean getNfd() {
            return nfd;
        }

        public OjBean getSh() {
            return sh;
        }

        public OjBean getRd() {
            return rd;
        }

        public OjBean getFl() {
            return fl;
        }

        public CnBean getCn() {
            return cn;
        }

        /** A chain of up to three field names, each with how many superclass hops up it lies. */
        public static class OjBean {
            /**
             * The names are filled with optString, so an unused link is "" rather than null, and
             * an isEmpty check finds it without a null test. These fields are public and not
             * final, so a holder of the bean can overwrite them after construction.
             */
            public String oj;
            public String oj2;
            public String oj3;
            /**
             * A hop count without its _l key counts as 0 hops, meaning the name is looked up
             * without moving to a superclass.
             */
            public int oj_l;
            public int oj2_l;
            public int oj3_l;

            /**
             * A chain shorter than three leaves the tail links as "" with 0 hops; for example,
             * {"oj":"a","oj_l":1} gives oj "a" at one hop, and oj2 and oj3 empty.
             */
            OjBean(JSONObject json) {
                oj = json.optString("oj");
                oj2 = json.optString("oj2");
                oj3 = json.optString("oj3");
                oj_l = json.optInt("oj_l");
                oj2_l = json.optInt("oj2_l");
                oj3_l = json.optInt("oj3_l");
            }
        }

        /** Field names of a TT ad's content. */
        public static class CnBean {
            /**
             * te and dc are plain names. The other five members are sub-beans, each with its own
             * oj key plus further names.
             */
            public String te;
            public String dc;
            public VoBean vo;
            public InoBean ino;
            public IgoBean igo;
            public CioBean cio;
            public AoBean ao;

            /**
             * Each sub-object goes through obj, so vo, ino, igo, cio and ao are always non-null,
             * even when the server sends only te and dc.
             */
            CnBean(JSONObject json) {
                te = json.optString("te");
                dc = json.optString("dc");
                vo = new VoBean(obj(json, "vo"));
                ino = new InoBean(obj(json, "ino"));
                igo = new IgoBean(obj(json, "igo"));
                cio = new CioBean(obj(json, "cio"));
                ao = new AoBean(obj(json, "ao"));
            }

            /**
             * Unlike the other TT sub-beans, VoBean carries two oj names, oj and oj2, beside its
             * three other names vul, dul and dn.
             */
            public static class VoBean {
                public String oj;
                public String oj2;
                public String vul;
                public String dul;
                public String dn;

                VoBean(JSONObject json) {
                    oj = json.optString("oj");
                    oj2 = json.optString("oj2");
                    vul = json.optString("vul");
                    dul = json.optString("dul");
                    dn = json.optString("dn");
                }
            }

            /**
             * One oj name and one iul name; both are "" when the ino object is absent.
             */
            public static class InoBean {
                public String oj;
                public String iul;

                InoBean(JSONObject json) {
                    oj = json.optString("oj");
                    iul = json.optString("iul");
                }
            }

            /**
             * One oj name and one igl name, read the same way as InoBean.
             */
            public static class IgoBean {
                public String oj;
                public String igl;

                IgoBean(JSONObject json) {
                    oj = json.optString("oj");
                    igl = json.optString("igl");
                }
            }

            /**
             * One oj name plus av and ac; missing keys give "".
             */
            public static class CioBean {
                public String oj;
                public String av;
                public String ac;

                CioBean(JSONObject json) {
                    oj = json.optString("oj");
                    av = json.optString("av");
                    ac = json.optString("ac");
                }
            }

            /**
             * This has the same four keys as GDT's CnBean.AoBean, but as public fields instead of
             * getters. The two are distinct types despite the shared simple name.
             */
            public static class AoBean {
                public String oj;
                public String pe;
                public String ae;
                public String lk;

                AoBean(JSONObject json) {
                    oj = json.optString("oj");
                    pe = json.optString("pe");
                    ae = json.optString("ae");
                    lk = json.optString("lk");
                }
            }
        }
    }

    /**
     * Its CnBean is flat: twelve names plus an ao sub-bean. Each of sh, rd, fl and efd wraps
     * exactly one oj object, so a chain is reached as getSh().getOj().getL1().
     */
    public static class GdtBean {
        private final CnBean cn;
        private final ShBean sh;
        private final RdBean rd;
        private final FlBean fl;
        private final EfdBean efd;

        /**
         * The keys cn, sh, rd, fl and efd are read from the gdt object. As in TtBean, a missing
         * one yields a bean whose strings are all empty.
         */
        GdtBean(JSONObject json) {
            cn = new CnBean(obj(json, "cn"));
            sh = new ShBean(obj(json, "sh"));
            rd = new RdBean(obj(json, "rd"));
            fl = new FlBean(obj(json, "fl"));
            efd = new EfdBean(obj(json, "efd"));
        }

        public CnBean getCn() {
            return cn;
        }

        public ShBean getSh() {
            return sh;
        }

        public RdBean getRd() {
            return rd;
        }

        public FlBean getFl() {
            return fl;
        }

        public EfdBean getEfd() {
            return efd;
        }

        /** JSON keys of a GDT ad's content. */
        public static class CnBean {
            /**
             * Unlike TT's CnBean, the GDT content names sit directly here rather than in
             * per-object sub-beans; only ao is nested.
             */
            private final String te;
            private final String dc;
            private final String rae;
            private final String dul;
            private final String iwx;
            private final String wul;
            private final String ac;
            private final String igl;
            private final String ig;
            private final String vul;
            private final String dn;
            private final String ace;
            private final AoBean ao;

            /**
             * Each of the twelve names is "" when its key is missing.
             */
            CnBean(JSONObject json) {
                te = json.optString("te");
                dc = json.optString("dc");
                rae = json.optString("rae");
                dul = json.optString("dul");
                iwx = json.optString("iwx");
                wul = json.optString("wul");
                ac = json.optString("ac");
                igl = json.optString("igl");
                ig = json.optString("ig");
                vul = json.optString("vul");
                dn = json.optString("dn");
                ace = json.optString("ace");
                // ao is the only nested object in this bean, and obj keeps it non-null like every
                // other child.
                ao = new AoBean(obj(json, "ao"));
            }

            public String getTe() {
                return te;
            }

            public String getDc() {
                return dc;
            }

            public String getRae() {
                return rae;
            }

            public String getDul() {
                return dul;
            }

            public String getIwx() {
                return iwx;
            }

            public String getWul() {
                return wul;
            }

            public String getAc() {
                return ac;
            }

            public String getIgl() {
                return igl;
            }

            public String getIg() {
                return ig;
            }

            public String getVul() {
                return vul;
            }

            public String getDn() {
                return dn;
            }

            public String getAce() {
                return ace;
            }

            public AoBean getAo() {
                return ao;
            }

            /** JSON keys of the app object. */
            public static class AoBean {
                /**
                 * These are the same keys as TT's AoBean, read the same way, but they cannot
                 * change once built.
                 */
                private final String oj;
                private final String pe;
                private final String ae;
                private final String lk;

                AoBean(JSONObject json) {
                    oj = json.optString("oj");
                    pe = json.optString("pe");
                    ae = json.optString("ae");
                    lk = json.optString("lk");
                }

                public String getOj() {
                    return oj;
                }

                public String getPe() {
                    return pe;
                }

                public String getAe() {
                    return ae;
                }

                public String getLk() {
                    return lk;
                }
            }
        }

        /**
         * The chain sits one level down, under sh.oj, not directly in sh.
         */
        public static class ShBean {
            private final OjBean oj;

            ShBean(JSONObject json) {
                oj = new OjBean(obj(json, "oj"));
            }

            public OjBean getOj() {
                return oj;
            }

            /** Splash field chain. */
            public static class OjBean {
                /**
                 * Six links, l1 through l6, with no hop counts. A shorter chain from the server
                 * leaves the tail links as "".
                 */
                private final String l1, l2, l3, l4, l5, l6;

                OjBean(JSONObject json) {
                    l1 = json.optString("l1");
                    l2 = json.optString("l2");
                    l3 = json.optString("l3");
                    l4 = json.optString("l4");
                    l5 = json.optString("l5");
                    l6 = json.optString("l6");
                }

                public String getL1() {
                    return l1;
                }

                public String getL2() {
                    return l2;
                }

                public String getL3() {
                    return l3;
                }

                public String getL4() {
                    return l4;
                }

                public String getL5() {
                    return l5;
                }

                public String getL6() {
                    return l6;
                }
            }
        }

        /**
         * Like ShBean, this holds its chain under rd.oj.
         */
        public static class RdBean {
            private final OjBean oj;

            RdBean(JSONObject json) {
                oj = new OjBean(obj(json, "oj"));
            }

            public OjBean getOj() {
                return oj;
            }

            /** Reward video field chain, each name with its superclass hops. */
            public static class OjBean {
                private final String l1, l2, l3, l4;
                /**
                 * RdBean's chain is the only GDT chain with hop counts. Each lN_l pairs with lN
                 * and is 0 when absent; for example, {"l2":"b","l2_l":2} gives l2 "b" two hops up,
                 * while l1, l3 and l4 stay "" at 0.
                 */
                private final int l1_l, l2_l, l3_l, l4_l;

                OjBean(JSONObject json) {
                    l1 = json.optString("l1");
                    l2 = json.optString("l2");
                    l3 = json.optString("l3");
                    l4 = json.optString("l4");
                    l1_l = json.optInt("l1_l");
                    l2_l = json.optInt("l2_l");
                    l3_l = json.optInt("l3_l");
                    l4_l = json.optInt("l4_l");
                }

                public String getL1() {
                    return l1;
                }

                public String getL2() {
                    return l2;
                }

                public String getL3() {
                    return l3;
                }

                public String getL4() {
                    return l4;
                }

                public int getL1_l() {
                    return l1_l;
                }

                public int getL2_l() {
                    return l2_l;
                }

                public int getL3_l() {
                    return l3_l;
                }

                public int getL4_l() {
                    return l4_l;
                }
            }
        }

        /**
         * Like ShBean, this holds its chain under fl.oj.
         */
        public static class FlBean {
            private final OjBean oj;

            FlBean(JSONObject json) {
                oj = new OjBean(obj(json, "oj"));
            }

            public OjBean getOj() {
                return oj;
            }

            /** Interstitial field chain. */
            public static class OjBean {
                /**
                 * Seven links, the longest GDT chain, with no hop counts; the unsent tail links
                 * are "".
                 */
                private final String l1, l2, l3, l4, l5, l6, l7;

                OjBean(JSONObject json) {
                    l1 = json.optString("l1");
                    l2 = json.optString("l2");
                    l3 = json.optString("l3");
                    l4 = json.optString("l4");
                    l5 = json.optString("l5");
                    l6 = json.optString("l6");
                    l7 = json.optString("l7");
                }

                public String getL1() {
                    return l1;
                }

                public String getL2() {
                    return l2;
                }

                public String getL3() {
                    return l3;
                }

                public String getL4() {
                    return l4;
                }

                public String getL5() {
                    return l5;
                }

                public String getL6() {
                    return l6;
                }

                public String getL7() {
                    return l7;
                }
            }
        }

        /**
         * Like ShBean, this holds its chain under efd.oj.
         */
        public static class EfdBean {
            private final OjBean oj;

            EfdBean(JSONObject json) {
                oj = new OjBean(obj(json, "oj"));
            }

            public OjBean getOj() {
                return oj;
            }

            /** Express feed field chain. */
            public static class OjBean {
                /**
                 * Four links like RdBean's, but with no hop counts.
                 */
                private final String l1, l2, l3, l4;

                OjBean(JSONObject json) {
                    l1 = json.optString("l1");
                    l2 = json.optString("l2");
                    l3 = json.optString("l3");
                    l4 = json.optString("l4");
                }

                public String getL1() {
                    return l1;
                }

                public String getL2() {
                    return l2;
                }

                public String getL3() {
                    return l3;
                }

                public String getL4() {
                    return l4;
                }
            }
        }
    }
}
