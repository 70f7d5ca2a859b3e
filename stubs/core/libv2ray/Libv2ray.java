/*
 * Stand-in for libv2ray, the gomobile binding of the Xray proxy core, which no registry serves.
 * The controller it makes parses the config, serves its SOCKS inbounds and connects each request
 * straight to its target, as a VPN exit would. The tun inbound and the outbounds are not
 * processed.
 */
package libv2ray;

public final class Libv2ray {
    private Libv2ray() {}

    public static void initCoreEnv(String assetPath, String key) {
        // The real core reads its geo files from assetPath; this stand-in routes nothing by them.
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
