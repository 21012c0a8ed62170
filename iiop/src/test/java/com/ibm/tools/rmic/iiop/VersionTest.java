/*
 * Checks the version reporting of the rmic tool's Version class. The first test captures
 * System.out around Version.main. The second test runs with the runtime on the class path and
 * compares against com.ibm.rmi.util.Version. The third test loads a second, separate copy of
 * Version through its own class loader so that the runtime cannot be reached, then calls that copy
 * reflectively.
 */
package com.ibm.tools.rmic.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class VersionTest {

    @Test
    public void mainPrintsTheFullVersion() {
        // The real stream is kept so it can be put back after main has printed.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so whatever main prints has reached the byte buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            Version.main(new String[0]);
        } finally {
            // Restoring in finally keeps later tests printing to the console even if main throws.
            System.setOut(out);
        }
        // main is expected to print FULL with println, hence the platform line separator.
        assertEquals(Version.FULL + System.lineSeparator(), printed.toString());
        assertEquals(Version.PROJECT_NAME + " build " + Version.getBuildLevel(), Version.asString());
    }

    @Test
    public void reportsThePresentRuntime() {
        assertTrue(Version.runtimeIsLoadable());
        assertEquals(com.ibm.rmi.util.Version.getBuildLevel(), Version.getRuntimeBuildLevel());
        assertEquals(com.ibm.rmi.util.Version.getVersionMajor(), Version.getRuntimeVersionMajor());
        assertTrue(Version.runtimeAndToolsAreCompatible());
    }

    @Test
    public void reportsAnAbsentRuntime() throws Exception {
        // Only the tool's own classes: the runtime is not on this loader's path.
        URL tool = Version.class.getProtectionDomain().getCodeSource().getLocation();
        // The parent is the platform loader, not the application loader, so neither the test's
        // classes nor the runtime jar are visible; Version is defined afresh from the tool's
        // location alone.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {tool}, ClassLoader.getPlatformClassLoader())) {
            // This Class differs from the Version the test compiled against, so its methods can
            // only be reached by reflection.
            Class version = loader.loadClass(Version.class.getName());
            assertEquals(Boolean.FALSE, version.getMethod("runtimeIsLoadable").invoke(null));
            assertNull(version.getMethod("getRuntimeBuildLevel").invoke(null));
            // invoke boxes the short result into a Short, so the expected value is cast to short
            // to box the same way.
            assertEquals((short) 0, version.getMethod("getRuntimeVersionMajor").invoke(null));
            assertEquals(Version.getVersionMajor(), version.getMethod("getVersionMajor").invoke(null));
            assertFalse((Boolean) version.getMethod("runtimeAndToolsAreCompatible").invoke(null));
        }
    }
}
