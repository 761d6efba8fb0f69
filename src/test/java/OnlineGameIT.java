import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two players through the server stand-in: this JVM's game logs in as "baaaaaa" and accepts; the
 * second game (OnlinePeer, its own JVM) logs in as "caaaaaa" and challenges. The steps build on
 * each other, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineGameIT {
    private static OnlinePeer peer;
    private static GameDriver game;
    private static String[] labels;

    @BeforeClass
    public static void logBothIn() throws Exception {
        String jad = GameDriver.jadForPort(OnlinePeer.startServer(0));
        peer = OnlinePeer.start(jad);
        game = GameDriver.startWith(jad);
        game.waitForScreen(76, 20000);
        game.press(-6);
        game.waitForScreen(1, 10000);
        labels = (String[]) game.get("labels");
        // Multiplayer, online, Play, the name editor: one letter changed, log in.
        for (int key : new int[] {-2, -5, -2, -2, -5, -5, -2, -6}) {
            game.press(key);
        }
        game.waitForScreen(70, 10000);
        for (int key : new int[] {-2, -5, -2, -2, -5, -5, -2, -2, -6}) {
            peer.press(key);
        }
        peer.waitForScreen(70);
    }

    @AfterClass
    public static void stopPeer() {
        peer.stop();
    }

    @Test
    public void a_lobbyListsThePlayersAndAChallengeCanBeDeclinedOrCancelled() throws Exception {
        // The peer refreshes its lobby and picks the other player (the first row).
        peer.press(-6);
        waitUntil("[baaaaaa, caaaaaa]", "nameList");
        // Back from the level choice before any challenge returns to the lobby.
        peer.press(-5);
        peer.waitForScreen(72);
        peer.press(-7);
        peer.waitForScreen(70);
        peer.press(-5);
        peer.waitForScreen(72);
        peer.press(-6);
        game.waitForScreen(71, 5000);
        assertEquals("caaaaaa", game.get("opponentName"));
        assertEquals(1, ((Integer) game.get("mapNumber")).intValue());
        // Declined: the challenger reads 186 with the name.
        game.press(-7);
        game.waitForScreen(70, 5000);
        peer.waitForScreen(69);
        assertEquals(labels[186] + "  baaaaaa", peer.get("noticeText"));
        peer.press(-7);
        peer.waitForScreen(70);

        // Cancelled by the challenger: the challenged player is back in the lobby.
        peer.press(-5);
        peer.waitForScreen(72);
        peer.press(-6);
        game.waitForScreen(71, 5000);
        peer.press(-7);
        peer.waitForScreen(70);
        game.waitForScreen(70, 5000);
    }

    @Test
    public void b_acceptedChallengeLoadsTheSameMapAndTheMovesReachTheOtherPhone() throws Exception {
        peer.press(-5);
        peer.waitForScreen(72);
        peer.press(-6);
        game.waitForScreen(71, 5000);
        game.press(-6);
        // Both play /net/level1.dat; the accepting player placed the units and moves first.
        game.waitForScreen(2, 10000);
        peer.waitForScreen(2);
        assertEquals("10", peer.get("mapWidth"));
        assertEquals(Boolean.TRUE, game.get("playerTurn"));
        assertEquals("false", peer.get("playerTurn"));
        Object[] units = (Object[]) game.get("units");
        assertEquals(String.valueOf(units.length), peer.ask("get units").split(",").length + "");
        for (int id = 1; id <= units.length; id++) {
            assertEquals(OnlinePeer.unitAt(game, (byte) id), peer.unit(id));
        }

        // One unit moves: '#' picks an own unit, an arrow moves the cursor, fire moves it there.
        byte id = 0;
        String from = null;
        for (int i = 0; i < 8 && (from == null || from.equals(OnlinePeer.unitAt(game, id))); i++) {
            game.press(35);
            Thread.sleep(500);
            id = ((Byte) game.get("selectedUnit")).byteValue();
            from = OnlinePeer.unitAt(game, id);
            game.press(new int[] {-4, -2, -3, -1}[i % 4]);
            Thread.sleep(800);
            game.press(-5);
            Thread.sleep(1500);
        }
        String to = OnlinePeer.unitAt(game, id);
        assertNotEquals(from, to);
        // The player ends the turn ('0', yes): the moves go to the other phone, which replays them.
        game.waitForScreen(2, 5000);
        game.press(48);
        game.waitForScreen(27, 5000);
        game.press(-5);
        long end = System.currentTimeMillis() + 15000;
        while (!peer.unit(id).equals(to) || !peer.get("playerTurn").equals("true")) {
            assertTrue("moved to " + to + ", the other phone has " + peer.unit(id), System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
        assertEquals(Boolean.FALSE, game.get("playerTurn"));
    }

    @Test
    public void c_theWinnerReportsTheWinAndTheRankingShowsIt() throws Exception {
        // The fights are left out: the other side's units leave the winner's board.
        Object[] units = (Object[]) game.get("units");
        for (int i = 0; i < units.length; i++) {
            if (units[i].getClass().getField("hostile").getBoolean(units[i])) {
                units[i] = null;
            }
        }
        game.waitForScreen(44, 15000);
        game.press(-6);
        game.waitForScreen(70, 5000);
        // Online menu, Records: the ranking (screen 73).
        game.press(-7);
        game.waitForScreen(45, 5000);
        game.press(-2);
        game.press(-5);
        game.waitForScreen(73, 5000);
        long end = System.currentTimeMillis() + 5000;
        while (!"[baaaaaa, caaaaaa]".equals(Arrays.toString((String[]) game.get("nameList")))) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        int[] scores = (int[]) game.get("scores");
        assertEquals(1, scores[0]);
        assertEquals(0, scores[1]);
    }

    @Test
    public void d_leavingTheOnlineMenuEndsTheOpponentsGameWithConnectionLost() throws Exception {
        // The peer is still in the game it lost; this player leaves the online menu (logout).
        game.press(-7);
        game.waitForScreen(45, 5000);
        game.press(-7);
        game.waitForScreen(21, 5000);
        assertFalse(((Boolean) game.get("connection").getClass().getField("running").get(game.get("connection"))).booleanValue());
        long end = System.currentTimeMillis() + 5000;
        while (!labels[187].equals(peer.get("messageText"))) {
            assertTrue(peer.get("messageText"), System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    private static void waitUntil(String expected, String peerField) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!expected.equals(peer.get(peerField))) {
            assertTrue(peer.get(peerField), System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
