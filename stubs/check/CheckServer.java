// Stand-in for the trial/update check server that InputHandler.launchCheck asks (Settings.checkUrl):
// listens on 127.0.0.1, prints each request and always refuses it with "403 Forbidden".
// Usage: java -cp target/classes check.CheckServer [port, default 8089]
package check;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class CheckServer {

    /** Number of requests answered so far. */
    public static volatile int requests;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        try (ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress())) {
            System.out.println("check server on 127.0.0.1:" + port);
            while (true) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    String request = in.readLine();
                    if (request == null) {
                        continue; // connected and closed without asking
                    }
                    for (String line = request; line != null && !line.isEmpty(); line = in.readLine()) {
                        // headers are skipped
                    }
                    String body = "refused\n";
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.0 403 Forbidden\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
                            + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    requests++;
                    System.out.println("check request refused: " + request);
                }
            }
        }
    }
}
