package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Phone keys to key bits, and the pressed / held / released / used / repeated queries over frames. */
public class KeysTest {
    @BeforeClass
    public static void bootSuspended() {
        Phone.boot(null, null);
        // Screen 25 runs no tick, so the frames only end the key edges.
        Phone.set("currentScreen", new Integer(25));
    }

    @Test
    public void phoneKeysGiveTheirBits() {
        int[] codes = {-1, -2, -3, -4, -5, -6, -7, -8, 127, 42, 35, 48, 49, 50, 52, 53, 54, 56};
        int[] bits = {1, 2, 4, 8, 16, 32, 64, 524288, 8388608, 131072, 262144, 128, 256, 512, 2048, 4096, 8192, 32768};
        for (int i = 0; i < codes.length; i++) {
            Phone.press(codes[i]);
            assertEquals("key " + codes[i], bits[i], GameMain.heldKeys);
            Phone.release(codes[i]);
        }
    }

    @Test
    public void pressHoldRelease() {
        Phone.canvas.keyPressed(Phone.FIRE);
        assertTrue(GameMain.hasPressedFlag(4112));
        Phone.frames(1);
        assertFalse(GameMain.hasPressedFlag(4112));
        assertTrue(GameMain.hasFlag(4112));
        Phone.frames(1);
        // The press was asked about (used), so its release is not reported.
        Phone.canvas.keyReleased(Phone.FIRE);
        assertFalse(GameMain.hasFlag(4112));
        assertFalse(GameMain.hasReleasedFlag(4112));
        // A press that nothing asked about is reported when it is released.
        Phone.press(Phone.LSK);
        Phone.canvas.keyReleased(Phone.LSK);
        assertTrue(GameMain.hasReleasedFlag(32));
        Phone.frames(1);
        assertFalse(GameMain.hasReleasedFlag(32));
    }

    @Test
    public void tapWithinAFrameResetAndRepeat() {
        // Pressed and released before the frame runs: held and released in that frame, then gone.
        Phone.canvas.keyPressed(Phone.UP);
        Phone.canvas.keyReleased(Phone.UP);
        assertTrue(GameMain.hasReleasedFlag(1));
        assertTrue(GameMain.hasFlag(1));
        Phone.frames(1);
        assertFalse(GameMain.hasFlag(1));
        Phone.press(Phone.RIGHT);
        GameMain.resetInput(0);
        assertFalse(GameMain.hasFlag(8));
        Phone.canvas.keyRepeated(Phone.RIGHT);
        assertTrue(GameMain.isKeyRepeated(8200));
        assertFalse(GameMain.hasPressedFlag(8200));
        Phone.release(Phone.RIGHT);
        assertFalse(GameMain.isKeyRepeated(8200));
    }
}
