// Stand-in for the tracking server, which can't be had here: a TCP listener on the port given on
// its command line that prints every line it receives. The app only writes; nothing is answered.
// Run: java stubs/TrackerServer.java 20059
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class TrackerServer {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("listening on " + server.getLocalPort());
            while (true) {
                Socket client = server.accept();
                new Thread(() -> {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()))) {
                        for (String line; (line = in.readLine()) != null; ) {
                            System.out.println(line);
                        }
                    } catch (Exception e) {
                        System.out.println("connection lost: " + e.getMessage());
                    }
                }).start();
            }
        }
    }
}
