import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

public class OnlineLoginIT {
    @Test
    public void nameEditorLogsInRefusesATakenNameAndLogsInAgainWithTheStoredName() throws Exception {
        int port = OnlinePeer.startServer(0);
        // Another player, speaking the protocol itself, is logged in as "baaaaaa".
        Socket other = new Socket("127.0.0.1", port);
        // With the 10-second read timeout, a missing reply fails the read instead of blocking the
        // test.
        other.setSoTimeout(10000);
        DataOutputStream out = new DataOutputStream(other.getOutputStream());
        DataInputStream in = new DataInputStream(other.getInputStream());
        // The login is two raw byte frames followed by four writeUTF strings, each a two-byte
        // length and then the text.
        out.write(new byte[] {1, 5, 0, 0, 0, 0});
        out.write(new byte[] {3, 14, 0, 0, 0, 38, 0, 0, 0, 2});
        for (String s : new String[] {"name", "baaaaaa", "password", "baaaaaa"}) {
            out.writeUTF(s);
        }
        // The replies are read by their shape: byte 1, one byte, an int length and that many
        // bytes, then byte 3 and five bytes, then byte 0 and a long kept as the raw client's id.
        // Every byte must be consumed, or the later reads would start in the middle of a message.
        assertEquals(1, in.readByte());
        in.readByte();
        in.readFully(new byte[in.readInt()]);
        assertEquals(3, in.readByte());
        in.readFully(new byte[5]);
        assertEquals(0, in.readByte());
        long otherId = in.readLong();

        // connect leaves the game in the online menu, screen 45.
        GameDriver game = connect(port);
        String[] labels = (String[]) game.get("labels");
        // Play, the name editor: "baaaaaa" is taken, so the login is refused with 182.
        game.press(-5);
        game.waitForScreen(68, 5000);
        game.press(-2);
        game.press(-6);
        game.waitForScreen(69, 5000);
        assertEquals(labels[182], game.get("noticeText"));
        game.press(-7);
        game.waitForScreen(68, 5000);
        // "bbaaaaa" logs in: the lobby lists both players.
        game.press(-4);
        game.press(-2);
        game.press(-6);
        game.waitForScreen(70, 5000);
        waitForLobby(game, "[baaaaaa, bbaaaaa]");

        // Back to the online menu and back again: the game logs out, the other player hears it.
        game.press(-7);
        game.waitForScreen(45, 5000);
        game.press(-7);
        game.waitForScreen(21, 5000);
        // The logout reaches the raw client as byte 120, byte 10, an int that is skipped, and the
        // game's id as a long, which must differ from the raw client's own.
        assertEquals(120, in.readByte());
        assertEquals(10, in.readByte());
        in.readInt();
        long gameId = in.readLong();
        assertTrue(gameId != otherId);

        // Online again: Play logs in with the stored name, straight to the lobby.
        game.press(-5);
        game.waitForScreen(45, 5000);
        game.press(-5);
        game.waitForScreen(70, 5000);
        waitForLobby(game, "[baaaaaa, bbaaaaa]");
        // The id the game holds after the second login equals the one heard at logout.
        assertEquals(gameId, ((Long) game.get("playerId")).longValue());
        other.close();
    }

    /**
     * Starts a game against a JAD for the given port, passes screen 76 to the main menu, and picks
     * the multiplayer row and then the online row.
     */
    private static GameDriver connect(int port) throws Exception {
        GameDriver game = GameDriver.startWith(GameDriver.jadForPort(port));
        game.waitForScreen(76, 20000);
        game.press(-6);
        game.waitForScreen(1, 10000);
        game.press(-2);
        game.press(-5);
        game.waitForScreen(21, 5000);
        game.press(-2);
        game.press(-2);
        game.press(-5);
        game.waitForScreen(45, 5000);
        return game;
    }

    /**
     * Polls nameList every 50 ms for up to 5 seconds. Arrays.toString gives the "[a, b]" form, so
     * the names must come in that order, and a timeout reports the current list.
     */
    private static void waitForLobby(GameDriver game, String names) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!names.equals(Arrays.toString((String[]) game.get("nameList")))) {
            assertTrue(Arrays.toString((String[]) game.get("nameList")), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
