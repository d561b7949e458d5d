package unnamed;

import javax.microedition.lcdui.Display;

import com.ea.sdk.SDKMIDlet;

/** The game's MIDlet: it shows the game canvas, whose thread runs the frames. */
public final class GameMIDlet extends SDKMIDlet {
    private MainCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas();
            canvas.start();
        } else {
            GameMain.resume();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        GameMain.suspend();
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }
}
