// Stand-in for the ORB runtime's PartnerVersionUtil: only the major version that the rmic tool inlines.
package com.ibm.rmi.util;

public class PartnerVersionUtil {
    public static final short ORB_MAJOR = 1;
}
