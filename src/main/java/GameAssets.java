/**
 * The one sprite set that actors, the map view and spawned effects open their animations from.
 */
public final class GameAssets {
    public static FrameSet spriteSet;
}
