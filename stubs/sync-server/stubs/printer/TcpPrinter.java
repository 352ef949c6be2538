/*
 * Stand-in for a network text printer (the app's "TCP/IP" printer, settings print_tcpip_ip / print_tcpip_port):
 * listens on a port of this machine and stores the bytes of each print job (one connection) as it receives them.
 *
 * Run: java -cp target/test-classes stubs.printer.TcpPrinter [port] [dir]   (jobs saved as <dir>/job-N.prn)
 */
package stubs.printer;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class TcpPrinter {
    private final ServerSocket server;
    private final File dir;
    private final List<byte[]> jobs = new ArrayList<>();

    public TcpPrinter(int port, File dir) throws IOException {
        this.dir = dir;
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::accept, "tcp-printer");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() { return server.getLocalPort(); }

    /** The jobs received so far, each complete once its connection closed. */
    public synchronized List<byte[]> jobs() { return new ArrayList<>(jobs); }

    public void stop() throws IOException { server.close(); }

    private void accept() {
        while (!server.isClosed()) {
            try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                byte[] job = in.readAllBytes();
                synchronized (this) {
                    jobs.add(job);
                    if (dir != null) {
                        dir.mkdirs();
                        try (OutputStream out = new FileOutputStream(new File(dir, "job-" + jobs.size() + ".prn"))) { out.write(job); }
                    }
                }
            } catch (IOException e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        TcpPrinter p = new TcpPrinter(args.length > 0 ? Integer.parseInt(args[0]) : 9100, new File(args.length > 1 ? args[1] : "target/tcp-printer"));
        System.out.println("printer stand-in at 127.0.0.1:" + p.port() + ", jobs in " + p.dir);
    }
}
