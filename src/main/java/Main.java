/*
 * Runs a paper-trading loop for ETH against EUR. After a "y" at the prompt it seeds 3000 EUR, then
 * every 20 seconds polls Kraken's public trades and CryptoCompare's EUR price, adding both to
 * linear regressions whose x value is the tick counter. calculateTrend_2 turns the slopes and the
 * interval's buy and sell totals into points on buyindicator. Every sixth tick decide reads that
 * score and doOrder swaps the whole balance at the current price, after which the score and the
 * regressions are reset. All state lives in static fields shared by these methods.
 */
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.util.ArrayList;
import java.util.Scanner;

import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main {
    /**
     * Regressions with an intercept; their points are cleared after each decision, so the slopes
     * describe only the current window.
     */
    static SimpleRegression srbuyvolume = new SimpleRegression(true);
    static SimpleRegression srsellvolume = new SimpleRegression(true);
    static SimpleRegression srprice = new SimpleRegression(true);
    static ArrayList<Double> list = new ArrayList<Double>();
    static OrderHistory orders = new OrderHistory();
    public static Funds funds = new Funds();
    /**
     * Replaced by each successful analyzeVolume; it stays null until the first one succeeds.
     */
    public static TradeHistory trades;
    public static double buyvslope = 0;
    public static double sellvslope = 0;
    public static double priceslope = 0;
    /**
     * One score per tick is summed here by calculateTrend_2; decide buys above 6 and considers
     * selling at -6 or below, and main then resets it to 0.
     */
    public static int buyindicator = 0;
    public static double currentPrice = 0;         //current price of eth in eur
    /**
     * Tick number, used as the x value of every regression point and to pick decision ticks.
     */
    static int counter = 0;
    public static int counterbuys = 0;
    public static int countersells = 0;
    public static int counterneutrals = 0;

    public static void main(String[] args) throws InterruptedException {

        System.out.println("Starting DekaBot...");
        Scanner in = new Scanner(System.in);
        System.out.println("Start simulation? (y/n)");
        String s = in.next();
        // Trade id cursor: each poll asks for trades after it and stores the last value the
        // response returns.
        long sinceid = 0;
        // Any answer other than exactly "y" ends the program without trading.
        if (s.equals("y")) {
            //Get current id
            try {
                HttpResponse<JsonNode> jsonResponse = Unirest.post(System.getProperty("kraken.url", "https://api.kraken.com") + "/0/public/Trades")
                        .header("accept", "application/json")
                        .queryString("pair", "ETHEUR")
                        .asJson();
                // Trades in this first response are discarded, so later polls see only trades made
                // after startup.
                sinceid = jsonResponse.getBody().getObject().getJSONObject("result").getLong("last");
            } catch (UnirestException | JSONException ue) {
                System.out.println("Could not establish connection.");
                return;
            }
            System.out.println("Starting simulation... initializing Funds...");
            // Both balances must exist before trading, because Funds throws on names it does not
            // hold.
            funds.addFund("ETH", 0.0);
            funds.addFund("EUR", 3000.0);

            try {
                sendStats();
            } catch (UnirestException ue) {
                System.out.println("Could not send stats - just continue");
            }


            System.out.println(funds.getFundsStringOutput());
            while (true) {
                Thread.sleep(20000);                                    //20 second intervals
                // The advanced cursor must be stored back, or the next poll fetches the same
                // trades again.
                sinceid = analyzeVolume(sinceid);                   //also updates the volume and price slopes
                analyzePrice();
                System.out.println("Trend: " + calculateTrend_2() + " // Price: " + currentPrice);
                // Decisions fall at counter 6, 12, 18 and so on, so the first window scores 7
                // ticks (counter 0 to 6) and each later window scores 6 ticks, about two minutes.
                if (counter%6 == 0 && counter !=0) {            //every 2 minutes
                    Order order = decide();
                    // A neutral decision leaves ordertype null, so nothing is traded.
                    if(order.ordertype != null) {
                        doOrder(order);
                    }
                    buyindicator = 0;
                    System.out.println("Funds: " + funds.getFundsStringOutput());
                    // After clearing, a slope is NaN until two new points exist, and
                    // calculateTrend_2 scores a NaN price slope as neutral.
                    srbuyvolume.clear();
                    srsellvolume.clear();
                    srprice.clear();
                }
                counter++;
                System.out.println("-------" + counter + "-------");
            }
        }
    }

    /**
     * Trades a whole balance at currentPrice; for example 3000 EUR at 2000 EUR per ETH becomes 1.5
     * ETH and 0 EUR. The order is recorded only when the source balance is above zero, and stats
     * are sent after every call, traded or not.
     */
    private static void doOrder(Order order) {
        if (order.ordertype.equals("buy")) {
            if(Double.compare(funds.getValue("EUR"),0) > 0) {
                //buy. full throttle.
                orders.addOrder(order);
                //buy eth, assume upcoming price.
                funds.addValue("ETH", funds.getValue("EUR") / currentPrice);
                // Subtracting the whole EUR balance from itself leaves exactly 0.0.
                funds.takeValue("EUR", funds.getValue("EUR"));
                counterbuys++;
            } else {
                System.out.println("Would like to buy but conditions not met (out of funds)");
            }
        } else if (order.ordertype.equals("sell")) {
            if(Double.compare(funds.getValue("ETH"),0) > 0) {
                //sell. full throttle.
                orders.addOrder(order);                                     //record order
                //sell eth, assume upcoming price.
                funds.addValue("EUR", funds.getValue("ETH") * currentPrice);
                funds.takeValue("ETH", funds.getValue("ETH"));
                countersells++;
            } else {
                System.out.println("Would like to sell but conditions not met (out of funds)");
            }
        } else {
            System.out.println("ERROR: Order not recoginized: " + order.type);
        }
        try {
            sendStats();
        } catch (UnirestException ue) {
            System.out.println("Error sending stats - just continue...");
        }
    }

    /**
     * Both callers log and ignore a failure here; funds_start is fixed text that matches the 3000
     * EUR seeded in main.
     */
    private static void sendStats() throws UnirestException {
        Unirest.post(System.getProperty("stats.url", "https://www.stats-host.example") + "/api/v1/deka/updatestats/")
                .header("accept", "application/json")
                .queryString("app_id", "YOUR_APP_ID")
                .field("funds_start", "EUR: 3000")
                .field("funds_current",funds.getFundsStringOutput())
                .field("trades_buy",counterbuys)
                .field("trades_sell",countersells)
                .field("trades_neutral", counterneutrals)
                .asJson();
    }

    /**
     * Above 6 gives a buy; -5 to 6 leaves ordertype null and counts a neutral; -6 or below gives a
     * sell unless the last order's price lies from 98.5% to 99.5% of the current price.
     */
    private static Order decide() {                     //buyindicator, lastorder, thresholds in globals
        Order newOrder = new Order();
        newOrder.price = currentPrice;
        if (buyindicator > 6) {                         //trend is good
            System.out.println("BUY NOW - PRICE: " + currentPrice);
            newOrder.ordertype = "buy";
        } else if (buyindicator > -6) {
            System.out.println("DO NOTHING - NEUTRAL: " + currentPrice);
            counterneutrals++;
        } else {                                    //trend is bad
            // The null check skips the comparison while no order has been recorded yet.
            if(orders.getLastOrder() != null && Double.compare(orders.getLastOrder().price,currentPrice*0.985) >= 0
                    && Double.compare(orders.getLastOrder().price,currentPrice*0.995) <= 0) {
                System.out.println("Would like to sell but percentage not reached");
            } else {
                System.out.println("SELL NOW - PRICE: " + currentPrice);
                newOrder.ordertype = "sell";
            }
        }
        return newOrder;
    }

    /**
     * On a failed request currentPrice keeps the previous tick's value and no point is added to
     * srprice.
     */
    private static void analyzePrice() {                    //currentPrice in globals
        try {
            HttpResponse<JsonNode> jsonResponse = Unirest.post(System.getProperty("cryptocompare.url", "https://min-api.cryptocompare.com") + "/data/price?fsym=ETH&tsyms=BTC,USD,EUR")
                    .header("accept", "application/json")
                    .queryString("fsyn", "ETH")
                    .field("tsyms", "BTC,USD,EUR")
                    .asJson();
            currentPrice = jsonResponse.getBody().getObject().getDouble("EUR");
            srprice.addData(counter, currentPrice);
            System.out.printf("Current price slope: %.3f \n", srprice.getSlope());
        } catch (UnirestException | JSONException ue) {
            System.out.println("Exception was thrown - just continue and ignore");
        }
    }


    /**
     * Gives +3 or +2 when the buy-volume and price slopes are both positive, and -3 or -2 when the
     * sell-volume slope is positive and the price slope negative. Weaker slope agreements give +1
     * or -1; the first matching branch wins.
     */
    private static String calculateTrend() {                //adjusts buyindicator
        if(Double.compare(buyvslope,0) > 0 && Double.compare(priceslope,0) > 0) {
            if(Double.compare(trades.volumeOfBuyTrades,trades.volumeOfSellTrades) > 0) {
                buyindicator += 3;
                return "strong buy";
            } else {
                buyindicator += 2;
                return "normal buy";
            }
        } else if(Double.compare(sellvslope, 0) > 0 && Double.compare(priceslope,0) < 0) {
            if(Double.compare(trades.volumeOfBuyTrades,trades.volumeOfSellTrades) < 0) {
                buyindicator -= 3;
                return "strong sell";
            } else {
                buyindicator -= 2;
                return "normal sell";
            }
        } else if(Double.compare(buyvslope,sellvslope) > 0 && Double.compare(priceslope,0) > 0) {
            buyindicator++;
            return "weak buy";
        } else if(Double.compare(buyvslope,sellvslope) < 0 && Double.compare(priceslope,0) < 0) {
            buyindicator--;
            return "weak sell";
        } else {
            return "neutral";
        }
    }

    /**
     * The price slope picks the side: above 0.1 adds at least 1, below 0 subtracts at least 1, and
     * 0 to 0.1 scores nothing. For example, slope 0.3 with buy total above sell total, buy slope 2
     * and sell slope -1 gives +5; the same with sell slope 0.5 gives +3. A NaN slope, as after a
     * reset, scores nothing too.
     */
    private static String calculateTrend_2() {                //adjusts buyindicator
        if(priceslope > 0.1) {
            if(Double.compare(trades.volumeOfBuyTrades,trades.volumeOfSellTrades) > 0 && Double.compare(buyvslope,0) > 0
                    && Double.compare(sellvslope,0) < 0) {
                buyindicator += 5;
                return "strong buy";
            } else if(Double.compare(trades.volumeOfBuyTrades,trades.volumeOfSellTrades) > 0 && Double.compare(buyvslope,0) > 0) {
                buyindicator += 3;
                return "normal buy";
            } else {
                buyindicator += 1;
                return "weak buy";
            }
        } else if(Double.compare(priceslope, 0) < 0) {
            if(Double.compare(trades.volumeOfBuyTrades,trades.volumeOfSellTrades) < 0  && Double.compare(buyvslope,0) < 0
                    && Double.compare(sellvslope,0) > 0) {
                buyindicator -= 5;
                return "strong sell";
            } else if(Double.compare(trades.volumeOfBuyTrades,trades.volumeOfSellTrades) < 0 && Double.compare(sellvslope,0) > 0) {
                buyindicator -= 3;
                return "normal sell";
            } else {
                buyindicator -= 1;
                return "weak sell";
            }
        } else {
            return "neutral";
        }
    }


    //returns current sinceid
    private static long analyzeVolume(long sinceid) {                   //changes srbuy sellvolume, globals
        // On failure the old cursor is returned, and trades and the slopes keep their previous
        // values.
        try {
            HttpResponse<JsonNode> jsonResponse = Unirest.post(System.getProperty("kraken.url", "https://api.kraken.com") + "/0/public/Trades")
                    .header("accept", "application/json")
                    .queryString("pair", "ETHEUR")
                    .field("since", sinceid)
                    .asJson();


            JSONArray array = jsonResponse.getBody().getObject().getJSONObject("result").getJSONArray("XETHZEUR");
            sinceid = jsonResponse.getBody().getObject().getJSONObject("result").getLong("last");
            trades = new TradeHistory(array, sinceid);

            System.out.print("Number of buy trades: " + trades.numberOfBuyTrades);
            System.out.printf(" - Volume of buy trades: %.3f \n", trades.volumeOfBuyTrades);
            System.out.print("Number of sell trades: " + trades.numberOfSellTrades);
            System.out.printf(" - Volume of sell trades: %.3f \n", trades.volumeOfSellTrades);
            System.out.println("Timeframe in sec: " + trades.timeframesec);

            srbuyvolume.addData(counter, trades.volumeOfBuyTrades);
            System.out.printf("buy volume slope: %.3f //", srbuyvolume.getSlope());
            srsellvolume.addData(counter, trades.volumeOfSellTrades);
            System.out.printf("sell volume slope: %.3f \n", srsellvolume.getSlope());
            // Copied before analyzePrice adds this tick's price, so it reflects price points only
            // up to the previous tick.
            priceslope = srprice.getSlope();
            buyvslope = srbuyvolume.getSlope();
            sellvslope = srsellvolume.getSlope();
        } catch (UnirestException | JSONException ue) {
            System.out.println("Exception thrown. Just continoue..");
        }
        return sinceid;
    }

    //returns percentage of change from first to second
    private static int calculatePercentage(Double first, Double second) {
        // For first 95 and second 100, (1 - 0.95) * 100 is about 5.0, giving 5; first 105 gives
        // -5, reported as 5 after truncation toward zero.
        Double d = (1-first/second)*100;
        return Math.abs(d.intValue());
    }

    //changes buyindicator, globals
    private static void analyzeAverage(String shortname) throws UnirestException {
        HttpResponse<JsonNode> jsonResponse = Unirest.get(System.getProperty("cryptocompare.url", "https://min-api.cryptocompare.com") + "/data/histominute")
                .queryString("fsym", shortname)
                .queryString("tsym", "EUR")
                .queryString("limit", "10")
                .queryString("aggregate", "1")
                .queryString("e", "Kraken")
                .asJson();
        JSONArray dataArray = jsonResponse.getBody().getObject().getJSONArray("Data");
        // The sum starts from the first close, so the loop begins at index 1; an empty Data array
        // makes this call throw.
        double priceAvg = dataArray.getJSONObject(0).getDouble("close");
        int numRising = 0;
        int numFalling = 0;
        for (int i = 1; i < dataArray.length(); i++) {
            JSONObject obj = dataArray.getJSONObject(i);
            priceAvg += obj.getDouble("close");
        }
        // Integer division of the TimeTo to TimeFrom span by 60, so a 600-second span prints 10.
        int minutes = (jsonResponse.getBody().getObject().getInt("TimeTo") - jsonResponse.getBody().getObject().getInt("TimeFrom")) / 60;
        priceAvg /= dataArray.length();
        System.out.printf("Latest price: " + currentPrice + ", calculated AVG from last " + minutes + " minutes: %.2f\u20AC ", priceAvg);
        if(Double.compare(currentPrice,priceAvg) > 0) {         //current price is higher than avg - lower the indicator
            buyindicator--;
        } else {
            // A price equal to the average also raises the score.
            buyindicator++;
        }
    }

}
