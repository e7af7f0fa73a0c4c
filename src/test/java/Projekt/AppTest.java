package Projekt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

// App keeps its window and its receive thread in static fields: it is started once and every test shares it.
public class AppTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        App.main(new String[0]);
    }

    @Test
    public void startOpensTheMessagesWindow()
    {
        assertTrue(App.frame.isVisible());
        assertEquals("Messages", App.frame.getTitle());
        assertEquals(Arrays.<Component>asList(App.ipText, App.portText, App.sPane, App.messageT, App.mSendB, App.myUserT, App.connectB),
                Arrays.asList(App.frame.getContentPane().getComponents()));
    }
}
