/*
 * Turns one public-trades response into Trade objects plus per-side counts and totals, which the
 * trading loop feeds into its regressions each tick. The JSON constructor parses and tallies in
 * one pass. The no-argument constructor with calculateNumberAndVolume rebuilds the tallies for a
 * time-filtered subset. Both volume totals sum each trade's volume, row index 1.
 */
import java.util.ArrayList;

import org.json.JSONArray;

public class TradeHistory {
    public ArrayList<Trade> trades = new ArrayList<>();
    public int numberOfBuyTrades = 0;
    public int numberOfSellTrades = 0;
    public double volumeOfBuyTrades = 0;
    public double volumeOfSellTrades = 0;
    public int timeframesec = 0;
    public long sinceid = 0;

    public TradeHistory(JSONArray array, long sinceid) {
        // An empty batch leaves every count, timeframesec and sinceid at zero, so a quiet interval
        // still adds zero totals to the regressions.
        if (array.length() < 1) {
            return;
        }
        double price = 0;
        double volume = 0;
        int timestamp = 0;
        String buyorsell = "";
        String marketorlimit = "";
        // Each row is read as price, volume, time, side and order kind; a side other than "b" or
        // "s" is stored but not counted.
        for (int i = 0; i < array.length(); i++) {
            price = array.getJSONArray(i).getDouble(0);
            volume = array.getJSONArray(i).getDouble(1);
            timestamp = array.getJSONArray(i).getInt(2);
            buyorsell = array.getJSONArray(i).getString(3);
            marketorlimit = array.getJSONArray(i).getString(4);
            trades.add(new Trade(price, volume, timestamp, buyorsell, marketorlimit));
            if (buyorsell.equals("b")) {
                numberOfBuyTrades++;
                volumeOfBuyTrades += volume;
            } else if (buyorsell.equals("s")) {
                numberOfSellTrades++;
                volumeOfSellTrades += volume;
            }
        }
        this.sinceid = sinceid;
        // Assumes rows are in time order; a first time of 100 and a last of 118 give 18.
        timeframesec = array.getJSONArray(array.length() - 1).getInt(2) - array.getJSONArray(0).getInt(2);               //last - first
    }

    public TradeHistory() {
    }

    public TradeHistory getNumberAndVolumeOfTradesInPastSec(int timeframe) {
        // Keeps trades strictly newer than now minus timeframe: at now 1000 with timeframe 60,
        // time 941 stays and 940 is dropped. Sells are counted as well as buys.
        int currenttimestamp = (int) (System.currentTimeMillis() / 1000L);
        TradeHistory returnHistory = new TradeHistory();
        for (Trade trade : trades) {
            if (trade.time > currenttimestamp - timeframe) {
                returnHistory.trades.add(trade);
            }
        }
        returnHistory.calculateNumberAndVolume();
        return returnHistory;
    }

    public void calculateNumberAndVolume() {
        // Adds onto the current counters, so call it once, on a history whose counters are still
        // zero.
        for (Trade trade : trades) {
            if (trade.buyorsell.equals("b")) {
                numberOfBuyTrades++;
                volumeOfBuyTrades += trade.volume;
            } else if (trade.buyorsell.equals("s")) {
                numberOfSellTrades++;
                volumeOfSellTrades += trade.volume;
            }
        }
        if (!trades.isEmpty()) {
            timeframesec = trades.get(trades.size()-1).time - trades.get(0).time;
        }
    }

}
