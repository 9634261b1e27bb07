// Stand-in for the bytedance ads-convert SDK (only what the project calls; its names kept as the project spells them).
package com.bytedance.ads.convert.u1b89;

/** Supplies the OAID. */
public interface u1b89_2 {
    String യ();
}
