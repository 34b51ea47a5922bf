/**
 * Plain order record; decide sets only its price and ordertype.
 */
public class Order {
    public String pair;
    public String type;
    public String ordertype;
    public Double price;
    public Double volume;
    public String leverage = "none";
}
