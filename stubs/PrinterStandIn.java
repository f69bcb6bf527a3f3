/*
 * A plain stand-in for a network label printer, not a printer: it listens on 127.0.0.1 (port 9100
 * unless given), takes one connection after the other, and stores what each sends, unparsed, as a
 * numbered job file in the given folder (printer-jobs unless given). A connection that sends
 * nothing, as the app's connection test does, is only logged. Runs until stopped.
 * Start: java stubs/PrinterStandIn.java [port] [folder]
 */
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

public class PrinterStandIn {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        Path folder = Files.createDirectories(Path.of(args.length > 1 ? args[1] : "printer-jobs"));
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Printer stand-in listening on 127.0.0.1:" + port + ", jobs go to " + folder);
            for (int job = 1; ; ) {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                    byte[] data = in.readAllBytes();
                    if (data.length == 0) {
                        System.out.println("Connection from " + socket.getInetAddress().getHostAddress() + " sent nothing");
                        continue;
                    }
                    Path file = folder.resolve(String.format("job-%04d.txt", job++));
                    Files.write(file, data);
                    System.out.println("Stored " + file + " (" + data.length + " bytes)");
                } catch (Exception e) {
                    System.out.println("Connection failed: " + e.getMessage());
                }
            }
        }
    }
}
