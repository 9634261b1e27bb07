// Stand-in for the obfuscated FileDownloader message station: one instance holding the receiver u107f gives it.
package com.liulishuo.filedownloader.message;

import com.liulishuo.filedownloader.ue0e;

public class u1e17_2 {
    private static final u1e17_2 INSTANCE = new u1e17_2();
    private volatile ue0e receiver;

    private u1e17_2() {
    }

    public static u1e17_2 യ() {
        return INSTANCE;
    }

    /** Sets the receiver of download messages. */
    public void യ(ue0e receiver) {
        this.receiver = receiver;
    }
}
