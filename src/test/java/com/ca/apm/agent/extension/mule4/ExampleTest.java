/*
 * Runs the example program with a method, an inbound URL, a header list and a backend URL while
 * capturing standard output. It checks that the printout shows the agent module, the
 * container-only strategy for the agent package, the correlation header, the frontend with its
 * attributes and one response for the called backend.
 */
package com.ca.apm.agent.extension.mule4;

import com.ca.apm.agent.extension.mule4.example.AgentExample;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertTrue;

public class ExampleTest {

    @Test
    public void exampleCarriesTheRequestGivenOnItsCommandLine() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured and later decoded as UTF-8, and System.out is restored in finally
        // even if main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            AgentExample.main(new String[] { "POST", "http://localhost:8081/shop/cart", "client_id:c-9;CorID:feed,txn-7",
                    "http://stock.local:9090/items" });
        } finally {
            System.setOut(console);
        }
        String output = printed.toString("UTF-8");
        assertTrue(output, output.contains("  wily.agent "));
        assertTrue(output, output.contains("com.wily.introscope.agent -> ContainerOnlyLookupStrategy"));
        // The CorID header is expected back lower-cased as corid, with its comma-separated value
        // kept as one entry.
        assertTrue(output, output.contains("corid: [feed,txn-7]"));
        assertTrue(output, output.contains("Frontends|Apps|example-app|URLs|/shop/cart {"));
        assertTrue(output, output.contains("Client ID=c-9"));
        assertTrue(output, output.contains("HTTP Method=POST"));
        assertTrue(output, output.contains("Mule|Flow|example-app|Called Service|WebService at http_//stock.local_9090/items:Responses Per Interval = 1"));
    }
}
