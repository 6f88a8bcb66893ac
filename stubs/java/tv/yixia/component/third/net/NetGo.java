package tv.yixia.component.third.net;

import tv.yixia.component.third.net.request.PostRequest;

/**
 * Stand-in for the yixia network library, which no registry serves: only the members the app calls.
 */
public class NetGo {

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }
}
