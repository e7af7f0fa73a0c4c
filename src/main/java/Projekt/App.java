/*
 * A Swing chat client that talks to a server over short-lived TCP connections on three consecutive
 * ports. Connect starts a background thread that connects to port+1 and shows each chunk of text
 * it receives as a list entry. Send opens a new connection to the base port for every outgoing
 * line, prefixed with the nickname. "/FILE path" sends a header on the base port and then streams
 * the file's bytes over port+2. "/DOWNLOAD name" sends a request on the base port, then reads a
 * size and the file's bytes from port+2 and saves them locally. The static fields hold the widgets
 * and the list model shared by the event handlers and the listener thread.
 */
package Projekt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;

public class App 
{
    static JTextField ipText;
    static JTextField portText;

    static JTextField messageT;
    static JTextField myUserT;
    static JFrame frame = new JFrame("Messages");
    static JButton mSendB;
    static JButton connectB;

    static JList<String> messagesL;
    static DefaultListModel<String> messages = new DefaultListModel();
    static JScrollPane sPane;
    
    static Thread listenThread;
    /**
     * Reads host and port from the fields once, when it starts. Each read of up to 1024 bytes
     * becomes one list entry, so one long message may appear as several entries and several short
     * ones as a single entry.
     */
    static Runnable receiveLoop = new Runnable(){
        public void run(){
            try
            {
                InetAddress rAddr = InetAddress.getByName(ipText.getText());
                int rPort = Integer.parseInt(portText.getText());
                
                // The listener connects one port above the send port, so 44444 listens on 44445.
                Socket rSocket = new Socket(rAddr, rPort+1);
                DataInputStream rDis = new DataInputStream(rSocket.getInputStream());
                addMessage("LISTEN CONNECTION OK");
                while(true)
                {
                    byte[] rec = new byte[1024]; 
                    int readCount = rDis.read(rec);
                    // A negative count means the peer closed the stream, so the loop ends and the
                    // socket is closed.
                    if (readCount < 0) {
                        break;
                    }
                    if (readCount > 0) {
                     // Decodes with the platform default charset, matching how convert encodes
                     // outgoing text.
                     String s = new String(rec, 0, readCount);
                     addMessage(s);
                    }
                }
                rSocket.close();
            }
            catch(Exception ae)
            {
                ae.printStackTrace();
                addMessage("REC CANT CONNECT");
            }
        }
    };
    public static void main( String[] args )
    {
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(320,400);
        
        ipText = new JTextField("0.0.0.0");
        ipText.setBounds(10, 10, 200, 30);
        
        
        portText = new JTextField("44444");
        portText.setBounds(210, 10, 100, 30);
        
        connectB = new JButton("Connect");
        connectB.setBounds(110,50,100,30);
        
        connectB.addActionListener(new ActionListener() { 
            public void actionPerformed(ActionEvent e) {
                // Only one listener runs at a time, so pressing Connect while it is alive does
                // nothing. Once it ends, the next press reconnects using the current field values.
                if (listenThread == null || !listenThread.isAlive()) {
                    listenThread = new Thread(receiveLoop);
                    listenThread.start();
                }
            } 
        } );
        
        myUserT = new JTextField("Nick");
        myUserT.setBounds(10, 50, 100, 30);
            

        messagesL = new JList(messages);
        sPane = new JScrollPane(messagesL);
        sPane.setBounds(10, 100, 300, 180);
        
        messageT = new JTextField("Message");
        messageT.setBounds(10, 290, 300, 30);
        
        mSendB = new JButton("Send");
        mSendB.setBounds(110,330,100,30);
        
        // This handler runs on the event dispatch thread, so socket work and whole file transfers
        // block the window until they finish. Entries posted through addMessage appear only after
        // the handler returns.
        mSendB.addActionListener(new ActionListener() { 
            public void actionPerformed(ActionEvent e) {
                try
                {
                    InetAddress tAddr = InetAddress.getByName(ipText.getText());
                    int tPort = Integer.parseInt(portText.getText());

                    String messString = messageT.getText();
                    // padded so the prefix checks below never run past the end of short messages
                    String toCheckString = messString+"xdddddddd";
                    if(toCheckString.substring(0,5).equals("/FILE"))
                    {
                        // The file path starts after "/FILE " at index 6, so "/FILE docs/a.txt"
                        // gives "docs/a.txt". Input of exactly "/FILE" makes substring throw, and
                        // the catch below shows "CANT SEND".
                        String fileName = messString.substring(6,messString.length());
                        System.out.println(fileName);
                        File sendFile= new File(fileName);
                        if(sendFile.exists() && sendFile.isFile())
                        {
                            System.out.println(sendFile.length());
                            Socket tSocket = new Socket(tAddr, tPort);
                            DataOutputStream tDos = new DataOutputStream(tSocket.getOutputStream());
                            
                            String[] parsed = messString.split("/");
                            
                            // Only the last '/'-separated piece goes in the header. A 120-byte
                            // "docs/a.txt" sends "Nick> /FILE a.txt 120".
                            tDos.write(convert(myUserT.getText()+"> /FILE "+parsed[parsed.length-1] +" "+sendFile.length()));
                            byte[] fileContent = Files.readAllBytes(sendFile.toPath());
                            
                            // The header connection is closed before the data connection on port+2
                            // is opened.
                            tSocket.close();
                            
                            Socket fSocket = new Socket(tAddr, tPort+2);
                            DataOutputStream fDos = new DataOutputStream(fSocket.getOutputStream());
                            
                            
                            int wyslano = 0;
                            
                            // Sends 1024-byte slices and trims the last one. A 2500-byte file goes
                            // as 1024, 1024 and 452, logging 1024, 2048 and 2500.
                            while(wyslano<sendFile.length())
                            {
                            
                                int tobyte = 1024;
                                
                                if(wyslano+tobyte>fileContent.length)
                                    tobyte = fileContent.length-wyslano;
                                
                                fDos.write(fileContent, wyslano, tobyte);
                                wyslano+=tobyte;
                                addMessage("WYSLANO: "+wyslano);
                            
                            }
                            
                            messageT.setText("");
                            
                            fSocket.close();
                        }
                        else
                        {
                            addMessage("ZLY PLIK!");
                        }
                    }
                    else if(toCheckString.substring(0,9).equals("/DOWNLOAD"))
                    {
                        
                        Socket tSocket = new Socket(tAddr, tPort);
                        DataOutputStream tDos = new DataOutputStream(tSocket.getOutputStream());
                        tDos.write(convert(myUserT.getText()+"> /DOWNLOAD "+messString.substring(10, messString.length())));
                        tSocket.close();
                        
                        
                        // Files are received on port+2. The first read there is parsed as the file
                        // size in decimal text.
                        Socket fSocket = new Socket(tAddr, tPort+2);
                        DataInputStream fDis = new DataInputStream(fSocket.getInputStream());
                        
                        
                        byte[] rec = new byte[1024];
                        
                        String s = new String();
                        if (fDis.read(rec) > 0) {
                            // Decodes the whole 1024-byte buffer. trim() strips the trailing zero
                            // bytes, so "120" followed by zeros parses as 120. If nothing is read,
                            // s stays empty, parseInt throws, and "CANT SEND" is shown.
                            s = new String(rec);
                            System.out.println(s);
                        }
                        
                        int received = 0;
                        
                        List<byte[]> fileBList = new ArrayList<>();
                        
                        int fileSize = Integer.parseInt(s.trim());
                        
                        // Collects chunks until fileSize bytes have arrived or the stream ends
                        // early.
                        while(received<fileSize)
                        {
                            rec = new byte[1024]; 
                            int readCount = fDis.read(rec);
                            if (readCount < 0) {
                                break;
                            }
                            if (readCount > 0) {
                                fileBList.add(ArrayUtils.subarray(rec, 0, readCount));
                            }
                            received+=readCount;
                            addMessage("POBRANO: "+received);
                        }
                        fSocket.close();
                        
                       
                        
                        // Joins the chunks in arrival order, and a size of 0 yields an empty
                        // array. The subarray below cuts the result to fileSize, so if 130 bytes
                        // arrive for size 120, only the first 120 are written.
                        byte[] fileB = fileSize > 0 ? fileBList.get(0) : new byte[0];
                        for(int i = 1;i<fileBList.size();i++)
                        {
                            fileB = ArrayUtils.addAll(fileB, fileBList.get(i));
                        }
                        
                        // Writes to the name exactly as typed, resolved against the working
                        // directory.
                        FileUtils.writeByteArrayToFile(new File(messString.substring(10, messString.length())), ArrayUtils.subarray(fileB, 0, fileSize));
                        addMessage("ZAPISANO PLIK");
                    }
                    
                    else
                    {
                        // A plain line goes out as "Nick> hello" on its own connection, which is
                        // closed right after writing.
                        Socket tSocket = new Socket(tAddr, tPort);
                        DataOutputStream tDos = new DataOutputStream(tSocket.getOutputStream());
                        tDos.write(convert(myUserT.getText()+"> "+messString));
                        messageT.setText("");
                        tSocket.close();
                    }
                }
                catch(Exception ae)
                {
                    ae.printStackTrace();
                    addMessage("CANT SEND");
                }
            } 
        } );
        
        
        frame.add(ipText);
        frame.add(portText);
        frame.add(sPane);
        frame.add(messageT);
        frame.add(mSendB);
        frame.add(myUserT);
        frame.add(connectB);
        // The null layout makes the setBounds positions above apply directly inside the 320x400
        // frame.
        frame.setLayout(null);
        frame.setVisible(true);
        
        
    }
    
    /**
     * Encodes with the platform default charset.
     */
    static synchronized byte[] convert(String wiad)
    {
        return wiad.getBytes();
    }
    
    /**
     * Safe to call from any thread, since the append is queued with invokeLater on the Swing event
     * thread and runs in call order. Resetting the model to the same instance refreshes the list.
     */
    static synchronized void addMessage(String mess)
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                messages.addElement(mess);
                messagesL.setModel(messages);
            }
        });
    }
}
