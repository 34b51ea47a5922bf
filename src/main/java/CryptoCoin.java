/**
 * Holds a coin's short name and price; a null price argument fails on unboxing.
 */
public class CryptoCoin {
    public String shortname;
    public double price;
    public double change5Min;

    public CryptoCoin(String shortname, Double price) {
        this.shortname = shortname;
        this.price = price;
    }
}
