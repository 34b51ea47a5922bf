/*
 * Checks how TradeHistory reads exchange rows of price, volume, time, side and kind, and how it
 * picks out the trades of the last seconds.
 */
import static org.junit.Assert.*;

import org.json.JSONArray;
import org.junit.Test;

public class TradeHistoryTest {

    @Test
    public void parsesRowsPerSide() {
        JSONArray rows = new JSONArray("[[\"2000.0\",\"0.5\",100,\"b\",\"m\"],[\"2010.0\",\"1.5\",105,\"b\",\"l\"],"
                + "[\"1990.0\",\"2.0\",110,\"s\",\"l\"],[\"1995.0\",\"7.0\",118,\"x\",\"m\"]]");
        // Buy volume is 0.5 + 1.5 = 2.0 and sell volume 2.0; the row with side x stays in the
        // trade list but counts on neither side, and the span is 118 - 100 = 18 s.
        TradeHistory history = new TradeHistory(rows, 42);
        assertEquals(4, history.trades.size());
        assertEquals(2, history.numberOfBuyTrades);
        assertEquals(1, history.numberOfSellTrades);
        assertEquals(2.0, history.volumeOfBuyTrades, 1e-9);
        assertEquals(2.0, history.volumeOfSellTrades, 1e-9);
        assertEquals(18, history.timeframesec);
        assertEquals(42, history.sinceid);

        // An empty array yields 0 for the cursor instead of the 42 passed in.
        TradeHistory empty = new TradeHistory(new JSONArray(), 42);
        assertEquals(0, empty.numberOfBuyTrades + empty.numberOfSellTrades + empty.timeframesec);
        assertEquals(0, empty.sinceid);
    }

    @Test
    public void pastSecondsKeepsOnlyStrictlyNewerTrades() {
        int now = (int) (System.currentTimeMillis() / 1000L);
        TradeHistory history = new TradeHistory();
        history.trades.add(new Trade(2000, 9.0, now - 60, "b", "m"));
        history.trades.add(new Trade(2000, 0.5, now - 50, "b", "m"));
        history.trades.add(new Trade(2000, 1.5, now - 40, "s", "l"));
        history.trades.add(new Trade(2000, 0.25, now - 30, "b", "l"));
        // Only trades newer than now - 60 are kept, so the one at exactly now - 60 drops out; buy
        // volume is 0.5 + 0.25 and the span 50 - 30 = 20 s.
        TradeHistory recent = history.getNumberAndVolumeOfTradesInPastSec(60);
        assertEquals(3, recent.trades.size());
        assertEquals(2, recent.numberOfBuyTrades);
        assertEquals(0.75, recent.volumeOfBuyTrades, 1e-9);
        assertEquals(1, recent.numberOfSellTrades);
        assertEquals(1.5, recent.volumeOfSellTrades, 1e-9);
        assertEquals(20, recent.timeframesec);
    }
}
