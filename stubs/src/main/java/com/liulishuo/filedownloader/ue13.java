// Stand-in for the obfuscated FileDownloader internal whose nested task type u107f runs.
package com.liulishuo.filedownloader;

public interface ue13 {

    /** A task the launcher pool starts by calling ᣐ(). */
    interface u1b89_2 {
        void ᣐ();
    }
}
