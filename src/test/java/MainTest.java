/*
 * Drives Main through its static state: each test starts from reset fields with System.out
 * captured, and private methods are invoked by reflection through call. All three server URLs
 * point at a closed port so network calls fail, except where a test starts its own HTTP server.
 * The tests cover the start prompt, failed polls, trend scoring, decision thresholds and orders
 * that swap whole balances.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainTest {
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeClass
    public static void pointServersAtClosedPort() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        for (String name : new String[] {"kraken.url", "cryptocompare.url", "stats.url"}) {
            System.setProperty(name, "http://127.0.0.1:" + port);
        }
    }

    @Before
    public void reset() {
        Main.srbuyvolume = new SimpleRegression(true);
        Main.srsellvolume = new SimpleRegression(true);
        Main.srprice = new SimpleRegression(true);
        Main.orders = new OrderHistory();
        Main.funds = new Funds();
        Main.trades = null;
        Main.buyvslope = Main.sellvslope = Main.priceslope = Main.currentPrice = 0;
        Main.buyindicator = Main.counter = Main.counterbuys = Main.countersells = Main.counterneutrals = 0;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restore() {
        System.setOut(stdout);
    }

    /**
     * Matches on the name only and invokes the first declared method found with a null receiver,
     * so it serves static methods; setAccessible opens private ones.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method method : Main.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private String start(String answer) throws Exception {
        System.setIn(new ByteArrayInputStream(answer.getBytes()));
        Main.main(new String[0]);
        return out.toString();
    }

    @Test
    public void answerOtherThanYEndsWithoutTrading() throws Exception {
        String printed = start("n\n");
        assertTrue(printed.contains("Start simulation? (y/n)"));
        assertFalse(printed.contains("Starting simulation"));
    }

    @Test
    public void unreachableTradesFeedEndsTheStart() throws Exception {
        String printed = start("y\n");
        assertTrue(printed.contains("Could not establish connection."));
        assertFalse(printed.contains("Starting simulation"));
    }

    @Test
    public void failedPollsKeepCursorAndPrice() throws Exception {
        // With every server refused, analyzeVolume hands back the given cursor 42 and analyzePrice
        // leaves the price at 2000 with no regression points and no trade history.
        Main.currentPrice = 2000;
        assertEquals(42L, call("analyzeVolume", 42L));
        call("analyzePrice");
        assertEquals(2000, Main.currentPrice, 0);
        assertEquals(0, Main.srprice.getN());
        assertNull(Main.trades);

        // An error reply, such as a rate limit, carries no result and no price.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"error\":[\"EAPI:Rate limit exceeded\"]}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("kraken.url", url);
        System.setProperty("cryptocompare.url", url);
        try {
            assertEquals(42L, call("analyzeVolume", 42L));
            call("analyzePrice");
            assertEquals(2000, Main.currentPrice, 0);
            assertTrue(start("y\n").contains("Could not establish connection."));
        } finally {
            server.stop(0);
            // Points the URLs at a new closed port so later tests keep failing their network
            // calls.
            pointServersAtClosedPort();
        }
    }

    @Test
    public void trendScoresFollowThePriceSlope() throws Exception {
        Main.trades = new TradeHistory();
        Main.trades.volumeOfBuyTrades = 2;
        Main.trades.volumeOfSellTrades = 1;
        // Columns are price slope, buy-volume slope, sell-volume slope, expected label and
        // expected score; the score is reset before each case, buy volume 2 exceeds sell volume 1,
        // and a price slope of 0.05 or NaN gives neutral.
        Object[][] cases = {
            {0.3, 2.0, -1.0, "strong buy", 5}, {0.3, 2.0, 0.5, "normal buy", 3}, {0.3, -2.0, 0.5, "weak buy", 1},
            {0.05, 2.0, -1.0, "neutral", 0}, {Double.NaN, 2.0, -1.0, "neutral", 0},
            {-0.3, -2.0, 1.0, "weak sell", -1},
        };
        for (Object[] c : cases) {
            Main.buyindicator = 0;
            Main.priceslope = (Double) c[0];
            Main.buyvslope = (Double) c[1];
            Main.sellvslope = (Double) c[2];
            assertEquals(c[3], call("calculateTrend_2"));
            assertEquals(c[4], Main.buyindicator);
        }
        // Buy volume 0.5 now trails sell volume 1 with the price slope still at -0.3 from the last
        // case; the score is not reset between the next two calls, so their scores add up to -8.
        Main.trades.volumeOfBuyTrades = 0.5;
        Main.buyindicator = 0;
        Main.buyvslope = -2;
        assertEquals("strong sell", call("calculateTrend_2"));
        Main.buyvslope = 2;
        assertEquals("normal sell", call("calculateTrend_2"));
        assertEquals(-8, Main.buyindicator);
    }

    @Test
    public void decideThresholds() throws Exception {
        Main.currentPrice = 2000;
        // With no earlier order, 7 gives a buy and -6 a sell while 6 and -5 give neither, so the
        // cut-offs lie between 6 and 7 and between -5 and -6; the two neutral answers bring
        // counterneutrals to 2.
        int[] indicators = {7, 6, -5, -6};
        String[] types = {"buy", null, null, "sell"};
        for (int i = 0; i < indicators.length; i++) {
            Main.buyindicator = indicators[i];
            Order order = (Order) call("decide");
            assertEquals(types[i], order.ordertype);
            assertEquals(2000, order.price, 0);
        }
        assertEquals(2, Main.counterneutrals);

        // The score stays at -6 from the loop; selling at 2000 after buying at 1980 is a gain of
        // about 1.01 % and is refused, while after 1900 the gain of about 5.3 % lets the sell
        // through.
        Order last = new Order();
        last.price = 1980.0;
        Main.orders.addOrder(last);
        assertNull(((Order) call("decide")).ordertype);
        assertTrue(out.toString().contains("Would like to sell but percentage not reached"));
        last.price = 1900.0;
        assertEquals("sell", ((Order) call("decide")).ordertype);
    }

    @Test
    public void ordersSwapWholeBalances() throws Exception {
        Main.funds.addFund("ETH", 0.0);
        Main.funds.addFund("EUR", 3000.0);
        Main.currentPrice = 2000;
        Main.buyindicator = 7;
        Order buy = (Order) call("decide");
        // Buying at 2000 turns 3000 EUR into 1.5 ETH; the stats post fails against the closed port
        // but the order still stands.
        call("doOrder", buy);
        assertEquals(1.5, Main.funds.getValue("ETH"), 1e-9);
        assertEquals(0.0, Main.funds.getValue("EUR"), 0);
        assertSame(buy, Main.orders.getLastOrder());
        assertTrue(out.toString().contains("Error sending stats - just continue..."));

        // A second buy with no euros left is refused and leaves the last order and the buy count
        // as they were.
        call("doOrder", call("decide"));
        assertTrue(out.toString().contains("Would like to buy but conditions not met (out of funds)"));
        assertSame(buy, Main.orders.getLastOrder());
        assertEquals(1, Main.counterbuys);

        // Selling 1.5 ETH at 2500 gives 3750 EUR.
        Main.currentPrice = 2500;
        Main.buyindicator = -6;
        Order sell = (Order) call("decide");
        call("doOrder", sell);
        assertEquals(3750, Main.funds.getValue("EUR"), 1e-9);
        assertEquals(0.0, Main.funds.getValue("ETH"), 0);
        assertSame(sell, Main.orders.getLastOrder());
        assertEquals(1, Main.countersells);
    }
}
