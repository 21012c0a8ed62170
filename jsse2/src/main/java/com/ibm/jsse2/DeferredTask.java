package com.ibm.jsse2;

import java.io.IOException;

/**
 * A delegated task: status is 0 while pending, 1 when done, 2 when it failed with exception.
 */
abstract class DeferredTask {
    int status;
    IOException exception;

    int getStatus() {
        return status;
    }

    IOException getException() {
        return exception;
    }
}
