/*
 * Connects the app to a local MsLogonServer before each test and closes it afterwards, so
 * subclasses can check, in order, the events the server recorded.
 */
package nine.controller;

import org.junit.After;
import org.junit.Before;

import java.util.concurrent.TimeUnit;

import ultravnc.MsLogonServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Tests that start connected to the MS-Logon stand-in (a Windows PC) and read what it got. */
public abstract class Connected extends AppTest {

    protected MsLogonServer server;
    protected MainScreen main;

    @Before
    public void connect() throws Exception {
        server = new MsLogonServer(0, "u", "p", 800, 600, false);
        main = new MainScreen();
        main.connect(server);
        // Consumes the first event after logon, a pointer at 400,300, which is half the 800 by 600
        // given to the server, so each test's expect calls start from its own input.
        expect("pointer 0 400 300");
    }

    @After
    public void close() throws Exception {
        server.close();
    }

    protected void expect(String... lines) throws InterruptedException {
        for (String line : lines)
            assertEquals(line, server.events.poll(5, TimeUnit.SECONDS));
    }

    protected void expectNothing() throws InterruptedException {
        assertNull(server.events.poll(300, TimeUnit.MILLISECONDS));
    }
}
