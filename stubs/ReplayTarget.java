// Stand-in for the traced application, the host program that holds the replay MBean: not its code, only a JVM
// that registers an MBean of that name whose sendMessage prints what it receives. Run: java stubs/ReplayTarget.java
import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

public class ReplayTarget implements ReplayTargetMBean {
    public void sendMessage(String message) {
        System.out.println("received: " + message);
    }

    public static void main(String[] args) throws Exception {
        ObjectName name = new ObjectName("jmx:type=com.navercorp.pinpoint.common.replay.mbean.ReplayManagementMBean");
        ManagementFactory.getPlatformMBeanServer().registerMBean(new ReplayTarget(), name);
        System.out.println("ready " + ProcessHandle.current().pid());
        Thread.sleep(Long.MAX_VALUE);
    }
}

public interface ReplayTargetMBean {
    void sendMessage(String message);
}
