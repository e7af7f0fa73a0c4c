package Projekt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// App keeps its window and its receive thread in static fields: it is started once and every test shares it.
// The server stand-in runs as a separate process, started the way the README starts it.
public class AppTest
{
    static Process server;
    static int serverPort;

    @BeforeClass
    public static void start() throws Exception
    {
        serverPort = freePorts();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ChatServer.java", "" + serverPort)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        App.main(new String[0]);
    }

    @AfterClass
    public static void stop()
    {
        // Without ending the child process, it keeps running and holds its ports after the tests.
        server.destroy();
    }

    @Before
    public void atServer() throws Exception
    {
        // invokeAndWait makes every field change happen on the event thread and finish before the
        // test body starts.
        SwingUtilities.invokeAndWait(() -> {
            App.messages.clear();
            App.ipText.setText("127.0.0.1");
            App.portText.setText("" + serverPort);
            App.myUserT.setText("ala");
        });
    }

    @Test
    public void startOpensTheMessagesWindow()
    {
        assertTrue(App.frame.isVisible());
        assertEquals("Messages", App.frame.getTitle());
        // The component order in the content pane must match this exact list.
        assertEquals(Arrays.<Component>asList(App.ipText, App.portText, App.sPane, App.messageT, App.mSendB, App.myUserT, App.connectB),
                Arrays.asList(App.frame.getContentPane().getComponents()));
    }

    @Test
    public void connectAgainAfterTheServerClosesThenSentMessagesComeBack() throws Exception
    {
        int port = freePorts();
        try (ServerSocket listen = new ServerSocket(port + 1)) {
            SwingUtilities.invokeAndWait(() -> {
                App.portText.setText("" + port);
                App.connectB.doClick();
            });
            try (Socket closing = listen.accept()) {
                // These bytes carry no zero padding, so this also checks that a short block is
                // shown.
                closing.getOutputStream().write("ala> short".getBytes());
                assertTrue(shows("ala> short"));
            }
        }
        assertTrue(App.messages.contains("ala> short"));
        // After the socket closes, App's receive thread is expected to finish; a thread still
        // running after 10 seconds does not fail the test.
        App.listenThread.join(10000);
        SwingUtilities.invokeAndWait(() -> {
            App.messages.clear();
            App.portText.setText("" + serverPort);
            App.connectB.doClick();
        });
        assertTrue(shows("LISTEN CONNECTION OK"));
        send("first");
        // A successful send empties the message field.
        assertEquals("", App.messageT.getText());
        send("second");
        assertTrue(shows("ala> first"));
        assertTrue(shows("ala> second"));
    }

    @Test
    public void fileThatIsNoFileIsRefused() throws Exception
    {
        send("/FILE " + new File("no-such-file.bin").getAbsolutePath());
        assertTrue(shows("ZLY PLIK!"));
    }

    @Test
    public void sendingWithNoServerFails() throws Exception
    {
        // Nothing listens on a port freshly found free, so the send has no server to reach.
        SwingUtilities.invokeAndWait(() -> App.portText.setText("" + freePorts()));
        send("hello");
        assertTrue(shows("CANT SEND"));
    }

    @Test
    public void uploadedFileDownloadsWithTheSameBytes() throws Exception
    {
        // At 2500 bytes, the body is larger than two 1024-byte blocks.
        byte[] content = new byte[2500];
        new Random().nextBytes(content);
        Path upload = Files.createTempDirectory("apptest").resolve("AppTest-roundtrip.bin");
        Files.write(upload, content);
        // The download is expected to land in the working directory under the bare file name.
        File saved = new File("AppTest-roundtrip.bin");
        try {
            send("/FILE " + upload);
            assertTrue(shows("WYSLANO: 2500"));
            send("/DOWNLOAD AppTest-roundtrip.bin");
            assertTrue(shows("ZAPISANO PLIK"));
            assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        } finally {
            // The downloaded copy is deleted even when an assertion fails.
            saved.delete();
        }
    }

    static void send(String text) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            App.messageT.setText(text);
            App.mSendB.doClick();
        });
    }

    // lines from the server arrive on another thread, in 1024-byte blocks padded with zero bytes
    static boolean shows(String line) throws InterruptedException
    {
        // 100 passes with a 100 ms sleep give a wait of about 10 seconds.
        for (int i = 0; i < 100; i++) {
            for (Object shown : App.messages.toArray()) {
                // trim strips the zero bytes that pad each block, because it removes every
                // character up to the space character.
                if (shown.toString().trim().equals(line)) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    static int freePorts()
    {
        // The start is random in 20000–59999, and the step of 3 keeps each three-port group
        // separate from the last.
        for (int port = 20000 + new Random().nextInt(40000); ; port += 3) {
            // All three ports must bind; if any bind fails, the ones already opened are closed and
            // the next group is tried.
            try (ServerSocket a = new ServerSocket(port); ServerSocket b = new ServerSocket(port + 1); ServerSocket c = new ServerSocket(port + 2)) {
                return port;
            } catch (IOException e) {
                // taken: try the next three
            }
        }
    }
}
