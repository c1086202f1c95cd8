/*
 * Stand-in for the embedded VM's natives of DebugThread (see Launcher): the settings that the host
 * hands the agent, the registration of the debug thread, and the start of the VM.
 */
package hostvm;

public final class DebugThreadNatives {

    private static Thread debugThread;

    private DebugThreadNatives() {
    }

    /** The host's start: loading DebugThread starts the agent; the VM lives as long as its thread. */
    public static void boot() throws Exception {
        Class.forName("com.privevel.debug.DebugThread", true, DebugThreadNatives.class.getClassLoader());
        debugThread.join();
    }

    public static void setDebugThread(Thread t, int flags) {
        if (debugThread == null) {
            debugThread = t;
        }
    }

    public static int getBindPort() {
        return Integer.getInteger("vm.port", 8000);
    }

    public static int getBindAddress() {
        int address = 0;
        for (String part : System.getProperty("vm.address", "127.0.0.1").split("\\.")) {
            address = (address << 8) | Integer.parseInt(part);
        }
        return address;
    }

    public static boolean vmIsServer() {
        return !"client".equals(System.getProperty("vm.mode"));
    }

    public static String getSessionFile() {
        return System.getProperty("vm.session");
    }

    public static String getMainClass() {
        return System.getProperty("vm.main", "Demo");
    }

    public static String[] getCommandLine() {
        return System.getProperty("vm.commandLine", getMainClass()).split(" ");
    }

    public static String getVmClassName() {
        return System.getProperty("vm.className", Launcher.class.getName());
    }

    public static void handshakeDone() {
        Model.vmStartPending = true;
    }
}
