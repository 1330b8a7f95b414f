/*
 * Subscription profile read with Gson. The state arrives as numeric strings "0" to "13" and maps
 * to NotificationType. valid_until is compared with the current time in seconds. Static helpers
 * turn a state into a display label or an active flag.
 */
package com.melrorel.vpn.model;

import com.google.gson.annotations.SerializedName;

public class Profile {
  public String name;
  public long valid_until;
  public String purchase_token;
  public String sku;
  public NotificationType state;
  public enum NotificationType {
    /**
     * Serialized names match the ordinals, so getStateLabel can index by ordinal.
     */
    @SerializedName("0") SUBSCRIPTION_NONE,
    @SerializedName("1") SUBSCRIPTION_RECOVERED,
    @SerializedName("2") SUBSCRIPTION_RENEWED,
    @SerializedName("3") SUBSCRIPTION_CANCELED,
    @SerializedName("4") SUBSCRIPTION_PURCHASED,
    @SerializedName("5") SUBSCRIPTION_ON_HOLD,
    @SerializedName("6") SUBSCRIPTION_IN_GRACE_PERIOD,
    @SerializedName("7") SUBSCRIPTION_RESTARTED,
    @SerializedName("8") SUBSCRIPTION_PRICE_CHANGE_CONFIRMED,
    @SerializedName("9") SUBSCRIPTION_DEFERRED,
    @SerializedName("10") SUBSCRIPTION_PAUSED,
    @SerializedName("11") SUBSCRIPTION_PAUSE_SCHEDULE_CHANGED,
    @SerializedName("12") SUBSCRIPTION_REVOKED,
    @SerializedName("13") SUBSCRIPTION_EXPIRED,
  }

  public static String getStateLabel(NotificationType state) {
    // Indexed by ordinal, so the order must follow the enum. For example, SUBSCRIPTION_ON_HOLD has
    // ordinal 5, which gives "On hold".
    final String[] stateLabels = new String[] { "None", "Active", "Active", "Cancelled", "Active", "On hold", "In grace", "Active", "Active", "Active", "Paused", "Active", "Revoked", "Expired" };
    return stateLabels[state.ordinal()];
  }

  public static boolean isActiveState(NotificationType state) {
    // Cancelled and in-grace states count as active. NONE, ON_HOLD, PAUSED, REVOKED and EXPIRED
    // return false.
    switch (state) {
      case SUBSCRIPTION_RESTARTED:
      case SUBSCRIPTION_PURCHASED:
      case SUBSCRIPTION_PRICE_CHANGE_CONFIRMED:
      case SUBSCRIPTION_RECOVERED:
      case SUBSCRIPTION_DEFERRED:
      case SUBSCRIPTION_CANCELED:
      case SUBSCRIPTION_RENEWED:
      case SUBSCRIPTION_IN_GRACE_PERIOD:
      case SUBSCRIPTION_PAUSE_SCHEDULE_CHANGED:
        return true;
    }
    return false;
  }

  public boolean isExpired() {
    // Both values are epoch seconds, and equality counts as expired. For example, with valid_until
    // 1000 and a clock of 1000500 ms, 1000 <= 1000 gives true.
    return this.valid_until <= System.currentTimeMillis() / 1000;
  }
}
