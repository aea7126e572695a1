import java.util.Vector;

/**
 * Every sound registers here, so that stopAll can silence all of them at once.
 */
public abstract class AudioBase {
    private static Vector sounds = new Vector();

    public static void register(AudioBase sound) {
        sounds.addElement(sound);
    }

    public static void stopAll() {
        for (int i = sounds.size() - 1; i >= 0; i--) {
            ((AudioBase) sounds.elementAt(i)).stop();
        }
    }

    public abstract void stop();
}
