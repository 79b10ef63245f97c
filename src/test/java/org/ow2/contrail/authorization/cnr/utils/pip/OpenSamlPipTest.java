/*
 * Runs a round trip with OpenSamlPip: a query for "alice" must serialise to a SOAP envelope
 * carrying an AttributeQuery with that NameID. The stored "h" reply must convert to a Subject
 * element whose first attribute is the integer reputation 90, whose last attribute is the string
 * "trusted", and which holds three attributes in all.
 */
package org.ow2.contrail.authorization.cnr.utils.pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class OpenSamlPipTest {

    @Test
    public void queryAndResponse() throws Exception {
        OpenSamlPip pip = new OpenSamlPip();
        String soap = pip.formSOAPMessage(pip.formSAMLAttributeQuery("alice"));
        assertTrue(soap, soap.matches("(?s).*:Envelope.*:Body.*:AttributeQuery .*<saml2:NameID>alice</saml2:NameID>.*"));

        String xacml = pip.formXACMLResponseMessage(new String(Files.readAllBytes(Paths.get("pip_responses/vep-user-h.xml"))), "Subject");
        assertTrue(xacml, xacml.startsWith("<xacml-context:Subject>\n<xacml-context:Attribute\nAttributeId=\"urn:vep:user:reputation\"\n"
                + "DataType=\"http://www.w3.org/2001/XMLSchema#integer\"\nIssuer=\"vep-idp\">\n<xacml-context:AttributeValue>90</xacml-context:AttributeValue>\n"));
        assertTrue(xacml, xacml.endsWith("DataType=\"http://www.w3.org/2001/XMLSchema#string\"\nIssuer=\"vep-idp\">\n"
                + "<xacml-context:AttributeValue>trusted</xacml-context:AttributeValue>\n</xacml-context:Attribute>\n</xacml-context:Subject>"));
        // Splitting on the opening tag gives one more piece than there are tags, so three
        // attributes give four pieces.
        assertEquals(3, xacml.split("<xacml-context:Attribute\n").length - 1);

        // Empty input fails to parse, and the catch turns that into "".
        assertEquals("", pip.formXACMLResponseMessage("", "Subject"));
    }
}
