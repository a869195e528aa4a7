package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    static int layerCount;
    static byte[][] layerTiles;
    static byte[] layerTilesetIds;
    static short[] layerSizes;
    static int[][] layerFlags;
    static int pixelWidth;
    static int pixelHeight;
    static int mapCols;
    static int mapRows;
    static boolean initPending;
    static byte[] overlayTiles;
    static int[] overlayFlags;
    static int overlayFlagCount;
    static int overlayCols;
    static int overlayRows;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int viewRight;
    static int viewBottom;
    static int maxScrollX;
    static int maxScrollY;
    static int cachedCol;
    static int cachedRow;
    static int cachedRight;
    static int cachedBottom;
    static int minX;
    static int maxX;
    static int minY;
    static int maxY;
    static int panTimer;
    static int panDuration;
    static boolean frozen;
    static GameObject focusActor;
    static int pendingDx;
    static int pendingDy;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int bufferWidth;
    static int bufferHeight;
    static int tilesAcross;
    static int tilesDown;
    static boolean tileFlipA;
    static boolean tileFlipB;
    static boolean fading;
    static int fadeTarget;
    static boolean shakingX;
    static boolean shakingY;
    static boolean flashing;
    static int shakeXPhase;
    static int shakeYPhase;
    static int flashPhase;
    static int flashTimer;
    public static int flashColor = 16777215;
    public static int battleMode = 0;

    /**
     * Starts a fade transition with the given target.
     * @param target value stored for the fade
     */
    public static void startFade(int target) {
        fading = true;
        fadeTarget = target;
    }

    /**
     * Allocates the off-screen double buffer for level rendering.
     * Computes buffer dimensions aligned to 16-pixel tile boundaries.
     * @param width desired view width in pixels
     * @param height desired view height in pixels
     */
    public static void allocateBuffer(int width, int height) {
        // Rounds up to whole 16-pixel tiles plus one spare tile column, so a partly scrolled view
        // never reads unpainted pixels. Example: width 176 (multiple of 16) gives 192; width 170
        // gives ((170>>4)+2)<<4 = (10+2)*16 = 192.
        bufferWidth = (width & 15) == 0 ? width + 16 : (width >> 4) + 2 << 4;
        bufferHeight = (height & 15) == 0 ? height + 16 : (height >> 4) + 2 << 4;
        // Number of tile columns the ring buffer holds. drawCell wraps columns modulo this value,
        // so it must be set before any cell is drawn.
        tilesAcross = bufferWidth >> 4;
        tilesDown = bufferHeight >> 4;
        // Buffer size depends only on the requested view, not on the map, so it is allocated once
        // here and reused for every level.
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
        setViewSize(width, height);
    }

    /**
     * Resets the visible cell cache, forcing a full redraw on next frame.
     */
    public static void resetCache() {
        // -100 is far from any real column or row, so the next updateVisibleCells sees both a
        // column and a row change and repaints every visible cell.
        cachedCol = -100;
        cachedRow = -100;
        cachedRight = -100;
        cachedBottom = -100;
    }

    /**
     * Sets the visible viewport width and height.
     * @param width viewport width in pixels
     * @param height viewport height in pixels
     */
    public static void setViewSize(int width, int height) {
        TileMap.viewWidth = width;
        TileMap.viewHeight = height;
    }

    /**
     * Moves the camera to the given position plus any pending offset, clamped to the bounds.
     * While panTimer runs, the camera only moves part of the way towards the target.
     * @param x target camera X
     * @param y target camera Y
     */
    public static void scrollTo(int x, int y) {
        // The pending offset is used for exactly one scroll and then cleared, so a shake offset
        // must be set again on every frame.
        int targetX = x + pendingDx;
        int targetY = y + pendingDy;
        pendingDx = 0;
        pendingDy = 0;
        // While frozen the target is dropped entirely, and pendingDx/pendingDy are still cleared
        // above.
        if (!frozen) {
            if (targetX < minX) {
                targetX = minX;
            } else if (targetX > maxX) {
                targetX = maxX;
            }
            if (targetY < minY) {
                targetY = minY;
            } else if (targetY > maxY) {
                targetY = maxY;
            }
            if (panTimer > 0) {
                // progress runs from 1 up to panDuration as the timer counts down, so each step
                // covers a growing share of the remaining distance. Example: duration 4 and timer
                // 4 give progress 1, so the camera moves a quarter of the way. This divides by
                // panDuration, so it must be non-zero while panTimer > 0.
                int progress = panDuration - --panTimer;
                targetX = (targetX - viewX) * progress / panDuration + viewX;
                targetY = (targetY - viewY) * progress / panDuration + viewY;
                int unclampedAxes = 0;
                if (targetX < 0) {
                    targetX = 0;
                } else if (targetX > maxScrollX) {
                    targetX = maxScrollX;
                } else {
                    unclampedAxes++;
                }
                if (targetY < 0) {
                    targetY = 0;
                } else if (targetY > maxScrollY) {
                    targetY = maxScrollY;
                } else {
                    unclampedAxes++;
                }
                // both axes hit the map edge: stop easing
                if (unclampedAxes == 0) {
                    panTimer = 0;
                }
            }
            viewX = targetX;
            viewY = targetY;
            // viewRight and viewBottom are cached here for overlapsRect and change only when the
            // camera moves.
            viewRight = viewX + viewWidth;
            viewBottom = viewY + viewHeight;
        }
    }

    /**
     * Centers the camera on the given world coordinates.
     * @param x world X to center on
     * @param y world Y to center on
     */
    public static void centerOn(int x, int y) {
        // Subtracts half the view so (x, y) lands in the middle of the screen, before the bounds
        // clamp in scrollTo.
        scrollTo(x - (viewWidth >> 1), y - (viewHeight >> 1));
    }

    /**
     * Sets camera scroll bounds and the easing timer.
     */
    public static void setBounds(int left, int top, int right, int bottom, int timer) {
        // The minimum is kept inside 0..maxScrollX. The maximum is the right edge minus the view
        // width, so the view's right side never passes `right`. If the area is narrower than the
        // view, maxX can fall below minX; scrollTo then gives minX for targets below minX and maxX
        // for all others.
        minX = Math.min(maxScrollX, Math.max(left, 0));
        minY = Math.min(maxScrollY, Math.max(top, 0));
        maxX = Math.min(right - viewWidth, maxScrollX);
        maxY = Math.min(bottom - viewHeight, maxScrollY);
        // The easing runs over the whole timer, so its duration starts equal to it.
        panDuration = panTimer = timer;
    }

    /**
     * Resets camera scroll bounds to the full map area.
     */
    public static void resetBounds() {
        // Passing maxScroll plus the view size back in makes maxX equal maxScrollX again.
        setBounds(0, 0, maxScrollX + viewWidth, maxScrollY + viewHeight, 0);
    }

    /**
     * Freezes or unfreezes the camera, preventing scroll updates.
     * @param value true to freeze the camera
     */
    public static void setFrozen(boolean value) {
        frozen = value;
    }

    /**
     * Gets the overlay level index for the given level.
     * @param index level index
     * @return overlay level index, or -1 if none
     */
    public static int getOverlayIndex(int index) {
        return LevelTable.overlayLevels[index];
    }

    /**
     * Loads all layers, tilesets, flags, and cell data for the given level.
     * Handles overlay layers for levels with overlay indices.
     * @param levelIndex level to load
     * @throws IOException if the level file cannot be read
     */
    public static void loadLevel(int levelIndex) throws IOException {
        // Level files are named /res/l followed by the decimal index. A missing resource gives a
        // null stream, which fails on the first read.
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/res/l" + levelIndex));
        layerCount = stream.readByte();

        // For an overlay level, one extra slot is reserved in each per-layer array and filled
        // after the main file has been read.
        if (getOverlayIndex(levelIndex) == -1) {
            layerTilesetIds = new byte[layerCount];
            // Two shorts per layer: cols at index layer*2, rows at index layer*2+1.
            layerSizes = new short[layerCount << 1];
            layerTiles = new byte[layerCount][];
            layerFlags = new int[layerCount][];
            // The map size is the largest cols and rows of any layer, so layers may be smaller
            // than the map. tileAt treats cells outside a smaller layer as out of bounds.
            mapCols = 0;
            mapRows = 0;

            for (int layer = 0; layer < layerCount; layer++) {
                layerTilesetIds[layer] = stream.readByte();
                BattleScreen.loadImage(layerTilesetIds[layer] & 255);
                short cols = stream.readShort();
                short rows = stream.readShort();

                if (cols > mapCols) {
                    mapCols = cols;
                }
                if (rows > mapRows) {
                    mapRows = rows;
                }

                layerSizes[layer << 1] = cols;
                layerSizes[(layer << 1) + 1] = rows;
                layerTiles[layer] = new byte[cols * rows];
                stream.readFully(layerTiles[layer]);
                // The flags hold two bits per tile (see tileAt), packed into ints.
                int flagCount = stream.readInt();
                layerFlags[layer] = new int[flagCount];

                for (int flag = 0; flag < flagCount; flag++) {
                    layerFlags[layer][flag] = stream.readInt();
                }
            }
        } else {
            layerTilesetIds = new byte[layerCount + 1];
            layerSizes = new short[layerCount + 1 << 1];
            layerTiles = new byte[layerCount + 1][];
            layerFlags = new int[layerCount + 1][];
            mapCols = 0;
            mapRows = 0;

            for (int layer = 0; layer < layerCount; layer++) {
                layerTilesetIds[layer] = stream.readByte();
                BattleScreen.loadImage(layerTilesetIds[layer] & 255);
                short cols = stream.readShort();
                short rows = stream.readShort();

                if (cols > mapCols) {
                    mapCols = cols;
                }
                if (rows > mapRows) {
                    mapRows = rows;
                }

                layerSizes[layer << 1] = cols;
                layerSizes[(layer << 1) + 1] = rows;
                layerTiles[layer] = new byte[cols * rows];
                stream.readFully(layerTiles[layer]);
                int flagCount = stream.readInt();
                layerFlags[layer] = new int[flagCount];

                for (int flag = 0; flag < flagCount; flag++) {
                    layerFlags[layer][flag] = stream.readInt();
                }
            }
        }

        // Tiles are 16 pixels square, so this multiplies by 16. maxScroll goes negative when the
        // map is smaller than the view.
        pixelWidth = mapCols << 4;
        pixelHeight = mapRows << 4;
        maxScrollX = pixelWidth - viewWidth;
        maxScrollY = pixelHeight - viewHeight;
        // Cell data follows the layers in the same stream, so it must be read after all layers.
        GameObject.loadCells(stream);
        stream.close();

        // The overlay lives in another level's file and is copied into slot 3. This assumes the
        // main file declared exactly 3 layers, so that layerCount+1 slots end at index 3.
        if (getOverlayIndex(levelIndex) != -1) {
            layerCount++;
            DataInputStream overlayStream = new DataInputStream("".getClass().getResourceAsStream("/res/l" + getOverlayIndex(levelIndex)));
            loadOverlay(overlayStream);
            overlayStream.close();
            // The tiles are copied rather than shared, so a later loadOverlay does not change this
            // level's layer 3.
            layerTiles[3] = new byte[overlayCols * overlayRows];
            System.arraycopy(overlayTiles, 0, layerTiles[3], 0, overlayRows * overlayCols);
            layerSizes[6] = (short) overlayCols;
            layerSizes[7] = (short) overlayRows;
            layerFlags[3] = new int[overlayFlagCount];
            System.arraycopy(overlayFlags, 0, layerFlags[3], 0, overlayFlagCount);
        }
    }

    /**
     * Loads tile overlay data from a stream.
     * @param stream data input stream containing overlay layer
     * @throws IOException if reading fails
     */
    public static void loadOverlay(DataInputStream stream) throws IOException {
        // The first byte is the layer count. Only single-layer overlay files are accepted;
        // otherwise the overlay fields keep their previous values.
        if (stream.readByte() != 1) {
            return;
        }

        overlayCols = 0;
        overlayRows = 0;
        // Writes slot 3 directly, so layerTilesetIds must already have been allocated with 4
        // entries by loadLevel.
        layerTilesetIds[3] = stream.readByte();
        BattleScreen.loadImage(layerTilesetIds[3] & 255);
        short cols = stream.readShort();
        short rows = stream.readShort();

        if (cols > overlayCols) {
            overlayCols = cols;
        }
        if (rows > overlayRows) {
            overlayRows = rows;
        }

        overlayTiles = new byte[cols * rows];
        stream.readFully(overlayTiles);
        int count = stream.readInt();
        overlayFlags = new int[count];

        for (int i = 0; i < count; i++) {
            overlayFlags[i] = stream.readInt();
        }

        overlayFlagCount = count;
    }

    /**
     * Toggles battle mode and resets the cell cache.
     * @param enabled true to enable battle mode
     */
    public static void setBattleMode(boolean enabled) {
        if (enabled) {
            battleMode = 1;
        } else {
            battleMode = 0;
        }
        // Battle mode changes which layers drawCell paints, so the whole buffer must be repainted.
        resetCache();
    }

    /**
     * Resets effects, camera bounds and game objects for a new stage.
     */
    public static void reset() {
        // barFrame is the only field checked; the four bar images are always cleared together.
        if (BattleScreen.barFrame != null) {
            BattleScreen.barFill = null;
            BattleScreen.iconImage = null;
            BattleScreen.barTile = null;
            BattleScreen.barFrame = null;
        }
        shakingX = false;
        shakingY = false;
        flashing = false;
        setFrozen(false);
        resetBounds();
        BattleUnit.eventRunning = false;
        // The order matters: objects are recycled and cells rebuilt before applyFlags and
        // BattleUnit.initField. initPending makes the next render pass update positions.
        GameObject.recycleAll();
        GameObject.initCells();
        GameObject.applyFlags();
        fading = false;
        panTimer = 0;
        initPending = true;
        BattleUnit.initField();
        resetCache();
    }

    /**
     * Unloads all level data, tilesets, and triggers garbage collection.
     */
    public static void unload() {
        // Runs before the arrays are nulled; layerCount must still match their length. Calling it
        // twice fails on the null arrays.
        for (int i = 0; i < layerCount; i++) {
            BattleScreen.unloadImage(layerTilesetIds[i] & 255);
            layerTiles[i] = null;
            layerFlags[i] = null;
        }

        layerTilesetIds = null;
        layerSizes = null;
        layerTiles = null;
        layerFlags = null;

        // Also releases the images that gridFlags marks as used by the current level.
        for (int i = 0; i < BattleScreen.imageCount; i++) {
            if (MathUtil.testBit(BattleScreen.gridFlags, i * BattleScreen.gridStride + BattleScreen.currentLevel)) {
                BattleScreen.unloadImage(i);
            }
        }

        System.gc();
    }

    /**
     * Gets the tile ID at the given layer and tile coordinate.
     * Updates tileFlipA and tileFlipB with the tile's flip flags.
     * @param layer layer index
     * @param col tile column
     * @param row tile row
     * @return tile ID, or 10 if out of bounds
     */
    public static int tileAt(int layer, int col, int row) {
        // Out-of-range cells return 10 with both flip flags cleared, so the flags always describe
        // the last lookup.
        if (col >= 0 && row >= 0 && col < layerSizes[layer << 1] && row < layerSizes[(layer << 1) + 1]) {
            int index = layerSizes[layer << 1] * row + col;
            // Each tile owns two consecutive flag bits: bit 2*index is flip A and bit 2*index+1 is
            // flip B.
            int flagBit = index << 1;
            tileFlipA = MathUtil.testBit(layerFlags[layer], flagBit);
            tileFlipB = MathUtil.testBit(layerFlags[layer], flagBit + 1);
            // Masked to 0..255 because tile IDs are stored as signed bytes.
            return layerTiles[layer][index] & 255;
        } else {
            tileFlipA = false;
            tileFlipB = false;
            return 10;
        }
    }

    /**
     * Updates the visible cell cache, redrawing only newly visible cells.
     * Uses differential rendering for horizontal and vertical scroll edges.
     */
    public static void updateVisibleCells() {
        int left = viewX >> 4;
        // Counts tiles rounded up, so a view that is not tile aligned still covers its partial
        // last tile. Example: a 176-pixel view gives 11 tiles, so right = left+11.
        int right = left + (viewWidth + 16 - 1 >> 4);
        int top = viewY >> 4;
        int bottom = top + (viewHeight + 16 - 1 >> 4);

        if (right >= mapCols) {
            right = mapCols - 1;
        }
        if (bottom >= mapRows) {
            bottom = mapRows - 1;
        }
        // Only the left/top corner is compared. A change in view size alone does not trigger a
        // repaint until resetCache is called.
        if (left != cachedCol || top != cachedRow) {
            int rowsChanged = 1;
            int rangeStart, rangeEnd, sideTop, sideBottom;

            // Scrolling up repaints the new rows on top. sideTop..sideBottom is then the row range
            // left for the side-column pass.
            if (top < cachedRow) {
                rangeStart = top;
                rangeEnd = bottom < cachedRow ? bottom : cachedRow;
                sideTop = rangeEnd + 1;
                sideBottom = bottom;
            } else if (bottom > cachedBottom) {
                rangeEnd = bottom;
                rangeStart = top > cachedBottom ? top : cachedBottom;
                sideTop = top;
                sideBottom = rangeStart - 1;
            } else {
                rowsChanged = 0;
                rangeStart = 0;
                rangeEnd = 0;
                sideTop = top;
                sideBottom = bottom;
            }

            if (rowsChanged != 0) {
                for (int row = rangeStart; row <= rangeEnd; row++) {
                    for (int col = left; col <= right; col++) {
                        drawCell(col, row);
                    }
                }
            }

            // Only the rows not already repainted above get their new columns drawn, so no cell is
            // drawn twice.
            if (sideBottom >= sideTop) {
                int sideChanged = 1;

                if (left < cachedCol) {
                    rangeStart = left;
                    rangeEnd = right < cachedCol ? right : cachedCol;
                } else if (right > cachedRight) {
                    rangeEnd = right;
                    rangeStart = left > cachedRight ? left : cachedRight;
                } else {
                    sideChanged = 0;
                }

                if (sideChanged != 0) {
                    for (int col = rangeStart; col <= rangeEnd; col++) {
                        for (int row = sideTop; row <= sideBottom; row++) {
                            drawCell(col, row);
                        }
                    }
                }
            }

            cachedCol = left;
            cachedRow = top;
            cachedRight = right;
            cachedBottom = bottom;
        }
    }

    /**
     * Draws a single tile cell into the double buffer.
     * In battle mode only layer 3 is drawn, otherwise every layer except 3.
     * @param col tile column
     * @param row tile row
     */
    public static void drawCell(int col, int row) {
        // The buffer is a ring: a world cell always maps to the same buffer slot modulo the
        // buffer's tile count, so scrolling only repaints the cells that came into view.
        int px = col % tilesAcross << 4;
        int py = row % tilesDown << 4;

        // Layer 0 is never drawn into the buffer.
        for (int layer = 1; layer < layerCount; layer++) {
            int tile = tileAt(layer, col, row);

            // Tile 255 means empty, and the buffer slot keeps its old pixels. Example: a tileset
            // is 16 tiles wide, so tile 37 is read from source (80, 32).
            if (tile != 255) {
                if (battleMode == 0) {
                    if (layer != 3) {
                        Image image = BattleScreen.images[layerTilesetIds[layer] & 255];
                        int srcY = tile >> 4 << 4;
                        int srcX = (tile & 15) << 4;
                        int transform = 0;

                        // Only flip A is used, as MIRROR (2). tileFlipB is ignored when drawing.
                        if (tileFlipA) {
                            transform = 2;
                        }

                        bufferGraphics.drawRegion(image, srcX, srcY, 16, 16, transform, px, py, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (layer == 3) {
                    Image image = BattleScreen.images[layerTilesetIds[layer] & 255];
                    int srcY = tile >> 4 << 4;
                    int srcX = (tile & 15) << 4;
                    int transform = 0;

                    if (tileFlipA) {
                        transform = 2;
                    }

                    bufferGraphics.drawRegion(image, srcX, srcY, 16, 16, transform, px, py, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws the terrain from the double buffer to the screen, handling
     * edge wrapping when the viewport is at buffer boundaries.
     * @param graphics target graphics context
     */
    public static void drawTerrain(Graphics graphics) {
        updateVisibleCells();
        // Maps the view into ring-buffer coordinates. When the end wraps below the start, the view
        // is drawn in two or four pieces stitched at the buffer seam.
        int srcX = viewX % bufferWidth;
        int srcY = viewY % bufferHeight;
        int endX = (viewX + viewWidth) % bufferWidth;
        int endY = (viewY + viewHeight) % bufferHeight;

        // endX not above srcX means the view wraps the seam. endX never equals srcX (the buffer is
        // wider than the view); endX of 0, the end exactly on the seam, takes the wrapped path too.
        if (endX > srcX) {
            if (endY > srcY) {
                graphics.drawRegion(bufferImage, srcX, srcY, viewWidth, viewHeight, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawRegion(bufferImage, srcX, srcY, viewWidth, viewHeight - endY, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(bufferImage, srcX, 0, viewWidth, endY, 0, 0, viewHeight - endY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (endY > srcY) {
            graphics.drawRegion(bufferImage, srcX, srcY, viewWidth - endX, viewHeight, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(bufferImage, 0, srcY, endX, viewHeight, 0, viewWidth - endX, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawRegion(bufferImage, srcX, srcY, viewWidth - endX, viewHeight - endY, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(bufferImage, srcX, 0, viewWidth - endX, endY, 0, 0, viewHeight - endY, Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(bufferImage, 0, srcY, endX, viewHeight - endY, 0, viewWidth - endX, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(bufferImage, 0, 0, endX, endY, 0, viewWidth - endX, viewHeight - endY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Checks whether any active object of type 170 intersects the given bounding box.
     * @param box bounding box to test
     * @return true if such an object intersects the box
     */
    public static boolean hasTriggerAt(short[] box) {
        for (GameObject obj = GameObject.activeHead; obj != null; obj = obj.next) {
            if (obj.typeId == 170 && MathUtil.rectsIntersect(obj.collisionBox, box)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates active game objects, draws the terrain, then draws the objects.
     * @param graphics target graphics context
     */
    public static void updateAndRender(Graphics graphics) {
        GameObject current = GameObject.activeHead;

        while (current != null) {
            // release returns the following object, so the loop advances through it instead of
            // through next to survive unlinking.
            if (initPending && current.isActive) {
                current.updatePosition();
            }
            if (current.needsReorder) {
                current.sortInRow();
            }
            if (current.state == 1) {
                // A state-1 object is kept while it is shown and on screen; otherwise it is
                // released with true.
                if (current.isShown && overlapsRect(current.collisionBox, 0)) {
                    current = current.next;
                    continue;
                }
                current = current.release(true);
            } else {
                // State-0 objects tied to a cell are released once they leave the view.
                if (current.state == 0 && current.cellIndex >= 0 && !overlapsRect(current.bounds, 0)) {
                    current = current.release(false);
                    continue;
                }
                current = current.next;
            }
        }

        // A fade lasts only this one call here, while renderFrame skips drawing until some other
        // code clears the fade.
        fading = false;
        if (focusActor != null) {
            centerOn(focusActor.pixelX, focusActor.pixelY);
        }

        GameObject.spawnVisible();
        drawTerrain(graphics);

        for (current = GameObject.activeHead; current != null; current = current.next) {
            if (!flashing && current.isShown) {
                if (current.typeId != 171) {
                    current.drawAt(graphics, -viewX, -viewY);
                }
                if (current.viewVisible) {
                    current.render(graphics, -viewX, -viewY);
                }
                if (current.overlayVisible) {
                    current.paintOverlay(graphics);
                }
                if (current.typeId == 171 && !BattleUnit.hasFlagBit(current.animationId) && BattleUnit.getEventFlag(current.animationId) % 2 == 0) {
                    current.paintShadow(graphics);
                }
            }
        }
    }

    /**
     * Renders a single frame to the given graphics context.
     * Handles screen shake, flash effect, and battle mode filtering.
     * @param graphics target graphics context
     */
    public static void renderFrame(Graphics graphics) {
        GameObject current = GameObject.activeHead;

        while (current != null) {
            if (initPending && current.isActive) {
                if (battleMode != 0) {
                    // In battle mode, types 170, 171, 4..29 and 123 and above are not moved.
                    if (current.typeId != 170 && current.typeId != 171 && (current.typeId < 4 || current.typeId > 29)
                            && current.typeId < 123) {
                        current.updatePosition();
                    }
                } else {
                    current.updatePosition();
                }
            }
            if (current.needsReorder) {
                current.sortInRow();
            }
            if (current.state == 1) {
                if (current.isShown && overlapsRect(current.collisionBox, 0)) {
                    current = current.next;
                    continue;
                }
                current = current.release(true);
            } else {
                if (current.state == 0 && current.cellIndex >= 0 && !overlapsRect(current.bounds, 0)) {
                    current = current.release(false);
                } else {
                    current = current.next;
                }
            }
        }

        // While fading, objects are still updated but nothing is drawn and the camera does not
        // move.
        if (fading) {
            return;
        }

        if (shakingX) {
            switch (shakeXPhase) {
                case 0:
                    // Four-phase cycle of +3, +4, -3, -4, applied through the one-shot pending
                    // offset that centerOn passes to scrollTo below. The order of steps is
                    // required for this.
                    setPendingOffset(3, 0);
                    break;
                case 1:
                    setPendingOffset(4, 0);
                    break;
                case 2:
                    setPendingOffset(-3, 0);
                    break;
                case 3:
                    setPendingOffset(-4, 0);
                    break;
            }

            // The phase is compared before it is incremented, so it goes 0,1,2,3 and resets to 0
            // after 3.
            if (shakeXPhase++ >= 3) {
                shakeXPhase = 0;
            }
        }

        if (shakingY) {
            switch (shakeYPhase) {
                case 0:
                    setPendingOffset(0, 3);
                    break;
                case 1:
                    setPendingOffset(0, 4);
                    break;
                case 2:
                    setPendingOffset(0, -3);
                    break;
                case 3:
                    setPendingOffset(0, -4);
                    break;
            }

            if (shakeYPhase++ >= 3) {
                shakeYPhase = 0;
            }
        }

        if (focusActor != null) {
            if (BattleScreen.autoMode) {
                // In auto mode the camera follows a fixed point from minX/minY instead of the
                // actor.
                centerOn(minX + GameCanvas.centerX, minY + GameCanvas.centerY);
            } else {
                centerOn(focusActor.pixelX, focusActor.pixelY);
            }
        }

        GameObject.spawnVisible();

        if (flashing) {
            // The colour alternates every 2 frames between flashColor and black, and terrain is
            // not drawn while flashing.
            if (--flashTimer <= 0) {
                flashTimer = 2;
                flashPhase = 1 - flashPhase;
            }

            BattleScreen.fillRectColor(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, flashPhase == 0 ? flashColor : 0);
        } else {
            drawTerrain(graphics);
        }

        GameObject obj;
        if (!BattleScreen.inGame) {
            obj = GameObject.activeHead;

            while (obj != null) {
                if (battleMode == 0) {
                    if (!flashing) {
                        if (obj.isShown) {
                            if (obj.typeId != 171) {
                                obj.drawAt(graphics, -viewX, -viewY);
                            }

                            if (obj.viewVisible) {
                                obj.render(graphics, -viewX, -viewY);
                            }

                            if (obj.overlayVisible) {
                                obj.paintOverlay(graphics);
                            }

                            if (obj.typeId == 171 && !BattleUnit.hasFlagBit(obj.animationId) && BattleUnit.getEventFlag(obj.animationId) % 2 == 0) {
                                obj.paintShadow(graphics);
                            }
                        }
                        obj = obj.next;
                    } else {
                        // While flashing, only types below 197 are drawn over the flash.
                        if (obj.isShown && obj.typeId < 197) {
                            if (obj.typeId != 171) {
                                obj.drawAt(graphics, -viewX, -viewY);
                            }

                            if (obj.viewVisible) {
                                obj.render(graphics, -viewX, -viewY);
                            }

                            if (obj.overlayVisible) {
                                obj.paintOverlay(graphics);
                            }

                            if (obj.typeId == 171 && !BattleUnit.hasFlagBit(obj.animationId) && BattleUnit.getEventFlag(obj.animationId) % 2 == 0) {
                                obj.paintShadow(graphics);
                            }
                        }

                        obj = obj.next;
                    }
                } else {
                    // Battle mode draws the same type range it updates, adding particles and effects
                    // but leaving out overlays and shadows.
                    if (obj.isShown && obj.typeId != 170 && obj.typeId != 171) {
                        if (obj.typeId < 4 || obj.typeId > 29) {
                            if (obj.typeId < 123) {
                                obj.drawAt(graphics, -viewX, -viewY);

                                if (obj.viewVisible) {
                                    obj.render(graphics, -viewX, -viewY);
                                }

                                obj.paintParticles(graphics);
                                obj.paintEffect(graphics);
                            }
                        }
                    }

                    obj = obj.next;
                }
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Sets pending camera offset applied on the next scroll update.
     * @param dx horizontal offset
     * @param dy vertical offset
     */
    public static void setPendingOffset(int dx, int dy) {
        pendingDx = dx;
        pendingDy = dy;
    }

    /**
     * Tests whether the viewport bounds overlap a given bounding box.
     * @param box bounding box to test
     * @param offset starting index in the box array
     * @return true if the viewport overlaps the bounding box
     */
    public static boolean overlapsRect(short[] box, int offset) {
        // The box is laid out as left, top, right, bottom starting at offset, with inclusive
        // edges.
        return viewX <= box[offset + 2] && viewRight >= box[offset]
                && viewY <= box[offset + 3] && viewBottom >= box[offset + 1];
    }

    /**
     * Starts horizontal screen shake.
     */
    public static void startShakeX() {
        shakingX = true;
        shakeXPhase = 0;
    }

    /**
     * Stops horizontal screen shake.
     */
    public static void stopShakeX() {
        shakingX = false;
    }

    /**
     * Starts vertical screen shake.
     */
    public static void startShakeY() {
        shakingY = true;
        shakeYPhase = 0;
    }

    /**
     * Stops vertical screen shake.
     */
    public static void stopShakeY() {
        shakingY = false;
    }

    /**
     * Starts full-screen flash effect with the given color.
     * Toggles between flash color and black every 2 frames.
     */
    public static void startFlash(int color) {
        flashing = true;
        flashColor = color;
        flashPhase = 0;
        flashTimer = 2;
    }

    /**
     * Stops the flash effect.
     */
    public static void stopFlash() {
        flashing = false;
    }
}
