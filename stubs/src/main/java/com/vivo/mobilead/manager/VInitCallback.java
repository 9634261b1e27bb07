// Stand-in for the vivo ad SDK (only what the project calls); answers from standin.Switchboard ("vv").
package com.vivo.mobilead.manager;

import com.vivo.mobilead.unified.base.VivoAdError;

public interface VInitCallback {
    void suceess();

    void failed(VivoAdError error);
}
