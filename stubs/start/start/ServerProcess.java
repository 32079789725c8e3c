/*
 * Starts the stand-in server (stubs/server/Server.java, which stands in for the app's servers) in
 * its own JVM for the start and the tests, unless one already listens on 127.0.0.1:80. Its output
 * (with the SMS and mail codes it sends) goes to target/server.log; it stops when this JVM exits.
 */
package start;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ServerProcess {
    public static final File LOG = new File("target/server.log");

    private ServerProcess() {
    }

    public static synchronized void ensureRunning() throws IOException, InterruptedException {
        if (listening())
            return;
        LOG.getParentFile().mkdirs();
        String java = System.getProperty("java.home") + "/bin/java";
        final Process server = new ProcessBuilder(java, "stubs/server/Server.java")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(LOG))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !listening(); i++) {
            if (!server.isAlive())
                throw new IOException("the stand-in server stopped: see " + LOG);
            Thread.sleep(50);
        }
    }

    /** The server's log so far, where it writes the SMS and mail codes it sends. */
    public static String log() throws IOException {
        return new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8);
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 80), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
