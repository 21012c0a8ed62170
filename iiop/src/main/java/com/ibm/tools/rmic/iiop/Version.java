/*
 * Identifies this compiler's build and, when the class loads, probes the runtime Version class to
 * compare against it. The static block fills the runtime fields once, and the accessors and
 * compatibility check only read them.
 */
package com.ibm.tools.rmic.iiop;

import com.ibm.rmi.util.PartnerVersionUtil;

public class Version {
    public final static String
	PROJECT_NAME = "IBM Compiler for RMI over IIOP";

    public final static String
	BUILD = getBuildId();

    /**
     * Relies on BUILD already being set, since static fields initialize in textual order.
     */
    public final static String
	FULL = PROJECT_NAME + " build " + BUILD;

    private static String runtimeBuildLevel;
    private static short runtimeVersionMajor = 0x0000;
    private static short inlineVersionMajor = PartnerVersionUtil.ORB_MAJOR;

    static {
	try {
	    // Loading by name first turns an absent runtime into a catchable ClassNotFoundException,
	    // which leaves runtimeBuildLevel null.
	    Class.forName("com.ibm.rmi.util.Version");

	    try {
		runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
	    } catch (NoSuchMethodError nme) {
		// Runtime without getBuildLevel()
		runtimeBuildLevel = "unknown";
	    }
	    try {
		runtimeVersionMajor = com.ibm.rmi.util.Version.getVersionMajor();
	    } catch (NoSuchMethodError nme) {
		// Runtime without getVersionMajor(); leave
		// runtimeVersionMajor as 0x00.
	    }
	} catch (ClassNotFoundException cnfe) {
	    // No runtime Version class available
	    runtimeBuildLevel = null;
	}
    }

    private static String getBuildId() {
	return "orb626-20131001.00";
    }

    public static String asString() {
	return FULL;
    }

    public static String getBuildLevel() { 
	return BUILD;
    }

    public static String getRuntimeBuildLevel() {
	return runtimeBuildLevel;
    }

    public static boolean runtimeIsLoadable() {
	return (runtimeBuildLevel != null);
    }

    public static boolean runtimeAndToolsAreCompatible() {
	// A runtime lacking getVersionMajor keeps 0 here, so it matches only if the compiled-in
	// ORB_MAJOR is also 0.
	return (runtimeVersionMajor == inlineVersionMajor);
    }

    public static short getVersionMajor() {
	return inlineVersionMajor;
    }

    public static short getRuntimeVersionMajor() {
	return runtimeVersionMajor;
    }

    public static void main(String[] parms) {
	System.out.println(FULL);
    }
}
