package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int lineHeight;
    public static Main game;
    public boolean dirty2;
    public static ItemBag bulletList;
    public static TextScroller[] choices;
    public static byte avatarId;
    public static byte itemCursor;
    public static byte screenState;

    // Draws the party panel: the four party slots, the selected member's level,
    // experience and skill bonus, and (outside screen state 28) the portrait.
    public final void drawTeamPanel(Graphics graphics, int width) {
        Object object;
        Hero hero;

        drawFramedRect(graphics, 32, 56, 176, 208, 15191170, 0);

        for (int index = 0; index < 4; index++) {
            graphics.drawImage(getCachedImage(159), 57 + (index * 35), 171, 0);
            // Slots beyond the number of party members keep only the empty frame; at most four
            // members are shown even if the bag holds more.
            if (index < bulletList.count) {
                hero = (Hero) bulletList.getItem(index);
                graphics.drawImage(getCachedImage(GameConstants.idRange5[hero.imageIndex]), 57 + (index * 35) + 1, 172, 0);
                if (hero.equipped) {
                    // Image 163 is overlaid, offset into the slot, only on members whose equipped
                    // flag is set.
                    graphics.drawImage(getCachedImage(163), 57 + (index * 35) + 10, 180, 0);
                }
            }
        }

        // Screen state 28 uses a layout without the portrait box, with the text columns 50 pixels
        // further left.
        if (screenState == 28) {
            drawCursor(graphics, 57, 171, itemCursor, 35, 25);

            graphics.setColor(10723207);
            graphics.fillRect(40, 196, -16 + width, 30);
            graphics.fillRect(40, 231, -16 + width, lineHeight);

            if (!bulletList.isEmpty()) {
                // The cursor can point at an empty slot; in that case the detail area is cleared
                // but nothing else is drawn.
                if (itemCursor < bulletList.count) {
                    hero = (Hero) bulletList.getItem(itemCursor);
                    // lineHeight / lineHeight is always 1 for a nonzero lineHeight, so the
                    // scroller is given one line. A zero lineHeight throws before anything is
                    // drawn.
                    choices[1].draw(graphics, "按确认键更换法宝。", 40, 231, font, -16 + width, lineHeight / lineHeight);
                    drawSmallText(graphics, "等级", 87, 101, 13);
                    drawCornerFramedBox(graphics, null, 82, 146, 65, 6, 10723207, -1);
                    drawSmallText(graphics, "经验", 87, 121, 13);
                    graphics.setColor(16773120);
                    // Bar width scales the 65-pixel track by exp/expNeeded, multiplied before
                    // dividing so integer division keeps precision, e.g. exp 30 of 120 gives
                    // 65*30/120 = 16 pixels. A zero expNeeded throws ArithmeticException, and exp
                    // above expNeeded draws past the track.
                    graphics.fillRect(82, 146, 65 * hero.exp / hero.expNeeded, 6);

                    // The digit string maps characters to glyph cells 6 pixels wide and 9 high in
                    // image 23, so only digits, '/' and '+' can be drawn this way.
                    drawImageText(graphics, getCachedImage(23), String.valueOf(hero.level), "0123456789/+", 117, 102, 6, 9, 0, 0, String.valueOf(hero.level).length());
                    object = getCachedImage(23);
                    StringBuffer stringbuffer = new StringBuffer(String.valueOf(String.valueOf(hero.exp)));
                    // The length argument rebuilds the same "exp/expNeeded" string, so it always
                    // equals the length of the text drawn; both must stay in step if the format
                    // changes.
                    drawImageText(graphics, (Image) object, stringbuffer.append("/").append(String.valueOf(hero.expNeeded)).toString(), "0123456789/+", 95, 141, 6, 9, 0, 0, new StringBuffer(String.valueOf(String.valueOf(hero.exp))).append("/").append(String.valueOf(hero.expNeeded)).toString().length());

                    // Skill types 7-10 and 19-22 are paired one to one; any other value leaves the
                    // skill line blank and keeps the stored bonus unchanged.
                    switch (hero.skillType) {
                        case 7: // '\007'
                        case 19: // '\023'
                            // The bonus is written back into the hero every time the panel is
                            // drawn, so these fields follow the current level once the panel has
                            // been shown. For example, level 5 gives 20% here and 10 for heal or
                            // defense.
                            hero.damageBonus = hero.level * 4;
                            choices[0].draw(graphics, new StringBuffer(String.valueOf(hero.skillName)).append(hero.damageBonus).append("%").toString(), 40, 196, font, -16 + width, lineHeight / lineHeight);
                            break;
                        case 8: // '\b'
                        case 20: // '\024'
                            hero.healBonus = hero.level * 2;
                            choices[0].draw(graphics, new StringBuffer(String.valueOf(hero.skillName)).append(hero.healBonus).toString(), 40, 196, font, -16 + width, lineHeight / lineHeight);
                            break;
                        case 9: // '\t'
                        case 21: // '\025'
                            hero.defenseBonus = hero.level * 2;
                            choices[0].draw(graphics, new StringBuffer(String.valueOf(hero.skillName)).append(hero.defenseBonus).append("%").toString(), 40, 196, font, -16 + width, lineHeight / lineHeight);
                            break;
                        case 10: // '\n'
                        case 22: // '\026'
                            hero.speedBonus = hero.level * 4;
                            choices[0].draw(graphics, new StringBuffer(String.valueOf(hero.skillName)).append(hero.speedBonus).append("%").toString(), 40, 196, font, -16 + width, lineHeight / lineHeight);
                            break;
                    }

                    graphics.setColor(10723207);
                    graphics.fillRect(82, 71, 65, 23);
                    // In state 28 the item name is chosen by elementType and only 19-22 are
                    // matched. The other layout chooses it by skillType 7-10, so a hero whose type
                    // falls outside the matched set shows no name here.
                    switch (hero.elementType) {
                        case 19: // '\023'
                            drawLargeText(graphics, "真火衣", 87, 74, 13);
                            break;
                        case 20: // '\024'
                            drawLargeText(graphics, "四海瓶", 87, 74, 13);
                            break;
                        case 21: // '\025'
                            drawLargeText(graphics, "缚妖索", 87, 74, 13);
                            break;
                        case 22: // '\026'
                            drawLargeText(graphics, "神砂", 87, 74, 13);
                            break;
                    }
                }
            } else {
                // With an empty party, the name field shows this fixed name instead of an item
                // name.
                drawLargeText(graphics, "李辞云", 87, 74, 13);
            }
        } else {
            drawCornerFramedBox(graphics, getCachedImage(103), 40, 71, 90, 90, 10723207, 0);
            drawCursor(graphics, 57, 171, itemCursor, 35, 25);

            graphics.setColor(10723207);
            graphics.fillRect(40, 196, -16 + width, 30);
            graphics.fillRect(40, 231, -16 + width, lineHeight);

            if (!bulletList.isEmpty()) {
                if (itemCursor < bulletList.count) {
                    hero = (Hero) bulletList.getItem(itemCursor);
                    choices[1].draw(graphics, "按确认键更换法宝。", 40, 231, font, -16 + width, lineHeight / lineHeight);
                    drawSmallText(graphics, "等级", 137, 101, 13);
                    drawCornerFramedBox(graphics, null, 132, 146, 65, 6, 10723207, -1);
                    graphics.setColor(16773120);
                    drawSmallText(graphics, "经验", 137, 121, 13);
                    graphics.setColor(16773120);
                    // Same 65-pixel experience bar as the state-28 layout, shifted 50 pixels right
                    // to leave room for the portrait box at x 40.
                    graphics.fillRect(132, 146, 65 * hero.exp / hero.expNeeded, 6);

                    drawImageText(graphics, getCachedImage(23), String.valueOf(hero.level), "0123456789/+", 167, 102, 6, 9, 0, 0, String.valueOf(hero.level).length());
                    object = getCachedImage(23);
                    StringBuffer stringbuffer = new StringBuffer(String.valueOf(String.valueOf(hero.exp)));
                    drawImageText(graphics, (Image) object, stringbuffer.append("/").append(String.valueOf(hero.expNeeded)).toString(), "0123456789/+", 145, 141, 6, 9, 0, 0, new StringBuffer(String.valueOf(String.valueOf(hero.exp))).append("/").append(String.valueOf(hero.expNeeded)).toString().length());

                    switch (hero.skillType) {
                        case 7: // '\007'
                        case 19: // '\023'
                            hero.damageBonus = hero.level * 4;
                            choices[0].draw(graphics, new StringBuffer(String.valueOf(hero.skillName)).append(hero.damageBonus).append("%").toString(), 40, 196, font, -16 + width, lineHeight / lineHeight);
                            break;
                        case 8: // '\b'
                        case 20: // '\024'
                            hero.healBonus = hero.level * 2;
                            choices[0].draw(graphics, new StringBuffer(String.valueOf(hero.skillName)).append(hero.healBonus).toString(), 40, 196, font, -16 + width, lineHeight / lineHeight);
                            break;
                        case 9: // '\t'
                        case 21: // '\025'
                            hero.defenseBonus = hero.level * 2;
                            choices[0].draw(graphics, new StringBuffer(String.valueOf(hero.skillName)).append(hero.defenseBonus).append("%").toString(), 40, 196, font, -16 + width, lineHeight / lineHeight);
                            break;
                        case 10: // '\n'
                        case 22: // '\026'
                            hero.speedBonus = hero.level * 4;
                            choices[0].draw(graphics, new StringBuffer(String.valueOf(hero.skillName)).append(hero.speedBonus).append("%").toString(), 40, 196, font, -16 + width, lineHeight / lineHeight);
                            break;
                    }

                    graphics.setColor(10723207);
                    graphics.fillRect(132, 71, 65, 23);
                    switch (hero.skillType) {
                        case 7: // '\007'
                            drawLargeText(graphics, "真火衣", 137, 74, 13);
                            break;
                        case 8: // '\b'
                            drawLargeText(graphics, "四海瓶", 137, 74, 13);
                            break;
                        case 9: // '\t'
                            drawLargeText(graphics, "缚妖索", 137, 74, 13);
                            break;
                        case 10: // '\n'
                            drawLargeText(graphics, "神砂", 137, 74, 13);
                            break;
                    }
                }
            } else {
                drawLargeText(graphics, "李辞云", 137, 74, 13);
            }
            // The portrait is looked up by avatarId and drawn on every pass outside state 28; the
            // cast assumes that actor is a Portrait.
            object = findActorByType(avatarId);
            ((Portrait) object).draw(graphics, 87, 141, 7, false, false, false);
        }

        // The two side frames from image 166 are drawn last so they sit over the slot row in both
        // layouts.
        drawFrame(graphics, 0, getCachedImage(166), 42, 176, 0, 0, 5, 7);
        drawFrame(graphics, 0, getCachedImage(166), 187, 176, 2, 0, 5, 7);
    }
}
