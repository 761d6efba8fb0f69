import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

public class OnlineConnectIT {
    @Test
    public void onlineRowShowsConnectionLostWithoutServerAndTheOnlineMenuWithIt() throws Exception {
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        GameDriver game = GameDriver.startWith(GameDriver.jadForPort(port));
        game.waitForScreen(76, 20000);
        game.press(-6);
        game.waitForScreen(1, 10000);
        String[] labels = (String[]) game.get("labels");

        // Main menu row 1 (multiplayer), then its row 2 (online): nobody listens on the port.
        game.press(-2);
        game.press(-5);
        game.waitForScreen(21, 5000);
        game.press(-2);
        game.press(-2);
        game.press(-5);
        game.waitForScreen(69, 5000);
        assertEquals(labels[187], game.get("noticeText"));
        game.press(-7);
        game.waitForScreen(1, 5000);

        // With the server stand-in on that port the handshake leads to the online menu (the menus
        // keep their rows).
        OnlinePeer.startServer(port);
        game.press(-5);
        game.waitForScreen(21, 5000);
        game.press(-5);
        game.waitForScreen(45, 5000);
        assertEquals(Boolean.TRUE, game.get("connection").getClass().getField("running").get(game.get("connection")));
    }
}
