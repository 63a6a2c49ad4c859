/*
 * Decides how the designer process starts and keeps a single running instance outside the Mac.
 * createLauncher tries an exclusive lock on a file in the tool home directory. The holder becomes
 * a RunningInstance: it registers a bean under a fixed name, serves it through a loopback-only JMX
 * connector guarded by a random ID, and writes the address and ID to launch.properties. A later
 * process that cannot get the lock reads that file and connects with the ID as credentials. If the
 * bean accepts the ID, it becomes a TransientInstance that forwards its raw arguments and quits.
 * Failures along the way fall back to a standalone instance.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.mbeans.SceneBuilderMXBean;
import com.oracle.javafx.authoring.mbeans.SceneBuilderMgt;
import com.oracle.javafx.authoring.util.IoUtilities;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.channels.Channel;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javafx.application.Platform;
import javafx.stage.Stage;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

public abstract class SceneBuilderLauncher {
    
    /**
     * Owns the lock, its channel and the lock file until exit; the connector server is created in
     * launch.
     */
    static class RunningInstance extends SceneBuilderLauncher {
        private JMXConnectorServer server;
        private final Channel channel;
        private final FileLock lock;
        private final File file;
        private String connectionID;
        
        RunningInstance(Main.Arguments args, Channel channel, FileLock lock, File file) {
            super(args);
            assert lock != null;
            assert channel != null;
            assert file != null;
            this.channel = channel;
            this.lock = lock;
            this.file = file;
        }
        
        @Override
        public void launch(final Stage primaryStage) {
            // The same random ID goes into the bean and into the credential check, and it is
            // stored before startConnectorServer reads it.
            String uniqueID = UUID.randomUUID().toString();
            connectionID = uniqueID;
            String url;
            try {
                // Order matters: the bean is registered before the server starts, and the
                // properties file is written last, so it only names a server already listening.
                // Any failure is only logged and the designer still starts.
                registerMBean(uniqueID);
                url = startConnectorServer();
                stroreLaunchProperties(url, uniqueID);
            } catch (Exception ex) {
                Utils.println("Error enabling single instance", ex);
            }
            DesignerTool.init(primaryStage, this);
        }

        private String startConnectorServer() throws IOException {
            // With no host or port in the URL the connector picks a port, and the real address is
            // read back after start.
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///");
            final String expected = connectionID;
            Map<String, Object> env = new HashMap<String, Object>();
            // Only this machine may connect: the endpoint listens on, and is named by, the loopback
            // address (RMI would listen on every interface and name the host's address).
            final InetAddress loopback = InetAddress.getLoopbackAddress();
            // Sets a system property, so it affects every RMI export in this JVM.
            System.setProperty("java.rmi.server.hostname", loopback.getHostAddress());
            env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE,
                    (RMIServerSocketFactory) port -> new ServerSocket(port, 0, loopback));
            env.put(JMXConnectorServer.AUTHENTICATOR, new JMXAuthenticator() {
                @Override
                public Subject authenticate(Object credentials) {
                    // Credentials must equal the ID string exactly; anything else, including null,
                    // is rejected.
                    if (expected == null || !expected.equals(credentials)) {
                        throw new SecurityException("Authentication failed");
                    }
                    // Read-only: with a changeable subject, the JDK's subject domain combiner that
                    // the forwarded call carries on to the JavaFX thread fails there.
                    Subject subject = new Subject();
                    subject.setReadOnly();
                    return subject;
                }
            });
            // Serves the platform MBean server, the same one where registerMBean put the bean.
            server = JMXConnectorServerFactory
                .  newJMXConnectorServer(url, env, ManagementFactory.getPlatformMBeanServer());
            server.start();
            return server.getAddress().toString();
        }

        @Override
        public void exit() {
            // Stops the server, releases the lock, closes the channel and deletes the lock file,
            // in that order; an IOException skips the remaining steps.
            try {       
                if (server != null) {
                    server.stop();
                }
                if (lock.isValid()) {
                    lock.release();
                }
                if (channel.isOpen()) {
                    channel.close();
                }
                if (file.exists()) {
                    file.delete();
                }
            } catch (IOException ex) {
                Utils.println("error stoping JMX ConnectorServer", ex);
            }
        }    
    }
    
    /**
     * Starts the designer without any single-instance setup.
     */
    static class FallBackInstance extends SceneBuilderLauncher {
        FallBackInstance(Main.Arguments args) {
            super(args);
        }

        @Override
        public void launch(Stage primaryStage) {
            DesignerTool.init(primaryStage, this);
        }

        @Override
        public void exit() {
            // nothing to do
        }
    }
    
    /**
     * Never opens a window: launch forwards the arguments and then exits the JavaFX platform, even
     * if forwarding failed.
     */
    static class TransientInstance extends SceneBuilderLauncher {
        private final SceneBuilderMXBean mxbean;
        private final String uniqueID;

        TransientInstance(SceneBuilderMXBean mxbean, String uniqueID,
                          Main.Arguments args) {
            super(args);
            this.mxbean = mxbean;
            this.uniqueID = uniqueID;
        }
        
        @Override
        public void launch(Stage primaryStage) {
            forwardArgs();
        }
        
        private void forwardArgs() { 
            try {
                // The raw command line is sent, not the parsed options.
                mxbean.forwardArgs(uniqueID, getArguments().rawArgs);
            } catch (Exception ex) {
                Utils.println("Error connecting to SceneBuilder", ex);
            }
            Platform.exit();
        }

        @Override
        public void exit() {
            throw new UnsupportedOperationException("Not supported yet."); 
        }    
    }
    
    protected SceneBuilderLauncher(Main.Arguments args) {
        this.args = args;
    }
    
    private Main.Arguments args;
    
    public abstract void exit();
    
    public abstract void launch(Stage primaryStage);
    
    public Main.Arguments getArguments() {
        return args;
    }
    
    /**
     * The Mac path skips the lock file and the JMX mechanism entirely.
     */
    public static SceneBuilderLauncher getLauncher(Main.Arguments arguments) {
        if (Utils.IS_MAC) {
            return new MacSceneBuilderLauncher(arguments);
        } else { 
            return createLauncher(arguments); 
        }
    }
    
    /**
     * The file name and both keys are shared by stroreLaunchProperties and
     * createTransientLauncher; OBJECT_NAME serves both registration and the proxy lookup, so these
     * must stay in step.
     */
    private static final String LAUNCH_PROPERTIES = "launch.properties";
    private static final String CONNECTION = "connection";
    private static final String ID = "id";
    private static final String OBJECT_NAME = "com.oracle.javafx:type=SceneBuilder";

    /**
     * The platform MBean server rejects a second registration under the same name by throwing.
     */
    private static void registerMBean(String id) throws Exception {
        ManagementFactory.getPlatformMBeanServer()
                .  registerMBean(new SceneBuilderMgt(id),
                                 new ObjectName(OBJECT_NAME));
    }
         
    
    private static SceneBuilderLauncher createLauncher(Main.Arguments arguments) {
        SceneBuilderLauncher launcher = null;
        try {
            // On Windows the delete fails while another process holds the file open, so a live lock
            // survives and a stale file is removed. Elsewhere the delete would succeed and drop the
            // live lock, so the file is kept (the system frees a lock when its process ends).
            File f = new File(IoUtilities.createIfNeededDir(UiPersistence.getToolHomeDir()), "scenebuilder.lock");
            if (f.exists() && Utils.IS_WINDOWS) {
                f.delete();
            }
            // The channel stays open for a RunningInstance because closing it would release the
            // lock.
            FileChannel channel = new RandomAccessFile(f, "rw").getChannel();
            // A null result means another process holds the lock, so this process becomes a
            // client; an exception here leads to FallBackInstance.
            FileLock lock = channel.tryLock();
            if (lock == null) {
                channel.close();
                launcher = createTransientLauncher(arguments);
            } else {
                launcher = new RunningInstance(arguments, channel, lock, f);
            }
        } catch (Exception ex) {
            Utils.println("Error locking", ex);
            launcher = new FallBackInstance(arguments);
        }
        return launcher;
    }
        
    private static SceneBuilderLauncher createTransientLauncher(Main.Arguments arguments) {
        File home = UiPersistence.getToolHomeDir();
        File f = new File(home, LAUNCH_PROPERTIES);
        FileInputStream stream = null;
        JMXConnector connector = null;
        SceneBuilderLauncher launcher = null;
        try {
            Properties p = new Properties();
            // A missing properties file, a bad or missing address, a refused connection or
            // rejected credentials all throw and lead to FallBackInstance.
            stream = new FileInputStream(f);
            p.load(stream);
            String connection = p.getProperty(CONNECTION);
            String id = p.getProperty(ID);

            JMXServiceURL jmxUrl = new JMXServiceURL(connection);
            Map<String, Object> env = new HashMap<String, Object>();
            // Credentials are the bare ID string that the running instance's authenticator
            // compares with equals.
            env.put(JMXConnector.CREDENTIALS, id);
            connector = JMXConnectorFactory.connect(jmxUrl, env);
            connector.connect(env);

            SceneBuilderMXBean proxy = JMX.newMXBeanProxy(
                    connector.getMBeanServerConnection(),
                    new ObjectName(OBJECT_NAME),
                    SceneBuilderMXBean.class);
            // Asks the running instance to confirm the ID before choosing to forward to it.
            boolean valid = proxy.isValid(id);
            if (valid) {
                launcher = new TransientInstance(proxy, id, arguments);
            }
        } catch (Exception ex) {
            launcher = new FallBackInstance(arguments);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    Utils.println("Error closing stream ", ex);
                }
            }
        }
        return launcher;
     }

    private static void stroreLaunchProperties(String url, String id) throws IOException {
        Properties p = new Properties();
        p.setProperty(CONNECTION, url);
        p.setProperty(ID, id);
        // Creates the home directory if needed; opening the output stream replaces any previous
        // contents of the file.
        File home = IoUtilities.createIfNeededDir(UiPersistence.getToolHomeDir());
        File f = new File(home, LAUNCH_PROPERTIES);
        f.createNewFile();
        FileOutputStream stream = new FileOutputStream(f);
        try {
            p.store(stream, null);
        } finally {
            stream.close();
        }
    }    
}
