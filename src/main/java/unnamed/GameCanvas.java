package unnamed;

import game.Main;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {
   public static Font smallFont = Font.getFont(0, 0, 8);
   public static Font font;
   public static final int charWidth;
   public static final int lineHeight;
   public static boolean dialogOpen;
   public static boolean soundEnabled;
   public static boolean musicEnabled;
   public static Actor playerActor;
   public static Main game;
   public boolean needsRedraw;
   public boolean dirty;
   public static int currentMenu;
   public static int menuIndex;
   public static boolean paused;
   public static boolean dialogOpen2;
   public boolean dirty2;
   public boolean isMenuOpen2;
   public static boolean hasSaveData;
   public static boolean isDirty;
   public static boolean battleStarted;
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
   public static int[] turnOrder;
   public static int[] turnTargets;
   public static int gold;
   public static Image backgroundImage;
   public static Graphics screenGraphics;
   public static short[][] tileData;
   public static short[][] collisionData;
   public static TextScroller[] choices;
   public static int battleTurn;
   public static boolean isBattleMode;
   public static int sceneIndex;
   public static boolean isSceneReady;
   public static Actor battleSprite;
   public static boolean isDialogOpen;
   public static int menuOffsetX;
   public static int menuOffsetY;
   public static int scrollX;
   public static int scrollY;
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
   public short[] activeSkills;
   public static int textWidth;
   public static int textHeight;
   public static int textOffset;
   public static int[] levelExp;
   public static int[] levelHp;
   public static boolean introDone;
   public static boolean isConfirmed;
   public static String currentText;
   public static int messageTimer;
   public static String nextText;
   public static String currentMessage;
   public static int sceneTimer;
   public static String statusText;
   public static String helpText;
   public boolean isMenuOpen1;
   public boolean isBusy;
   public byte keyDirection;
   public byte menuCol;
   public byte menuPage;
   public static byte difficulty;
   public static boolean lowScoreAlert;
   public static boolean confirmOpen;
   public static boolean[] awardedFlags;
   public static int rewardGold;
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
   public static int shakeTimer;
   public static int shakeAmount;
   public static boolean isDataLoaded;
   public byte equipSide;
   public static Equipment bestDefense;
   public static Equipment armorSlot;
   public static String[] messageLines;
   public int dialogIndex;
   public boolean cardMode;
   public static byte itemCursor;
   public byte animStep;
   public static byte colorIndex;
   public static boolean buyMode;
   public static boolean confirmPending;
   public static boolean hasTeammate;
   public static boolean inSubMenu;
   public static byte musicTrack;
   public byte quantity;
   public byte buyCount;
   public boolean bothReady;
   public boolean ceremonyDone;
   public ItemBag particleList;
   public Hero firstHero;
   public static Actor firstHeroSprite;
   public static Actor reserveList;
   public Hero cursorHero;
   public static Actor popupSprite;
   public int extraSkillCount;
   public static byte cursorIndex;
   public static boolean isSubMenuOpen;
   public byte menuCursor2;
   public static byte gameMode;
   public boolean detailView;
   public byte altMenuIndex;
   public static byte unlockedSlots;
   public static boolean isShowingRecord;
   public static boolean isRecordSaved;
   public static boolean isCoinPicked;
   public static int comboCount;
   public int helpLineCount;
   public boolean isHelpScrolling;
   public boolean isExitConfirm;
   public static long frameStartTime;
   public static long cooldownMs;
   public static final short[] damageTable;
   public static int minDamage;
   public static int lastTileX;
   public static int lastTileY;
   public static short[][][] terrainMap;
   public static short[] terrainRow;
   public static boolean autoAdvance;
   public static boolean isEventActive;
   public static Actor eventList;
   public static boolean isBossDefeated;
   public static int questProgress;
   public static boolean isQuestDone;
   public static byte screenState;
   private byte bufferIndex;
   public static byte loadStage;
   public static int fadeTicks;
   public int harvestSlot;
   public boolean isMenuFocused;
   public boolean isSubmenuOpen;
   public boolean fastMode;
   public int loadingProgress;
   public int progressStep;
   public static String[] shopItemNames;
   public static int shopPrice;
   public static int shopStock;
   public static int shopSold;
   public static boolean isShopReady;
   public static Image dialogImage;
   public static boolean isDrawingShop;
   public static boolean shopDialogOpen;
   public static String dialogTitle;
   public static int dialogPageIndex;
   public static boolean chunkDone;
   public static String[] equipNames;
   public static char[][] charChunks;
   public static String chunkText;
   public static final int charsPerLine;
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
   public static final int dialogBoxHeight;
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
   public static boolean isButtonEnabled;
   public static String buttonLabel;
   public static int buttonHitX;
   public static final int msgBoxHeight;
   public static final int msgBoxY;
   public static final int msgBoxTextY;
   public static boolean isMsgBoxOpen;
   public static String[] msgLines;
   public static final int promptHeight;
   public static boolean isMsgBoxLocked;
   public static String msgTitle;
   public static int msgScroll;
   public static boolean isMsgFinished;
   public static int msgTimer;
   public static final int confirmHeight;
   public static final int confirmY;
   public static final int confirmTextY;
   public static boolean noticeOpen;
   public static String noticeText;
   public static int noticeTimer;
   public static int noticeLine;
   public static boolean noticeShown;
   public static boolean noticeScrolling;
   public static int helpPage;
   public static String[] helpLines;
   public static int helpScroll;
   public static int helpTop;
   public static int helpTotal;
   public static boolean aboutOpen;
   public static String[] aboutLines;
   public static int aboutScroll;
   public static boolean splashDone;
   public static boolean splashShown;
   public static Image splashImage;
   public static int splashTimer;
   public static int splashX;
   public static int splashY;
   public static boolean fadeActive;
   public static boolean fadeDone;
   public static int fadeMode;
   public static int fadeLevel;
   public static boolean fadeFull;
   public static boolean flashActive;
   public static boolean flashDone;
   public static int flashTimer;
   public static int flashLength;
   public static int shakeTimer2;
   public static int shakeLength;
   public static boolean isImageLooping;
   public static boolean isImageHidden;
   public static boolean isSpriteFrozen;
   public static boolean isSpriteHidden;
   public static int spriteX;
   public static int spriteY;
   public static final int[] levelSizes;
   public static final int[] levelCounts;
   public static String inputBuffer;
   public static int inputIndex;
   public static boolean isInputActive;
   public static boolean hideCounts;
   public String[] inputOptions;
   public String[] inputLabels;
   public static int itemCount;
   public static boolean isInputHidden;
   public int inputCursor;
   public String[] inputHistory;
   public int inputHistoryIndex;
   public static boolean isInputSubmitted;
   public static Equipment[] cards;
   public static ActorList actorList;
   public static ActorList actorBackup;
   public static RecordData[] actorPool;
   public static Task[] taskTable;
   public static Skill[] itemPool;
   public static Hero[] enemies;
   public static Trade[] stageTable;
   public static DialogBox[] dialogPool;
   public static Bullet[] bulletPool;
   public static Effect[] effectPool;
   public static String[] sceneNames;
   public static String[] itemNames;
   public static Drop[] drops;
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
   public static byte[] colorIndices;
   public static byte[] alphaTable;
   public static byte[] shadeTable;
   public static Image screen;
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
   public static int animCount;
   public static byte[] animNames;
   public static int animFrameCount;
   public static int partCount;
   public static short[] hpTable;
   public static int[] atkTable;
   public static int[] defTable;
   public static int[] frameOffsets;
   public static short[] critTable;
   public static short[] dodgeTable;
   public static int effectCount;
   public static short[] effectIds;
   public static short[] effectLengths;
   public static short[][] effectFrameIds;
   public static byte[][][] effectData;
   public static int barHeight;
   public static int mapWidth;
   public static int mapHeight;
   public static boolean isMapDirty;
   public static boolean isMapScrolling;
   public static boolean isMapLocked;
   public static boolean isMapReady;
   public static Image[] animImages;
   public static Frame[] animFrames;
   public static int animFrameTotal;
   public static int[] animFrameDurations;
   public static final Object[] images;
   public static Actor[] actors;
   public static Actor[] listBackup;
   public static int activeCountB;
   public static int activeCountA;
   public static int objectCapacity;
   public static int freeIndex;
   public static int pendingActors;
   public static byte[] offsetTable;
   public static int offsetEntryCount;
   public static Player[] musicPlayers;
   public static boolean isSoundInit;
   public static int currentSound;
   public static int currentLoops;
   public static long lastSoundTime;
   public static int hitCount;
   public static int inputPressed;
   public static int critCount;
   public static int dodgeCount;
   public static int healCount;
   public static int pressTicks;
   public static int keyMask;
   public static int[] keyBits;
   public static int[] flags3;

   static {
      Font.getDefaultFont();
      font = smallFont;
      // Width of one CJK glyph, taken as the fixed cell width for all later layout; charsPerLine,
      // dialogWidth and the dialog and message box sizes below all derive from it.
      charWidth = font.charWidth('\u4e2d');
      font.charWidth('A');
      // When the wide glyph is exactly as tall as the font, two extra pixels are added so rows of
      // text do not touch; otherwise the font's own height is used.
      lineHeight = charWidth == font.getHeight() ? charWidth + 2 : font.getHeight();
      dialogOpen = false;
      soundEnabled = true;
      musicEnabled = true;
      currentMenu = 0;
      menuIndex = 0;
      deckList = new ItemBag();
      bulletList = new ItemBag();
      cardDeck = new ItemBag();
      new ItemBag();
      new ItemBag();
      cardStack = new ItemBag();
      battleFrom = -1;
      battleTo = -1;
      battleStep = -1;
      gold = 0;
      new Bootstrap();
      choices = new TextScroller[2];
      // Only the outer array is sized here; every row stays null until it is filled.
      menuTexts = new String[GameConstants.SUB_MENU_DATA.length][];
      menuItemNames = new String[] { "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f",
            "\u66f4\u591a\u6e38\u620f", "\u58f0\u97f3", "\u5e2e\u52a9", "\u5173\u4e8e",
            "\u9000\u51fa\u6e38\u620f" };
      messageTimer = -1;
      sceneTimer = -1;
      maxItemSlots = 18;
      avatarId = 4;
      activeType = 0;
      activeEffect = null;
      lastTouchX = 0;
      isTouchDown = false;
      helpPageCount = GameConstants.HELP_TEXTS.length;
      activeBag = new ItemBag();
      int[][] pairs = { { 14, 3 }, { 26, 2 }, { 6, 0 }, { 7, 3 } };
      gameMode = -1;
      unlockedSlots = 5;
      cooldownMs = 15L;
      damageTable = new short[400];
      lastTileX = -1;
      lastTileY = -1;
      autoAdvance = false;
      chunkDone = true;
      equipNames = new String[4];
      charChunks = new char[2][];
      // Characters that fit in a 225-pixel text line, using integer division; for example, a
      // 12-pixel glyph gives 225 / 12 = 18 characters per line.
      charsPerLine = 225 / charWidth;
      charDelay = 0;
      // Two text lines plus 12 pixels of padding; with a lineHeight of 14 this is 40 pixels.
      dialogBoxHeight = lineHeight * 2 + 12;
      // The dialog box sits on the bottom edge of a 320-pixel-high layout, so its top is 320 minus
      // its height; with a height of 40 the top is at 280.
      dialogTop = 320 - dialogBoxHeight;
      dialogWidth = charWidth * 4 + 20;
      dialogTitleHeight = lineHeight + 10;
      // The title strip sits above the dialog box with a 3-pixel gap; with a lineHeight of 14 the
      // title is 24 high, so its top is 320 - 40 - 3 - 24 = 253.
      dialogTitleY = 320 - dialogBoxHeight - 3 - dialogTitleHeight;
      // Centers one text line vertically inside the title strip; with a title height of 24 and a
      // lineHeight of 14 the text starts 5 pixels below the title top.
      dialogTextY = dialogTitleY + (dialogTitleHeight - lineHeight) / 2;
      dialogListY = dialogTop + 5;
      buttonKeys = new int[] { 52, 53, 54, 55, 56, 57 };
      new Random();
      msgBoxHeight = lineHeight + 10;
      // Centers the message box on the vertical midpoint, 160, of the 320-pixel layout; a height
      // of 24 puts its top at 148.
      msgBoxY = 160 - msgBoxHeight / 2;
      msgBoxTextY = msgBoxY + 5;
      promptHeight = lineHeight + 10;
      confirmHeight = lineHeight + 10;
      // Centered the same way as the message box, so a confirm prompt and a message box would
      // occupy the same band.
      confirmY = 160 - confirmHeight / 2;
      confirmTextY = confirmY + 5;
      fadeDone = true;
      fadeMode = -1;
      levelSizes = new int[] { 3, 0 };
      levelCounts = new int[] { 3, 0 };
      System.currentTimeMillis();
      inputBuffer = "";
      isInputHidden = false;
      actorList = new ActorList();
      actorBackup = new ActorList();
      isQuestActive = false;
      spawnTable = new short[4];
      isPlayerAlive = true;
      // Seeded from the clock, so random sequences differ between runs.
      random = new Random(System.currentTimeMillis());
      // One cache slot per resource path, so the index into ResourcePaths.resourcePaths is also
      // the index into images.
      images = new Object[ResourcePaths.resourcePaths.length];
      objectCapacity = 240;
      currentSound = 0;
      currentLoops = -1;
      keyBits = new int[32];
      flags3 = new int[9];
   }

   public static GameCanvas getInstance() {
      return Main.canvas;
   }

   public GameCanvas(Main main) {
      new ItemBag();
      menuCount = menuItemNames.length;
      activeSkills = new short[] { 6 };
      short[] skillIds = { 6, 7, 8, 9, 10 };
      byte[] offsets = { -4, 4, -2, 2, -1, 1 };
      menuCol = -1;
      menuPage = 0;
      quantity = 1;
      particleList = new ItemBag();
      font.stringWidth(GameConstants.MENU_ITEMS[0]);
      helpLineCount = GameConstants.MENU_ITEMS.length;
      loadingProgress = 0;
      progressStep = 1;
      game = main;
      // Sets the initial state before the fonts, text and resources are loaded; the render thread
      // starts only at the end of the constructor, after all loading is done.
      changeState((byte) 4, 7);
      setFullScreenMode(true);
      loadResources();
      loadText();
      // Loading the glyph tables must happen before any text is drawn through getTileRow or
      // getSpriteRow, since both index into arrays that stay null until these calls succeed.
      loadTileTable(ResourcePaths.resourcePaths[48]);
      loadSpriteTable(ResourcePaths.resourcePaths[49]);
      // Each TextScroller is created before the thread starts, so the run loop never sees a null
      // entry in choices.
      for (int i = 0; i < choices.length; ++i) {
         choices[i] = new TextScroller();
      }
      // Started last, so the run loop sees a fully built canvas.
      new Thread(this).start();
   }

   /**
    * 从文件中读取12号字库的字模
    */
   private static void loadTileTable(String fileName) {
      try {
         InputStream resourceAsStream = "".getClass().getResourceAsStream(fileName);
         DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
         // The file begins with a glyph count, followed by 24 signed bytes per glyph: 12 rows of 2
         // bytes each for a 12-pixel-wide bitmap.
         int i = dataInputStream.readInt();
         tileData = new short[i][12 * 2];
         for (int j = 0; j < tileData.length; j++) {
            for (int k = 0; k < tileData[0].length; k++) {
               // readByte is signed, so bytes of 0x80 and above become negative shorts; any code
               // that reads these rows must mask them with 0xFF to get the bit pattern.
               tileData[j][k] = (short) dataInputStream.readByte();
            }
         }
         dataInputStream.close();
      } catch (Exception e) {
         logMessage(e.toString() + "12字库加载错误" + fileName);
      }
   }

   private static short[] getTileRow(String character) {
      /* 12号字库中字符的顺序 */
      String targetString = "\u5305\u4e70\u5165\u6548\u679c\u795e\u731b\u518d\u865a\u7a7f\u523a\u6210\u529f\u7387\u5730\u88c2\u77f3\u51c0\u5316\u51b0\u67f1\u6eda\u96ea\u7bad\u52a0\u7206\u70b8\u5899\u65cb\u98ce\u5377\u843d\u96f7\u95ea\u7535\u7403\u6b7b\u4ea1\u70bc\u72f1\u6781\u5ea6\u6df1\u5bd2\u6bc1\u706d\u672b\u65e5\u72c2\u66b4\u4eba\u7269\u5ba0\u5750\u9a91\u80cc\u7ed3\u5a5a\u4fdd\u5b58\u6e38\u620f\u8d85\u5546\u5e97\u8bbe\u7f6e\u5e2e\u52a9\u56de\u4e3b\u83dc\u5355\u51fb\u8840\u907f\u6c14\u751f\u547d\u9b54\u529b\u6655\u6bd2\u5f31\u9632\u653b\u7b49\u7ea7\u88c5\u5907\u5fa1\u7ecf\u9a8c\u91d1\u5e01\u4e09\u8fde\u65a9\u540d\u79f0\u6d88\u8017\u65a7\u594b\u4e00\u4f53\u7fa4\u4f7f\u7528\u5356\u51fa\u53d6\u66f4\u6362\u5929\u8d4b\u6218\u4f11\u606f\u9009\u62e9\u9a6f\u98de\u7075\u654f\u65e0\u98de\u706b\u9f99\u72fc\u7259\u89e3\u96c7\u9a7e\u9a6d\u730e\u5957\u7ec8\u53cc\u500d\u62db\u5f0f\u75be\u767e\u91cc\u955c\u82b1\u6c34\u6708\u4eba\u9b3c\u540c\u9014\u843d\u9b42\u949f\u56db\u6d77\u74f6\u4e7e\u5764\u9488\u795e\u7802\u5999\u624b\u56de\u6625\u5f3a\u5316\u4f53\u8d28\u77f3\u8ba1\u5929\u584c\u5730\u9677\u5fc3\u5982\u6b62\u8ba1\u86df\u5165\u70df\u96fe\u5f39\u5927\u70df\u674f\u6625\u96e8\u843d\u8c01\u5bb6\u96f7\u8ba1\u9706\u4e07\u94a7\u961f\u53cb\u6cd5\u5b9d\u674e\u8f9e\u4e91\u9635\u97e9\u4ec1\u6c99\u7011\u817e\u8dc3\u51e4\u71ce\u539f\u623e";
      // The glyph index is the character's position in this string, so the string must list
      // characters in exactly the order the font file stores them; a character not in the string
      // gives indexOf -1 and throws an ArrayIndexOutOfBoundsException. When a character appears
      // more than once, the first position is used.
      return tileData[targetString.indexOf(character)];
   }

   /**
    * 从文件中读取16号字库的字模
    */
   private static void loadSpriteTable(String fileName) {
      try {
         InputStream resourceAsStream = "".getClass().getResourceAsStream(fileName);
         DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
         // Same layout as the 12-pixel file, but each glyph is 32 bytes: 16 rows of 2 bytes.
         int i = dataInputStream.readInt();
         collisionData = new short[i][16 * 2];
         for (int j = 0; j < collisionData.length; j++) {
            for (int k = 0; k < collisionData[0].length; k++) {
               collisionData[j][k] = (short) dataInputStream.readByte();
            }
         }
         dataInputStream.close();
      } catch (Exception e) {
         logMessage(e.toString() + "16字库加载错误" + fileName);
      }
   }

   private static short[] getSpriteRow(String character) {
      /* 16号字库中字符的顺序 */
      String targetString = "\u5495\u565c\u725b\u706b\u9e21\u8c61\u9f9f\u9c7c\u6ce1\u9f99\u547c\u7c73\u82b1\u52b2\u7eff\u89d2\u957f\u6bdb\u731b\u72b8\u74dc\u76ae\u86d9\u9ccd\u516b\u4ed9\u80d6\u5934\u6bd4\u76ee\u5438\u6c34\u91ce\u732a\u7360\u7259\u91d1\u94b1\u8c79\u5251\u9f7f\u864e\u70c8\u9e1f\u521a\u5927\u795e\u9762\u5305\u9f13\u841d\u535c\u5154\u8759\u8760\u5c0f\u6076\u98de\u901f\u72fc\u9738\u738b\u6050\u722a\u96f7\u7206\u9b54\u5377\u6c14\u529b\u674e\u8f9e\u4e91\u5b87\u6587\u6613\u8776\u865a\u6c5f\u5927\u5c06\u519b\u718a\u8001\u864e\u660e\u671d\u6b66\u5c06\u58eb\u5175\u5fcd\u8005\u624d\u85cf\u5351\u5f25\u547c\u5f13\u7bad\u624b\u8db3\u8f7b\u771f\u706b\u8863\u56db\u6d77\u74f6\u7f1a\u5996\u7d22\u795e\u7802\u97e9\u4ec1";
      // Same lookup rule as getTileRow: the string order must match the 16-pixel font file, and a
      // character not listed throws.
      return collisionData[targetString.indexOf(character)];
   }

   /**
    * Deletes only the newest record, or record 1 when no ID has been handed out beyond it, and
    * then resets the stat kept in flags3[8].
    */
   private void clearRecordStore() {
      try {
         RecordStore recordStore = RecordStore.openRecordStore("gamesave", false);
         // Returning here skips closeRecordStore, so the store stays open.
         if (recordStore.getNumRecords() <= 0)
            return;
         // getNextRecordID() - 1 is the most recently added ID; the check guards the case where
         // that subtraction would give 0, which is never a valid record ID.
         if (recordStore.getNextRecordID() == 1)
            recordStore.deleteRecord(1);
         else
            recordStore.deleteRecord(recordStore.getNextRecordID() - 1);
         resetRecordStats();
         recordStore.closeRecordStore();
         return;
      } catch (Exception exception) {
         logMessage("Clear rs");
      }
   }

   private static void resetRecordStats() {
      flags3[8] = 0;
   }

   /**
    * Reports whether the save store holds at least one record; a missing store or any other error
    * counts as no save. The store is opened but never closed here.
    */
   private static boolean hasSaveRecord() {
      try {
         RecordStore recordStore = RecordStore.openRecordStore("gamesave", false);
         return recordStore.getNumRecords() > 0;
      } catch (Exception exception) {
         return false;
      }
   }

   /**
    * Writes the whole game state as a single record. Any loader must read the fields back in
    * exactly this order and with the same widths (int, short, byte, boolean, UTF).
    */
   private static void saveGame() {
      try {
         RecordStore recordStore = RecordStore.openRecordStore("gamesave", true);
         ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
         DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
         dataOutputStream.writeInt(battleResult);
         dataOutputStream.writeInt(playerActor.x);
         dataOutputStream.writeInt(playerActor.y);
         dataOutputStream.writeInt(gold);
         dataOutputStream.writeByte(unlockedSlots);
         dataOutputStream.writeByte(avatarId);
         dataOutputStream.writeBoolean(hasSaveData);
         dataOutputStream.writeInt(player.level);
         dataOutputStream.writeInt(player.exp);
         dataOutputStream.writeInt(player.hp);
         dataOutputStream.writeInt(player.mp);
         dataOutputStream.writeInt(player.maxHp);
         // Each list is written as a count followed by its entries, so the reader knows how many
         // to read. Player skill IDs are written as ints, but hero skill and effect IDs are
         // written as single bytes, so those IDs must fit in one byte.
         dataOutputStream.writeInt(player.skills.size);
         for (int i = 0; i < player.skills.size; i++)
            dataOutputStream.writeInt(((Skill) player.skills.get(i)).id);
         dataOutputStream.writeShort(actorList.count);
         for (int j = 0; j < actorList.count; j++) {
            RecordData recordData = actorList.items[j];
            dataOutputStream.writeShort(recordData.id);
            dataOutputStream.writeShort(recordData.count);
         }
         dataOutputStream.writeUTF(inputBuffer);
         dataOutputStream.writeInt(inputIndex);
         dataOutputStream.writeInt(deckList.size);
         for (int k = 0; k < deckList.size; k++) {
            Equipment equipment = (Equipment) deckList.get(k);
            dataOutputStream.writeShort(equipment.id);
            dataOutputStream.writeBoolean(equipment.equipped);
            dataOutputStream.writeInt(equipment.ownerId);
         }
         dataOutputStream.writeInt(bulletList.size);
         for (int l = 0; l < bulletList.size; l++) {
            Bullet bullet = (Bullet) bulletList.get(l);
            dataOutputStream.writeInt(bullet.id);
            dataOutputStream.writeInt(bullet.x);
            dataOutputStream.writeInt(bullet.y);
            dataOutputStream.writeBoolean(bullet.active);
         }
         dataOutputStream.writeInt(cardDeck.size);
         for (int i1 = 0; i1 < cardDeck.size; i1++) {
            Hero hero = (Hero) cardDeck.get(i1);
            // writeByte keeps only the low 8 bits, so a hero id or job outside the byte range
            // would be truncated silently.
            dataOutputStream.writeByte(hero.id);
            dataOutputStream.writeInt(hero.level);
            dataOutputStream.writeByte(hero.job);
            dataOutputStream.writeInt(hero.exp);
            dataOutputStream.writeInt(hero.hp);
            dataOutputStream.writeInt(hero.mp);
            dataOutputStream.writeInt(hero.attack);
            dataOutputStream.writeInt(hero.defense);
            dataOutputStream.writeInt(hero.agility);
            dataOutputStream.writeInt(hero.skills.size);
            for (int j1 = 0; j1 < hero.skills.size; j1++)
               dataOutputStream.writeByte(((Skill) hero.skills.get(j1)).id);
            dataOutputStream.writeInt(hero.effects.size);
            for (int k1 = 0; k1 < hero.effects.size; k1++)
               dataOutputStream.writeByte(((Effect) hero.effects.get(k1)).id);
            dataOutputStream.writeBoolean(hero.inParty);
         }
         // The length is written as a short; the table holds 400 entries, which fits.
         dataOutputStream.writeShort(damageTable.length);
         for (int l1 = 0; l1 < damageTable.length; l1++)
            dataOutputStream.writeShort(damageTable[l1]);

         dataOutputStream.writeInt(flags3[8]);
         byte data[] = byteArrayOutputStream.toByteArray();
         // 已有存档时覆盖最后一条记录，否则新增
         if (recordStore.getNumRecords() > 0)
            if (recordStore.getNextRecordID() == 1)
               recordStore.setRecord(1, data, 0, data.length);
            else
               recordStore.setRecord(recordStore.getNextRecordID() - 1, data, 0, data.length);
         else
            recordStore.addRecord(data, 0, data.length);
         recordStore.closeRecordStore();
         // The byte array stream needs no real release, so closing it after the store is harmless;
         // however, an exception thrown above skips both closes.
         dataOutputStream.close();
         return;
      } catch (Exception exception) {
         exception.printStackTrace();
         logMessage("save");
      }
   }
}
