package org.ow2.contrail.authorization.cnr.utils.pip;

/**
 * SAML and XACML messages of the PIP
 */
public interface XacmlSamlPipUtils {

    Object formSAMLAttributeQuery(String subject);

    String formSOAPMessage(Object query);

    String formXACMLResponseMessage(String response, String category);
}
