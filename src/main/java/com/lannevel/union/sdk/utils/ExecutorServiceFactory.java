package com.lannevel.union.sdk.utils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's thread pools. Shared pools are keyed by their size; slot pools belong to one slot id,
 * so a slow waterfall of one slot does not hold up the others.
 */
public class ExecutorServiceFactory {

    private static final Map<Integer, ExecutorService> sharedPools = new ConcurrentHashMap<>();

    private static final Map<String, ExecutorService> slotPools = new ConcurrentHashMap<>();

    /** The shared pool with nThreads threads. */
    public static ExecutorService getThreadPool(int nThreads) {
        int size = Math.max(1, nThreads);
        return live(sharedPools, size, "union_pool_" + size, size);
    }

    /**
     * The slot's own pool. It grows with the work given to it, because a waterfall round submits
     * as many tasks as it runs in parallel.
     */
    public static ExecutorService getThreadPool(long slotId) {
        return live(slotPools, String.valueOf(slotId), "union_slot_" + slotId, 0);
    }

    /** The slot's pool with nThreads threads, e.g. 1 for a serial waterfall step. */
    public static ExecutorService getThreadPool(long slotId, int nThreads) {
        int size = Math.max(1, nThreads);
        return live(slotPools, slotId + "_" + size, "union_slot_" + slotId + "_" + size, size);
    }

    /** Makes sure each slot in slotIds has a running pool before a preload round. */
    public static void createThreadPool(List<Long> slotIds) {
        if (slotIds == null) {
            return;
        }
        for (Long slotId : slotIds) {
            if (slotId != null) {
                getThreadPool(slotId.longValue());
            }
        }
    }

    /** size 0 means a pool that grows as needed. A pool that was shut down is replaced. */
    private static <K> ExecutorService live(Map<K, ExecutorService> pools, K key, String name, int size) {
        synchronized (pools) {
            ExecutorService pool = pools.get(key);
            if (pool == null || pool.isShutdown()) {
                NamedThreadFactory factory = new NamedThreadFactory(name);
                pool = size > 0 ? Executors.newFixedThreadPool(size, factory) : Executors.newCachedThreadPool(factory);
                pools.put(key, pool);
            }
            return pool;
        }
    }
}
