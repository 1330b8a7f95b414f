/*
 * Holds a backend call's outcome code and error text. The constructor leaves the profile and VPN
 * host null.
 */
package com.melrorel.vpn.model;

public class BackendResult {
  public static final int CODE_OK = 0;
  public static final int CODE_ERROR = 1;
  public String error;
  public int code;

  public Profile user;
  public String vpnHost;

  public BackendResult(int code, String error) {
    this.code = code;
    this.error = error;
    this.user = null;
    this.vpnHost = null;
  }
}
