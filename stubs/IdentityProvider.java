// Stand-in for the identity provider that Pip queries, not the real server: it answers a SOAP SAML 2.0
// AttributeQuery with the attributes of its subject in stubs/users.properties.
// Run from the repo's root: java stubs/IdentityProvider.java (http://localhost:9090/idp, as pipconfig.properties names)

import java.io.FileReader;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

/**
 * Parses each posted SOAP body with namespaces, takes the first NameID of the first AttributeQuery
 * as the subject, and echoes the query ID as InResponseTo; an entry u1=role=admin,user;team=a
 * gives two Attributes, role with two values. An unknown subject still gets status Success but no
 * Assertion, and a request it cannot parse gives HTTP 500.
 */
public class IdentityProvider {

    public static void main(String[] args) throws Exception {
        Properties users = new Properties();
        users.load(new FileReader("stubs/users.properties"));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 9090), 0);
        server.createContext("/idp", exchange -> {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
                Element query = (Element) request.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:protocol", "AttributeQuery").item(0);
                String subject = query.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "NameID").item(0).getTextContent();
                String now = Instant.now().toString();
                String assertion = "";
                if (users.getProperty(subject) != null) {
                    String statement = "";
                    for (String attribute : users.getProperty(subject).split(";")) {
                        String[] nameValues = attribute.split("=", 2);
                        statement += "<saml:Attribute Name=\"" + nameValues[0] + "\">";
                        for (String value : nameValues[1].split(",")) {
                            statement += "<saml:AttributeValue>" + value + "</saml:AttributeValue>";
                        }
                        statement += "</saml:Attribute>";
                    }
                    assertion = "<saml:Assertion ID=\"_" + UUID.randomUUID() + "\" IssueInstant=\"" + now + "\" Version=\"2.0\">"
                            + "<saml:Issuer>stub-idp</saml:Issuer><saml:Subject><saml:NameID>" + subject + "</saml:NameID></saml:Subject>"
                            + "<saml:AttributeStatement>" + statement + "</saml:AttributeStatement></saml:Assertion>";
                }
                byte[] answer = ("<soap11:Envelope xmlns:soap11=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap11:Body>"
                        + "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                        + " ID=\"_" + UUID.randomUUID() + "\" InResponseTo=\"" + query.getAttribute("ID") + "\" IssueInstant=\"" + now + "\" Version=\"2.0\">"
                        + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                        + assertion + "</samlp:Response></soap11:Body></soap11:Envelope>").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("[IdP stand-in]: listening on http://localhost:9090/idp");
    }
}
