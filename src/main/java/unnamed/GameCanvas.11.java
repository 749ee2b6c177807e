package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {
    public static Font tipFont = Font.getFont(0, 0, 8);
    public static Font textFont;
    public static final int screenWidth;
    public static final int lineHeight;
    public static boolean paused;
    public static boolean pauseRequested;
    public static Portrait currentLevel;
    public static Main game;
    public boolean needsRedraw;
    public boolean keyBlocked;
    public static int currentMenu;
    public static int menuIndex;
    public static boolean dialogOpen;
    public boolean menuOpen;
    public boolean menuDirty;
    public static boolean hasSaveData;
    public static boolean battleStarted;
    public static boolean roundOver;
    public static int battleResult;
    public static MapData mapData;
    public static ItemList bulletList;
    public static ItemList cardDeck;
    public static ItemList cardStack;
    public static int battleFrom;
    public static int battleTo;
    public static int battleStep;
    public static int[] intBuffer1;
    public static int[] flags;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static int pendingAction;
    public static boolean isBattleMode;
    public static int battleTurn;
    public static boolean isSceneBlocked;
    public static Portrait battleSprite;
    public static boolean isDialogOpen;
    public static int spriteDuration;
    public static int menuOffsetY;
    public static int viewX;
    public static int viewY;
    public static int viewMode;
    public int column;
    public int menuCount;
    public static int charWidth;
    public static int saveSlot;
    public static int charHeight;
    public static int[] levelB;
    public static int[] levelC;
    public static boolean introDone;
    public static boolean isCutscene;
    public static String currentText;
    public static int messageTimer;
    public static String nextText;
    public static String currentMessage;
    public static int textStyle;
    public static String statusText;
    public static String helpText;
    public static byte maxItemSlots;
    public static byte avatarId;
    public static boolean inputLocked;
    public static Portrait drawList;
    public static int shakeTimer;
    public static int shakeAmount;
    public static boolean isDataLoaded;
    public static String[] messageLines;
    public static byte unlockedSlots;
    public static boolean isShowingRecord;
    public static boolean isRecordSaved;
    public static final short[] damageTable;
    public static int scriptCount;
    public static int lastTileX;
    public static int lastTileY;
    public static short[][][] terrainMap;
    public static short[] terrainRow;
    public static boolean autoAdvance;
    public static boolean isEventActive;
    public static Portrait eventList;
    public static boolean isBossDefeated;
    public static int questProgress;
    public static boolean isLoaded;
    public static byte screenState;
    private byte colorIndex2;
    public static byte nextState;
    public static int stateTimer;
    public int flags2;
    public boolean isMenuFocused;
    public boolean isSubmenuOpen;
    public boolean fastMode;
    public int loadingProgress;
    public int progressStep;
    public static boolean chunkDone;
    public static int buttonWidth;
    public static int buttonX;
    public static int buttonIndex;
    public static int buttonFocus;
    public static boolean isMsgBoxLocked;
    public static boolean isMsgFinished;
    public static boolean isListBoxEmpty;
    public static boolean hintDone;
    public static boolean fadeDone;
    public static boolean isImageHidden;
    public static boolean flashDone;
    public static boolean isSpriteHidden;
    public static boolean isInputActive;
    public static Skill[] itemPool;
    public static String[] sceneNames;
    public static boolean respawnEnabled;
    public static boolean autoScrollText;
    public static byte[] fileBuffer;
    public static int frameCount2;
    public static boolean isMapDirty;
    public static Portrait[] actors;
    public static int currentSound;
    public static int currentLoops;

    // 逐条展开图片，展开完成后整体绘制
    private static void drawSlideIn(Graphics g, Image img, int x, int y) {
        // Each call grows every strip by one row until buttonFocus reaches buttonIndex, which is
        // the strip height. After that the whole image is drawn and buttonWidth is set to -1 as a
        // done marker.
        if (buttonFocus < buttonIndex) {
            buttonFocus++;
            for (int i = buttonX - 1; --i >= 0; ) {
                int sy = y + i * buttonIndex;
                drawClippedImage(g, img, x, sy, 0, i * buttonIndex, img.getWidth(), buttonFocus);
            }
        } else {
            buttonWidth = -1;
            g.drawImage(img, x, y, 0);
        }
    }

    /**
     * Only runs while this canvas is the current Displayable and no record prompt, message box or
     * queued card is pending. Otherwise the command is skipped and is retried on the next step.
     * Most commands run in two phases: while isEventActive is true they start an effect and clear
     * the flag; on later steps they poll a completion flag and call advanceScript once it is set.
     */
    private static void executeCommand(short[] args) {
        if (Display.getDisplay(game).getCurrent() != Main.canvas) {
            return;
        }
        if (isShowingRecord || isMsgBoxLocked || !cardStack.isEmpty()) {
            return;
        }
        switch (args[0]) {
            case 5: {
                short type = args[4];
                if (isEventActive) {
                    switch (type) {
                        case 0:
                            openDialog(readString(args[1]), readString(args[2]), args[3]);
                            break;
                        case 1:
                            showToast(readString(args[2]));
                            break;
                        case 2:
                            showScroll(readString(args[2]));
                            break;
                    }
                    // Clearing the flag switches this command to its polling phase, so the dialog
                    // is opened only once.
                    isEventActive = false;
                    break;
                }
                switch (type) {
                    case 0:
                        if (chunkDone) {
                            closeDialog();
                            advanceScript();
                        }
                        break;
                    case 1:
                        if (isMsgFinished) {
                            hideToast();
                            advanceScript();
                        }
                        break;
                    case 2:
                        if (isListBoxEmpty) {
                            hideScroll();
                            advanceScript();
                        }
                        break;
                }
                break;
            }
            case 37: {
                if (isEventActive) {
                    if (args[1] == 0) {
                        isBattleMode = true;
                    } else {
                        isBattleMode = false;
                    }
                    battleTurn = args[2];
                    if (battleTurn == 0) {
                        pendingAction = 0;
                    } else if (battleTurn == 1) {
                        pendingAction = 255;
                    }
                    isEventActive = false;
                    break;
                } else {
                    // Waits until pendingAction reaches its target: at least 250 when counting up
                    // from 0, or at most 10 when counting down from 255. Any other turn value
                    // stalls here.
                    if (battleTurn == 0) {
                        if (pendingAction >= 250) {
                            advanceScript();
                        }
                    } else if (battleTurn == 1) {
                        if (pendingAction <= 10) {
                            advanceScript();
                        }
                    }
                }
                break;
            }
            case 11: {
                isSceneBlocked = false;
                advanceScript();
                openScene(args[1], args[2], args[3], args[4]);
                break;
            }
            // Opcodes 23 and 24 first save the leader position, every actor's x and baseY, and the
            // leader state, so the scene can be restored after the battle. The script is advanced
            // first, so it has already moved on when the scene starts.
            case 23: {
                advanceScript();

                maxItemSlots = avatarId;

                isCutscene = false;

                battleFrom = currentLevel.x;
                battleTo = currentLevel.y;
                intBuffer1 = new int[frameCount2];
                flags = new int[frameCount2];
                for (int i = 0; i < frameCount2; i++) {
                    intBuffer1[i] = actors[i].x;
                    flags[i] = actors[i].baseY;
                }
                battleStep = currentLevel.getState();

                saveSlot = args[1];
                charWidth = args[2];
                charHeight = args[3];
                // args[3] gives the length of both arrays. levelB reads from index 4 and levelC
                // from index 6, so they overlap unless the length is at most 2. For example, with
                // length 2, levelB takes args[4..5] and levelC takes args[6..7].
                levelB = new int[args[3]];
                levelC = new int[args[3]];
                for (int i = 0; i < levelB.length; i++) {
                    levelB[i] = args[4 + i];
                }
                for (int i = 0; i < levelC.length; i++) {
                    levelC[i] = args[6 + i];
                }

                // Once the intro is done, the turn is settled directly and no transition scene
                // starts.
                if (introDone) {
                    settleTurn();
                    return;
                }

                if (charWidth == 0) {
                    currentLevel.overlay.setFlag(16, true);
                }
                Main.canvas.startScene((byte) 28, 7);
                break;
            }
            case 24: {
                advanceScript();

                maxItemSlots = avatarId;

                isCutscene = true;

                battleFrom = currentLevel.x;
                battleTo = currentLevel.y;
                intBuffer1 = new int[frameCount2];
                flags = new int[frameCount2];
                for (int i = 0; i < frameCount2; i++) {
                    intBuffer1[i] = actors[i].x;
                    flags[i] = actors[i].baseY;
                }
                battleStep = currentLevel.getState();

                saveSlot = args[1];
                charWidth = args[2];
                charHeight = args[3];
                levelB = new int[args[3]];
                levelC = new int[args[3]];
                for (int i = 0; i < levelB.length; i++) {
                    levelB[i] = args[4 + i];
                }
                for (int i = 0; i < levelC.length; i++) {
                    levelC[i] = args[6 + i];
                }
                // Opcode 24 also carries text fields for the cutscene in args[8] to args[14],
                // which are why it sets isCutscene to true.
                currentText = readString(args[8]);
                messageTimer = args[9];
                nextText = readString(args[10]);
                currentMessage = readString(args[11]);
                textStyle = args[12];
                statusText = readString(args[13]);
                helpText = readString(args[14]);

                Main.canvas.startScene((byte) 28, 7);
                break;
            }
            case 35: {
                advanceScript();

                battleSprite = createObject(args[1], 0, false);
                battleSprite.setAnimation(args[2], true);
                spriteDuration = args[3];

                battleSprite.x = 120;
                battleSprite.y = 160;
                menuOffsetY = 0;

                isDialogOpen = true;

                break;
            }
            case 28: {
                addReward(args[1], true);
                advanceScript();
                break;
            }
            case 9: {
                if (showTaskUpdate(args[1])) {
                    advanceScript();
                }
                break;
            }
            case 20: {
                if (isEventActive) {
                    lockInput();
                    isEventActive = false;
                } else {
                    if (!inputLocked) {
                        advanceScript();
                    }
                }
                break;
            }
            case 34: {
                advanceScript();

                Portrait targetObj = findObjectById(args[2]);
                // Ids that resolve to type -1 or 4 fall back to the current leader. This same rule
                // is repeated for every object lookup below.
                if (targetObj.typeId == -1 || targetObj.typeId == 4) {
                    targetObj = currentLevel;
                }

                // args[1] equal to 0 creates an off-screen buffer the size of the target and draws
                // the target through it. Any other value drops the buffer, its Graphics and its
                // MapData.
                if (args[1] == 0) {
                    targetObj.usesBuffer = true;
                    targetObj.bufferEnd = args[3] + args[4];
                    try {
                        // If image creation fails, the exception is only printed, and mapData
                        // keeps its previous value or null before mode is set on it.
                        backgroundImage = Image.createImage(targetObj.width, targetObj.height);
                        screenGraphics = backgroundImage.getGraphics();
                        mapData = new MapData(backgroundImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    targetObj.bufferStart = args[4];
                    mapData.mode = args[5];
                    MapData.setSpeed(args[6]);
                } else {
                    if (backgroundImage != null) {
                        backgroundImage = null;
                    }
                    if (mapData != null) {
                        mapData = null;
                    }
                    if (screenGraphics != null) {
                        screenGraphics = null;
                    }
                    targetObj.usesBuffer = false;
                }
                break;
            }
            case 17: {
                if (isEventActive) {
                    drawList = findObjectById(args[1]);
                    if (drawList.typeId == -1 || drawList.typeId == 4) {
                        drawList = currentLevel;
                    }
                    shakeTimer = args[2];
                    shakeAmount = args[3];
                    drawList.shakeOffset = computeOffset(shakeTimer, shakeAmount, drawList);
                    drawList.setAnimation(drawList.shakeOffset + 4, true);
                    isDataLoaded = true;
                    isEventActive = false;
                } else {
                    // Advances only once isDataLoaded has been cleared elsewhere, which marks the
                    // shake as finished.
                    if (!isDataLoaded) {
                        isDataLoaded = false;
                        drawList = null;
                        advanceScript();
                    }
                }
                break;
            }
            case 10: {
                advanceScript();
                viewX = args[1];
                viewY = args[2];
                break;
            }
            case 38: {
                advanceScript();
                break;
            }
            case 21: {
                GameCanvas.getInstance().startScene((byte) 13, 6);
                break;
            }
            case 18: {
                if (isEventActive) {
                    isBossDefeated = true;

                    eventList = findObjectById(args[1]);
                    if (eventList.typeId == -1 || eventList.typeId == 4) {
                        eventList = currentLevel;
                    }

                    eventList.effect.setFlag(16, false);
                    eventList.effect.setAnimation(args[2], true);
                    isEventActive = false;
                } else {
                    if (eventList.effect.hasFlag(16)) {
                        advanceScript();
                        isBossDefeated = false;
                    }
                }
                break;
            }
            case 13: {
                eventList = findObjectById(args[1]);
                if (eventList.typeId == -1 || eventList.typeId == 4) {
                    eventList = currentLevel;
                }
                // args[2] not equal to 0 sets flag 8. args[3] equal to 0 sets flag 16. The senses
                // of the two arguments are opposite.
                eventList.setFlag(8, args[2] == 0 ? false : true);
                eventList.setFlag(16, args[3] == 0 ? true : false);
                advanceScript();
                break;
            }
            case 30: {
                if (isEventActive) {
                    addItemStack(args[1], true, args[2]);
                    isEventActive = false;
                } else {
                    if (isMsgFinished) {
                        hideToast();
                        advanceScript();
                    }
                }
                break;
            }
            case 12: {
                // Sound changes are skipped once the intro is done, but the script still advances.
                if (!introDone) {
                    short id = args[1];
                    if (args[2] == 0) {
                        stopCurrentSound();
                        playSound(id, -1);
                    } else {
                        stopCurrentSound();
                    }
                }
                advanceScript();
                break;
            }
            case 39: {
                Profile p = (Profile) cardDeck.get(args[1]);
                Object s = null;
                p.skills.add(itemPool[args[2]]);
                advanceScript();
                break;
            }
            case 26: {
                addSkill(args[1], true);
                advanceScript();
                break;
            }
            case 8: {
                short task = args[1];
                if (isEventActive) {
                    switch (task) {
                        case 0:
                            startWipe(args[2]);
                            break;
                        case 1:
                            startFlash(args[2]);
                            break;
                        case 2:
                            startShake(args[2]);
                            break;
                    }
                    isEventActive = false;
                } else {
                    switch (task) {
                        case 0:
                            if (isImageHidden) {
                                stopWipe();
                                advanceScript();
                            }
                            break;
                        case 1:
                            if (isSpriteHidden) {
                                stopShake();
                                advanceScript();
                            }
                            break;
                        case 2:
                            if (flashDone) {
                                stopFlash();
                                advanceScript();
                            }
                            break;
                    }
                }
                break;
            }
            case 19: {
                if (isEventActive) {
                    switch (args[1]) {
                        case 0:
                            if (hasSaveData) {
                                hasSaveData = false;
                                battleStarted = true;
                            }
                            break;
                        case 1:
                            if (!hasSaveData) {
                                hasSaveData = true;
                                battleStarted = true;
                            }
                            break;
                    }
                    isEventActive = false;
                } else {
                    if (!battleStarted) {
                        advanceScript();
                    }
                }
                break;
            }
            case 6: {
                // Waits until the key whose bit number is args[1] is pressed.
                if (isKeyPressed(1 << args[1])) {
                    advanceScript();
                }
                break;
            }
            case 22: {
                if (isEventActive) {
                    showHint(args[1], args[2] == 0, readString(args[3]));
                    isEventActive = false;
                } else {
                    if (hintDone) {
                        advanceScript();
                    }
                }
                break;
            }
            case 7: {
                if (isEventActive) {
                    startFade(args[1]);
                    if (args[1] == 0) {
                        showBanner(sceneNames[battleResult]);
                    }
                    isEventActive = false;
                } else {
                    if (fadeDone) {
                        advanceScript();
                    }
                }
                break;
            }
            case 14: {
                if (isEventActive) {
                    Portrait targetObj = findObjectById(args[1]);
                    if (targetObj.typeId == -1 || targetObj.typeId == 4) {
                        targetObj = currentLevel;
                    }
                    setScrollTarget(targetObj, args[2] == 1 ? true : false);

                    isEventActive = false;
                    autoScrollText = true;
                } else {
                    if (respawnEnabled) {
                        advanceScript();
                    }
                }
                break;
            }
            case 15: {
                eventList = findObjectById(args[1]);
                if (eventList.typeId == -1 || eventList.typeId == 4) {
                    eventList = currentLevel;
                }
                // The action starts in the setup pass, and the next pass advances at once without
                // waiting for it to finish.
                if (isEventActive) {
                    isBossDefeated = true;
                    if (args[3] == 0) {
                        eventList.setAction(args[2], true, true);
                    } else {
                        eventList.setAction(args[2], true, false);
                    }
                    isEventActive = false;
                } else {
                    isBossDefeated = false;
                    advanceScript();
                }
                break;
            }
            case 31: {
                if (isEventActive) {
                    addItem(args[1], true);
                    isEventActive = false;
                } else {
                    if (isMsgFinished) {
                        hideToast();
                        advanceScript();
                    }
                }
                break;
            }
            case 33: {
                advanceScript();
                break;
            }
            case 25: {
                addMoney(args[1], true);
                addExperience(args[2], true);
                advanceScript();
                break;
            }
            case 36: {
                advanceScript();
                if (args[1] == 0) {
                    isMapDirty = true;
                } else {
                    isMapDirty = false;
                }
                break;
            }
            case 32: {
                if (isEventActive) {
                    getInstance().loadStage(args[1]);
                    isEventActive = false;
                } else {
                    if (isInputActive) {
                        advanceScript();
                    }
                }
                break;
            }
            case 16: {
                Portrait t;
                if (isEventActive) {
                    t = findObjectById(args[1]);
                    if (t.typeId == -1 || t.typeId == 4) {
                        t = currentLevel;
                    }
                    t.x = args[2];
                    t.y = args[3];
                    t.baseY = t.y;
                    isEventActive = false;
                } else {
                    advanceScript();
                }
                break;
            }
            case 29: {
                if (isEventActive) {
                    switch (args[1]) {
                        case 0:
                            avatarId = 4;
                            break;
                        case 1:
                            avatarId = 7;
                            break;
                        case 2:
                            avatarId = 8;
                            break;
                        case 3:
                            avatarId = 9;
                            break;
                        case 4:
                            avatarId = 10;
                            break;
                    }

                    // Clears every hero's selection first, so at most one hero ends up selected:
                    // the one whose heroId equals the new avatarId. Avatar 4 leaves no hero
                    // selected.
                    if (avatarId != 4) {
                        for (int i = 0; i < bulletList.size; i++) {
                            Hero hero = (Hero) bulletList.get(i);
                            if (hero.selected) {
                                hero.selected = false;
                            }
                        }
                        for (int i = 0; i < bulletList.size; i++) {
                            Hero hero = (Hero) bulletList.get(i);
                            if (avatarId == (byte) hero.heroId) {
                                avatarId = (byte) hero.heroId;
                                hero.selected = true;
                            }
                        }
                    } else {
                        for (int i = 0; i < bulletList.size; i++) {
                            Hero hero = (Hero) bulletList.get(i);
                            if (hero.selected) {
                                hero.selected = false;
                            }
                        }
                    }

                    if (avatarId != currentLevel.typeId) {
                        Portrait.refreshLeader();
                    }

                    isEventActive = false;
                } else {
                    advanceScript();
                }
                break;
            }
            case 27: {
                // With all party slots full, the first pass shows the unlock prompt and stays on
                // this command. After the record flag is set elsewhere, the next pass clears the
                // prompt and skips adding the partner.
                if (cardDeck.size == unlockedSlots) {
                    if (!isRecordSaved) {
                        isShowingRecord = true;
                        // 230 is the wrap width passed to wrapText, and '~' is passed as its
                        // marker character.
                        messageLines = wrapText("队友格已满，无法接纳新队友。开启5个队友格，共需2500金币。是否开启？", textFont, 230, '~');
                        break;
                    }
                    isRecordSaved = false;
                    isShowingRecord = false;
                    advanceScript();
                } else {
                    addPartner(args[1], true, args[2]);
                    advanceScript();
                }
                break;
            }
        }
    }

    /**
     * Parses the script table from fileBuffer starting at offset and returns the offset just past
     * it. An offset of 0 means there is no script block: nothing is parsed, the tables keep their
     * old contents, and 1 is returned. Layout: one count byte, then per script a short row value,
     * a short command count, then per command an opcode byte, a byte holding the number of short
     * arguments, and that many shorts.
     */
    private static int loadScript(int offset) {
        short eventCount;
        if (offset == 0) {
            return ++offset;
        } else {
            scriptCount = readByte(fileBuffer, offset);
            offset++;
            terrainMap = new short[scriptCount][][];
            terrainRow = new short[scriptCount];
            for (int i = 0; i < terrainMap.length; i++) {
                terrainRow[i] = readShort2(fileBuffer, offset);
                offset += 2;
                eventCount = readShort2(fileBuffer, offset);
                offset += 2;
                terrainMap[i] = new short[eventCount][];
                for (int j = 0; j < eventCount; j++) {
                    byte opcode = readByte(fileBuffer, offset);
                    offset += 1;
                    // The stored byte is the argument count, and one slot is added for the opcode,
                    // so a command with 3 arguments becomes a 4-element array whose element 0 is
                    // the opcode.
                    int length = readByte(fileBuffer, offset) + 1;
                    offset += 1;
                    terrainMap[i][j] = new short[length];
                    // Element 0 always holds the opcode because dispatchOp and executeCommand
                    // switch on args[0], and their arguments start at index 1.
                    terrainMap[i][j][0] = opcode;
                    for (int k = 1; k < length; k++) {
                        terrainMap[i][j][k] = readShort2(fileBuffer, offset);
                        offset += 2;
                    }
                }
            }
        }
        return offset;
    }

    /**
     * Starts script number index at its first command. isEventActive is set so the first pass of a
     * two-phase command does its setup. questId is stored for opcode 4, which looks up that object
     * and runs its command.
     */
    public static void startScript(int index, int questId) {
        autoAdvance = true;
        lastTileX = index;
        lastTileY = 0;
        isEventActive = true;
        questProgress = questId;
    }

    /**
     * Sets both indexes to -1, so stepScript must not run before startScript. autoAdvance being
     * false is what keeps it from doing so.
     */
    private static void resetScript() {
        autoAdvance = false;
        lastTileY = -1;
        lastTileX = -1;
        isEventActive = false;
        questProgress = -1;
    }

    /**
     * Runs the current command of the active script, once per call. Commands that wait on a
     * condition leave lastTileY unchanged, so they are run again on the next call until the
     * condition holds.
     */
    public static void stepScript() {
        if (!autoAdvance) {
            return;
        }
        // lastTileX picks the script and lastTileY the command inside it. startScript sets both,
        // and advanceScript moves lastTileY forward.
        dispatchOp(terrainMap[lastTileX][lastTileY]);
    }

    // 0~4 与 -1 为流程控制指令，其余交给 executeCommand
    private static void dispatchOp(short[] args) {
        switch (args[0]) {
            case 0: {
                short var = args[1];
                short arg1 = args[2];
                // args[3] selects the operand source: 0 uses the literal args[4], and 1 uses
                // damageTable[args[5]]. Any other value leaves the variable unchanged but still
                // advances.
                switch (args[3]) {
                    case 0:
                        damageTable[var] = applyArithmetic(damageTable[var], arg1, args[4]);
                        break;
                    case 1:
                        damageTable[var] = applyArithmetic(damageTable[var], arg1, damageTable[args[5]]);
                        break;
                }
                advanceScript();
                break;
            }
            case 1: {
                boolean cond = false;
                short var = args[1];
                short arg1 = args[2];
                switch (args[3]) {
                    case 0:
                        cond = compareValues(damageTable[var], arg1, args[4]);
                        break;
                    case 1:
                        cond = compareValues(damageTable[var], arg1, damageTable[args[5]]);
                        break;
                }
                if (!cond) {
                    // When the condition fails, the jump target is taken from the last argument,
                    // whatever the argument count is.
                    lastTileY = args[args.length - 1];
                }
                advanceScript();
                break;
            }
            case 2: {
                lastTileY = args[1];
                advanceScript();
                break;
            }
            case 3: {
                advanceScript();
                break;
            }
            case 4: {
                // Opcode 4 hands control to the object named by questProgress and does not
                // advance. That object's command is expected to move the script on; otherwise this
                // command repeats on every step.
                Portrait t = findObjectById(questProgress);
                t.runCommand(args[1]);
                break;
            }
            case -1: {
                advanceScript();
                break;
            }
            default: {
                executeCommand(args);
                break;
            }
        }
    }

    /**
     * Moves to the next command and runs it straight away in the same call. A chain of instant
     * commands therefore runs to completion in one step, recursing once per command. isEventActive
     * is set first so the next command starts in its setup phase.
     */
    private static void advanceScript() {
        isEventActive = true;
        lastTileY++;
        // The last entry of each script is never dispatched; reaching it ends the script. For
        // example, in a script of 5 commands, indexes 0 to 3 run, and moving to index 4 calls
        // resetScript.
        if (lastTileY < terrainMap[lastTileX].length - 1) {
            dispatchOp(terrainMap[lastTileX][lastTileY]);
        } else {
            resetScript();
        }
    }

    /**
     * mode selects the comparison: 0 is <, 1 is <=, 2 is >, 3 is >=, 4 is ==, and 5 is !=. Any
     * unknown mode counts as false, which makes opcode 1 take its jump.
     */
    private static boolean compareValues(int a, int mode, int b) {
        switch (mode) {
            case 0:
                if (a < b) return true;
                return false;
            case 1:
                if (a <= b) return true;
                return false;
            case 2:
                if (a > b) return true;
                return false;
            case 3:
                if (a >= b) return true;
                return false;
            case 4:
                if (a == b) return true;
                return false;
            case 5:
                if (a != b) return true;
                return false;
            default:
                return false;
        }
    }

    /**
     * Computes in int and then narrows to short. Only results above 32767 throw; values below
     * -32768 wrap silently when cast. Modes 4 and 5 throw ArithmeticException when b is 0. Mode 7
     * ignores a, and mode 11 is a bitwise NOT of b. An unknown mode returns a unchanged.
     */
    private static short applyArithmetic(int a, int mode, int b) {
        int result = a;
        switch (mode) {
            case 0:
                result = b;
                break;
            case 1:
                result = a + b;
                break;
            case 2:
                result = a - b;
                break;
            case 3:
                result = a * b;
                break;
            case 4:
                result = a / b;
                break;
            case 5:
                result = a % b;
                break;
            case 6:
                result = a + b;
                break;
            case 7:
                result = Math.abs(b);
                break;
            case 8:
                result = a & b;
                break;
            case 9:
                result = a | b;
                break;
            case 10:
                result = a ^ b;
                break;
            case 11:
                result = ~b;
                break;
            case 12:
                result = a << b;
                break;
            case 13:
                result = a >> b;
                break;
        }
        if (result > 32767) throw new NumberFormatException("数据溢出");
        return (short) result;
    }

    /**
     * When the canvas is hidden, a redraw and an input reset are requested only once, and the
     * current sound is stopped.
     */
    public final void hideNotify() {
        isLoaded = true;
        if (!needsRedraw) {
            needsRedraw = true;
            resetInput();
        }
        stopSound(currentSound, false);
    }

    public final void showNotify() {
        isLoaded = false;
    }

    /**
     * flags bits: 1 shows the loading screen with tips and runs progress on a thread; 2 reapplies
     * the previous colour index; 4 loads the next stage; 8 stops sound now; 16 restarts the
     * current sound when the scene ends.
     */
    public final void startScene(byte next, int flags) {
        resetInput();
        this.flags2 = flags;
        if ((flags & 8) != 0) {
            stopCurrentSound();
        }
        stateTimer = 0;
        nextState = next;
        // The outgoing screenState is kept so that flag 2 can reapply it in finishScene.
        colorIndex2 = screenState;
        fastMode = (flags & 1) != 0;
        startAnimation();
    }

    private void startAnimation() {
        isMenuFocused = false;
        isSubmenuOpen = true;
        loadingProgress = 0;
        progressStep = 1;
        if (fastMode) {
            // The wrapped tip text is discarded here. Calling wrapText is probably for its side
            // effects, which this code does not show.
            wrapText(GameConstants.tipTexts[randomInRange(0, 0, GameConstants.tipTexts.length)], textFont, 230, '^');
            getCachedImage(68);
            getCachedImage(69);
            getCachedImage(70);
            getCachedImage(71);
            // 在子线程中推进加载进度并重绘
            new Thread() {
                public void run() {
                    // The loop ends only when loadingProgress is exactly 140, so every path clamps
                    // to 140 rather than letting the value overshoot. Until finishScene sets
                    // isMenuFocused, progress moves 1 per 30 ms frame. Once it is set, the step
                    // grows to 10 per frame.
                    while (loadingProgress != 140) {
                        loadingProgress += progressStep;
                        if (isMenuFocused) {
                            if (fastMode) {
                                progressStep += 10;
                                if (progressStep > 10) {
                                    progressStep = 10;
                                }
                            } else {
                                loadingProgress = 140;
                            }
                        }
                        if (loadingProgress > 140) {
                            loadingProgress = 140;
                        }
                        try {
                            GameCanvas.this.repaint();
                            GameCanvas.this.serviceRepaints();
                            Thread.sleep(30L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    private static void loadIcons() {
        clearCachedImage(68);
        clearCachedImage(69);
        clearCachedImage(70);
        clearCachedImage(71);
    }

    /**
     * The first call applies the optional colour and stage changes only once, guarded by
     * isMenuFocused. Without fast mode, the scene completes in that same call. With fast mode, it
     * waits until the loading thread reaches 140.
     */
    private void finishScene() {
        if (!isMenuFocused) {
            if ((flags2 & 2) != 0) {
                applyColorIndex(colorIndex2);
            }
            if ((flags2 & 4) != 0) {
                applyLoadStage(nextState);
            }
            if (!fastMode) {
                loadingProgress = 138;
            }
            isMenuFocused = true;
        }
        if (isMenuFocused && loadingProgress >= 140 || !fastMode) {
            isSubmenuOpen = false;
            resetInput();
            screenState = nextState;
            loadingProgress = 140;
            resetFade();
            // Releases the four loading-screen images that startAnimation cached.
            loadIcons();
            if ((flags2 & 16) != 0) {
                playSound(currentSound, currentLoops);
            }
        }
    }
}
