/*
 * Tests a job that attaches to a running JVM by process id. A second JVM runs the ReplayTarget
 * program once for the whole class, and its output is read until it prints a "ready" line carrying
 * its pid. All tests share that process, its output reader and the pid. They check sending a
 * message through main, connecting and disconnecting, and failing to attach.
 */
package com.dorsavex.trace.yittrace.mbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.tools.attach.AttachNotSupportedException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs the jobs against stubs/ReplayTarget.java, a stand-in JVM holding the replay MBean.
public class ReplayManagementMBeanJobTest {
    private static Process target;
    private static BufferedReader targetOut;
    private static String pid;

    @BeforeClass
    public static void startTarget() throws IOException {
        // Uses the java launcher of the same runtime running the tests.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Merging stderr into stdout lets startup errors reach the same reader, so the loop below
        // ends at end of stream instead of missing them.
        target = new ProcessBuilder(java, "stubs/ReplayTarget.java").redirectErrorStream(true).start();
        targetOut = new BufferedReader(new InputStreamReader(target.getInputStream()));
        String line = targetOut.readLine();
        while(line != null && !line.startsWith("ready ")) {
            line = targetOut.readLine();
        }
        assertNotNull("the target ended before it was ready", line);
        // A line "ready 4242" yields pid "4242".
        pid = line.substring("ready ".length());
    }

    @AfterClass
    public static void stopTarget() {
        // The target otherwise sleeps indefinitely.
        target.destroy();
    }

    @Test
    public void commandSendsTheMessageAndPrintsTheMBeanInfo() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Stdout is restored in finally, so a failing main does not swallow later output.
        System.setOut(new PrintStream(captured, true));
        try {
            ReplayManagementMBeanJob.main(new String[]{pid, "hello"});
        } finally {
            System.setOut(out);
        }
        // Blocks until the target prints, and assumes nothing else was printed after "ready".
        assertEquals("received: hello", targetOut.readLine());
        assertTrue(captured.toString().contains("name=sendMessage"));
    }

    @Test
    public void connectionAnswersUntilDisConnect() throws Exception {
        ReplayManagementMBeanJob job = new ReplayManagementMBeanJob();
        MBeanServerConnection connection = job.connect(pid);
        ObjectName name = new ObjectName("jmx:type=com.navercorp.pinpoint.common.replay.mbean.ReplayManagementMBean");
        assertTrue(connection.isRegistered(name));
        job.disConnect();
        // Once disconnected, the earlier connection must fail.
        assertThrows(IOException.class, () -> connection.isRegistered(name));
    }

    @Test(timeout = 30000)
    public void connectToNoRunningJvmThrows() {
        // No Linux process can have this id.
        Exception e = assertThrows(Exception.class, () -> new ReplayManagementMBeanJob().connect(String.valueOf(Integer.MAX_VALUE)));
        // Either exception counts as a failed attach.
        assertTrue(e.toString(), e instanceof IOException || e instanceof AttachNotSupportedException);
    }
}
