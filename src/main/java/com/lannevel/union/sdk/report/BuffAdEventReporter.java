package com.lannevel.union.sdk.report;

import com.lannevel.union.sdk.UnionAdSlot;

/**
 * Slot event reporter that OppoAdapter uses when the request params have isBuff set.
 */
public class BuffAdEventReporter {

    public static void reportSlotEvent(long slotId, String source, int code, String text) {

    }

    public static void reportAdSlotEvent(UnionAdSlot adSlot, String source, int code, String text) {

    }
}
