/*
 * Serializable postal address made of seven public string fields, any of which may be null. The
 * no-argument constructor leaves every field null. toString labels each part, and a null part
 * prints as "null", e.g. "house number:null, road:null, ...".
 */
package login;

public final class Address implements java.io.Serializable {
    public String houseNumber;
    public String road;
    public String location;
    public String city;
    public String state;
    public String zip;
    public String country;

    /**
     * All parameters are strings, so passing them in the wrong order compiles silently.
     */
    public Address(String houseNumber, String road, String location, String city, String state, String zip, String country) {
        this.houseNumber = houseNumber;
        this.road = road;
        this.location = location;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.country = country;
    }

    public Address() {
    }

    @Override
    public final String toString() {
        return "house number:" + this.houseNumber + ", " + "road:" + this.road + ", " + "location:" + this.location + ", "
                + "city:" + this.city + ", " + "state:" + this.state + ", " + "zip:" + this.zip + ", " + "country:" + this.country;
    }
}
