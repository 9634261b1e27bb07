// Stand-in for the GDT Action (conversion) SDK (only what the project calls); records to standin.Switchboard.
package com.qq.gdt.action;

import android.content.Context;

import standin.Switchboard;

public final class GDTAction {
    private GDTAction() {
    }

    public static void setAnidEnable(boolean enable) {
    }

    public static void init(Context context, String accountId, String accountKey) {
        Switchboard.record("gdt", "action init " + accountId);
    }

    public static void start() {
    }

    public static void logAction(String action) {
        Switchboard.record("gdt", "action " + action);
    }
}
