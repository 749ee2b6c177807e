package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {

    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int screenWidth;
    public static final int lineHeight;
    public static boolean soundEnabled;
    public static Portrait currentLevel;
    public static Main game;
    public boolean needsRedraw;
    public static int currentMenu;
    public static int menuIndex;
    public static boolean dialogOpen2;
    public static boolean isDirty;
    public boolean dirty2;
    public static String[][] menuTexts;
    public int cursorX;
    public int cursorX2;
    public int selectedIndex;
    public static byte screenState;
    public static byte loadStage;
    public boolean fastMode;
    public int loadingProgress;
    public static String[] shopItemNames;
    public static int shopPrice;
    public static int shopStock;
    public static int shopSold;
    public static boolean isShopReady;
    public static Image dialogImage;
    public static boolean isDrawingShop;
    public static boolean dialogOpen;
    public static String dialogTitle;
    public static int dialogPageIndex;
    public static boolean chunkDone;
    public static String[] equipNames;
    public static char[][] charChunks;
    public static String chunkStyle;
    public static final int battleRowSize;
    public static int chunkStart;
    public static int chunkEnd;
    public static int chunkPos;
    public static int charDelay;
    public static int charDelayCounter;
    public static boolean dialogReady;
    public static int dialogAnimPos;
    public static int dialogAnimType;
    public static boolean dialogAnimDone;
    public static int[] colorTable;
    public static final int dialogBottom;
    public static final int dialogTop;
    public static int dialogWidth;
    public static final int dialogTitleHeight;
    public static final int dialogTitleY;
    public static final int dialogTextY;
    public static final int dialogListY;
    public static int buttonCount;
    public static Image buttonImage;
    public static int[] buttonKeys;
    public static int buttonWidth;
    public static int buttonHeight;
    public static int buttonX;
    public static int buttonY;
    public static int buttonIndex;
    public static int buttonFocus;
    public static int buttonHover;
    public static int buttonPressed;
    public static int buttonLastPressed;
    public static int buttonDelay;

    /**
     * Draws only when fastMode is set. The purple bar's width is loadingProgress itself, so values
     * past 140 spill beyond the 140-pixel black track.
     */
    private void drawLoadingBar(Graphics g) {
        if (!fastMode) return;
        fillScreen(g, 0x000000);
        g.drawImage(getCachedImage(68), 46, 85, 0);
        g.setColor(0x000000);
        g.fillRect(35, 155, 140, 10);
        g.setColor(0x973FDC);
        g.fillRect(35, 155, loadingProgress, 10);
        g.drawImage(getCachedImage(69), 20, 143, 0);
        // The moving marker sits at the leading edge of the bar and is held back until the bar is
        // wider than 16 pixels.
        if (loadingProgress > 16) g.drawImage(getCachedImage(70), 19 + loadingProgress, 156, 0);
        g.drawImage(getCachedImage(71), 93, 234, 0);
        g.setColor(0x68CEC2);
        // The trailing dots cycle 1, 2, 3 with loadingProgress % 3. For example, progress 7 gives
        // 7 % 3 = 1, so two dots are drawn.
        if (loadingProgress % 3 == 0) {
            g.fillArc(156, 239, 6, 6, 0, 360);
        }
        if (loadingProgress % 3 == 1) {
            g.fillArc(156, 239, 6, 6, 0, 360);
            g.fillArc(166, 239, 6, 6, 0, 360);
        }
        if (loadingProgress % 3 == 2) {
            g.fillArc(156, 239, 6, 6, 0, 360);
            g.fillArc(166, 239, 6, 6, 0, 360);
            g.fillArc(176, 239, 6, 6, 0, 360);
        }
    }

    /** Sets up the scrolling text block, wrapped to the screen width with '^' as the break character. */
    private static void showText(String text, boolean isShop, boolean isDrawing, Image img) {
        // The block is wrapped at 240 pixels and breaks lines on '^'. shopPrice holds its total
        // height in pixels, so five lines give 5 * lineHeight.
        shopItemNames = wrapText(text, font, 240, '^');
        shopPrice = shopItemNames.length * lineHeight;
        // Both branches start the block at y = 320, just below the bottom edge, so it scrolls up
        // into view.
        if (loadStage == 6 || loadStage == 5) {
            shopStock = 320;
        } else {
            shopStock = 320;
        }
        shopSold = 0;
        isShopReady = isShop;
        dialogImage = img;
        isDrawingShop = isDrawing;
    }

    /** Advances the scrolling text; in screen states 5 and 6 the held keys move it, otherwise it scrolls by itself. */
    private static void updateScroll() {
        // In screen states 5 and 6 the player drives the scroll. One held key moves the text down
        // by 8 per frame, but only while shopStock is below 40. The other moves it up by 8. With
        // no key held it drifts up by 4.
        if (screenState == 6 || screenState == 5) {
            if (isKeyHeld(260)) {
                if (shopStock < 40) shopStock += 8;
            } else if (isKeyHeld(2056)) {
                shopStock -= 8;
                // Once the bottom of the block has passed above the top edge, the text wraps back
                // to start at y = 320 and the frame ends.
                if (shopStock + shopPrice + 320 < 320) { shopStock = 320; return; }
            } else {
                // The total is taken before the decrement, so the wrap test sees last frame's
                // position.
                int total = shopStock + shopPrice + 320;
                shopStock -= 4;
                if (total < 320) { shopStock = 320; return; }
            }
        } else {
            // When auto-scrolling, the block moves up 2 pixels per frame until its bottom edge
            // (shopStock + shopPrice) rises above 320. After that the +2 cancels the step and the
            // text holds still.
            int total = shopStock + shopPrice;
            shopStock -= 2;
            if (total < 320) {
                shopStock += 2;
                // While held at the end, shopSold counts frames. With isDrawingShop set, the text
                // is cleared once shopSold has already passed 40, that is, on the 42nd held frame.
                if (isDrawingShop && shopSold++ > 40) {
                    clearText();
                }
            }
        }
    }

    /**
     * After this, shopItemNames is null and drawText would fail, so callers must stop drawing the
     * text once it is cleared.
     */
    private static void clearText() {
        shopItemNames = null;
        releaseImage(dialogImage);
        dialogImage = null;
    }

    private static void drawText(Graphics g) {
        // An opaque black full-screen fill is drawn first only for blocks opened with isShop set.
        // Otherwise the text is laid over whatever is already on screen.
        if (isShopReady) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
        }
        if (dialogImage != null) {
            // Anchor 3 is HCENTER|VCENTER, so the image is centred on the 240x320 screen. Anchor
            // 17 below is HCENTER|TOP, so each line is centred horizontally at x = 120.
            g.drawImage(dialogImage, 120, 160, 3);
        }
        for (int i = 0; i < shopItemNames.length; i++) {
            g.setColor(0x000000);
            g.drawString(shopItemNames[i], 120, i * lineHeight + shopStock, 17);
        }
    }

    /** Opens the text dialog with the given title, markup body, and right-side portrait index. */
    public static void openDialog(String title, String markupText, int portraitIndex) {
        // portraitIndex 0 means no portrait. Index n loads buttonKeys[n - 1], and closeDialog
        // frees the same key, so the two must stay paired.
        if (portraitIndex != 0) buttonImage = getCachedImage(buttonKeys[portraitIndex - 1]);
        // While a dialog is open, a level of 4 or more on currentLevel is lowered by 4.
        if (currentLevel != null && currentLevel.getLevel() >= 4) {
            currentLevel.setLevel(currentLevel.getLevel() - 4, true);
        }
        dialogAnimPos = 0;
        // Picks the open animation: 0 is a wipe from the left, 1 is a rise from the bottom.
        dialogAnimType = randomInRange(0, 1, 2);
        dialogAnimDone = false;
        // These values prime drawTransition's mode 1. buttonFocus grows by 1, 2, 3, and so on
        // until it reaches buttonIndex = 6. It draws buttonX horizontal strips, where buttonX is
        // one fifth of the portrait height.
        if (buttonImage != null) {
            buttonWidth = 1;
            buttonIndex = 6;
            buttonX = buttonImage.getHeight() / 5;
            buttonFocus = 0;
            buttonY = 0;
            buttonHeight = 0;
            buttonPressed = 1;
        }
        dialogOpen = true;
        chunkDone = false;
        dialogTitle = title;
        dialogPageIndex = portraitIndex;
        // The title panel's width scales with the title's character count. buttonCount then
        // centres the title text inside that panel. For example, a 100-pixel panel and a 60-pixel
        // string give x = 5 + 20 = 25.
        dialogWidth = 20 + screenWidth * title.length() + 0;
        buttonCount = 5 + (dialogWidth - font.stringWidth(title)) / 2;
        equipNames = new String[4];
        charChunks = new char[2][];
        chunkStart = 0;
        chunkEnd = 0;
        dialogReady = false;
        // splitMarkup must fill equipNames[2]. The code below calls equals on it without a null
        // check.
        splitMarkup(markupText);
        loadNextChunk();
        // equipNames[2] is read as 8-character entries. Characters 2–7 of each entry are parsed as
        // a hex RGB colour. For example, a 16-character string yields two colours.
        if (!equipNames[2].equals("")) {
            colorTable = new int[equipNames[2].length() / 8];
            for (int i = 0; i < colorTable.length; i++) {
                colorTable[i] = Integer.parseInt(equipNames[2].substring(2 + i * 8, (i + 1) * 8), 16);
            }
        }
        resetInput();
    }

    /**
     * Undoes openDialog: frees the cached portrait by the same index and drops the chunk buffers.
     * After this, drawDialog returns at once.
     */
    private static void closeDialog() {
        dialogOpen = false;
        chunkDone = true;
        dialogTitle = null;
        buttonImage = null;
        if (dialogPageIndex != 0) clearCachedImage(buttonKeys[dialogPageIndex - 1]);
        equipNames = null;
        charChunks = null;
        chunkStyle = null;
    }

    public static final void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int color) {
        // Empty or negative sizes draw nothing. Alpha 0xFF uses a plain fillRect, alpha 0 draws
        // nothing, and any other alpha is blended through drawRGB.
        if (w <= 0 || h <= 0) return;
        if ((color & ~0xFFFFFF) == 0xFF000000) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        } else if ((color & ~0xFFFFFF) != 0) {
            // The w*h buffer is filled by doubling copies rather than one write per pixel. For
            // w=3, h=2 (6 entries) the copies are 1, 2, then 2 entries, with the last trimmed so
            // it ends at the buffer's end.
            int[] buf = new int[w * h];
            buf[0] = color;
            int n = 1;
            while (n < buf.length) {
                int len = n;
                if (n + len > buf.length) len = buf.length - n;
                System.arraycopy(buf, 0, buf, n, len);
                n += len;
            }
            g.drawRGB(buf, 0, w, x, y, w, h, true);
        }
    }

    public static void drawCornerFramedBox(Graphics g, Image frameImg, int x, int y, int w, int h, int fillColor, int borderColor) {
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        g.setColor(borderColor);
        // The border rectangle sits one pixel outside the fill on every side.
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        if (frameImg != null) {
            // frameImg is split into quarters. Each corner is drawn from a half-width, half-height
            // region, indexed 0–3 for top-left, top-right, bottom-left and bottom-right. The
            // bottom corners are offset by 1 to match the outer border.
            drawFrame(g, 0, frameImg, x, y, 0, 0, frameImg.getWidth() / 2, frameImg.getHeight() / 2);
            drawFrame(g, 1, frameImg, x + w - frameImg.getWidth() / 2, y, 0, 0, frameImg.getWidth() / 2, frameImg.getHeight() / 2);
            drawFrame(g, 2, frameImg, x, y + h + 1 - frameImg.getHeight() / 2, 0, 0, frameImg.getWidth() / 2, frameImg.getHeight() / 2);
            drawFrame(g, 3, frameImg, x + w - frameImg.getWidth() / 2, y + h + 1 - frameImg.getHeight() / 2, 0, 0, frameImg.getWidth() / 2, frameImg.getHeight() / 2);
        }
    }

    private static void drawButton(Graphics g, Image img, int x, int y, int w, int h, int fill, int inner) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        // An inner of -1 skips the double outline. Unlike the other boxes, img is used without a
        // null check here.
        if (inner != -1) {
            g.setColor(0x000000);
            g.drawRect(x, y, w - 1, h - 1);
            g.setColor(inner);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
        drawFrame(g, 0, img, x, y, 0, 0, img.getWidth() / 2, img.getHeight() / 2);
        drawFrame(g, 1, img, x + w - img.getWidth() / 2, y, 0, 0, img.getWidth() / 2, img.getHeight() / 2);
        drawFrame(g, 2, img, x, y + h - img.getHeight() / 2, 0, 0, img.getWidth() / 2, img.getHeight() / 2);
        drawFrame(g, 3, img, x + w - img.getWidth() / 2, y + h - img.getHeight() / 2, 0, 0, img.getWidth() / 2, img.getHeight() / 2);
    }

    public static void drawFramedRect(Graphics g, int x, int y, int w, int h, int fill, int border) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        if (border != -1) {
            g.setColor(border);
            g.drawRect(x, y, w - 1, h - 1);
        }
        drawFrame(g, 0, getCachedImage(65), x - 4, y - 5, 0, 0, 26, 25);
        drawFrame(g, 0, getCachedImage(65), x + w - 22, y + h - 20, 3, 0, 26, 25);
    }

    public static void drawPanel(Graphics g, Image img, int x, int y, int w, int h, int fill, int border) {
        g.setColor(fill);
        // The fill is inset by one pixel so the image corners at x, y cover the outer edge.
        g.fillRect(x + 1, y + 1, w - 1, h - 1);
        if (border != -1) {
            g.setColor(0x171402);
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
            g.setColor(0xC4BEAD);
            g.drawRect(x + 2, y + 2, w - 4, h - 4);
            g.setColor(0x171402);
            g.drawRect(x + 3, y + 3, w - 6, h - 6);
        }
        if (img != null) {
            drawFrame(g, 0, img, x, y, 0, 0, img.getWidth() / 2, img.getHeight() / 2);
            drawFrame(g, 1, img, x + w - img.getWidth() / 2, y, 0, 0, img.getWidth() / 2, img.getHeight() / 2);
            drawFrame(g, 2, img, x, y + h - img.getHeight() / 2, 0, 0, img.getWidth() / 2, img.getHeight() / 2);
            drawFrame(g, 3, img, x + w - img.getWidth() / 2, y + h - img.getHeight() / 2, 0, 0, img.getWidth() / 2, img.getHeight() / 2);
        }
    }

    private static void drawBorderedBox(Graphics g, Image img, int x, int y, int w, int h, int fill, int border) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        if (border != -1) {
            g.setColor(0x171402);
            g.drawRect(x, y, w, h);
            g.setColor(0xC4BEAD);
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
            g.setColor(0x171402);
            g.drawRect(x + 2, y + 2, w - 4, h - 4);
        }
        if (img != null) {
            drawFrame(g, 0, img, x, y, 0, 0, img.getWidth() / 2, img.getHeight() / 2);
            drawFrame(g, 1, img, x + w - img.getWidth() / 2, y, 0, 0, img.getWidth() / 2, img.getHeight() / 2);
            drawFrame(g, 2, img, x, y + h - img.getHeight() / 2, 0, 0, img.getWidth() / 2, img.getHeight() / 2);
            drawFrame(g, 3, img, x + w - img.getWidth() / 2, y + h - img.getHeight() / 2, 0, 0, img.getWidth() / 2, img.getHeight() / 2);
        }
    }

    private static void drawDialog(Graphics g, boolean animate) {
        if (!dialogOpen) return;
        if (!animate) {
            // Static dialog: portrait + bordered panel + title + wrapped chunk lines revealing by charDelay.
            if (dialogPageIndex != 0) {
                drawWipe(g, buttonImage, 240 - buttonImage.getWidth(), dialogTop - buttonImage.getHeight() + 5);
            }
            drawBorderedBox(g, null, 0, dialogTop, 240, dialogBottom, 0xDFDAC4, 0xFEFF80);
            // A dialog whose title is exactly this literal is drawn without the name panel.
            if (!dialogTitle.equals("\u63d0\u793a")) { // 提示
                drawPanel(g, getCachedImage(103), 5, dialogTitleY, dialogWidth, dialogTitleHeight, 0xA39F87, 0xFEFF80);
                drawOutlinedString(g, dialogTitle, buttonCount, dialogTextY + 2);
            }
            // Only the first chunkPos characters are drawn. Character i lands in column i %
            // battleRowSize and row i / battleRowSize. A '&' in the first chunk takes its glyph
            // from the second chunk and its colour from colorTable, indexed by the single digit at
            // position i of chunkStyle.
            for (int i = 0; i < chunkPos; i++) {
                if (charChunks[0][i] == '&') {
                    drawColoredChar(g, charChunks[1][i], 10 + i % battleRowSize * screenWidth,
                            dialogListY + i / battleRowSize * lineHeight + 2, colorTable[Integer.parseInt(chunkStyle.substring(i, i + 1))]);
                } else {
                    drawColoredChar(g, charChunks[0][i], 10 + i % battleRowSize * screenWidth,
                            dialogListY + i / battleRowSize * lineHeight + 2, 0x000000);
                }
            }
            // The post-increment means one more character is revealed every charDelay + 2 frames,
            // stopping at the end of the chunk.
            if (charDelayCounter++ > charDelay && chunkPos < charChunks[0].length) {
                chunkPos++;
                charDelayCounter = 0;
            }
            return;
        }
        // Open animation: dialogAnimType 0 grows the translucent backdrop from the left, 1 from the bottom.
        if (dialogAnimType == 0) {
            fillTranslucentRect(g, 0, dialogTop, dialogAnimPos, dialogBottom, 0x500C5AFA);
            if (dialogAnimPos < 240) dialogAnimPos += 40;
            else if (dialogAnimPos >= 240) dialogAnimDone = true;
        } else if (dialogAnimType == 1) {
            fillTranslucentRect(g, 0, 320 - dialogAnimPos, 240, dialogAnimPos, 0x500C5AFA);
            if (dialogAnimPos < dialogBottom) dialogAnimPos += 10;
            else if (dialogAnimPos >= dialogBottom) dialogAnimDone = true;
        }
        if (dialogAnimDone) {
            if (dialogPageIndex != 0) {
                drawWipe(g, buttonImage, 240 - buttonImage.getWidth(), dialogTop - buttonImage.getHeight() + 5);
            }
            drawOutlinedString(g, dialogTitle, buttonCount, dialogTextY);
            for (int i = 0; i < chunkPos; i++) {
                if (charChunks[0][i] == '&') {
                    drawColoredChar(g, charChunks[1][i], 10 + i % battleRowSize * screenWidth,
                            dialogListY + i / battleRowSize * lineHeight + 2, colorTable[Integer.parseInt(chunkStyle.substring(i, i + 1))]);
                } else {
                    drawColoredChar(g, charChunks[0][i], 10 + i % battleRowSize * screenWidth,
                            dialogListY + i / battleRowSize * lineHeight + 2, 0xFFFFFF);
                }
            }
            if (charDelayCounter++ > charDelay && chunkPos < charChunks[0].length) {
                chunkPos++;
                charDelayCounter = 0;
            }
        }
    }

    private void renderFrame(Graphics g) {
        renderScene(g);
    }

    /**
     * buttonWidth selects the transition mode, and -1 means it has finished and the scene is drawn
     * whole. Each mode grows its clip by an accelerating step (buttonPressed++ or buttonHover++).
     * Starting from a step of 1, the size after k frames is k(k+1)/2. When the limit is reached
     * the mode switches to -1 without drawing that frame.
     */
    private void drawTransition(Graphics g) {
        g.setClip(0, 0, 240, 320);
        int i;
        switch (buttonWidth) {
            case -1:
                renderScene(g);
                return;
            case 0:
                if (buttonY < buttonHeight) {
                    buttonY += buttonHover++;
                    // The for-update resets the full clip after each strip, so the next setClip is
                    // not intersected with the previous one.
                    for (i = buttonX; --i >= 0; g.setClip(0, 0, 240, 320)) {
                        g.setClip(i * buttonHeight, 0, buttonY, 320);
                        renderFrame(g);
                    }
                    return;
                }
                buttonWidth = -1;
                return;
            case 1:
                // Mode 1 only reveals while no dialog is open. With a dialog open it renders in
                // full each frame without advancing.
                if (!dialogOpen) {
                    if (buttonFocus < buttonIndex) {
                        buttonFocus += buttonPressed++;
                        for (i = buttonX; --i >= 0; g.setClip(0, 0, 240, 320)) {
                            g.setClip(0, i * buttonIndex, 240, buttonFocus);
                            renderFrame(g);
                        }
                        return;
                    }
                    buttonWidth = -1;
                    return;
                }
                renderFrame(g);
                return;
            case 2:
                if (buttonFocus < buttonIndex) {
                    buttonFocus += buttonPressed++;
                    buttonY += buttonHover++;
                    for (i = buttonX; --i >= 0; ) {
                        for (int j = buttonX; --j >= 0; g.setClip(0, 0, 240, 320)) {
                            g.setClip(j * buttonHeight, i * buttonIndex, buttonY, buttonFocus);
                            renderFrame(g);
                        }
                    }
                    return;
                }
                buttonWidth = -1;
                return;
            case 3:
                if (buttonFocus < buttonIndex) {
                    buttonFocus += buttonPressed++;
                    buttonY += buttonHover++;
                    // The clip is centred on (120, 160), with buttonY and buttonFocus as
                    // half-width and half-height.
                    g.setClip(120 - buttonY, 160 - buttonFocus, buttonY << 1, buttonFocus << 1);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                buttonWidth = -1;
                return;
            case 4:
                if (buttonFocus < buttonIndex) {
                    buttonFocus += buttonPressed++;
                    buttonY += buttonHover++;
                    g.setClip(0, 0, 240, buttonFocus);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(0, 320 - buttonFocus, 240, buttonFocus);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    // Shift binds looser than minus, so the height is (160 - buttonFocus) * 2, the
                    // band between the top and bottom strips.
                    g.setClip(0, buttonFocus, buttonY, 160 - buttonFocus << 1);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(240 - buttonY, buttonFocus, buttonY, 160 - buttonFocus << 1);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                buttonWidth = -1;
                return;
            case 5:
                if (buttonY < buttonHeight) {
                    buttonY += buttonHover++;
                    g.setClip(0, 0, buttonY, 320);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                buttonWidth = -1;
                return;
            case 6:
                if (buttonY < buttonHeight) {
                    buttonY += buttonHover++;
                    g.setClip(240 - buttonY, 0, buttonY, 320);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                buttonWidth = -1;
                return;
            case 7:
                if (buttonFocus < buttonIndex) {
                    buttonFocus += buttonPressed++;
                    g.setClip(0, 0, 240, buttonFocus);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                buttonWidth = -1;
                return;
            case 8:
                if (buttonFocus < buttonIndex) {
                    buttonFocus += buttonPressed++;
                    g.setClip(0, 320 - buttonFocus, 240, buttonFocus);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                buttonWidth = -1;
                return;
            case 9:
                if (buttonFocus < buttonIndex) {
                    buttonFocus += buttonPressed++;
                    g.setClip(0, 0, 240, buttonFocus);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(0, 320 - buttonFocus, 240, buttonFocus);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                buttonWidth = -1;
                return;
            case 10:
                if (buttonFocus < buttonIndex) {
                    buttonFocus += buttonPressed++;
                    // The clip grows up and down from y = buttonIndex, with total height 2 *
                    // buttonFocus.
                    g.setClip(0, buttonIndex - buttonFocus, 240, buttonFocus << 1);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                buttonWidth = -1;
                return;
            case 11:
                if (buttonY < buttonHeight) {
                    buttonY += buttonHover++;
                    g.setClip(0, 0, buttonY, 320);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(240 - buttonY, 0, buttonY, 320);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                buttonWidth = -1;
                return;
            case 12:
                if (buttonY < buttonHeight) {
                    buttonY += buttonHover++;
                    g.setClip(buttonHeight - buttonY, 0, buttonY << 1, 320);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                buttonWidth = -1;
                return;
            case 13:
                if (buttonFocus < buttonIndex) {
                    buttonFocus += buttonPressed++;
                    buttonY += buttonHover++;
                    g.setClip(0, buttonIndex - buttonFocus, 240, buttonFocus << 1);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(buttonHeight - buttonY, 0, buttonY << 1, buttonIndex - buttonFocus);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(buttonHeight - buttonY, buttonIndex + buttonFocus, buttonY << 1, buttonIndex - buttonFocus);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                buttonWidth = -1;
                return;
            case 14:
                if (buttonY < buttonHeight) {
                    // This mode stops on buttonY alone, while buttonFocus also grows each frame
                    // and sizes the four corner clips.
                    buttonFocus += buttonPressed++;
                    buttonY += buttonHover++;
                    int clipW = buttonY;
                    int clipH = buttonFocus;
                    g.setClip(0, 0, clipW, clipH);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(0, 320 - buttonFocus, clipW, clipH);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(240 - buttonY, 0, clipW, clipH);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 240);
                    g.setClip(240 - buttonY, 320 - buttonFocus, clipW, clipH);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                buttonWidth = -1;
                return;
            case 15:
                if (buttonFocus < buttonIndex) {
                    buttonFocus += buttonPressed++;
                    buttonY += buttonHover++;
                    g.setClip(0, 320 - buttonFocus, buttonY, buttonFocus);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                buttonWidth = -1;
                return;
            case 16:
                if (buttonFocus < buttonIndex) {
                    buttonFocus += buttonPressed++;
                    buttonY += buttonHover++;
                    g.setClip(buttonHeight - buttonY, buttonIndex - buttonFocus, buttonY, buttonFocus);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                buttonWidth = -1;
                return;
            case 17:
                if (buttonFocus < buttonIndex) {
                    buttonFocus += buttonPressed++;
                    buttonY += buttonHover++;
                    g.setClip(0, 0, buttonY, buttonFocus);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                buttonWidth = -1;
                return;
            case 18:
                if (buttonFocus < buttonIndex) {
                    buttonFocus += buttonPressed++;
                    buttonY += buttonHover++;
                    g.setClip(240 - buttonY, 0, buttonY, buttonFocus);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                buttonWidth = -1;
                return;
            case 19:
                if (buttonY < buttonHeight) {
                    buttonY += buttonHover++;
                    // The strips are buttonIndex tall and alternate in direction: even ones grow
                    // from the left, odd ones from the right.
                    for (i = buttonLastPressed; --i >= 0; g.setClip(0, 0, 240, 320)) {
                        if ((i & 1) == 0) g.setClip(0, i * buttonIndex, buttonY, buttonIndex);
                        else g.setClip(240 - buttonY, i * buttonIndex, buttonY, buttonIndex);
                        renderFrame(g);
                    }
                    return;
                }
                buttonWidth = -1;
                return;
            case 20:
                if (buttonFocus < buttonIndex) {
                    buttonFocus += buttonPressed++;
                    for (i = buttonDelay; --i >= 0; g.setClip(0, 0, 240, 320)) {
                        // The columns are buttonHeight wide. Even columns grow downward from the
                        // top and odd ones grow upward from y = buttonIndex.
                        if ((i & 1) == 0) g.setClip(i * buttonHeight, 0, buttonHeight, buttonFocus);
                        else g.setClip(i * buttonHeight, buttonIndex - buttonFocus, buttonHeight, buttonFocus);
                        renderFrame(g);
                    }
                    return;
                }
                buttonWidth = -1;
        }
    }
}
