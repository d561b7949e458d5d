package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import com.ea.sdk.SDKMIDlet;

/**
 * Sound and vibration manager.
 * A sound is a numbered data entry holding a standard MIDI file, which the
 * attached host hands over (GameMain.readResource). The sound and vibration options are checked
 * by GameMain before it calls play, stop and vibrate, so they are not checked here. A media
 * failure (no audio device, for one) leaves the game silent; it never stops the game.
 */
final class Settings {
    private static Settings instance;

    private Updatable host;
    private final Hashtable sounds = new Hashtable();
    private Player player;
    private int currentId = -1;
    private int loopCount = 1;
    private int state;

    static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    void attach(Updatable host) {
        this.host = host;
    }

    /**
     * State 1 lets play() keep a sound that is still playing instead of starting it again, so that
     * GameMain can ask for its looping music without cutting it off; state 0 always restarts.
     */
    void setState(int state) {
        this.state = state;
    }

    /** Stops the sound and drops the cached sound data, e.g. before a level is loaded. */
    void reset() {
        stop();
        sounds.clear();
    }

    /** The loop count of the next play(): -1 loops until stop(), 1 plays once. */
    void setLoopCount(int count) {
        loopCount = count;
    }

    void play(int soundId) {
        if (state == 1 && soundId == currentId && player != null && player.getState() == Player.STARTED) {
            return;
        }
        stop();
        try {
            Integer key = new Integer(soundId);
            byte[] data = (byte[]) sounds.get(key);
            if (data == null) {
                data = host.readResource(soundId);
                sounds.put(key, data);
            }
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            currentId = soundId;
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
            stop();
        }
    }

    void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
        currentId = -1;
    }

    void vibrate(int ms) {
        try {
            Display.getDisplay(SDKMIDlet.instance).vibrate(ms);
        } catch (Exception e) {
        }
    }
}
