package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/////////////////////////////////////////////////
//游戏画布类
/////////////////////////////////////////////////
public final class GameCanvas extends Canvas implements Runnable, Constants{
    //字体;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int screenWidth;
    //行高;
    public static final int lineHeight;
    public static boolean paused;
    public static Actor currentLevel;
    //游戏;
    public static Main game;
    public static int currentMenu;
    public static int menuIndex;
    public static boolean dialogOpen2;
    public static boolean isDirty;
    public boolean dirty2;
    public static boolean isLoaded;
    public static PlayerData player;
    //装备列表;
    public static ItemBag deckList;
    public static ItemBag bulletList;
    public static int gold;
    public static TextBox[] choices;
    public static int auxValue;
    public static Actor auxActor;
    public static String currentMessage;
    public static byte avatarId;
    //当前显示的列表;
    public static ItemBag activeBag;
    //所选装备栏,0或1;
    public byte equipSide;
    //装备栏1中的装备;
    public static Equipment bestDefense;
    //装备栏0中的装备;
    public static Equipment armorSlot;
    //确认框的文字行;
    public static String[] messageLines;
    public int dialogIndex;
    //是否在装备列表中;
    public boolean cardMode;
    static public byte itemCursor;
    public static byte colorIndex;
    //是否打开了子菜单;
    public static boolean inSubMenu;
    //是否进行道具购买;
    public static boolean buyMode;
    //是否在等待卖出确认;
    public static boolean confirmPending;
    //是否在选择使用道具的角色;
    public static boolean hasTeammate;
    public static byte musicTrack;
    //购买个数;
    public byte quantity;
    public byte activeSide;
    public boolean bothReady;
    public boolean ceremonyDone;
    public Hero firstHero;
    public static Actor firstHeroSprite;
    public static Actor reserveList;
    public Hero cursorHero;
    public static Actor popupSprite;
    //子菜单游标;
    public byte menuCursor;
    public static byte screenState;
    public static final int dialogHeight;
    public static final int dialogY;
    public static final int dialogTextY2;
    public static boolean hideCounts;
    //列表中道具的个数,其后为装备;
    public static int itemCount;
    public static Equipment[] cards;
    public static ItemStore actorList;
    public static int[] flags3;

    private void drawWedding(Graphics g, int w) {
        //背景;
        drawFramedRect(g, 32, 56, 176, 208, 0xe7cc82, 0x000000);
        drawCornerFramedBox(g, GameCanvas.getCachedImage(103), 40, 91, 70, 70, 0xa39f87, 0x000000);
        drawCornerFramedBox(g, GameCanvas.getCachedImage(103), 128, 91, 70, 70, 0xa39f87, 0x000000);
        //等级;
        drawSmallText(g, "等级", 42, 166, 13);
        drawSmallText(g, "等级", 152, 166, 13);
        drawFrame(g, 0, GameCanvas.getCachedImage(166), 57, 191, 0, 0, 5, 7);
        drawFrame(g, 0, GameCanvas.getCachedImage(166), 175, 191, 2, 0, 5, 7);
        g.drawImage(GameCanvas.getCachedImage(159), 67, 186, 0);//左边;
        g.drawImage(GameCanvas.getCachedImage(159), 152, 186, 0);
        // When both heroes are chosen and confirmed, the confirm button is highlighted instead of
        // drawing the side cursor.
        if(firstHero != null && cursorHero != null && bothReady) {
            g.setColor(0xfff000);
            g.fillRect(100, 210, 39, 18);
        } else {
            // activeSide picks which of the two 85-pixel-apart slots the cursor frames.
            drawCursor(g, 67, 186, activeSide, 85, 25);
        }
        g.drawImage(GameCanvas.getCachedImage(162), 95, 161, 0);
        g.setColor(0xff0000);
        g.fillRect(101, 211, 37, 16);
        g.drawImage(GameCanvas.getCachedImage(167), 101, 211, 0);
        //信息框;
        g.setColor(0xa39f87);
        g.fillRect(40, 233, w - 16, lineHeight);
        g.setClip(40, 233, w - 16, lineHeight);
        // lineHeight / lineHeight is always 1 when lineHeight is non-zero, so the hint text is
        // limited to one line. The clip set above keeps it inside the info box.
        choices[0].drawText(g, "左右键选择队友,选择结婚生宝宝。", 42, 233, font, w - 16, lineHeight / lineHeight);
        // The clip is reset to the full 240x320 screen so that later drawing is not cut to the
        // info box.
        g.setClip(0, 0, 240, 320);
        if(firstHero != null) {
            //名字;
            drawLargeText(g, firstHero.name, 60, 71, 0);
            // typeIndex indexes Constants.idRange1, so it must stay within that table's length.
            g.drawImage(getCachedImage(Constants.idRange1[firstHero.typeIndex]), 68, 187, 0);
            firstHeroSprite.draw(g, 72, 142, true, false, false);
            //等级;
            drawImageText(g, getCachedImage(23), String.valueOf(firstHero.level), "0123456789/+", 77, 168, 6, 9, 0, 0, String.valueOf(firstHero.level).length());
        }
        if(cursorHero != null) {
            //名字;
            drawLargeText(g, cursorHero.name, 142, 71, 0);
            g.drawImage(getCachedImage(Constants.idRange1[cursorHero.typeIndex]), 153, 187, 0);
            reserveList.draw(g, 168, 142, false, false, false);
            //等级;
            drawImageText(g, getCachedImage(23), String.valueOf(cursorHero.level), "0123456789/+", 187, 168, 6, 9, 0, 0, String.valueOf(cursorHero.level).length());

        }
        // The popup animation is drawn and advanced once per paint. When it reports finished, the
        // wedding result is applied exactly once, because the sprite is cleared at the end of this
        // block.
        if(popupSprite != null) {
            popupSprite.draw(g, popupSprite.x, popupSprite.y, false, false, false);
            popupSprite.update();
            if(popupSprite.finished) {
                //完成结婚;
                try {
                    addRecruitToRoster();
                } catch(Exception e) {
                    e.printStackTrace();
                    logMessage("结婚异常");
                }
                // The images are released before the reference is dropped, while the resource id
                // is still readable from the sprite.
                unloadAnimImages(popupSprite.resourceId);
                saveGame();
                popupSprite = null;
            }
        }
        //显示婚礼费用;
        if(ceremonyDone) {
            // Fee base is the two heroes' average level, divided by 5, plus one. Levels 12 and 18
            // give 30 / 2 = 15, then 15 / 5 = 3, plus 1 = 4. Integer division drops remainders at
            // each step.
            int base = (firstHero.level + cursorHero.level) / 2 / 5 + 1;
            int extra = 0;
            int lv;
            // The fee tier comes from the higher of the two tiers, plus one. The equal-tier branch
            // gives the same result as the cursor-hero branch.
            if(firstHero.tier == cursorHero.tier) {
                lv = cursorHero.tier + 1;
            } else if(firstHero.tier < cursorHero.tier) {
                lv = cursorHero.tier + 1;
            } else {
                lv = firstHero.tier + 1;
            }
            // The fee doubles once for each tier step above 2. lv 1 or 2 gives 2, lv 3 gives 4,
            // and lv 4 gives 8. It never drops below 2.
            int fee = 2;
            for(int i = lv - 1; i > 1; i--) {
                fee *= 2;
            }
            // dialogIndex holds the wedding fee (multiplier times base), so it is reused as the
            // cost shown here. Tier 1 with base 4 gives 2 * 4 = 8.
            dialogIndex = fee * base;
            drawCornerFramedBox(g, null, 0, dialogY, 240, dialogHeight, 0xeae4ca, 0xfeff80);
            // Only the label's width is used for centring, so the number after it pushes the text
            // right of centre.
            drawOutlinedString(g, new StringBuffer().append("需要婚礼费:").append(dialogIndex).toString(), (240 - font.stringWidth("需要婚礼费:")) / 2, dialogTextY2);
        }
    }
    /**
     * Draws a panel of height h: a top frame strip at y, a fill inset by 3 and 6 pixels, and a
     * bottom strip at y + h.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        drawFrame(g, 0, GameCanvas.getCachedImage(165), x, y, 0, 0, 9, 6);
        g.setColor(0xa39f87);
        g.fillRect(x + 3, y + 6, w, h);
        drawFrame(g, 0, GameCanvas.getCachedImage(165), x, y + h, 3, 0, 9, 6);
    }
    /**
     * Key handling for the equipment overview. Left and right both just toggle between slot 0 and
     * slot 1. Confirm opens the list of unequipped items for the chosen slot.
     */
    private void handleEquipKeys() {
        if(isKeyPressed(64)) {
            //回退;
            cardMode = false;
            startScene((byte)15, 2);
        } else if(isKeyPressed(513)) {
            if(equipSide == 1) {
                equipSide = 0;
            } else {
                equipSide = 1;
            }
        } else if(isKeyPressed(1026)) {
            if(equipSide == 0) {
                equipSide = 1;
            } else {
                equipSide = 0;
            }
        } else if(isKeyPressed(176)) {
            // The list is rebuilt from deckList on each confirm, keeping only unequipped items
            // whose slot matches equipSide.
            activeBag.clear();
            //所选装备栏中未装备的装备，加入列表;
            for(int i = 0; i < deckList.size; i++) {
                Equipment equip;
                if((equip = (Equipment)deckList.get(i)).slot == equipSide && !equip.equipped) {
                    activeBag.add(equip);
                }
            }
            // With nothing to show, the screen stays in overview mode and no list is opened.
            if(activeBag.isEmpty()) {
                showMessage("无可用装备。");
                return;
            }
            // The list cursor starts at the first cell each time the list is opened.
            colorIndex = 0;
            cardMode = true;
            screenState = 19;
            return;
        }
    }

    /**
     * Key handling for the four bullet tabs. The cursor wraps across 0..3 in both directions.
     */
    public final void handleTabKeys() {
        if(isKeyPressed(64)) {
            //回退;
            startScene((byte)15, 2);
        } else if(isKeyPressed(513)) {
            itemCursor--;
            if(itemCursor < 0) {
                itemCursor = 3;
            }
        } else if(isKeyPressed(1026)) {
            itemCursor = (byte)((itemCursor + 1) % 4);
        } else if(isKeyPressed(176)) {
            // Tabs past the number of owned bullets are ignored on confirm.
            if(itemCursor < bulletList.size) {
                Bullet bullet = (Bullet)bulletList.get(itemCursor);
                // Choosing a different kind makes it the only selected bullet. Choosing the
                // current kind again deselects it and sets avatarId to 4.
                if(avatarId != (byte)bullet.kind) {
                    avatarId = (byte)bullet.kind;
                    //其他;
                    for(int i = 0; i < bulletList.size; i++) {
                        Bullet other;
                        if((other = (Bullet)bulletList.get(i)).selected) {
                            other.selected = false;
                        }
                    }
                    //当前;
                    bullet.selected = true;
                } else {
                    avatarId = 4;
                    bullet.selected = false;
                }
                // Actors are only reset and refreshed outside state 28, and only when the chosen
                // id differs from the current level's resource id.
                if(screenState == 28 || avatarId == currentLevel.resourceId) {
                    return;
                }
                Actor.resetState();
                updateActors();
            }
        }
    }
    /**
     * Key handling for the item/equipment list and its sub-menu. The list is a grid of 5 columns
     * by 4 rows, so colorIndex runs 0..19. Back closes the innermost open layer first, in this
     * order: sell confirmation, buy quantity, the hideCounts screen, the sub-menu or target pick,
     * equipment mode, then the whole screen.
     */
    public final void handleMenuKeys2() {
        if(isKeyPressed(64)) {
            if(confirmPending) {
                menuCursor = 0;
                inSubMenu = false;
                confirmPending = false;
            } else if(buyMode) {
                //退出购买;
                quantity = 1;
                buyMode = false;
            } else if(hideCounts) {
                hideCounts = false;
                finishStage();
            } else if(inSubMenu) {
                // Leaving target selection also resets the target to 0 (the player), so the next
                // use starts from the player.
                if(hasTeammate) {
                    hasTeammate = false;
                    menuCursor = 0;
                    inSubMenu = false;
                    musicTrack = 0;
                } else {
                    menuCursor = 0;
                    inSubMenu = false;
                }
            } else if(cardMode) {
                // In equipment mode, back returns to the slot overview (state 16) rather than
                // leaving the screen.
                menuCursor = 0;
                screenState = 16;
                return;
            } else {
                menuCursor = 0;
                startScene((byte)15, 2);
                return;
            }
        } else if(isKeyPressed(513)) {
            // In buy mode, left and right change the quantity within 1..9, wrapping around.
            // Equipment, which is at index itemCount or later, is always bought one at a time.
            if(buyMode) {
                if(colorIndex < itemCount) {
                    quantity--;
                    if(quantity < 1) {
                        quantity = 9;
                    }
                } else {
                    quantity = 1;
                }
            } else {
                if(!inSubMenu) {
                    // Left wraps within the current row. row is computed from the old index (new +
                    // 1). For example, 5 goes to 4, row 1, and 4 < 5, so it becomes 9. Index 0
                    // goes to -1, row 0, and becomes 4.
                    colorIndex--;
                    int row = (colorIndex + 1) / 5;
                    {
                        if(colorIndex < row * 5) {
                            colorIndex += 5;
                        }
                    }
                }
            }
        } else if(isKeyPressed(1026)) {
            if(buyMode) {
                if(colorIndex < itemCount) {
                    // Right in buy mode gives 9 + 1 = 10 % 10 = 0, which is bumped to 1, so the
                    // range stays 1..9.
                    quantity = (byte)((quantity + 1) % 10);
                    if(quantity == 0) {
                        quantity = 1;
                    }
                } else {
                    quantity = 1;
                }
            } else {
                if(!inSubMenu) {
                    // Right wraps within the row: (index + 1) % 5 plus the row start. For example,
                    // 9 gives 0 + 5 = 5.
                    colorIndex = (byte)((colorIndex + 1) % 5 + (colorIndex / 5) * 5);
                }
            }
        } else if(isKeyPressed(260)) {
            // Up and down do nothing while choosing a buy quantity.
            if(buyMode) {
                return;
            }
            // Inside a sub-menu, up moves the option cursor. Its range depends on what the option
            // list holds: 3 entries for equipment, 2 for unowned items, and 3 for owned items of
            // category 0 or 3.
            if(inSubMenu) {
                if(cardMode) {
                    menuCursor--;
                    if(menuCursor < 0) {
                        menuCursor = 2;
                    }
                } else {
                    if(colorIndex < itemCount) {
                        RecordData item;
                        item = (RecordData)activeBag.get(colorIndex);
                        // While a target is being picked, up toggles between the player (0) and
                        // the teammate (1). This only happens when findActiveSlot returns a
                        // teammate.
                        if(hasTeammate) {
                            if(findActiveSlot() != null) {
                                musicTrack--;
                                if(musicTrack < 0) {
                                    musicTrack = 1;
                                }
                            }
                        } else {
                            if(item.category == 0) {
                                if(item.count == 0) {
                                    menuCursor--;
                                    if(menuCursor < 0) {
                                        menuCursor = 1;
                                    }
                                } else {
                                    menuCursor--;
                                    if(menuCursor < 0) {
                                        menuCursor = 2;
                                    }
                                }
                            } else if(item.category == 1) {
                                if(screenState == 28) {
                                    menuCursor--;
                                    if(menuCursor < 0) {
                                        menuCursor = 1;
                                    }
                                } else {
                                    menuCursor--;
                                    if(menuCursor < 0) {
                                        menuCursor = 1;
                                    }
                                }
                            } else if(item.category == 2) {
                                if(paused) {
                                    menuCursor--;
                                    if(menuCursor < 0) {
                                        menuCursor = 1;
                                    }
                                } else {
                                    // For category 2 outside paused, the cursor only moves when
                                    // flags3[1] is 1. Otherwise it stays on the single option.
                                    if(flags3[1] == 1) {
                                        menuCursor--;
                                        if(menuCursor < 0) {
                                            menuCursor = 1;
                                        }
                                    }
                                }
                            } else if(item.category == 3) {
                                if(item.count == 0) {
                                    menuCursor--;
                                    if(menuCursor < 0) {
                                        menuCursor = 1;
                                    }
                                } else {
                                    menuCursor--;
                                    if(menuCursor < 0) {
                                        menuCursor = 2;
                                    }
                                }
                            }
                        }
                    } else {
                        menuCursor--;
                        if(menuCursor < 0) {
                            menuCursor = 2;
                        }
                    }
                }
            } else {
                // Up wraps over the 4 rows: index 2 goes to -3, which becomes 17.
                colorIndex -= 5;
                if(colorIndex < 0) {
                    colorIndex += 4 * 5;
                }
            }
        } else if(isKeyPressed(2056)) {
            if(buyMode) {
                return;
            }
            if(inSubMenu) {
                if(cardMode) {
                    menuCursor = (byte)((menuCursor + 1) % 3);
                } else {
                    if(colorIndex < itemCount) {
                        RecordData item;
                        item = (RecordData)activeBag.get(colorIndex);
                        if(hasTeammate) {
                            if(findActiveSlot() != null) {
                                musicTrack = (byte)((musicTrack + 1) % 2);
                            }
                        } else {
                            if(item.category == 0) {
                                if(item.count == 0) {
                                    menuCursor = (byte)((menuCursor + 1) % 2);
                                } else {
                                    menuCursor = (byte)((menuCursor + 1) % 3);
                                }
                            } else if(item.category == 1) {
                                if(screenState == 28) {
                                    menuCursor = (byte)((menuCursor + 1) % 2);
                                } else {
                                    menuCursor = (byte)((menuCursor + 1) % 2);
                                }
                            } else if(item.category == 2) {
                                if(paused) {
                                    menuCursor = (byte)((menuCursor + 1) % 2);
                                } else {
                                    if(flags3[1] == 1) {
                                        menuCursor = (byte)((menuCursor + 1) % 2);
                                    }
                                }
                            } else if(item.category == 3) {
                                if(item.count == 0) {
                                    menuCursor = (byte)((menuCursor + 1) % 2);
                                } else {
                                    menuCursor = (byte)((menuCursor + 1) % 3);
                                }
                            }
                        }
                    } else {
                        menuCursor = (byte)((menuCursor + 1) % 3);
                    }
                }
            } else {
                // Down wraps over the 4 rows: index 17 goes to 22, which becomes 2.
                colorIndex += 5;
                if(colorIndex >= 4 * 5) {
                    colorIndex -= 4 * 5;
                }
            }
        } else if(isKeyPressed(176)) {
            // In equipment mode, confirm first opens the sub-menu for a filled cell. A second
            // confirm runs the chosen option: 0 install, 1 sell, 2 back.
            if(cardMode) {
                if(!inSubMenu) {
                    if(colorIndex < activeBag.size) {
                        inSubMenu = true;
                        menuCursor = 0;
                    }
                } else {
                    switch(menuCursor) {
                        case 0:
                            // 安装;
                            if(equipSide == 1) {
                                // Install order matters. The old item in this slot is marked
                                // unequipped and appended to the list first. Stats are then
                                // updated with both the new and old item before the slot is
                                // replaced. Only after that is the chosen entry removed. Appending
                                // at the end keeps colorIndex pointing at the chosen item.
                                if(colorIndex < activeBag.size) {
                                    for(int i = 0; i < deckList.size; i++) {
                                        Equipment other = (Equipment)deckList.get(i);
                                        // Items are matched by id, not by reference, so every
                                        // deckList entry sharing the id changes its equipped flag.
                                        if(bestDefense != null && bestDefense.id == other.id) {
                                            other.equipped = false;
                                            activeBag.add(other);
                                        }
                                    }
                                    updateUnitStats((Equipment)activeBag.get(colorIndex), bestDefense);
                                    bestDefense = (Equipment)activeBag.get(colorIndex);
                                    for(int i = 0; i < deckList.size; i++) {
                                        Equipment other = (Equipment)deckList.get(i);
                                        if(bestDefense.id == other.id) {
                                            other.equipped = true;
                                        }
                                    }
                                    activeBag.removeAt(colorIndex);
                                }
                            } else if(equipSide == 0) {
                                if(colorIndex < activeBag.size) {
                                    for(int i = 0; i < deckList.size; i++) {
                                        Equipment other = (Equipment)deckList.get(i);
                                        if(armorSlot != null && armorSlot.id == other.id) {
                                            other.equipped = false;
                                            activeBag.add(other);
                                        }
                                    }
                                    updateUnitStats((Equipment)activeBag.get(colorIndex), armorSlot);
                                    armorSlot = (Equipment)activeBag.get(colorIndex);
                                    for(int i = 0; i < deckList.size; i++) {
                                        Equipment other = (Equipment)deckList.get(i);
                                        if(armorSlot.id == other.id) {
                                            other.equipped = true;
                                        }
                                    }
                                    activeBag.removeAt(colorIndex);
                                }
                            }
                            break;
                        case 1:// 出售
                            // Selling takes two confirms. The first builds the prompt with the
                            // card's price ('^' splits lines). The second pays that price and
                            // removes the item from both deckList and the visible list.
                            if(!confirmPending) {
                                confirmPending = true;
                                messageLines = wrapText(new StringBuffer().append("确认卖出？^卖出价：").append(cards[((Equipment)activeBag.get(colorIndex)).typeId].price).toString(), font, 230, '^');
                            } else {
                                addMoney(cards[((Equipment)activeBag.get(colorIndex)).typeId].price, false);
                                for(int i = 0; i < deckList.size; i++) {
                                    // Removing while iterating forward skips the entry that moves
                                    // into slot i. This only matters when two entries share the
                                    // same id.
                                    if(((Equipment)deckList.get(i)).id == ((Equipment)activeBag.get(colorIndex)).id) {
                                        deckList.removeAt(i);
                                    }
                                }
                                activeBag.removeAt(colorIndex);
                                confirmPending = false;
                            }
                            break;
                        case 2:// 返回
                            menuCursor = 0;
                            inSubMenu = false;
                            break;
                    }
                    // Any action closes the sub-menu, except while a sell confirmation is waiting
                    // for its second press.
                    if(!confirmPending) {
                        inSubMenu = false;
                    }
                }
            } else {
                // Buying costs five times the listed price per unit. Selling pays the listed price
                // once. For example, price 10 and quantity 3 costs 150 and sells back at 10 each.
                if(buyMode) {
                    if(colorIndex < itemCount) {
                        RecordData item;
                        item = (RecordData)activeBag.get(colorIndex);
                        if(gold >= quantity * item.price * 5) {
                            // Item stacks are capped at 999. The purchase is refused whole if the
                            // new total would pass it; it is not clamped.
                            if(actorList.findById(item.id).count + quantity > 999) {
                                showMessage("已超出最大持有个数999,无法购买。");
                            } else {
                                addItemStack(item.id, false, quantity);
                                addMoney(-(quantity * item.price * 5), false);
                            }
                        } else {
                            showMessage("金钱不足");
                        }
                    } else {
                        if(colorIndex < activeBag.size) {
                            Equipment equip = (Equipment)activeBag.get(colorIndex);
                            if(gold >= quantity * equip.price * 5) {
                                //已装备的不占背包位置;
                                int equippedCount = 0;
                                if(bestDefense != null) {
                                    equippedCount++;
                                }
                                if(armorSlot != null) {
                                    equippedCount++;
                                }
                                if(actorList.size + deckList.size - equippedCount < 20) {
                                    // Equipment is bought as a single piece even though the cost
                                    // uses quantity. quantity is 1 here because it is forced to 1
                                    // for equipment.
                                    addItem(equip.typeId, true);
                                    addMoney(-(quantity * equip.price * 5), false);
                                } else {
                                    showMessage("已超出背包最大容量,无法购买。");
                                }
                            } else {
                                showMessage("金钱不足");
                            }
                        }
                    }
                    // Buy mode ends after one confirm whether or not the purchase went through.
                    buyMode = false;
                } else {
                    // On the hideCounts screen, confirm goes straight into quantity choice without
                    // opening a sub-menu.
                    if(hideCounts) {
                        quantity = 1;
                        buyMode = true;
                        return;
                    }
                    if(!inSubMenu) {
                        if(colorIndex < activeBag.size) {
                            inSubMenu = true;
                            menuCursor = 0;
                        }
                    } else {
                        if(colorIndex < itemCount) {
                            RecordData item;
                            item = (RecordData)activeBag.get(colorIndex);
                            if(item.category == 0) {
                                if(item.count == 0) {
                                    // With none owned, the sub-menu has only two options: buy, or
                                    // back.
                                    switch(menuCursor) {
                                        case 0:
                                            buyMode = true;
                                            quantity = 1;
                                            break;
                                        case 1:
                                            menuCursor = 0;
                                            inSubMenu = false;
                                            break;
                                    }
                                } else {
                                    // When a target has been chosen, one unit is used up and its
                                    // restore value goes to the player (0) or the active teammate
                                    // (1). All target state is then cleared and the handler
                                    // returns, so the sub-menu-closing step below is skipped.
                                    if(hasTeammate) {
                                        for(int i = 0; i < actorList.size; i++) {
                                            RecordData actorItem;
                                            if((actorItem = actorList.items[i]).id == item.id) {
                                                actorItem.count--;
                                            }
                                        }
                                        switch(musicTrack) {
                                            case 0:
                                                player.restore(item.restoreValue);
                                                break;
                                            case 1:
                                                findActiveSlot().restore(item.restoreValue);
                                                break;
                                        }
                                        hasTeammate = false;
                                        menuCursor = 0;
                                        inSubMenu = false;
                                        musicTrack = 0;
                                        return;
                                    }
                                    switch(menuCursor) {
                                        case 0:
                                            // In state 28, use is handed to Campaign through its
                                            // request flags. Elsewhere it opens target selection,
                                            // which keeps the sub-menu open.
                                            if(screenState == 28) {
                                                Campaign.useRequested = true;
                                                Campaign.pendingItem = item;
                                            } else {
                                                hasTeammate = true;
                                            }
                                            break;
                                        case 1:
                                            if(!confirmPending) {
                                                confirmPending = true;
                                                messageLines = wrapText(new StringBuffer().append("确认卖出？^卖出价：").append(item.price).toString(), font, 230, '^');
                                            } else {
                                                // Selling an owned item decrements the count of each
                                                // matching stack by one and pays the listed price.
                                                for(int i = 0; i < actorList.size; i++) {
                                                    RecordData other;
                                                    if((other = actorList.items[i]).id == item.id) {
                                                        other.count--;
                                                    }
                                                }
                                                addMoney(item.price, false);
                                                confirmPending = false;
                                            }
                                            break;
                                        case 2:
                                            menuCursor = 0;
                                            inSubMenu = false;
                                            break;
                                    }
                                }
                            } else if(item.category == 1) {
                                // Outside state 28, category 1 offers buy or sell on option 0,
                                // depending on whether any are owned. In state 28, owned items can
                                // only be used through Campaign.specialUseRequested.
                                if(screenState != 28) {
                                    switch(menuCursor) {
                                        case 0:
                                            if(item.count == 0) {
                                                buyMode = true;
                                                quantity = 1;
                                            } else {
                                                if(!confirmPending) {
                                                    confirmPending = true;
                                                    messageLines = wrapText(new StringBuffer().append("确认卖出？^卖出价：").append(item.price).toString(), font, 230, '^');
                                                } else {
                                                    for(int i = 0; i < actorList.size; i++) {
                                                        RecordData other;
                                                        if((other = actorList.items[i]).id == item.id) {
                                                            other.count--;
                                                        }
                                                    }
                                                    addMoney(item.price, false);
                                                    confirmPending = false;
                                                }
                                            }
                                            break;
                                        case 1:
                                            menuCursor = 0;
                                            inSubMenu = false;
                                            break;
                                    }
                                } else {
                                    if(item.count == 0) {
                                        switch(menuCursor) {
                                            case 0:
                                                buyMode = true;
                                                quantity = 1;
                                                break;
                                            case 1:
                                                menuCursor = 0;
                                                inSubMenu = false;
                                                break;
                                        }
                                    } else {
                                        switch(menuCursor) {
                                            case 0:
                                                Campaign.specialUseRequested = true;
                                                break;
                                            case 1:
                                                menuCursor = 0;
                                                inSubMenu = false;
                                                break;
                                        }
                                    }
                                }
                            } else if(item.category == 2) {
                                // Category 2 can only be bought, and only while paused. Otherwise
                                // confirm does nothing beyond closing the sub-menu.
                                if(paused) {
                                    switch(menuCursor) {
                                        case 0:
                                            buyMode = true;
                                            quantity = 1;
                                            break;
                                        case 1:
                                            menuCursor = 0;
                                            inSubMenu = false;
                                            break;
                                    }
                                }
                            } else if(item.category == 3) {
                                if(item.count == 0) {
                                    switch(menuCursor) {
                                        case 0:
                                            buyMode = true;
                                            quantity = 1;
                                            break;
                                        case 1:
                                            menuCursor = 0;
                                            inSubMenu = false;
                                            break;
                                    }
                                } else {
                                    // Category 3 mirrors category 0, but applies bonusValue
                                    // through addBonus instead of restoring.
                                    if(hasTeammate) {
                                        for(int i = 0; i < actorList.size; i++) {
                                            RecordData actorItem;
                                            if((actorItem = actorList.items[i]).id == item.id) {
                                                actorItem.count--;
                                            }
                                        }
                                        switch(musicTrack) {
                                            case 0:
                                                player.addBonus(item.bonusValue);
                                                break;
                                            case 1:
                                                findActiveSlot().addBonus(item.bonusValue);
                                                break;
                                        }
                                        hasTeammate = false;
                                        menuCursor = 0;
                                        inSubMenu = false;
                                        musicTrack = 0;
                                        return;
                                    }
                                    switch(menuCursor) {
                                        case 0:
                                            if(screenState == 28) {
                                                Campaign.useRequested = true;
                                                Campaign.pendingItem = item;
                                            } else {
                                                hasTeammate = true;
                                            }
                                            break;
                                        case 1:
                                            if(!confirmPending) {
                                                confirmPending = true;
                                                messageLines = wrapText(new StringBuffer().append("确认卖出？^卖出价：").append(item.price).toString(), font, 230, '^');
                                            } else {
                                                for(int i = 0; i < actorList.size; i++) {
                                                    RecordData other;
                                                    if((other = actorList.items[i]).id == item.id) {
                                                        other.count--;
                                                    }
                                                }
                                                addMoney(item.price, false);
                                                confirmPending = false;
                                            }
                                            break;
                                        case 2:
                                            menuCursor = 0;
                                            inSubMenu = false;
                                            break;
                                    }
                                }
                            }
                        } else {
                            if(colorIndex < activeBag.size) {
                                Equipment equip = (Equipment)activeBag.get(colorIndex);
                                switch(menuCursor) {
                                    case 0:
                                        // 安装;
                                        if(equip.slot == 0) {
                                            for(int i = 0; i < deckList.size; i++) {
                                                Equipment other = (Equipment)deckList.get(i);
                                                if(armorSlot != null && armorSlot.id == other.id) {
                                                    other.equipped = false;
                                                    activeBag.add(other);
                                                }
                                            }
                                            updateUnitStats(equip, armorSlot);
                                            armorSlot = equip;
                                            for(int i = 0; i < deckList.size; i++) {
                                                Equipment other = (Equipment)deckList.get(i);
                                                if(armorSlot.id == other.id) {
                                                    other.equipped = true;
                                                }
                                            }
                                            activeBag.removeAt(colorIndex);
                                        } else if(equip.slot == 1) {
                                            for(int i = 0; i < deckList.size; i++) {
                                                Equipment other = (Equipment)deckList.get(i);
                                                if(bestDefense != null && bestDefense.id == other.id) {
                                                    other.equipped = false;
                                                    activeBag.add(other);
                                                }
                                            }
                                            updateUnitStats(equip, bestDefense);
                                            bestDefense = equip;
                                            for(int i = 0; i < deckList.size; i++) {
                                                Equipment other = (Equipment)deckList.get(i);
                                                if(bestDefense.id == other.id) {
                                                    other.equipped = true;
                                                }
                                            }
                                            activeBag.removeAt(colorIndex);
                                        }
                                        break;
                                    case 1:// 出售
                                        if(!confirmPending) {
                                            confirmPending = true;
                                            messageLines = wrapText(new StringBuffer().append("确认卖出？^卖出价：").append(cards[equip.typeId].price).toString(), font, 230, '^');
                                        } else {
                                            addMoney(cards[equip.typeId].price, false);
                                            for(int i = 0; i < deckList.size; i++) {
                                                if(((Equipment)deckList.get(i)).id == ((Equipment)activeBag.get(colorIndex)).id) {
                                                    deckList.removeAt(i);
                                                }
                                            }
                                            activeBag.removeAt(colorIndex);
                                            confirmPending = false;
                                        }
                                        break;
                                    case 2:// 返回
                                        menuCursor = 0;
                                        inSubMenu = false;
                                        break;
                                }
                            }
                        }
                        // The sub-menu stays open while a target is being picked or a sell
                        // confirmation is pending. Every other action closes it.
                        if(!hasTeammate && !confirmPending) {
                            inSubMenu = false;
                        }
                    }
                }
            }
        }
    }
}
