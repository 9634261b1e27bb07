/*
 * Checks RetryTaskStorage on the Robolectric application context, with no server started. The
 * first test saves four tasks and expects one entry per non-empty llsid, with the replaced entry
 * carrying the newest fields, including a long creative id and the image URL list. The second test
 * saves three tasks, passes cleanupTasks one result per status, and expects only the timed-out
 * task to be removed. It then empties the store through removeTaskInfo and deleteTaskInfo.
 */
package com.lannevel.union.sdk.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lannevel.union.sdk.UnionRetryTaskInfo;
import com.lannevel.union.sdk.feed.RetryTaskResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Retry tasks are kept one per llsid across reads, and only timed-out ones are cleaned up. */
@RunWith(RobolectricTestRunner.class)
public class RetryTaskStorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every task gets the same convert type, creative id and image list, so the tests can tell
     * them apart only by llsid, platform and product.
     */
    private static UnionRetryTaskInfo task(String llsid, String platform, String product) {
        UnionRetryTaskInfo info = new UnionRetryTaskInfo();
        info.setLlsid(llsid);
        info.setPlatform(platform);
        info.setProductName(product);
        info.setConvertType(180);
        // Larger than Integer.MAX_VALUE, so reading it back unchanged shows the id is stored as a
        // long.
        info.setCreativeId(9_000_000_001L);
        info.setImageUrlArray(Arrays.asList("https://img/1", "https://img/2"));
        return info;
    }

    /**
     * Pairs a saved task with a conversion status for cleanupTasks.
     */
    private static RetryTaskResult result(UnionRetryTaskInfo info, int status) {
        RetryTaskResult result = new RetryTaskResult();
        result.setTaskInfo(info);
        result.setConversionStatus(status);
        return result;
    }

    @Test
    public void aTaskIsStoredOncePerLlsidWithItsFields() {
        RetryTaskStorage.saveTaskInfo(context, task("1", "kuaishou", "first"));
        RetryTaskStorage.saveTaskInfo(context, task("2", "other", "second"));
        // Same llsid as the first save, so it replaces that entry rather than adding one.
        RetryTaskStorage.saveTaskInfo(context, task("1", "kuaishou", "first again"));
        // An empty llsid is not kept, which is why only two tasks are read back.
        RetryTaskStorage.saveTaskInfo(context, task("", "kuaishou", "no llsid"));

        List<UnionRetryTaskInfo> all = RetryTaskStorage.getAllTaskInfo(context);
        assertEquals(2, all.size());
        // The entry for llsid 1 is at index 0 and holds the second save's product.
        assertEquals("first again", all.get(0).getProductName());
        assertEquals(180, all.get(0).getConvertType());
        assertEquals(9_000_000_001L, all.get(0).getCreativeId());
        assertEquals(Arrays.asList("https://img/1", "https://img/2"), all.get(0).getImageUrlArray());
        // Only llsid 1 is on kuaishou, because llsid 2 is on "other" and the empty-llsid task was
        // not kept.
        assertEquals(1, RetryTaskStorage.getTaskInfoByPlatform(context, "kuaishou").size());
    }

    @Test
    public void onlyTimedOutTasksAreCleanedUp() {
        UnionRetryTaskInfo open = task("1", "kuaishou", "open");
        UnionRetryTaskInfo converted = task("2", "kuaishou", "converted");
        UnionRetryTaskInfo timedOut = task("3", "kuaishou", "timed out");
        for (UnionRetryTaskInfo info : Arrays.asList(open, converted, timedOut)) {
            RetryTaskStorage.saveTaskInfo(context, info);
        }

        // Only the STATUS_CLICK_WITH_OUT_TIME result should drop its task; a click with or without
        // a conversion keeps it.
        RetryTaskStorage.cleanupTasks(context, Arrays.asList(result(open, UnionRetryTask.STATUS_CLICK_WITHOUT_CONVERT),
                result(converted, UnionRetryTask.STATUS_CLICK_WITH_CONVERT),
                result(timedOut, UnionRetryTask.STATUS_CLICK_WITH_OUT_TIME)));
        assertEquals(2, RetryTaskStorage.getAllTaskInfo(context).size());

        // removeTaskInfo takes the task object and deleteTaskInfo takes an llsid; between them
        // they remove both tasks left after cleanup.
        RetryTaskStorage.removeTaskInfo(context, converted);
        RetryTaskStorage.deleteTaskInfo(context, "1");
        assertEquals(0, RetryTaskStorage.getAllTaskInfo(context).size());
    }
}
