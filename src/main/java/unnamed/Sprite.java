package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite set: frames and the animation sequences made of them. The art is missing, so every
 * frame is a plain box of one colour.
 *
 * A frame is a box placed relative to the draw point (its anchor); characters are anchored at
 * the feet, tiles and screen icons at their top-left corner. The transform (3 bits) works on the
 * box about the anchor: bit 0 mirrors x, bit 1 mirrors y, then bit 2 turns it 90 degrees
 * clockwise, (x, y) to (-y, x). Drawing and computeBounds place the box the same way.
 *
 * Data of a set (archive entry 4 for set 0, 5 for set 1, 30 + k for set k = 2..31):
 *   u8 colourCount C, then C x s32 colour (0xRRGGBB). Colour 0 is the default; paletteIndex
 *      p >= 0 selects colour p + 1 when the set has one.
 *   u8 frameCount F, then F x (s8 left, s8 top, u8 width, u8 height, u8 style). Style bits 0-3
 *      darken the colour by n/16, bit 4 draws the outline only, and bit 5 leaves out the darker
 *      1-pixel outline that a filled box otherwise gets.
 *   u8 sequenceCount S, s16 stepCount T (the sum of all n below), then S x (u8 n, n x (u8 frameId,
 *      u8 duration)). A duration counts ticks; 0 holds the frame.
 *
 * The sets (the entry files list every frame box and sequence step, with comments):
 *   0   effects and shots: seq 0 glow that follows an actor (kind 5 after reset), 1 bolt (shot
 *       types 1-7), 2 big bolt (type 8), 7 puff of a dying kind-32 creature; 3-6 free
 *   1   player, and NPC type 1 in paletteIndex 0: 33 frames (facing * 8 + pose, 32 lying), 56
 *       sequences in groups of four by facing (up, right, down, left): 0 walk, 4 idle, 8 cast,
 *       12 release, 16 summon, 20 hit, 24 down, 28 get up, 32 fidget, 36 combat idle, 40 combat
 *       cast, 44 state 4, 48 state 5, 52 combat release
 *   16  enemy (kind 12), same frames, 52 sequences: 0 walk, 4 idle, 8 attack, 12 state 5,
 *       16 state 7, 20 stagger, 24 down, 28 get up, 32 unused, 36 state 6, 40 appear, 44 vanish,
 *       48 fast walk
 *   20, 19, 23  NPC types 0, 2, 3, same frames: 20 has sequences 0-35 as set 1, 19 has 0-7, 23
 *       only 0 (types 2 and 3 use sequence 0 in every state)
 *   2   menu pieces: frame 0 divider, 3/5/7/9 arrows up/right/down/left; seq 0 current page dot,
 *       seq 1 page dot
 *   3   frame 0 talk marker.  5  aim trail marks, seq = angle (0-7) * 2 + parity
 *   7   lock-on reticle (kind 202): frames 0-5 arms (odd = blink), 12/13 highlight corners;
 *       seq 0/1 for states 5/6
 *   8   containers (kind 2): seq 0-3 closed, opening, open, closing, 4-7 a second variant;
 *       frame 8 the body box
 *   9   quick-action strip, frames 0-3.  10  pickups: seq 2/3/4 items 0/1/2, seq 0 the others
 *   11  inventory: frames 0/1 tabs, 2 tab bar, 5/6 list arrows; seq 0 the item cursor
 *   12  puff (kind 204): seq 0 appear, 1 vanish.  13  soft-key icons 0-11, 15x14 from the top-left
 *   14  kind 32: seq 0 hop, 4 idle, 8 attack or die, each plus facing
 *   15  kind 33: seq 0-1 rise, 2-5 hover, 6-10 arcs of 9 frames (10 is also the hit effect)
 *   18  kind 40: seq 0 intact, 1-2 hit, 3 breaking, 4 destroyed
 *   25  menu placeholder.  29-31  tile sets: frames 0-15, 24x24 tiles darkened 0-15/16
 *   4, 6, 17, 21, 22, 24, 26-28  scenery for room data (kinds 3/16 give a frame id, kind 5 a
 *       sequence): frames 0-9 anchored at the bottom centre, sequences 0-3
 */
final class Sprite {
    /** Option bits from GameMain.spriteTypes, plus 0x800 (needed, set by the game) and 0x1000 (loaded). */
    int flags;
    /** -1 draws in the default colour. */
    int paletteIndex = -1;
    /** First step of each sequence in sequenceFrames; one extra entry ends the last sequence. */
    short[] sequenceStarts;
    /** Frame id of each step, read & 0xff. */
    byte[] sequenceFrames;
    /** {left, top, right, bottom} left by computeBounds; right and bottom are exclusive. */
    static int[] bounds = new int[4];

    private static Graphics graphics;
    private static int[] box = new int[4];
    private static int[] point = new int[2];
    private int[] colours;
    private byte[] frames;
    private byte[] durations;

    Sprite(int flags) {
        this.flags = flags;
    }

    static void setGraphics(Graphics g) {
        graphics = g;
    }

    void load(int entryId) {
        Archive in = new Archive(entryId);
        load(in);
        in.close();
    }

    void load(Archive in) {
        int n = in.read();
        colours = new int[n];
        for (int i = 0; i < n; i++) {
            colours[i] = in.readInt();
        }
        n = in.read() * 5;
        frames = new byte[n];
        for (int i = 0; i < n; i++) {
            frames[i] = (byte) in.read();
        }
        n = in.read();
        int steps = in.readShort();
        sequenceStarts = new short[n + 1];
        sequenceFrames = new byte[steps];
        durations = new byte[steps];
        int step = 0;
        for (int i = 0; i < n; i++) {
            sequenceStarts[i] = (short) step;
            for (int k = in.read(); k > 0; k--) {
                sequenceFrames[step] = (byte) in.read();
                durations[step++] = (byte) in.read();
            }
        }
        sequenceStarts[n] = (short) step;
        flags |= 0x1000;
    }

    void unload() {
        colours = null;
        frames = null;
        durations = null;
        sequenceStarts = null;
        sequenceFrames = null;
        flags &= ~0x1000;
    }

    /**
     * Only call: sprites[13].setAnimation(58) at start-up, before set 13 is loaded. Nothing in the
     * game shows what it does, so it does nothing.
     */
    void setAnimation(int value) {
    }

    void drawFrame(int frameId, int x, int y, int transform) {
        place(box, frameId, x, y, transform);
        int style = frames[frameId * 5 + 4];
        int colour = colours[paletteIndex >= 0 && paletteIndex + 1 < colours.length ? paletteIndex + 1 : 0];
        int shade = 16 - (style & 15);
        colour = (colour >> 16 & 255) * shade / 16 << 16 | (colour >> 8 & 255) * shade / 16 << 8 | (colour & 255) * shade / 16;
        int width = box[2] - box[0];
        int height = box[3] - box[1];
        graphics.setColor(colour);
        if ((style & 16) != 0) {
            graphics.drawRect(box[0], box[1], width - 1, height - 1);
            return;
        }
        graphics.fillRect(box[0], box[1], width, height);
        if ((style & 32) == 0) {
            graphics.setColor(colour >> 1 & 0x7f7f7f);
            graphics.drawRect(box[0], box[1], width - 1, height - 1);
        }
    }

    void drawAnimFrame(int seq, int idx, int x, int y, int transform) {
        drawFrame(getFrameId(seq, idx), x, y, transform);
    }

    int getFrameId(int seq, int idx) {
        return sequenceFrames[sequenceStarts[seq] + idx] & 0xff;
    }

    int getFrameCount(int seq) {
        return sequenceStarts[seq + 1] - sequenceStarts[seq];
    }

    int getDuration(int seq, int idx) {
        return durations[sequenceStarts[seq] + idx] & 0xff;
    }

    void computeBounds(int frameId, int x, int y, int transform) {
        place(bounds, frameId, x, y, transform);
    }

    /** The centre of the frame's box (untransformed) drawn at (x, y); the array is reused. */
    int[] screenPos(int frameId, int x, int y) {
        int i = frameId * 5;
        point[0] = x + frames[i] + ((frames[i + 2] & 255) >> 1);
        point[1] = y + frames[i + 1] + ((frames[i + 3] & 255) >> 1);
        return point;
    }

    private void place(int[] rect, int frameId, int x, int y, int transform) {
        int i = frameId * 5;
        int left = frames[i];
        int top = frames[i + 1];
        int right = left + (frames[i + 2] & 255);
        int bottom = top + (frames[i + 3] & 255);
        int t;
        if ((transform & 1) != 0) {
            t = left;
            left = -right;
            right = -t;
        }
        if ((transform & 2) != 0) {
            t = top;
            top = -bottom;
            bottom = -t;
        }
        if ((transform & 4) != 0) {
            t = left;
            left = -bottom;
            bottom = right;
            right = -top;
            top = t;
        }
        rect[0] = x + left;
        rect[1] = y + top;
        rect[2] = x + right;
        rect[3] = y + bottom;
    }
}
