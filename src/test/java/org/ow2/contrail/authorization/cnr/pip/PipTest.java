/*
 * Tests Pip through the Axis2 ServiceContext it is initialised with. Before each test, a fresh
 * MessageContext bound to sc is made the current one and pip.init(sc) runs, so assertions can read
 * what Pip stored in sc. The tests feed Pip stored identity-provider replies, either served over a
 * local HTTP server or placed in sc, and match the XACML text it returns with regular expressions.
 */
package org.ow2.contrail.authorization.cnr.pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.ServiceContext;
import org.junit.Before;
import org.junit.Test;
import org.ow2.contrail.authorization.cnr.utils.TestUtils;
import org.ow2.contrail.authorization.cnr.utils.pip.XacmlSamlPipUtils;

import com.sun.net.httpserver.HttpServer;

public class PipTest {

    private final Pip pip = new Pip();
    private final ServiceContext sc = new ServiceContext();

    @Before
    public void init() throws Exception {
        // Each test gets its own current MessageContext pointing at the same sc that init
        // receives.
        MessageContext mc = new MessageContext();
        mc.setServiceContext(sc);
        MessageContext.setCurrentMessageContext(mc);
        pip.init(sc);
    }

    /**
     * Paths are resolved against the working directory: "h" reads pip_responses/vep-user-h.xml,
     * and a missing file throws.
     */
    private static byte[] stored(String user) throws Exception {
        return Files.readAllBytes(Paths.get("pip_responses/vep-user-" + user + ".xml"));
    }

    @Test
    public void initSetsServiceContext() {
        // These values are what init puts in sc without any other setup.
        assertEquals("http://localhost:9090/idp", sc.getProperty("identity_provider_url"));
        assertTrue(sc.getProperty("opensamlutils") instanceof XacmlSamlPipUtils);
        assertEquals("vepuser_response_H", sc.getProperty("response"));
    }

    @Test
    public void attrQueryAsksIdentityProvider() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below so the test does not
        // need port 9090.
        HttpServer idp = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        byte[] answer = stored("h");
        // Every request path gets the stored "h" reply, whatever the request body says.
        idp.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        idp.start();
        sc.setProperty("identity_provider_url", "http://localhost:" + idp.getAddress().getPort() + "/");
        try {
            String attr = pip.attrQuery("vep-user-h", "vm-1");
            // With a resource, Subject attributes (90, trusted) must come before a Resource
            // element holding num-vm and num-vm-running; with an empty resource only the Subject
            // element is expected.
            assertTrue(attr, attr.matches("(?s)<xacml-context:Subject>\n.*>90<.*>trusted<.*</xacml-context:Subject><xacml-context:Resource>\n.*num-vm\".*num-vm-running\".*</xacml-context:Resource>"));
            attr = pip.attrQuery("vep-user-h", "");
            assertTrue(attr, attr.matches("(?s)<xacml-context:Subject>\n.*>trusted<.*</xacml-context:Subject>"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            idp.stop(0);
        }
    }

    @Test
    public void reputationSelectsStoredResponse() throws Exception {
        sc.setProperty("vepuser_response_H", new String(stored("h")));
        sc.setProperty("vepuser_response_L", new String(stored("l")));
        // VEPTEST is static and shared by every test, so it is reset in finally.
        TestUtils.VEPTEST = true;
        try {
            assertEquals("done", pip.reputation("low"));
            String attr = pip.attrQuery("vep-user-l", "");
            assertTrue(attr, attr.matches("(?s).*>10<.*</xacml-context:Subject><xacml-context:Resource>\n.*num-vm-running\".*"));
            assertEquals("done", pip.reputation("high"));
            // An unknown level gives "error", and the check after it expects the "high" reply to
            // still be used.
            assertEquals("error", pip.reputation("medium"));
            assertTrue(pip.attrQuery("vep-user-h", "").contains(">90<"));
        } finally {
            TestUtils.VEPTEST = false;
        }
    }
}
