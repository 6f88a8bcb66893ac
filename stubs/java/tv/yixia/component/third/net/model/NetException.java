package tv.yixia.component.third.net.model;

/**
 * Stand-in for the yixia network library's failure: an I/O error or a status that isn't 2xx.
 */
public class NetException extends Exception {

    public NetException(String message) {
        super(message);
    }
}
