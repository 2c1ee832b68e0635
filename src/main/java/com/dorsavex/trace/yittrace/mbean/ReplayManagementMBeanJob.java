/*
 * Attaches to a running JVM by process id, makes the target load its management agent, and opens a
 * JMX connection to the local connector address that the agent publishes. connect stores the
 * attach handle and the connector in fields, and disConnect later releases them. main runs the
 * whole sequence: connect, invoke a single-string operation on one named MBean, print that MBean's
 * metadata, then disconnect in a finally block.
 */
package com.dorsavex.trace.yittrace.mbean;

import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.IOException;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class ReplayManagementMBeanJob {
    private VirtualMachine virtualmachine;
    private JMXConnector connector;

    public ReplayManagementMBeanJob() {
    }

    /**
     * Returns a live MBean server connection; the connector stays open in its field until
     * disConnect is called.
     */
    public MBeanServerConnection connect(String pid) throws IOException, AttachNotSupportedException, AgentLoadException, AgentInitializationException {
        String jmxUrl = this.attachJmx(pid);
        this.connector = JMXConnectorFactory.connect(new JMXServiceURL(jmxUrl));
        return this.connector.getMBeanServerConnection();
    }

    /**
     * Each resource is released in its own try block, so a failing detach still lets the connector
     * close; errors are printed, not rethrown.
     */
    public void disConnect() {
        if(this.virtualmachine != null) {
            try {
                this.virtualmachine.detach();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(this.connector != null) {
            try {
                this.connector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    // Loads the management agent into the target VM and returns its local JMX connector address.
    private String attachJmx(String pid) throws IOException, AttachNotSupportedException, AgentLoadException, AgentInitializationException {
        this.virtualmachine = VirtualMachine.attach(pid);
        String javaHome = this.virtualmachine.getSystemProperties().getProperty("java.home");
        // Looks for the jar under java.home/jre/lib first, then under java.home/lib, so it is
        // found whether java.home is a JDK root or a JRE directory.
        String jreAgentPath = javaHome + File.separator + "jre" + File.separator + "lib" + File.separator + "management-agent.jar";
        File file = new File(jreAgentPath);
        if(!file.exists()) {
            String libAgentPath = javaHome + File.separator + "lib" + File.separator + "management-agent.jar";
            file = new File(libAgentPath);
        }

        if(file.exists()) {
            // The option string is passed as the agent's argument.
            this.virtualmachine.loadAgent(file.getCanonicalPath(), "com.sun.management.jmxremote");
        } else {
            // Since Java 9 the agent is the jdk.management.agent module, with no jar to load.
            this.virtualmachine.startLocalManagementAgent();
        }
        // The agent records this property once it starts, and the value is read before the attach
        // handle is dropped.
        String connectorAddress = (String)this.virtualmachine.getAgentProperties().get("com.sun.management.jmxremote.localConnectorAddress");
        this.virtualmachine.detach();
        return connectorAddress;
    }

    public static void main(String[] args) throws AgentInitializationException, AgentLoadException, AttachNotSupportedException, IOException, MalformedObjectNameException, InstanceNotFoundException, IntrospectionException, ReflectionException, MBeanException {
        // args[0] is the target process id and args[1] is the message; with fewer than two
        // arguments this fails with an index exception.
        String pid = args[0];
        ReplayManagementMBeanJob job = new ReplayManagementMBeanJob();

        try {
            MBeanServerConnection connection = job.connect(pid);
            ObjectName name = new ObjectName("jmx:type=com.navercorp.pinpoint.common.replay.mbean.ReplayManagementMBean");
            ObjectInstance instance = connection.getObjectInstance(name);
            // The signature array names java.lang.String so the server can select the one-argument
            // operation.
            connection.invoke(instance.getObjectName(), "sendMessage", new String[]{args[1]}, new String[]{String.class.getName()});
            MBeanInfo mBeanInfo = connection.getMBeanInfo(name);
            System.out.println(mBeanInfo.toString());
        } finally {
            // Runs even when the lookup or invocation throws, so the connection is still released.
            job.disConnect();
        }

    }
}
