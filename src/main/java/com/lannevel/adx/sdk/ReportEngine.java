package com.lannevel.adx.sdk;

import java.util.Map;

/**
 * The host's own sink for the SDK's report events.
 */
public interface ReportEngine {

    void onEvent(String eventName, Map<String, String> params);
}
