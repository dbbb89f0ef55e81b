/*
 * Describes a token request: request type, partial validation flag, mobile number, device
 * identifiers and an address. The no-argument constructor starts with an empty Address. The copy
 * constructor copies each string field and duplicates the address into a new Address, so later
 * edits to the copy's address leave the source's untouched. Copying null yields an object whose
 * every field is null, including the address.
 */
package login;

public final class TokenRequest {
    public String reqType;
    public String partialValidation;
    public String mobileNumber;
    public String imei;
    public String uuid;
    public Address address;

    public TokenRequest() {
        this.address = new Address();
    }

    @Override
    public final String toString() {
        String reqType = "reqType:" + this.reqType + ", ";
        String val = "isPartialValidation:" + this.partialValidation + ", ";
        reqType += val;
        val = "mdn:" + this.mobileNumber + ", ";
        reqType += val;
        val = "imei:" + this.imei + ", ";
        reqType += val;
        // No separator follows the uuid, so the address text comes straight after it, e.g.
        // "uuid:u1house number:12, road:...".
        val = "uuid:" + this.uuid;
        reqType += val;
        Address addVal = this.address;
        // When the address is null, the literal text "null" is appended in its place.
        String del = "null";
        String addr = "";
        if (addVal != null) {
            val = this.address.toString();
            addr += val;
        } else
            addr += del;
        reqType += addr;
        return reqType;
    }

    public TokenRequest(TokenRequest obj) {
        // A null source leaves every field null, including address, unlike the no-argument
        // constructor, which allocates an empty Address.
        if (obj != null) {
            this.address = new Address();
            Address addObj = obj.address;
            this.reqType = obj.reqType;
            this.partialValidation = obj.partialValidation;
            this.mobileNumber = obj.mobileNumber;
            this.imei = obj.imei;
            this.uuid = obj.uuid;
            // A source with no address gives a copy whose address is also null, even though one
            // was allocated just above.
            if (addObj != null) {
                this.address.houseNumber = addObj.houseNumber;
                this.address.road = addObj.road;
                this.address.location = addObj.location;
                this.address.city = addObj.city;
                this.address.state = addObj.state;
                this.address.zip = addObj.zip;
                this.address.country = addObj.country;
            } else
                this.address = null;
        }
    }
}
