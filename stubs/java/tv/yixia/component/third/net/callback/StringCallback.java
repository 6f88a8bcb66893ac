package tv.yixia.component.third.net.callback;

import tv.yixia.component.third.net.model.NetException;
import tv.yixia.component.third.net.model.NetResponse;

/**
 * Stand-in for the yixia network library's callback. Both methods are called on the main thread.
 */
public abstract class StringCallback {

    public abstract void onSuccess(NetResponse<String> response);

    public abstract void onFailure(NetException e);
}
