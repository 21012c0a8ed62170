// Stand-in for the ORB runtime's Version class: the build level and major version that the rmic
// tool reports beside its own.
package com.ibm.rmi.util;

public class Version {
    public static String getBuildLevel() {
        return "stubs-runtime-1.0";
    }

    public static short getVersionMajor() {
        return PartnerVersionUtil.ORB_MAJOR;
    }
}
