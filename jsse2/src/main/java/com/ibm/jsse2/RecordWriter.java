package com.ibm.jsse2;

import java.io.IOException;

/**
 * Where sealed records go.
 */
interface RecordWriter {
    void writeRecord(RecordBuffer buffer) throws IOException;

    void markFailed(boolean failed);
}
