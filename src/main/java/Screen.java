/**
 * Callbacks a screen implements for entering, suspending, resuming, key presses and releases,
 * painting and each tick.
 */
public abstract class Screen {
    public abstract void onEnter();

    public abstract void onSuspend();

    public abstract void onResume();

    public abstract void onKeyPressed(int keyCode);

    public abstract void onKeyReleased(int keyCode);

    public abstract void onPaint();

    public abstract void onTick();
}
