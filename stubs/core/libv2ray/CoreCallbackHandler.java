/*
 * Stand-in for the callback interface of the Xray core binding (libv2ray); see Libv2ray.
 */
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String detail);
}
