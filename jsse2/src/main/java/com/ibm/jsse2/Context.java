package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.List;

/**
 * What a transport's parts share: monitor keeps what is registered with it.
 */
class Context {
    final Monitor monitor = new Monitor();

    static class Monitor {
        final List registered = new ArrayList();

        void register(Object o) {
            registered.add(o);
        }
    }
}
