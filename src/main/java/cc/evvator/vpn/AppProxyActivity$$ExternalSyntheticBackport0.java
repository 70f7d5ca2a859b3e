/*
 * Declares an empty public final class with no members.
 */
package cc.evvator.vpn;

public final class AppProxyActivity$$ExternalSyntheticBackport0 {}
