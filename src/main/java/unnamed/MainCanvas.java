package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas. Its thread runs a frame (GameMain.runFrame) about every 60 ms into the
 * top-left 128 by 128 area of an image, which paint shows in the middle of the screen. Phone keys
 * become the key bits that GameMain tests.
 */
final class MainCanvas extends Canvas implements Runnable {
    /**
     * Twice the game's size: MicroEmulator's drawRGB ignores the clip and throws past the image's
     * edge, and the game's panels reach past the 128 by 128 area's right and bottom edges (to y 146
     * at most); GameMain.drawPanel cuts those that start left of or above it.
     */
    private final Image screen = Image.createImage(256, 256);
    private final Graphics screenGraphics = screen.getGraphics();
    private volatile boolean running;

    MainCanvas() {
        setFullScreenMode(true);
    }

    void start() {
        running = true;
        new Thread(this).start();
    }

    void stop() {
        running = false;
    }

    public void run() {
        GameMain.create();
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            GameMain.runFrame((int) (now - last), screenGraphics);
            last = now;
            repaint();
            serviceRepaints();
            long wait = now + 60 - System.currentTimeMillis();
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        int x = getWidth() - 128 >> 1;
        int y = getHeight() - 128 >> 1;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.clipRect(x, y, 128, 128);
        g.drawImage(screen, x, y, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        GameMain.keyDown(keyBit(keyCode));
    }

    protected void keyRepeated(int keyCode) {
        GameMain.keyRepeat(keyBit(keyCode));
    }

    protected void keyReleased(int keyCode) {
        GameMain.keyUp(keyBit(keyCode));
    }

    protected void hideNotify() {
        GameMain.suspend();
    }

    protected void showNotify() {
        GameMain.resume();
    }

    /**
     * The key bit of a phone key: digit d gives bit 7 + d, '*' bit 17 and '#' bit 18; the left and
     * right soft keys (-6, -7) bits 5 and 6, the clear key (-8) bit 19 and the delete key (127)
     * bit 23. Any other key gives its game action: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16.
     */
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << 7 + keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case KEY_STAR:
                return 131072;
            case KEY_POUND:
                return 262144;
            case -6:
                return 32;
            case -7:
                return 64;
            case -8:
                return 524288;
            case 127:
                return 8388608;
            default:
                break;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }
}
