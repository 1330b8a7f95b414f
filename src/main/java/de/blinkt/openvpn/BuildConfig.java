package de.blinkt.openvpn;

/**
 * The build's constants. This build defines no developer payload, so no obfuscated account id is
 * sent with a purchase.
 */
public final class BuildConfig {
  public static final String DEVELOPER_PAYLOAD = null;
}
