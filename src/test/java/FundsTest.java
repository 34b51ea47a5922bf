/*
 * Checks that balances add and subtract, the printed format with its two trailing spaces, and that
 * adding to a currency never registered with addFund throws NullPointerException.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FundsTest {

    @Test
    public void balancesMoveAndPrint() {
        Funds funds = new Funds();
        funds.addFund("EUR", 3000.0);
        funds.addValue("EUR", 500.0);
        funds.takeValue("EUR", 1000.0);
        assertEquals(2500.0, funds.getValue("EUR"), 0);
        assertEquals("Funds: EUR : 2500.0  ", funds.getFundsStringOutput());
    }

    @Test(expected = NullPointerException.class)
    public void nameNeverAddedThrows() {
        new Funds().addValue("ETH", 1.0);
    }
}
