package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {

    public static Font font = Font.getFont(0, 0, 8);
    public static Font secondaryFont;
    public static int screenWidth;
    public static boolean paused;
    public static boolean soundEnabled;
    public static int currentMenu;
    public boolean dialogOpen2;
    public static int battleResult;
    public static MapData mapData;
    public static Campaign campaign;
    public static ItemBag bulletList;
    public static ItemBag cardDeck;
    public static byte maxItemSlots;
    public static byte avatarId;
    public static byte activeType;
    public static Actor activeEffect;
    public static boolean inputLocked;
    public Hero cursorHero;
    public static boolean isQuestActive;
    public static short[] spawnTable;
    public static int spawnCounter;
    public static int spawnLimit;
    public static int spawnDelay;
    public static int waveNumber;
    public static int killCount;
    public static Actor enemyRespawnList;
    public static boolean isRespawnEnabled;
    public static int respawnTimer;
    public static int respawnCount;
    public static boolean isPlayerAlive;
    public static short[][][] levelMap;
    public static Image[] tileImages;
    public static byte[] tileFlags;
    public static boolean isCollisionOn;
    public static boolean depthSortEnabled;
    public static int scrollSpeed;
    public static short[] xTable;
    public static short[] yTable;
    public static byte[] colorTable2;
    public static byte[] alphaTable;
    public static byte[] shadeTable;
    public static Image spriteSheet;
    public static Graphics offscreenGraphics;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int frameCount;
    public static int fpsCounter;
    public static int lastFrameTime;
    public static int frameDelay;
    public static int soundVolume;
    public static int musicVolume;
    public static int effectVolume;
    public static int pauseStart;
    public static int sleepMs;
    public static int keyRepeatDelay;
    public static int keyRepeatRate;
    public static int keyPressed;
    public static int keyReleased;
    public static int keyHeldFrames;
    public static int touchX;
    public static int touchY;
    public static Random random;
    public static String[] fileNames;
    public static byte[] fileBuffer;
    public static byte[] offsetTable;

    private static void resetScroll() {
        spawnCounter = 0;
        spawnLimit = 0;
        enemyRespawnList = null;
    }

    public static void setScrollTarget(Actor target, boolean immediate) {
        enemyRespawnList = target;
        isCollisionOn = immediate;
        isRespawnEnabled = immediate;
        updateScroll(immediate);
    }

    private static void updateScroll(boolean snap) {
        if (enemyRespawnList != null) {
            spawnDelay = enemyRespawnList.x;
            waveNumber = enemyRespawnList.y;
        }
        // The viewport is 240 by 320, so the camera aims to put the target at the screen centre
        // (120, 160).
        int targetX = spawnDelay - 120;
        // Inside a quest the camera is limited by spawnTable as minX, minY, maxX, maxY; otherwise
        // by the map size in pixels less one screen.
        short minX = isQuestActive ? spawnTable[0] : (short) 0;
        int maxX = isQuestActive ? (int) spawnTable[2] : soundVolume - 240;
        if (targetX < minX) {
            targetX = minX;
        } else if (targetX >= maxX) {
            targetX = maxX - 1;
        }
        int targetY = waveNumber - 160;
        short minY = isQuestActive ? spawnTable[1] : (short) 0;
        int maxY = isQuestActive ? (int) spawnTable[3] : musicVolume - 320;
        if (targetY < minY) {
            targetY = minY;
        } else if (targetY >= maxY && (targetY = maxY - 1) < 0) {
            targetY = 0;
        }
        // Each pending killCount step moves the view 4 pixels up or down by parity, so the view
        // shakes until the count reaches zero.
        if (killCount > 0) {
            spawnLimit += killCount % 2 == 1 ? 4 : -4;
            killCount--;
        }
        // A snap jumps straight to the target and moves the stored focus point to the clamped
        // centre.
        if (snap) {
            spawnCounter = targetX;
            spawnLimit = targetY;
            spawnDelay = targetX + 120;
            waveNumber = targetY + 160;
        } else {
            int dx = targetX - spawnCounter;
            int dy = targetY - spawnLimit;
            int absDx = Math.abs(dx);
            int absDy = Math.abs(dy);
            // The larger axis is capped at 30 pixels and the other is scaled in 8.8 fixed point to
            // keep the direction. For example, dx = 100 and dy = 50 give scaled = 128, so dx = 30
            // and dy = 15.
            if (absDx > absDy) {
                if (absDx > 30) {
                    int scaled = (dy << 8) / dx;
                    dy = (dx = dx > 0 ? 30 : -30) * scaled >> 8;
                }
            } else if (absDx < absDy && absDy > 30) {
                int scaled = (dx << 8) / dy;
                dx = (dy = dy > 0 ? 30 : -30) * scaled >> 8;
            }
            // Only half the capped distance is covered each call, so the camera eases in: the
            // example above moves 15 and 7 pixels.
            spawnCounter += dx / 2;
            spawnLimit += dy / 2;
        }
        // The camera counts as arrived when its X, in 4-pixel steps, is within one step of the
        // target.
        if (targetX >> 2 == spawnCounter >> 2 || (targetX >> 2) - 1 == spawnCounter >> 2 || targetX >> 2 == (spawnCounter >> 2) - 1) {
            isRespawnEnabled = true;
        }
    }

    private static void clearTileData() {
        tileFlags = null;
        xTable = null;
        yTable = null;
        colorTable2 = null;
        alphaTable = null;
        levelMap = null;
    }

    /**
     * The stream holds a layer count byte, then for each layer a shade byte, column count, row
     * count, tile width and tile height. After that header come the cells.
     */
    private static void loadTileData(int stageIndex) {
        DataInputStream stream = null;
        outer: {
            inner: {
                try {
                    try {
                        scrollSpeed = (stream = openAnimStream(ResourcePaths.resourcePaths[91], stageIndex)).readUnsignedByte();
                        shadeTable = new byte[scrollSpeed];
                        xTable = new short[scrollSpeed];
                        yTable = new short[scrollSpeed];
                        colorTable2 = new byte[scrollSpeed];
                        alphaTable = new byte[scrollSpeed];
                        // Rows are indexed by xTable (the second short read) and columns by
                        // yTable, so cells are levelMap[layer][row][col].
                        levelMap = new short[scrollSpeed][][];
                        int index = 0;
                        while (true) {
                            if (index >= scrollSpeed) {
                                break inner;
                            }
                            shadeTable[index] = stream.readByte();
                            yTable[index] = stream.readShort();
                            xTable[index] = stream.readShort();
                            colorTable2[index] = stream.readByte();
                            alphaTable[index] = stream.readByte();
                            levelMap[index] = new short[xTable[index]][yTable[index]];
                            // The last layer stores one byte per cell; all earlier layers store a
                            // short per cell.
                            if (index + 1 == scrollSpeed) {
                                int row = 0;
                                while (row < xTable[index]) {
                                    int col = 0;
                                    while (true) {
                                        if (col >= yTable[index]) {
                                            row++;
                                            break;
                                        }
                                        levelMap[index][row][col] = stream.readByte();
                                        col++;
                                    }
                                }
                            } else {
                                int row = 0;
                                while (row < xTable[index]) {
                                    int col = 0;
                                    while (true) {
                                        if (col >= yTable[index]) {
                                            row++;
                                            break;
                                        }
                                        levelMap[index][row][col] = stream.readShort();
                                        col++;
                                    }
                                }
                            }
                            index++;
                        }
                    } catch (Exception ex) {
                        logMessage("plfd");
                        break outer;
                    }
                } catch (Throwable t) {
                    // The stream is closed on any throwable before it is passed on, so it is not
                    // left open.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException closeException) {
                        }
                    }
                    throw t;
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                    return;
                } catch (IOException closeException) {
                    return;
                }
            }
            return;
        }
        if (stream != null) {
            try {
                stream.close();
                return;
            } catch (IOException closeException) {
                return;
            }
        }
    }

    /**
     * This runs only while tileImages is null; releaseTileData must clear it before another stage
     * can load.
     */
    private static void loadTileImages(boolean fromResource) {
        if (tileImages == null) {
            tileImages = new Image[ImageTable.imageIds[battleResult].length];
            tileFlags = new byte[tileImages.length];
            for (int i = 0; i < tileImages.length; i++) {
                try {
                    int imageId = ImageTable.imageIds[battleResult][i];
                    // Consecutive slots with the same image id share one Image instead of decoding
                    // it twice.
                    if (i > 0 && ImageTable.imageIds[battleResult][i - 1] == imageId) {
                        tileImages[i] = tileImages[i - 1];
                    } else if (fromResource) {
                        DataInputStream stream = null;
                        try {
                            int size;
                            // Each packed image is stored as an unsigned 16-bit length followed by
                            // that many bytes of encoded image data.
                            byte[] data = new byte[size = (stream = openAnimStream(ResourcePaths.resourcePaths[33], imageId)).readUnsignedShort()];
                            stream.read(data);
                            tileImages[i] = Image.createImage(data, 0, size);
                        } catch (Exception exception) {
                        } finally {
                            if (stream != null) {
                                try {
                                    stream.close();
                                } catch (IOException closeException) {
                                }
                            }
                        }
                    } else if (battleResult >= 43 && battleResult <= 47 || battleResult == 50 || battleResult == 51 || battleResult == 53 || battleResult == 59 || battleResult == 62
                            || battleResult == 68) {
                        tileImages[i] = invertImageColors(Image.createImage(new StringBuffer("/").append(ImageTable.paths[imageId]).toString()));
                    } else {
                        tileImages[i] = Image.createImage(new StringBuffer("/").append(ImageTable.paths[imageId]).toString());
                    }
                } catch (IOException ex) {
                    logMessage(new StringBuffer("!!! /").append(ImageTable.paths[ImageTable.imageIds[battleResult][i]]).toString());
                }
                // tileFlags holds how many tiles fit across each sheet row: for example, a
                // 128-pixel sheet with 16-pixel tiles gives 8.
                tileFlags[i] = (byte) (tileImages[i].getWidth() / colorTable2[i]);
            }
        }
    }

    private static void setupScreenSize() {
        // The last layer's shade byte equal to 1 turns on depth sorting and selects 8-pixel-high
        // shifts below.
        depthSortEnabled = shadeTable[scrollSpeed - 1] == 1;
        frameCount = xTable[0];
        fpsCounter = yTable[0];
        lastFrameTime = colorTable2[0];
        frameDelay = alphaTable[0];
        // Map size in pixels: columns times tile width, rows times tile height.
        soundVolume = fpsCounter * lastFrameTime;
        musicVolume = frameCount * frameDelay;
        keyReleased = xTable[2];
        keyHeldFrames = yTable[2];
        touchX = colorTable2[2];
        touchY = alphaTable[2];
        // The offscreen buffer is a whole number of tiles, one tile larger than the screen. With
        // 16-pixel tiles it is 256 by 336, so a part-drawn edge tile always fits.
        bufferWidth = (240 + 240 % lastFrameTime) / lastFrameTime * lastFrameTime + lastFrameTime;
        bufferHeight = (320 + 320 % frameDelay) / frameDelay * frameDelay + frameDelay;
        // effectVolume and pauseStart are the buffer size counted in rows and columns of tiles,
        // used to wrap tile positions.
        effectVolume = bufferHeight / frameDelay;
        pauseStart = bufferWidth / lastFrameTime;
        if (isPlayerAlive) {
            spriteSheet = Image.createImage(bufferWidth, bufferHeight);
            offscreenGraphics = spriteSheet.getGraphics();
        }
        loadTileImages(true);
        if (depthSortEnabled) {
            // Tile positions are computed by shifts, so tiles must be 16 wide and 16 or 8 high to
            // match lastFrameTime and frameDelay.
            respawnTimer = 4;
            respawnCount = 3;
        } else {
            respawnTimer = 4;
            respawnCount = 4;
        }
        // This forces drawMap to repaint the whole buffer on the next frame.
        isCollisionOn = true;
    }

    private static void releaseTileData() {
        levelMap = null;
        tileImages = null;
        xTable = null;
        yTable = null;
        colorTable2 = null;
        alphaTable = null;
        spriteSheet = null;
        offscreenGraphics = null;
        System.gc();
    }

    private static void drawMap(Graphics graphics) {
        if (tileImages == null) {
            return;
        }
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int scrollX = spawnCounter;
        int scrollY;
        // A scroll of -1 is treated as 0.
        if ((scrollY = spawnLimit) == -1) {
            scrollY = 0;
        }
        if (scrollX == -1) {
            scrollX = 0;
        }
        int startCol = scrollX >> respawnTimer;
        int endCol = scrollX + 240 >> respawnTimer;
        int startRow = scrollY / frameDelay;
        // The end row uses a shift but the start row uses a division; both give the same result
        // only while frameDelay is 1 << respawnCount.
        int endRow = scrollY + 320 >> respawnCount;
        if (startRow < 0) {
            startRow = 0;
        }
        if (endRow >= frameCount) {
            endRow = frameCount - 1;
        }
        if (startCol < 0) {
            startCol = 0;
        }
        if (endCol >= fpsCounter) {
            endCol = fpsCounter - 1;
        }
        if (isPlayerAlive) {
            // A full repaint is needed after setup or a snap. Otherwise only the columns or rows
            // that came into view since the last frame are drawn into the wrapping buffer.
            if (isCollisionOn) {
                sleepMs = startCol;
                keyRepeatDelay = endCol;
                keyRepeatRate = startRow;
                keyPressed = endRow;
                drawTileLayers(offscreenGraphics, sleepMs, keyRepeatRate, keyRepeatDelay, keyPressed, true, 0, 0);
                isCollisionOn = false;
            } else {
                // The cached column range is updated only after the new strip is drawn, so the
                // comparison uses the range from the last frame.
                if (startCol != sleepMs || endCol != keyRepeatDelay) {
                    if (endCol > keyRepeatDelay) {
                        drawTileLayers(offscreenGraphics, keyRepeatDelay + 1, startRow, endCol, endRow, true, 0, 0);
                    } else {
                        drawTileLayers(offscreenGraphics, startCol, startRow, sleepMs - 1, endRow, true, 0, 0);
                    }
                    sleepMs = startCol;
                    keyRepeatDelay = endCol;
                }
                if (startRow != keyRepeatRate || endRow != keyPressed) {
                    if (endRow > keyPressed) {
                        drawTileLayers(offscreenGraphics, startCol, keyPressed + 1, endCol, endRow, true, 0, 0);
                    } else {
                        drawTileLayers(offscreenGraphics, startCol, startRow, endCol, keyRepeatRate - 1, true, 0, 0);
                    }
                    keyRepeatRate = startRow;
                    keyPressed = endRow;
                }
            }
            // The buffer is used as a ring: screen position modulo buffer size. When the view
            // crosses the buffer edge, it is copied in two or four pieces.
            int srcX = scrollX % bufferWidth;
            int srcY = scrollY % bufferHeight;
            int srcRight = (scrollX + 240) % bufferWidth;
            int srcBottom = (scrollY + 320) % bufferHeight;
            if (srcRight > srcX) {
                if (srcBottom > srcY) {
                    graphics.drawRegion(spriteSheet, srcX, srcY, 240, 320, 0, 0, 0, 0);
                } else {
                    graphics.drawRegion(spriteSheet, srcX, srcY, 240, 320 - srcBottom, 0, 0, 0, 0);
                    graphics.drawRegion(spriteSheet, srcX, 0, 240, srcBottom, 0, 0, 320 - srcBottom, 0);
                }
            } else if (srcBottom > srcY) {
                graphics.drawRegion(spriteSheet, srcX, srcY, 240 - srcRight, 320, 0, 0, 0, 0);
                graphics.drawRegion(spriteSheet, 0, srcY, srcRight, 320, 0, 240 - srcRight, 0, 0);
            } else {
                graphics.drawRegion(spriteSheet, srcX, srcY, 240 - srcRight, 320 - srcBottom, 0, 0, 0, 0);
                graphics.drawRegion(spriteSheet, srcX, 0, 240 - srcRight, srcBottom, 0, 0, 320 - srcBottom, 0);
                graphics.drawRegion(spriteSheet, 0, srcY, srcRight, 320 - srcBottom, 0, 240 - srcRight, 0, 0);
                graphics.drawRegion(spriteSheet, 0, 0, srcRight, srcBottom, 0, 240 - srcRight, 320 - srcBottom, 0);
            }
        } else {
            drawTileLayers(graphics, startCol, startRow, endCol, endRow, false, scrollX, scrollY);
        }
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    // Converts world coordinates to the rotated grid of layer 2, packed as high and low word
    private static int toTileCellAlt(int screenX, int screenY) {
        // The result packs (top + left/2) / u in the high word and (top - left/2) / u in the low
        // word, with u half of layer 2's tile width.
        int left = screenX + soundVolume;
        int top = screenY + (musicVolume + (touchY >> 1));
        int u = touchX >> 1;
        return (((top + (left >> 1)) / u) << 16)
             + ((top - (left >> 1)) / u);
    }

    // Loops through layer tiles between startX and endX / startY and endY
    // If scrollState is true, tiles are drawn into the wrapping offscreen buffer
    // If false, raw map coordinates are multiplied by tile size
    private static void drawTileLayers(Graphics graphics, int startX, int startY, int endX, int endY, boolean scrollState, int screenScrollX, int screenScrollY) {

        // ================= SCROLL MODE =================
        if (scrollState) {
            for (int y = startY; y <= endY; y++) {
                for (int x = startX; x <= endX; x++) {
                    // Get tile data from base layer
                    short scrolledTile = levelMap[0][y][x];

                    // Extract tile index (lower 12 bits)
                    int scrolledTileIndex = (scrolledTile & 0xFFF) - 1;

                    // Extract transform/flip flag (upper bits)
                    int scrolledTransform = (scrolledTile & 0xF000) >> 12;

                    // Compute destination in the offscreen buffer (wrapped)
                    int scrolledDestX = (x % pauseStart) << respawnTimer;
                    int scrolledDestY = (y % effectVolume) << respawnCount;

                    // Compute tile source position in spritesheet
                    int scrolledSrcX = (scrolledTileIndex % tileFlags[0]) << respawnTimer;
                    int scrolledSrcY = (scrolledTileIndex / tileFlags[0]) << respawnCount;

                    // Draw only valid tiles
                    if (scrolledTileIndex >= 0) {
                        graphics.drawRegion(tileImages[0], scrolledSrcX, scrolledSrcY, lastFrameTime, frameDelay, scrolledTransform, scrolledDestX, scrolledDestY, 0);
                    }

                    // ================= DETAIL LAYER =================
                    // Get tile from detail layer
                    short scrollDetailTile = levelMap[1][y][x];

                    int scrollDetailTileIndex = (scrollDetailTile & 0xFFF) - 1;
                    int scrollDetailTransform = (scrollDetailTile & 0xF000) >> 12;

                    int scrollDetailDestX = (x % pauseStart) << respawnTimer;
                    int scrollDetailDestY = (y % effectVolume) << respawnCount;

                    int scrollDetailSrcX = (scrollDetailTileIndex % tileFlags[1]) << respawnTimer;
                    int scrollDetailSrcY = (scrollDetailTileIndex / tileFlags[1]) << respawnCount;

                    if (scrollDetailTileIndex >= 0) {
                        graphics.drawRegion(tileImages[1], scrollDetailSrcX, scrollDetailSrcY, lastFrameTime, frameDelay, scrollDetailTransform, scrollDetailDestX, scrollDetailDestY, 0);
                    }
                }
            }
            return;
        }

        // ================= RAW MAP MODE =================
        for (int y = startY; y <= endY; y++) {
            for (int x = startX; x <= endX; x++) {
                // Get tile from base layer
                short flatTile = levelMap[0][y][x];

                int flatTileIndex = (flatTile & 0xFFF) - 1;
                int flatTransform = (flatTile & 0xF000) >> 12;

                // Map position converted to screen space
                int flatDestX = x * lastFrameTime - screenScrollX;
                int flatDestY = y * frameDelay - screenScrollY;

                int flatSrcX = (flatTileIndex % tileFlags[0]) << respawnTimer;
                int flatSrcY = (flatTileIndex / tileFlags[0]) << respawnCount;

                if (flatTileIndex >= 0) {
                    graphics.drawRegion(tileImages[0],flatSrcX, flatSrcY, lastFrameTime, frameDelay, flatTransform, flatDestX, flatDestY, 0);
                }

                // ================= DETAIL LAYER =================
                // Get detail tile data

                short flatDetailTile = levelMap[1][y][x];

                int flatDetailTileIndex = (flatDetailTile & 0xFFF) - 1;
                int flatDetailTransform = (flatDetailTile & 0xF000) >> 12;

                // The detail layer uses shifts here while the base layer multiplies; both give the
                // same place only while tile sizes are powers of two matching respawnTimer and
                // respawnCount.
                int flatDetailDestX = (x << respawnTimer) - screenScrollX;
                int flatDetailDestY = (y << respawnCount) - screenScrollY;

                int flatDetailSrcX = (flatDetailTileIndex % tileFlags[1]) << respawnTimer;

                int flatDetailSrcY = (flatDetailTileIndex / tileFlags[1]) << respawnCount;

                if (flatDetailTileIndex >= 0) {
                    graphics.drawRegion(tileImages[1], flatDetailSrcX, flatDetailSrcY, lastFrameTime, frameDelay, flatDetailTransform, flatDetailDestX, flatDetailDestY, 0);
                }
            }
        }
    }

    // Converts world coordinates to a cell of the diamond grid of layer 2,
    // packed as column << 16 | row
    private static int toTileCell(int worldX, int worldY) {
        int tileCol;
        int tileRow;

        // Tile size of layer 2
        int gridX = touchX;
        int gridY = touchY;

        // Center point of the snapped tile area
        int centerX = (worldX / gridX * gridX) + (gridX / 2);
        int centerY = (worldY / gridY * gridY) + (gridY / 2);

        // Get distance from center point
        int distX = (worldX - centerX) * gridY / 2;
        int distY = (worldY - centerY) * gridX / 2;

        // Scaled distances to determine the specific tile row and column
        int distXScaled = Math.abs(distX);
        int distYScaled = Math.abs(distY);

        int doubleTileArea = gridX * gridY / 4;

        // A point is inside the diamond when |dx| / (w/2) + |dy| / (h/2) <= 1. Both sides are
        // multiplied by w*h/2, with the halves folded into the distances.
        if (distXScaled + distYScaled <= doubleTileArea) {
            tileCol = worldX / gridX;
            tileRow = (worldY / gridY) * 2;
        } else {
            tileCol = (worldX - (gridX / 2)) / gridX;
            tileRow = ((worldY - (gridY / 2)) / gridY) * 2 + 1;
        }
        return (tileCol << 16) | tileRow;
    }

    // Basic integer packing
    private static int packTileCoords(int worldX, int worldY) {
        // Convert X: Move left by 16 (Higher word)
        int packedX = worldX / lastFrameTime;

        // Convert Y: Move left by 0 (Lower word)
        int packedY = worldY / frameDelay;

        return packedX << 16 | packedY;
    }

    /**
     * Returns the tile index, or -1 for an empty cell or a position off the map. With useMapData
     * set, worldX and worldY are cell column and row, not pixels.
     */
    public static int getTileAt(int worldX, int worldY, int layer, boolean raw, boolean useMapData) {

        // Raw indices not needing grid math
        if (useMapData) {

            if (worldX < 0 || worldY < 0
                    || worldX >= fpsCounter
                    || worldY >= frameCount) {
                return -1;
            }

            // Index directly into levelMap
            return levelMap[layer][worldY][worldX] - 1;
        }

        int mapCoords = 0;

        // Layer 2 has its own grid size
        if (layer == 2) {
            mapCoords = packTileCoords(worldX, worldY);

            // Use the diamond grid conversion when requested
            if (raw) {
                mapCoords = toTileCell(worldX, worldY);
            }

            // Unpacking
            int tileX = (mapCoords & 0xFFFF0000) >> 16; // Extract Higher word
            int tileY = (mapCoords & 0x0000FFFF);       // Extract Lower word

            // Bounds check
            if (tileX < 0 || tileY < 0 || tileX >= keyHeldFrames || tileY >= keyReleased) {
                return -1;
            }
            return levelMap[layer][tileY][tileX] - 1;
        }

        // Packing + unpacking
        mapCoords = packTileCoords(worldX, worldY);
        int tileX = (mapCoords & 0xFFFF0000) >> 16; // Extract Higher word
        int tileY = (mapCoords & 0x0000FFFF);       // Extract Lower word

        if (tileX < 0 || tileY < 0 || tileX >= fpsCounter || tileY >= frameCount) {
            return -1;
        }
        return levelMap[layer][tileY][tileX] - 1;
    }

    // Draws a string of digits and symbols from a horizontal glyph strip
    public static void drawDigits(Graphics graphics, Image image, String text, int startX, int startY, int spriteWidth, int gap) {
        int digit = 0;
        int digitX = 0;
        int digitY = 0;
        int clipX = 0;
        for (int i = 0; i < text.length(); i++) {
            // Substring matching instead of charAt
            digit = text.substring(i, i + 1).hashCode();
            clipX = i * (spriteWidth + gap) + startX;
            digitY = startY;

            // '/', '+', '-' and '%' map to glyphs 10 to 13, which follow the ten digits in the
            // strip.
            if (digit == 47) {
                digit = 58;
            } else if (digit == 43) {
                digit = 59;
            } else if (digit == 45) {
                digit = 60;
            } else if (digit == 37) {
                digit = 61;
            }

            digitX = digit - 48;

            graphics.setClip(clipX, startY, spriteWidth, image.getHeight());

            // The clip shows one glyph: the strip is shifted left by glyph index times
            // spriteWidth. Anchor 20 is TOP | LEFT.
            graphics.drawImage(image, clipX - digitX * spriteWidth, startY, 20);
        }

        // The clip is reset to the full 240 by 320 screen, not to the clip the caller had before.
        graphics.setClip(0, 0, 240, 320);
    }

    // Random numbers in custom min-max ranges .
    public static int randomInRange(int rangeType, int min, int max) {

        // Invalid input check
        if (min <= 0 & max <= 0) {
            return 0;
        }
        int totalRange = max - min;

        // The unsigned shift clears the sign bit, so baseRand is never negative.
        int baseRand = random.nextInt() >>> 1;
        int rangedRand = 0;

        switch (rangeType) {
            // Random integer between min and max
            case 0:
                // Example: min 5, max 10 gives a value from 5 to 9; max itself is never returned.
                rangedRand = baseRand % totalRange + min;
                break;

            // Negative random integer between -min and -max
            case 1:
                rangedRand = -baseRand % totalRange - min;
                break;

            // Random signed integer
            case 2:
                baseRand = random.nextInt();
                if (baseRand < 0) {
                    // A negative draw keeps its sign through %, so case 2 yields -(min .. max-1)
                    // or +(min .. max-1), and never a value between.
                    rangedRand = baseRand % totalRange - min;
                } else {
                    rangedRand = baseRand % totalRange + min;
                }
                break;

            // RAW random signed integer
            case 3:
                if (random.nextInt() < 0) {
                    rangedRand = random.nextInt() % totalRange - min;
                } else {
                    rangedRand = random.nextInt() % totalRange + min;
                }
        }
        return rangedRand;
    }

    // Retrieves a string from the strings resource table
    // If string table is already loaded into memory, return directly
    // Otherwise, open the resource file and read the specific index
    public static String readString(int stringIndex) {
        // Checking if table already loaded in memory
        if (fileNames != null) {
            // Once loadStringTable has run, lookups come from memory. Otherwise each call rescans
            // the file from the start, so its cost grows with stringIndex.
            return fileNames[stringIndex];
        }
        // On a read failure the empty string is returned.
        String rawString = "";
        // Opens the resource as an InputStream
        DataInputStream strInputStream = new DataInputStream(rawString.getClass().getResourceAsStream(ResourcePaths.resourcePaths[94]));
        try {
            // Read total string count
            strInputStream.readUnsignedShort();

            // Skip the first strings
            for (int strIndex = 0; strIndex < stringIndex; strIndex++) {
                strInputStream.readUTF();
            }
            rawString = strInputStream.readUTF();
        } catch (Exception strLoadException) {
            logMessage("s");
        } finally {
            try {
                strInputStream.close();
                // offsetTable is dropped and a collection is requested after each file read, to
                // keep heap use low.
                offsetTable = null;
                System.gc();
            } catch (IOException strIoException) {
            }
        }
        return rawString;
    }

    // Loads the full string table into memory
    private static void loadStringTable() {
        int totalStrings = 0;

        // Opens the resource as an InputStream
        DataInputStream strInputStream = new DataInputStream("".getClass().getResourceAsStream(ResourcePaths.resourcePaths[94]));

        try {
            // Read total string count
            int strCount = strInputStream.readUnsignedShort();

            // String array allocation
            fileNames = new String[strCount];

            // If reading stops early, the remaining entries stay null while fileNames is still
            // non-null, so readString returns null for them.
            for (totalStrings = 0; totalStrings < strCount; totalStrings++) {
                fileNames[totalStrings] = strInputStream.readUTF();
            }
        } catch (Exception strLoadException) {
            logMessage("s");
        } finally {
            // Stream closing
            try {
                strInputStream.close();
                offsetTable = null;
                System.gc();
            } catch (IOException strCloseIoException) {
            }
        }
    }

    private static void loadScene(int screenType) {
        DataInputStream sceneInputStream = null;
        try {
            sceneInputStream = openAnimStream(ResourcePaths.resourcePaths[34], screenType);

            // Allocate buffer based on asset size
            fileBuffer = new byte[getSoundSize(screenType)];

            // Read asset bytes fully into buffer
            sceneInputStream.readFully(fileBuffer, 0, fileBuffer.length);
        } catch (Exception sceneLoadException) {
            logMessage("scene");
        } finally {
            if (sceneInputStream != null) {
                try {
                    // Stream closing
                    sceneInputStream.close();
                    offsetTable = null;
                    System.gc();
                } catch (IOException sceneCloseIoException) {
                }
            }
        }
    }

}
