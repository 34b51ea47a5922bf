/*
 * Runs the market stub and Main as two child JVMs, Main pointed at the stub for all three servers
 * and answering y to its prompt, and reads Main's output until its first decision. The decision
 * must be a buy at the price of the last trades row handed out by then, all euros must have become
 * ETH, and the stub's output must show the posted stats; the @After hook kills both processes.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Runs Main in its own JVM against stubs/MarketStub.java up to its first decision, about 140 s.
 */
public class EndToEndTest {
    private Process stub;
    private Process main;

    @After
    public void stop() {
        if (main != null) main.destroyForcibly();
        if (stub != null) stub.destroyForcibly();
    }

    @Test(timeout = 240000)
    public void risingStartBuysWithAllEuros() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        int port;
        // Binding port 0 lets the system choose a free port; the socket is closed at once so the
        // stub can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File stubOutput = File.createTempFile("stub", ".out");
        stubOutput.deleteOnExit();
        stub = new ProcessBuilder(java, "stubs/MarketStub.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(stubOutput).start();
        // Polls every 200 ms and fails after 150 refused tries, about 30 s, if the stub never
        // listens.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException notYet) {
                assertTrue("stand-in did not start", i < 150);
                Thread.sleep(200);
            }
        }
        String url = "http://127.0.0.1:" + port;
        main = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dkraken.url=" + url,
                "-Dcryptocompare.url=" + url, "-Dstats.url=" + url, "Main").redirectErrorStream(true).start();
        main.getOutputStream().write("y\n".getBytes());
        main.getOutputStream().flush();

        BufferedReader out = new BufferedReader(new InputStreamReader(main.getInputStream()));
        String decision = null;
        String line;
        // Once a decision line is seen, the next line starting with Funds ends the loop, so line
        // then holds the balances checked below.
        while ((line = out.readLine()) != null) {
            if (line.contains(" NOW - PRICE: ") || line.startsWith("DO NOTHING")) {
                decision = line;
            } else if (decision != null && line.startsWith("Funds: ")) {
                break;
            }
        }
        // The stand-in hands out 3 rows a trades request: the first request and 7 ticks by then.
        List<String> rows = Files.readAllLines(Path.of("stubs", "trades.csv"));
        // The file's header sits at index 0 and the stub skips it, so index 24 is the last of the
        // 8 × 3 data rows handed out, the row the price feed answers with.
        double price = Double.parseDouble(rows.get(8 * 3).split(",")[0]);
        assertEquals("BUY NOW - PRICE: " + price, decision);
        assertTrue(line, line.contains("EUR : 0.0 ") && line.contains("ETH : " + 3000.0 / price + " "));
        String posts = Files.readString(stubOutput.toPath());
        assertTrue(posts, posts.contains("funds_start=EUR: 3000") && posts.contains("trades_buy=1"));
    }
}
