/*
 * Answers whether a cipher suite is in the enabled array given at construction, by list
 * membership.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.List;

/**
 * The enabled cipher suites.
 */
class SuiteFilter {
    private List enabled;

    SuiteFilter(CipherSuite[] enabled) {
        this.enabled = Arrays.asList(enabled);
    }

    boolean permits(CipherSuite suite) {
        return enabled.contains(suite);
    }
}
