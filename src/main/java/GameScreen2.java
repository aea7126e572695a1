import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game screen GameCanvas drives: onEnter sets it up once, onTick runs one tick on the game
 * thread, onPaint draws one frame inside paint, onSuspend pauses and onResume resumes.
 *
 * Scenes: 0 intro, -2 loading (no game frame is drawn), 1 play, 2 game over, 3 level complete,
 * 23 item menu.
 */
public final class GameScreen2 extends Screen {
    private static final int HUD_HEIGHT = 12;
    private static final int FRAME_MILLIS = 50;
    /**
     * GameCanvas key number to MapController's key bit. The digits '0'..'9' (1..10) are
     * 1 << (key - 1); '*' 11 and '#' 12 likewise. The soft keys, the d-pad and fire get the bits of
     * the keypad keys MapController pairs them with: left soft 14 the menu bit, right soft 15 the
     * back bit, fire 16 the '5' pair, up 17, down 18, left 19 and right 20 the '2', '8', '4' and '6'
     * pairs.
     */
    private static final int[] KEY_BITS = {0, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 0,
            8192, 4096, 262144, 16384, 32768, 65536, 131072};
    private static final int KEY_ACT = 262176;
    private static final int KEY_BACK = 4096 | 8192;

    public static int screenWidth;
    public static int screenHeight;
    public static int playWidth;
    public static int playHeight;
    public static Painter screenGraphics;
    public static MapController world;
    /**
     * The level index, set before the level's MapController is built.
     */
    public static int currentLevel;

    public static AnimatedImage[] floatingSprites = new AnimatedImage[1];
    public static int floatingSpriteIndex = -1;
    public static int floatingSpriteX;
    public static int floatingSpriteY;
    private static int floatingStepX;
    private static int floatingStepY;
    private static int floatingTicks;

    public static boolean hasActiveItems;
    public static boolean vibrateFlag = true;
    public static int blinkTicks;
    public static final int blinkDuration = 20;
    public static int flashTimer;
    public static final int flashDuration = 10;
    public static int highlightTick;

    public static int sceneId;
    public static long introStartTime;
    /**
     * Fade over the whole screen: 0 clear, 15 black.
     */
    public static int screenFade;
    private static int screenFadeStep;
    private static int sceneAfterFade = -1;

    private static final Object keyLock = new Object();
    private static int heldKeys;
    private static int latchedKeys;
    private static int pressedKeys;

    private static String[] texts;
    private static Image tileSheet;
    private static Vector dialogs = new Vector();
    private static int menuSlot;
    private static Vector soundQueue = new Vector();
    private static SoundPlayer[] sounds = new SoundPlayer[64];
    private static Random random = new Random();
    private static TextLayout layout = new TextLayout();

    public final void onEnter() {
        EventQueue.initialize(this);
        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;
        playWidth = screenWidth;
        playHeight = screenHeight - HUD_HEIGHT;
        screenGraphics = GameUtil.painter;
        GameAssets.spriteSet = new FrameSet("sprites");
        GameAssets.spriteSet.loadHeader();
        AppConfig.loadConfig();
        String language = AppConfig.languages != null ? AppConfig.languages[0] : "en";
        if (TextFont.setLanguage(language)) {
            DataStream fontStream = ChunkLoader.open(TextFont.currentPath);
            if (fontStream != null) {
                TextFont.load(fontStream, language);
            }
        }
        if (AppConfig.demoMode) {
            AppConfig.loadDemoMessages(0);
        }
        texts = TextUtil.readStringList(ChunkLoader.open("/text"));
        try {
            tileSheet = Image.createImage("/tiles.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        layout.setup(0, 0);
        layout.setLineGap(1);
        setScene(0);
    }

    /**
     * One tick: latches the keys pressed since the last tick, runs the scene, draws the frame and
     * plays the queued sounds, then sleeps out the rest of the frame.
     */
    public final void onTick() {
        long start = System.currentTimeMillis();
        synchronized (keyLock) {
            pressedKeys = latchedKeys;
            latchedKeys = 0;
        }
        switch (sceneId) {
        case 0:
            if (System.currentTimeMillis() - introStartTime < 300) {
                break;
            }
            if (isKeyPressed(KEY_ACT)) {
                startLevel(0);
            } else if (isKeyPressed(2048) && AppConfig.portalUrl != null) {
                AppHost.openUrl(AppConfig.portalUrl);
            } else if (isKeyPressed(1024 | 4096)) {
                GameDisplay.stop();
            }
            break;
        case 1:
            if (dialogs.size() > 0) {
                if (pressedKeys != 0) {
                    dialogs.removeElementAt(0);
                    resetSlotState();
                    // The key that closed the box does not walk the hero while it is still down.
                    clearKeys();
                }
                break;
            }
            world.tick();
            EventQueue.dispatchAll();
            MapRenderer.animateSprites();
            stepHud();
            break;
        case 2:
            if (isKeyPressed(KEY_ACT)) {
                startLevel(currentLevel);
            }
            break;
        case 3:
            if (isKeyPressed(KEY_ACT)) {
                world.release();
                world = null;
                setScene(0);
            }
            break;
        case 23:
            stepItemMenu();
            break;
        default:
            break;
        }
        if (screenFadeStep != 0) {
            screenFade += screenFadeStep;
            if (screenFade <= 0 || screenFade >= 15) {
                screenFade = screenFade <= 0 ? 0 : 15;
                screenFadeStep = 0;
                if (sceneAfterFade != -1) {
                    setScene(sceneAfterFade);
                }
            }
        }
        if (sceneId != -2) {
            GameCanvas.requestRepaint();
        }
        playQueuedSounds();
        long left = FRAME_MILLIS - (System.currentTimeMillis() - start);
        if (left > 0) {
            GameUtil.sleep((int) left);
        }
    }

    /**
     * Draws the frame; runs inside paint, so it never asks for a repaint itself.
     */
    public final void onPaint() {
        Painter g = screenGraphics;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (sceneId == 0) {
            g.setColor(0x101830);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (AppConfig.demoMessage != null) {
                layout.drawParagraph(g, AppConfig.demoMessage, 4, 8, screenWidth - 8, 0, 2);
            }
            if ((System.currentTimeMillis() - introStartTime) / 500 % 2 == 0) {
                layout.drawText(g, getText(30), 0, screenHeight / 2 - 8, screenWidth, 2);
            }
            layout.drawText(g, getText(31), 4, screenHeight - 14, screenWidth, 0);
            if (AppConfig.portalUrl != null) {
                layout.drawText(g, getText(36), 4, screenHeight - 14, screenWidth, 4);
            }
        } else if (world != null) {
            world.render();
            if (MapRenderer.fading) {
                MapRenderer.updateFade();
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            drawHud(g);
            if (flashTimer > 0 && (flashTimer & 1) == 0) {
                g.setColor(0xFF0000);
                g.drawRect(0, 0, playWidth - 1, playHeight - 1);
                g.drawRect(1, 1, playWidth - 3, playHeight - 3);
            }
            if (dialogs.size() > 0) {
                Object[] dialog = (Object[]) dialogs.elementAt(0);
                drawBox(g, (String) dialog[1], (String) dialog[2], ((Integer) dialog[0]).intValue());
            } else if (sceneId == 2) {
                drawBox(g, null, getText(32), 0);
            } else if (sceneId == 3) {
                drawBox(g, null, getText(33), 0);
            } else if (sceneId == 23) {
                drawItemMenu(g);
            }
        }
        if (screenFade > 0) {
            g.setColor(0);
            for (int y = 0; y < screenHeight; y += 16) {
                g.fillRect(0, y, screenWidth, screenFade + 1);
            }
        }
    }

    /**
     * Pause: drops the keys that are down and the sounds not yet played.
     */
    public final void onSuspend() {
        clearKeys();
        soundQueue.removeAllElements();
    }

    public final void onResume() {
        clearKeys();
    }

    public final void onKeyPressed(int key) {
        if (key < 1) {
            return;
        }
        synchronized (keyLock) {
            heldKeys |= KEY_BITS[key];
            latchedKeys |= KEY_BITS[key];
        }
    }

    public final void onKeyReleased(int key) {
        if (key < 1) {
            return;
        }
        synchronized (keyLock) {
            heldKeys &= ~KEY_BITS[key];
        }
    }

    private static void clearKeys() {
        synchronized (keyLock) {
            heldKeys = 0;
            latchedKeys = 0;
            pressedKeys = 0;
        }
    }

    /**
     * True when a key of the mask was pressed since the last tick.
     */
    public static boolean isKeyPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    /**
     * True when a key of the mask is down, or was tapped since the last tick.
     */
    public static boolean isKeyHeld(int mask) {
        return ((heldKeys | pressedKeys) & mask) != 0;
    }

    public static void setScene(int scene) {
        sceneId = scene;
        if (scene == 0) {
            introStartTime = System.currentTimeMillis();
        } else if (scene == 23) {
            menuSlot = itemOwner().index;
        }
    }

    /**
     * Loads level n and runs its opening, function 0 of the level's script.
     */
    private static void startLevel(int n) {
        sceneId = -2;
        if (world != null) {
            world.release();
        }
        FrameSet sprites = GameAssets.spriteSet;
        sprites.clear();
        currentLevel = n;
        world = new MapController();
        world.loadMap(n);
        // Every animation is opened before the set loads, since scripts and items open theirs later.
        for (int i = sprites.frameCount() - 1; i >= 0; i--) {
            sprites.openFrame(i, true);
        }
        sprites.load();
        while (!sprites.computeBounds()) {
        }
        // The level start fills the map view's tile sprites from the 16x16 cells of /tiles.png.
        PaintableImage[] tiles = new PaintableImage[tileSheet.getWidth() / 16];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = new PaintableImage(Image.createImage(tileSheet, i << 4, 0, 16, 16, Sprite.TRANS_NONE));
        }
        world.mapView.tileSprites = tiles;
        MapRenderer.createBackBuffer();
        MapRenderer.updateSelection(world.mapView.cameraX, world.mapView.cameraY);
        floatingSpriteIndex = -1;
        dialogs.removeAllElements();
        flashTimer = 0;
        resetSlotState();
        sceneId = 1;
        screenFade = 15;
        setTransitionState(1, -1);
        runScript(0);
    }

    /**
     * Engine events: kind 1 a hero is lost, kind 2 the level is complete.
     */
    public final void handleMessage(Message message) {
        int kind = message.type & 0x3FFFFF;
        if (sceneId != 1) {
            return;
        }
        if (kind == 1) {
            sceneId = 2;
            stopAllSounds();
        } else if (kind == 2) {
            sceneId = 3;
        }
    }

    public static void runScript(int function) {
        try {
            NativeVm.ownerId = 0;
            EventManager.vm.run(function);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * flag 1 fades in to 0, flag 0 fades out to 15; nextScene (or -1) follows when the fade ends.
     */
    public static void setTransitionState(int flag, int nextScene) {
        screenFadeStep = flag == 1 ? -1 : 1;
        sceneAfterFade = nextScene;
    }

    /**
     * Style 1 is a speech box spoken by speaker, 0 a box with an optional title. Boxes queue up
     * and a key closes each.
     */
    public static void openDialog(int style, String title, String body, int speaker, int b) {
        dialogs.addElement(new Object[] {new Integer(style), title, body});
    }

    public static void showMessage(String message) {
        dialogs.addElement(new Object[] {new Integer(2), null, message});
    }

    public static String getText(int id) {
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    /**
     * Queues a sound id (1-based, through Config.soundIds) with a loop count, -1 for endless; sounds
     * play only when the music was chosen on the sound question.
     */
    public static void queueSound(byte id, byte loops) {
        if (GameScreen.soundPlaying) {
            soundQueue.addElement(new int[] {id, loops});
        }
    }

    private static void playQueuedSounds() {
        while (soundQueue.size() > 0) {
            int[] sound = (int[]) soundQueue.elementAt(0);
            soundQueue.removeElementAt(0);
            int file = sound[0] > 0 && sound[0] <= Config.soundIds.length ? Config.soundIds[sound[0] - 1] : -1;
            if (file < 0 || file >= sounds.length) {
                continue;
            }
            if (sounds[file] == null) {
                sounds[file] = new SoundPlayer(0, "/s" + file + ".mid");
            }
            sounds[file].stop();
            sounds[file].setLoopCount(sound[1]);
            sounds[file].play();
        }
    }

    public static void stopAllSounds() {
        soundQueue.removeAllElements();
        AudioBase.stopAll();
    }

    public static void vibrate(int millis) {
        if (vibrateFlag) {
            GameDisplay.display.vibrate(millis);
        }
    }

    /**
     * Inclusive at both ends.
     */
    public static int randomRange(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    /**
     * Octagonal estimate of the distance, never below 1 since callers divide by it.
     */
    public static int approxHypot(int dx, int dy) {
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        int distance = dx > dy ? dx + (dy >> 1) : dy + (dx >> 1);
        return distance < 1 ? 1 : distance;
    }

    /**
     * Fills the play area that a map smaller than the view leaves uncovered.
     */
    public static void drawBackground(Painter painter, boolean clear) {
        painter.setColor(0);
        painter.fillRect(0, 0, playWidth, playHeight);
    }

    /**
     * Drops the presses not yet handled and ends the slot blink.
     */
    public static void resetSlotState() {
        pressedKeys = 0;
        blinkTicks = 0;
    }

    /**
     * The actor whose items the keys choose: the selected one, or its child when it is not a hero.
     */
    private static Actor itemOwner() {
        Actor owner = ActorRegistry.selected;
        return owner.isHero() ? owner : owner.child;
    }

    /**
     * Moves the owner's chosen slot to the next slot with items; true if it changed.
     */
    public static boolean selectNextSlot(boolean forward) {
        Actor owner = itemOwner();
        // An armed remote bomb keeps its slot chosen, so that 5 can still set it off.
        if (owner == null || owner.slots == null
                || owner.child != null && owner.index != 0 && owner.items[owner.index].kind == 5) {
            return false;
        }
        for (int i = 1; i < 4; i++) {
            int slot = (owner.index + (forward ? i : 4 - i)) % 4;
            if (slot != 0 && owner.slots[slot] != 0) {
                owner.index = slot;
                return true;
            }
        }
        return false;
    }

    /**
     * The special move: a sprite flies four tiles from the actor along its facing.
     */
    public static void startPlayerMove(Actor actor) {
        // Layouts hold facings 0 to 2; facing 3 uses facing 1's animation.
        int id = actor.items[actor.index].layout[1][actor.facing == 3 ? 1 : actor.facing];
        floatingSprites[0] = GameAssets.spriteSet.openFrame(id >= 0 ? id : actor.items[actor.index].layout[1][0], true);
        floatingSpriteIndex = 0;
        floatingSpriteX = actor.getPixelX() << 8;
        floatingSpriteY = actor.getPixelY() << 8;
        floatingStepX = actor.facing == 1 ? 1024 : actor.facing == 3 ? -1024 : 0;
        floatingStepY = actor.facing == 2 ? 1024 : actor.facing == 0 ? -1024 : 0;
        floatingTicks = 16;
    }

    private static void stepHud() {
        if (blinkTicks > 0) {
            blinkTicks--;
        }
        if (flashTimer > 0) {
            flashTimer--;
        }
        if (UnitController.mineNearby) {
            highlightTick++;
        }
        if (floatingSpriteIndex != -1) {
            floatingSpriteX += floatingStepX;
            floatingSpriteY += floatingStepY;
            floatingSprites[floatingSpriteIndex].nextFrame();
            if (--floatingTicks <= 0) {
                floatingSpriteIndex = -1;
            }
        }
        Actor owner = itemOwner();
        hasActiveItems = owner != null && owner.slots != null
                && (owner.slots[1] != 0 || owner.slots[2] != 0 || owner.slots[3] != 0);
    }

    private static void stepItemMenu() {
        Actor owner = itemOwner();
        if (isKeyPressed(16388 | 65552 | 33024 | 131136)) {
            boolean forward = isKeyPressed(33024 | 131136);
            for (int i = 1; i < 4; i++) {
                int slot = (menuSlot + (forward ? i : 4 - i)) % 4;
                if (slot != 0 && owner.slots[slot] != 0) {
                    menuSlot = slot;
                    break;
                }
            }
        } else if (isKeyPressed(KEY_ACT)) {
            owner.index = menuSlot;
            resetSlotState();
            blinkTicks = blinkDuration;
            sceneId = 1;
        } else if (isKeyPressed(KEY_BACK)) {
            resetSlotState();
            sceneId = 1;
        }
    }

    private static String itemLabel(Actor owner, int slot) {
        int count = owner.slots[slot];
        return getText(9 + (owner.type << 2) + slot) + (count < 0 ? "" : " X" + count);
    }

    /**
     * The HUD under the map: the chosen item's name and count, the three slots (keys 1, 3, 7) with
     * the chosen one framed and blinking after a change, and the health of the hero who owns them.
     */
    private static void drawHud(Painter g) {
        int top = playHeight;
        g.setColor(0x202020);
        g.fillRect(0, top, screenWidth, screenHeight - top);
        Actor owner = itemOwner();
        int boxX = screenWidth - 72;
        if (owner != null && owner.slots != null) {
            if (owner.index != 0 && owner.slots[owner.index] != 0) {
                layout.drawText(g, itemLabel(owner, owner.index), 2, top + 1, boxX, 0);
            }
            for (int slot = 1; slot < 4; slot++) {
                int x = boxX + (slot - 1) * 16;
                g.setColor(owner.slots[slot] != 0 ? 0x4060A0 : 0x404040);
                g.fillRect(x, top + 2, 13, HUD_HEIGHT - 4);
                if (slot == owner.index && (blinkTicks & 2) == 0) {
                    g.setColor(0xFFFF00);
                    g.drawRect(x - 1, top + 1, 14, HUD_HEIGHT - 3);
                }
            }
        }
        Actor hero = owner;
        if (hero != null && hero.isHero()) {
            g.setColor(0x800000);
            g.fillRect(screenWidth - 22, top + 3, 20, 6);
            g.setColor(0x00FF00);
            g.fillRect(screenWidth - 22, top + 3, clamp(hero.health, 0, 1000) / 50, 6);
        }
        if (UnitController.mineNearby && (highlightTick & 4) == 0) {
            g.setColor(0xFFFF00);
            g.fillRect(screenWidth - 24, top, 2, HUD_HEIGHT);
        }
    }

    private static void drawItemMenu(Painter g) {
        Actor owner = itemOwner();
        int lineHeight = layout.getLineHeight();
        int x = 16;
        int y = playHeight / 2 - lineHeight * 2;
        int width = screenWidth - 32;
        g.setColor(0x000040);
        g.fillRect(x, y, width, lineHeight * 4 + 6);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, width, lineHeight * 4 + 6);
        layout.drawText(g, getText(34), x, y + 2, width, 2);
        for (int slot = 1; slot < 4; slot++) {
            int lineY = y + 2 + slot * lineHeight;
            if (owner.slots[slot] != 0) {
                layout.drawText(g, itemLabel(owner, slot), x + 12, lineY, width, 0);
            }
            if (slot == menuSlot) {
                g.setColor(0xFFFF00);
                g.fillRect(x + 4, lineY + 3, 4, 4);
            }
        }
    }

    /**
     * A framed box of wrapped text: style 1 sits at the bottom of the view, 2 (a message) at the top,
     * others in the middle with the title above the body.
     */
    private static void drawBox(Painter g, String title, String body, int style) {
        int width = screenWidth - 16;
        int lineHeight = layout.getLineHeight();
        int height = layout.getTextHeight(body, width - 8) + (title != null ? lineHeight : 0) + 6;
        int y = style == 1 ? playHeight - height - 4 : style == 2 ? 4 : (playHeight - height) / 2;
        g.setColor(style == 1 ? 0x302010 : 0x000040);
        g.fillRect(8, y, width, height);
        g.setColor(0xFFFFFF);
        g.drawRect(8, y, width, height);
        if (title != null) {
            layout.drawText(g, title, 8, y + 3, width, 2);
            y += lineHeight;
        }
        layout.drawParagraph(g, body, 12, y + 3, width - 8, height, 0);
    }
}
