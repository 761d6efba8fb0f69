/*
 * Loads one audio resource into a prefetched Player and plays or stops it, restarting it at end of
 * media while looping is set. A static helper vibrates the device. Every operation swallows its
 * exceptions, so a failed setup shows no error and later play or stop calls fail silently too.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
    public Player player;
    public boolean looping;

    public final void playerUpdate(Player p, String event, Object data) {
        // Restarting at end of media loops the sound while looping is set.
        if (event == PlayerListener.END_OF_MEDIA && this.looping)
            play();
    }

    public final void setup(String filename) {
        try {
            String type;

            // The MIME type is picked by finding the extension anywhere in the name, not only at
            // its end; an unknown extension gives plain "audio/".
            if (filename.indexOf(".mid") >= 0)
                type = "midi";
            else if (filename.indexOf(".amr") >= 0)
                type = "AMR";
            else if (filename.indexOf(".wav") >= 0)
                type = "x-wav";
            else
                type = "";

            this.player = Manager.createPlayer(Runtime.getRuntime()
                .getClass().getResourceAsStream(filename), "audio/" + type);

            this.player.realize();
            this.player.prefetch();
            this.player.addPlayerListener(this);
            this.player.getControl("VolumeControl");
        } catch (Exception ex) {}
    }

    public final void play() {
        try {
            this.player.start();
        } catch (Exception ex) {}
    }

    public final void stop() {
        try {
            this.player.stop();
        } catch (Exception ex) {}
    }

    public static void vibrate(int duration) {
        try {
            // Vibrates for duration milliseconds with a setting of 100; any failure is ignored.
            DeviceControl.startVibra(100, duration);
        } catch (Exception ex) {}
    }
}
