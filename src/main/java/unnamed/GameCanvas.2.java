package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int screenWidth;
    public static final int lineHeight;
    public static boolean isDemo;
    public static boolean paused;
    public static boolean running;
    public static Actor currentLevel;
    public static Main game;
    public boolean needsRedraw;
    public static int currentMenu;
    public static int menuIndex;
    public static boolean continueGame;
    public static boolean startNewGame;
    public boolean dirty2;
    public boolean suspended;
    public static boolean hasSaveData;
    public static boolean soundOn;
    public static int battleResult;
    public static MapView mapView;
    public static Campaign campaign;
    public static Actor focusActor;
    public static Player player;
    public static EntityList cardDeck;
    public static EntityList bulletList;
    public static EntityList heroList;
    public static int battleFrom;
    public static int battleTo;
    public static int gold;
    public static int pendingAction;
    public static boolean isBattleMode;
    public static int battleTurn;
    public static int animFrame;
    public static String[][] menuTexts;
    public int cursorX;
    public int cursorX2;
    public int cursorY;
    public int selectedIndex;
    public static String[] menuItemNames;
    public int selectedMenuItem;
    public int menuCount;
    public boolean isMenuOpen;
    public boolean isDialogOpen2;
    public static byte avatarId;
    public static int shakeTimer;
    public static Equipment armorSlot;
    public static Equipment bestDefense;
    public static String[] messageLines;
    public static byte unlockedSlots;
    public static int comboCount;
    public static final short[] damageTable;
    public static String inputBuffer;
    public static int inputIndex;
    public static Equipment[] cards;
    public static ItemBag deckList;
    public static Item[] itemPool;
    public static Hero[] enemies;
    public static Bullet[] bulletPool;
    public static Effect[] effectPool;
    public static int currentSound;
    public static int[] progressValues;

    private static void loadSaveData() {
        DataInputStream dis = null;
        try{
                // Opens the existing store only (create flag false); if it is missing the
                // exception lands in the catch below and nothing after the failing read is
                // assigned.
                RecordStore rs = RecordStore.openRecordStore("gamesave", false);
                byte[] data = null;
                // Picks the newest record: when the next ID is 1 record 1 is read, otherwise the
                // highest ID ever handed out, which is next ID minus 1 (next ID 4 reads record 3).
                if (rs.getNextRecordID() == 1) data = rs.getRecord(1);
                else data = rs.getRecord(rs.getNextRecordID() - 1);
                dis = new DataInputStream (new ByteArrayInputStream(data));
                // Fields must be read in exactly the order and widths they were written; adding,
                // removing or resizing any read shifts every field after it.
                battleResult = dis.readInt();
                battleFrom = dis.readInt();
                battleTo = dis.readInt();
                gold = dis.readInt();
                GameCanvas.unlockedSlots = dis.readByte();
                GameCanvas.avatarId = dis.readByte();
                hasSaveData = dis.readBoolean();
                // The two ints are read left to right as call arguments, so the first int in the
                // stream goes to the first parameter.
                initPlayer(dis.readInt(),"李辞云",dis.readInt());
                // Runs after initPlayer so it acts on the player just created, and before the
                // position reads below overwrite posX, posY and facing.
                setDifficulty(GameCanvas.avatarId);
                GameCanvas.player.posX = dis.readInt();
                GameCanvas.player.posY = dis.readInt();
                GameCanvas.player.facing = dis.readInt();
                int dbCount = dis.readInt();
                for(int i=0;i<dbCount;i++){
                        int v = dis.readInt();
                        addSkill(v,false);
                }
                // The old bag is cleared and then replaced by a fresh one, so cards from an
                // earlier session never mix with the loaded ones.
                GameCanvas.deckList.clear();
                GameCanvas.deckList = new ItemBag();
                short cardCount = dis.readShort();
                for(int i=0;i<cardCount;i++){
                        int cardId = (int)dis.readShort();
                        final short stars = (short)dis.readShort();
                        // The card is added first so find returns its entry; the stored short then
                        // overwrites that entry's count.
                        GameCanvas.deckList.add((short)cardId);
                        GameCanvas.deckList.find((short)cardId).count = stars;
                }
                GameCanvas.inputBuffer = dis.readUTF();
                GameCanvas.inputIndex = dis.readInt();
                int bc = dis.readInt();
                for(int i=0;i<bc;i++){
                        Equipment equip = new Equipment();
                        // The id read here is only used to index cards; the copy on the next line
                        // replaces this object, so only equipped, value and type set afterwards
                        // belong to the kept instance.
                        equip.id = dis.readShort();
                        equip = cards[(int)equip.id].copy();
                        equip.equipped = dis.readBoolean();
                        equip.value = dis.readInt();
                        // Type always comes from the template card, not from the stream.
                        equip.type = cards[(int)equip.id].type;
                        // Only equipped pieces of type 0 or 1 update the slots and unit stats;
                        // with two equipped pieces of one type the later one wins the slot.
                        if(equip.equipped){
                                if(equip.type == 0){
                                        bestDefense = equip;
                                        updateUnitStats(bestDefense,null);
                                }
                                else if(equip.type == 1){
                                        armorSlot = equip;
                                        updateUnitStats(armorSlot,null);
                                }
                        }
                        GameCanvas.cardDeck.add(equip);
                }
                int bc2 = dis.readInt();
                for(int i=0;i<bc2;i++){
                        int ii1 = dis.readInt();
                        int index = ii1;
                        Bullet bullet = new Bullet();
                        // The pooled bullet itself is taken, not a copy, so the loaded level,
                        // amount and power change the shared pool entry; a repeated index adds the
                        // same object to bulletList twice.
                        bullet = GameCanvas.bulletPool[index];
                        bullet.level = dis.readInt();
                        bullet.amount = dis.readInt();
                        // power doubles with every level above the first
                        int ii2 = 2;
                        for(int lv=bullet.level;lv>1;lv--){
                                ii2 *= 2;
                        }
                        bullet.power = 10 * ii2;
                        bullet.enabled = dis.readBoolean();
                        GameCanvas.bulletList.add(bullet);
                }
                int ec = dis.readInt();
                for(int i=0;i<ec;i++){
                        byte eId = dis.readByte();
                        int id = (int)eId;
                        int level = dis.readInt();
                        byte byte0 = dis.readByte();
                        int exp = dis.readInt();
                        int x = dis.readInt();
                        int y = dis.readInt();
                        int hp = dis.readInt();
                        int mp = dis.readInt();
                        int equipCount = dis.readInt();
                        Hero h = new Hero();
                        // Starts from the template hero for this id, then overrides level, stats
                        // and state with saved values; a negative or out-of-range id throws and
                        // aborts the rest of the load.
                        h.copyFrom(GameCanvas.enemies[id]);
                        h.level = level;
                        // Derived stats are recomputed from level and base values, not stored, so
                        // they follow any change to calcStat.
                        h.maxHp = calcStat(h,6,h.baseHp);
                        h.maxMp = calcStat(h,6,h.baseMp);
                        h.attack = calcStat(h,6,h.baseAttack);
                        h.defense = calcStat(h,6,h.baseDefense);
                        h.agility = calcStat(h,6,h.baseAgility);
                        h.job = byte0;
                        h.exp = exp;
                        h.hp = hp;
                        h.mp = mp;
                        // Example: a level 5 hero needs 50 experience.
                        h.nextExp = h.level * 10;
                        applyLevelBonus(equipCount,h);
                        // Template items and effects are dropped so only the saved ones remain.
                        h.items.clear();
                        int srCount = dis.readInt();
                        for(int ii=0;ii<srCount;ii++){
                                int runeId = (int)dis.readByte();
                                h.items.add(GameCanvas.itemPool[runeId]);
                        }
                        h.effects.clear();
                        int talentCount = dis.readInt();
                        for(int ii=0;ii<talentCount;ii++){
                                int talId = (int)dis.readByte();
                                h.effects.add(GameCanvas.effectPool[talId]);
                        }
                        // Applied after items and effects are restored so their bonuses count.
                        applyEquipmentBonus(h);
                        h.posX = x;
                        h.posY = y;
                        h.inParty = dis.readBoolean();
                        GameCanvas.heroList.add(h);
                        if(h.inParty == true){
                                randomInRange(h.rangeMin,h.rangeMax,h.level);
                        }
                }
                // A saved size larger than damageTable throws an index exception and skips the
                // final progress value.
                short tableSize = dis.readShort();
                for(int i=0;i<tableSize;i++){
                        damageTable[i] = dis.readShort();
                }
                GameCanvas.progressValues[8] = dis.readInt();
                // Reached only on success; after an exception the store stays open and fields read
                // so far keep their new values.
                rs.closeRecordStore();
        }catch(Exception e){
                e.printStackTrace();
                GameCanvas.logMessage("load");
        }
        finally{
                // Null when the store could not be opened or read, so there is nothing to close.
                if(dis != null){
                        try{
                                dis.close();
                        }
                        catch(IOException ioex){
                        }
                }
        }
    }

    /**
     * Only index 1 ends up 1; every other entry is 0.
     */
    private static void initDamageTable() {
        damageTable[0] = 0;
        damageTable[1] = 1;
        damageTable[2] = 0;
        for(int i=3;i<damageTable.length;i++){
                damageTable[i] = 0;
        }
    }

    /**
     * Sets up the scene for op; 1, 14 and unlisted codes do nothing.
     */
    private void handleTransition(byte op) {
        switch (op) {
            case 1: {
                break;
            }
            case 3: {
                startIntro();
                break;
            }
            case 4: {
                startTitle();
                break;
            }
            case 5: {
                // help.txt line 1 is shown for op 5 and line 0 for op 6.
                String[] text_array5 = GameCanvas.readLines("/help.txt");
                showText(text_array5[1],false,false,null);
                break;
            }
            case 6: {
                String[] text_array5 = GameCanvas.readLines("/help.txt");
                showText(text_array5[0],false,false,null);
                break;
            }
            case 10: {
                enterMainMenu();
                break;
            }
            case 13: {
                stopSound(GameCanvas.currentSound, false);
                break;
            }
            case 14: {
                break;
            }
            case 25: {
                GameCanvas.comboCount = 0;
                break;
            }
            case 28: {
                resetScreen();
                break;
            }
            case 100: {
                initTextPage();
                break;
            }
        }
    }

    /**
     * Releases what the matching op in handleTransition loaded, then asks for garbage collection
     * for every event, including unlisted ones.
     */
    private void handleEvent(int event) {
        switch (event) {
            case 4 : {
                unloadTitleAssets();
                break;
            }
            case 10: {
                resetBullets();
                break;
            }
            case 5: {
                clearText();
                break;
            }
            case 6: {
                clearText();
                break;
            }
            case 13: {
                clearCachedImage(50);
                break;
            }
            case 15 :{
                for (int i = 0; i < GameConstants.idRange1.length; ++i) {
                    clearCachedImage(GameConstants.idRange1[i]);
                }
                for (int i = 0; i < GameConstants.idRange2.length; ++i) {
                    clearCachedImage(GameConstants.idRange2[i]);
                }
                for (int j = 0; j < GameConstants.idRange3.length; ++j) {
                    clearCachedImage(GameConstants.idRange3[j]);
                }
                for (int j = 0; j < GameConstants.idRange4.length; ++j) {
                    clearCachedImage(GameConstants.idRange4[j]);
                }
                for (int j = 0; j < GameConstants.idRange5.length; ++j) {
                    clearCachedImage(GameConstants.idRange5[j]);
                }
                break;
            }
            case 28: {
                if (campaign != null) {
                    campaign.dispose();
                    campaign = null;
                }
                if (GameCanvas.currentLevel != null) {
                    // Runs after the campaign is disposed, so scrolling follows the level actor.
                    Actor a2 = GameCanvas.currentLevel;
                    setScrollTarget(a2,true);
                }
                break;
            }
            case 100: {
                unloadTextPage();
                break;
            }
        }
        System.gc();
    }

    /**
     * The later battleTurn checks always take the branch for 1, so the fade starts at alpha 255.
     */
    private void initTextPage() {
        this.cursorX = 0;
        getCachedImage(59);
        getCachedImage(60);
        animFrame = 0;
        for (int i=0;i<GameConstants.storyTexts.length;i++) {
            // Each story text is wrapped to 230 pixels with '^' as the forced break character.
            menuTexts[i] = wrapText(GameConstants.storyTexts[i],GameCanvas.font,230,'^');
        }
        GameCanvas.battleTurn = 1;
        isBattleMode = true;
        if (GameCanvas.battleTurn == 0) {
            pendingAction = 0;
        } else if (GameCanvas.battleTurn == 1) {
            pendingAction = 255;
        }
    }

    private static void unloadTextPage() {
        clearCachedImage(59);
        clearCachedImage(60);
        clearAnimCache();
    }

    private void advanceTextPage() {
        if (isKeyPressed(176)) {
            // A press moves to the next page only after the fade finishes, when pendingAction is
            // 1; it then restarts the fade at 255.
            if (animFrame < 4 && pendingAction == 1) {
                pendingAction = 255;
                ++animFrame;
                return;
            }
            if (animFrame >= 4) {
                GameCanvas.isBattleMode = false;
                startScene((byte)10,7);
            }
        }
    }

    private void drawTextPage(Graphics g) {
        drawLevelInfo(g,0);
        if (GameCanvas.animFrame < 2) {
            if (GameCanvas.battleTurn == 0) {
                // Caps the rising fade at 250 so the alpha stays inside one byte.
                if (GameCanvas.pendingAction >= 250) {
                    GameCanvas.pendingAction = 250;
                }
            } else if (GameCanvas.battleTurn == 1) {
                // Once the falling fade reaches 10 or below it is pinned at 1, which stops further
                // decrements.
                if (GameCanvas.pendingAction <= 10) {
                    GameCanvas.pendingAction = 1;
                }
            }
            switch (GameCanvas.animFrame) {
                case 0: {
                    g.drawImage(getCachedImage(59), 10, 10, 0);
                    break;
                }
                case 1: {
                    g.drawImage(getCachedImage(60), 10, 10, 0);
                    break;
                }
            }
            if (GameCanvas.animFrame < 2) {
                for (int i = 0; i < GameCanvas.menuTexts[GameCanvas.animFrame].length; ++i) {
                    g.setColor(0xFFFFFF);
                    g.drawString(GameCanvas.menuTexts[GameCanvas.animFrame][i], (240 - GameCanvas.font.stringWidth(GameCanvas.menuTexts[GameCanvas.animFrame][i])) / 2, 170 + GameCanvas.lineHeight + GameCanvas.lineHeight * i, 0);
                }
            }
            // fade overlay: alpha rises or falls by 5 per frame depending on battleTurn
            if (GameCanvas.isBattleMode) {
                // pendingAction is the overlay alpha in the top byte over black; example 255 gives
                // 0xFF000000.
                fillTranslucentRect(g,0, 0, 240, 320, GameCanvas.pendingAction << 24 | 0x0);
                if (GameCanvas.battleTurn == 0) {
                    GameCanvas.pendingAction += 5;
                } else if (GameCanvas.battleTurn == 1 && GameCanvas.pendingAction != 1) {
                    GameCanvas.pendingAction -= 5;
                }
            }
        } else {
            GameCanvas.isBattleMode = false;
            startScene((byte) 10,7);
        }
        // The continue prompt shows only once the overlay is almost clear.
        if (GameCanvas.animFrame < 4 && GameCanvas.pendingAction <= 10) {
            drawOutlinedString(g,"按确认键继续", (240 - GameCanvas.font.stringWidth("按确认键继续")) / 2, 320 - GameCanvas.lineHeight * 2);
        }
    }

    private void startIntro() {
        this.cursorX = 0;
        playSound(0,-1);
    }

    private void drawTextFade(Graphics g) {
        drawLevelInfo(g,0);
        g.setColor(0x0);
        g.fillRect(0, 0, 240, 40);
        ++this.cursorX;
    }

    /**
     * cursorY starts at 320 below the screen and selectedIndex at -320 above it, so panels slide
     * in from opposite edges.
     */
    private void startTitle() {
        this.cursorX = 0;
        this.cursorX2 = 0;
        this.cursorY = 320;
        // Preselects Continue when a save exists, otherwise New Game.
        this.selectedIndex = -320;

        if (saveExists()) {
                selectedMenuItem = 1;
        }
        else {
                selectedMenuItem = 0;
        }
        getCachedImage(61);
        getCachedImage(62);
        getCachedImage(63);
        getCachedImage(35);
        getCachedImage(36);
        getCachedImage(37);
        getCachedImage(38);
        getCachedImage(39);
        getCachedImage(40);
        getCachedImage(41);
        getCachedImage(42);
        getCachedImage(43);
        resetCooldown();
        stopCurrentSound();
        playSound(0,-1);
    }

    private static void unloadTitleAssets() {
        clearCachedImage(61);
        clearCachedImage(62);
        clearCachedImage(63);
        clearCachedImage(35);
        clearCachedImage(36);
        clearCachedImage(37);
        clearCachedImage(38);
        clearCachedImage(39);
        clearCachedImage(40);
        clearCachedImage(41);
        clearCachedImage(42);
        clearCachedImage(43);
    }

    private void drawTitleSlide(Graphics g) {
        drawLevelInfo(g,0);
        // cursorX2 is the intro step: 0 to 5 slide one panel each, 53 pixels per frame, 6 to 19
        // step through the logo frames, and 20 shows the menu.
        if (this.cursorX2 == 0) {
            g.drawImage(getCachedImage(35), 0, this.cursorY, 0);
            if (this.cursorY > 0) {
                // From 320 in steps of 53 it passes 0 after seven frames; the next frame snaps to
                // the final place.
                this.cursorY -= 53;
            } else {
                this.cursorX2 = 1;
                this.cursorY = 320;
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 31, 320);
            }
        }
        else {
                g.drawImage(getCachedImage(35), 0, 0, 0);
        }
        if (this.cursorX2 == 1) {
            g.drawImage(getCachedImage(36), 209, this.selectedIndex, 0);
            if (this.selectedIndex < 0) {
                    this.selectedIndex += 53;
            }
            else {
                    this.cursorX2 = 2;
                    this.selectedIndex = -320;
                    g.setColor(0xFFFFFF);
                    g.fillRect(209, 0, 31, 320);
            }
        }
        else if (this.cursorX2 > 1) {
                g.drawImage(getCachedImage(36), 209, 0, 0);
        }
        if (this.cursorX2 == 2) {
            g.drawImage(getCachedImage(37), 31, this.cursorY, 0);
            if (this.cursorY > 0) {
                    this.cursorY -= 53;
            }
            else {
                    this.cursorX2 = 3;
                    this.cursorY = 320;
                    g.setColor(0xFFFFFF);
                    g.fillRect(31, 0, 40, 320);
            }
        }
        else if (this.cursorX2 > 2) {
                g.drawImage(getCachedImage(37), 31, 0, 0);
        }
        if (this.cursorX2 == 3) {
            g.drawImage(getCachedImage(38), 169, this.selectedIndex, 0);
            if (this.selectedIndex < 0) {
                    this.selectedIndex += 53;
            }
            else {
                    this.cursorX2 = 4;
                    this.selectedIndex = -320;
                    g.setColor(0xFFFFFF);
                    g.fillRect(169, 0, 40, 320);
            }
        }
        else if (this.cursorX2 > 3) {
                g.drawImage(getCachedImage(38), 169, 0, 0);
        }
        if (this.cursorX2 == 4) {
            g.drawImage(getCachedImage(39), 71, this.cursorY, 0);
            if (this.cursorY > 0) {
                    this.cursorY -= 53;
            }
            else {
                    this.cursorX2 = 5;
                    this.cursorY = 320;
                    g.setColor(0xFFFFFF);
                    g.fillRect(71, 0, 50, 320);
            }
        }
        else if (this.cursorX2 > 4) {
                g.drawImage(getCachedImage(39), 71, 0, 0);
        }
        if (this.cursorX2 == 5) {
            g.drawImage(getCachedImage(40), 121, this.selectedIndex, 0);
            if (this.selectedIndex < 0) {
                    this.selectedIndex += 53;
            }
            else {
                    this.cursorX2 = 6;
                    this.selectedIndex = -320;
                    g.setColor(0xFFFFFF);
                    // The full-screen white fill flashes once when the last panel lands.
                    g.fillRect(0, 0, 240, 320);
            }
        }
        else if (this.cursorX2 > 5) {
                g.drawImage(getCachedImage(40), 121, 0, 0);
        }
        if (this.cursorX2 >= 6 && this.cursorX2 < 10) {
            g.drawImage(getCachedImage(41), 23, 186, 0);
            ++this.cursorX2;
        }
        if (this.cursorX2 >= 10 && this.cursorX2 < 14) {
            g.drawImage(getCachedImage(42), 22, 186, 0);
            ++this.cursorX2;
        }
        if (this.cursorX2 < 14 || this.cursorX2 >= 20) {
            if (this.cursorX2 > 19) {
                g.drawImage(getCachedImage(43), 7, 171, 0);
            }
        }
        else {
            g.drawImage(getCachedImage(43), 7, 171, 0);
            ++this.cursorX2;
        }

        if (this.cursorX2 == 20) {
            g.drawImage(getCachedImage(62), 65, 270 + menuIndex, 0);
            drawFrame(g,0, getCachedImage(63), 45 + currentMenu, 275 + menuIndex, 0, 0,13,17);
            drawFrame(g,0, getCachedImage(63), 180 + currentMenu, 275 + menuIndex, 2, 0,13,17);
            // Each frame height is 112 divided by the number of menu entries.
            drawFrame(g,selectedMenuItem, getCachedImage(61), 74, 275 + menuIndex, 0, 0,91,112 / menuItemNames.length);

            if (isMenuOpen && messageLines != null) {
                // The confirm box is centred on y 160 with 5 pixels padding top and bottom.
                int height = lineHeight * messageLines.length + 10;
                int top = 160 - height / 2;
                drawCornerFramedBox(g,null, 0, top, 240, height, 15393994, 16711552);
                for (int k5 = 0; k5 < messageLines.length; ++k5) {
                    int j6 = 240 - font.stringWidth(messageLines[k5]) >> 1;
                    drawOutlinedString(g, messageLines[k5], j6, top + 5 + k5 * lineHeight);
                }

                drawArrowLeft(g, 0, 320);
                drawArrowRight(g, 240, 320);
                return;
            }
        }
    }

    private void handleTitleInput() {
        // Input is ignored until the intro has nearly finished.
        if (this.cursorX2 < 13) {
            return;
        }
        if (isKeyPressed(513)) {
            --this.selectedMenuItem;
            if (this.selectedMenuItem < 0) {
                // Up wraps from the first entry to the last; down wraps with modulo.
                this.selectedMenuItem = this.menuCount - 1;
            }
        } else if (isKeyPressed(1026)) {
            this.selectedMenuItem = (this.selectedMenuItem + 1) % this.menuCount;
        } else if (isKeyPressed(176)) {
            // While the overwrite prompt is open, confirm wipes the store and starts a new game,
            // regardless of the menu selection.
            if (isMenuOpen) {
                clearRecordStore();
                isMenuOpen = false;
                startNewGame = true;
                dirty2 = true;
                startScene((byte)100,7);
                return;
            }
            switch (this.selectedMenuItem) {
                case 6: {
                    startScene((byte)9,4);
                    break;
                }
                case 5: {
                    startScene((byte)5,4);
                    break;
                }
                case 4: {
                    startScene((byte)6,4);
                    break;
                }
                case 3: {
                    startScene((byte)7,4);
                    break;
                }
                case 2: {
                    this.isDialogOpen2 = true;
                    break;
                }
                case 1: {
                    if (isDemo) {
                        try {
                            // The class is looked up only to tell environments apart; when it
                            // exists the option is refused with a message.
                            Class.forName("java.lang.RuntimePermission");
                            showToast("不能在KE模拟器上运行");
                            return;
                        } catch (ClassNotFoundException ex3) {
                            ex3.printStackTrace();
                            // The second environment is identified by its exact total memory; any
                            // other value falls through to the normal path.
                            if (Runtime.getRuntime().totalMemory()==8000000) {
                                showToast("不能在手机顽童模拟器上运行");
                                return;
                            } else if (saveExists()) {
                                continueGame = true;
                            } else {
                                startNewGame = true;
                            }
                            dirty2 = true;
                            startScene((byte)10,7);
                        }
                    } else {
                        if (saveExists()) {
                            continueGame = true;
                            dirty2 = true;
                            startScene((byte)10,7);
                        } else {
                            showToast("当前无可用进度");
                        }
                    }
                    break;
                }
                case 0: {
                    if (isDemo) {
                        try {
                            Class.forName("java.lang.RuntimePermission");
                            showToast("不能在KE模拟器上运行");
                            return;
                        } catch (ClassNotFoundException ex3) {
                            ex3.printStackTrace();
                            if (Runtime.getRuntime().totalMemory()==8000000) {
                                showToast("不能在手机顽童模拟器上运行");
                            } else if (saveExists()) {
                                // With a save present, New Game asks for confirmation first; the
                                // wrap uses '~' as break character.
                                messageLines = wrapText("选择新游戏会清除已有存档，是否继续？",font,230,'~');
                                isMenuOpen = true;
                            } else {
                                startNewGame = true;
                                dirty2 = true;
                                startScene((byte)100,7);
                            }
                        }
                    } else {
                        if (saveExists()) {
                            messageLines = wrapText("选择新游戏会清除已有存档，是否继续？",font,230,'~');
                            isMenuOpen = true;
                        } else {
                            startNewGame = true;
                            dirty2 = true;
                            startScene((byte)100,7);
                        }
                    }
                    break;
                }
            }
        } else if (isKeyPressed(64) && isMenuOpen) {
            isMenuOpen = false;
        }
    }
}
