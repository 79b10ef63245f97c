/*
 * Axis2 service that answers attribute queries with XACML subject and resource attributes. init
 * reads the identity provider URL from a classpath properties file, creates the OpenSaml helper
 * and loads two stored responses, keeping all of them in the ServiceContext as state shared by
 * later calls. attrQuery reads that state back on each request: it builds a SAML attribute query,
 * then takes its answer either from the stored response chosen through reputation (test mode) or
 * by POSTing the query to the identity provider. It converts that answer into XACML subject
 * attributes and appends resource attributes. init has to run first, or the properties attrQuery
 * reads are not there.
 */
package org.ow2.contrail.authorization.cnr.pip;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.ServiceContext;
import org.apache.axis2.service.Lifecycle;
import org.ow2.contrail.authorization.cnr.utils.TestUtils;
import org.ow2.contrail.authorization.cnr.utils.pip.OpenSamlPip;
import org.ow2.contrail.authorization.cnr.utils.pip.XacmlSamlPipUtils;

public class Pip implements Lifecycle {

    public void destroy(ServiceContext serviceContext) {
        System.out.println("[PIP]: service destroy");
    }

    public void init(ServiceContext serviceContext) throws AxisFault {
        System.out.println("[PIP]: service init");
        //setting the identity_provider_url from properties file 
        String configFile = "pipconfig.properties";
        ClassLoader classLoader = getClass().getClassLoader();
        InputStream in = classLoader.getResourceAsStream(configFile);
        Properties properties = new Properties();
        //loading properties
        try {
            // When the resource is not on the classpath, getResourceAsStream gives null and load
            // throws; the catch then returns early, so the URL, the OpenSaml helper and the stored
            // responses are all left unset.
            properties.load(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("[PIP] doesn't find config file in " + configFile);
            return;
        }
        String urlString = properties.getProperty("identity_provider_url");
        // Stored as read; getProperty gives null when the key is absent.
        serviceContext.setProperty("identity_provider_url", urlString);
        //OpenSaml library initialization
        try {
            OpenSamlPip opensamlutils = new OpenSamlPip();
            System.out.println("[PIP]: OpenSaml initialization");
            serviceContext.setProperty("opensamlutils", opensamlutils);
        } catch (Exception e) {
            System.out.println("[PIP]: opensaml error!!!");
            e.printStackTrace();
        }
        String response_H_file = null;
        String response_L_file = null;
        // paths of the stored responses
        final String RESPONSE_FILE_PATH = "/srv/cloud/one/newworkspace/contrail-uconauthz/pip_responses/";
        // These paths are absolute filesystem paths, unlike the config file, which is looked up on
        // the classpath.
        response_H_file = RESPONSE_FILE_PATH + "vep-user-h.xml";
        response_L_file = RESPONSE_FILE_PATH + "vep-user-l.xml";
        String response_H_string = "";
        String response_L_string = "";
        //high response
        response_H_string = readResponseFile(response_H_file);
        //low response
        response_L_string = readResponseFile(response_L_file);
        // readResponseFile gives an empty string for a missing or unreadable file, so init still
        // completes and stores "".
        serviceContext.setProperty("vepuser_response_H", response_H_string);
        serviceContext.setProperty("vepuser_response_L", response_L_string);
        //server response definition
        serviceContext.setProperty("response", "vepuser_response_H");

        System.out.println("[PIP]: init completed");
    }

    /**
     * Query  an  AttributeQuery  to  a  PIP
     * @param   subject 	SAML assertion nameid
     * @param   object 	identifier of the object
     * @return  attr 	the subject attributes followed by the object attributes
     */

    public String attrQuery(String subject, String object) {
        String attr = "";
        MessageContext myMC = MessageContext.getCurrentMessageContext();
        ServiceContext sc = myMC.getServiceContext();
        // One helper instance, created in init, serves every request on this service context.
        XacmlSamlPipUtils opensaml = (XacmlSamlPipUtils) sc.getProperty("opensamlutils");
        Object aq = opensaml.formSAMLAttributeQuery(subject);
        String SOAPrequest = opensaml.formSOAPMessage(aq);
        String AttrResponse = "";
        //get the response message from the identity provider
        AttrResponse = TestUtils.VEPTEST ? fakeResponse() : queryIdentityProvider(SOAPrequest);
        //form the XACML response
        attr = opensaml.formXACMLResponseMessage(AttrResponse, "Subject");
        // The resource element follows the subject attributes; outside test mode object must be
        // non-null, and an empty object adds nothing.
        attr += getObjectAttribute(object);
        return attr;
    }

    /**
     * Selects which of the preloaded responses is used
     */
    public String reputation(String value) {
        MessageContext myMC = MessageContext.getCurrentMessageContext();
        ServiceContext sc = myMC.getServiceContext();
        // Matching is exact and case-sensitive, so "High" returns "error" and leaves the current
        // selection as it was; value must be non-null.
        if (value.equals("high")) {
            // The choice lives in the ServiceContext, so it changes the answer of every later
            // test-mode attrQuery on that context.
            sc.setProperty("response", "vepuser_response_H");
        } else if (value.equals("low")) {
            sc.setProperty("response", "vepuser_response_L");
        } else {
            return "error";
        }
        return "done";
    }

    /**
     *  Builds the (fixed) resource attributes of the given object
     */
    private String getObjectAttribute(String objectID) {
        final String PIP_ISSUER = "CNR-PIP";
        // In test mode objectID is not read, and the element holds one attribute, num-vm-running,
        // with value 0.
        if (TestUtils.VEPTEST) {
            String rXACML = "";
            String attr_id = "";
            String XACMLAttribute = "";
            String num_vm_active = "0";
            attr_id = "urn:contrail:names:vep:resource:num-vm-running";
            XACMLAttribute = create_xacml_attribute(attr_id, "http://www.w3.org/2001/XMLSchema#integer", num_vm_active, PIP_ISSUER);
            //composition of the resource element
            rXACML += "<xacml-context:Resource>\n"
                    + XACMLAttribute + "\n"
                    + "</xacml-context:Resource>";
            return rXACML;
        }
        String rXACML = "";
        String attr_id = "";
        String XACMLAttribute = "";
        // Outside test mode an empty ID yields "", while any other ID yields two integer
        // attributes, num-vm and num-vm-running, both 0.
        if (!objectID.equals("")) {
            String num_vm = "0";
            String num_vm_active = "0";
            String attr_type = "http://www.w3.org/2001/XMLSchema#integer";
            attr_id = "urn:contrail:names:provider:resource:cloud:num-vm";
            XACMLAttribute = create_xacml_attribute(attr_id, attr_type, num_vm, PIP_ISSUER);
            attr_id = "urn:contrail:names:provider:resource:cloud:num-vm-running";
            XACMLAttribute += create_xacml_attribute(attr_id, attr_type, num_vm_active, PIP_ISSUER);

            //composition of the resource element
            rXACML = "<xacml-context:Resource>\n"
                    + XACMLAttribute + "\n"
                    + "</xacml-context:Resource>";

        }
        return rXACML;
    }
    /**
     *  Create an XACML attribute
     */
    private String create_xacml_attribute(String ID, String DataType, String value, String issuer) {
        String attribute = "";
        // For example ("id", "type", "0", "CNR-PIP") produces an Attribute element with those
        // AttributeId, DataType and Issuer values and an AttributeValue of 0.
        attribute = "<xacml-context:Attribute\n"
                + "AttributeId=\"" + ID + "\"\n"
                + "DataType=\"" + DataType + "\"\n"
                + "Issuer=\"" + issuer + "\">\n"
                + "<xacml-context:AttributeValue>" + value + "</xacml-context:AttributeValue>\n"
                + "</xacml-context:Attribute>";
        return attribute;
    }

    /**
     * Query the identity provider for the attribute response
     *
     * @param SOAPMessage
     *            string request SOAP message
     * @return the response body, or an empty string on error
     */
    private String queryIdentityProvider(String SOAPMessage) {
        HttpURLConnection urlConn = null;
        URL url;
        String response = "";
        MessageContext myMC = MessageContext.getCurrentMessageContext();
        ServiceContext sc = myMC.getServiceContext();
        // Set by init from the properties file.
        String urlString = (String) sc.getProperty("identity_provider_url");
        try {
            url = new URL(urlString);	//create an URL

            BufferedReader read = null;
            // open the connection to the identity provider
            urlConn = (HttpURLConnection) url.openConnection();

            urlConn.setUseCaches(false);
            // Needed before getOutputStream, so the connection can carry the request body.
            urlConn.setDoOutput(true);
            urlConn.setRequestMethod("POST");
            urlConn.setRequestProperty("Content-Type", "application/soap+xml");
            DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
            // writeBytes keeps only the low eight bits of each char, so the message goes out as
            // one byte per character.
            wr.writeBytes(SOAPMessage + "\r\n");
            wr.flush();
            wr.close();
            // getInputStream throws for HTTP error statuses, which ends in the catch below.
            read = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            String str = read.readLine();
            while (str != null) {
                // Each line gets a "\n" appended, so CRLF from the server comes back as LF.
                response += str + "\n";
                str = read.readLine();

            }
            urlConn.disconnect();
            read.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
        return response;
    }

    private String fakeResponse() {
        String response = "";
        MessageContext myMC = MessageContext.getCurrentMessageContext();
        ServiceContext sc = myMC.getServiceContext();
        // Two lookups: "response" names the property, for example "vepuser_response_H", whose
        // value is the stored response text.
        String resName = (String) sc.getProperty("response");
        response = (String) sc.getProperty(resName);

        return response;
    }

    private String readResponseFile(String filename) {
        // reading the responseFile
        BufferedReader read = null;
        String response = "";
        try {
            // FileReader decodes with the platform default charset.
            read = new BufferedReader(new FileReader(filename));
            String str = read.readLine();
            while (str != null) {
                response += str + "\n";
                str = read.readLine();
            }
            read.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            try {
                if (read != null) {
                    read.close();
                }
            } catch (IOException ioe2) {
                ioe2.printStackTrace();
            }
        }
        return response;
    }
}
