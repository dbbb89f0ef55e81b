/*
 * Holds the string values read from one characteristic element of an entitlement XML document: one
 * field per recognized parm name, plus the element's type attribute. Every field starts null and
 * stays null unless its setter is called. Values are stored exactly as given, with no checks.
 * toString prints every field but masks the token.
 */
package carrier.entitlement;

public final class Characteristic {
    private String addrStatus;
    private String appId;
    private String entitlementStatus;
    private String messageForIncompatible;
    private String name;
    private String provStatus;
    private String serviceFlowUrl;
    private String serviceFlowUserData;
    private String tcStatus;
    private String token;
    /**
     * CarrierXmlParser sets this only for characteristics of type TOKEN.
     */
    private String tokenValidity;
    /**
     * The characteristic's type attribute. During parsing it decides whether a validity parm goes
     * into versionValidity or tokenValidity.
     */
    private String type;
    private String version;
    /**
     * CarrierXmlParser sets this only for characteristics of type VERS.
     */
    private String versionValidity;

    /**
     * Each getter returns the stored value as it is, or null if its setter was never called.
     */
    public final String getAddrStatus() {
        return this.addrStatus;
    }

    public final String getEntitlementStatus() {
        return this.entitlementStatus;
    }

    public final String getProvStatus() {
        return this.provStatus;
    }

    public final String getServiceFlowUrl() {
        return this.serviceFlowUrl;
    }

    public final String getServiceFlowUserData() {
        return this.serviceFlowUserData;
    }

    public final String getTcStatus() {
        return this.tcStatus;
    }

    public final String getToken() {
        return this.token;
    }

    public final String getTokenValidity() {
        return this.tokenValidity;
    }

    public final String getType() {
        return this.type;
    }

    public final String getVersion() {
        return this.version;
    }

    public final String getVersionValidity() {
        return this.versionValidity;
    }

    public final void setAddrStatus(String str) {
        this.addrStatus = str;
    }

    public final void setAppId(String str) {
        this.appId = str;
    }

    public final void setEntitlementStatus(String str) {
        this.entitlementStatus = str;
    }

    public final void setMessageForIncompatible(String str) {
        this.messageForIncompatible = str;
    }

    public final void setName(String str) {
        this.name = str;
    }

    public final void setProvStatus(String str) {
        this.provStatus = str;
    }

    public final void setServiceFlowUrl(String str) {
        this.serviceFlowUrl = str;
    }

    public final void setServiceFlowUserData(String str) {
        this.serviceFlowUserData = str;
    }

    public final void setTcStatus(String str) {
        this.tcStatus = str;
    }

    public final void setToken(String str) {
        this.token = str;
    }

    public final void setTokenValidity(String str) {
        this.tokenValidity = str;
    }

    public final void setType(String str) {
        this.type = str;
    }

    public final void setVersion(String str) {
        this.version = str;
    }

    public final void setVersionValidity(String str) {
        this.versionValidity = str;
    }

    @Override
    public final String toString() {
        // The token text never appears in this output. A non-null token prints as <hidden> and a
        // null one as null, while every other field is printed as stored.
        return "type: " + this.type + ", version: " + this.version + ", versionValidity: " + this.versionValidity + ", token: " + (this.token != null ? "<hidden>" : null) + ", tokenValidity:" + this.tokenValidity + ", appId: " + this.appId + ", name: " + this.name + ", entitlementStatus: " + this.entitlementStatus + ", messageForIncompatible: " + this.messageForIncompatible + ", addrStatus: " + this.addrStatus + ", tcStatus: " + this.tcStatus + ", provStatus: " + this.provStatus + ", serviceFlowURL: " + this.serviceFlowUrl + ", serviceFlowUserData: " + this.serviceFlowUserData;
    }
}
