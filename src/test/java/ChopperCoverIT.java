import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChopperCoverIT {
    @Test
    public void coverShieldsNoChopperAndStaysUnderIt() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.newCampaign();
        game.closeDialogs();
        byte[][] tiles = (byte[][]) game.get("tileTypes");

        // The enemy at (2,4) made a chopper (type 31) over cover: Cole's shot (8 against
        // vehicles) lands, and the cover stays for the units it shields.
        Object chopper = game.unit(13);
        chopper.getClass().getField("type").setByte(chopper, (byte) 31);
        tiles[2][4] = 48;
        game.cursorTo(2, 6);
        game.press(GameDriver.FIRE);
        game.cursorTo(2, 4);
        game.press(GameDriver.FIRE);
        game.waitForScreen(7, 3000);
        assertEquals("-8", game.get("message"));
        game.waitForScreen(2, 10000);
        assertEquals(17, GameDriver.intField(chopper, "energy"));
        assertEquals(48, tiles[2][4]);
    }
}
