/*
 * Keeps a running balance per currency name, which the trading loop debits and credits; reading or
 * updating a name never added with addFund throws NullPointerException on unboxing.
 */
import java.util.HashMap;
import java.util.Map;

public class Funds {

    Map<String,Double> funds;

    public Funds() {
        funds = new HashMap<>();
    }

    public void addFund(String name, double value) {
        funds.put(name,value);
    }

    public double getValue(String name) {
        return funds.get(name);
    }

    public void takeValue(String name, double value) {
        funds.put(name,funds.get(name) - value);
    }

    public void addValue(String name, double value) {
        funds.put(name, funds.get(name) + value);
    }

    /**
     * Entries follow HashMap iteration order, not the order the funds were added.
     */
    public String getFundsStringOutput() {
        String returnValue = "Funds: ";
        for(Map.Entry<String,Double> entry : funds.entrySet()) {
            returnValue += entry.getKey() + " : " + entry.getValue() + "  ";
        }
        return returnValue;
    }


}
