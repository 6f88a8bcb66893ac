/*
 * Posts one stats event to the server's stats URL as a JSON body holding the event name and its
 * values map. Each call sends its own asynchronous request, and nothing waits on the outcome.
 */
package com.mimetec.app.deliver;

import java.util.HashMap;

import api.ApiUrls;
import tv.yixia.component.third.net.NetGo;
import tv.yixia.component.third.net.callback.StringCallback;
import tv.yixia.component.third.net.model.NetException;
import tv.yixia.component.third.net.model.NetResponse;
import video.yixia.tv.lab.logger.DebugLog;

/**
 * Sends stats events to the game's server.
 */
public class StatsReporter {

    private static final String TAG = "StatsReporter";

    public static void onEvent(String event, HashMap<String, String> values) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("event", event);
        params.put("values", values);
        NetGo.post(ApiUrls.STATS_URL).addObjectParams(params).tag(TAG)
                .submitType("application/json; charset=utf-8").enqueue(new StringCallback() {
                    // The answer body is ignored, so a sent event needs nothing back.
                    @Override
                    public void onSuccess(NetResponse<String> response) {
                    }

                    @Override
                    public void onFailure(NetException e) {
                        // A failed event is only logged as a warning with its name; it is neither
                        // retried nor queued.
                        DebugLog.w(TAG, event + " not sent: " + e.getMessage());
                    }
                });
    }
}
