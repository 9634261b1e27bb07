package com.lannevel.union.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class UnionAdSlotTest {

    @Test
    public void cloneIsIndependentOfTheOriginal() throws Exception {
        UnionAdSlot slot = new UnionAdSlot.Builder().setSlotId(2000).setAdCount(1).setExpressViewSize(300, 200).build();
        slot.setUnitId("tt-rw-2000-1");
        slot.setCpm("60");

        UnionAdSlot copy = slot.clone();
        copy.setUnitId("gdt-rw-2000-1");
        copy.setCpm("50");
        copy.setAdCount(3);
        copy.setSlotId(3000);

        assertNotSame(slot, copy);
        assertEquals(2000, slot.getSlotId());
        assertEquals("tt-rw-2000-1", slot.getUnitId());
        assertEquals("60", slot.getCpm());
        assertEquals(1, slot.getAdCount());
        assertEquals(300f, copy.getExpressViewWidth(), 0f);
        assertEquals(200f, copy.getExpressViewHeight(), 0f);
    }
}
