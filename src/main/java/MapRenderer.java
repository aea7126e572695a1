/*
 * Draws a tile map with a scrolling camera, optional parallax layers chosen by screen region, and
 * a depth-sorted pass of tile objects, actors and effect sprites. load must run after the
 * constructor and before render: it sets the camera range, turns the non-empty cells of the map's
 * cellData into animated tile objects, and loads the effect images. updateCamera steps the camera
 * toward its target. render then paints the background through a wrap-around back buffer that
 * redraws only newly exposed tiles, and draws the visible sprites in ascending baseline order so
 * lower sprites cover higher ones. Much of the state, including tile objects, layers and the back
 * buffer, is static and so shared by every instance; release clears it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class MapRenderer {
   private GameWorld host;
   /**
    * The map being drawn, taken from host in load; load consumes its cellData.
    */
   private TileMap map;
   /**
    * The shared actor table, indexed by actor id as stored in sortIndices.
    */
   private Actor[] actors;

   /**
    * Negative pixel shifts that center a map narrower or shorter than the play area, and zero when
    * the map fills that axis. They are added to the camera only for drawing, not for the camera
    * range or for culling.
    */
   public int offsetX;
   public int offsetY;

   /**
    * Top-left of the view in map pixels, kept within 0..maxCamera by updateCamera.
    */
   public int cameraX;
   public int cameraY;

   /**
    * Largest camera position: map size in pixels minus the play area, which is negative when the
    * map is smaller than the screen.
    */
   private int maxCameraX;
   private int maxCameraY;

   /**
    * Where updateCamera is heading, set by the setters below and clamped like the camera.
    */
   private int targetCameraX;
   private int targetCameraY;

   /**
    * Pixels moved per updateCamera call on each axis; 0 leaves that axis still.
    */
   private int scrollSpeedX;
   private int scrollSpeedY;

   /**
    * Tiles drawn per axis on the direct drawing paths: the play area in whole tiles plus two, one
    * for each partly visible edge.
    */
   private int visibleTilesY;
   private int visibleTilesX;

   /**
    * Area coordinates of the tile at the view's center, as last computed; render uses them to pick
    * the 3×3 block of areas whose actors it sorts.
    */
   private static int newTileX;
   private static int newTileY;
   /**
    * The area currently registered with the map through addRef, released with removeRef when the
    * center moves into another area.
    */
   private int tileX;
   private int tileY;

   /**
    * Map tile images, indexed by a cell's low byte minus one; a low byte of 0 marks an empty cell.
    */
   public PaintableImage[] tileSprites;
   /**
    * Tile coordinates of each tile object, parallel to tileImages and kept ordered by row, with
    * tileObjectCount entries in use.
    */
   private static byte[] tileObjectX;
   private static byte[] tileObjectY;

   public static AnimatedImage[] tileImages;
   private static int tileCounter;
   /**
    * Vertical pixel shift added to a tile object's row, both when it is drawn and when its depth
    * key is computed; load sets it to 16, which puts the key at the bottom edge of the cell.
    */
   private static int baseY;
   private static int tileObjectCount;
   /**
    * Maps cell (row * width + col) to its tile object slot, or -1 when the cell has none.
    */
   public static short[] tileIndexMap;

   /**
    * Number of entries in the per-frame draw list. entryKinds and sortIndices are parallel: each
    * entry's kind, and its index into the table for that kind.
    */
   private int listSize;
   private byte[] entryKinds;
   private byte[] sortIndices;

   /**
    * True while a fade runs. An opening fade clears it on reaching 0; a closing fade leaves it set
    * at full height.
    */
   public static boolean fading;
   /**
    * Height in pixels of the black bars at the top and bottom, from 0 to 32.
    */
   private static int fadeLevel;
   private static int fadeStep;

   /**
    * Pixel positions of the five chain links, filled by render each frame and read by its depth
    * searches and draw pass.
    */
   private static int[] trailX;
   private static int[] trailY;

   private static AnimatedImage trailImage;
   public static AnimatedImage selectorImage;
   public static AnimatedImage altSelectorImage;
   /**
    * Three marker frames; arrowIndex picks the one drawn at MapController's destination.
    */
   public static AnimatedImage[] arrowImages;
   public static int arrowIndex;

   /**
    * Size of the wrap-around back buffer in pixels. createBackBuffer replaces these defaults with
    * the play area rounded to whole tiles plus two. Both stay multiples of 16, so a tile never
    * straddles the buffer's edge.
    */
   private static int wrapWidth = 256;
   private static int wrapHeight = 336;

   private static PaintableImage backBuffer;
   private static Painter graphics;

   /**
    * needsRedraw makes updateTileCache repaint the whole visible range; the cached bounds record
    * which tile range the buffer currently holds.
    */
   private static boolean needsRedraw;
   private static int cachedMinTileX;
   private static int cachedMinTileY;
   private static int cachedMaxTileX;
   private static int cachedMaxTileY;

   /**
    * Index of the region chosen by updateSelection, or -1. selectedLayer is the first layer listed
    * for that region, and drawTiles caches it when blankBackground is false.
    */
   private static int selectedIndex;
   private static int selectedLayer;
   public static boolean blankBackground;

   /**
    * Per-layer tile copies made by captureLayer, stored row-major with stride layerWidths. Each
    * short holds transform bits in its top two bits and the sprite index plus one in its low byte.
    */
   public static short[][] layerTiles;
   private static short[] layerWidths;
   private static short[] layerHeights;

   /**
    * Tile images for each layer, indexed like tileSprites.
    */
   public static PaintableImage[][] layerSprites;

   /**
    * Shake state: the random range per axis, the frames left, and the camera position the shake
    * returns to before each jitter.
    */
   private static int shakeAmountX;
   private static int shakeAmountY;
   private static int shakeFrames;
   private static boolean shaking;
   private static boolean shakeForever;
   private static int shakeStartX;
   private static int shakeStartY;

   /**
    * Resets the fade flag and sizes the layer tables to the layer count in the current level's
    * config entry; each layer stays empty until captureLayer fills it.
    */
   public MapRenderer(GameWorld host) {
      this.host = host;
      fading = false;
      int layerCount;
      layerTiles = new short[layerCount = Config.mapLayers[GameScreen2.currentLevel].length][];
      layerSprites = new PaintableImage[layerCount][];
      layerWidths = new short[layerCount];
      layerHeights = new short[layerCount];
   }

   /**
    * Drops references so images and tables can be collected. Most of these fields are static, so
    * this empties them for every instance, and they stay empty until the constructor, load and
    * createBackBuffer build them again.
    */
   public final void release() {
      if(this.tileSprites != null) {
         for(int i = 0; i < this.tileSprites.length; ++i) {
            this.tileSprites[i] = null;
         }

         this.tileSprites = null;
      }

      trailX = null;
      trailY = null;
      tileObjectX = null;
      tileObjectY = null;
      tileImages = null;
      tileIndexMap = null;
      this.entryKinds = null;
      this.sortIndices = null;
      backBuffer = null;
      graphics = null;
      layerTiles = null;
      layerWidths = null;
      layerHeights = null;
      if(layerSprites != null) {
         for(int i = 0; i < layerSprites.length; ++i) {
            layerSprites[i] = null;
         }

         layerSprites = null;
      }

   }

   // Reads the byte at offset 25 of the given resource, or -1 on failure.
   public static int readFirstByte(String url) {
      int value = -1;

      try {
         DataStream stream;
         (stream = GameUtil.openStream(url)).seek(25);
         // Masking with 255 gives 0..255, which keeps -1 distinct as the failure value; an
         // exception from opening, seeking or reading lands in the empty catch.
         value = stream.read() & 255;
         stream.close();
      } catch (Exception e) {
         ;
      }

      return value;
   }

   /**
    * Moves the camera one step toward its target on each axis and, if it moved, re-registers the
    * map area under the view's center. render's shake sets fresh targets each frame, which this
    * then follows.
    */
   public final void updateCamera() {
      MapRenderer renderer = this;
      int stepX = 0;
      int stepY = 0;
      if(renderer.cameraX != renderer.targetCameraX && renderer.scrollSpeedX != 0) {
         // When less than one step remains, the camera snaps onto the target. Camera 100, target
         // 110, speed 4 moves to 104, 108, then 110. A speed of 0 freezes the axis. Both axes
         // step by the speed's magnitude, since a shake passes a signed speed.
         stepX = Math.abs(renderer.cameraX - renderer.targetCameraX) < renderer.scrollSpeedX?renderer.targetCameraX - renderer.cameraX:(renderer.targetCameraX > renderer.cameraX?Math.abs(renderer.scrollSpeedX):-Math.abs(renderer.scrollSpeedX));
         renderer.cameraX += stepX;
         // Keeps the camera inside 0..maxCameraX whatever the step was.
         if(renderer.cameraX < 0) {
            renderer.cameraX = 0;
         } else if(renderer.cameraX > renderer.maxCameraX) {
            renderer.cameraX = renderer.maxCameraX;
         }
      }

      if(renderer.cameraY != renderer.targetCameraY && renderer.scrollSpeedY != 0) {
         stepY = Math.abs(renderer.cameraY - renderer.targetCameraY) < renderer.scrollSpeedY?renderer.targetCameraY - renderer.cameraY:(renderer.targetCameraY > renderer.cameraY?Math.abs(renderer.scrollSpeedY):-Math.abs(renderer.scrollSpeedY));
         renderer.cameraY += stepY;
         if(renderer.cameraY < 0) {
            renderer.cameraY = 0;
         } else if(renderer.cameraY > renderer.maxCameraY) {
            renderer.cameraY = renderer.maxCameraY;
         }
      }

      // Only a move can change the center area, so the lookup is skipped when both steps were 0.
      // The center pixel shifted right by 4 gives its tile column and row, and areaXAt and areaYAt
      // turn these into area coordinates.
      if(stepX != 0 || stepY != 0) {
         newTileX = renderer.map.areaXAt(renderer.cameraX + (GameScreen2.playWidth >> 1) >> 4);
         newTileY = renderer.map.areaYAt(renderer.cameraY + (GameScreen2.playHeight >> 1) >> 4);
         if(newTileX != renderer.tileX || newTileY != renderer.tileY) {
            // The new area gains its reference before the old one loses its reference.
            renderer.map.addRef(newTileX, newTileY);
            renderer.map.removeRef(renderer.tileX, renderer.tileY);
            renderer.tileX = newTileX;
            renderer.tileY = newTileY;
         }
      }

   }

   /**
    * Turns a point in map pixels into the camera deltas that would center it. Example: play width
    * 176, center x 300 and camera 0 give a delta of 300 - 88 - 0 = 212. Y is set before X, the
    * setters clamp the target, and a zero delta leaves that axis's target and speed as they were.
    */
   public final void setTargetCenter(int centerX, int centerY, int panSpeedX, int panSpeedY) {
      this.setVerticalTarget(centerY - (GameScreen2.playHeight >>> 1) - this.cameraY, panSpeedY);
      this.setHorizontalTarget(centerX - (GameScreen2.playWidth >>> 1) - this.cameraX, panSpeedX);
   }

   /**
    * The target is an offset from the current camera, not from the old target, clamped to
    * 0..maxCameraY. With a delta of 0 nothing changes, so any earlier target and speed stay in
    * force.
    */
   public final void setVerticalTarget(int delta, int speed) {
      if(delta != 0) {
         this.targetCameraY = this.cameraY + delta;
         if(this.targetCameraY < 0) {
            this.targetCameraY = 0;
         } else if(this.targetCameraY > this.maxCameraY) {
            this.targetCameraY = this.maxCameraY;
         }

         this.scrollSpeedY = speed;
      }
   }

   /**
    * Horizontal twin of setVerticalTarget, with the same clamping and zero-delta rule.
    */
   public final void setHorizontalTarget(int delta, int speed) {
      if(delta != 0) {
         this.targetCameraX = this.cameraX + delta;
         if(this.targetCameraX < 0) {
            this.targetCameraX = 0;
         } else if(this.targetCameraX > this.maxCameraX) {
            this.targetCameraX = this.maxCameraX;
         }

         this.scrollSpeedX = speed;
      }
   }

   /**
    * Jumps the camera at once, without scrolling, so the given tile is in view; coordinates
    * outside the map are ignored. reachX is the number of columns left to the tile's left.
    * Example: play width 176 gives (160 >>> 5) + 1 = 6, so tile 20 puts the camera at column 14,
    * which is pixel 224.
    */
   public final void moveToTile(int tileX, int tileY) {
      if(tileX >= 0 && tileX < this.map.width && tileY >= 0 && tileY < this.map.height) {
         int atLeftEdge = 0;
         int reachX = (GameScreen2.playWidth - 16 >>> 5) + 1;
         int firstX;
         if((firstX = tileX - reachX) < 0) {
            firstX = 0;
         }

         this.cameraX = firstX << 4;
         this.targetCameraX = this.cameraX;
         // Near the left edge the camera pins to 0 instead.
         if(firstX == 0) {
            this.cameraX = 0;
            this.targetCameraX = this.cameraX;
            atLeftEdge = 1;
         }

         // The right edge is checked only when the camera is not pinned left. If the tile lies
         // within reachX columns of the last column, the camera pins to maxCameraX and shows the
         // map's right end.
         if(atLeftEdge == 0) {
            int lastX;
            if((lastX = tileX + reachX) >= this.map.width) {
               lastX = this.map.width - 1;
            }

            if(lastX == this.map.width - 1) {
               this.cameraX = this.maxCameraX;
               this.targetCameraX = this.cameraX;
            }
         }

         // The vertical axis repeats the same steps using the play height.
         int atTopEdge = 0;
         int reachY = (GameScreen2.playHeight - 16 >>> 5) + 1;
         int firstY;
         if((firstY = tileY - reachY) < 0) {
            firstY = 0;
         }

         this.cameraY = firstY << 4;
         this.targetCameraY = this.cameraY;
         if(firstY == 0) {
            this.cameraY = 0;
            this.targetCameraY = this.cameraY;
            atTopEdge = 1;
         }

         if(atTopEdge == 0) {
            int lastY;
            if((lastY = tileY + reachY) >= this.map.height) {
               lastY = this.map.height - 1;
            }

            if(lastY == this.map.height - 1) {
               this.cameraY = this.maxCameraY;
               this.targetCameraY = this.cameraY;
            }
         }

         // As in updateCamera, the center area is re-registered when the jump landed in another
         // area.
         newTileX = this.map.areaXAt(this.cameraX + (GameScreen2.playWidth >> 1) >> 4);
         newTileY = this.map.areaYAt(this.cameraY + (GameScreen2.playHeight >> 1) >> 4);
         if(newTileX != this.tileX || newTileY != this.tileY) {
            this.map.addRef(newTileX, newTileY);
            this.map.removeRef(this.tileX, this.tileY);
            this.tileX = newTileX;
            this.tileY = newTileY;
         }

      }
   }

   /**
    * Reports whether scrolling has finished, comparing only the axes whose offset is 0. load makes
    * an offset nonzero when the map is smaller than the screen on that axis, and such an axis is
    * not compared. With both offsets nonzero the result is true at once.
    */
   public final boolean isAtTarget() {
      if(this.offsetX == 0 && this.offsetY == 0) {
         if(this.cameraX == this.targetCameraX && this.cameraY == this.targetCameraY) {
            return true;
         }

         return false;
      } else if(this.offsetX == 0) {
         if(this.cameraX == this.targetCameraX) {
            return true;
         }

         return false;
      } else if(this.offsetY == 0) {
         if(this.cameraY == this.targetCameraY) {
            return true;
         }

         return false;
      } else {
         return true;
      }
   }

   public final int getCameraX() {
      return this.cameraX;
   }

   public final int getCameraY() {
      return this.cameraY;
   }

   public final int getScrollSpeedX() {
      return this.scrollSpeedX;
   }

   public final int getScrollSpeedY() {
      return this.scrollSpeedY;
   }

   /**
    * Returns the speed it was given, so the caller can set it and use it in one expression.
    */
   public final int setScrollSpeedX(int speed) {
      this.scrollSpeedX = speed;
      return speed;
   }

   public final int setScrollSpeedY(int speed) {
      this.scrollSpeedY = speed;
      return speed;
   }

   /**
    * Binds this renderer to the host's map and builds the per-map state. It needs host.map with
    * its cellData still present, and the sprite set in GameAssets.
    */
   public final void load() {
      this.map = this.host.map;
      this.actors = ActorRegistry.actors;
      // For a map smaller than the screen these come out negative, and the offsets below center
      // it.
      this.maxCameraX = (this.map.width << 4) - GameScreen2.playWidth;
      this.maxCameraY = (this.map.height << 4) - GameScreen2.playHeight;
      this.offsetX = 0;
      // Example: play width 176 and a map 8 tiles (128 pixels) wide give offsetX = -(88 - 64) =
      // -24. Drawing subtracts camera plus offset, so the tiles shift 24 pixels right and the map
      // sits centered.
      if(this.map.width << 4 < GameScreen2.playWidth) {
         this.offsetX = -(GameScreen2.playWidth / 2 - (this.map.width << 4) / 2);
      }

      this.offsetY = 0;
      if(this.map.height << 4 < GameScreen2.playHeight) {
         this.offsetY = -(GameScreen2.playHeight / 2 - (this.map.height << 4) / 2);
      }

      this.cameraX = 0;
      this.targetCameraX = 0;
      this.cameraY = 0;
      this.targetCameraY = 0;
      // The camera starts at the top-left, and its center area is registered with the map here;
      // updateCamera and moveToTile swap it later.
      newTileX = this.map.areaXAt(this.cameraX + (GameScreen2.playWidth >> 1) >> 4);
      newTileY = this.map.areaYAt(this.cameraY + (GameScreen2.playHeight >> 1) >> 4);
      this.tileX = newTileX;
      this.tileY = newTileY;
      this.map.addRef(newTileX, newTileY);
      this.visibleTilesX = GameScreen2.playWidth / 16 + 2;
      this.visibleTilesY = GameScreen2.playHeight / 16 + 2;
      // The draw list has room for 300 entries. sortIndices are bytes read back with & 255, so
      // each index stored in them must be 0..255.
      this.entryKinds = new byte[300];
      this.sortIndices = new byte[300];
      MapRenderer renderer = this;

      // Tile objects have 256 slots, and their coordinates are stored as bytes.
      tileObjectX = new byte[256];
      tileObjectY = new byte[256];
      tileImages = new AnimatedImage[256];
      tileIndexMap = new short[renderer.map.width * renderer.map.height];
      tileObjectCount = 0;
      tileCounter = 0;
      baseY = 16;

      int row;
      int col;
      // no cell holds a tile object yet
      for(row = 0; row < renderer.map.height; ++row) {
         for(col = 0; col < renderer.map.width; ++col) {
            tileIndexMap[row * renderer.map.width + col] = -1;
         }
      }

      // The scan is row-major, so tile objects come out ordered by row, which render and
      // addTileObject depend on. Each non-zero cell value v becomes a looping animated image of
      // sprite frame v - 1.
      for(row = 0; row < renderer.map.height; ++row) {
         for(col = 0; col < renderer.map.width; ++col) {
            short cell;
            if(col >= 0 && col < renderer.map.width && row >= 0 && row < renderer.map.height) {
               cell = renderer.map.cellData[row][col];
            } else {
               cell = 0;
            }

            if(cell != 0) {
               tileObjectX[tileObjectCount] = (byte)col;
               tileObjectY[tileObjectCount] = (byte)row;
               tileImages[tileObjectCount] = GameAssets.spriteSet.openFrame(cell - 1, true);
               tileImages[tileObjectCount].setLooping(true);
               tileIndexMap[row * renderer.map.width + col] = (short)tileObjectCount;
               ++tileObjectCount;
            }
         }
      }

      // The raw cell data is released once converted. After this the map's cellData is null, so
      // the scan above cannot run again on this map.
      for(row = 0; row < this.map.cellData.length; ++row) {
         this.map.cellData[row] = null;
      }

      this.map.cellData = null;
      // Effect images: one chain link, two selector cursors and the three marker frames.
      trailImage = GameAssets.spriteSet.openFrame(243, true);
      trailX = new int[5];
      trailY = new int[5];
      selectorImage = GameAssets.spriteSet.openFrame(452, true);
      altSelectorImage = GameAssets.spriteSet.openFrame(482, true);
      arrowImages = new AnimatedImage[3];
      arrowImages[0] = GameAssets.spriteSet.openFrame(261, false);
      arrowImages[1] = GameAssets.spriteSet.openFrame(262, false);
      arrowImages[2] = GameAssets.spriteSet.openFrame(263, false);
   }

   /**
    * Starts the bars growing (closing) or shrinking (opening) by 4 pixels per updateFade call.
    * fadeLevel carries over from the last fade, so a closing fade starting at 0 takes 8 calls to
    * reach 32.
    */
   public static void startFade(boolean closing) {
      if(closing) {
         fadeStep = 4;
      } else {
         fadeStep = -4;
      }

      fading = true;
   }

   /**
    * The bars are painted over whatever the screen already holds, so they show only if this runs
    * after the scene is drawn.
    */
   public static void updateFade() {
      fadeLevel += fadeStep;
      if(fadeStep > 0) {
         // A closing fade holds at 32 and keeps fading set; only an opening fade clears it.
         if(fadeLevel >= 32) {
            fadeLevel = 32;
         }
      } else if(fadeLevel <= 0) {
         fadeLevel = 0;
         fading = false;
      }

      GameScreen2.screenGraphics.setColor(0);
      GameScreen2.screenGraphics.fillRect(0, 0, GameScreen2.playWidth, fadeLevel);
      GameScreen2.screenGraphics.fillRect(0, GameScreen2.playHeight - fadeLevel, GameScreen2.playWidth, fadeLevel);
   }

   /**
    * Converts a map pixel position to screen space the same way render does, by subtracting camera
    * and offset, then draws one of the two cursor images.
    */
   public final void drawSelector(Painter painter, int x, int y, boolean primary) {
      x -= this.cameraX + this.offsetX;
      y -= this.cameraY + this.offsetY;
      if(primary) {
         selectorImage.draw(painter, x, y, 0);
      } else {
         altSelectorImage.draw(painter, x, y, 0);
      }
   }

   /**
    * Sizes the buffer to the play area in whole tiles plus two, so every tile that is partly in
    * view has a place of its own. Example: play width 176 gives (11 + 2) × 16 = 208. needsRedraw
    * makes the next render fill the buffer completely.
    */
   public static void createBackBuffer() {
      wrapWidth = GameScreen2.playWidth / 16 + 2 << 4;
      wrapHeight = GameScreen2.playHeight / 16 + 2 << 4;
      graphics = (backBuffer = GameUtil.createImage(wrapWidth, wrapHeight)).createPainter();
      needsRedraw = true;
   }

   // Redraws the tiles that scrolled into the wrapping back buffer, then copies it to the screen.
   private void updateTileCache(int scrollX, int scrollY) {
      // Visible tile range for this scroll, then clamped to the map; a scroll past an edge gives a
      // range that starts at 0 or stops at the last tile.
      int minTileX = scrollX >> 4;
      int minTileY = scrollY >> 4;
      int maxTileX = scrollX + GameScreen2.playWidth - 1 >> 4;
      int maxTileY = scrollY + GameScreen2.playHeight - 1 >> 4;
      int firstX = minTileX < 0?0:minTileX;
      int firstY = minTileY < 0?0:minTileY;
      int lastX = maxTileX < this.map.width?maxTileX:this.map.width - 1;
      int lastY = maxTileY < this.map.height?maxTileY:this.map.height - 1;
      // A full repaint follows createBackBuffer or updateSelection; otherwise only the strip that
      // just entered the view is drawn.
      if(needsRedraw) {
         needsRedraw = false;
         this.drawTiles(firstX, firstY, lastX, lastY);
         cachedMinTileX = firstX;
         cachedMinTileY = firstY;
         cachedMaxTileX = lastX;
         cachedMaxTileY = lastY;
      } else {
         // Scrolling left, where both cached bounds are at or past the new ones, needs columns
         // firstX..cachedMinTileX-1; any other change draws cachedMaxTileX+1..lastX. Example:
         // cached columns 10..21, now 11..22, draws only column 22, which with a 13-tile buffer
         // goes into the slot column 9 had used.
         if(cachedMinTileX != firstX || cachedMaxTileX != lastX) {
            int fromX;
            int toX;
            if(cachedMinTileX >= firstX && cachedMaxTileX >= lastX) {
               fromX = firstX;
               toX = cachedMinTileX - 1;
            } else {
               fromX = cachedMaxTileX + 1;
               toX = lastX;
            }

            // New columns are drawn over the full new row range; rows are handled next over the
            // full new column range.
            this.drawTiles(fromX, firstY, toX, lastY);
            cachedMinTileX = firstX;
            cachedMaxTileX = lastX;
         }

         if(cachedMinTileY != firstY || cachedMaxTileY != lastY) {
            int fromY;
            int toY;
            if(cachedMinTileY >= firstY && cachedMaxTileY >= lastY) {
               fromY = firstY;
               toY = cachedMinTileY - 1;
            } else {
               fromY = cachedMaxTileY + 1;
               toY = lastY;
            }

            this.drawTiles(firstX, fromY, lastX, toY);
            cachedMinTileY = firstY;
            cachedMaxTileY = lastY;
         }
      }

      // Tile (tx, ty) lives at (tx × 16 mod wrapWidth, ty × 16 mod wrapHeight), so the view is a
      // window into the buffer that may wrap. endX <= srcX means the window crosses the buffer's
      // right edge and is copied in two pieces, and the same holds for Y, giving up to four
      // pieces. Example: wrapWidth 208, play width 176 and scrollX 100 give srcX 100 and endX 68,
      // so 108 pixels come from 100..207 and the last 68 from 0..67, placed at screen x 108.
      int srcX = scrollX % wrapWidth;
      int srcY = scrollY % wrapHeight;
      int endX = (scrollX + GameScreen2.playWidth) % wrapWidth;
      int endY = (scrollY + GameScreen2.playHeight) % wrapHeight;
      if(endX > srcX) {
         if(endY > srcY) {
            blitBackBuffer(srcX, srcY, GameScreen2.playWidth, GameScreen2.playHeight, 0, 0);
         } else {
            blitBackBuffer(srcX, srcY, GameScreen2.playWidth, GameScreen2.playHeight - endY, 0, 0);
            blitBackBuffer(srcX, 0, GameScreen2.playWidth, endY, 0, 0 + GameScreen2.playHeight - endY);
         }
      } else if(endY > srcY) {
         blitBackBuffer(srcX, srcY, GameScreen2.playWidth - endX, GameScreen2.playHeight, 0, 0);
         blitBackBuffer(0, srcY, endX, GameScreen2.playHeight, GameScreen2.playWidth - endX, 0);
      } else {
         blitBackBuffer(srcX, srcY, GameScreen2.playWidth - endX, GameScreen2.playHeight - endY, 0, 0);
         blitBackBuffer(srcX, 0, GameScreen2.playWidth - endX, endY, 0, 0 + GameScreen2.playHeight - endY);
         blitBackBuffer(0, srcY, endX, GameScreen2.playHeight - endY, GameScreen2.playWidth - endX, 0);
         blitBackBuffer(0, 0, endX, endY, GameScreen2.playWidth - endX, 0 + GameScreen2.playHeight - endY);
      }
   }

   /**
    * Paints the inclusive tile range into the back buffer at wrapped positions. With
    * blankBackground the source is the map's int tileIds, whose transform bits are 31 and 30; the
    * negative constants are 0xC0000000, 0x80000000 and 0x40000000. Otherwise the source is the
    * selected layer's shorts, with bits 15 and 14.
    */
   private void drawTiles(int minTileX, int minTileY, int maxTileX, int maxTileY) {
      int destY = (minTileY << 4) % wrapHeight;
      int startX = (minTileX << 4) % wrapWidth;
      int tx;
      int ty;
      if(blankBackground) {
         graphics.setClip(0, 0, wrapWidth, wrapHeight);
         for(ty = minTileY; ty <= maxTileY; ++ty) {
            int destX = startX;

            for(tx = minTileX; tx <= maxTileX; ++tx) {
               int cell;
               int idx;
               if((idx = (cell = this.map.tileIds[ty][tx]) & 255) != 0) {
                  idx = idx - 1;
                  // the top two bits select the sprite transform
                  int transform;
                  if((cell & -1073741824) == -1073741824) {
                     transform = Sprite.TRANS_MIRROR_ROT180;
                  } else if((cell & -2147483648) != 0) {
                     transform = Sprite.TRANS_MIRROR;
                  } else if((cell & 1073741824) != 0) {
                     transform = Sprite.TRANS_ROT180;
                  } else {
                     transform = Sprite.TRANS_NONE;
                  }

                  // Untransformed tiles are drawn whole, and transformed ones as a 16×16 region,
                  // so every tile image must be at least that size.
                  if(transform == Sprite.TRANS_NONE) {
                     graphics.drawImage(this.tileSprites[idx], destX, destY, 0);
                  } else {
                     graphics.drawImageRegion(this.tileSprites[idx], 0, 0, 16, 16, transform, destX, destY, 0);
                  }
               } else {
                  graphics.setColor(0);
                  graphics.fillRect(destX, destY, 16, 16);
               }

               destX += 16;
               // One subtraction is enough to wrap, because each step is 16 and the buffer width
               // is a multiple of 16.
               if(destX >= wrapWidth) {
                  destX -= wrapWidth;
               }
            }

            destY += 16;
            if(destY >= wrapHeight) {
               destY -= wrapHeight;
            }
         }

      } else {
         short[] tiles = layerTiles[selectedLayer];
         short stride = layerWidths[selectedLayer];
         PaintableImage[] sprites = layerSprites[selectedLayer];

         for(ty = minTileY; ty <= maxTileY; ++ty) {
            int destX = startX;

            for(tx = minTileX; tx <= maxTileX; ++tx) {
               short cell;
               int idx;
               if((idx = (cell = tiles[tx + ty * stride]) & 255) != 0) {
                  idx = idx - 1;
                  int transform;
                  if((cell & 0xc000) == 0xc000) {
                     transform = Sprite.TRANS_MIRROR_ROT180;
                  } else if((cell & 0x8000) != 0) {
                     transform = Sprite.TRANS_MIRROR;
                  } else if((cell & 0x4000) != 0) {
                     transform = Sprite.TRANS_ROT180;
                  } else {
                     transform = Sprite.TRANS_NONE;
                  }

                  // In this branch each tile is clipped to its own cell, so nothing drawn for it
                  // lands outside its 16×16 square.
                  graphics.setClip(destX, destY, 16, 16);
                  if(transform == Sprite.TRANS_NONE) {
                     graphics.drawImage(sprites[idx], destX, destY, 0);
                  } else {
                     graphics.drawImageRegion(sprites[idx], 0, 0, 16, 16, transform, destX, destY, 0);
                  }
               } else {
                  // As in the blank branch, an empty cell is cleared to black.
                  graphics.setClip(destX, destY, 16, 16);
                  graphics.setColor(0);
                  graphics.fillRect(destX, destY, 16, 16);
               }

               destX += 16;
               if(destX >= wrapWidth) {
                  destX -= wrapWidth;
               }
            }

            destY += 16;
            if(destY >= wrapHeight) {
               destY -= wrapHeight;
            }
         }

      }
   }

   /**
    * Copies the buffer rectangle at (srcX, srcY) to (dx, dy) on screen by clipping to the
    * destination and drawing the whole buffer shifted by the difference. The clip stays set on the
    * screen graphics afterwards.
    */
   private static void blitBackBuffer(int srcX, int srcY, int width, int height, int dx, int dy) {
      GameScreen2.screenGraphics.setClip(dx, dy, width, height);
      GameScreen2.screenGraphics.drawImage(backBuffer, dx - srcX, dy - srcY, 0);
   }

   /**
    * Chooses the first region in the current level's selectRects that overlaps a play-area-sized
    * view with top-left (px, py). Each region is four ints: x, y, width, height. An edge that only
    * touches counts where the view's right or bottom edge meets the region.
    */
   public static void updateSelection(int px, int py) {
      int[] rects = Config.selectRects[GameScreen2.currentLevel];
      selectedIndex = -1;
      if(rects != null && rects.length != 0) {
         for(int i = 0; i < rects.length; i += 4) {
            int rectX = rects[i];
            int rectY = rects[i + 1];
            int rectWidth = rects[i + 2];
            int rectHeight = rects[i + 3];
            if(px < rectX + rectWidth && px + GameScreen2.playWidth >= rectX && py < rectY + rectHeight && py + GameScreen2.playHeight >= rectY) {
               selectedIndex = i / 4;
               break;
            }
         }
      }

      // In both cases the back buffer is repainted, since its source switches between the map and
      // a layer. selectedLayer is the region's first listed layer, the one render caches as its
      // layer 0.
      if(selectedIndex >= 0) {
         selectedLayer = Config.selectorTiles[GameScreen2.currentLevel][selectedIndex][0];
         blankBackground = false;
         needsRedraw = true;
      } else {
         selectedLayer = -1;
         blankBackground = true;
         needsRedraw = true;
      }

   }

   /**
    * Adjusts an actor's depth key by type. It changes only the draw order, not where the actor is
    * drawn. -16 sorts the actor as if it stood 16 pixels higher, so sprites below that line draw
    * over it; type 41 sorts 16 pixels lower.
    */
   private static int getSpriteYOffset(int type) {
      switch(type) {
      case 4:
      case 14:
         return -16;
      case 25:
      case 26:
         return -16;
      case 41:
         return 16;
      case 46:
         return -16;
      default:
         return 0;
      }
   }

   /**
    * Draws one frame: applies any shake, then the background (the cached map or the region's
    * layers), then the depth-sorted sprites. drawX and drawY are taken before the shake step and
    * include the centering offsets; everything is drawn against them, while culling in isOffScreen
    * uses the bare camera.
    */
   public final void render() {
      int drawX = this.cameraX;
      int drawY = this.cameraY;
      // Each shake frame puts the camera back at its start and aims it at a random offset within
      // ±amount, using that signed offset as the speed; updateCamera then moves it. The counter is
      // tested before it is decremented, so a shake of N frames ends on the render after the one
      // that takes it to -1.
      if(shaking) {
         int shakeX = GameScreen2.randomRange(-shakeAmountX, shakeAmountX);
         this.cameraX = shakeStartX;
         this.setHorizontalTarget(shakeX, shakeX);
         int shakeY = GameScreen2.randomRange(-shakeAmountY, shakeAmountY);
         this.cameraY = shakeStartY;
         this.setVerticalTarget(shakeY, shakeY);
         if(!shakeForever && shakeFrames < 0) {
            shaking = false;
            shakeForever = false;
            GameScreen2.vibrate(0);
         }

         --shakeFrames;
      }

      // The background art is drawn only when the map does not cover the whole play area.
      if(this.offsetX != 0 || this.offsetY != 0) {
         drawX += this.offsetX;
         drawY += this.offsetY;
         GameScreen2.screenGraphics.setClip(0, 0, GameScreen2.playWidth, GameScreen2.playHeight);
         GameScreen2.drawBackground(GameScreen2.screenGraphics, true);
      }

      GameScreen2.screenGraphics.setClip(0, 0, GameScreen2.playWidth, GameScreen2.playHeight);
      int viewY = drawY;
      int viewX = drawX;
      MapRenderer renderer = this;
      // Selector entries and view regions share one index per currentLevel, with four ints per
      // region.
      if(selectedIndex >= 0) {
         // The region's layers are drawn in list order: the first through the back buffer, the
         // rest directly over it. When blankBackground is false the map's own tiles are then drawn
         // on top.
         int layerCount = Config.selectorTiles[GameScreen2.currentLevel][selectedIndex].length;
         int[] rects = Config.viewRects[GameScreen2.currentLevel];
         int rectBase = selectedIndex << 2;
         int rectX = rects[rectBase];
         int rectY = rects[rectBase + 1];
         int rectWidth = rects[rectBase + 2];
         int rectHeight = rects[rectBase + 3];
         // the view clamped to the region
         int localX = viewX;
         if(viewX < rectX) {
            localX = rectX;
         } else if(localX + GameScreen2.playWidth > rectX + rectWidth) {
            localX = rectX + rectWidth - GameScreen2.playWidth;
         }

         int localY = viewY;
         if(viewY < rectY) {
            localY = rectY;
         } else if(localY + GameScreen2.playHeight > rectY + rectHeight) {
            localY = rectY + rectHeight - GameScreen2.playHeight;
         }

         for(int layer = 0; layer < layerCount; ++layer) {
            int layerId = Config.selectorTiles[GameScreen2.currentLevel][selectedIndex][layer];
            short[] tiles = layerTiles[layerId];
            // parallax: each layer scrolls in proportion to its own size
            int scrollX = (localX - rectX) * ((layerWidths[layerId] << 4) - GameScreen2.playWidth) / (rectWidth - GameScreen2.playWidth);
            // Example for X: rectX 0, rectWidth 480, play width 176, a layer 20 tiles (320 pixels)
            // wide and localX 152 give scrollX = 152 × (320 - 176) / (480 - 176) = 72. The layer
            // moves 144 pixels while the view crosses 304.
            int scrollY = (localY - rectY) * ((layerHeights[layerId] << 4) - GameScreen2.playHeight) / (rectHeight - GameScreen2.playHeight);
            // Only the first layer goes through the back buffer, which covers the whole play area.
            // Later layers draw straight to the screen and skip empty cells, so the layers below
            // show through.
            if(layer == 0) {
               renderer.updateTileCache(scrollX, scrollY);
            } else {
               int firstX;
               if((firstX = scrollX >> 4) < 0) {
                  firstX = 0;
               }

               int firstY;
               if((firstY = scrollY >> 4) < 0) {
                  firstY = 0;
               }

               int endX;
               if((endX = firstX + renderer.visibleTilesX) > layerWidths[layerId]) {
                  endX = layerWidths[layerId];
               }

               int endY;
               if((endY = firstY + renderer.visibleTilesY) > layerHeights[layerId]) {
                  endY = layerHeights[layerId];
               }

               short stride = layerWidths[layerId];
               PaintableImage[] sprites = layerSprites[layerId];

               // Screen position is the tile's pixel position minus the layer's own scroll; the
               // view offset is not applied on this path.
               for(int ty = firstY; ty < endY; ++ty) {
                  int screenY = (ty << 4) - scrollY;

                  for(int tx = firstX; tx < endX; ++tx) {
                     int screenX = (tx << 4) - scrollX;
                     short cell;
                     int idx;
                     if((idx = (cell = tiles[tx + ty * stride]) & 255) != 0) {
                        --idx;
                        int transform;
                        if((cell & 0xc000) == 0xc000) {
                           transform = Sprite.TRANS_MIRROR_ROT180;
                        } else if((cell & 0x8000) != 0) {
                           transform = Sprite.TRANS_MIRROR;
                        } else if((cell & 0x4000) != 0) {
                           transform = Sprite.TRANS_ROT180;
                        } else {
                           transform = Sprite.TRANS_NONE;
                        }

                        if(transform == Sprite.TRANS_NONE) {
                           GameScreen2.screenGraphics.drawImage(sprites[idx], screenX, screenY, Graphics.TOP | Graphics.LEFT);
                        } else {
                           GameScreen2.screenGraphics.drawImageRegion(sprites[idx], 0, 0, 16, 16, transform, screenX, screenY, Graphics.TOP | Graphics.LEFT);
                        }
                     }
                  }
               }
            }
         }
      }

      // Without a region the map itself fills the back buffer. Inside a region the map's non-empty
      // tiles are drawn straight over the layers, so its empty cells leave them visible.
      if(blankBackground) {
         renderer.updateTileCache(viewX, viewY);
      } else {
         int firstY;
         if((firstY = viewY >> 4) < 0) {
            firstY = 0;
         }

         int firstX;
         if((firstX = viewX >> 4) < 0) {
            firstX = 0;
         }

         int endY;
         if((endY = firstY + renderer.visibleTilesY) > renderer.map.height) {
            endY = renderer.map.height;
         }

         int endX;
         if((endX = firstX + renderer.visibleTilesX) > renderer.map.width) {
            endX = renderer.map.width;
         }

         for(int ty = firstY; ty < endY; ++ty) {
            int screenY = (ty << 4) - viewY;

            for(int tx = firstX; tx < endX; ++tx) {
               int screenX = (tx << 4) - viewX;
               int cell;
               int idx;
               if((idx = (cell = renderer.map.tileIds[ty][tx]) & 255) != 0) {
                  --idx;
                  int transform;
                  if((cell & -1073741824) == -1073741824) {
                     transform = Sprite.TRANS_MIRROR_ROT180;
                  } else if((cell & -2147483648) != 0) {
                     transform = Sprite.TRANS_MIRROR;
                  } else if((cell & 1073741824) != 0) {
                     transform = Sprite.TRANS_ROT180;
                  } else {
                     transform = Sprite.TRANS_NONE;
                  }

                  if(transform == Sprite.TRANS_NONE) {
                     GameScreen2.screenGraphics.drawImage(renderer.tileSprites[idx], screenX, screenY, Graphics.TOP | Graphics.LEFT);
                  } else {
                     GameScreen2.screenGraphics.drawImageRegion(renderer.tileSprites[idx], 0, 0, 16, 16, transform, screenX, screenY, Graphics.TOP | Graphics.LEFT);
                  }
               }
            }
         }
      }

      GameScreen2.screenGraphics.setClip(0, 0, GameScreen2.playWidth, GameScreen2.playHeight);
      // Actors are gathered only from the 3×3 block of areas around the center area found by the
      // last camera update.
      int minTileX = newTileX - 1;
      int minTileY = newTileY - 1;
      int maxTileX = newTileX + 1;
      int maxTileY = newTileY + 1;
      // entryKinds holds each queued sprite's kind: 0 tile object, 1 actor, 2 floating sprite, 3 trail link, 4 marker
      this.listSize = 0;

      int index;
      // Tile objects are appended in their stored row order, which already sorts them by depth
      // key.
      for(index = 0; index < tileObjectCount; ++index) {
         if(!this.isOffScreen(GameAssets.spriteSet.bounds[tileImages[index].boundsIndex], tileObjectX[index] << 4, (tileObjectY[index] << 4) + baseY)) {
            this.sortIndices[this.listSize++] = (byte)index;
         }
      }

      // tile objects are kept ordered by row, so every entry so far is of kind 0
      this.entryKinds[0] = 0;
      // Doubling copies spread the first 0 across entryKinds. For 5 entries, copies of 1, 2 and
      // then 1 fill index 1, then 2..3, then 4.
      for(int filled = 1; filled < this.listSize; filled <<= 1) {
         int count = filled;
         if(filled << 1 > this.listSize) {
            count = this.listSize - filled;
         }

         System.arraycopy(this.entryKinds, 0, this.entryKinds, filled, count);
      }

      for(int ty = minTileY; ty <= maxTileY; ++ty) {
         for(int tx = minTileX; tx <= maxTileX; ++tx) {
            // Actors in an area form a list walked with map.headAt and map.next, and an id of 0 or
            // less ends it. An actor is not queued if it has flag 64 set, has no current frame, or
            // is off screen.
            int actorId = this.map.headAt(tx, ty);

            while(actorId > 0) {
               Actor actor;
               if(((actor = this.actors[actorId]).flags & 64) != 0) {
                  actorId = this.map.next(actorId);
                  continue;
               }

               // The baseline is the actor's pixel y: tile row × 16 plus its sub-tile offset.
               int baseline = (actor.centerY << 4) + actor.subY;
               AnimatedImage frame;
               if((frame = actor.getCurrentFrame()) == null) {
                  actorId = this.map.next(actorId);
                  continue;
               }

               if(this.isOffScreen(GameAssets.spriteSet.bounds[frame.boundsIndex], (actor.centerX << 4) + actor.subX, baseline)) {
                  actorId = this.map.next(actorId);
                  continue;
               }

               // Binary search for the first entry whose key is greater than sortY, so an actor
               // whose key equals existing keys goes after them and draws on top. Only kinds 0 and
               // 1 exist so far, so any entry that is not an actor is keyed as a tile object.
               int sortY = baseline + getSpriteYOffset(actor.type);
               int low = 0;
               int high = this.listSize - 1;

               while(low <= high) {
                  int mid = high + low >> 1;
                  int key;
                  if(this.entryKinds[mid] == 1) {
                     Actor other = this.actors[this.sortIndices[mid] & 255];
                     key = (other.centerY << 4) + other.subY + getSpriteYOffset(other.type);
                  } else {
                     key = (tileObjectY[this.sortIndices[mid] & 255] << 4) + baseY;
                  }

                  if(sortY < key) {
                     high = mid - 1;
                  } else {
                     low = mid + 1;
                  }
               }

               ++high;

               // Shifts the tail up one place to open the slot; the arrays have room for 300
               // entries.
               for(int i = this.listSize - 1; i >= high; --i) {
                  this.entryKinds[i + 1] = this.entryKinds[i];
                  this.sortIndices[i + 1] = this.sortIndices[i];
               }

               this.entryKinds[high] = 1;
               this.sortIndices[high] = (byte)actorId;
               ++this.listSize;
               actorId = this.map.next(actorId);
            }
         }
      }

      // The floating sprite's coordinates carry 8 fractional bits, so >> 8 gives pixels. Its
      // single entry stores index 0, because its image comes from floatingSpriteIndex at draw
      // time.
      if(GameScreen2.floatingSpriteIndex != -1) {
         int spriteY = GameScreen2.floatingSpriteY >> 8;
         AnimatedImage sprite = GameScreen2.floatingSprites[GameScreen2.floatingSpriteIndex];
         if(!this.isOffScreen(GameAssets.spriteSet.bounds[sprite.boundsIndex], GameScreen2.floatingSpriteX >> 8, spriteY)) {
            int low = 0;
            int high = this.listSize - 1;

            while(low <= high) {
               int mid = high + low >> 1;
               int key;
               if(this.entryKinds[mid] == 1) {
                  Actor other = this.actors[this.sortIndices[mid] & 255];
                  key = (other.centerY << 4) + other.subY + getSpriteYOffset(other.type);
               } else {
                  key = (tileObjectY[this.sortIndices[mid] & 255] << 4) + baseY;
               }

               if(spriteY < key) {
                  high = mid - 1;
               } else {
                  low = mid + 1;
               }
            }

            ++high;

            for(int i = this.listSize - 1; i >= high; --i) {
               this.entryKinds[i + 1] = this.entryKinds[i];
               this.sortIndices[i + 1] = this.sortIndices[i];
            }

            this.entryKinds[high] = 2;
            this.sortIndices[high] = 0;
            ++this.listSize;
         }
      }

      // The chain is drawn as five links spaced evenly from the child toward chainActor, at 1/6
      // through 5/6 of the gap. Example: child x 0 and chainActor x 60 give a step of 10 and links
      // at 10, 20, 30, 40 and 50.
      if(ActorRegistry.chainActor != null) {
         int linkX = ActorRegistry.chainActor.child.getPixelX();
         int linkY = ActorRegistry.chainActor.child.getPixelY();
         int stepX = (ActorRegistry.chainActor.getPixelX() - linkX) / 6;
         int stepY = (ActorRegistry.chainActor.getPixelY() - linkY) / 6;

         for(index = 0; index < 5; ++index) {
            linkX += stepX;
            linkY += stepY;
            trailX[index] = linkX;
            trailY[index] = linkY;
            if(!this.isOffScreen(GameAssets.spriteSet.bounds[trailImage.boundsIndex], linkX, linkY)) {
               int low = 0;
               int high = this.listSize - 1;

               // Entries of kinds 0 to 3 can be present now, so each kind supplies its own key; a
               // link's key is its stored trail y.
               while(low <= high) {
                  int mid = high + low >> 1;
                  int key;
                  if(this.entryKinds[mid] == 1) {
                     Actor other = this.actors[this.sortIndices[mid] & 255];
                     key = (other.centerY << 4) + other.subY + getSpriteYOffset(other.type);
                  } else if(this.entryKinds[mid] == 0) {
                     key = (tileObjectY[this.sortIndices[mid] & 255] << 4) + baseY;
                  } else if(this.entryKinds[mid] == 2) {
                     key = GameScreen2.floatingSpriteY >> 8;
                  } else {
                     key = trailY[this.sortIndices[mid] & 255];
                  }

                  if(linkY < key) {
                     high = mid - 1;
                  } else {
                     low = mid + 1;
                  }
               }

               ++high;

               for(int i = this.listSize - 1; i >= high; --i) {
                  this.entryKinds[i + 1] = this.entryKinds[i];
                  this.sortIndices[i + 1] = this.sortIndices[i];
               }

               this.entryKinds[high] = 3;
               this.sortIndices[high] = (byte)index;
               ++this.listSize;
            }
         }
      }

      // The destination marker, also with 8 fractional bits, is queued last. Kind 4 cannot be in
      // the list yet, so the last branch of its search only ever handles trail links.
      if(MapController.destX >= 0 && MapController.destY >= 0) {
         int markerY = MapController.destY >> 8;
         AnimatedImage marker = arrowImages[arrowIndex];
         if(!this.isOffScreen(GameAssets.spriteSet.bounds[marker.boundsIndex], MapController.destX >> 8, markerY)) {
            int low = 0;
            int high = this.listSize - 1;

            while(low <= high) {
               int mid = high + low >> 1;
               int key;
               if(this.entryKinds[mid] == 1) {
                  Actor other = this.actors[this.sortIndices[mid] & 255];
                  key = (other.centerY << 4) + other.subY + getSpriteYOffset(other.type);
               } else if(this.entryKinds[mid] == 0) {
                  key = (tileObjectY[this.sortIndices[mid] & 255] << 4) + baseY;
               } else if(this.entryKinds[mid] == 2) {
                  key = GameScreen2.floatingSpriteY >> 8;
               } else {
                  key = trailY[this.sortIndices[mid] & 255];
               }

               if(markerY < key) {
                  high = mid - 1;
               } else {
                  low = mid + 1;
               }
            }

            ++high;

            for(int i = this.listSize - 1; i >= high; --i) {
               this.entryKinds[i + 1] = this.entryKinds[i];
               this.sortIndices[i + 1] = this.sortIndices[i];
            }

            this.entryKinds[high] = 4;
            this.sortIndices[high] = (byte)index;
            ++this.listSize;
         }
      }

      // The draw pass runs in list order, so entries with larger keys paint later and cover
      // earlier ones.
      for(int i = 0; i < this.listSize; ++i) {
         if(this.entryKinds[i] == 1) {
            Actor actor;
            byte direction;
            int transform;
            // direction 3 reuses the frames of direction 1, mirrored
            if((actor = this.actors[this.sortIndices[i] & 255]).facing == 3) {
               direction = 1;
               transform = 1;
            } else {
               direction = actor.facing;
               transform = 0;
            }

            AnimatedImage frame;
            // A frame index past the table draws nothing, and a direction beyond that frame's row
            // falls back to direction 0.
            if(actor.frame < actor.frames.length) {
               if(direction > actor.frames[actor.frame].length - 1) {
                  direction = 0;
               }

               frame = actor.frames[actor.frame][direction];
            } else {
               frame = null;
            }

            if(frame != null) {
               // Draw positions subtract drawX and drawY, which include the centering offsets.
               int screenX = (actor.centerX << 4) - drawX + actor.subX;
               int screenY = (actor.centerY << 4) - drawY + actor.subY;
               // while blinking, the actor is drawn only on even ticks
               if(actor.hurtTimer <= 0 || (actor.hurtTimer & 1) == 0) {
                  frame.draw(GameScreen2.screenGraphics, screenX, screenY, transform);
               }
            }
         } else if(this.entryKinds[i] == 0) {
            // Tile objects draw at their cell shifted down by baseY, which matches their depth
            // key.
            int tile = this.sortIndices[i] & 255;
            tileImages[tile].draw(GameScreen2.screenGraphics, (tileObjectX[tile] << 4) - drawX, (tileObjectY[tile] << 4) + baseY - drawY, 0);
         } else if(this.entryKinds[i] == 2) {
            GameScreen2.floatingSprites[GameScreen2.floatingSpriteIndex].draw(GameScreen2.screenGraphics, (GameScreen2.floatingSpriteX >> 8) - drawX, (GameScreen2.floatingSpriteY >> 8) - drawY, 0);
         } else if(this.entryKinds[i] == 3) {
            int link = this.sortIndices[i] & 255;
            trailImage.draw(GameScreen2.screenGraphics, trailX[link] - drawX, trailY[link] - drawY, 0);
         } else {
            arrowImages[arrowIndex].draw(GameScreen2.screenGraphics, (MapController.destX >> 8) - drawX, (MapController.destY >> 8) - drawY, 0);
         }
      }
   }

   /**
    * bounds holds the sprite's extent relative to (x, y): [0] and [1] are left and top, [2] and
    * [3] are right and bottom. The sprite counts as visible when that box overlaps the camera
    * rectangle in map pixels; the centering offsets are not included.
    */
   private boolean isOffScreen(short[] bounds, int x, int y) {
      if(bounds[2] + x >= this.cameraX && bounds[3] + y >= this.cameraY && bounds[0] + x < this.cameraX + GameScreen2.playWidth && bounds[1] + y < this.cameraY + GameScreen2.playHeight) {
         return false;
      }

      return true;
   }

   /**
    * Advances by one the frame each live actor is showing, choosing the image the same way render
    * does; slot 0 and actors with id 0 are skipped. Every tile object is then advanced, whether or
    * not it is on screen.
    */
   public static void animateSprites() {
      int count = ActorRegistry.actors.length;

      for(int i = 1; i < count; ++i) {
         Actor actor;
         if((actor = ActorRegistry.actors[i]).id != 0) {
            byte direction = actor.facing == 3?1:actor.facing;
            AnimatedImage frame;
            if(actor.frame < actor.frames.length) {
               if(direction > actor.frames[actor.frame].length - 1) {
                  direction = 0;
               }

               frame = actor.frames[actor.frame][direction];
            } else {
               frame = null;
            }

            if(frame != null) {
               frame.nextFrame();
            }
         }
      }

      for(int i = 0; i < tileObjectCount; ++i) {
         tileImages[i].nextFrame();
      }
   }

   public final void handleEvent(Message event) {
      int type;
      // Only the low 22 bits hold the event type. Each known type handles itself and returns, and
      // other types do nothing.
      if((type = event.type & 0x3fffff) == 8) {
         GameScreen2.openDialog(1, null, GameScreen2.getText(event.arg2), event.arg1, -1);
         GameScreen2.queueSound((byte)21, (byte)1);
         return;
      }

      if(type == 64) {
         GameScreen2.openDialog(0, GameScreen2.getText(event.arg1), GameScreen2.getText(event.arg2), -1, -1);
         GameScreen2.queueSound((byte)4, (byte)1);
         return;
      }

      if(type == 1) {
         GameScreen2.showMessage(GameScreen2.getText(event.arg1));
         return;
      }

      if(type == 32) {
         GameScreen2.runScript(event.arg1);
         return;
      }

      if(type == 16) {
         // screen shake: arg1 is the duration in frames (negative: endless, 0: stop), arg2 and arg3 the X and Y amounts
         int frames = event.arg1;
         int amountX = event.arg2;
         int amountY = event.arg3;
         // The shake returns to the camera position as it was when this event arrived.
         shakeStartX = this.cameraX;
         shakeStartY = this.cameraY;
         if(frames == 0) {
            shaking = false;
            GameScreen2.vibrate(0);
            return;
         }

         if(frames < 0) {
            shakeForever = true;
            GameScreen2.vibrate(Integer.MAX_VALUE);
         } else {
            shakeForever = false;
            shakeFrames = frames;
            // The vibration length is 50 per frame, so 20 frames give 1000; an endless shake asks
            // for Integer.MAX_VALUE.
            GameScreen2.vibrate(frames * 50);
         }

         shaking = true;
         shakeAmountX = amountX;
         shakeAmountY = amountY;
      }
   }

   /**
    * Inserts an animated image at a free map cell and returns its slot. It returns -1 when 255
    * objects already exist, when the cell is outside the map, or when the cell already holds one.
    * Insertion moves later objects up a slot, so slots returned by earlier calls may no longer
    * point at the same object.
    */
   public final int addTileObject(int tileX, int tileY, int frameId, boolean looping, boolean forward) {
      if(tileObjectCount >= 255) {
         return -1;
      }

      if(tileX >= 0 && tileY >= 0 && tileX < this.map.width && tileY < this.map.height) {
         int cell = tileY * this.map.width + tileX;
         if(tileIndexMap[cell] >= 0) {
            return -1;
         }

         // keep tile objects ordered by row
         int slot;
         // The slot goes after every object whose row is at or above tileY, which keeps the row
         // order stable. Example: rows 2, 5, 5, 9 and a new object in row 5 give slot 3, and the
         // row 9 object moves to slot 4.
         for(slot = 0; slot < tileObjectCount && tileY >= tileObjectY[slot]; ++slot) {
         }

         for(int i = tileObjectCount - 1; i >= slot; --i) {
            tileObjectX[i + 1] = tileObjectX[i];
            tileObjectY[i + 1] = tileObjectY[i];
            tileImages[i + 1] = tileImages[i];
         }

         tileObjectX[slot] = (byte)tileX;
         tileObjectY[slot] = (byte)tileY;
         tileImages[slot] = GameAssets.spriteSet.openFrame(frameId, true);
         tileImages[slot].setLooping(looping);
         // A backward animation starts from its last frame so it plays through fully.
         if(forward) {
            tileImages[slot].playForward();
            tileImages[slot].setFrame(0);
         } else {
            tileImages[slot].playBackward();
            tileImages[slot].setFrame(tileImages[slot].frameCount() - 1);
         }

         // Every cell that points at a shifted slot is renumbered, which takes a pass over the
         // whole map. The new cell still holds -1 here, so it is left alone.
         for(int i = 0; i < tileIndexMap.length; ++i) {
            if(tileIndexMap[i] >= slot) {
               ++tileIndexMap[i];
            }
         }

         tileIndexMap[cell] = (short)slot;
         ++tileObjectCount;
         return slot;
      }

      return -1;
   }

   /**
    * Swaps the image of the object at a cell while keeping its slot and position. Returns the
    * slot, or -1 when the cell holds no object.
    */
   public final int replaceTileObject(int tileX, int tileY, int frameId, boolean looping, boolean forward) {
      if(tileObjectCount < 1) {
         return -1;
      }

      int cell = tileY * this.map.width + tileX;
      short slot;
      if((slot = tileIndexMap[cell]) >= 0 && slot < tileObjectCount) {
         tileImages[slot] = GameAssets.spriteSet.openFrame(frameId, true);
         tileImages[slot].setLooping(looping);
         if(forward) {
            tileImages[slot].playForward();
            tileImages[slot].setFrame(0);
         } else {
            tileImages[slot].playBackward();
            tileImages[slot].setFrame(tileImages[slot].frameCount() - 1);
         }

         return slot;
      }

      return -1;
   }

   // Copies the current map into the given layer: attributes in the high byte, sprite index in the low byte.
   public final void captureLayer(int layer) {
      // The layer takes the current map's size, and the loop fills it column by column into
      // row-major storage.
      layerTiles[layer] = new short[this.map.width * this.map.height];
      layerWidths[layer] = (short)this.map.width;
      layerHeights[layer] = (short)this.map.height;

      for(int x = 0; x < this.map.width; ++x) {
         for(int y = 0; y < this.map.height; ++y) {
            short[] tiles = layerTiles[layer];
            int cell = x + y * this.map.width;
            // Render and drawTiles read bits 15 and 14 of the shifted surface flags as the
            // transform, and the cast to short keeps only the low 16 bits.
            int attributes = this.map.surfaceFlags(x, y) << 8;
            int spriteIndex;
            if(x >= 0 && x < this.map.width && y >= 0 && y < this.map.height) {
               spriteIndex = this.map.tileIds[y][x] & 255;
            } else {
               spriteIndex = 0;
            }

            tiles[cell] = (short)(attributes | spriteIndex);
         }
      }
   }
}
