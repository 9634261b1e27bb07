// Stand-in for the bytedance ads-convert SDK (only what the project calls; its names kept as the project spells them).
package com.bytedance.ads.convert.ud2f;

import com.bytedance.ads.convert.u1b89.u1b89_2;

/** The init settings. The stand-in sends no conversions, so it keeps none of them. */
public class ud2f_2 {
    public void യ(boolean value) {
    }

    public void യ(u1b89_2 oaidSupplier) {
    }

    public void ᮉ(boolean value) {
    }

    public void ḗ(boolean value) {
    }
}
