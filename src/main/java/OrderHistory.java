/*
 * Keeps every order the trading loop has traded, in the order they were made; getLastOrder gives
 * the newest one, or null while none has been recorded.
 */
import java.util.ArrayList;

public class OrderHistory {
    public ArrayList<Order> orders = new ArrayList<>();

    public void addOrder(Order order) {
        orders.add(order);
    }

    public Order getLastOrder() {
        if (orders.isEmpty()) {
            return null;
        }
        return orders.get(orders.size()-1);
    }
}
