package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The script engine. It keeps the scripts of the loaded banks, starts a script for each trigger
 * it is given, runs the started scripts over the gameplay frames and hands each game command to
 * its host (GameMain.handleCommand), which pulls the command's arguments with readInt, readByte
 * and remaining.
 *
 * Bank format (archive entries 90-142; shared banks 90-102, per-level banks after them). A bank
 * is a run of scripts, back to back, up to the end of the entry; an empty bank holds none:
 *   s16 scriptId, then the script's operations, the last one being END.
 * Operations (one u8 opcode, then its operands):
 *   0  END                              the script ends
 *   1  CMD  u8 code, u8 n, n x arg      hands game command `code` to the host with n arguments
 *        arg = u8 kind, s32 value:      kind 0: the value itself; kind 1: the script's trigger
 *                                       argument number `value` (0 = first; 0 when there is none)
 *   2  WAIT s16 frames                  the script stops and goes on at the frames-th update()
 *                                       from now (0: at the next flush() or update())
 *   3  WAITHOST u8 which                the script stops until host.getLimit(which) != 0; the
 *                                       host answers 1 for which = 1 once no fade is running
 * In a data file: "2011s  1 11 4  1 0i 1 1i 1 2i 1 3i  0" is script 2011 sending command 11 with
 * the first four trigger arguments, then ending. A script loaded later replaces one with the
 * same id. A command reads its arguments in order; what it leaves unread is skipped, and reads
 * past the last argument give 0. readByte gives the low 8 bits of the argument, signed.
 */
final class Stage {
    private Commandable host;
    /** Script code by id (Integer to byte[]). */
    private final Hashtable scripts = new Hashtable();
    /** Started scripts, each {code, trigger args, and pc, frames to wait, host query, argc}. */
    private final Vector running = new Vector();
    private byte[] code;
    private int[] args;
    private int[] state;
    private int argsLeft;

    void setHost(Commandable host) {
        this.host = host;
    }

    /** Keeps the scripts of a bank. */
    void loadBank(byte[] bank) {
        int pos = 0;
        while (pos < bank.length) {
            int id = (short) (bank[pos] << 8 | bank[pos + 1] & 0xff);
            int start = pos += 2;
            int op;
            while ((op = bank[pos++]) != 0) {
                if (op == 1) {
                    pos += 2 + 5 * (bank[pos + 1] & 0xff);
                } else if (op == 2) {
                    pos += 2;
                } else {
                    pos++;
                }
            }
            byte[] body = new byte[pos - start];
            System.arraycopy(bank, start, body, 0, body.length);
            scripts.put(new Integer(id), body);
        }
    }

    /** Starts script id with the trigger arguments; it first runs at the next flush or update. */
    void addTrigger(int id, int[] args, int argc) {
        Object body = scripts.get(new Integer(id));
        if (body != null) {
            running.addElement(new Object[] {body, args, new int[] {0, 0, 0, argc}});
        }
    }

    /** One gameplay frame: counts down the waits, then runs what is ready. */
    void update() {
        for (int i = 0; i < running.size(); i++) {
            int[] s = (int[]) ((Object[]) running.elementAt(i))[2];
            if (s[1] > 0) {
                s[1]--;
            }
        }
        flush();
    }

    /**
     * Runs every started script that is ready, including those started meanwhile, until each one
     * waits or ends.
     */
    void flush() {
        int i = 0;
        while (i < running.size()) {
            if (run((Object[]) running.elementAt(i))) {
                i++;
            } else {
                running.removeElementAt(i);
            }
        }
    }

    /** Drops every started script. */
    void reset() {
        running.removeAllElements();
    }

    /** Forgets the loaded banks. */
    void unloadBanks() {
        scripts.clear();
    }

    /** Runs one script until it waits (true) or ends (false). */
    private boolean run(Object[] script) {
        int[] s = (int[]) script[2];
        if (s[1] > 0 || s[2] != 0 && host.getLimit(s[2]) == 0) {
            return true;
        }
        s[2] = 0;
        byte[] body = (byte[]) script[0];
        while (true) {
            int op = body[s[0]++];
            if (op == 1) {
                int command = body[s[0]] & 0xff;
                argsLeft = body[s[0] + 1] & 0xff;
                s[0] += 2;
                int next = s[0] + 5 * argsLeft;
                code = body;
                args = (int[]) script[1];
                state = s;
                host.handleCommand(command, this);
                s[0] = next;
            } else if (op == 2) {
                s[1] = (short) (body[s[0]] << 8 | body[s[0] + 1] & 0xff);
                s[0] += 2;
                return true;
            } else if (op == 3) {
                s[2] = body[s[0]++] & 0xff;
                if (host.getLimit(s[2]) == 0) {
                    return true;
                }
                s[2] = 0;
            } else {
                return false;
            }
        }
    }

    /** The next argument of the command being handed over. */
    int readInt() {
        if (argsLeft <= 0) {
            return 0;
        }
        argsLeft--;
        int pos = state[0];
        state[0] += 5;
        int value = code[pos + 1] << 24 | (code[pos + 2] & 0xff) << 16 | (code[pos + 3] & 0xff) << 8 | code[pos + 4] & 0xff;
        if (code[pos] == 1) {
            value = value < state[3] ? args[value] : 0;
        }
        return value;
    }

    int readByte() {
        return (byte) readInt();
    }

    /** Arguments of the current command not read yet. */
    int remaining() {
        return argsLeft;
    }
}
