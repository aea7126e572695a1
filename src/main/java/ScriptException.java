/**
 * A checked exception that carries only the message passed up to Exception.
 */
public class ScriptException extends Exception {

    public ScriptException(String message) {
        super(message);
    }
}
