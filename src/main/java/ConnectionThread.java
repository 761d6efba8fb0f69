// The network loop that connect() starts: runs the game's connection every 2 ms. A class of its
// own, as MicroEmulator's class loader cannot read the nest attributes of an inner class.
final class ConnectionThread extends Thread {
    private final GameScreen game;

    ConnectionThread(GameScreen screen) {
        game = screen;
    }

    public final void run() {
        while (true) {
            game.connection.run();
            try {
                Thread.sleep(2L);
            } catch (Exception e) {
            }
        }
    }
}
