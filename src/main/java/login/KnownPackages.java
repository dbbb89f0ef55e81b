/*
 * Fixed lists of Android package names in three groups, telephony, single sign-on and login
 * client, with four, four and two entries.
 */
package login;

public final class KnownPackages {
    public static final String[] telephonyPackages = {"com.verizon.hardware.telephony.lte", "com.verizon.hardware.telephony.ehrpd", "com.op12.telephony.lte", "com.op12.telephony.ehrpd"};
    public static final String[] ssoPackages = {"com.motricity.verizon.ssodownloadable", "com.motricity.verizon.ssoengine", "com.verizon.mips.services", "com.verizon.loginengine.unbranded"};
    public static final String[] loginClientPackages = {"com.verizon.loginclient", "com.verizon.services.loginclient"};
}
