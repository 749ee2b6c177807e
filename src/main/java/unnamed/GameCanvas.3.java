package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable, GameConstants
{

  public static Font smallFont = Font.getFont(0,0,8);
  public static Font font;
  public static final int screenWidth;
  public static boolean paused;
  public static boolean soundEnabled;
  public static Actor currentLevel;
  public static Main game;
  public boolean needsRedraw;
  public boolean dirty;
  public static int currentMenu;
  public static int menuIndex;
  public static boolean dialogOpen2;
  public static boolean isDirty;
  public boolean dirty2;
  public boolean isMenuOpen2;
  public static boolean hasSaveData;
  public static boolean battleStarted;
  public static boolean isLoaded;
  public static int battleResult;
  public static MapData mapData;
  public static Campaign campaign;
  public static Actor cameraState;
  public static PlayerData player;
  public static ItemBag deckList;
  public static ItemBag bulletList;
  public static ItemBag cardDeck;
  public static ItemBag cardStack;
  public static int battleFrom;
  public static int battleTo;
  public static int battleStep;
  public static int[] intBuffer1;
  public static int[] flags;
  public static int gold;
  public static Image loadGImg;
  public static short[][] collisionData;
  public static TextScroller[] choices;
  public static boolean isBattleMode;
  public static int battleTurn;
  public static boolean restartPending;
  public static boolean bPrepareBattle;
  public static int menuOffsetX;
  public static int scrollX;
  public static int scrollY;
  public int cursorX;
  public int cursorY;
  public boolean isMenuOpen;
  public short[] activeSkills;
  public static int saveSlot;
  public static int charWidth;
  public static int[] levelExp;
  public static int[] levelHp;
  public static boolean isConfirmed;
  public static int CNPC;
  public static String helpText;
  public boolean isDialogOpen2;
  public boolean isBusy;
  public byte keyDirection;
  public byte menuCol;
  public byte menuPage2;
  public static byte difficulty;
  public static boolean confirmOpen;
  public static boolean advanceFlag;
  public static boolean[] awardedFlags;
  public static int gold2;
  public RecordData[] actorSlots;
  public Equipment[] equipSlots;
  public static byte maxItemSlots;
  public static byte avatarId;
  public static byte activeType;
  public static Actor activeEffect;
  public static boolean inputLocked;
  public static int lastTouchX;
  public static boolean isTouchDown;
  public static int helpPageCount;
  public static ItemBag activeBag;
  public static Actor drawList;
  public static Equipment bestDefense;
  public static Equipment armorSlot;
  public static byte unlockedSlots;
  public static boolean isShowingRecord;
  public static boolean isRecordSaved;
  public static boolean isCoinPicked;
  public static boolean autoAdvance;
  public static byte screenState;
  private byte colorIndex2;
  public boolean isSubmenuOpen;
  public static boolean dialogOpen;
  public static boolean isMsgBoxOpen;
  public static boolean isMsgBoxLocked;
  public static boolean hintActive;
  public static boolean fadeFull;
  public static boolean flashActive;
  public static int inputIndex;
  public static boolean isInputSubmitted;
  public static Equipment[] cards;
  public static ActorList actorList;
  public static RecordData[] actorPool;
  public static Hero[] enemies;
  public static DialogBox[] dialogPool;
  public static int spawnCounter;
  public static int spawnLimit;
  public static int frameCount2;
  public static short[] hpTable;
  public static int[] atkTable;
  public static int[] defTable;
  public static boolean isMapScrolling;
  public static Frame[] animFrames;
  public static Actor[] actors;
  public static int activeCountB;
  public static int activeCountA;
  public static boolean isSoundInit;
  public static int currentSound;
  public static int currentLoops;

  private void rebuildScene()
  {
    if (dirty2) {
      loadEquipment();
      loadItems();
      loadTasks();
      loadSkills();
      loadPetTalents();
      loadTrades();
      loadRoles();
      loadMounts();
      loadEnemies();
      loadSceneNames();
      loadNpcNames();
      loadDrops();
    }
    if (dialogOpen2) {
      for (int c = 0; c < actorPool.length; c++) {
        addItemStack(c, false, 0);
      }
      deckList.clear();
      cardDeck.clear();
      bulletList.clear();
      resetSceneData();
    }
    if (isDirty) {
      battleResult = 0;
      battleFrom = -1;
      battleTo = -1;
      resetCounters();
      addMoney(0, false);
      inputIndex = 0;
      avatarId = 4;
    }

    allocateObjects();

    loadMapInfo(battleResult);
    loadScript(loadEffects(loadAnimHeader()));

    // scene animations followed by the active skill animations
    short[] c = new short[hpTable.length + activeSkills.length];
    for (int d = 0; d < c.length; d++) {
      if (d < hpTable.length) {
        c[d] = hpTable[d];
      } else {
        c[d] = activeSkills[(d - hpTable.length)];
      }
    }

    // Dropped before loadAnimFrames so the old frame array can be collected while the new one is
    // built.
    animFrames = null;

    loadAnimFrames(c);

    for (int i = 0; i < c.length; i++) {
      prepareAnimImages(c[i], false);
    }

    loadTileData(battleResult);

    setupScreenSize();

    activeCountB = 0;
    activeCountA = 0;
    // For every state except 28 the saved positions are cleared (-1 means "keep the actor's own
    // position"); state 28 keeps the tables and instead revives fallen heroes with 1 hp.
    if (colorIndex2 != 28)
    {
      atkTable = new int[frameCount2];
      defTable = new int[frameCount2];
      for (int k = 0; k < frameCount2; k++) {
        atkTable[k] = -1;
        defTable[k] = 0;
      }
    }
    else {
      for (int i = 0; i < cardDeck.size; i++) {
        Hero hero;
        if ((hero = (Hero)cardDeck.get(i)).hp <= 0) {
          hero.hp = 1;
        }
      }
      avatarId = maxItemSlots;
    }
    for (int k = 0; k < frameCount2; k++) {
      actors[k].setId(k);
      actors[k].init();

      // A saved state and position are restored only when one was recorded, and never for type 2
      // actors.
      if ((atkTable[k] != -1) && (actors[k].type != 2)) {
        actors[k].state = atkTable[k];
        actors[k].posX = intBuffer1[k];
        actors[k].posY = flags[k];
        actors[k].baseY = actors[k].posY;
      }

      collectActiveObject(k);

      activeCountA += 1;
    }

    createObject(activeSkills[0], 0, true).follow(currentLevel);

    if (avatarId != 4) {
      createObject(avatarId, 0, true).follow(currentLevel);
    }
    for (int k = 0; k < frameCount2; k++) {
      // With no battle return position, the leader is placed on the avatar actor; posY and baseY
      // come from that actor's baseY and posY.
      if ((battleFrom == -1) && (battleTo == -1) && (actors[k].type == avatarId))
      {
        currentLevel.posX = actors[k].posX;
        currentLevel.posY = actors[k].baseY;
        currentLevel.baseY = actors[k].posY;
      }

      if ((actors[k].type == avatarId) && (!actors[k].hasFlag(8))) {
        actors[k].follow(currentLevel);
      }
      if (actors[k].type == avatarId) {
        // currentLevel ends up as the last avatar actor in the list, so later follow calls chain
        // behind it.
        currentLevel = actors[k];
      }

    }

    // Decides which actor leads: with save data the type 6 actor leads and the avatar and type 4
    // are hidden by flags 8 and 16; otherwise type 6 is hidden and the avatar leads.
    for (int k = 0; k < actors.length; k++) {
      if (hasSaveData) {
        if (actors[k].type == 6) {
          actors[k].setFlag(8, false);
          actors[k].setFlag(16, false);
          actors[k].follow(currentLevel);
          currentLevel = actors[k];
        }
        else if (actors[k].type == avatarId) {
          actors[k].setFlag(8, true);
          actors[k].setFlag(16, true);
        }

        if (actors[k].type == 4) {
          actors[k].setFlag(8, true);
          actors[k].setFlag(16, true);
        }
      } else {
        if (actors[k].type == 6) {
          actors[k].setFlag(8, true);
          actors[k].setFlag(16, true);
        }
        if (avatarId != 4) {
          if (actors[k].type == avatarId) {
            actors[k].setFlag(8, false);
            actors[k].setFlag(16, false);
            actors[k].follow(currentLevel);
            currentLevel = actors[k];
          }
          if (actors[k].type == 4) {
            actors[k].setFlag(8, true);
            actors[k].setFlag(16, true);
          }
        }
        else if (actors[k].type == avatarId) {
          actors[k].setFlag(8, false);
          actors[k].setFlag(16, false);
          actors[k].follow(currentLevel);
          currentLevel = actors[k];
        }
      }
    }
    // -1 means no facing was stored.
    if (battleStep != -1) {
      currentLevel.setDirection(battleStep, true);
    }
    // A stored battle position overrides the placement above; both coordinates must be set for it
    // to apply.
    if ((battleFrom != -1) && (battleTo != -1)) {
      currentLevel.posX = battleFrom;
      currentLevel.posY = battleTo;
      currentLevel.baseY = currentLevel.posY;
    }

    if (isDirty) {
      deckList.clear();
      cardDeck.clear();
      bulletList.clear();
      if (currentLevel != null) {
        // Only runs when a fresh start was requested; the player is rebuilt from the final avatar
        // type, so this must follow the type loops that reassign currentLevel.
        setupPlayer(currentLevel.type, "\u674e\u8f9e\u4e91", 1);
      }
      actorList.clear();
      for (int k = 0; k < actorPool.length; k++) {
        addItemStack(k, false, 0);
      }
      gold = 0;
      unlockedSlots = 5;
    }

    // cameraState and scroll reset must come after currentLevel is final so the view snaps to the
    // leader.
    cameraState = createObject(117, 0, false);
    scrollX = -1;
    scrollY = -1;
    setScrollTarget(currentLevel, true);
    fadeFull = true;
    // These one-shot requests are cleared only at the end, after every branch that reads them has
    // run.
    isDirty = false;
    dialogOpen2 = false;
    dirty2 = false;
    updateBullet(findActiveBullet());
  }

  public static void showMessage(String text) {
    Message message = new Message();
    message.text = text;
    cardStack.add(message);
  }

  public static Bullet findActiveBullet() {
    for (int i = 0; i < bulletList.size; i++) {
      Bullet bullet;
      if ((bullet = (Bullet)bulletList.get(i)).active) {
        return bullet;
      }
    }
    return null;
  }

  /**
   * Returns the card's slot, or -1 for no equipment or slot 10.
   */
  public static int getCardSlot(Equipment equipment) {
    byte c = -1;
    if (equipment != null) {
      c = (cards[equipment.templateId].slot == 10 ? -1 : cards[equipment.templateId].slot);
    }
    return c;
  }

  /**
   * Same value as getCardSlot: the slot, or -1 for no equipment or slot 10.
   */
  public static int getCardRank(Equipment equipment) {
    byte c = -1;
    if (equipment != null) {
      c = (cards[equipment.templateId].slot == 10 ? -1 : cards[equipment.templateId].slot);
    }
    return c;
  }

  /**
   * Types 4 and 7 to 10 map to roles 18 to 22; any other type is used as the role id unchanged.
   */
  public static void setPlayerState(int type) {
    if (type == 4) {
      player.roleId = 18;
    } else if (type == 7) {
      player.roleId = 19;
    } else if (type == 8) {
      player.roleId = 20;
    } else if (type == 9) {
      player.roleId = 21;
    } else if (type == 10) {
      player.roleId = 22;
    } else {
      player.roleId = type;
    }
  }

  /**
   * The bonus grows with level: kinds 0 and 3 give 4 per level (level 5 gives 20), kinds 1 and 2
   * give 2 per level. Any other kind is left unchanged.
   */
  private static void updateBullet(Bullet bullet) {
    if (bullet != null) {
      switch (bullet.kind) {
      case 0:
        bullet.attackBonus = (bullet.level * 4);
        break;
      case 1:
        bullet.defenseBonus = (bullet.level * 2);
        break;
      case 2:
        bullet.agilityBonus = (bullet.level * 2);
        break;
      case 3:
        bullet.hpBonus = (bullet.level * 4);
      }
    }
  }

  /**
   * Only the player types listed below build player data; any other type does nothing. The player
   * object and its four starting skills are created once; later calls only reset level and stats.
   */
  private static void setupPlayer(int type, String name, int level)
  {
    switch (type) {
    case 4:
    case 7:
    case 8:
    case 9:
    case 10:
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
      if (player == null)
      {
        player = new PlayerData();

        player.exp = 0;
        addSkill(0, false);
        addSkill(1, false);
        addSkill(2, false);
        addSkill(3, false);
      }

      player.level = level;

      // Experience needed is ten times the level, e.g. level 3 needs 30.
      player.nextLevelExp = (player.level * 10);

      if (type == 4)
        player.roleId = 18;
      else if (type == 7)
        player.roleId = 19;
      else if (type == 8)
        player.roleId = 20;
      else if (type == 9)
        player.roleId = 21;
      else if (type == 10)
        player.roleId = 22;
      else {
        player.roleId = type;
      }
      // A failing stat expression is printed and skipped; hp and mp are still refilled from
      // whatever max values were set.
      try
      {
        player.attack = evalExpression(player, 5, dialogPool[0].attackExpr);
        player.defense = evalExpression(player, 5, dialogPool[0].defenseExpr);
        player.maxHp = evalExpression(player, 5, dialogPool[0].hpExpr);
        player.maxMp = evalExpression(player, 5, dialogPool[0].mpExpr);
        // The speed result is discarded for the player.
        evalExpression(player, 5, dialogPool[0].speedExpr);
        player.growthType = dialogPool[0].growthType;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      player.hp = player.maxHp;

      player.mp = player.maxMp;

      player.name = name;
    }
  }

  /**
   * target 0 raises the player, 1 every party hero, 2 every active bullet; other targets do
   * nothing.
   */
  public static void addProgress(int target, int amount)
  {
    if (target == 0) {
      player.level += amount;
      player.nextLevelExp = (player.level * 10);
      try
      {
        player.attack = evalExpression(player, 5, dialogPool[0].attackExpr);

        player.defense = evalExpression(player, 5, dialogPool[0].defenseExpr);

        player.maxHp = evalExpression(player, 5, dialogPool[0].hpExpr);

        player.maxMp = evalExpression(player, 5, dialogPool[0].mpExpr);

        evalExpression(player, 5, dialogPool[0].speedExpr);

        player.growthType = dialogPool[0].growthType;

        updateUnitStats(bestDefense, null);
        updateUnitStats(armorSlot, null);
      } catch (Exception e) {
        e.printStackTrace();
      }

      player.hp = player.maxHp;

      player.mp = player.maxMp;

      // The max-level notice fires only on an exact hit of 99; no cap is applied here.
      if (player.level == 99)
        showMessage(player.name + "\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7");
    }
    else if (target == 1) {
      for (int i = 0; i < cardDeck.size; i++) {
        Hero hero;
        if ((hero = (Hero)cardDeck.get(i)).inParty) {
          hero.level += amount;
          hero.nextLevelExp = (hero.level * 10);
          try
          {
            hero.attack = evalExpression(hero, 6, hero.attackExpr);

            hero.defense = evalExpression(hero, 6, hero.defenseExpr);

            hero.maxHp = evalExpression(hero, 6, hero.hpExpr);

            hero.maxMp = evalExpression(hero, 6, hero.mpExpr);

            hero.speed = evalExpression(hero, 6, hero.speedExpr);

            hero.nextLevelExp = (hero.level * 10);
            // Equipment and level bonuses are applied after the base stats are recomputed, so they
            // are not lost by the reassignment.
            applyEquipmentBonus(hero);
            applyLevelBonus(hero.equipId, hero);
            hero.hp = hero.maxHp;
            hero.mp = hero.maxMp;
          } catch (Exception e) {
            e.printStackTrace();
          }
          if (hero.level == 99)
            showMessage(hero.name + "\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7");
        }
      }
    }
    else if (target == 2)
    {
      for (int i = 0; i < bulletList.size; i++) {
        Bullet bullet;
        if ((bullet = (Bullet)bulletList.get(i)).active) {
          bullet.level += amount;
          int j = bullet.level;
          // Cost doubles per level: upgradeCost = 10 * 2^level, e.g. level 3 gives 80. The int
          // overflows past about level 27.
          int k = 2;
          for (; j > 1; j--) k *= 2;
          bullet.upgradeCost = (10 * k);

          if (bullet.level == 99)
            showMessage(bullet.name + "\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7");
        }
      }
    }
  }

  /**
   * Releases scene data before returning to the title; System.gc is called last, once every cache
   * has been cleared.
   */
  private static void resetGameState()
  {
    isMapScrolling = false;
    isBattleMode = false;
    closeDialog();
    resetScroll();
    clearLoadedData();
    clearEffectData();
    clearAnimCache();
    resetObjectCounters();
    clearTileData();
    releaseTileData();
    resetScript();
    System.gc();
  }

  private void startCampaign() {
    Object unused = null;
    int[][] roster;
    // Both branches build the same roster: one row per entry of levelExp with template, level,
    // attribute and rank. The template's level is overwritten with levelHp.
    if (saveSlot == 0) {
      roster = new int[levelExp.length][4];
      for (int i = 0; i < roster.length; i++) {
        HeroBase base;
        (base = enemies[levelExp[i]]).level = levelHp[i];

        roster[i][0] = base.templateId;
        roster[i][1] = base.level;
        roster[i][2] = base.attribute;
        roster[i][3] = base.rank;
      }
    } else {
      roster = new int[levelExp.length][4];
      for (int i = 0; i < roster.length; i++) {
        HeroBase base;
        (base = enemies[levelExp[i]]).level = levelHp[i];
        roster[i][0] = base.templateId;
        roster[i][1] = base.level;
        roster[i][2] = base.attribute;
        roster[i][3] = base.rank;
      }
    }
    // Spawn counters are reset before the campaign starts so it begins with no spawns counted.
    spawnCounter = 0;
    spawnLimit = 0;
    campaign = new Campaign(isConfirmed);
    campaign.start(this, charWidth, roster, saveSlot);
  }

  /**
   * Modal states are checked in priority order and each one consumes the input; only when none is
   * active does screenState dispatch. 64 and 32 are key masks tested by isKeyPressed.
   */
  private void processKeys() {
    if (needsRedraw) {
      if (isKeyPressed(64)) {
        needsRedraw = false;
        playSound(currentSound, currentLoops);
        return;
      }
    } else if (isDialogOpen2) {
      if (isKeyPressed(64)) {
        isDialogOpen2 = false;
        playSound(currentSound, currentLoops);
        clearCachedImage(84);
        clearCachedImage(85);
        clearCachedImage(88);
        return;
      }if (isKeyPressed(32)) {
        isBusy = false;
        openHomepage();
        clearCachedImage(84);
        clearCachedImage(85);
        clearCachedImage(88);
        return;
      }
    } else if (isBusy) {
      if (isKeyPressed(64)) {
        dirty = true;
        isBusy = false;
        playSound(currentSound, currentLoops);
        clearCachedImage(84);
        clearCachedImage(86);
        clearCachedImage(73);
        return;
      }if (isKeyPressed(32)) {
        isBusy = false;
        openHomepage();
        clearCachedImage(84);
        clearCachedImage(86);
        clearCachedImage(73);
        return;
      }
    } else {
      if (isMsgBoxLocked) {
        updateToast();
        return;
      }
      if (isMsgBoxOpen) {
        dismissWrappedMessage();
        return;
      }
      if (inputLocked) {
        handleSaveResult();
        return;
      }
      if (hintActive) {
        updateHint();
        return;
      }
      if (isInputSubmitted) {
        return;
      }

      if ((isSubmenuOpen) || (flashActive) || (dialogOpen)) {
        return;
      }
      if (isShowingRecord) {
        if (isKeyPressed(64)) {
          if (!autoAdvance) {
            isShowingRecord = false;
            return;
          }
          isShowingRecord = false;
          isRecordSaved = true;
          return;
        }
        if (isKeyPressed(32)) {
          // Buying 5 more slots costs 2500 gold; with less gold a message is shown and nothing
          // changes.
          if (gold >= 2500) {
            unlockedSlots = (byte)(unlockedSlots + 5);
            gold -= 2500;
            isShowingRecord = false;
            return;
          }
          showMessage("\u91d1\u94b1\u4e0d\u8db3");
          return;
        }
        return;
      }

      if (isCoinPicked) {
        return;
      }
      switch (screenState) {
      case 1:
        break;
      case 2:
        if (isKeyPressed(32)) {
          startScene((byte)4, 7);
          isSoundInit = true;
          return;
        }if (isKeyPressed(64)) {
          startScene((byte)4, 7);
          isSoundInit = false;
          return;
        }
        break;
      case 10:
        handleMenuInput();
        return;
      case 100:
        advanceStory();
        return;
      case 5:
      case 6:
        if (isKeyPressed(64)) {
          startScene(colorIndex2, 2);
          return;
        }
        break;
      case 7:
        handleKeyInput();
        return;
      case 15:
        handleCursorMove();
        return;
      case 16:
        handleEquipKeys();
        return;
      case 17:
        updateBattleMenu();
        return;
      case 18:
        handleTabKeys();
        return;
      case 19:
        handleMenuKeys2();
        return;
      case 25:
        updateMainMenu();
        return;
      case 26:
        handleMenuKeys();
        break;
      case 27:
        handleConfirmKey();
        return;
      case 28:
        if (!dialogOpen)
        {
          campaign.handleInput();
        }
        break;
      case 39:
        handleSlotPick();
        return;
      case 30:
        return;
      case 9:
        if (isKeyPressed(32)) {
          isBusy = true;
          return;
        }if (isKeyPressed(64)) {
          startScene(colorIndex2, 2);
          return;
        }
        break;
      case 13:
      case 14:
        // Returning to the title: player data and save flags are dropped before the scene switch,
        // then every loaded resource is released.
        if (isKeyPressed(176)) {
          player = null;
          hasSaveData = false;
          battleStarted = false;
          restartPending = false;
          startScene((byte)4, 6);

          resetGameState();

          return;
        }break;
      case 3:
        return;
      case 4:
        handleMapAction();
        return;
      }
    }
  }

  private void openHomepage() {
    try {
      // A platform request may throw; the failure is printed and dirty stays unchanged.
      Main.instance.platformRequest("http://publisher.example");
      dirty = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
