// Stand-in for the chat server that Projekt.App talks to; that server is another program, not part of this project.
// A small working replacement, written from the client's side of the exchange (blocks of up to 1024 bytes):
//   PORT    one message a connection ("nick> text"), sent on to every listener
//   PORT+1  listeners, kept until a write to them fails
//   PORT+2  file bodies: after "nick> /FILE name size" it reads one upload, after "nick> /DOWNLOAD name" it sends
//           the size in a 1024-byte block padded with zero bytes, then the file. Files are kept in memory.
// Start: java stubs/ChatServer.java [PORT]   (PORT defaults to 44444)
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatServer
{
    static List<Socket> listeners = new CopyOnWriteArrayList<>();
    static Map<String, byte[]> files = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 44444;
        ServerSocket messageServer = new ServerSocket(port);
        ServerSocket listenServer = new ServerSocket(port + 1);
        ServerSocket fileServer = new ServerSocket(port + 2);
        new Thread(() -> {
            while (true) {
                try {
                    listeners.add(listenServer.accept());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        System.out.println("CHAT SERVER ON " + port + ", " + (port + 1) + ", " + (port + 2));

        while (true) {
            // a message is what one read brings
            try (Socket mSocket = messageServer.accept()) {
                byte[] block = new byte[1024];
                int n = mSocket.getInputStream().read(block);
                if (n <= 0) {
                    continue;
                }
                String message = new String(block, 0, n);
                System.out.println(message);
                broadcast(block);
                String text = message.substring(message.indexOf("> ") + 2);
                if (text.startsWith("/FILE ")) {
                    int sizeAt = text.lastIndexOf(' ');
                    int size = Integer.parseInt(text.substring(sizeAt + 1).trim());
                    try (Socket fSocket = fileServer.accept()) {
                        byte[] body = fSocket.getInputStream().readAllBytes();
                        files.put(text.substring(6, sizeAt), Arrays.copyOf(body, size));
                    }
                } else if (text.startsWith("/DOWNLOAD ")) {
                    byte[] body = files.get(text.substring(10));
                    try (Socket fSocket = fileServer.accept()) {
                        if (body != null) {
                            OutputStream out = fSocket.getOutputStream();
                            out.write(Arrays.copyOf(String.valueOf(body.length).getBytes(), 1024));
                            out.write(body);
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    static void broadcast(byte[] block)
    {
        for (Socket listener : listeners) {
            try {
                listener.getOutputStream().write(block);
            } catch (IOException e) {
                listeners.remove(listener);
            }
        }
    }
}
