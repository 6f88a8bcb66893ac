package tv.yixia.component.third.net.model;

/**
 * Stand-in for the yixia network library's response: the body of a 2xx answer.
 */
public class NetResponse<T> {

    private final T body;

    public NetResponse(T body) {
        this.body = body;
    }

    public T getBody() {
        return body;
    }
}
