package com.ibm.jsse2;

/**
 * Debug output, on for the options that the javax.net.debug property names.
 */
class Debug {
    private static final String options = System.getProperty("javax.net.debug", "").toLowerCase();

    static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    static boolean isOn(String option) {
        return options.length() > 0 && options.contains(option.toLowerCase());
    }
}
