package org.ow2.contrail.authorization.cnr.utils;

public class TestUtils {

    // VEP test mode: on when the service is started with -DVEPTEST=true
    public static boolean VEPTEST = Boolean.getBoolean("VEPTEST");
}
