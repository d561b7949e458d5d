package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The script engine with a recording host: triggers and their arguments, WAIT, WAITHOST, reset, unloadBanks. */
public class StageTest implements Commandable {
    private final StringBuffer log = new StringBuffer();
    private int limit;
    private final Stage stage = new Stage();

    public StageTest() {
        stage.setHost(this);
        stage.loadBank(Archive.loadBytes(998));
    }

    /** Logs the command and its first argument (as a byte for command 9); the rest stay unread. */
    public void handleCommand(int code, Stage engine) {
        log.append(code).append(':').append(code == 9 ? engine.readByte() : engine.readInt()).append(' ');
    }

    public int getLimit(int which) {
        return which == 1 ? limit : 0;
    }

    @Test
    public void triggerArgumentsAndWait() {
        stage.addTrigger(1, new int[] {41, 42}, 2);
        assertEquals("", log.toString());
        stage.flush();
        assertEquals("7:42 ", log.toString());
        stage.update();
        assertEquals("7:42 ", log.toString());
        stage.update();
        assertEquals("7:42 8:0 ", log.toString());
        // A trigger argument past argc reads 0; a script loaded later replaces one with its id.
        stage.addTrigger(1, new int[] {41}, 1);
        stage.addTrigger(3, null, 0);
        stage.flush();
        assertEquals("7:42 8:0 7:0 11:0 ", log.toString());
    }

    @Test
    public void waitHostResetAndCommit() {
        stage.addTrigger(2, new int[] {200}, 1);
        stage.update();
        assertEquals("", log.toString());
        limit = 1;
        stage.update();
        assertEquals("9:-56 ", log.toString());
        stage.addTrigger(1, new int[] {0, 1}, 2);
        stage.flush();
        stage.reset();
        stage.update();
        stage.update();
        assertEquals("9:-56 7:1 ", log.toString());
        stage.unloadBanks();
        stage.addTrigger(3, null, 0);
        stage.flush();
        assertEquals("9:-56 7:1 ", log.toString());
    }
}
