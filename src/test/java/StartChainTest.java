import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start chain as MicroEmulator runs it: publisher logo, sound question, logo animation, splash,
 * the game loop (which survives a pause), quit, the exit screen and the end of the MIDlet.
 */
public class StartChainTest {

    @Test
    public void soundQuestionToGameToExitScreenToDestroyed() throws Exception {
        Emulator.startToIntro();
        assertEquals("GameCanvas", Emulator.current());
        assertFalse((Boolean) Emulator.get("GameScreen.soundPlaying"));

        // An iconify pauses and resumes the MIDlet; the loop must still answer keys afterwards.
        MIDletBridge.getMIDletAccess().pauseApp();
        Emulator.sleep(300);
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.sleep(500);

        Emulator.press('*');
        Emulator.waitUntil("exit screen", () -> "GameScreen".equals(Emulator.current())
                && Integer.valueOf(4).equals(Emulator.field(Emulator.display().getCurrent(), "state")));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitUntil("MIDlet destroyed",
                () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet"));
    }
}
