/**
 * Base of the game's display holder; GameDisplay extends it and nothing calls through it.
 */
public abstract class BaseDisplay {
}
