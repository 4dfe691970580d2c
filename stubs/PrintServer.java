// Stand-in for the print server, for trying the client by hand; not the real server.
// It takes the client's link, prints what the client sends, answers each nop with a nop
// and sends the client what the operator types: lines up to an empty line make one message.
// Start it from the project's folder: java stubs/PrintServer.java [port]

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PrintServer {

    private static volatile Socket client;

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (FileReader reader = new FileReader("src/main/resources/safeq.properties")) {
            settings.load(reader);
        }
        int port = Integer.parseInt(args.length > 0 ? args[0] : settings.getProperty("port"));
        String nop = settings.getProperty("action") + settings.getProperty("action.nop") + "\r\n";
        ServerSocket serverSocket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        System.out.println("Listening on " + serverSocket.getLocalSocketAddress());

        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    if (client != null) client.close();
                    client = socket;
                    System.out.println("-- client connected from " + socket.getRemoteSocketAddress());
                    new Thread(() -> read(socket, nop)).start();
                } catch (Exception e) {
                    System.out.println("-- " + e.getMessage());
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();

        BufferedReader operator = new BufferedReader(new InputStreamReader(System.in));
        List<String> lines = new ArrayList<>();
        String line;
        while ((line = operator.readLine()) != null) {
            if (!line.isEmpty()) {
                lines.add(line);
                continue;
            }
            if (lines.isEmpty()) continue;
            String message = String.join("\r\n", lines) + "\r\n";
            lines.clear();
            if (client == null) {
                System.out.println("-- no client connected");
            } else {
                send(client, message);
                System.out.println("-- sent");
            }
        }
        System.exit(0);
    }

    private static void read(Socket socket, String nop) {
        try {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                String message = new String(buffer, 0, count, "cp1250");
                System.out.print(message);
                System.out.println("--");
                if (message.contains(nop)) send(socket, nop);
            }
        } catch (Exception e) {
            System.out.println("-- " + e.getMessage());
        }
        System.out.println("-- client link closed");
    }

    private static synchronized void send(Socket socket, String message) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(message.getBytes("cp1250"));
            out.flush();
        } catch (Exception e) {
            System.out.println("-- " + e.getMessage());
        }
    }
}
