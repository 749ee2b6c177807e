package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {

    public static Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    public static Font font;

    public static final int screenWidth;
    public static final int lineHeight;

    public static boolean paused;
    public static Main game;
    public static boolean dialogOpen2;
    public boolean active;
    public static ItemBag ownedItemsBag;
    public static int money;
    public static TextScroller[] textScrollers;
    public static ItemBag shopItems;
    public static Equipment equippedArmor;
    public static Equipment equippedWeapon;
    public static String[] messageLines;
    public boolean cardMode;
    public static byte selectedSlot;
    public static boolean menuOpen;
    public static boolean quantityMode;
    public static boolean messageShown;
    public static boolean choosingTarget;
    public static byte targetCursor;
    public byte buyQuantity;
    public byte menuCursor;
    public static byte mode;
    public static boolean hideCounts;
    public static int shopMerge;
    public static Equipment[] equipmentDefs;
    public static int[] configFlags;

    /**
     * Draws the whole shop screen in layers: the item grid or the quantity picker, then the detail
     * panel, then the popup menu, then the message box. Later layers overdraw earlier ones, so
     * this order must be kept. The parameter w sets the detail panel width, which is w - 16
     * pixels.
     */
    public final void drawShopPanel(Graphics g, int w) {
        drawFrameRect(g, 32, 56, 176, 213, 15191170, 0);
        // the grid scrolls by one row once the cursor passes the third row
        int row = selectedSlot / 5;
        // Clamping to at least 2 keeps the offset at zero or above, so the first rows never slide
        // downward.
        if (row < 2) row = 2;
        if (!quantityMode) {
            final int gridX = 42;
            final int gridY = 76;
            // The clip is 75 pixels high, which is three 25-pixel rows. The fourth row in the loop
            // only shows once the grid has scrolled, and anything shifted above gridY is hidden.
            g.setClip(gridX, gridY, 240, 75);
            for (int r = 0; r < 4; r++)
                for (int c = 0; c < 5; c++) {
                    g.drawImage(getCachedImage(159), gridX + c * 30, gridY + r * 25 - (row - 2) * 25, 0);
                    // A cell index is r * 5 + c. Cells at or past shopItems.size get only the
                    // empty slot background.
                    if (r * 5 + c < shopItems.size)
                        if (cardMode) {
                            Equipment eq = (Equipment) shopItems.get(r * 5 + c);
                            g.drawImage(getCachedImage(idRange4[equipmentDefs[eq.defIndex].iconIndex]), gridX + c * 30 + 1, gridY + r * 25 + 1 - (row - 2) * 25, 0);
                        } else if (r * 5 + c < shopMerge) {
                            RecordData record = (RecordData) shopItems.get(r * 5 + c);
                            g.drawImage(getCachedImage(idRange3[record.kind]), gridX + c * 30 + 1, gridY + r * 25 + 1 - (row - 2) * 25, 0);
                            if (!hideCounts) {
                                String str = String.valueOf(record.count);
                                // The count is right-aligned in a 6-pixel digit strip ending 18
                                // pixels into the cell. The string "12" starts at x + 6 and "5" at
                                // x + 12.
                                drawImageText(g, getCachedImage(23), str, "0123456789/+", gridX + c * 30 + (18 - 6 * str.length()), gridY + r * 25 - (row - 2) * 25 + 9, 6, 9, 0, 0, str.length());
                            }
                        } else {
                            Equipment eq = (Equipment) shopItems.get(r * 5 + c);
                            g.drawImage(getCachedImage(idRange4[eq.iconIndex]), gridX + c * 30 + 1, gridY + r * 25 + 1 - (row - 2) * 25, 0);
                        }
                }
            // The clip is reset to the full 240x320 screen so that the cursor, scroll bar and
            // later panels are not cut to the grid window.
            g.setClip(0, 0, 240, 320);
            // The cursor is shifted by the same amount as the grid, so it stays on its cell after
            // scrolling.
            if (selectedSlot / 5 > 2) {
                drawCursor(g, gridX, gridY - (selectedSlot / 5 - 2) * 25, selectedSlot, 30, 25);
            } else {
                drawCursor(g, gridX, gridY, selectedSlot, 30, 25);
            }
            // scroll bar
            drawPanel(g, 187, 66, 3, 70);
            g.setColor(5520157);
            // The scroll thumb moves 15 pixels per grid row, starting at y 74. Row 3 puts it at y
            // 119.
            g.fillRect(188, 74 + selectedSlot / 5 * 15, 7, 15);
        } else {
            // The quantity box is sized to its label plus 20 pixels of padding and centered on the
            // 240-pixel screen.
            drawCornerFramedBox(g, getCachedImage(103), (240 - (font.stringWidth("\u8d2d\u4e70\u6570\u91cf") + 20)) / 2, 76, font.stringWidth("\u8d2d\u4e70\u6570\u91cf") + 20, lineHeight + 9, 10723207, 0);
            drawOutlinedString(g, "\u8d2d\u4e70\u6570\u91cf", (240 - (font.stringWidth("\u8d2d\u4e70\u6570\u91cf") + 20)) / 2 + 10, 81);
            drawImageText(g, getCachedImage(23), String.valueOf(buyQuantity), "0123456789/+", 112, 91 + lineHeight, 6, 9, 0, 0, String.valueOf(buyQuantity).length());
            if (selectedSlot < shopMerge) {
                // The side arrows around the quantity appear only for RecordData entries.
                // Equipment shows the price without arrows.
                drawFrame(g, 0, getCachedImage(166), (240 - (font.stringWidth("\u8d2d\u4e70\u6570\u91cf") + 20)) / 2 - 5, 91 + lineHeight, 0, 0, 5, 7);
                drawFrame(g, 0, getCachedImage(166), (240 - (font.stringWidth("\u8d2d\u4e70\u6570\u91cf") + 20)) / 2 + 15 + font.stringWidth("\u8d2d\u4e70\u6570\u91cf"), 91 + lineHeight, 2, 0, 5, 7);
                RecordData record = (RecordData) shopItems.get(selectedSlot);
                // The price shown is quantity × unit price × 5. A quantity of 3 at price 10 shows
                // 150.
                String str = String.valueOf(buyQuantity * record.price * 5);
                // The label and the number are centered together as one string. The digits start
                // right after the label's width, 5 pixels lower than the label so they line up
                // with the font text.
                drawImageText(g, getCachedImage(23), str, "0123456789/+", (240 - font.stringWidth("\u9700\u8981\u91d1\u94b1\uff1a" + str)) / 2 + font.stringWidth("\u9700\u8981\u91d1\u94b1\uff1a"), 131, 6, 9, 0, 0, str.length());
                drawOutlinedString(g, "\u9700\u8981\u91d1\u94b1\uff1a", (240 - font.stringWidth("\u9700\u8981\u91d1\u94b1\uff1a" + str)) / 2, 126);
            } else if (selectedSlot < shopItems.size) {
                Equipment eq = (Equipment) shopItems.get(selectedSlot);
                String str = String.valueOf(buyQuantity * equipmentDefs[eq.defIndex].price * 5);
                drawImageText(g, getCachedImage(23), str, "0123456789/+", (240 - font.stringWidth("\u9700\u8981\u91d1\u94b1\uff1a" + str)) / 2 + font.stringWidth("\u9700\u8981\u91d1\u94b1\uff1a"), 131, 6, 9, 0, 0, String.valueOf(buyQuantity * eq.price * 5).length());
                drawOutlinedString(g, "\u9700\u8981\u91d1\u94b1\uff1a", (240 - font.stringWidth("\u9700\u8981\u91d1\u94b1\uff1a" + str)) / 2, 126);
            }
        }

        // This fills the background of the detail area under the grid, 91 pixels tall starting at
        // y 151.
        g.setColor(10723207);
        g.fillRect(40, 151, w - 16, 91);
        drawSmallText(g, "\u91d1\u5e01", 112, 245, 15);
        drawImageText(g, getCachedImage(23), String.valueOf(money), "0123456789/+", 142, 246, 6, 9, 0, 0, String.valueOf(money).length());
        if (selectedSlot < shopItems.size) {
            if (cardMode) {
                Equipment eq = (Equipment) shopItems.get(selectedSlot);
                // The description is capped at 90 / lineHeight lines so it fits the 90-pixel
                // panel. With a 16-pixel line height that is 5 lines.
                textScrollers[0].draw(g, equipmentDefs[eq.defIndex].description, 40, 151, font, w - 16, 90 / lineHeight);
                switch (equipmentDefs[eq.defIndex].slotType) {
                    case 0:
                        drawSmallText(g, "\u653b\u51fb", 40, 171, 0);
                        drawImageText(g, getCachedImage(23), String.valueOf(equipmentDefs[eq.defIndex].attack), "0123456789/+", 80, 173, 6, 9, 0, 0, String.valueOf(equipmentDefs[eq.defIndex].attack).length());
                        // The comparison frame uses 0 when the shop item's stat is higher, 2 when
                        // it is equal and 1 when it is lower. With nothing equipped, the stat is
                        // compared against zero instead.
                        if (equippedWeapon != null)
                            if (equipmentDefs[eq.defIndex].attack > equipmentDefs[equippedWeapon.defIndex].attack) {
                                // The marker sits 90 pixels plus the width of "1000" from the
                                // left, which leaves room for a stat of up to four digits.
                                drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            } else if (equipmentDefs[eq.defIndex].attack == equipmentDefs[equippedWeapon.defIndex].attack) {
                                drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            } else {
                                drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            }
                        else if (equipmentDefs[eq.defIndex].attack > 0) {
                            drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        } else if (equipmentDefs[eq.defIndex].attack == 0) {
                            drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        } else {
                            drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        }
                        // Magic is compared against the equipped weapon, the same way as attack.
                        drawSmallText(g, "\u9b54\u529b", 40, 187, 0);
                        drawImageText(g, getCachedImage(23), String.valueOf(equipmentDefs[eq.defIndex].magic), "0123456789/+", 80, 189, 6, 9, 0, 0, String.valueOf(equipmentDefs[eq.defIndex].magic).length());
                        if (equippedWeapon != null)
                            if (equipmentDefs[eq.defIndex].magic > equipmentDefs[equippedWeapon.defIndex].magic) {
                                drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            } else if (equipmentDefs[eq.defIndex].magic == equipmentDefs[equippedWeapon.defIndex].magic) {
                                drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            } else {
                                drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            }
                        else if (equipmentDefs[eq.defIndex].magic > 0) {
                            drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        } else if (equipmentDefs[eq.defIndex].magic == 0) {
                            drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        } else {
                            drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        }
                        drawSmallText(g, "\u6548\u679c", 40, 203, 0);
                        // effect indexes effectNames directly, so every definition's effect must
                        // be a valid index into that array.
                        drawSmallText(g, effectNames[equipmentDefs[eq.defIndex].effect], 80, 203, 4);
                        break;
                    case 1:
                        // Slot type 1 compares defense and life against the equipped armor rather
                        // than the weapon.
                        drawSmallText(g, "\u9632\u5fa1", 40, 171, 0);
                        drawImageText(g, getCachedImage(23), String.valueOf(equipmentDefs[eq.defIndex].defense), "0123456789/+", 80, 173, 6, 9, 0, 0, String.valueOf(equipmentDefs[eq.defIndex].defense).length());
                        if (equippedArmor != null)
                            if (equipmentDefs[eq.defIndex].defense > equipmentDefs[equippedArmor.defIndex].defense) {
                                drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            } else if (equipmentDefs[eq.defIndex].defense == equipmentDefs[equippedArmor.defIndex].defense) {
                                drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            } else {
                                drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            }
                        else if (equipmentDefs[eq.defIndex].defense > 0) {
                            drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        } else if (equipmentDefs[eq.defIndex].defense == 0) {
                            drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        } else {
                            drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        }
                        drawSmallText(g, "\u751f\u547d", 40, 187, 0);
                        drawImageText(g, getCachedImage(23), String.valueOf(equipmentDefs[eq.defIndex].life), "0123456789/+", 80, 189, 6, 9, 0, 0, String.valueOf(equipmentDefs[eq.defIndex].life).length());
                        if (equippedArmor != null)
                            if (equipmentDefs[eq.defIndex].life > equipmentDefs[equippedArmor.defIndex].life) {
                                drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            } else if (equipmentDefs[eq.defIndex].life == equipmentDefs[equippedArmor.defIndex].life) {
                                drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            } else {
                                drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            }
                        else if (equipmentDefs[eq.defIndex].life > 0) {
                            drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        } else if (equipmentDefs[eq.defIndex].life == 0) {
                            drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        } else {
                            drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        }
                        drawSmallText(g, "\u6548\u679c", 40, 203, 0);
                        drawSmallText(g, effectNames[equipmentDefs[eq.defIndex].effect], 80, 203, 4);
                        break;
                    default:
                        break;
                }
            } else if (selectedSlot < shopMerge) {
                RecordData record = (RecordData) shopItems.get(selectedSlot);
                g.drawString(record.name, 40, 151, 0);
                switch (record.type) {
                    case 0:
                        drawSmallText(g, "\u56de\u8840", 40, 151 + lineHeight, 0);
                        drawImageText(g, getCachedImage(23), String.valueOf(record.hpRestore), "0123456789/+", 80, 151 + lineHeight + 2, 6, 9, 0, 0, String.valueOf(record.hpRestore).length());
                        break;
                    case 1:
                        drawSmallText(g, "\u6210\u529f\u7387", 40, 151 + lineHeight, 0);
                        String s = null;
                        // configFlags[8] adds a shown bonus of "+20" for 1 or "+40" for 2 to the
                        // success rate, except for kind 7, which shows the bare rate. Any other
                        // flag value draws no rate at all.
                        if (configFlags[8] == 1) {
                            if (record.kind != 7)
                                s = record.successRate + "+" + 20;
                            else
                                s = record.successRate;
                            drawImageText(g, getCachedImage(23), s, "0123456789/+", 40 + 55, 151 + lineHeight + 2, 6, 9, 0, 0, s.length());
                        } else if (configFlags[8] == 2) {
                            if (record.kind != 7)
                                s = record.successRate + "+" + 40;
                            else
                                s = record.successRate;
                            drawImageText(g, getCachedImage(23), s, "0123456789/+", 40 + 55, 151 + lineHeight + 2, 6, 9, 0, 0, s.length());
                        } else if (configFlags[8] == 0) {
                            drawImageText(g, getCachedImage(23), record.successRate, "0123456789/+", 40 + 55, 151 + lineHeight + 2, 6, 9, 0, 0, record.successRate.length());
                        }
                        break;
                    case 2:
                        // Only 50 / lineHeight lines are allowed here because the name takes the
                        // first line of the panel.
                        textScrollers[0].draw(g, record.description, 40, 151 + lineHeight, font, w - 16, 50 / lineHeight);
                        break;
                    case 3:
                        drawSmallText(g, "\u56de\u9b54", 40, 151 + lineHeight, 0);
                        drawImageText(g, getCachedImage(23), String.valueOf(record.mpRestore), "0123456789/+", 80, 151 + lineHeight + 2, 6, 9, 0, 0, String.valueOf(record.mpRestore).length());
                        break;
                    default:
                        break;
                }
            } else if (selectedSlot < shopItems.size) {
                Equipment eq = (Equipment) shopItems.get(selectedSlot);
                // In this branch the description comes from the entry itself. Its stats still come
                // from equipmentDefs.
                textScrollers[0].draw(g, eq.description, 40, 151, font, w - 16, 90 / lineHeight);
                switch (equipmentDefs[eq.defIndex].slotType) {
                    case 0:
                        drawSmallText(g, "\u653b\u51fb", 40, 171, 0);
                        drawImageText(g, getCachedImage(23), String.valueOf(equipmentDefs[eq.defIndex].attack), "0123456789/+", 80, 173, 6, 9, 0, 0, String.valueOf(equipmentDefs[eq.defIndex].attack).length());
                        if (equippedWeapon != null)
                            if (equipmentDefs[eq.defIndex].attack > equipmentDefs[equippedWeapon.defIndex].attack) {
                                drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            } else if (equipmentDefs[eq.defIndex].attack == equipmentDefs[equippedWeapon.defIndex].attack) {
                                drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            } else {
                                drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            }
                        else if (equipmentDefs[eq.defIndex].attack > 0) {
                            drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        } else if (equipmentDefs[eq.defIndex].attack == 0) {
                            drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        } else {
                            drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        }
                        drawSmallText(g, "\u9b54\u529b", 40, 187, 0);
                        drawImageText(g, getCachedImage(23), String.valueOf(equipmentDefs[eq.defIndex].magic), "0123456789/+", 80, 189, 6, 9, 0, 0, String.valueOf(equipmentDefs[eq.defIndex].magic).length());
                        if (equippedWeapon != null)
                            if (equipmentDefs[eq.defIndex].magic > equipmentDefs[equippedWeapon.defIndex].magic) {
                                drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            } else if (equipmentDefs[eq.defIndex].magic == equipmentDefs[equippedWeapon.defIndex].magic) {
                                drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            } else {
                                drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            }
                        else if (equipmentDefs[eq.defIndex].magic > 0) {
                            drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        } else if (equipmentDefs[eq.defIndex].magic == 0) {
                            drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        } else {
                            drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        }
                        drawSmallText(g, "\u6548\u679c", 40, 203, 0);
                        drawSmallText(g, effectNames[equipmentDefs[eq.defIndex].effect], 80, 203, 4);
                        break;
                    case 1:
                        drawSmallText(g, "\u9632\u5fa1", 40, 171, 0);
                        drawImageText(g, getCachedImage(23), String.valueOf(equipmentDefs[eq.defIndex].defense), "0123456789/+", 80, 173, 6, 9, 0, 0, String.valueOf(equipmentDefs[eq.defIndex].defense).length());
                        if (equippedArmor != null)
                            if (equipmentDefs[eq.defIndex].defense > equipmentDefs[equippedArmor.defIndex].defense) {
                                drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            } else if (equipmentDefs[eq.defIndex].defense == equipmentDefs[equippedArmor.defIndex].defense) {
                                drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            } else {
                                drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            }
                        else if (equipmentDefs[eq.defIndex].defense > 0) {
                            drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        } else if (equipmentDefs[eq.defIndex].defense == 0) {
                            drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        } else {
                            drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        }
                        drawSmallText(g, "\u751f\u547d", 40, 187, 0);
                        drawImageText(g, getCachedImage(23), String.valueOf(equipmentDefs[eq.defIndex].life), "0123456789/+", 80, 189, 6, 9, 0, 0, String.valueOf(equipmentDefs[eq.defIndex].life).length());
                        if (equippedArmor != null)
                            if (equipmentDefs[eq.defIndex].life > equipmentDefs[equippedArmor.defIndex].life) {
                                drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            } else if (equipmentDefs[eq.defIndex].life == equipmentDefs[equippedArmor.defIndex].life) {
                                drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            } else {
                                drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            }
                        else if (equipmentDefs[eq.defIndex].life > 0) {
                            drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        } else if (equipmentDefs[eq.defIndex].life == 0) {
                            drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        } else {
                            drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        }
                        drawSmallText(g, "\u6548\u679c", 40, 203, 0);
                        drawSmallText(g, effectNames[equipmentDefs[eq.defIndex].effect], 80, 203, 4);
                        break;
                    default:
                        break;
                }
            }
        }
        // popup menu beside the selected slot
        final int menuX = selectedSlot % 5 * 30 + 9;
        final int menuY = selectedSlot / 5 * 30 + 9 - (row - 2) * 25;
        if (cardMode) {
            if (menuOpen) {
                // Popup box heights follow 10 pixels of padding plus 15 per entry: 25 for one
                // entry, 40 for two, 55 for three.
                drawCornerFramedBox(g, getCachedImage(103), 42 + menuX, 76 + menuY, 40, 55, 10723207, 0);
                g.setColor(14604995);
                // The highlight bar moves 15 pixels per menuCursor step. menuCursor must stay
                // below the number of entries drawn.
                g.fillRect(47 + menuX, 81 + menuY + menuCursor * 15, 30, 15);
                drawSmallText(g, "\u4f7f\u7528", 47 + menuX, 81 + menuY, 13);
                drawSmallText(g, "\u5356\u51fa", 47 + menuX, 81 + menuY + 15, 13);
                drawSmallText(g, "\u53d6\u6d88", 47 + menuX, 81 + menuY + 30, 13);
            }
        } else if (menuOpen) {
            if (selectedSlot < shopMerge) {
                RecordData record = (RecordData) shopItems.get(selectedSlot);
                if (record.type == 0) {
                    // An item with a count of zero can only be bought, so its menu has two entries
                    // instead of three.
                    if (record.count == 0) {
                        drawCornerFramedBox(g, getCachedImage(103), 42 + menuX, 76 + menuY, 40, 40, 10723207, 0);
                        g.setColor(14604995);
                        g.fillRect(47 + menuX, 81 + menuY + menuCursor * 15, 30, 15);
                        drawSmallText(g, "\u4e70\u5165", 47 + menuX, 81 + menuY, 13);
                        drawSmallText(g, "\u53d6\u6d88", 47 + menuX, 81 + menuY + 15, 13);
                    } else if (choosingTarget) {
                        if (findActiveSlot() != null) {
                            drawCornerFramedBox(g, getCachedImage(103), 42 + menuX, 76 + menuY, 55, 40, 10723207, 0);
                            g.setColor(14604995);
                            g.fillRect(47 + menuX, 81 + menuY + targetCursor * 15, 45, 15);
                            drawSmallText(g, "\u674e\u8f9e\u4e91", 47 + menuX, 81 + menuY, 13);
                            drawSmallText(g, "\u961f\u53cb", 47 + menuX, 81 + menuY + 15, 13);
                        } else {
                            drawCornerFramedBox(g, getCachedImage(103), 42 + menuX, 76 + menuY, 55, 25, 10723207, 0);
                            g.setColor(14604995);
                            g.fillRect(47 + menuX, 81 + menuY + targetCursor * 15, 45, 15);
                            drawSmallText(g, "\u674e\u8f9e\u4e91", 47 + menuX, 81 + menuY, 13);
                        }
                    } else {
                        drawCornerFramedBox(g, getCachedImage(103), 42 + menuX, 76 + menuY, 40, 55, 10723207, 0);
                        g.setColor(14604995);
                        g.fillRect(47 + menuX, 81 + menuY + menuCursor * 15, 30, 15);
                        drawSmallText(g, "\u4f7f\u7528", 47 + menuX, 81 + menuY, 13);
                        drawSmallText(g, "\u5356\u51fa", 47 + menuX, 81 + menuY + 15, 13);
                        drawSmallText(g, "\u53d6\u6d88", 47 + menuX, 81 + menuY + 30, 13);
                    }
                } else if (record.type == 1) {
                    // In mode 28 an owned item offers the use entry where other modes offer the
                    // sell entry.
                    if (mode != 28) {
                        drawCornerFramedBox(g, getCachedImage(103), 37 + menuX, 66 + menuY, 40, 40, 10723207, 0);
                        g.setColor(14604995);
                        g.fillRect(42 + menuX, 71 + menuY + menuCursor * 15, 30, 15);
                        if (record.count == 0) {
                            drawSmallText(g, "\u4e70\u5165", 42 + menuX, 71 + menuY, 13);
                        } else {
                            drawSmallText(g, "\u5356\u51fa", 42 + menuX, 71 + menuY, 13);
                        }
                        drawSmallText(g, "\u53d6\u6d88", 42 + menuX, 71 + menuY + 15, 13);
                    } else if (record.count == 0) {
                        drawCornerFramedBox(g, getCachedImage(103), 37 + menuX, 66 + menuY, 40, 40, 10723207, 0);
                        g.setColor(14604995);
                        g.fillRect(42 + menuX, 71 + menuY + menuCursor * 15, 30, 15);
                        drawSmallText(g, "\u4e70\u5165", 42 + menuX, 71 + menuY, 13);
                        drawSmallText(g, "\u53d6\u6d88", 42 + menuX, 71 + menuY + 15, 13);
                    } else {
                        drawCornerFramedBox(g, getCachedImage(103), 37 + menuX, 66 + menuY, 40, 40, 10723207, 0);
                        g.setColor(14604995);
                        g.fillRect(42 + menuX, 71 + menuY + menuCursor * 15, 30, 15);
                        drawSmallText(g, "\u4f7f\u7528", 42 + menuX, 71 + menuY, 13);
                        drawSmallText(g, "\u53d6\u6d88", 42 + menuX, 71 + menuY + 15, 13);
                    }
                } else if (record.type == 2) {
                    // Type 2 items offer buying while paused or when configFlags[1] is 1.
                    // Otherwise the menu has a single cancel entry, and menuCursor must stay 0.
                    if (paused) {
                        drawCornerFramedBox(g, getCachedImage(103), 37 + menuX, 66 + menuY, 40, 40, 10723207, 0);
                        g.setColor(14604995);
                        g.fillRect(42 + menuX, 71 + menuY + menuCursor * 15, 30, 15);
                        drawSmallText(g, "\u4e70\u5165", 42 + menuX, 71 + menuY, 13);
                        drawSmallText(g, "\u53d6\u6d88", 42 + menuX, 71 + menuY + 15, 13);
                    } else if (configFlags[1] == 1) {
                        drawCornerFramedBox(g, getCachedImage(103), 37 + menuX, 66 + menuY, 40, 40, 10723207, 0);
                        g.setColor(14604995);
                        g.fillRect(42 + menuX, 71 + menuY + menuCursor * 15, 30, 15);
                        drawSmallText(g, "\u4e70\u5165", 42 + menuX, 71 + menuY, 13);
                        drawSmallText(g, "\u53d6\u6d88", 42 + menuX, 71 + menuY + 15, 13);
                    } else {
                        drawCornerFramedBox(g, getCachedImage(103), 37 + menuX, 66 + menuY, 40, 25, 10723207, 0);
                        g.setColor(14604995);
                        g.fillRect(42 + menuX, 71 + menuY + menuCursor * 15, 30, 15);
                        drawSmallText(g, "\u53d6\u6d88", 42 + menuX, 71 + menuY, 13);
                    }
                } else if (record.type == 3) {
                    // Type 3 follows the same menu rules as type 0: buy only at count zero, target
                    // choice while choosingTarget, otherwise three entries.
                    if (record.count == 0) {
                        drawCornerFramedBox(g, getCachedImage(103), 37 + menuX, 66 + menuY, 40, 40, 10723207, 0);
                        g.setColor(14604995);
                        g.fillRect(42 + menuX, 71 + menuY + menuCursor * 15, 30, 15);
                        drawSmallText(g, "\u4e70\u5165", 42 + menuX, 71 + menuY, 13);
                        drawSmallText(g, "\u53d6\u6d88", 42 + menuX, 71 + menuY + 15, 13);
                    } else if (choosingTarget) {
                        if (findActiveSlot() != null) {
                            drawCornerFramedBox(g, getCachedImage(103), 42 + menuX, 76 + menuY, 55, 40, 10723207, 0);
                            g.setColor(14604995);
                            g.fillRect(47 + menuX, 81 + menuY + targetCursor * 15, 45, 15);
                            drawSmallText(g, "\u674e\u8f9e\u4e91", 47 + menuX, 81 + menuY, 13);
                            drawSmallText(g, "\u961f\u53cb", 47 + menuX, 81 + menuY + 15, 13);
                        } else {
                            drawCornerFramedBox(g, getCachedImage(103), 42 + menuX, 76 + menuY, 55, 25, 10723207, 0);
                            g.setColor(14604995);
                            g.fillRect(47 + menuX, 81 + menuY + targetCursor * 15, 45, 15);
                            drawSmallText(g, "\u674e\u8f9e\u4e91", 47 + menuX, 81 + menuY, 13);
                        }
                    } else {
                        drawCornerFramedBox(g, getCachedImage(103), 37 + menuX, 66 + menuY, 40, 55, 10723207, 0);
                        g.setColor(14604995);
                        g.fillRect(42 + menuX, 71 + menuY + menuCursor * 15, 30, 15);
                        drawSmallText(g, "\u4f7f\u7528", 42 + menuX, 71 + menuY, 13);
                        drawSmallText(g, "\u5356\u51fa", 42 + menuX, 71 + menuY + 15, 13);
                        drawSmallText(g, "\u53d6\u6d88", 42 + menuX, 71 + menuY + 30, 13);
                    }
                }
            } else if (selectedSlot < shopItems.size) {
                shopItems.get(selectedSlot);
                drawCornerFramedBox(g, getCachedImage(103), 37 + menuX, 66 + menuY, 40, 55, 10723207, 0);
                g.setColor(14604995);
                g.fillRect(42 + menuX, 71 + menuY + menuCursor * 15, 30, 15);
                drawSmallText(g, "\u4f7f\u7528", 42 + menuX, 71 + menuY, 13);
                drawSmallText(g, "\u5356\u51fa", 42 + menuX, 71 + menuY + 15, 13);
                drawSmallText(g, "\u53d6\u6d88", 42 + menuX, 71 + menuY + 30, 13);
            }
        }
        if (messageShown) {
            // The message box is one line taller than its text, plus 10 pixels, and centered on y
            // 160. Two lines at lineHeight 16 give a height of 58 and a top at 131.
            int boxHeight = lineHeight * (messageLines.length + 1) + 10;
            int boxY = 160 - boxHeight / 2;
            drawCornerFramedBox(g, null, 0, boxY, 240, boxHeight, 15393994, 16711552);
            for (int i = 0; i < messageLines.length; i++) {
                // Shifts bind looser than subtraction, so this is (240 - width) / 2, which centers
                // each line.
                int sx = 240 - font.stringWidth(messageLines[i]) >> 1;
                drawOutlinedString(g, messageLines[i], sx, boxY + 5 + i * lineHeight);
            }
            // The arrows are drawn at the box's bottom corners, so they follow its computed
            // height.
            drawArrowLeft(g, 2, boxY + boxHeight - 3);
            drawArrowRight(g, 240, boxY + boxHeight - 2);
        }
    }
}
