package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {
    public static Font systemFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int screenWidth;
    public static final int screenHeight;
    public static boolean storyPlayed;
    public static Actor currentLevel;
    public static Main midlet;
    public boolean needsRedraw;
    public static int shopItemIndex;
    public static int frameCount;
    public static boolean isMapScrolling;
    public static boolean hardMode;
    public boolean paintRequested;
    public static boolean hasSaveData;
    public static boolean battleStarted;
    public static boolean isLoaded;
    public static PlayerData player;
    public static ItemBag deckList;
    public static ItemBag bulletList;
    public static int tickCount;
    public static int[] stateValues;
    public static int stateTimer;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static short[][] tileData;
    public static short[][] collisionData;
    public static TextScroller[] choices;
    public static int choiceIndex;
    public static boolean isBattleMode;
    public static int charHeight;
    public static int[] levelExp;
    public static boolean introDone;
    public static byte difficulty;
    public static boolean confirmOpen;
    public static boolean advanceFlag;
    public static boolean[] awardedFlags;
    public static int gold2;
    public RecordData[] actorSlots;
    public Equipment[] equipSlots;
    public static byte avatarId;
    public static byte activeType;
    public static boolean inputLocked;
    public static int lastTouchX;
    public static int helpPageCount;
    public static ItemBag activeBag;
    public static Actor drawList;
    public static int shakeTimer;
    public static int shakeAmount;
    public byte equipSide;
    public static byte colorIndex;
    public static byte cursorIndex;
    public static final short[] damageTable;
    public static boolean autoAdvance;
    public static boolean dialogOpen;
    public static final int dialogHeight;
    public static final int dialogY;
    public static final int dialogTextY2;
    public static String taskHint;
    public static int itemCount;
    public static Equipment[] cards;
    public static ActorList actorList;
    public static RecordData[] actorPool;
    public static Drop[] drops;
    public static boolean scriptRunning;
    public static Actor[] actors;
    public static int activeCountA;
    public static int freeIndex;
    public static int pendingActors;
    public static int[] flags3;

    /**
     * Picks a random record from the drop entry with this id. The candidates are a comma-separated
     * id list, and each entry must be a valid index into actorPool. If the player's level is below
     * the pick's requiredLevel, the entry's fallback id is used instead.
     */
    public static RecordData getItemTemplate(int id) {
        for (int i = 0; i < drops.length; i++) {
            if (drops[i].id == id) {
                String[] s2 = wrapText(drops[i].candidates, font, font.stringWidth("00"), ',');
                int item = randomInRange(0, 0, s2.length);
                int cardId = Integer.parseInt(s2[item]);
                // An entry with a matching id but another kind is skipped, and the search goes on
                // to later entries.
                if (drops[i].kind == 0) {
                    if (actorPool[cardId].requiredLevel <= player.level) {
                        return actorPool[cardId];
                    }
                    // The fallback is returned without checking its own requiredLevel.
                    return actorPool[drops[i].fallback];
                }
            }
        }
        // Otherwise fall back to the first drop entry
        String[] s2 = wrapText(drops[0].candidates, font, font.stringWidth("00"), ',');
        int item = randomInRange(0, 0, s2.length);
        int cardId = Integer.parseInt(s2[item]);
        // The default entry is drops[0]. If its kind is not 0, the result is null, and callers
        // that read .id from it will throw.
        if (drops[0].kind == 0) {
            if (actorPool[cardId].requiredLevel <= player.level) {
                return actorPool[cardId];
            }
            return actorPool[drops[0].fallback];
        }
        return null;
    }

    /**
     * Same selection as getItemTemplate, but for kind 1 entries, indexing cards instead of
     * actorPool.
     */
    public static Equipment getSkillTemplate(int id) {
        for (int i = 0; i < drops.length; i++) {
            if (drops[i].id == id) {
                String[] s2 = wrapText(drops[i].candidates, font, font.stringWidth("00"), ',');
                int item = randomInRange(0, 0, s2.length);
                int cardId = Integer.parseInt(s2[item]);
                if (drops[i].kind == 1) {
                    if (cards[cardId].requiredLevel <= player.level) {
                        return cards[cardId];
                    }
                    return cards[drops[i].fallback];
                }
            }
        }
        // Otherwise fall back to the first drop entry
        String[] s2 = wrapText(drops[0].candidates, font, font.stringWidth("00"), ',');
        int item = randomInRange(0, 0, s2.length);
        int cardId = Integer.parseInt(s2[item]);
        // If drops[0] is not kind 1, the result is null.
        if (drops[0].kind == 1) {
            if (cards[cardId].requiredLevel <= player.level) {
                return cards[cardId];
            }
            return cards[drops[0].fallback];
        }
        return null;
    }

    /**
     * Reward screen has three stages, driven by difficulty and advanced only by key 176: stage 0
     * rolls drops, 1 lists them, 2 shows level-ups. Any other key leaves the stage unchanged.
     */
    private void updateRewards() {
        if (!isKeyPressed(176)) {
            return;
        }
        switch (difficulty) {
        case 0:
            // Slot arrays are rebuilt on every roll, so the stage 1 list shows only the drop from
            // this roll, or only gold when nothing dropped.
            actorSlots = new RecordData[charHeight];
            equipSlots = new Equipment[charHeight];
            int slot = randomInRange(0, 0, charHeight);
            // The roll is 0..99, so values 0..14 give a drop: a 15 in 100 chance. At most one slot
            // is ever filled.
            int ac = randomInRange(0, 0, 100);
            if (ac < 15) {
                // The event check on the slot's drop id decides whether the slot gets a record or
                // equipment. Only one of the two arrays is written for that slot.
                if (isEventEnabled(levelExp[slot])) {
                    actorSlots[slot] = getItemTemplate(levelExp[slot]);
                    addItemStack(actorSlots[slot].id, false, 1);
                } else {
                    equipSlots[slot] = getSkillTemplate(levelExp[slot]);
                    addItem(equipSlots[slot].id, false);
                }
            }

            // Stage 1 is entered whether or not anything dropped.
            difficulty = 1;
            break;
        case 1:
            // Stage 2 is reached only when advanceFlag was set elsewhere. Otherwise the screen
            // closes straight from stage 1. The flag is cleared so the next reward screen starts
            // without it.
            if (advanceFlag) {
                difficulty = 2;
                advanceFlag = false;
            } else {
                introDone = false;
                confirmOpen = false;
            }
            break;
        case 2:
            introDone = false;
            confirmOpen = false;
            break;
        }
    }

    /**
     * Rows are 30 px apart. Stage 0 shows experience gains, with the bullet's gain doubled when
     * flags3[4] is 1. Stage 2 shows only the level-ups that awardedFlags marks.
     */
    private void drawLevelInfo(Graphics g, int x, int y) {
        g.setColor(0x333333);
        int px = x + 5;
        int py = y + 23;
        switch (difficulty) {
        case 0:{
            if (player != null && player.hp > 0) {
            	if (player.level<99){
            		drawOutlinedString(g, player.name + "：+" + calcIncome() + "经验", px, py + 0);
            	}else{
            		drawOutlinedString(g, player.name + "已到达最大等级", px, py + 0);
            	}
            }

            if (findActiveSlot() != null) {
            	// The cap is 99 for the player and the slot, but 5 for the bullet.
            	if (findActiveSlot().level<99){
            		drawOutlinedString(g, findActiveSlot().name + "：+" + calcIncome() + "经验", px, py + 30);
            	}else{
            		drawOutlinedString(g, findActiveSlot().name + "已到达最大等级", px, py + 30);
            	}
            }

            if (findActiveBullet() != null) {
            	if (findActiveBullet().level<5){
            		if (flags3[4] == 1) {
                		drawOutlinedString(g, findActiveBullet().name + "：+" + charHeight*2 + "经验", px, py + 60);
                	} else {
                		drawOutlinedString(g, findActiveBullet().name + "：+" + charHeight + "经验", px, py + 60);
                	}
            	}else{
            		drawOutlinedString(g, findActiveBullet().name + "已到达最大等级", px, py + 60);
            	}
            }
        }
        break;
        case 1:{
                int ii = 0;
                for (int n = 0; n < actorSlots.length; n++) {
                    if (actorSlots[n] != null) {
                        drawOutlinedString(g, "获得", px, py + (ii) * 30);
                        drawOutlinedString(g, actorSlots[n].name, px + font.stringWidth("获得"), py + (ii) * 30);
                        ii++;
                    }
                }

                for (int n = 0; n < equipSlots.length; n++) {
                    if (equipSlots[n] != null) {
                        drawOutlinedString(g, "获得", px, py + (ii) * 30);
                        drawOutlinedString(g, equipSlots[n].name, px + font.stringWidth("获得"), py + (ii) * 30);
                        ii++;
                    }
                }
                drawOutlinedString(g, "金钱", px, py + (ii) * 30);
                drawOutlinedString(g, "" + gold2, px + font.stringWidth("金钱"), py + (ii) * 30);
            }
            break;

        case 2:
            if (player != null && player.hp > 0) {
                if (awardedFlags[0]) {
                    drawOutlinedString(g, player.name + "升级到" + player.level, px, py + 0);
                }
            }

            if (findActiveSlot() != null) {
                if (awardedFlags[1]) {
                    drawOutlinedString(g, findActiveSlot().name + "升级到" + findActiveSlot().level, px, py + 30);
                }
            }

            if (findActiveBullet() != null) {
                if (awardedFlags[2]) {
                    drawOutlinedString(g, findActiveBullet().name + "升级到" + findActiveBullet().level, px, py + 60);
                }
            }

            break;
        }
    }

    /**
     * Per-frame actor update. Pending actors are activated first so that they are ticked in this
     * same frame.
     */
    private static void updateActors() {
        if (pendingActors > 0) {
            for (int j = 0; j < pendingActors; j++) {
                // Each pending actor is swapped from freeIndex into the first slot after the
                // active range, keeping actors[0..activeCountA) contiguous.
                int nextIndex = j + activeCountA;
                swapObjects(actors, nextIndex, freeIndex);
                actors[nextIndex].slotIndex = nextIndex;
                // After the swap, actors[freeIndex] holds the object that used to sit at
                // nextIndex, and that is the one activated.
                actors[freeIndex].activate();
                collectActiveObject(nextIndex);
                freeIndex++;
            }
            activeCountA += pendingActors;
            pendingActors = 0;
        }

        for (int i = 0; i < activeCountA; i++) {
            // Type 2 actors in action 2 are ticked here and again in the general loop below, so
            // they advance twice per frame. The null check comes after the field reads, so a null
            // slot throws before it is reached.
            if (actors[i].type == 2 && actors[i].getAction() == 2 && actors[i] != null) {
                try {
                    if (actors[i].slotIndex != -1) {
                        actors[i].tick();
                    }
                } catch (Exception e) {
                }
            }
        }

        // With save data, the avatar is hidden (flags 8 and 16 set), and the type 6 actor takes
        // over the previous currentLevel's position and facing and becomes currentLevel.
        if (hasSaveData && battleStarted) {
            for (int k = 0; k < activeCountA; k++) {
                if (actors[k].type == avatarId) {
                    activeType = (byte) actors[k].type;
                    actors[k].setFlag(8, true);
                    actors[k].setFlag(16, true);
                }
                if (actors[k].type == 6) {
                    actors[k].copyPosition(currentLevel);
                    actors[k].setFlag(8, false);
                    actors[k].setFlag(16, false);
                    actors[k].setAction(currentLevel.getAction(), true);

                    if (!autoAdvance) {
                        setScrollTarget(actors[k], true);
                    }
                    currentLevel = actors[k];
                }
            }

            battleStarted = false;
        }

        // Without save data, the reverse applies: the avatar is shown at the type 6 actor's
        // position and type 6 is hidden.
        if (battleStarted && !hasSaveData) {
            for (int k = 0; k < activeCountA; k++) {
                if (actors[k].type == avatarId) {
                    if (actors[k].type == avatarId) {
                        actors[k].setFlag(8, false);
                        actors[k].setFlag(16, false);
                        actors[k].copyPosition(findActorByType(6));
                        // Actions 4 and up are reduced modulo 4 so that only the base facing 0..3
                        // is copied. For example, 6 becomes 2.
                        if (findActorByType(6).getAction() < 4) {
                            actors[k].setAction(findActorByType(6).getAction(), true);
                        } else {
                            actors[k].setAction(findActorByType(6).getAction() % 4, true);
                        }
                    }
                    if (actors[k].type == avatarId) {
                        currentLevel = actors[k];
                    }
                }
            }

            for (int k = 0; k < activeCountA; k++) {
                if (actors[k].type == 6) {
                    actors[k].setFlag(8, true);
                    actors[k].setFlag(16, true);
                }
            }

            if (!autoAdvance) {
                setScrollTarget(currentLevel, true);
            }
            battleStarted = false;
        }

        // After a load, every actor sharing currentLevel's type is hidden, and its animation
        // images are released except for type 4. The avatar then takes over currentLevel's
        // position and facing.
        if (isLoaded) {
            for (int k = 0; k < activeCountA; k++) {
                if (actors[k].type == currentLevel.type) {
                    actors[k].setFlag(8, true);
                    actors[k].setFlag(16, true);
                    if (actors[k].type != 4) {
                        unloadAnimImages(actors[k].type);
                    }
                }
            }
            for (int k = 0; k < activeCountA; k++) {
                if (actors[k].type == avatarId) {
                    if (actors[k].type == avatarId) {
                        actors[k].setFlag(8, false);
                        actors[k].setFlag(16, false);
                        actors[k].copyPosition(currentLevel);
                        actors[k].setAction(currentLevel.getAction(), true);
                    }
                    if (actors[k].type == avatarId) {
                        currentLevel = actors[k];
                    }
                }
            }

            if (!autoAdvance) {
                setScrollTarget(currentLevel, true);
            }
            isLoaded = false;
        }
        //更新所有游戏Actor
        for (int i = 0; i < activeCountA; i++) {
            if (actors[i] != null) {
                // Exceptions from a single tick are swallowed so that one failing actor does not
                // stop the rest.
                try {
                    if (actors[i].slotIndex != -1) {
                        actors[i].tick();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Scans the whole array, not only the active range, and returns the last match. Returns null
     * when no actor has this type.
     */
    public static Actor findActorByType(int type) {
        Actor s = null;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].type == type) {
                s = actors[i];
            }
        }
        return s;
    }

    /**
     * Input is ignored while a dialog, script or auto-advance is running. An open reward screen
     * takes every key before the menu keys are checked.
     */
    private void handleWorldInput() {
        if (!dialogOpen && !scriptRunning && !autoAdvance) {
            if (confirmOpen) {
                updateRewards();
                return;
            }
            if (isKeyPressed(64)) {
                startScene((byte) 25, 4);
                resetKeys();
                return;
            }
            if (!autoAdvance) {
                if (isKeyPressed(32)) {
                    lastTouchX = 0;
                    startScene((byte) 15, 4);
                    return;
                }
                if (isKeyPressed(65536) && taskHint != null) {
                    showDialog("任务提示", taskHint, 0);
                }
            }
        }
    }

    private static void lockInput() {
        inputLocked = true;
    }

    private static void unlockInput() {
        inputLocked = false;
    }

    private static void drawSaveConfirm(Graphics g) {
        drawCornerFramedBox(g, null, 0, dialogY, 240, dialogHeight, 15393994, 16711552);
        drawOutlinedString(g, "是否保存并替换原有存档？", (240 - font.stringWidth("是否保存并替换原有存档？")) >> 1, dialogTextY2);
        drawArrowLeft(g, 0, 320);
        drawArrowRight(g, 240, 320);
    }

    /**
     * Key 176 saves and confirms; key 64 only unlocks input. Any other key keeps input locked, so
     * the prompt stays.
     */
    private static void handleSaveResult() {
        if (isKeyPressed(176)) {
            saveGame();
            unlockInput();
            showToast("保存成功");
        } else if (isKeyPressed(64)) {
            unlockInput();
        }
    }

    /**
     * Menu entries 1, 2 and 4 are gated by damageTable thresholds (entry 30 >= 1, entry 0 >= 2,
     * entry 0 >= 22). Below a threshold only a message is shown.
     */
    private void handleMenuSelect(int idx) {
        switch (idx) {
        case 0: {
                equipSide = 0;
                startScene((byte) 16, 4);
            }
            break;
        case 1: {
                cursorIndex = (byte) 0;
                if (damageTable[30] >= 1) {
                    startScene((byte) 17, 4);
                } else {
                    showMessage("此功能稍后开启");
                }
                break;
            }
        case 2: {
                if (damageTable[0] >= 2) {
                    clearSkillSlots();
                    startScene((byte) 18, 4);
                } else {
                    showMessage("此功能稍后开启");
                }
            }
            break;
        case 3: {
                // The bag is rebuilt on each opening: all records first, then the unequipped
                // equipment. itemCount marks where the records end and the equipment begins.
                activeBag.clear();
                {
                    RecordData item;
                    for (int m = 0; m < actorList.size; m++) {
                        item = actorList.items[m];
                        activeBag.addRecord(item); //拉入背包
                    }
                }
                itemCount = actorList.size;

                {
                    Equipment item;
                    for (int m = 0; m < deckList.size; m++) {
                        item = (Equipment) deckList.get(m);
                        if (!item.equipped) {
                            activeBag.addEquipment(item); // 加入背包
                        }
                    }
                }
                colorIndex = 0;
                startScene((byte) 19, 4);
            }
            break;
        case 4: {
                if (damageTable[0] >= 22) {
                    startScene((byte) 39, 4);
                } else {
                    showMessage("此功能稍后开启");
                }
            }
            break;
        }
    }

    public static void clearSkillSlots() {
        for (int i = 0; i < bulletList.size; i++) {
            bulletList.get(i);
        }
    }

    private static void drawSaveSlots(Graphics g) {
        drawFramedRect(g, 52, 56, 136, 208, 15191170, 0);
        drawCornerFramedBox(g, null, 68, 81, 104, 150, 12751406, 0);
        drawCornerFramedBox(g, null, 70, 83, 100, 146, 12751406, 15191170);
        drawFrame(g, 0, getCachedImage(66), 156, 80, 0, 0, 17, 15);
        drawFrame(g, 0, getCachedImage(66), 67, 217, 3, 0, 17, 15);
        g.drawImage(getCachedImage(44), 52, 56, 0);

        // Buttons are 27 px apart. Text is centred on the 240 px screen, assuming 15 px per
        // character. For example, 4 characters start at (240 - 60) / 2 + 2 = 92.
        for (int i = 0; i < GameConstants.menuCategories.length; i++) {
            drawButton(g, getCachedImage(107), 79, 105 + i * 27, 80, 25, 16116396, 12751406);
            if (lastTouchX == i) {
                drawCornerFramedBox(g, null, 83, 109 + i * 27, 72, 17, 13620169, 12751406);
                drawSmallText(g, GameConstants.menuCategories[i], (240 - 15 * GameConstants.menuCategories[i].length()) / 2 + 2, 111 + i * 27, 13);
            } else {
                drawSmallText(g, GameConstants.menuCategories[i], (240 - 15 * GameConstants.menuCategories[i].length()) / 2 + 2, 111 + i * 27, 16);
            }
        }
    }

    /**
     * Every glyph is drawn twice, one pixel apart horizontally, which thickens the stroke.
     * Characters advance 15 px. A character missing from the glyph table is logged and skipped,
     * and the rest still draw.
     */
    public static void drawSmallText(Graphics g, String str, int x, int y, int color) {
        int px = x;
        for (int i = 0; i < str.length(); i++) {
            try {
                GlyphRenderer.drawGlyph(getTileRow(str.substring(i, i + 1)), g, 12, px + i * 15 + 1, y, color);
                GlyphRenderer.drawGlyph(getTileRow(str.substring(i, i + 1)), g, 12, px + i * 15, y, color);
            } catch (Exception e) {
                e.printStackTrace();
                logMessage("字库中找不到：" + str.substring(i, i + 1));
            }
        }
    }

    /**
     * Same as drawSmallText, with 16 px glyphs on a 20 px advance.
     */
    public static void drawLargeText(Graphics g, String str, int x, int y, int color) {
        int px = x;
        for (int i = 0; i < str.length(); i++) {
            try {
                GlyphRenderer.drawGlyph(getSpriteRow(str.substring(i, i + 1)), g, 16, px + i * 20 + 1, y, color);
                GlyphRenderer.drawGlyph(getSpriteRow(str.substring(i, i + 1)), g, 16, px + i * 20, y, color);
            } catch (Exception e) {
                e.printStackTrace();
                logMessage("字库中找不到：" + str.substring(i, i + 1));
            }
        }
    }

    /**
     * Draws a shadow in colour 13 one pixel down and right, then the glyph on top, with a
     * caller-chosen advance.
     */
    private static void drawTextShadow(Graphics g, String str, int x, int y, int color, int spacing) {
        int px = x;
        for (int i = 0; i < str.length(); i++) {
            try {
                GlyphRenderer.drawGlyph(getSpriteRow(str.substring(i, i + 1)), g, 16, px + i * spacing + 1, y + 1, 13);
                GlyphRenderer.drawGlyph(getSpriteRow(str.substring(i, i + 1)), g, 16, px + i * spacing, y, color);
            } catch (Exception e) {
                e.printStackTrace();
                logMessage("字库中找不到：" + str.substring(i, i + 1));
            }
        }
    }

    private void handleCursorMove() {
        if (isKeyPressed(260)) {
            // Moving up from 0 wraps to the last entry, and moving down from the last wraps to 0.
            // helpPageCount must be above 0, or the modulo throws.
            if (--lastTouchX < 0) {
                lastTouchX = helpPageCount - 1;
            }
        } else if (isKeyPressed(2056)) {
            lastTouchX = (byte) ((lastTouchX + 1) % helpPageCount);
        } else if (isKeyPressed(176)) {
            handleMenuSelect(lastTouchX);
        } else if (isKeyPressed(64)) {
            startScene((byte) 10, 2);
        }
    }

    private static void resetFlag8() {
        flags3[8] = 0;
    }

    /**
     * Moves drawList 4 px per call towards (shakeTimer, shakeAmount) along its facing axis,
     * snapping onto the target without overshooting. The other axis is only clamped on one side.
     */
    private static boolean moveActorToTarget() {
        drawList.updateAnimation();
        boolean r = false;
        switch (drawList.direction) {

        case 0: {
                if (drawList.x > shakeTimer) {
                    drawList.x -= 4;
                    // Snapping here lets the equality test below succeed when the distance is not
                    // a multiple of 4. For example, 10 px becomes 4, 4, then 2.
                    if (drawList.x < shakeTimer) {
                        drawList.x = shakeTimer;
                    }
                } else if (drawList.x < shakeTimer) {
                    drawList.x += 4;
                    if (drawList.x > shakeTimer) {
                        drawList.x = shakeTimer;
                    }
                }

                if (drawList.y < shakeAmount) {
                    drawList.y = shakeAmount;
                    drawList.baseY = drawList.y;
                }
            }
            break;
        case 1: {
                if (drawList.x > shakeTimer) {
                    drawList.x -= 4;
                    if (drawList.x < shakeTimer) {
                        drawList.x = shakeTimer;
                    }
                } else if (drawList.x < shakeTimer) {
                    drawList.x += 4;
                    if (drawList.x > shakeTimer) {
                        drawList.x = shakeTimer;
                    }
                }

                if (drawList.y > shakeAmount) {
                    drawList.y = shakeAmount;
                    drawList.baseY = drawList.y;
                }
            }
            break;
        case 2: {
                if (drawList.y > shakeAmount) {
                    drawList.y -= 4;
                    if (drawList.y < shakeAmount) {
                        drawList.y = shakeAmount;
                        drawList.baseY = drawList.y;
                    }
                } else if (drawList.y < shakeAmount) {
                    drawList.y += 4;
                    if (drawList.y > shakeAmount) {
                        drawList.y = shakeAmount;
                        drawList.baseY = drawList.y;
                    }
                }

                if (drawList.x < shakeTimer) {
                    drawList.x = shakeTimer;
                }
            }
            break;
        case 3: {
                if (drawList.y > shakeAmount) {
                    drawList.y -= 4;
                    if (drawList.y < shakeAmount) {
                        drawList.y = shakeAmount;
                        drawList.baseY = drawList.y;
                    }
                } else if (drawList.y < shakeAmount) {
                    drawList.y += 4;
                    if (drawList.y > shakeAmount) {
                        drawList.y = shakeAmount;
                        drawList.baseY = drawList.y;
                    }
                }

                if (drawList.x > shakeTimer) {
                    drawList.x = shakeTimer;
                }
            }
            break;
        }

        // On arrival, baseY is synced and the action drops by 4, to the matching non-moving
        // action. Returns true only on the call that arrives.
        if (drawList.x == shakeTimer && drawList.y == shakeAmount) {
            drawList.baseY = drawList.y;
            drawList.setAction(drawList.getAction() - 4, true);
            r = true;
        }
        return r;
    }

    // Dominant direction from the actor towards (x, y): 0 up, 1 down, 2 left, 3 right, -1 if none
    private static int directionToActor(int x, int y, Actor actor) {
        int dir = -1;
        // The comparisons are strict, so an equal horizontal and vertical distance gives a left or
        // right result. Equal positions fall into the first branch and give 3. The four branches
        // cover every case, so -1 is not returned.
        if (y >= actor.y && x >= actor.x) {
            if (y - actor.y > x - actor.x) {
                dir = 1;
            } else {
                dir = 3;
            }
        } else if (y <= actor.y && x <= actor.x) {
            if (actor.y - y > actor.x - x) {
                dir = 0;
            } else {
                dir = 2;
            }
        } else if (y <= actor.y && x >= actor.x) {
            if (actor.y - y > x - actor.x) {
                dir = 0;
            } else {
                dir = 3;
            }
        } else if (y >= actor.y && x <= actor.x) {
            if (y - actor.y > actor.x - x) {
                dir = 1;
            } else {
                dir = 2;
            }
        }
        return dir;
    }

    // Dominant direction from (fromX, fromY) towards (x, y): 0 up, 1 down, 2 left, 3 right, -1 if none
    private static int directionBetween(int x, int y, int fromX, int fromY) {
        int dir = -1;
        // Same ties as directionToActor: a diagonal gives 2 or 3, and the same point gives 3.
        if (y >= fromY && x >= fromX) {
            if (y - fromY > x - fromX) {
                dir = 1;
            } else {
                dir = 3;
            }
        } else if (y <= fromY && x <= fromX) {
            if (fromY - y > fromX - x) {
                dir = 0;
            } else {
                dir = 2;
            }
        } else if (y <= fromY && x >= fromX) {
            if (fromY - y > x - fromX) {
                dir = 0;
            } else {
                dir = 3;
            }
        } else if (y >= fromY && x <= fromX) {
            if (y - fromY > fromX - x) {
                dir = 1;
            } else {
                dir = 2;
            }
        }
        return dir;
    }
}
