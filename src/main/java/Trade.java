/**
 * One executed trade: price, volume, time in whole seconds, plus the side code and order-kind code
 * read from a trades row.
 */
public class Trade {
    public double price;
    public double volume;
    public int time;
    public String buyorsell;
    public String marketorlimit;

    public Trade(double price, double volume, int time, String buyorsell, String marketorlimit) {
        this.price = price;
        this.volume = volume;
        this.time = time;
        this.buyorsell = buyorsell;
        this.marketorlimit = marketorlimit;
    }
}
