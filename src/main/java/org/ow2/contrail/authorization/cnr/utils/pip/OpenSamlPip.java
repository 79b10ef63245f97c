/*
 * Builds SAML 2.0 attribute queries wrapped in SOAP 1.1 envelopes, and turns an identity
 * provider's SOAP reply back into XACML attribute markup. The constructor bootstraps OpenSAML's
 * static Configuration, and the build helper, marshaller, unmarshaller and parser pool all read
 * that configuration. A caller passes the Object from formSAMLAttributeQuery to formSOAPMessage,
 * sends the resulting string, and then passes the reply and a XACML category name to
 * formXACMLResponseMessage. Exceptions inside the marshalling and parsing try blocks are printed
 * and become an empty string.
 */
package org.ow2.contrail.authorization.cnr.utils.pip;

import java.io.StringReader;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeQuery;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Subject;
import org.opensaml.ws.soap.soap11.Body;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * XacmlSamlPipUtils on OpenSAML 2
 */
public class OpenSamlPip implements XacmlSamlPipUtils {

    /**
     * Written as the Issuer of every outgoing query.
     */
    private static final String PIP_ISSUER = "CNR-PIP";
    /**
     * DataType used when an attribute value carries no schema type.
     */
    private static final String XSD_STRING = "http://www.w3.org/2001/XMLSchema#string";

    /**
     * The builders, marshallers and unmarshallers that later calls look up in Configuration are
     * registered here.
     */
    public OpenSamlPip() throws ConfigurationException {
        DefaultBootstrap.bootstrap();
    }

    /**
     * Builds an element of the given name with the builder registered for that name. The cast is
     * unchecked, so assigning the result to the wrong type fails with a ClassCastException at the
     * assignment.
     */
    @SuppressWarnings("unchecked")
    private static <T> T build(QName name) {
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }

    /**
     * The query names no attributes, which in SAML 2.0 asks the provider for all of the subject's
     * attributes.
     */
    public Object formSAMLAttributeQuery(String subject) {
        AttributeQuery query = build(AttributeQuery.DEFAULT_ELEMENT_NAME);
        // The underscore keeps the ID a valid xs:ID, which cannot start with a digit as a random
        // UUID can.
        query.setID("_" + UUID.randomUUID());
        query.setIssueInstant(new DateTime());
        query.setVersion(SAMLVersion.VERSION_20);
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(PIP_ISSUER);
        query.setIssuer(issuer);
        NameID nameID = build(NameID.DEFAULT_ELEMENT_NAME);
        nameID.setValue(subject);
        Subject samlSubject = build(Subject.DEFAULT_ELEMENT_NAME);
        samlSubject.setNameID(nameID);
        query.setSubject(samlSubject);
        return query;
    }

    public String formSOAPMessage(Object query) {
        Body body = build(Body.DEFAULT_ELEMENT_NAME);
        // This cast runs outside the try, so an argument that is not an XMLObject throws to the
        // caller instead of giving "".
        body.getUnknownXMLObjects().add((XMLObject) query);
        Envelope envelope = build(Envelope.DEFAULT_ELEMENT_NAME);
        envelope.setBody(body);
        try {
            // marshall builds the DOM of the whole envelope, and nodeToString serialises it.
            return XMLHelper.nodeToString(Configuration.getMarshallerFactory().getMarshaller(envelope).marshall(envelope));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The attributes of the identity provider's SOAP response as the XACML element of the category,
     * or "" if it has none or can't be read
     */
    public String formXACMLResponseMessage(String response, String category) {
        String attributes = "";
        try {
            // An empty or malformed reply fails here and ends in the catch, giving "".
            Element root = Configuration.getParserPool().parse(new StringReader(response)).getDocumentElement();
            Envelope envelope = (Envelope) Configuration.getUnmarshallerFactory().getUnmarshaller(root).unmarshall(root);
            // Only the first child of the SOAP body is read. It must be a samlp Response, or the
            // cast fails and the result is "".
            Response samlResponse = (Response) envelope.getBody().getUnknownXMLObjects().get(0);
            for (Assertion assertion : samlResponse.getAssertions()) {
                for (AttributeStatement statement : assertion.getAttributeStatements()) {
                    for (Attribute attribute : statement.getAttributes()) {
                        for (XMLObject value : attribute.getAttributeValues()) {
                            QName type = value.getSchemaType();
                            // Each value gets its own Attribute element, so an attribute with two
                            // values yields two elements with the same AttributeId. The elements
                            // are joined with no separator. An assertion without an Issuer throws
                            // here, and the whole result becomes "".
                            attributes += "<xacml-context:Attribute\n"
                                    + "AttributeId=\"" + attribute.getName() + "\"\n"
                                    + "DataType=\"" + (type == null ? XSD_STRING : type.getNamespaceURI() + "#" + type.getLocalPart()) + "\"\n"
                                    + "Issuer=\"" + assertion.getIssuer().getValue() + "\">\n"
                                    + "<xacml-context:AttributeValue>" + value.getDOM().getTextContent() + "</xacml-context:AttributeValue>\n"
                                    + "</xacml-context:Attribute>";
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        // With no assertions, statements or values, no empty category wrapper is returned.
        if (attributes.equals("")) {
            return "";
        }
        // For example, category "Subject" yields "<xacml-context:Subject>\n" + attributes +
        // "\n</xacml-context:Subject>".
        return "<xacml-context:" + category + ">\n" + attributes + "\n</xacml-context:" + category + ">";
    }
}
