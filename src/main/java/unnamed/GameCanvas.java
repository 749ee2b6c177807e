package unnamed;

import com.nokia.mid.ui.DirectUtils;
import game.Main;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {
   public static Font smallFont = Font.getFont(0, 0, 8);
   public static Font font;
   public static final int charWidth;
   public static final int lineHeight;
   public static final boolean debugKeys = false;
   public static boolean dialogOpen;
   public static boolean soundEnabled;
   public static boolean musicEnabled;
   public static Actor playerActor;
   public static Main game;
   public boolean paused;
   public boolean quitRequested;
   public static int titleMenuOffsetX;
   public static int titleMenuOffsetY;
   public static boolean loadRequested;
   public static boolean newGameRequested;
   public boolean dataReloadRequested;
   public boolean isMenuOpen2;
   public static boolean isRiding;
   public static boolean rideChangePending;
   public static boolean leaderRefreshRequested;
   public static int mapId;
   public static MapData mapData;
   public static Campaign campaign;
   public static Actor markerActor;
   public static PlayerData player;
   public static ItemBag equipmentBag;
   public static ItemBag treasureList;
   public static ItemBag teammates;
   public static ItemBag messageQueue;
   public static int entryX;
   public static int entryY;
   public static int entryAction;
   public static int[] savedActorX;
   public static int[] savedActorY;
   public static int gold;
   public static Image actorBufferImage;
   public static Graphics actorBufferGraphics;
   public static short[][] font12Glyphs;
   public static short[][] font16Glyphs;
   public static TextScroller[] choices;
   public static int overlayAlpha;
   public static boolean isOverlayOn;
   public static int fadeDirection;
   public static boolean isSceneReady;
   public static Actor cutsceneSprite;
   public static boolean cutsceneOpen;
   public static int battleSpriteMinFrames;
   public static int battleSpriteFrames;
   public static int markerX;
   public static int markerY;
   public static int animFrame;
   public static String[][] storyPages;
   public int introTicks;
   public int titleStep;
   public int panelBelowY;
   public int panelAboveY;
   public static String[] menuItemNames;
   public int selectedMenuItem;
   public int menuCount;
   public boolean overwritePromptOpen;
   public short[] mountActorTypes;
   public static int battlePlace;
   public static int battleLeaderMode;
   public static int textOffset;
   public static int[] enemyTemplateIds;
   public static int[] levelHp;
   public static boolean introDone;
   public static boolean isStoryBattle;
   public static String battleSpeaker;
   public static int battlePortrait;
   public static String battleOpeningTalk;
   public static String battleWinTalk;
   public static int sceneTimer;
   public static String battleWinLog;
   public static String battleLossLog;
   public boolean moreGamesOpen;
   public boolean exitPageOpen;
   public byte screenShakeStep;
   public byte screenShakeMode;
   public byte screenShakeCount;
   public static byte rewardStage;
   public static boolean rewardScreenOpen;
   public static boolean hasLevelUp;
   public static boolean[] awardedFlags;
   public static int rewardGold;
   public RecordData[] droppedItems;
   public Equipment[] droppedEquipment;
   public static byte savedAvatarId;
   public static byte avatarId;
   public static byte activeType;
   public static Actor activeEffect;
   public static boolean scriptSavePromptOpen;
   public static int characterMenuIndex;
   public static boolean isTouchDown;
   public static int characterMenuCount;
   public static ItemBag activeBag;
   public static Actor movingActor;
   public static int moveTargetX;
   public static int moveTargetY;
   public static boolean isActorMoving;
   public byte equipSlotCursor;
   public static Equipment equippedArmor;
   public static Equipment equippedWeapon;
   public static String[] messageLines;
   public int weddingFee;
   public boolean equipMode;
   public static byte treasureCursor;
   public byte cursorBlinkTicks;
   public static byte bagCursor;
   public static boolean buyMode;
   public static boolean sellConfirmOpen;
   public static boolean targetPickOpen;
   public static boolean inSubMenu;
   public static byte targetCursor;
   public byte quantity;
   public byte spouseSide;
   public boolean bothReady;
   public boolean feePromptOpen;
   public ItemBag partnerCandidates;
   public Hero leftPartner;
   public static Actor leftPartnerSprite;
   public static Actor rightPartnerSprite;
   public Hero rightPartner;
   public static Actor ceremonySprite;
   public int inheritedEffectCount;
   public static byte rosterCursor;
   public static boolean rosterMenuOpen;
   public byte menuCursor;
   public static byte deployedHeroIndex;
   public boolean detailView;
   public byte talentCursor;
   public static byte unlockedSlots;
   public static boolean slotOfferOpen;
   public static boolean slotOfferDeclined;
   public static boolean isCoinPicked;
   public static int systemMenuIndex;
   public int systemMenuCount;
   public boolean menuSaveConfirmOpen;
   public boolean isExitConfirm;
   public static long frameStartTime;
   public static long targetFps;
   public static final short[] scriptVars;
   public static int scriptCount;
   public static int scriptIndex;
   public static int commandIndex;
   public static short[][][] mapScripts;
   public static short[] scriptTriggers;
   public static boolean isScriptRunning;
   public static boolean isCommandStarting;
   public static Actor scriptActor;
   public static boolean isActionPlaying;
   public static int scriptOwnerId;
   public static boolean isCanvasHidden;
   public static byte screenState;
   private byte prevScreenState;
   public static byte nextScreenState;
   public static int fadeTicks;
   public int sceneFlags;
   public boolean isSceneApplied;
   public boolean isSceneLoading;
   public boolean hasLoadingScreen;
   public int loadingProgress;
   public int progressStep;
   public static String[] helpTextLines;
   public static int helpTextHeight;
   public static int helpTextY;
   public static int helpTextHoldTicks;
   public static boolean isHelpTextOnBlack;
   public static Image helpTextImage;
   public static boolean isHelpTextAutoClear;
   public static boolean talkOpen;
   public static String dialogTitle;
   public static int dialogPortrait;
   public static boolean dialogDone;
   public static String[] markupParts;
   public static char[][] chunkChars;
   public static String chunkColorDigits;
   public static final int charsPerLine;
   public static int chunkStart;
   public static int chunkEnd;
   public static int chunkPos;
   public static int charDelay;
   public static int charDelayCounter;
   public static boolean isLastChunk;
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
   public static int dialogTitleX;
   public static Image portraitImage;
   public static int[] portraitImageIds;
   public static int transitionMode;
   public static int stripWidth;
   public static int stripCount;
   public static int revealWidth;
   public static int stripHeight;
   public static int revealHeight;
   public static int revealWidthStep;
   public static int revealHeightStep;
   public static int buttonLastPressed;
   public static int buttonDelay;
   public static boolean captionOpen;
   public static String captionText;
   public static int captionX;
   public static final int msgBoxHeight;
   public static final int msgBoxY;
   public static final int msgBoxTextY;
   public static boolean isMsgBoxOpen;
   public static String[] msgLines;
   public static final int promptHeight;
   public static boolean toastOpen;
   public static String toastText;
   public static int toastTicks;
   public static boolean toastDone;
   public static int toastX;
   public static final int confirmHeight;
   public static final int confirmY;
   public static final int confirmTextY;
   public static boolean bannerOpen;
   public static String bannerText;
   public static int bannerTicks;
   public static int bannerX;
   public static boolean scrollOpen;
   public static boolean scrollDone;
   public static int scrollRevealed;
   public static String[] scrollLines;
   public static int scrollLineCount;
   public static int scrollHeight;
   public static int scrollTop;
   public static boolean hintOpen;
   public static String[] hintLines;
   public static int hintTicks;
   public static boolean hintDone;
   public static boolean hintHasText;
   public static Image hintPicture;
   public static int hintTextY;
   public static int hintImageX;
   public static int hintImageY;
   public static boolean fadeActive;
   public static boolean fadeDone;
   public static int fadeMode;
   public static int fadeLevel;
   public static boolean fadeFull;
   public static boolean wipeActive;
   public static boolean wipeDone;
   public static int wipeTimer;
   public static int wipeLength;
   public static int flashTimer;
   public static int flashLength;
   public static boolean flashActive;
   public static boolean flashDone;
   public static boolean shakeActive;
   public static boolean shakeDone;
   public static int shakeFrame;
   public static int shakeLength;
   public static final int[] shakeOffsetsX;
   public static final int[] shakeOffsetsY;
   public static String currentTaskText;
   public static int ownerIdCounter;
   public static boolean shopDone;
   public static boolean isShopOpen;
   public String[] shopItemIds;
   public String[] shopEquipIds;
   public static int bagItemCount;
   public static boolean isInputHidden;
   public int optionCount;
   public String[] optionLabels;
   public int optionCursor;
   public static boolean chestPromptOpen;
   public static Equipment[] equipmentPool;
   public static ActorList itemStacks;
   public static ActorList actorBackup;
   public static RecordData[] itemPool;
   public static Task[] taskTable;
   public static Skill[] skillPool;
   public static Hero[] enemies;
   public static Trade[] shopPool;
   public static DialogBox[] growthTemplates;
   public static Bullet[] treasurePool;
   public static Effect[] effectPool;
   public static String[] sceneNames;
   public static String[] itemNames;
   public static Drop[] drops;
   public static boolean isCameraBounded;
   public static short[] cameraBounds;
   public static int cameraX;
   public static int cameraY;
   public static int cameraFocusX;
   public static int cameraFocusY;
   public static int cameraShakeSteps;
   public static Actor cameraTarget;
   public static boolean isCameraArrived;
   public static int tileWidthShift;
   public static int tileHeightShift;
   public static boolean isMapBuffered;
   public static short[][][] levelMap;
   public static Image[] tileImages;
   public static byte[] sheetColumns;
   public static boolean isFullRedraw;
   public static boolean depthSortEnabled;
   public static int layerCount;
   public static short[] layerRows;
   public static short[] layerCols;
   public static byte[] layerTileWidths;
   public static byte[] layerTileHeights;
   public static byte[] layerTypes;
   public static Image screen;
   public static Graphics offscreenGraphics;
   public static int bufferWidth;
   public static int bufferHeight;
   public static int mapRows;
   public static int mapCols;
   public static int tileWidth;
   public static int tileHeight;
   public static int mapPixelWidth;
   public static int mapPixelHeight;
   public static int bufferRows;
   public static int bufferCols;
   public static int drawnStartCol;
   public static int drawnEndCol;
   public static int drawnStartRow;
   public static int drawnEndRow;
   public static int layer2Rows;
   public static int layer2Cols;
   public static int attrTileWidth;
   public static int attrTileHeight;
   public static Random random;
   public static String[] stringTable;
   public static byte[] sceneData;
   public static int animCount;
   public static byte[] animNames;
   public static int sceneAnimCount;
   public static int sceneActorCount;
   public static short[] sceneAnimIds;
   public static int[] savedActorActions;
   public static int[] defTable;
   public static int[] actorRecordOffsets;
   public static short[] rightClipBoxes;
   public static short[] leftClipBoxes;
   public static int effectCount;
   public static short[] effectIds;
   public static short[] effectLengths;
   public static short[][] effectFrameIds;
   public static byte[][][] effectData;
   public static int barHeight;
   public static int mapWidth;
   public static int mapHeight;
   public static boolean isMapDirty;
   public static boolean isCinematic;
   public static boolean isMapLocked;
   public static boolean isMapReady;
   public static Image[] animImages;
   public static Frame[] animFrames;
   public static int animFrameTotal;
   public static int[] animFlags;
   public static final Object[] images;
   public static Actor[] actors;
   public static Actor[] drawList;
   public static int drawListCount;
   public static int activeActorCount;
   public static int objectCapacity;
   public static int freeIndex;
   public static int pendingActors;
   public static byte[] offsetTable;
   public static int offsetEntryCount;
   public static Player[] musicPlayers;
   public static boolean isSoundOn;
   public static int currentSound;
   public static int currentLoops;
   public static long lastSoundTime;
   public static int heldKeys;
   public static int pressedKeys;
   public static int releasedKeys;
   public static int doublePressedKeys;
   public static int lastPressedKeys;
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
      titleMenuOffsetX = 0;
      titleMenuOffsetY = 0;
      equipmentBag = new ItemBag();
      treasureList = new ItemBag();
      teammates = new ItemBag();
      new ItemBag();
      new ItemBag();
      messageQueue = new ItemBag();
      entryX = -1;
      entryY = -1;
      entryAction = -1;
      gold = 0;
      new Bootstrap();
      choices = new TextScroller[2];
      // Only the outer array is sized here; every row stays null until it is filled.
      storyPages = new String[GameConstants.storyTexts.length][];
      menuItemNames = new String[] { "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f",
            "\u66f4\u591a\u6e38\u620f", "\u58f0\u97f3", "\u5e2e\u52a9", "\u5173\u4e8e",
            "\u9000\u51fa\u6e38\u620f" };
      battlePortrait = -1;
      sceneTimer = -1;
      savedAvatarId = 18;
      avatarId = 4;
      activeType = 0;
      activeEffect = null;
      characterMenuIndex = 0;
      isTouchDown = false;
      characterMenuCount = GameConstants.CHARACTER_MENU_ITEMS.length;
      activeBag = new ItemBag();
      int[][] pairs = { { 14, 3 }, { 26, 2 }, { 6, 0 }, { 7, 3 } };
      deployedHeroIndex = -1;
      unlockedSlots = 5;
      targetFps = 15L;
      scriptVars = new short[400];
      scriptIndex = -1;
      commandIndex = -1;
      isScriptRunning = false;
      dialogDone = true;
      markupParts = new String[4];
      chunkChars = new char[2][];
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
      portraitImageIds = new int[] { 52, 53, 54, 55, 56, 57 };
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
      shakeOffsetsX = new int[] { 3, 0 };
      shakeOffsetsY = new int[] { 3, 0 };
      System.currentTimeMillis();
      currentTaskText = "";
      isInputHidden = false;
      itemStacks = new ActorList();
      actorBackup = new ActorList();
      isCameraBounded = false;
      cameraBounds = new short[4];
      isMapBuffered = true;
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
      mountActorTypes = new short[] { 6 };
      short[] skillIds = { 6, 7, 8, 9, 10 };
      byte[] offsets = { -4, 4, -2, 2, -1, 1 };
      screenShakeMode = -1;
      screenShakeCount = 0;
      quantity = 1;
      partnerCandidates = new ItemBag();
      font.stringWidth(GameConstants.MENU_ITEMS[0]);
      systemMenuCount = GameConstants.MENU_ITEMS.length;
      loadingProgress = 0;
      progressStep = 1;
      game = main;
      // Sets the initial state before the fonts, text and resources are loaded; the render thread
      // starts only at the end of the constructor, after all loading is done.
      startScene((byte) 4, 7);
      setFullScreenMode(true);
      loadResources();
      loadStringTable();
      // Loading the glyph tables must happen before any text is drawn through getFont12Glyph or
      // getFont16Glyph, since both index into arrays that stay null until these calls succeed.
      loadFont12Glyphs(ResourcePaths.resourcePaths[48]);
      loadFont16Glyphs(ResourcePaths.resourcePaths[49]);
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
   private static void loadFont12Glyphs(String fileName) {
      try {
         InputStream resourceAsStream = "".getClass().getResourceAsStream(fileName);
         DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
         // The file begins with a glyph count, followed by 24 signed bytes per glyph: 12 rows of 2
         // bytes each for a 12-pixel-wide bitmap.
         int i = dataInputStream.readInt();
         font12Glyphs = new short[i][12 * 2];
         for (int j = 0; j < font12Glyphs.length; j++) {
            for (int k = 0; k < font12Glyphs[0].length; k++) {
               // readByte is signed, so bytes of 0x80 and above become negative shorts; any code
               // that reads these rows must mask them with 0xFF to get the bit pattern.
               font12Glyphs[j][k] = (short) dataInputStream.readByte();
            }
         }
         dataInputStream.close();
      } catch (Exception e) {
         logMessage(e.toString() + "12字库加载错误" + fileName);
      }
   }

   /** Caches the UI images that most screens draw (box corners, buttons, arrows). */
   private static void loadResources() {
      int[] common = { 65, 103, 107, 161 };
      for (int i = 0; i < common.length; ++i) {
         getCachedImage(common[i]);
      }
   }

   private static short[] getFont12Glyph(String character) {
      /* 12号字库中字符的顺序 */
      String targetString = "\u5305\u4e70\u5165\u6548\u679c\u795e\u731b\u518d\u865a\u7a7f\u523a\u6210\u529f\u7387\u5730\u88c2\u77f3\u51c0\u5316\u51b0\u67f1\u6eda\u96ea\u7bad\u52a0\u7206\u70b8\u5899\u65cb\u98ce\u5377\u843d\u96f7\u95ea\u7535\u7403\u6b7b\u4ea1\u70bc\u72f1\u6781\u5ea6\u6df1\u5bd2\u6bc1\u706d\u672b\u65e5\u72c2\u66b4\u4eba\u7269\u5ba0\u5750\u9a91\u80cc\u7ed3\u5a5a\u4fdd\u5b58\u6e38\u620f\u8d85\u5546\u5e97\u8bbe\u7f6e\u5e2e\u52a9\u56de\u4e3b\u83dc\u5355\u51fb\u8840\u907f\u6c14\u751f\u547d\u9b54\u529b\u6655\u6bd2\u5f31\u9632\u653b\u7b49\u7ea7\u88c5\u5907\u5fa1\u7ecf\u9a8c\u91d1\u5e01\u4e09\u8fde\u65a9\u540d\u79f0\u6d88\u8017\u65a7\u594b\u4e00\u4f53\u7fa4\u4f7f\u7528\u5356\u51fa\u53d6\u66f4\u6362\u5929\u8d4b\u6218\u4f11\u606f\u9009\u62e9\u9a6f\u98de\u7075\u654f\u65e0\u98de\u706b\u9f99\u72fc\u7259\u89e3\u96c7\u9a7e\u9a6d\u730e\u5957\u7ec8\u53cc\u500d\u62db\u5f0f\u75be\u767e\u91cc\u955c\u82b1\u6c34\u6708\u4eba\u9b3c\u540c\u9014\u843d\u9b42\u949f\u56db\u6d77\u74f6\u4e7e\u5764\u9488\u795e\u7802\u5999\u624b\u56de\u6625\u5f3a\u5316\u4f53\u8d28\u77f3\u8ba1\u5929\u584c\u5730\u9677\u5fc3\u5982\u6b62\u8ba1\u86df\u5165\u70df\u96fe\u5f39\u5927\u70df\u674f\u6625\u96e8\u843d\u8c01\u5bb6\u96f7\u8ba1\u9706\u4e07\u94a7\u961f\u53cb\u6cd5\u5b9d\u674e\u8f9e\u4e91\u9635\u97e9\u4ec1\u6c99\u7011\u817e\u8dc3\u51e4\u71ce\u539f\u623e";
      // The glyph index is the character's position in this string, so the string must list
      // characters in exactly the order the font file stores them; a character not in the string
      // gives indexOf -1 and throws an ArrayIndexOutOfBoundsException. When a character appears
      // more than once, the first position is used.
      return font12Glyphs[targetString.indexOf(character)];
   }

   /**
    * 从文件中读取16号字库的字模
    */
   private static void loadFont16Glyphs(String fileName) {
      try {
         InputStream resourceAsStream = "".getClass().getResourceAsStream(fileName);
         DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
         // Same layout as the 12-pixel file, but each glyph is 32 bytes: 16 rows of 2 bytes.
         int i = dataInputStream.readInt();
         font16Glyphs = new short[i][16 * 2];
         for (int j = 0; j < font16Glyphs.length; j++) {
            for (int k = 0; k < font16Glyphs[0].length; k++) {
               font16Glyphs[j][k] = (short) dataInputStream.readByte();
            }
         }
         dataInputStream.close();
      } catch (Exception e) {
         logMessage(e.toString() + "16字库加载错误" + fileName);
      }
   }

   private static short[] getFont16Glyph(String character) {
      /* 16号字库中字符的顺序 */
      String targetString = "\u5495\u565c\u725b\u706b\u9e21\u8c61\u9f9f\u9c7c\u6ce1\u9f99\u547c\u7c73\u82b1\u52b2\u7eff\u89d2\u957f\u6bdb\u731b\u72b8\u74dc\u76ae\u86d9\u9ccd\u516b\u4ed9\u80d6\u5934\u6bd4\u76ee\u5438\u6c34\u91ce\u732a\u7360\u7259\u91d1\u94b1\u8c79\u5251\u9f7f\u864e\u70c8\u9e1f\u521a\u5927\u795e\u9762\u5305\u9f13\u841d\u535c\u5154\u8759\u8760\u5c0f\u6076\u98de\u901f\u72fc\u9738\u738b\u6050\u722a\u96f7\u7206\u9b54\u5377\u6c14\u529b\u674e\u8f9e\u4e91\u5b87\u6587\u6613\u8776\u865a\u6c5f\u5927\u5c06\u519b\u718a\u8001\u864e\u660e\u671d\u6b66\u5c06\u58eb\u5175\u5fcd\u8005\u624d\u85cf\u5351\u5f25\u547c\u5f13\u7bad\u624b\u8db3\u8f7b\u771f\u706b\u8863\u56db\u6d77\u74f6\u7f1a\u5996\u7d22\u795e\u7802\u97e9\u4ec1";
      // Same lookup rule as getFont12Glyph: the string order must match the 16-pixel font file, and a
      // character not listed throws.
      return font16Glyphs[targetString.indexOf(character)];
   }

   /**
    * Deletes only the newest record, or record 1 when no ID has been handed out beyond it, and
    * then resets the stat kept in flags3[8].
    */
   private void clearRecordStore() {
      try {
         RecordStore recordStore = RecordStore.openRecordStore("gamesave", false);
         if (recordStore.getNumRecords() <= 0) {
            recordStore.closeRecordStore();
            return;
         }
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
    * counts as no save.
    */
   private static boolean hasSaveRecord() {
      try {
         RecordStore recordStore = RecordStore.openRecordStore("gamesave", false);
         boolean found = recordStore.getNumRecords() > 0;
         recordStore.closeRecordStore();
         return found;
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
         dataOutputStream.writeInt(mapId);
         dataOutputStream.writeInt(playerActor.x);
         dataOutputStream.writeInt(playerActor.y);
         dataOutputStream.writeInt(gold);
         dataOutputStream.writeByte(unlockedSlots);
         dataOutputStream.writeByte(avatarId);
         dataOutputStream.writeBoolean(isRiding);
         dataOutputStream.writeInt(player.roleId);
         dataOutputStream.writeInt(player.level);
         dataOutputStream.writeInt(player.exp);
         dataOutputStream.writeInt(player.hp);
         dataOutputStream.writeInt(player.mp);
         // Each list is written as a count followed by its entries, so the reader knows how many
         // to read. Player skill IDs are written as ints, but hero skill and effect IDs are
         // written as single bytes, so those IDs must fit in one byte.
         dataOutputStream.writeInt(player.skills.size);
         for (int i = 0; i < player.skills.size; i++)
            dataOutputStream.writeInt(((Skill) player.skills.get(i)).id);
         dataOutputStream.writeShort(itemStacks.size);
         for (int j = 0; j < itemStacks.size; j++) {
            RecordData recordData = itemStacks.items[j];
            dataOutputStream.writeShort(recordData.id);
            dataOutputStream.writeShort(recordData.count);
         }
         dataOutputStream.writeUTF(currentTaskText);
         dataOutputStream.writeInt(ownerIdCounter);
         dataOutputStream.writeInt(equipmentBag.size);
         for (int k = 0; k < equipmentBag.size; k++) {
            Equipment equipment = (Equipment) equipmentBag.get(k);
            dataOutputStream.writeShort(equipment.id);
            dataOutputStream.writeBoolean(equipment.equipped);
            dataOutputStream.writeInt(equipment.ownerId);
         }
         dataOutputStream.writeInt(treasureList.size);
         for (int l = 0; l < treasureList.size; l++) {
            Bullet bullet = (Bullet) treasureList.get(l);
            dataOutputStream.writeInt(bullet.id);
            dataOutputStream.writeInt(bullet.level);
            dataOutputStream.writeInt(bullet.exp);
            dataOutputStream.writeBoolean(bullet.active);
         }
         dataOutputStream.writeInt(teammates.size);
         for (int i1 = 0; i1 < teammates.size; i1++) {
            Hero hero = (Hero) teammates.get(i1);
            // writeByte keeps only the low 8 bits, so a hero id or job outside the byte range
            // would be truncated silently.
            dataOutputStream.writeByte(hero.id);
            dataOutputStream.writeInt(hero.level);
            dataOutputStream.writeByte(hero.job);
            dataOutputStream.writeInt(hero.exp);
            dataOutputStream.writeInt(hero.gender);
            dataOutputStream.writeInt(hero.cardIndex);
            dataOutputStream.writeInt(hero.hp);
            dataOutputStream.writeInt(hero.mp);
            dataOutputStream.writeInt(hero.levelBonus);
            dataOutputStream.writeInt(hero.skills.size);
            for (int j1 = 0; j1 < hero.skills.size; j1++)
               dataOutputStream.writeByte(((Skill) hero.skills.get(j1)).id);
            dataOutputStream.writeInt(hero.effects.size);
            for (int k1 = 0; k1 < hero.effects.size; k1++)
               dataOutputStream.writeByte(((Effect) hero.effects.get(k1)).id);
            dataOutputStream.writeBoolean(hero.inParty);
         }
         // The length is written as a short; the table holds 400 entries, which fits.
         dataOutputStream.writeShort(scriptVars.length);
         for (int l1 = 0; l1 < scriptVars.length; l1++)
            dataOutputStream.writeShort(scriptVars[l1]);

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
                mapId = dis.readInt();
                entryX = dis.readInt();
                entryY = dis.readInt();
                gold = dis.readInt();
                GameCanvas.unlockedSlots = dis.readByte();
                GameCanvas.avatarId = dis.readByte();
                isRiding = dis.readBoolean();
                // The two ints are read left to right as call arguments, so the first int in the
                // stream goes to the first parameter.
                setupPlayer(dis.readInt(),"李辞云",dis.readInt());
                // Runs after initPlayer so it acts on the player just created, and before the
                // reads below overwrite exp, hp and mp.
                setPlayerRole(GameCanvas.avatarId);
                GameCanvas.player.exp = dis.readInt();
                GameCanvas.player.hp = dis.readInt();
                GameCanvas.player.mp = dis.readInt();
                int dbCount = dis.readInt();
                for(int i=0;i<dbCount;i++){
                        int v = dis.readInt();
                        addSkill(v,false);
                }
                // The old bag is cleared and then replaced by a fresh one, so stacks from an
                // earlier session never mix with the loaded ones.
                GameCanvas.itemStacks.clear();
                GameCanvas.itemStacks = new ActorList();
                short stackCount = dis.readShort();
                for(int i=0;i<stackCount;i++){
                        short itemId = dis.readShort();
                        final short count = dis.readShort();
                        // The stack is added first so find returns its entry; the stored short then
                        // overwrites that entry's count.
                        GameCanvas.itemStacks.add(itemId);
                        GameCanvas.itemStacks.find(itemId).count = count;
                }
                GameCanvas.currentTaskText = dis.readUTF();
                GameCanvas.ownerIdCounter = dis.readInt();
                int bc = dis.readInt();
                for(int i=0;i<bc;i++){
                        Equipment equip = new Equipment();
                        // The id read here is only used to index equipmentPool; the copy on the next line
                        // replaces this object, so only equipped, value and type set afterwards
                        // belong to the kept instance.
                        equip.id = dis.readShort();
                        equip = equipmentPool[equip.id].copy();
                        equip.equipped = dis.readBoolean();
                        equip.ownerId = dis.readInt();
                        // Type always comes from the template card, not from the stream.
                        equip.slot = equipmentPool[equip.id].slot;
                        // Only equipped pieces of type 0 or 1 update the slots and unit stats;
                        // with two equipped pieces of one type the later one wins the slot.
                        if(equip.equipped){
                                if(equip.slot == 0){
                                        equippedWeapon = equip;
                                        updateUnitStats(equippedWeapon,null);
                                }
                                else if(equip.slot == 1){
                                        equippedArmor = equip;
                                        updateUnitStats(equippedArmor,null);
                                }
                        }
                        GameCanvas.equipmentBag.add(equip);
                }
                int treasureCount = dis.readInt();
                for(int i=0;i<treasureCount;i++){
                        int index = dis.readInt();
                        Bullet bullet = new Bullet();
                        // The pooled bullet itself is taken, not a copy, so the loaded level,
                        // amount and power change the shared pool entry; a repeated index adds the
                        // same object to treasureList twice.
                        bullet = GameCanvas.treasurePool[index];
                        bullet.level = dis.readInt();
                        bullet.exp = dis.readInt();
                        // power doubles with every level above the first
                        int factor = 2;
                        for(int lv=bullet.level;lv>1;lv--){
                                factor *= 2;
                        }
                        bullet.nextExp = 10 * factor;
                        bullet.active = dis.readBoolean();
                        GameCanvas.treasureList.add(bullet);
                }
                int ec = dis.readInt();
                for(int i=0;i<ec;i++){
                        int id = dis.readByte();
                        int level = dis.readInt();
                        byte job = dis.readByte();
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
                        h.maxHp = evalExpression(h,6,h.baseHp);
                        h.maxMp = evalExpression(h,6,h.baseMp);
                        h.attack = evalExpression(h,6,h.baseAttack);
                        h.defense = evalExpression(h,6,h.baseDefense);
                        h.agility = evalExpression(h,6,h.baseAgility);
                        h.job = job;
                        h.exp = exp;
                        // Example: a level 5 hero needs 50 experience.
                        h.nextExp = h.level * 10;
                        // Template items and effects are dropped so only the saved ones remain.
                        h.skills.clear();
                        int srCount = dis.readInt();
                        for(int ii=0;ii<srCount;ii++){
                                int runeId = dis.readByte();
                                h.skills.add(GameCanvas.skillPool[runeId]);
                        }
                        h.effects.clear();
                        int talentCount = dis.readInt();
                        for(int ii=0;ii<talentCount;ii++){
                                int talId = dis.readByte();
                                h.effects.add(GameCanvas.effectPool[talId]);
                        }
                        // Applied after items and effects are restored so their bonuses count,
                        // in the order a level-up applies them; the saved hp and mp come last.
                        applyEffectBonuses(h);
                        applyLevelBonus(equipCount,h);
                        h.hp = hp;
                        h.mp = mp;
                        h.gender = x;
                        h.cardIndex = y;
                        h.inParty = dis.readBoolean();
                        GameCanvas.teammates.add(h);
                        if(h.inParty == true){
                                randomInRange(h.rangeMin,h.rangeMax,h.level);
                        }
                }
                // A saved size larger than scriptVars throws an index exception and skips the
                // final progress value.
                short tableSize = dis.readShort();
                for(int i=0;i<tableSize;i++){
                        scriptVars[i] = dis.readShort();
                }
                GameCanvas.flags3[8] = dis.readInt();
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
    private static void initScriptVars() {
        scriptVars[0] = 0;
        scriptVars[1] = 1;
        scriptVars[2] = 0;
        for(int i=3;i<scriptVars.length;i++){
                scriptVars[i] = 0;
        }
    }

    /**
     * Sets up the scene for op; 1, 14 and unlisted codes do nothing.
     */
    private void enterScreenState(byte op) {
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
                rebuildScene();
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
                GameCanvas.systemMenuIndex = 0;
                break;
            }
            case 28: {
                startCampaign();
                break;
            }
            case 100: {
                initTextPage();
                break;
            }
        }
    }

    /**
     * Releases what the matching op in enterScreenState loaded, then asks for garbage collection
     * for every event, including unlisted ones.
     */
    private void leaveScreenState(int event) {
        switch (event) {
            case 4 : {
                unloadTitleAssets();
                break;
            }
            case 10: {
                resetGameState();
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
                for (int i = 0; i < GameConstants.heroIconIds.length; ++i) {
                    clearCachedImage(GameConstants.heroIconIds[i]);
                }
                for (int i = 0; i < GameConstants.talentIconIds.length; ++i) {
                    clearCachedImage(GameConstants.talentIconIds[i]);
                }
                for (int j = 0; j < GameConstants.itemIconIds.length; ++j) {
                    clearCachedImage(GameConstants.itemIconIds[j]);
                }
                for (int j = 0; j < GameConstants.equipmentIconIds.length; ++j) {
                    clearCachedImage(GameConstants.equipmentIconIds[j]);
                }
                for (int j = 0; j < GameConstants.treasureIconIds.length; ++j) {
                    clearCachedImage(GameConstants.treasureIconIds[j]);
                }
                break;
            }
            case 28: {
                if (campaign != null) {
                    campaign.dispose();
                    campaign = null;
                }
                if (GameCanvas.playerActor != null) {
                    // Runs after the campaign is disposed, so scrolling follows the level actor.
                    setCameraTarget(GameCanvas.playerActor,true);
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
     * The later overlayAlpha checks always take the branch for 1, so the fade starts at alpha 255.
     */
    private void initTextPage() {
        this.introTicks = 0;
        getCachedImage(59);
        getCachedImage(60);
        animFrame = 0;
        for (int i=0;i<GameConstants.storyTexts.length;i++) {
            // Each story text is wrapped to 230 pixels with '^' as the forced break character.
            storyPages[i] = wrapText(GameConstants.storyTexts[i],GameCanvas.font,230,'^');
        }
        GameCanvas.fadeDirection = 1;
        isOverlayOn = true;
        if (GameCanvas.fadeDirection == 0) {
            overlayAlpha = 0;
        } else if (GameCanvas.fadeDirection == 1) {
            overlayAlpha = 255;
        }
    }

    private static void unloadTextPage() {
        clearCachedImage(59);
        clearCachedImage(60);
        clearAnimCache();
    }

    private void advanceTextPage() {
        if (isKeyPressed(176)) {
            // A press moves to the next page only after the fade finishes, when overlayAlpha is
            // 1; it then restarts the fade at 255.
            if (animFrame < 4 && overlayAlpha == 1) {
                overlayAlpha = 255;
                ++animFrame;
                return;
            }
            if (animFrame >= 4) {
                GameCanvas.isOverlayOn = false;
                startScene((byte)10,7);
            }
        }
    }

    private void drawTextPage(Graphics g) {
        fillScreen(g,0);
        if (GameCanvas.animFrame < 2) {
            if (GameCanvas.fadeDirection == 0) {
                // Caps the rising fade at 250 so the alpha stays inside one byte.
                if (GameCanvas.overlayAlpha >= 250) {
                    GameCanvas.overlayAlpha = 250;
                }
            } else if (GameCanvas.fadeDirection == 1) {
                // Once the falling fade reaches 10 or below it is pinned at 1, which stops further
                // decrements.
                if (GameCanvas.overlayAlpha <= 10) {
                    GameCanvas.overlayAlpha = 1;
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
                for (int i = 0; i < GameCanvas.storyPages[GameCanvas.animFrame].length; ++i) {
                    g.setColor(0xFFFFFF);
                    g.drawString(GameCanvas.storyPages[GameCanvas.animFrame][i], (240 - GameCanvas.font.stringWidth(GameCanvas.storyPages[GameCanvas.animFrame][i])) / 2, 170 + GameCanvas.lineHeight + GameCanvas.lineHeight * i, 0);
                }
            }
            // fade overlay: alpha rises or falls by 5 per frame depending on overlayAlpha
            if (GameCanvas.isOverlayOn) {
                // pendingAction is the overlay alpha in the top byte over black; example 255 gives
                // 0xFF000000.
                fillTranslucentRect(g,0, 0, 240, 320, GameCanvas.overlayAlpha << 24 | 0x0);
                if (GameCanvas.fadeDirection == 0) {
                    GameCanvas.overlayAlpha += 5;
                } else if (GameCanvas.fadeDirection == 1 && GameCanvas.overlayAlpha != 1) {
                    GameCanvas.overlayAlpha -= 5;
                }
            }
        } else {
            GameCanvas.isOverlayOn = false;
            startScene((byte) 10,7);
        }
        // The continue prompt shows only once the overlay is almost clear.
        if (GameCanvas.animFrame < 4 && GameCanvas.overlayAlpha <= 10) {
            drawOutlinedString(g,"按确认键继续", (240 - GameCanvas.font.stringWidth("按确认键继续")) / 2, 320 - GameCanvas.lineHeight * 2);
        }
    }

    private void startIntro() {
        this.introTicks = 0;
        playSound(0,-1);
    }

    private void drawIntro(Graphics g) {
        fillScreen(g,0);
        g.setColor(0x0);
        g.fillRect(0, 0, 240, 40);
        ++this.introTicks;
    }

    /**
     * panelBelowY starts at 320 below the screen and panelAboveY at -320 above it, so panels slide
     * in from opposite edges.
     */
    private void startTitle() {
        this.introTicks = 0;
        this.titleStep = 0;
        this.panelBelowY = 320;
        // Preselects Continue when a save exists, otherwise New Game.
        this.panelAboveY = -320;

        if (hasSaveRecord()) {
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
        resetFlag8();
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
        fillScreen(g,0);
        // titleStep is the intro step: 0 to 5 slide one panel each, 53 pixels per frame, 6 to 19
        // step through the logo frames, and 20 shows the menu.
        if (this.titleStep == 0) {
            g.drawImage(getCachedImage(35), 0, this.panelBelowY, 0);
            if (this.panelBelowY > 0) {
                // From 320 in steps of 53 it passes 0 after seven frames; the next frame snaps to
                // the final place.
                this.panelBelowY -= 53;
            } else {
                this.titleStep = 1;
                this.panelBelowY = 320;
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 31, 320);
            }
        }
        else {
                g.drawImage(getCachedImage(35), 0, 0, 0);
        }
        if (this.titleStep == 1) {
            g.drawImage(getCachedImage(36), 209, this.panelAboveY, 0);
            if (this.panelAboveY < 0) {
                    this.panelAboveY += 53;
            }
            else {
                    this.titleStep = 2;
                    this.panelAboveY = -320;
                    g.setColor(0xFFFFFF);
                    g.fillRect(209, 0, 31, 320);
            }
        }
        else if (this.titleStep > 1) {
                g.drawImage(getCachedImage(36), 209, 0, 0);
        }
        if (this.titleStep == 2) {
            g.drawImage(getCachedImage(37), 31, this.panelBelowY, 0);
            if (this.panelBelowY > 0) {
                    this.panelBelowY -= 53;
            }
            else {
                    this.titleStep = 3;
                    this.panelBelowY = 320;
                    g.setColor(0xFFFFFF);
                    g.fillRect(31, 0, 40, 320);
            }
        }
        else if (this.titleStep > 2) {
                g.drawImage(getCachedImage(37), 31, 0, 0);
        }
        if (this.titleStep == 3) {
            g.drawImage(getCachedImage(38), 169, this.panelAboveY, 0);
            if (this.panelAboveY < 0) {
                    this.panelAboveY += 53;
            }
            else {
                    this.titleStep = 4;
                    this.panelAboveY = -320;
                    g.setColor(0xFFFFFF);
                    g.fillRect(169, 0, 40, 320);
            }
        }
        else if (this.titleStep > 3) {
                g.drawImage(getCachedImage(38), 169, 0, 0);
        }
        if (this.titleStep == 4) {
            g.drawImage(getCachedImage(39), 71, this.panelBelowY, 0);
            if (this.panelBelowY > 0) {
                    this.panelBelowY -= 53;
            }
            else {
                    this.titleStep = 5;
                    this.panelBelowY = 320;
                    g.setColor(0xFFFFFF);
                    g.fillRect(71, 0, 50, 320);
            }
        }
        else if (this.titleStep > 4) {
                g.drawImage(getCachedImage(39), 71, 0, 0);
        }
        if (this.titleStep == 5) {
            g.drawImage(getCachedImage(40), 121, this.panelAboveY, 0);
            if (this.panelAboveY < 0) {
                    this.panelAboveY += 53;
            }
            else {
                    this.titleStep = 6;
                    this.panelAboveY = -320;
                    g.setColor(0xFFFFFF);
                    // The full-screen white fill flashes once when the last panel lands.
                    g.fillRect(0, 0, 240, 320);
            }
        }
        else if (this.titleStep > 5) {
                g.drawImage(getCachedImage(40), 121, 0, 0);
        }
        if (this.titleStep >= 6 && this.titleStep < 10) {
            g.drawImage(getCachedImage(41), 23, 186, 0);
            ++this.titleStep;
        }
        if (this.titleStep >= 10 && this.titleStep < 14) {
            g.drawImage(getCachedImage(42), 22, 186, 0);
            ++this.titleStep;
        }
        if (this.titleStep < 14 || this.titleStep >= 20) {
            if (this.titleStep > 19) {
                g.drawImage(getCachedImage(43), 7, 171, 0);
            }
        }
        else {
            g.drawImage(getCachedImage(43), 7, 171, 0);
            ++this.titleStep;
        }

        if (this.titleStep == 20) {
            g.drawImage(getCachedImage(62), 65, 270 + titleMenuOffsetY, 0);
            drawFrame(g,0, getCachedImage(63), 45 + titleMenuOffsetX, 275 + titleMenuOffsetY, 0, 0,13,17);
            drawFrame(g,0, getCachedImage(63), 180 + titleMenuOffsetX, 275 + titleMenuOffsetY, 2, 0,13,17);
            // Each frame height is 112 divided by the number of menu entries.
            drawFrame(g,selectedMenuItem, getCachedImage(61), 74, 275 + titleMenuOffsetY, 0, 0,91,112 / menuItemNames.length);

            if (overwritePromptOpen && messageLines != null) {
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
        if (this.titleStep < 13) {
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
            if (overwritePromptOpen) {
                clearRecordStore();
                overwritePromptOpen = false;
                newGameRequested = true;
                dataReloadRequested = true;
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
                    this.moreGamesOpen = true;
                    break;
                }
                case 1: {
                    if (dialogOpen) {
                        try {
                            // The class is looked up only to tell environments apart; when it
                            // exists the option is refused with a message.
                            Class.forName("java.lang.RuntimePermission");
                            showToast("不能在KE模拟器上运行");
                            return;
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                            // The second environment is identified by its exact total memory; any
                            // other value falls through to the normal path.
                            if (Runtime.getRuntime().totalMemory()==8000000) {
                                showToast("不能在手机顽童模拟器上运行");
                                return;
                            } else if (hasSaveRecord()) {
                                loadRequested = true;
                            } else {
                                newGameRequested = true;
                            }
                            dataReloadRequested = true;
                            startScene((byte)10,7);
                        }
                    } else {
                        if (hasSaveRecord()) {
                            loadRequested = true;
                            dataReloadRequested = true;
                            startScene((byte)10,7);
                        } else {
                            showToast("当前无可用进度");
                        }
                    }
                    break;
                }
                case 0: {
                    if (dialogOpen) {
                        try {
                            Class.forName("java.lang.RuntimePermission");
                            showToast("不能在KE模拟器上运行");
                            return;
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                            if (Runtime.getRuntime().totalMemory()==8000000) {
                                showToast("不能在手机顽童模拟器上运行");
                            } else if (hasSaveRecord()) {
                                // With a save present, New Game asks for confirmation first; the
                                // wrap uses '~' as break character.
                                messageLines = wrapText("选择新游戏会清除已有存档，是否继续？",font,230,'~');
                                overwritePromptOpen = true;
                            } else {
                                newGameRequested = true;
                                dataReloadRequested = true;
                                startScene((byte)100,7);
                            }
                        }
                    } else {
                        if (hasSaveRecord()) {
                            messageLines = wrapText("选择新游戏会清除已有存档，是否继续？",font,230,'~');
                            overwritePromptOpen = true;
                        } else {
                            newGameRequested = true;
                            dataReloadRequested = true;
                            startScene((byte)100,7);
                        }
                    }
                    break;
                }
            }
        } else if (isKeyPressed(64) && overwritePromptOpen) {
            overwritePromptOpen = false;
        }
    }

  private void rebuildScene()
  {
    if (dataReloadRequested) {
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
    if (loadRequested) {
      for (int c = 0; c < itemPool.length; c++) {
        addItemStack(c, false, 0);
      }
      equipmentBag.clear();
      teammates.clear();
      treasureList.clear();
      loadSaveData();
    }
    if (newGameRequested) {
      mapId = 0;
      entryX = -1;
      entryY = -1;
      initScriptVars();
      addMoney(0, false);
      ownerIdCounter = 0;
      avatarId = 4;
    }

    allocateObjects();

    loadScene(mapId);
    loadScript(loadEffects(loadSceneHeader()));

    // scene animations followed by the active skill animations
    short[] c = new short[sceneAnimIds.length + mountActorTypes.length];
    for (int d = 0; d < c.length; d++) {
      if (d < sceneAnimIds.length) {
        c[d] = sceneAnimIds[d];
      } else {
        c[d] = mountActorTypes[(d - sceneAnimIds.length)];
      }
    }

    // Dropped before loadAnimFrames so the old frame array can be collected while the new one is
    // built.
    animFrames = null;

    loadAnimFrames(c);

    for (int i = 0; i < c.length; i++) {
      prepareAnimImages(c[i], false);
    }

    loadTileData(mapId);

    setupMapLayout();

    drawListCount = 0;
    activeActorCount = 0;
    // For every state except 28 the saved positions are cleared (-1 means "keep the actor's own
    // position"); state 28 keeps the tables and instead revives fallen heroes with 1 hp.
    if (prevScreenState != 28)
    {
      savedActorActions = new int[sceneActorCount];
      defTable = new int[sceneActorCount];
      for (int k = 0; k < sceneActorCount; k++) {
        savedActorActions[k] = -1;
        defTable[k] = 0;
      }
    }
    else {
      for (int i = 0; i < teammates.size; i++) {
        Hero hero;
        if ((hero = (Hero)teammates.get(i)).hp <= 0) {
          hero.hp = 1;
        }
      }
      avatarId = savedAvatarId;
    }
    for (int k = 0; k < sceneActorCount; k++) {
      actors[k].setId(k);
      actors[k].init();

      // A saved state and position are restored only when one was recorded, and never for type 2
      // actors.
      if ((savedActorActions[k] != -1) && (actors[k].type != 2)) {
        actors[k].state = savedActorActions[k];
        actors[k].x = savedActorX[k];
        actors[k].y = savedActorY[k];
        actors[k].baseY = actors[k].y;
      }

      collectActiveObject(k);

      activeActorCount += 1;
    }

    createObject(mountActorTypes[0], 0, true).follow(playerActor);

    if (avatarId != 4) {
      createObject(avatarId, 0, true).follow(playerActor);
    }
    for (int k = 0; k < sceneActorCount; k++) {
      // With no battle return position, the leader is placed on the avatar actor; y and baseY
      // come from that actor's baseY and y.
      if ((entryX == -1) && (entryY == -1) && (actors[k].type == avatarId))
      {
        playerActor.x = actors[k].x;
        playerActor.y = actors[k].baseY;
        playerActor.baseY = actors[k].y;
      }

      if ((actors[k].type == avatarId) && (!actors[k].hasFlag(8))) {
        actors[k].follow(playerActor);
      }
      if (actors[k].type == avatarId) {
        // playerActor ends up as the last avatar actor in the list, so later follow calls chain
        // behind it.
        playerActor = actors[k];
      }

    }

    // Decides which actor leads: with save data the type 6 actor leads and the avatar and type 4
    // are hidden by flags 8 and 16; otherwise type 6 is hidden and the avatar leads.
    for (int k = 0; k < actors.length; k++) {
      if (isRiding) {
        if (actors[k].type == 6) {
          actors[k].setFlag(8, false);
          actors[k].setFlag(16, false);
          actors[k].follow(playerActor);
          playerActor = actors[k];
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
            actors[k].follow(playerActor);
            playerActor = actors[k];
          }
          if (actors[k].type == 4) {
            actors[k].setFlag(8, true);
            actors[k].setFlag(16, true);
          }
        }
        else if (actors[k].type == avatarId) {
          actors[k].setFlag(8, false);
          actors[k].setFlag(16, false);
          actors[k].follow(playerActor);
          playerActor = actors[k];
        }
      }
    }
    // -1 means no facing was stored.
    if (entryAction != -1) {
      playerActor.setAction(entryAction, true);
    }
    // A stored battle position overrides the placement above; both coordinates must be set for it
    // to apply.
    if ((entryX != -1) && (entryY != -1)) {
      playerActor.x = entryX;
      playerActor.y = entryY;
      playerActor.baseY = playerActor.y;
    }

    if (newGameRequested) {
      equipmentBag.clear();
      teammates.clear();
      treasureList.clear();
      if (playerActor != null) {
        // Only runs when a fresh start was requested; the player is rebuilt from the final avatar
        // type, so this must follow the type loops that reassign playerActor.
        setupPlayer(playerActor.type, "\u674e\u8f9e\u4e91", 1);
      }
      itemStacks.clear();
      for (int k = 0; k < itemPool.length; k++) {
        addItemStack(k, false, 0);
      }
      gold = 0;
      unlockedSlots = 5;
    }

    // markerActor and scroll reset must come after playerActor is final so the view snaps to the
    // leader.
    markerActor = createObject(117, 0, false);
    markerX = -1;
    markerY = -1;
    setCameraTarget(playerActor, true);
    fadeFull = true;
    // These one-shot requests are cleared only at the end, after every branch that reads them has
    // run.
    newGameRequested = false;
    loadRequested = false;
    dataReloadRequested = false;
    updateTreasureBonus(findActiveTreasure());
    // The map's entry script (header 1) runs first; it fades the black screen in.
    for (int i = 0; i < scriptTriggers.length; i++) {
      if (scriptTriggers[i] == 1) {
        startScript(i, -1);
        break;
      }
    }
  }

  public static void showMessage(String text) {
    Message message = new Message();
    message.text = text;
    messageQueue.add(message);
  }

  public static Bullet findActiveTreasure() {
    for (int i = 0; i < treasureList.size; i++) {
      Bullet bullet;
      if ((bullet = (Bullet)treasureList.get(i)).active) {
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
      c = (equipmentPool[equipment.id].slot == 10 ? -1 : equipmentPool[equipment.id].slot);
    }
    return c;
  }

  /**
   * Same value as getCardSlot: the slot, or -1 for no equipment or slot 10.
   */
  public static int getCardRank(Equipment equipment) {
    byte c = -1;
    if (equipment != null) {
      c = (equipmentPool[equipment.id].slot == 10 ? -1 : equipmentPool[equipment.id].slot);
    }
    return c;
  }

  /**
   * Types 4 and 7 to 10 map to roles 18 to 22; any other type is used as the role id unchanged.
   */
  public static void setPlayerRole(int type) {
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
  private static void updateTreasureBonus(Bullet bullet) {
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

      // Experience is counted in hundredths (battles and scripts add it times 100), so the
      // experience needed is a thousand times the level, e.g. level 3 needs 3000.
      player.nextExp = (player.level * 1000);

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
        player.attack = evalExpression(player, 5, growthTemplates[0].attackExpr);
        player.defense = evalExpression(player, 5, growthTemplates[0].defenseExpr);
        player.maxHp = evalExpression(player, 5, growthTemplates[0].hpExpr);
        player.maxMp = evalExpression(player, 5, growthTemplates[0].mpExpr);
        // The speed result is discarded for the player.
        evalExpression(player, 5, growthTemplates[0].speedExpr);
        player.growthType = growthTemplates[0].growthType;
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
      player.nextExp = (player.level * 1000);
      try
      {
        player.attack = evalExpression(player, 5, growthTemplates[0].attackExpr);

        player.defense = evalExpression(player, 5, growthTemplates[0].defenseExpr);

        player.maxHp = evalExpression(player, 5, growthTemplates[0].hpExpr);

        player.maxMp = evalExpression(player, 5, growthTemplates[0].mpExpr);

        evalExpression(player, 5, growthTemplates[0].speedExpr);

        player.growthType = growthTemplates[0].growthType;

        updateUnitStats(equippedArmor, null);
        updateUnitStats(equippedWeapon, null);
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
      for (int i = 0; i < teammates.size; i++) {
        Hero hero;
        if ((hero = (Hero)teammates.get(i)).inParty) {
          hero.level += amount;
          hero.nextExp = (hero.level * 10);
          try
          {
            hero.attack = evalExpression(hero, 6, hero.baseAttack);

            hero.defense = evalExpression(hero, 6, hero.baseDefense);

            hero.maxHp = evalExpression(hero, 6, hero.baseHp);

            hero.maxMp = evalExpression(hero, 6, hero.baseMp);

            hero.agility = evalExpression(hero, 6, hero.baseAgility);

            hero.nextExp = (hero.level * 10);
            // Equipment and level bonuses are applied after the base stats are recomputed, so they
            // are not lost by the reassignment.
            applyEffectBonuses(hero);
            applyLevelBonus(hero.levelBonus, hero);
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
      for (int i = 0; i < treasureList.size; i++) {
        Bullet bullet;
        if ((bullet = (Bullet)treasureList.get(i)).active) {
          bullet.level += amount;
          int j = bullet.level;
          // Cost doubles per level: upgradeCost = 10 * 2^level, e.g. level 3 gives 80. The int
          // overflows past about level 27.
          int k = 2;
          for (; j > 1; j--) k *= 2;
          bullet.nextExp = (10 * k);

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
    isCinematic = false;
    isOverlayOn = false;
    closeDialog();
    resetCamera();
    clearLoadedData();
    clearEffectData();
    clearAnimCache();
    resetActorPool();
    clearTileData();
    releaseTileData();
    resetScript();
    System.gc();
  }

  private void startCampaign() {
    Object unused = null;
    int[][] roster;
    // Both branches build the same roster: one row per entry of enemyTemplateIds with template, level,
    // attribute and rank. The template's level is overwritten with levelHp.
    if (battlePlace == 0) {
      roster = new int[enemyTemplateIds.length][4];
      for (int i = 0; i < roster.length; i++) {
        Hero base;
        (base = enemies[enemyTemplateIds[i]]).level = levelHp[i];

        roster[i][0] = base.id;
        roster[i][1] = base.level;
        roster[i][2] = base.element;
        roster[i][3] = base.rank;
      }
    } else {
      roster = new int[enemyTemplateIds.length][4];
      for (int i = 0; i < roster.length; i++) {
        Hero base;
        (base = enemies[enemyTemplateIds[i]]).level = levelHp[i];
        roster[i][0] = base.id;
        roster[i][1] = base.level;
        roster[i][2] = base.element;
        roster[i][3] = base.rank;
      }
    }
    // Spawn counters are reset before the campaign starts so it begins with no spawns counted.
    cameraX = 0;
    cameraY = 0;
    campaign = new Campaign(isStoryBattle);
    campaign.start(this, battleLeaderMode, roster, battlePlace);
  }

  /**
   * Modal states are checked in priority order and each one consumes the input; only when none is
   * active does screenState dispatch. 64 and 32 are key masks tested by isKeyPressed.
   */
  private void processKeys() {
    if (paused) {
      if (isKeyPressed(64)) {
        paused = false;
        playSound(currentSound, currentLoops);
        return;
      }
    } else if (moreGamesOpen) {
      if (isKeyPressed(64)) {
        moreGamesOpen = false;
        playSound(currentSound, currentLoops);
        clearCachedImage(84);
        clearCachedImage(85);
        clearCachedImage(88);
        return;
      }if (isKeyPressed(32)) {
        exitPageOpen = false;
        openHomepage();
        clearCachedImage(84);
        clearCachedImage(85);
        clearCachedImage(88);
        return;
      }
    } else if (exitPageOpen) {
      if (isKeyPressed(64)) {
        quitRequested = true;
        exitPageOpen = false;
        playSound(currentSound, currentLoops);
        clearCachedImage(84);
        clearCachedImage(86);
        clearCachedImage(73);
        return;
      }if (isKeyPressed(32)) {
        exitPageOpen = false;
        openHomepage();
        clearCachedImage(84);
        clearCachedImage(86);
        clearCachedImage(73);
        return;
      }
    } else {
      if (toastOpen) {
        updateToast();
        return;
      }
      if (isMsgBoxOpen) {
        dismissWrappedMessage();
        return;
      }
      if (scriptSavePromptOpen) {
        handleSavePromptKeys();
        return;
      }
      if (hintOpen) {
        updateHint();
        return;
      }
      if (chestPromptOpen) {
        return;
      }

      if ((isSceneLoading) || (flashActive) || (talkOpen)) {
        return;
      }
      if (slotOfferOpen) {
        if (isKeyPressed(64)) {
          if (!isScriptRunning) {
            slotOfferOpen = false;
            return;
          }
          slotOfferOpen = false;
          slotOfferDeclined = true;
          return;
        }
        if (isKeyPressed(32)) {
          // Buying 5 more slots costs 2500 gold; with less gold a message is shown and nothing
          // changes.
          if (gold >= 2500) {
            unlockedSlots = (byte)(unlockedSlots + 5);
            gold -= 2500;
            slotOfferOpen = false;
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
          isSoundOn = true;
          return;
        }if (isKeyPressed(64)) {
          startScene((byte)4, 7);
          isSoundOn = false;
          return;
        }
        break;
      case 10:
        handleWorldInput();
        return;
      case 100:
        advanceTextPage();
        return;
      case 5:
      case 6:
        if (isKeyPressed(64)) {
          startScene(prevScreenState, 2);
          return;
        }
        break;
      case 7:
        handleSoundOptionKeys();
        return;
      case 15:
        handleCharacterMenuKeys();
        return;
      case 16:
        handleEquipKeys();
        return;
      case 17:
        handleRosterKeys();
        return;
      case 18:
        handleTreasureKeys();
        return;
      case 19:
        handleBagKeys();
        return;
      case 25:
        updateMainMenu();
        return;
      case 26:
        handleMenuKeys();
        break;
      case 27:
        handleCharacterMenuKeys();
        return;
      case 28:
        if (!talkOpen)
        {
          campaign.handleInput();
        }
        break;
      case 39:
        handleCeremonyKeys();
        return;
      case 30:
        if (isKeyPressed(64)) {
          startScene(prevScreenState, 2);
        }
        return;
      case 9:
        if (isKeyPressed(32)) {
          exitPageOpen = true;
          return;
        }if (isKeyPressed(64)) {
          startScene(prevScreenState, 2);
          return;
        }
        break;
      case 13:
      case 14:
        // Returning to the title: player data and save flags are dropped before the scene switch,
        // then every loaded resource is released.
        if (isKeyPressed(176)) {
          player = null;
          equippedArmor = null;
          equippedWeapon = null;
          entryAction = -1;
          isRiding = false;
          rideChangePending = false;
          isSceneReady = false;
          startScene((byte)4, 6);

          resetGameState();

          return;
        }break;
      case 3:
        return;
      case 4:
        handleTitleInput();
        return;
      }
    }
  }

  private void openHomepage() {
    try {
      // A platform request may throw; the failure is printed and quitRequested stays unchanged.
      Main.instance.platformRequest("http://publisher.example");
      quitRequested = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

	private void renderScene(Graphics graphics) {	//画面绘制方法
		graphics.setFont(GameCanvas.font);
		if(isSceneLoading) {
			drawLoadingBar(graphics);
		}
		else if(moreGamesOpen) {
			fillScreen(graphics,0);
			graphics.drawImage(getCachedImage(84),12,52,0);
			graphics.drawImage(getCachedImage(88),0,292,0);
			graphics.drawImage(getCachedImage(85),182,292,0);
		}
		else if(exitPageOpen) {
			fillScreen(graphics,0);
			graphics.drawImage(getCachedImage(84),12,52,0);
			graphics.drawImage(getCachedImage(86),0,292,0);
			graphics.drawImage(getCachedImage(73),182,292,0);
		}
		else if(paused) {
			fillScreen(graphics, 0);
			drawCornerFramedBox(graphics, null, 0, 0, 240, 320, 0xeae4ca, 0xfeff80);
			graphics.setColor(0);
			graphics.drawString("暂停", (240- graphics.getFont().stringWidth("暂停"))>>1, 160, 20);
			drawArrowRight(graphics, 240, 320);
		}
		else if(scriptSavePromptOpen) {
			drawGameWorld(graphics);
			drawSaveConfirm(graphics);
		}else{
			// Queued messages are shown one at a time: the head of messageQueue is opened only while
			// no wrapped message is open and transitionMode is -1.
			if(!messageQueue.isEmpty() && transitionMode == -1 && !isMsgBoxOpen){
				showWrappedMessage(((Message)messageQueue.get(0)).text);
			}
			switch (screenState) {
			case 1:
				drawSplashScreen(graphics);
				break;
			case 2:
				//开启音乐
				fillScreen(graphics, 0);
				graphics.setColor(0xffffff);
				graphics.drawString("是否开启声音？", (240- graphics.getFont().stringWidth("是否开启声音？"))>>1, 160, 20);
				drawArrowLeft(graphics, 0, 320);
				drawArrowRight(graphics, 240, 320);

				break;
			case 3:
				drawIntro(graphics);
				break;
			case 4:
				drawTitleSlide(graphics);
				break;
			case 5:
			case 6:
				fillScreen(graphics,0);
				graphics.setColor(0);
				drawCornerFramedBox(graphics, null,0,0,240,320,0xeae4ca,0xfeff80);
				updateTextScroll();
				if(screenState==6){
					// Item height passed to drawFrame is 112 divided by the number of menu items.
					// An empty menuItemNames array would throw here.
					drawFrame(graphics, 4, getCachedImage(61), 74,(10), 0, 0, 91, 112/menuItemNames.length);//画边框
				}
				else if (screenState == 5){
					drawFrame(graphics, 5, getCachedImage(61), 74,(10), 0, 0, 91, 112/menuItemNames.length);//画边框
				}
				//裁切菜单以下区域
				graphics.setClip(0, 40, 240, 320);
				drawText(graphics);
				//重置裁切以刷新全屏
				graphics.setClip(0, 0, 240, 320);
				drawArrowRight(graphics, 237, 315);
				break;
			case 7:
				drawSoundOptions(graphics);//画音乐开关
				drawArrowLeft(graphics, 3, 315);
				drawArrowRight(graphics, 237, 315);
				break;
			case 9:
				drawExitConfirm(graphics);
				break;
			case 10:
				updateActors();
				drawGameWorld(graphics);
				if(isOverlayOn){
					// overlayAlpha is used as the alpha byte over black. It rises by 10 per frame
					// on turn 0, up to 250, and falls on turn 1, down to 0.
					final int fadeStep = 0;
					fillTranslucentRect(graphics, 0, 0, 240, 320, (fadeStep | overlayAlpha << 24));
					if(fadeDirection == 0){
						overlayAlpha = Math.min(250, overlayAlpha + 10);
					}
					else if (fadeDirection == 1){
						overlayAlpha = Math.max(0, overlayAlpha - 10);
					}
				}
				if(bannerOpen){
					drawBanner(graphics);
				}
				if(rewardScreenOpen){
					drawFramedRect(graphics, 0, 56, 240, 208, 0xc4bead, 0);
					drawOutlinedString(graphics, "获得奖励", (240- font.stringWidth("获得奖励"))/2, 66);
					drawLevelInfo(graphics, 32, 66);
					drawOutlinedString(graphics, "按确认键继续", (240- font.stringWidth("按确认键继续"))/2, 254-lineHeight);
				}
				break;
			case 13:
				fillScreen(graphics,0);
				graphics.drawImage(getCachedImage(50), 120, 160, Graphics.VCENTER | Graphics.HCENTER);
				drawOutlinedString(graphics, "按确认键继续", (240- graphics.getFont().stringWidth("按确认键继续"))>>1, 320-lineHeight*2);
				drawArrowLeft(graphics, 0, 320);
				break;
			case 15:
				drawGameWorld(graphics);
				drawCharacterMenu(graphics);
				if(messageQueue.isEmpty()&& !slotOfferOpen &&!isCoinPicked) {
					drawArrowLeft(graphics, 0, 320);
					drawArrowRight(graphics, 240, 320);
				}
				break;
			case 16:
				drawGameWorld(graphics);
				drawEquipScreen(graphics, 176);
				if(messageQueue.isEmpty()&& !slotOfferOpen &&!isCoinPicked) {
					drawArrowLeft(graphics, 0, 320);
					drawArrowRight(graphics, 240, 320);
				}
				break;
			case 17:
				drawGameWorld(graphics);
				if (bothReady) {
					drawPartyScreen(graphics, 176, partnerCandidates);	
				}else{
					drawPartyScreen(graphics, 176, teammates);
				}
				if(messageQueue.isEmpty()&& !slotOfferOpen &&!isCoinPicked) {
					drawArrowLeft(graphics, 0, 320);
					drawArrowRight(graphics, 240, 320);
				}
				break;
			case 18:
				drawGameWorld(graphics);
				drawTreasurePanel(graphics, 176);
				if(messageQueue.isEmpty()&& !slotOfferOpen &&!isCoinPicked) {
					drawArrowLeft(graphics, 0, 320);
					drawArrowRight(graphics, 240, 320);
				}
				break;
			case 19:
				drawGameWorld(graphics);
				drawShopPanel(graphics, 176);
				if(messageQueue.isEmpty()&& !slotOfferOpen &&!isCoinPicked) {
					drawArrowLeft(graphics, 0, 320);
					drawArrowRight(graphics, 240, 320);
				}
				break;
			case 25:
				drawGameWorld(graphics);
				drawMainMenu(graphics);
				if(messageQueue.isEmpty()&& !slotOfferOpen &&!isCoinPicked) {
					drawArrowLeft(graphics, 0, 320);
					drawArrowRight(graphics, 240, 320);
				}
				break;
			case 27:
				drawGameWorld(graphics);
				drawCharacterMenu(graphics);
				break;
			case 28:
				if (campaign != null) {
					campaign.draw(graphics);
				}
				break;
			case 30:
				if(messageQueue.isEmpty()&& !slotOfferOpen &&!isCoinPicked) {
					drawArrowLeft(graphics, 0, 320);
					drawArrowRight(graphics, 240, 320);
				}
				break;
			case 39:
				drawGameWorld(graphics);
				drawWedding(graphics, 176);
				if(messageQueue.isEmpty()&& !slotOfferOpen &&!isCoinPicked) {
					drawArrowLeft(graphics, 0, 320);
					drawArrowRight(graphics, 240, 320);
				}
				break;
			case 100:
				drawTextPage(graphics);
				break;
			default:
				break;
			}
		}
		// Overlays are drawn only when the pause screen is not showing. The ones inside the
		// isTouchDown check are also suppressed while a touch is held.
		if(!paused){
			if (!isTouchDown) {
				if (fadeActive) {
					updateFade();
					drawFade(graphics);
				}
				if (fadeFull && !isSceneLoading) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
				}
				if (talkOpen) {
					pollDialogInput();
					drawDialog(graphics, false);
				}
				if(scrollOpen) {
					revealScroll();
					drawScroll(graphics);
				}
				if (hintOpen) {
					drawHint(graphics);
				}

				if (wipeActive) {
					drawWipe(graphics);
				}
				if (chestPromptOpen) {
					drawTreasureBoxPrompt(graphics);
				}
			}
			if (toastOpen) {
				drawToast(graphics);
			}


			if (slotOfferOpen && messageLines != null) {
				// The box is one line taller than the text, plus 10 px padding, and centred on y
				// 160. For example, 3 lines at 20 px make 90 px, starting at y 115.
				int dialogHeight = lineHeight * (messageLines.length + 1) + 10;
				int dialogY = 160 - dialogHeight / 2;
				drawCornerFramedBox(graphics, null, 0, dialogY, 240, dialogHeight, 0xeae4ca, 0xfeff80);

				for (int index = 0; index < messageLines.length; index++) {
					int lineWidth = font.stringWidth(messageLines[index]);
					int textX = (240 - lineWidth) >> 1;
					int textY = dialogY + 5 + index * lineHeight;
					drawOutlinedString(graphics, messageLines[index], textX, textY);
				}
				drawArrowLeft(graphics, 0 + 2, dialogY + dialogHeight -3);
				drawArrowRight(graphics, 240, dialogY + dialogHeight -2);
			}
			if(isCoinPicked && messageLines != null){
				int dialogHeight = lineHeight * (messageLines.length + 1) + 10;
				int dialogY = 160 - dialogHeight / 2;
				drawCornerFramedBox(graphics, null, 0, dialogY, 240, dialogHeight, 0xeae4ca, 0xfeff80);

				// 计算每行文字的绘制位置
				for (int index = 0; index < messageLines.length; index++) {
					int lineWidth = font.stringWidth(messageLines[index]);
					int textX = (240 - lineWidth) >> 1;
					int textY = dialogY + 5 + index * lineHeight;
					drawOutlinedString(graphics, messageLines[index], textX, textY);
				}

				drawArrowLeft(graphics, 0 + 2, dialogY + dialogHeight -3);
				drawArrowRight(graphics, 240, dialogY + dialogHeight -2);
			}
			if (isMsgBoxOpen) {
				drawWrappedMessage(graphics);
			}
			if (captionOpen) {
				drawCaption(graphics);
			}
			if (cutsceneOpen) {
				fillScreen(graphics, 0);
				cutsceneSprite.drawAt(graphics, cutsceneSprite.x, cutsceneSprite.y, false, false, false);
				cutsceneSprite.nextFrame();
				battleSpriteFrames ++;
				// The battle sprite stays up until its animation has finished and battleSpriteFrames has
				// passed battleSpriteMinFrames, so battleSpriteMinFrames acts as a minimum frame count.
				if (cutsceneSprite.finished && battleSpriteFrames > battleSpriteMinFrames) {
					cutsceneOpen = false;
				}
			}
		}
	}
	
	//画面整体绘制方法
    public final void paint(Graphics graphics) {
		// Order of the layers: shake effect, then the screen translation, then the flash update,
		// and finally the frame itself.
		if (shakeActive) {
			drawShake(graphics);
		}
		shakeScreen(graphics);
		if (flashActive) {
			updateFlash();
		}
		drawTransition(graphics);
	}

	//音乐图画出方法
	private static void drawSoundOptions(Graphics graphics){
		drawCornerFramedBox(graphics, null,0,0,240,320,0xeae4ca,0xfeff80);
		//画边框
		drawFrame(graphics, 3, getCachedImage(61), 74,(10), 0, 0, 91, 112/menuItemNames.length);
		graphics.setColor(0x000000);
		graphics.drawString("声音:",(240- graphics.getFont().stringWidth("声音:"))>>1 , 160, 20);
		if(isSoundOn){
			graphics.drawString("开",((240- graphics.getFont().stringWidth("声音:"))>>1) + (font.stringWidth("声音:")), 160, 20);
		}else{
			graphics.drawString("关",((240- graphics.getFont().stringWidth("声音:"))>>1) + (font.stringWidth("声音:")), 160, 20);
		}
	}

	private void handleSoundOptionKeys(){
		// The toggles react only when none of these four key masks is pressed.
		if (!isKeyPressed(260) && !isKeyPressed(2056) && !isKeyPressed(513) && !isKeyPressed(1026)) {
			if (isKeyPressed(64)) {
				startScene(prevScreenState, 2);
				return;
			}
			if (isKeyPressed(176)) {
				//切换声音开关
				isSoundOn = !isSoundOn;
				if(isSoundOn){
					// Turning sound on with no track chosen (-1) falls back to track 0. The
					// current sound is stopped before playing so two never overlap.
					if(currentSound == -1){
						currentSound = 0;
					}
					stopCurrentSound();
					playSound(currentSound, currentLoops);
					return;
				}
				stopCurrentSound();
			}
		}
	}
	private void shakeScreen(Graphics graphics) {//屏幕震动
		if (screenShakeCount != 0) {
			byte offsetX = 0;
			byte offsetY = 0;
			// Per-frame x/y offsets for the shake; screenShakeStep indexes this array, so it must
			// stay below the array length when read.
			byte[] steps = {-4, 4, -2, 2, -1, 1};
            switch (screenShakeMode) {
            	case 1: offsetX = steps[screenShakeStep]; break;
                case 2: {  // y
                    steps = new byte[]{-4, 4, -2, 2, -1, 1};
                    offsetY = steps[screenShakeStep];
                    break;
                }
                case 3: {
                    steps = new byte[]{1, -1, -1, 0, 0, 0};
                    offsetX = steps[screenShakeStep];
                    offsetY = steps[screenShakeStep];
                    break;
                }
                // Cases 4 and 5 only change the cycle length to two frames; the offsets stay 0, so
                // they pace screenShakeCount without moving the screen.
                case 4: steps = new byte[]{1, -1}; break;
                case 5: steps = new byte[]{1, 0}; break;
            }
			// The translation stays on the Graphics for the rest of this paint, so everything
			// drawn afterwards in renderFrame is shifted by the same offset.
			graphics.translate(offsetX, offsetY);
			// screenShakeStep is compared before it is incremented: with six steps it wraps to 0
			// after index 5 has been used, and each wrap spends one unit of screenShakeCount. A screenShakeCount
			// of -1 is never decremented, so that shake repeats until screenShakeCount is set elsewhere.
			if (screenShakeStep++ > steps.length - 2) {
				screenShakeStep = 0;
				if (screenShakeCount != -1) {
					screenShakeCount--;
					if (screenShakeCount == 0) {
						screenShakeCount = 0;
					}
				}
				graphics.translate(0, 0);
			}
		}
	}

	private static void drawExitConfirm(Graphics graphics){
		//退出页面
		fillScreen(graphics, 0);
		drawCornerFramedBox(graphics, null, 0, 0, 240, 320, 0xeae4ca, 0xfeff80);
		graphics.setColor(0x000000);
		graphics.drawString("确认退出？", (240- graphics.getFont().stringWidth("确认退出？"))>>1, 160, 20);
		drawArrowLeft(graphics, 0, 320);
		drawArrowRight(graphics, 240, 320);
	}
	/**
	 * Keeps only pixels that contain every bit of newColor and masks them down to newColor. Other
	 * pixels are unchanged. For example, with 0xFFFF0000, an opaque pixel with full red becomes
	 * pure opaque red. The result is also stored in actorBufferImage, replacing the previous one.
	 */
	public static Image tintImage(Image orig, int newColor){
		int width = orig.getWidth();
		int height = orig.getHeight();
		int[] rgb = new int[width * height];
		orig.getRGB(rgb, 0, width, 0, 0, width, height);

		try {
			for (int i = 0; i < rgb.length; i++) {
				if((rgb[i] & newColor) == newColor){
					rgb[i] &= newColor;
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		actorBufferImage = Image.createRGBImage( rgb, width, height, true );
		return actorBufferImage;//background为图片用新的rgb修改过的图片
	}

	private void drawGameWorld(Graphics graphics){//画游戏世界
		fillScreen(graphics, 0xffffff);
		// Actors flagged with 64 are removed before sorting, so the draw pass below sees only
		// survivors. removeObject may shift the later actors down one slot, so the same slot is
		// checked again.
		for (int actorIndex = 0; actorIndex < activeActorCount; actorIndex++) {
			Actor portrait;
			if ((portrait = actors[actorIndex]).hasFlag(64)) {
				removeObject(actorIndex--);
			}
		}
		// drawList is sorted into draw order before rendering, so later entries paint over
		// earlier ones.
		mergeSortSprites(drawList,drawListCount);
		updateCamera(false);
		drawMap(graphics);

		//画地图再画人
		if(!isRiding){
			for (int actorIndex = 0; actorIndex < drawListCount; actorIndex++) {
				if(drawList[actorIndex].images != null){
					drawList[actorIndex].render(graphics);
				}else{
					logMessage(String.valueOf(drawList[actorIndex].type)+"精灵图片为空");
				}
			}
		}else {
			for (int actorIndex = 0; actorIndex < drawListCount; actorIndex++) {
				//类型6稍后单独绘制
				if ( drawList[actorIndex].type != 6) {
					if(drawList[actorIndex].images != null){
						drawList[actorIndex].render(graphics);
					}else{
						logMessage(String.valueOf(drawList[actorIndex].type)+"精灵图片为空");
					}
				}
			}
		}
		if(isActorMoving){
			if(movingActor != null){
				if(moveActorToTarget()){
					isActorMoving = false;	
				}
			}
		}
		// With save data present, type 6 sprites are drawn in a second pass, after the other
		// sprites and after moveActorToTarget, so they appear on top.
		if (isRiding) {
			//最后画类型6
			for (int actorIndex = 0; actorIndex < drawListCount; actorIndex++) {
				if (drawList[actorIndex].type == 6) {
					if(drawList[actorIndex].images != null){
						drawList[actorIndex].render(graphics);
					}else{
						logMessage(String.valueOf(drawList[actorIndex].type)+"精灵图片为空");
					}
				}
			}
		}
	
		if(!isScriptRunning && !isCinematic && screenState == 10){
			drawArrowCenter(graphics, 0, 320);
		}
		// Any running overlay or scripted movement hides the target marker below.
		boolean overlayActive = isScriptRunning || toastOpen || chestPromptOpen
			|| talkOpen || isCinematic || isSceneReady
			|| isActorMoving || isActionPlaying;
			
			if(!overlayActive && markerX != -1 && markerY != -1) {
				//画箭头
				if(markerX > cameraX && markerX < cameraX + 240 && markerY > cameraY && markerY < cameraY + 320){
					int action = directionToActor(markerX,markerY,playerActor);
					if (markerActor.getAction() != action) {
						markerActor.setAction(action, true);
					}
					// Within 50 px of playerActor on both axes, the marker is skipped but its
					// animation keeps advancing.
					if (Math.abs(playerActor.y-markerY)<50
							&&Math.abs(playerActor.x-markerX)<50) {	
					}else {
						markerActor.drawAt(graphics, markerX - cameraX, markerY - cameraY, false,false,false);	
					}
					markerActor.nextFrame();
				}else{
					//目标在屏幕外时在屏幕边缘画指向它的箭头
					int action = directionToActor(markerX,markerY,playerActor);
					int offsetX = 0;
					int offsetY = 0;
					int spare = 0;
					// Centre of the visible area in map coordinates: cameraX/cameraY act
					// as the camera's top-left origin here.
					int centerX = Math.abs(cameraX + 120);
					int centerY = Math.abs(cameraY + 160);
					if (markerActor.getAction() != action) {
						markerActor.setAction(action,true);
					}
					int direction = directionBetween(markerX, markerY,centerX,centerY);
					switch (direction) {
					case 0:
						// When dx is 0 the marker stays at the edge centre. The divisor dy is only
						// nonzero if getDirection never returns 0 or 1 for dy == 0.
						if(markerX - centerX != 0) {
							// Projects the off-screen target onto the top edge through the view
							// centre: dx * 160 / dy. For example, a target 100 px right and 320 px
							// above the centre gives 160*100/320 = 50, so the marker is drawn at x
							// 170. It is then clamped to ±120 so it stays within the 240 px width.
							offsetX = 160 * (markerX - centerX) / (centerY - markerY);
						}
						if(offsetX < -120) {
							offsetX = -120;
						}
						if(offsetX > 120) {
							offsetX = 120;
						}
						markerActor.drawAt(graphics, 120 + offsetX, 15, false, false, false);
						break;
					case 1:
						if(markerX - centerX != 0) {
							offsetX = -160 * (markerX - centerX) / (centerY - markerY);
						}
						if(offsetX < -120) {
							offsetX = -120;
						}
						if(offsetX > 120) {
							offsetX = 120;
						}
						markerActor.drawAt(graphics, 120 + offsetX, 305, false, false, false);
						break;
					case 2:

						if(markerX - centerX != 0) {
							// Same projection onto the left edge, scaled by the half width 120 and
							// clamped to ±160 to stay within the 320 px height.
							offsetY = -120 * (centerY - markerY) / (markerX - centerX);
						}
						if(offsetY > 160) {
							offsetY = 160;
						}
						if(offsetY < -160) {
							offsetY = -160;
						}
						markerActor.drawAt(graphics, 15, 160 - offsetY,false, false, false);
						break;
					case 3:

						if(markerX - centerX != 0) {
							offsetY = 120 * (centerY - markerY) / (markerX - centerX);
						}
						if(offsetY > 160) {
							offsetY = 160;
						}
						if(offsetY < -160) {
							offsetY = -160;
						}
						markerActor.drawAt(graphics, 225, 160 - offsetY,false, false, false);
						break;
					default:
						break;
					}
					markerActor.nextFrame();
				}

			}
			// The letterbox bars are drawn after the world and markers, so they cover both. A
			// barHeight of 0 draws nothing.
			graphics.setColor(0);
			graphics.fillRect(0,0,240,barHeight);
			graphics.fillRect(0,320 - barHeight,240,barHeight);
			if(activeEffect != null){
				activeEffect.drawAt(graphics,activeEffect.x - cameraX, activeEffect.y - cameraY, false, false, false);
				activeEffect.nextFrame();
				// Effect actions 0–3 are an intro phase. When one finishes, it switches to
				// action+4. When an action of 4 or above finishes, the effect is resolved and
				// cleared. Only action 8 also opens the reward panel.
				if(activeEffect.getAction() < 4)
				{
					if(activeEffect.finished){
						activeEffect.setAction(activeEffect.getAction() + 4, true);
					}
				}else {
					if(activeEffect.finished)
					{
						if(activeEffect.getAction() == 8)
						{
							settleTurn();
						}
						for (int actorIndex = 0; actorIndex < itemStacks.size; actorIndex++) {
							RecordData item;
							if ((item = itemStacks.items[actorIndex]).category == 8) {
								item.count--;
								// remaining is floored at 0 so repeated effects can't drive a type
								// 8 item negative.
								if (item.count < 0) {
									item.count = 0;
								}
							}
						}
						showMessage(readString(activeEffect.type));
						activeEffect = null;
					}
				}
			}
	}
	//收入计算
	private static int calcIncome(){
		int total = 0;
		for (int index = 0; index < textOffset; index++) {
			total +=levelHp[index] / 2 + 5;
		}
		if (flags3[4] == 1){
			total *=2;//收入翻倍
		}
		return total;
	}
	public static Hero findActivePartner(){
		for (int index = 0; index < teammates.size; index++) {
			Hero profile;
			if((profile = (Hero)teammates.get(index)).inParty){
				return profile;
			}
		}
		return null;
	}
	/**
	 * Returns the type number if the profile has an effect of that type, else -1; a null profile
	 * gives -1. The findEffect methods below follow the same rule.
	 */
	public static int findEffect9(Hero profile){
		if(profile != null){
			for (int exp = 0; exp < profile.effects.size; exp++) {
				if(((Effect)profile.effects.get(exp)).type == 9){
					return 9;
				}
			}
			return -1;
		}
		return -1;
	}
	public static int findEffect3(Hero profile){
		if(profile != null){
			for (int exp = 0; exp < profile.effects.size; exp++) {
				if(((Effect)profile.effects.get(exp)).type == 3){
					return 3;
				}
			}
			return -1;
		}
		return -1;
	}

	public static int findEffect5(Hero profile){
		if(profile != null){
			for (int exp = 0; exp < profile.effects.size; exp++) {
				if(((Effect)profile.effects.get(exp)).type == 5){
					return 5;
				}
			}
			return -1;
		}
		return -1;
	}

	public static int findEffect7(Hero profile){
		if(profile != null){
			for (int exp = 0; exp < profile.effects.size; exp++) {
				if(((Effect)profile.effects.get(exp)).type == 7){
					return 7;
				}
			}
			return -1;
		}
		return -1;
	}
	public static int findEffect6(Hero profile){
		if(profile != null){
			for (int exp = 0; exp < profile.effects.size; exp++) {
				if(((Effect)profile.effects.get(exp)).type == 6){
					return 6;
				}
			}
			return -1;
		}
		return -1;
	}
	public static int findEffect8(Hero profile){
		if(profile != null){
			for (int exp = 0; exp < profile.effects.size; exp++) {
				if(((Effect)profile.effects.get(exp)).type == 8){
					return 8;
				}
			}
			return -1;
		}
		return -1;
	}
	//结算经验与金钱
	static void settleTurn(){
		rewardGold = 0;
		awardedFlags = new boolean[3];
		if(player != null) {
			// Experience is added only to a living player below level 99, but the level-up loop
			// still runs on any experience already stored. It ends only if awardStat raises
			// nextExp or nextExp is positive.
			if (player.hp > 0 && player.level < 99) {
				player.exp += calcIncome() * 100;
			}
			while (player.exp >= player.nextExp) {//超量经验继续计算升级
				player.exp = player.exp - player.nextExp;
				addProgress(0, 1);
				hasLevelUp = true;
				awardedFlags[0] = true;
			}
		}
		if(findActivePartner() != null){
			if (findActivePartner().level < 99) {
				findActivePartner().exp += calcIncome();
			}
			while (findActivePartner().exp >= findActivePartner().nextExp) {//超量经验继续计算升级
				findActivePartner().exp = findActivePartner().exp - findActivePartner().nextExp;
				addProgress(1, 1);
				hasLevelUp = true;
				awardedFlags[1] = true;
			}
		}
		if(findActiveTreasure() != null){
			if (findActiveTreasure().level < 5) {
				if (flags3[4] == 1){
					findActiveTreasure().exp += textOffset *2;
				}else {
					findActiveTreasure().exp += textOffset;
				}
			}
			if (findActiveTreasure().exp >= findActiveTreasure().nextExp) {
				findActiveTreasure().exp = findActiveTreasure().exp - findActiveTreasure().nextExp;
				addProgress(2, 1);
				hasLevelUp = true;
				awardedFlags[2] = true;
			}
		}
			
		// Gold is levelHp[0]/5 + 5; for example, hp 42 gives 13.
		rewardGold += levelHp[0]/5 +5;
		addMoney(rewardGold, false);
		rewardStage = 0;
		rewardScreenOpen = true;
	}

	/**
	 * Returns the state of the first drop with this id: 0 means enabled, 1 means disabled, and for
	 * any other state the search continues. With no decisive match, drop 0's state decides, and an
	 * empty drops array throws.
	 */
	public static boolean isItemDrop(int eventachiId) {
		boolean isEnabled = false;
		
		for (int index = 0; index < drops.length; index++) {
			if (drops[index].id == eventachiId) {
				if (drops[index].kind == 0) {
					return true;
				} else if (drops[index].kind == 1) {
					return false;
				}
			}
		}
		//未找到时按第一项的状态
		if (drops[0].kind == 0) {
			isEnabled = true;
		} else if (drops[0].kind == 1) {
			isEnabled = false;
		}
		
		return isEnabled;
	}

    /**
     * Picks a random record from the drop entry with this id. The candidates are a comma-separated
     * id list, and each entry must be a valid index into itemPool. If the player's level is below
     * the pick's requiredLevel, the entry's fallback id is used instead.
     */
    public static RecordData rollDropItem(int id) {
        for (int i = 0; i < drops.length; i++) {
            if (drops[i].id == id) {
                String[] s2 = wrapText(drops[i].candidates, font, font.stringWidth("00"), ',');
                int item = randomInRange(0, 0, s2.length);
                int cardId = Integer.parseInt(s2[item]);
                // An entry with a matching id but another kind is skipped, and the search goes on
                // to later entries.
                if (drops[i].kind == 0) {
                    if (itemPool[cardId].rank <= player.level) {
                        return itemPool[cardId];
                    }
                    // The fallback is returned without checking its own requiredLevel.
                    return itemPool[drops[i].fallback];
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
            if (itemPool[cardId].rank <= player.level) {
                return itemPool[cardId];
            }
            return itemPool[drops[0].fallback];
        }
        return null;
    }

    /**
     * Same selection as rollDropItem, but for kind 1 entries, indexing equipmentPool instead of
     * itemPool.
     */
    public static Equipment rollDropEquipment(int id) {
        for (int i = 0; i < drops.length; i++) {
            if (drops[i].id == id) {
                String[] s2 = wrapText(drops[i].candidates, font, font.stringWidth("00"), ',');
                int item = randomInRange(0, 0, s2.length);
                int cardId = Integer.parseInt(s2[item]);
                if (drops[i].kind == 1) {
                    if (equipmentPool[cardId].rank <= player.level) {
                        return equipmentPool[cardId];
                    }
                    return equipmentPool[drops[i].fallback];
                }
            }
        }
        // Otherwise fall back to the first drop entry
        String[] s2 = wrapText(drops[0].candidates, font, font.stringWidth("00"), ',');
        int item = randomInRange(0, 0, s2.length);
        int cardId = Integer.parseInt(s2[item]);
        // If drops[0] is not kind 1, the result is null.
        if (drops[0].kind == 1) {
            if (equipmentPool[cardId].rank <= player.level) {
                return equipmentPool[cardId];
            }
            return equipmentPool[drops[0].fallback];
        }
        return null;
    }

    /**
     * Reward screen has three stages, driven by rewardStage and advanced only by key 176: stage 0
     * rolls drops, 1 lists them, 2 shows level-ups. Any other key leaves the stage unchanged.
     * The press is spent here, so the leader does not also talk with it once the screen closes.
     */
    private void updateRewards() {
        if (!isKeyPressed(176)) {
            return;
        }
        resetInput();
        switch (rewardStage) {
        case 0:
            // Slot arrays are rebuilt on every roll, so the stage 1 list shows only the drop from
            // this roll, or only gold when nothing dropped.
            droppedItems = new RecordData[textOffset];
            droppedEquipment = new Equipment[textOffset];
            int slot = randomInRange(0, 0, textOffset);
            // The roll is 0..99, so values 0..14 give a drop: a 15 in 100 chance. At most one slot
            // is ever filled.
            int ac = randomInRange(0, 0, 100);
            if (ac < 15) {
                // The event check on the slot's drop id decides whether the slot gets a record or
                // equipment. Only one of the two arrays is written for that slot.
                if (isItemDrop(enemyTemplateIds[slot])) {
                    droppedItems[slot] = rollDropItem(enemyTemplateIds[slot]);
                    addItemStack(droppedItems[slot].id, false, 1);
                } else {
                    droppedEquipment[slot] = rollDropEquipment(enemyTemplateIds[slot]);
                    addItem(droppedEquipment[slot].id, false);
                }
            }

            // Stage 1 is entered whether or not anything dropped.
            rewardStage = 1;
            break;
        case 1:
            // Stage 2 is reached only when advanceFlag was set elsewhere. Otherwise the screen
            // closes straight from stage 1. The flag is cleared so the next reward screen starts
            // without it.
            if (hasLevelUp) {
                rewardStage = 2;
                hasLevelUp = false;
            } else {
                introDone = false;
                rewardScreenOpen = false;
            }
            break;
        case 2:
            introDone = false;
            rewardScreenOpen = false;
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
        switch (rewardStage) {
        case 0:{
            if (player != null && player.hp > 0) {
            	if (player.level<99){
            		drawOutlinedString(g, player.name + "：+" + calcIncome() + "经验", px, py + 0);
            	}else{
            		drawOutlinedString(g, player.name + "已到达最大等级", px, py + 0);
            	}
            }

            if (findActivePartner() != null) {
            	// The cap is 99 for the player and the slot, but 5 for the bullet.
            	if (findActivePartner().level<99){
            		drawOutlinedString(g, findActivePartner().name + "：+" + calcIncome() + "经验", px, py + 30);
            	}else{
            		drawOutlinedString(g, findActivePartner().name + "已到达最大等级", px, py + 30);
            	}
            }

            if (findActiveTreasure() != null) {
            	if (findActiveTreasure().level<5){
            		if (flags3[4] == 1) {
                		drawOutlinedString(g, findActiveTreasure().name + "：+" + textOffset*2 + "经验", px, py + 60);
                	} else {
                		drawOutlinedString(g, findActiveTreasure().name + "：+" + textOffset + "经验", px, py + 60);
                	}
            	}else{
            		drawOutlinedString(g, findActiveTreasure().name + "已到达最大等级", px, py + 60);
            	}
            }
        }
        break;
        case 1:{
                int ii = 0;
                for (int n = 0; n < droppedItems.length; n++) {
                    if (droppedItems[n] != null) {
                        drawOutlinedString(g, "获得", px, py + (ii) * 30);
                        drawOutlinedString(g, droppedItems[n].name, px + font.stringWidth("获得"), py + (ii) * 30);
                        ii++;
                    }
                }

                for (int n = 0; n < droppedEquipment.length; n++) {
                    if (droppedEquipment[n] != null) {
                        drawOutlinedString(g, "获得", px, py + (ii) * 30);
                        drawOutlinedString(g, droppedEquipment[n].name, px + font.stringWidth("获得"), py + (ii) * 30);
                        ii++;
                    }
                }
                drawOutlinedString(g, "金钱", px, py + (ii) * 30);
                drawOutlinedString(g, "" + rewardGold, px + font.stringWidth("金钱"), py + (ii) * 30);
            }
            break;

        case 2:
            if (player != null && player.hp > 0) {
                if (awardedFlags[0]) {
                    drawOutlinedString(g, player.name + "升级到" + player.level, px, py + 0);
                }
            }

            if (findActivePartner() != null) {
                if (awardedFlags[1]) {
                    drawOutlinedString(g, findActivePartner().name + "升级到" + findActivePartner().level, px, py + 30);
                }
            }

            if (findActiveTreasure() != null) {
                if (awardedFlags[2]) {
                    drawOutlinedString(g, findActiveTreasure().name + "升级到" + findActiveTreasure().level, px, py + 60);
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
                // active range, keeping actors[0..activeActorCount) contiguous.
                int nextIndex = j + activeActorCount;
                swapObjects(actors, nextIndex, freeIndex);
                actors[nextIndex].activeIndex = nextIndex;
                actors[nextIndex].activate();
                collectActiveObject(nextIndex);
                freeIndex++;
            }
            activeActorCount += pendingActors;
            pendingActors = 0;
        }

        for (int i = 0; i < activeActorCount; i++) {
            // Type 2 actors in action 2 are ticked here and again in the general loop below, so
            // they advance twice per frame. The null check comes after the field reads, so a null
            // slot throws before it is reached.
            if (actors[i].type == 2 && actors[i].getAction() == 2 && actors[i] != null) {
                try {
                    if (actors[i].activeIndex != -1) {
                        actors[i].tick();
                    }
                } catch (Exception e) {
                }
            }
        }

        // While riding, the avatar is hidden (flags 8 and 16 set), and the type 6 actor takes
        // over the previous playerActor's position and facing and becomes playerActor.
        if (isRiding && rideChangePending) {
            for (int k = 0; k < activeActorCount; k++) {
                if (actors[k].type == avatarId) {
                    activeType = (byte) actors[k].type;
                    actors[k].setFlag(8, true);
                    actors[k].setFlag(16, true);
                }
                if (actors[k].type == 6) {
                    actors[k].copyPosition(playerActor);
                    actors[k].setFlag(8, false);
                    actors[k].setFlag(16, false);
                    actors[k].setAction(playerActor.getAction(), true);

                    if (!isScriptRunning) {
                        setCameraTarget(actors[k], true);
                    }
                    playerActor = actors[k];
                }
            }

            rideChangePending = false;
        }

        // Without save data, the reverse applies: the avatar is shown at the type 6 actor's
        // position and type 6 is hidden.
        if (rideChangePending && !isRiding) {
            for (int k = 0; k < activeActorCount; k++) {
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
                        playerActor = actors[k];
                    }
                }
            }

            for (int k = 0; k < activeActorCount; k++) {
                if (actors[k].type == 6) {
                    actors[k].setFlag(8, true);
                    actors[k].setFlag(16, true);
                }
            }

            if (!isScriptRunning) {
                setCameraTarget(playerActor, true);
            }
            rideChangePending = false;
        }

        // On a leader refresh, every actor sharing playerActor's type is hidden, and its animation
        // images are released except for type 4. The avatar then takes over playerActor's
        // position and facing.
        if (leaderRefreshRequested) {
            for (int k = 0; k < activeActorCount; k++) {
                if (actors[k].type == playerActor.type) {
                    actors[k].setFlag(8, true);
                    actors[k].setFlag(16, true);
                    if (actors[k].type != 4) {
                        unloadAnimImages(actors[k].type);
                    }
                }
            }
            for (int k = 0; k < activeActorCount; k++) {
                if (actors[k].type == avatarId) {
                    if (actors[k].type == avatarId) {
                        actors[k].setFlag(8, false);
                        actors[k].setFlag(16, false);
                        actors[k].copyPosition(playerActor);
                        actors[k].setAction(playerActor.getAction(), true);
                    }
                    if (actors[k].type == avatarId) {
                        playerActor = actors[k];
                    }
                }
            }

            if (!isScriptRunning) {
                setCameraTarget(playerActor, true);
            }
            leaderRefreshRequested = false;
        }
        //更新所有游戏Actor
        for (int i = 0; i < activeActorCount; i++) {
            if (actors[i] != null) {
                // Exceptions from a single tick are swallowed so that one failing actor does not
                // stop the rest.
                try {
                    if (actors[i].activeIndex != -1) {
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
        if (!talkOpen && !isCinematic && !isScriptRunning) {
            if (rewardScreenOpen) {
                updateRewards();
                return;
            }
            if (isKeyPressed(64)) {
                startScene((byte) 25, 4);
                resetInput();
                return;
            }
            if (!isScriptRunning) {
                if (isKeyPressed(32)) {
                    characterMenuIndex = 0;
                    startScene((byte) 15, 4);
                    return;
                }
                if (isKeyPressed(65536) && currentTaskText != null) {
                    openDialog("任务提示", currentTaskText, 0);
                }
            }
        }
    }

    private static void openSavePrompt() {
        scriptSavePromptOpen = true;
    }

    private static void closeSavePrompt() {
        scriptSavePromptOpen = false;
    }

    private static void drawSaveConfirm(Graphics g) {
        drawCornerFramedBox(g, null, 0, confirmY, 240, confirmHeight, 15393994, 16711552);
        drawOutlinedString(g, "是否保存并替换原有存档？", (240 - font.stringWidth("是否保存并替换原有存档？")) >> 1, confirmTextY);
        drawArrowLeft(g, 0, 320);
        drawArrowRight(g, 240, 320);
    }

    /**
     * Key 176 saves and confirms; key 64 only unlocks input. Any other key keeps input locked, so
     * the prompt stays.
     */
    private static void handleSavePromptKeys() {
        if (isKeyPressed(176)) {
            saveGame();
            closeSavePrompt();
            showToast("保存成功");
        } else if (isKeyPressed(64)) {
            closeSavePrompt();
        }
    }

    /**
     * Menu entries 1, 2 and 4 are gated by scriptVars thresholds (entry 30 >= 1, entry 0 >= 2,
     * entry 0 >= 22). Below a threshold only a message is shown.
     */
    private void handleMenuSelect(int idx) {
        switch (idx) {
        case 0: {
                equipSlotCursor = 0;
                startScene((byte) 16, 4);
            }
            break;
        case 1: {
                rosterCursor = (byte) 0;
                if (scriptVars[30] >= 1) {
                    startScene((byte) 17, 4);
                } else {
                    showMessage("此功能稍后开启");
                }
                break;
            }
        case 2: {
                if (scriptVars[0] >= 2) {
                    clearSkillSlots();
                    startScene((byte) 18, 4);
                } else {
                    showMessage("此功能稍后开启");
                }
            }
            break;
        case 3: {
                // The bag is rebuilt on each opening: all records first, then the unequipped
                // equipment. bagItemCount marks where the records end and the equipment begins.
                activeBag.clear();
                {
                    RecordData item;
                    for (int m = 0; m < itemStacks.size; m++) {
                        item = itemStacks.items[m];
                        activeBag.add(item); //拉入背包
                    }
                }
                bagItemCount = itemStacks.size;

                {
                    Equipment item;
                    for (int m = 0; m < equipmentBag.size; m++) {
                        item = (Equipment) equipmentBag.get(m);
                        if (!item.equipped) {
                            activeBag.add(item); // 加入背包
                        }
                    }
                }
                bagCursor = 0;
                startScene((byte) 19, 4);
            }
            break;
        case 4: {
                if (scriptVars[0] >= 22) {
                    startScene((byte) 39, 4);
                } else {
                    showMessage("此功能稍后开启");
                }
            }
            break;
        }
    }

    public static void clearSkillSlots() {
        for (int i = 0; i < treasureList.size; i++) {
            treasureList.get(i);
        }
    }

    private static void drawCharacterMenu(Graphics g) {
        drawFramedRect(g, 52, 56, 136, 208, 15191170, 0);
        drawCornerFramedBox(g, null, 68, 81, 104, 150, 12751406, 0);
        drawCornerFramedBox(g, null, 70, 83, 100, 146, 12751406, 15191170);
        drawFrame(g, 0, getCachedImage(66), 156, 80, 0, 0, 17, 15);
        drawFrame(g, 0, getCachedImage(66), 67, 217, 3, 0, 17, 15);
        g.drawImage(getCachedImage(44), 52, 56, 0);

        // Buttons are 27 px apart. Text is centred on the 240 px screen, assuming 15 px per
        // character. For example, 4 characters start at (240 - 60) / 2 + 2 = 92.
        for (int i = 0; i < GameConstants.CHARACTER_MENU_ITEMS.length; i++) {
            drawButton(g, getCachedImage(107), 79, 105 + i * 27, 80, 25, 16116396, 12751406);
            if (characterMenuIndex == i) {
                drawCornerFramedBox(g, null, 83, 109 + i * 27, 72, 17, 13620169, 12751406);
                drawSmallText(g, GameConstants.CHARACTER_MENU_ITEMS[i], (240 - 15 * GameConstants.CHARACTER_MENU_ITEMS[i].length()) / 2 + 2, 111 + i * 27, 13);
            } else {
                drawSmallText(g, GameConstants.CHARACTER_MENU_ITEMS[i], (240 - 15 * GameConstants.CHARACTER_MENU_ITEMS[i].length()) / 2 + 2, 111 + i * 27, 16);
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
                GlyphRenderer.drawGlyph(getFont12Glyph(str.substring(i, i + 1)), g, 12, px + i * 15 + 1, y, color);
                GlyphRenderer.drawGlyph(getFont12Glyph(str.substring(i, i + 1)), g, 12, px + i * 15, y, color);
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
                GlyphRenderer.drawGlyph(getFont16Glyph(str.substring(i, i + 1)), g, 16, px + i * 20 + 1, y, color);
                GlyphRenderer.drawGlyph(getFont16Glyph(str.substring(i, i + 1)), g, 16, px + i * 20, y, color);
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
                GlyphRenderer.drawGlyph(getFont16Glyph(str.substring(i, i + 1)), g, 16, px + i * spacing + 1, y + 1, 13);
                GlyphRenderer.drawGlyph(getFont16Glyph(str.substring(i, i + 1)), g, 16, px + i * spacing, y, color);
            } catch (Exception e) {
                e.printStackTrace();
                logMessage("字库中找不到：" + str.substring(i, i + 1));
            }
        }
    }

    private void handleCharacterMenuKeys() {
        if (isKeyPressed(260)) {
            // Moving up from 0 wraps to the last entry, and moving down from the last wraps to 0.
            // characterMenuCount must be above 0, or the modulo throws.
            if (--characterMenuIndex < 0) {
                characterMenuIndex = characterMenuCount - 1;
            }
        } else if (isKeyPressed(2056)) {
            characterMenuIndex = (byte) ((characterMenuIndex + 1) % characterMenuCount);
        } else if (isKeyPressed(176)) {
            handleMenuSelect(characterMenuIndex);
        } else if (isKeyPressed(64)) {
            startScene((byte) 10, 2);
        }
    }

    private static void resetFlag8() {
        flags3[8] = 0;
    }

    /**
     * Moves movingActor 4 px per call towards (moveTargetX, moveTargetY) along its facing axis,
     * snapping onto the target without overshooting. The other axis is only clamped on one side.
     */
    private static boolean moveActorToTarget() {
        movingActor.nextFrame();
        boolean r = false;
        switch (movingActor.direction) {

        case 2: {
                if (movingActor.x > moveTargetX) {
                    movingActor.x -= 4;
                    // Snapping here lets the equality test below succeed when the distance is not
                    // a multiple of 4. For example, 10 px becomes 4, 4, then 2.
                    if (movingActor.x < moveTargetX) {
                        movingActor.x = moveTargetX;
                    }
                } else if (movingActor.x < moveTargetX) {
                    movingActor.x += 4;
                    if (movingActor.x > moveTargetX) {
                        movingActor.x = moveTargetX;
                    }
                }

                if (movingActor.y < moveTargetY) {
                    movingActor.y = moveTargetY;
                    movingActor.baseY = movingActor.y;
                }
            }
            break;
        case 3: {
                if (movingActor.x > moveTargetX) {
                    movingActor.x -= 4;
                    if (movingActor.x < moveTargetX) {
                        movingActor.x = moveTargetX;
                    }
                } else if (movingActor.x < moveTargetX) {
                    movingActor.x += 4;
                    if (movingActor.x > moveTargetX) {
                        movingActor.x = moveTargetX;
                    }
                }

                if (movingActor.y > moveTargetY) {
                    movingActor.y = moveTargetY;
                    movingActor.baseY = movingActor.y;
                }
            }
            break;
        case 0: {
                if (movingActor.y > moveTargetY) {
                    movingActor.y -= 4;
                    if (movingActor.y < moveTargetY) {
                        movingActor.y = moveTargetY;
                        movingActor.baseY = movingActor.y;
                    }
                } else if (movingActor.y < moveTargetY) {
                    movingActor.y += 4;
                    if (movingActor.y > moveTargetY) {
                        movingActor.y = moveTargetY;
                        movingActor.baseY = movingActor.y;
                    }
                }

                if (movingActor.x < moveTargetX) {
                    movingActor.x = moveTargetX;
                }
            }
            break;
        case 1: {
                if (movingActor.y > moveTargetY) {
                    movingActor.y -= 4;
                    if (movingActor.y < moveTargetY) {
                        movingActor.y = moveTargetY;
                        movingActor.baseY = movingActor.y;
                    }
                } else if (movingActor.y < moveTargetY) {
                    movingActor.y += 4;
                    if (movingActor.y > moveTargetY) {
                        movingActor.y = moveTargetY;
                        movingActor.baseY = movingActor.y;
                    }
                }

                if (movingActor.x > moveTargetX) {
                    movingActor.x = moveTargetX;
                }
            }
            break;
        }

        // On arrival, baseY is synced and the action drops by 4, to the matching non-moving
        // action. Returns true only on the call that arrives.
        if (movingActor.x == moveTargetX && movingActor.y == moveTargetY) {
            movingActor.baseY = movingActor.y;
            movingActor.setAction(movingActor.getAction() - 4, true);
            r = true;
        }
        return r;
    }

    // Dominant direction from the actor towards (x, y): 0 up, 1 down, 2 left, 3 right, -1 if none
    static int directionToActor(int x, int y, Actor actor) {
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
	
	
	private void drawEquipScreen(Graphics bg, int screenWidth){
		drawFramedRect(bg, 32, 56, 176, 218, 0xe7cc82, 0x000000);
		drawCornerFramedBox(bg, getCachedImage(103), 40, 71,  90, 90, 0xa39f87, 0x000000);
		//experience bar
		drawCornerFramedBox(bg, null, 87, 169,  screenWidth-70, 6, 0xa39f87, -1);
		bg.setColor(0xfff000);
		// Integer division scales exp to the bar width. With screenWidth 240, exp 30 and maxExp
		// 120, the bar is 170*30/120 = 42 px. A maxExp of 0 throws ArithmeticException.
		bg.fillRect(87, 169,  player.exp * (screenWidth-70) / player.nextExp, 6);		
		//equipment slots
		bg.setColor(0xa39f87);
		bg.fillRect(138, 140,  50, 20);
		for(int i=0;i<2;i++){
			bg.drawImage(getCachedImage(159), 142+25*i, 141, 0);
		}
		if(equippedWeapon!=null)
			bg.drawImage(getCachedImage(equipmentIconIds[equipmentPool[equippedWeapon.id].iconId]), 143, 142, 0);
		if(equippedArmor!=null)
			bg.drawImage(getCachedImage(equipmentIconIds[equipmentPool[equippedArmor.id].iconId]), 168, 142, 0);
		drawCursor(bg, 142, 141, equipSlotCursor,25,0);

		drawFrame(bg,0,getCachedImage(166),132,146,0,0,5,7);
		drawFrame(bg,0,getCachedImage(166),190,146,2,0,5,7);
		bg.setColor(0xa39f87);
		bg.fillRect(40,181,screenWidth-16, 40);
		bg.fillRect(40, 223,  screenWidth-16, lineHeight);
		
		bg.setClip(40, 223, screenWidth-16, lineHeight);
			choices[0].draw(bg, "\u5de6\u53f3\u952e\u9009\u62e9\u88c5\u5907,\u786e\u8ba4\u952e\u66f4\u6362\u88c5\u5907\u3002", 
					42,223,GameCanvas.font, screenWidth-16,lineHeight/lineHeight);
		// Resets the clip to the full 240x320 screen, which these layouts assume.
		bg.setClip(0, 0, 240, 320);
		
		drawSmallText(bg, "\u7b49\u7ea7", 137,101,13);
		drawImageText(bg,getCachedImage(23),String.valueOf(player.level),
				"0123456789/+",167,102,6, 9,0,0,
				String.valueOf(player.level).length());
		
		drawSmallText(bg, "\u88c5\u5907", 137,121,13);
		drawSmallText(bg, "\u7ecf\u9a8c", 42,166,13);
		drawImageText(bg,getCachedImage(23),
				new StringBuffer(String.valueOf(String.valueOf(player.exp))).append("/").
				append(String.valueOf(player.nextExp)).toString(),
				"0123456789/+",92,166,6, 9,0,0,
				new StringBuffer(String.valueOf(String.valueOf(player.exp))).append("/").
				append(String.valueOf(player.nextExp)).toString().length());

		drawSmallText(bg, "\u751f\u547d", 42,186,9);
		drawSmallText(bg, "\u9b54\u529b", 42,206,10);
		bg.setColor(0x000000);
		bg.drawRect(72, 188, 50, 10);
		bg.setColor(0xff0101);
		// The HP bar is 50 px wide (hp 30 of maxHp 60 gives 25 px). It assumes maxHp is not 0 and
		// hp is not above maxHp, or the fill overruns the outline.
		bg.fillRect(72, 188, player.hp * 50 / player.maxHp, 10);
		bg.setColor(0x000000);
		bg.drawRect(72, 208, 40, 10);
		bg.setColor(0x0090ff);
		// The MP bar is 40 px wide, with the same rules on maxMp as the HP bar.
		bg.fillRect(72, 208, player.mp * 40 / player.maxMp, 10);
		drawSmallText(bg, "\u653b\u51fb", 132, 186,1);
		drawImageText(bg,getCachedImage(23),
				String.valueOf(player.getAttack(findActiveTreasure())),
				"0123456789/+",162,187,6,9,0,0,
				String.valueOf(player.getAttack(findActiveTreasure())).length());

		drawSmallText(bg, "\u9632\u5fa1", 132, 206,1);
		drawImageText(bg,getCachedImage(23),
				String.valueOf(player.getDefense(findActiveTreasure())),
				"0123456789/+",162,207,6,9,0,0,
				String.valueOf(player.getDefense(findActiveTreasure())).length());
		drawImageText(bg,getCachedImage(23),
				new StringBuffer(String.valueOf(String.valueOf(player.hp))).append("/").
				append(String.valueOf(player.maxHp)).toString(),
				"0123456789/+",72,186,6,9,0,0,
				new StringBuffer(String.valueOf(String.valueOf(player.hp))).append("/").
				append(String.valueOf(player.maxHp)).toString().length());
		drawImageText(bg,getCachedImage(23),
				new StringBuffer(String.valueOf(String.valueOf(player.mp))).append("/").
				append(String.valueOf(player.maxMp)).toString(),
				"0123456789/+",72,206,6,9,0,0,
				new StringBuffer(String.valueOf(String.valueOf(player.mp))).append("/").
				append(String.valueOf(player.maxMp)).toString().length());
		drawSmallText(bg, "\u91d1\u5e01", 112, 248,15);
		drawImageText(bg,getCachedImage(23),String.valueOf(gold),
				"0123456789/+",142,249,6,9,0,0,
				String.valueOf(gold).length());
		// The avatar is drawn after the stat text.
		findActorByType(avatarId).draw(bg, 87, 141,7,false,false,false);
		bg.setColor(0xa39f87);
		// Fills behind the name so the text is drawn on a cleared area.
		bg.fillRect(138, 71,  60,23);
		drawLargeText(bg, "\u674e\u8f9e\u4e91", 142, 74, 1);
	}
	
	public final void drawPartyScreen(Graphics bg, int screenWidth, ItemBag zl){
		drawFramedRect(bg, 32, 56, 176, 208,  0xe7cc82,0x000000);
		bg.setClip(42, 71, 240, 60);
			//grid scrolls by rows of five; the first two rows share the top position
			int scrollOffset = rosterCursor/5;
			if(scrollOffset==0)
				scrollOffset=1;
		for (int j=0;j<9;j++){
			for (int i=0;i<5;i++){
				bg.drawImage(getCachedImage(159), 42+30*i, 71+30*j-(scrollOffset-1)*30, 0);
				// Cells past the list size but below unlockedSlots stay as empty frames. Only
				// cells at or beyond unlockedSlots get image 160.
				if (j*5+i<   zl.size ){
					final Hero traderTemp = ((Hero)zl.get(j*5+i));
				bg.drawImage(getCachedImage(heroIconIds[traderTemp.iconId]), 42+30*i+1, 71+30*j+1 - (scrollOffset-1)*30, 0);
				// The deployed marker is hidden whenever bothReady is set.
				if(!bothReady&&traderTemp.inParty){
					// Position recomputed from the flat index; it is the same cell as i, j.
					bg.drawImage(getCachedImage(163), 42+(j*5+i)%5*30+10, 71+(j*5+i)/5*30 - (scrollOffset-1)*30+9, 0);
					}
				}else if(j*5+i >= unlockedSlots){
					bg.drawImage(getCachedImage(160), 42+30*i, 71+30*j - (scrollOffset-1)*30, 0);
				}
			}
		}
		bg.setClip(0, 0, 240, 320);
		bg.setColor(0xa39f87);
		bg.fillRect(40, 124,  screenWidth-16,25);
		//talent slots of the selected member
		for (int i=0;i<3;i++){
			bg.drawImage(getCachedImage(159), 112+30*i, 151, 0);
			// Guards against a cursor past the end of the list, for example after the list
			// shrinks.
			if(!zl.isEmpty() && rosterCursor<zl.size){
				Hero tempTrader=((Hero)zl.get((rosterCursor)));
				if(i<tempTrader.effects.size){
					Effect eff=((Effect)(tempTrader.effects.get(i)));
					bg.drawImage(getCachedImage(talentIconIds[eff.iconId]), 112+30*i+1, 151+1, 0);
				}
			}
		}
		//scroll bar
		drawPanel(bg,187,66,3,50);
		bg.setColor(0x543b1d);
		// The scroll thumb moves 4 px per row of five.
		bg.fillRect(188, 74+rosterCursor/5*4,  7,5);
		bg.setColor(0xa39f87);
		bg.fillRect(40, 191,  screenWidth-16, 40);
		bg.fillRect(40, 233,  screenWidth-16, lineHeight);
		bg.setClip(40, 233, screenWidth-16, lineHeight);
		
		// The clip is reset straight away, so nothing is drawn clipped to the hint line here.
		bg.setClip(0, 0, 240, 320);
		
		 Hero tempTrader=null;
		drawSmallText(bg, "\u7b49\u7ea7", 42,156,13);
		if(!zl.isEmpty() && rosterCursor<zl.size){
				tempTrader = ((Hero)zl.get(rosterCursor));
		}
		drawCornerFramedBox(bg, null, 87, 179,  screenWidth-70, 6, 0xa39f87, -1);
		drawSmallText(bg, "\u7ecf\u9a8c", 42,176,13);
		if(tempTrader!=null){
				bg.setColor(0xfff000);
				// Same scaling as the player's bar; a member with maxExp 0 would throw.
				bg.fillRect(87, 179,  tempTrader.exp * (screenWidth-70) / tempTrader.nextExp, 6);
					drawImageText(bg,getCachedImage(23),String.valueOf(tempTrader.level),
							"0123456789/+",77,158,6, 9,0,0,
							String.valueOf(tempTrader.level).length());

					drawImageText(bg,getCachedImage(23),
							new StringBuffer(String.valueOf(String.valueOf(tempTrader.exp))).append("/").
							append(String.valueOf(tempTrader.nextExp)).toString(),
							"0123456789/+",92,176,6, 9,0,0,
							new StringBuffer(String.valueOf(String.valueOf(tempTrader.exp))).append("/").
							append(String.valueOf(tempTrader.nextExp)).toString().length());			
					
				drawTextShadow(bg,tempTrader.name, 44, 127, 0, 13);
		}
		
		if(!detailView){
			drawSmallText(bg, "\u751f\u547d", 42,196,9);
			drawSmallText(bg, "\u9b54\u529b", 42,216,10);
			drawSmallText(bg, "\u653b\u51fb", 132,196,1);
			drawSmallText(bg, "\u9632\u5fa1", 132,216,1);
			if(tempTrader!=null){
				drawImageText(bg,getCachedImage(23),String.valueOf(tempTrader.attack),
						"0123456789/+",162,197,6,9,0,0,
						String.valueOf(tempTrader.attack).length());
				drawImageText(bg,getCachedImage(23),String.valueOf(tempTrader.defense),
						"0123456789/+",162,217,6,9,0,0,
						String.valueOf(tempTrader.defense).length());
				drawImageText(bg,getCachedImage(23),
						new StringBuffer(String.valueOf(String.valueOf(tempTrader.hp))).append("/").
						append(String.valueOf(tempTrader.maxHp)).toString(),
						"0123456789/+",72,196,6,9,0,0,
						new StringBuffer(String.valueOf(String.valueOf(tempTrader.hp))).
						append("/").
						append(String.valueOf(tempTrader.maxHp)).toString().length());
				drawImageText(bg,getCachedImage(23),
						new StringBuffer(String.valueOf(String.valueOf(tempTrader.mp))).append("/").
						append(String.valueOf(tempTrader.maxMp)).toString(),
						"0123456789/+",72,216,6,9,0,0,
						new StringBuffer(String.valueOf(String.valueOf(tempTrader.mp))).
						append("/").
						append(String.valueOf(tempTrader.maxMp)).toString().length());
			}
			
			if(rosterMenuOpen){
				//popup menu beside the selected member
				drawCornerFramedBox(bg, getCachedImage(103),
						37+rosterCursor%5*30+9, 66+rosterCursor/5*30+9 - (scrollOffset-1)*30,
						40,
						bothReady?55:(((Hero)teammates.get(rosterCursor)).inParty)?55:70, 0xa39f87, 0x000000);
				bg.setColor(0xdedac3);
				// Highlight strip for the chosen entry; entries are 15 px apart, matching the text
				// offsets below.
				bg.fillRect(42+rosterCursor%5*30+9, 71+rosterCursor/5*30+9+ menuCursor*15 - (scrollOffset-1)*30, 30,15);
				if(bothReady){
					drawSmallText(bg, "\u9009\u62e9", 42+rosterCursor%5*30+9, 71+rosterCursor/5*30+9 - (scrollOffset-1)*30,13);
					drawSmallText(bg, "\u5929\u8d4b", 42+rosterCursor%5*30+9, 71+rosterCursor/5*30+9+15 - (scrollOffset-1)*30,13);
					drawSmallText(bg, "\u53d6\u6d88", 42+rosterCursor%5*30+9, 71+rosterCursor/5*30+9+30 - (scrollOffset-1)*30,13);
				}
				else if(!((Hero)teammates.get(rosterCursor)).inParty){
					drawSmallText(bg, "\u51fa\u6218", 42+rosterCursor%5*30+9, 71+rosterCursor/5*30+9 - (scrollOffset-1)*30,13);
					drawSmallText(bg, "\u5929\u8d4b", 42+rosterCursor%5*30+9, 71+rosterCursor/5*30+9+15 - (scrollOffset-1)*30,13);
					drawSmallText(bg, "\u89e3\u96c7", 42+rosterCursor%5*30+9, 71+rosterCursor/5*30+9+30 - (scrollOffset-1)*30,13);
					drawSmallText(bg, "\u53d6\u6d88", 42+rosterCursor%5*30+9, 71+rosterCursor/5*30+9+45 - (scrollOffset-1)*30,13);
				}else{
					drawSmallText(bg, "\u4f11\u606f", 42+rosterCursor%5*30+9, 71+rosterCursor/5*30+9 - (scrollOffset-1)*30,13);
					drawSmallText(bg, "\u5929\u8d4b", 42+rosterCursor%5*30+9, 71+rosterCursor/5*30+9+ 15 - (scrollOffset-1)*30,13);
					drawSmallText(bg, "\u53d6\u6d88", 42+rosterCursor%5*30+9, 71+rosterCursor/5*30+9+ 30 - (scrollOffset-1)*30,13);
				}
			}
			else if(rosterCursor/5>1){
				// startY is pulled up by (row-1)*30 because drawCursor adds index/5*30 back. For
				// index 12: 71-30+60 = 101, the same y as grid row 2 after scrolling.
				drawCursor(bg, 42, 71-(rosterCursor/5-1)*30, rosterCursor,30,30);
			}
			else{
				// For rows 0 and 1 the grid is unshifted, so the cursor uses the plain grid
				// origin.
				drawCursor(bg, 42, 71, rosterCursor,30,30);
			}
			choices[0].draw(bg, "\u5de6\u53f3\u952e\u9009\u62e9\u961f\u53cb,\u786e\u8ba4\u952e\u67e5\u770b\u8be6\u60c5\u3002", 
					42,233,font, screenWidth-16,lineHeight/lineHeight);
		}
		else{
			drawCursor(bg, 112, 151, talentCursor,30,0);
			if(!zl.isEmpty()){
				// Unlike the normal view, there is no rosterCursor < size check here, so
				// rosterCursor must already be in range.
				Hero selected = (Hero)zl.get(rosterCursor);
				// Talent slots past the member's talent count show no text.
				if(talentCursor < selected.effects.size){
					Effect buf = (Effect)selected.effects.get(talentCursor);
					choices[0].draw(bg, new StringBuffer(String.valueOf(buf.name)).append(":").
							append(buf.description).toString(), 
							42,196,font, screenWidth-16,40/lineHeight);
				}
			}
			
			drawFrame(bg,0,getCachedImage(166),102,156,0,0,5,7);
			drawFrame(bg,0,getCachedImage(166),195,156,2,0,5,7);
			choices[1].draw(bg, "\u5de6\u53f3\u952e\u67e5\u770b\u961f\u53cb\u5929\u8d4b\u8be6\u60c5\u3002", 
					42,233,font,screenWidth-16,lineHeight/lineHeight);
		}
	}
	
	//blinking selection frame; index counts cells in rows of five
	private void drawCursor(Graphics bg, int startX, int startY, int index, int w, int h){
		if(cursorBlinkTicks>10){
			cursorBlinkTicks = 0;
		}else{
			cursorBlinkTicks++;
		}
		// For index < 5, index%5 equals index and index/5 is 0, so both branches place the frame
		// at the same spot.
		if (index/5>0) { 
			if(cursorBlinkTicks%4<2){
			bg.setColor(0xfff000);
			bg.drawRect(startX - 2+index%5*w, startY - 2+index/5*h, 20 + 1, 20 + 1);
			bg.setColor(0xffa200);
			bg.drawRect(startX - 3+index%5*w, startY - 3+index/5*h, 22 + 1, 22 + 1);
			}else
			{
			bg.setColor(0xfff000);
			bg.drawRect(startX - 1+index%5*w, startY - 1+index/5*h, 20 - 1, 20 - 1);
			bg.setColor(0xffa200);
			bg.drawRect(startX - 2+index%5*w, startY - 2+index/5*h, 22 - 1, 22 - 1);
		}}
		else { 
			if(cursorBlinkTicks%4<2){
			bg.setColor(0xfff000);
			bg.drawRect(startX - 2+index*w, startY - 2, 20 + 1, 20 + 1);
			bg.setColor(0xffa200);
			bg.drawRect(startX - 3+index*w, startY - 3, 22 + 1, 22 + 1);
			}
			else
			{
			bg.setColor(0xfff000);
			bg.drawRect(startX - 1+index*w, startY - 1, 20 - 1, 20 - 1);
			bg.setColor(0xffa200);
			bg.drawRect(startX - 2+index*w, startY - 2, 22 - 1, 22 - 1);
		}
		}
	}

    // Draws the party panel: the four party slots, the selected member's level,
    // experience and skill bonus, and (outside screen state 28) the portrait.
    public final void drawTreasurePanel(Graphics graphics, int width) {
        Object object;
        Bullet hero;

        drawFramedRect(graphics, 32, 56, 176, 208, 15191170, 0);

        for (int index = 0; index < 4; index++) {
            graphics.drawImage(getCachedImage(159), 57 + (index * 35), 171, 0);
            // Slots beyond the number of party members keep only the empty frame; at most four
            // members are shown even if the bag holds more.
            if (index < treasureList.size) {
                hero = (Bullet) treasureList.get(index);
                graphics.drawImage(getCachedImage(GameConstants.treasureIconIds[hero.imageIndex]), 57 + (index * 35) + 1, 172, 0);
                if (hero.active) {
                    // Image 163 is overlaid, offset into the slot, only on members whose equipped
                    // flag is set.
                    graphics.drawImage(getCachedImage(163), 57 + (index * 35) + 10, 180, 0);
                }
            }
        }

        // Screen state 28 uses a layout without the portrait box, with the text columns 50 pixels
        // further left.
        if (screenState == 28) {
            drawCursor(graphics, 57, 171, treasureCursor, 35, 25);

            graphics.setColor(10723207);
            graphics.fillRect(40, 196, -16 + width, 30);
            graphics.fillRect(40, 231, -16 + width, lineHeight);

            if (!treasureList.isEmpty()) {
                // The cursor can point at an empty slot; in that case the detail area is cleared
                // but nothing else is drawn.
                if (treasureCursor < treasureList.size) {
                    hero = (Bullet) treasureList.get(treasureCursor);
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
                    graphics.fillRect(82, 146, 65 * hero.exp / hero.nextExp, 6);

                    // The digit string maps characters to glyph cells 6 pixels wide and 9 high in
                    // image 23, so only digits, '/' and '+' can be drawn this way.
                    drawImageText(graphics, getCachedImage(23), String.valueOf(hero.level), "0123456789/+", 117, 102, 6, 9, 0, 0, String.valueOf(hero.level).length());
                    object = getCachedImage(23);
                    StringBuffer stringbuffer = new StringBuffer(String.valueOf(String.valueOf(hero.exp)));
                    // The length argument rebuilds the same "exp/expNeeded" string, so it always
                    // equals the length of the text drawn; both must stay in step if the format
                    // changes.
                    drawImageText(graphics, (Image) object, stringbuffer.append("/").append(String.valueOf(hero.nextExp)).toString(), "0123456789/+", 95, 141, 6, 9, 0, 0, new StringBuffer(String.valueOf(String.valueOf(hero.exp))).append("/").append(String.valueOf(hero.nextExp)).toString().length());

                    // Skill types 7-10 and 19-22 are paired one to one; any other value leaves the
                    // skill line blank and keeps the stored bonus unchanged.
                    switch (hero.kind) {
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
            drawCursor(graphics, 57, 171, treasureCursor, 35, 25);

            graphics.setColor(10723207);
            graphics.fillRect(40, 196, -16 + width, 30);
            graphics.fillRect(40, 231, -16 + width, lineHeight);

            if (!treasureList.isEmpty()) {
                if (treasureCursor < treasureList.size) {
                    hero = (Bullet) treasureList.get(treasureCursor);
                    choices[1].draw(graphics, "按确认键更换法宝。", 40, 231, font, -16 + width, lineHeight / lineHeight);
                    drawSmallText(graphics, "等级", 137, 101, 13);
                    drawCornerFramedBox(graphics, null, 132, 146, 65, 6, 10723207, -1);
                    graphics.setColor(16773120);
                    drawSmallText(graphics, "经验", 137, 121, 13);
                    graphics.setColor(16773120);
                    // Same 65-pixel experience bar as the state-28 layout, shifted 50 pixels right
                    // to leave room for the portrait box at x 40.
                    graphics.fillRect(132, 146, 65 * hero.exp / hero.nextExp, 6);

                    drawImageText(graphics, getCachedImage(23), String.valueOf(hero.level), "0123456789/+", 167, 102, 6, 9, 0, 0, String.valueOf(hero.level).length());
                    object = getCachedImage(23);
                    StringBuffer stringbuffer = new StringBuffer(String.valueOf(String.valueOf(hero.exp)));
                    drawImageText(graphics, (Image) object, stringbuffer.append("/").append(String.valueOf(hero.nextExp)).toString(), "0123456789/+", 145, 141, 6, 9, 0, 0, new StringBuffer(String.valueOf(String.valueOf(hero.exp))).append("/").append(String.valueOf(hero.nextExp)).toString().length());

                    switch (hero.kind) {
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
                    switch (hero.kind) {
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
            ((Actor) object).draw(graphics, 87, 141, 7, false, false, false);
        }

        // The two side frames from image 166 are drawn last so they sit over the slot row in both
        // layouts.
        drawFrame(graphics, 0, getCachedImage(166), 42, 176, 0, 0, 5, 7);
        drawFrame(graphics, 0, getCachedImage(166), 187, 176, 2, 0, 5, 7);
    }

    /**
     * Draws the whole shop screen in layers: the item grid or the quantity picker, then the detail
     * panel, then the popup menu, then the message box. Later layers overdraw earlier ones, so
     * this order must be kept. The parameter w sets the detail panel width, which is w - 16
     * pixels.
     */
    public final void drawShopPanel(Graphics g, int w) {
        drawFramedRect(g, 32, 56, 176, 213, 15191170, 0);
        // the grid scrolls by one row once the cursor passes the third row
        int row = bagCursor / 5;
        // Clamping to at least 2 keeps the offset at zero or above, so the first rows never slide
        // downward.
        if (row < 2) row = 2;
        if (!buyMode) {
            final int gridX = 42;
            final int gridY = 76;
            // The clip is 75 pixels high, which is three 25-pixel rows. The fourth row in the loop
            // only shows once the grid has scrolled, and anything shifted above gridY is hidden.
            g.setClip(gridX, gridY, 240, 75);
            for (int r = 0; r < 4; r++)
                for (int c = 0; c < 5; c++) {
                    g.drawImage(getCachedImage(159), gridX + c * 30, gridY + r * 25 - (row - 2) * 25, 0);
                    // A cell index is r * 5 + c. Cells at or past activeBag.size get only the
                    // empty slot background.
                    if (r * 5 + c < activeBag.size)
                        if (equipMode) {
                            Equipment eq = (Equipment) activeBag.get(r * 5 + c);
                            g.drawImage(getCachedImage(equipmentIconIds[equipmentPool[eq.id].iconId]), gridX + c * 30 + 1, gridY + r * 25 + 1 - (row - 2) * 25, 0);
                        } else if (r * 5 + c < bagItemCount) {
                            RecordData record = (RecordData) activeBag.get(r * 5 + c);
                            g.drawImage(getCachedImage(itemIconIds[record.kind]), gridX + c * 30 + 1, gridY + r * 25 + 1 - (row - 2) * 25, 0);
                            if (!isShopOpen) {
                                String str = String.valueOf(record.count);
                                // The count is right-aligned in a 6-pixel digit strip ending 18
                                // pixels into the cell. The string "12" starts at x + 6 and "5" at
                                // x + 12.
                                drawImageText(g, getCachedImage(23), str, "0123456789/+", gridX + c * 30 + (18 - 6 * str.length()), gridY + r * 25 - (row - 2) * 25 + 9, 6, 9, 0, 0, str.length());
                            }
                        } else {
                            Equipment eq = (Equipment) activeBag.get(r * 5 + c);
                            g.drawImage(getCachedImage(equipmentIconIds[eq.iconId]), gridX + c * 30 + 1, gridY + r * 25 + 1 - (row - 2) * 25, 0);
                        }
                }
            // The clip is reset to the full 240x320 screen so that the cursor, scroll bar and
            // later panels are not cut to the grid window.
            g.setClip(0, 0, 240, 320);
            // The cursor is shifted by the same amount as the grid, so it stays on its cell after
            // scrolling.
            if (bagCursor / 5 > 2) {
                drawCursor(g, gridX, gridY - (bagCursor / 5 - 2) * 25, bagCursor, 30, 25);
            } else {
                drawCursor(g, gridX, gridY, bagCursor, 30, 25);
            }
            // scroll bar
            drawPanel(g, 187, 66, 3, 70);
            g.setColor(5520157);
            // The scroll thumb moves 15 pixels per grid row, starting at y 74. Row 3 puts it at y
            // 119.
            g.fillRect(188, 74 + bagCursor / 5 * 15, 7, 15);
        } else {
            // The quantity box is sized to its label plus 20 pixels of padding and centered on the
            // 240-pixel screen.
            drawCornerFramedBox(g, getCachedImage(103), (240 - (font.stringWidth("\u8d2d\u4e70\u6570\u91cf") + 20)) / 2, 76, font.stringWidth("\u8d2d\u4e70\u6570\u91cf") + 20, lineHeight + 9, 10723207, 0);
            drawOutlinedString(g, "\u8d2d\u4e70\u6570\u91cf", (240 - (font.stringWidth("\u8d2d\u4e70\u6570\u91cf") + 20)) / 2 + 10, 81);
            drawImageText(g, getCachedImage(23), String.valueOf(quantity), "0123456789/+", 112, 91 + lineHeight, 6, 9, 0, 0, String.valueOf(quantity).length());
            if (bagCursor < bagItemCount) {
                // The side arrows around the quantity appear only for RecordData entries.
                // Equipment shows the price without arrows.
                drawFrame(g, 0, getCachedImage(166), (240 - (font.stringWidth("\u8d2d\u4e70\u6570\u91cf") + 20)) / 2 - 5, 91 + lineHeight, 0, 0, 5, 7);
                drawFrame(g, 0, getCachedImage(166), (240 - (font.stringWidth("\u8d2d\u4e70\u6570\u91cf") + 20)) / 2 + 15 + font.stringWidth("\u8d2d\u4e70\u6570\u91cf"), 91 + lineHeight, 2, 0, 5, 7);
                RecordData record = (RecordData) activeBag.get(bagCursor);
                // The price shown is quantity × unit price × 5. A quantity of 3 at price 10 shows
                // 150.
                String str = String.valueOf(quantity * record.price * 5);
                // The label and the number are centered together as one string. The digits start
                // right after the label's width, 5 pixels lower than the label so they line up
                // with the font text.
                drawImageText(g, getCachedImage(23), str, "0123456789/+", (240 - font.stringWidth("\u9700\u8981\u91d1\u94b1\uff1a" + str)) / 2 + font.stringWidth("\u9700\u8981\u91d1\u94b1\uff1a"), 131, 6, 9, 0, 0, str.length());
                drawOutlinedString(g, "\u9700\u8981\u91d1\u94b1\uff1a", (240 - font.stringWidth("\u9700\u8981\u91d1\u94b1\uff1a" + str)) / 2, 126);
            } else if (bagCursor < activeBag.size) {
                Equipment eq = (Equipment) activeBag.get(bagCursor);
                String str = String.valueOf(quantity * equipmentPool[eq.id].price * 5);
                drawImageText(g, getCachedImage(23), str, "0123456789/+", (240 - font.stringWidth("\u9700\u8981\u91d1\u94b1\uff1a" + str)) / 2 + font.stringWidth("\u9700\u8981\u91d1\u94b1\uff1a"), 131, 6, 9, 0, 0, String.valueOf(quantity * eq.price * 5).length());
                drawOutlinedString(g, "\u9700\u8981\u91d1\u94b1\uff1a", (240 - font.stringWidth("\u9700\u8981\u91d1\u94b1\uff1a" + str)) / 2, 126);
            }
        }

        // This fills the background of the detail area under the grid, 91 pixels tall starting at
        // y 151.
        g.setColor(10723207);
        g.fillRect(40, 151, w - 16, 91);
        drawSmallText(g, "\u91d1\u5e01", 112, 245, 15);
        drawImageText(g, getCachedImage(23), String.valueOf(gold), "0123456789/+", 142, 246, 6, 9, 0, 0, String.valueOf(gold).length());
        if (bagCursor < activeBag.size) {
            if (equipMode) {
                Equipment eq = (Equipment) activeBag.get(bagCursor);
                // The description is capped at 90 / lineHeight lines so it fits the 90-pixel
                // panel. With a 16-pixel line height that is 5 lines.
                choices[0].draw(g, equipmentPool[eq.id].description, 40, 151, font, w - 16, 90 / lineHeight);
                switch (equipmentPool[eq.id].slot) {
                    case 0:
                        drawSmallText(g, "\u653b\u51fb", 40, 171, 0);
                        drawImageText(g, getCachedImage(23), String.valueOf(equipmentPool[eq.id].attack), "0123456789/+", 80, 173, 6, 9, 0, 0, String.valueOf(equipmentPool[eq.id].attack).length());
                        // The comparison frame uses 0 when the shop item's stat is higher, 2 when
                        // it is equal and 1 when it is lower. With nothing equipped, the stat is
                        // compared against zero instead.
                        if (equippedWeapon != null)
                            if (equipmentPool[eq.id].attack > equipmentPool[equippedWeapon.id].attack) {
                                // The marker sits 90 pixels plus the width of "1000" from the
                                // left, which leaves room for a stat of up to four digits.
                                drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            } else if (equipmentPool[eq.id].attack == equipmentPool[equippedWeapon.id].attack) {
                                drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            } else {
                                drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            }
                        else if (equipmentPool[eq.id].attack > 0) {
                            drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        } else if (equipmentPool[eq.id].attack == 0) {
                            drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        } else {
                            drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        }
                        // Magic is compared against the equipped weapon, the same way as attack.
                        drawSmallText(g, "\u9b54\u529b", 40, 187, 0);
                        drawImageText(g, getCachedImage(23), String.valueOf(equipmentPool[eq.id].mp), "0123456789/+", 80, 189, 6, 9, 0, 0, String.valueOf(equipmentPool[eq.id].mp).length());
                        if (equippedWeapon != null)
                            if (equipmentPool[eq.id].mp > equipmentPool[equippedWeapon.id].mp) {
                                drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            } else if (equipmentPool[eq.id].mp == equipmentPool[equippedWeapon.id].mp) {
                                drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            } else {
                                drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            }
                        else if (equipmentPool[eq.id].mp > 0) {
                            drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        } else if (equipmentPool[eq.id].mp == 0) {
                            drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        } else {
                            drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        }
                        drawSmallText(g, "\u6548\u679c", 40, 203, 0);
                        // effect indexes effectNames directly, so every definition's effect must
                        // be a valid index into that array.
                        drawSmallText(g, effectNames[equipmentPool[eq.id].effect], 80, 203, 4);
                        break;
                    case 1:
                        // Slot type 1 compares defense and life against the equipped armor rather
                        // than the weapon.
                        drawSmallText(g, "\u9632\u5fa1", 40, 171, 0);
                        drawImageText(g, getCachedImage(23), String.valueOf(equipmentPool[eq.id].defense), "0123456789/+", 80, 173, 6, 9, 0, 0, String.valueOf(equipmentPool[eq.id].defense).length());
                        if (equippedArmor != null)
                            if (equipmentPool[eq.id].defense > equipmentPool[equippedArmor.id].defense) {
                                drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            } else if (equipmentPool[eq.id].defense == equipmentPool[equippedArmor.id].defense) {
                                drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            } else {
                                drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            }
                        else if (equipmentPool[eq.id].defense > 0) {
                            drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        } else if (equipmentPool[eq.id].defense == 0) {
                            drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        } else {
                            drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        }
                        drawSmallText(g, "\u751f\u547d", 40, 187, 0);
                        drawImageText(g, getCachedImage(23), String.valueOf(equipmentPool[eq.id].hp), "0123456789/+", 80, 189, 6, 9, 0, 0, String.valueOf(equipmentPool[eq.id].hp).length());
                        if (equippedArmor != null)
                            if (equipmentPool[eq.id].hp > equipmentPool[equippedArmor.id].hp) {
                                drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            } else if (equipmentPool[eq.id].hp == equipmentPool[equippedArmor.id].hp) {
                                drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            } else {
                                drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            }
                        else if (equipmentPool[eq.id].hp > 0) {
                            drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        } else if (equipmentPool[eq.id].hp == 0) {
                            drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        } else {
                            drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        }
                        drawSmallText(g, "\u6548\u679c", 40, 203, 0);
                        drawSmallText(g, effectNames[equipmentPool[eq.id].effect], 80, 203, 4);
                        break;
                    default:
                        break;
                }
            } else if (bagCursor < bagItemCount) {
                RecordData record = (RecordData) activeBag.get(bagCursor);
                g.drawString(record.name, 40, 151, 0);
                switch (record.category) {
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
                        if (flags3[8] == 1) {
                            if (record.kind != 7)
                                s = record.successRate + "+" + 20;
                            else
                                s = record.successRate;
                            drawImageText(g, getCachedImage(23), s, "0123456789/+", 40 + 55, 151 + lineHeight + 2, 6, 9, 0, 0, s.length());
                        } else if (flags3[8] == 2) {
                            if (record.kind != 7)
                                s = record.successRate + "+" + 40;
                            else
                                s = record.successRate;
                            drawImageText(g, getCachedImage(23), s, "0123456789/+", 40 + 55, 151 + lineHeight + 2, 6, 9, 0, 0, s.length());
                        } else if (flags3[8] == 0) {
                            drawImageText(g, getCachedImage(23), record.successRate, "0123456789/+", 40 + 55, 151 + lineHeight + 2, 6, 9, 0, 0, record.successRate.length());
                        }
                        break;
                    case 2:
                        // Only 50 / lineHeight lines are allowed here because the name takes the
                        // first line of the panel.
                        choices[0].draw(g, record.description, 40, 151 + lineHeight, font, w - 16, 50 / lineHeight);
                        break;
                    case 3:
                        drawSmallText(g, "\u56de\u9b54", 40, 151 + lineHeight, 0);
                        drawImageText(g, getCachedImage(23), String.valueOf(record.mpRestore), "0123456789/+", 80, 151 + lineHeight + 2, 6, 9, 0, 0, String.valueOf(record.mpRestore).length());
                        break;
                    default:
                        break;
                }
            } else if (bagCursor < activeBag.size) {
                Equipment eq = (Equipment) activeBag.get(bagCursor);
                // In this branch the description comes from the entry itself. Its stats still come
                // from equipmentPool.
                choices[0].draw(g, eq.description, 40, 151, font, w - 16, 90 / lineHeight);
                switch (equipmentPool[eq.id].slot) {
                    case 0:
                        drawSmallText(g, "\u653b\u51fb", 40, 171, 0);
                        drawImageText(g, getCachedImage(23), String.valueOf(equipmentPool[eq.id].attack), "0123456789/+", 80, 173, 6, 9, 0, 0, String.valueOf(equipmentPool[eq.id].attack).length());
                        if (equippedWeapon != null)
                            if (equipmentPool[eq.id].attack > equipmentPool[equippedWeapon.id].attack) {
                                drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            } else if (equipmentPool[eq.id].attack == equipmentPool[equippedWeapon.id].attack) {
                                drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            } else {
                                drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            }
                        else if (equipmentPool[eq.id].attack > 0) {
                            drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        } else if (equipmentPool[eq.id].attack == 0) {
                            drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        } else {
                            drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        }
                        drawSmallText(g, "\u9b54\u529b", 40, 187, 0);
                        drawImageText(g, getCachedImage(23), String.valueOf(equipmentPool[eq.id].mp), "0123456789/+", 80, 189, 6, 9, 0, 0, String.valueOf(equipmentPool[eq.id].mp).length());
                        if (equippedWeapon != null)
                            if (equipmentPool[eq.id].mp > equipmentPool[equippedWeapon.id].mp) {
                                drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            } else if (equipmentPool[eq.id].mp == equipmentPool[equippedWeapon.id].mp) {
                                drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            } else {
                                drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            }
                        else if (equipmentPool[eq.id].mp > 0) {
                            drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        } else if (equipmentPool[eq.id].mp == 0) {
                            drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        } else {
                            drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        }
                        drawSmallText(g, "\u6548\u679c", 40, 203, 0);
                        drawSmallText(g, effectNames[equipmentPool[eq.id].effect], 80, 203, 4);
                        break;
                    case 1:
                        drawSmallText(g, "\u9632\u5fa1", 40, 171, 0);
                        drawImageText(g, getCachedImage(23), String.valueOf(equipmentPool[eq.id].defense), "0123456789/+", 80, 173, 6, 9, 0, 0, String.valueOf(equipmentPool[eq.id].defense).length());
                        if (equippedArmor != null)
                            if (equipmentPool[eq.id].defense > equipmentPool[equippedArmor.id].defense) {
                                drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            } else if (equipmentPool[eq.id].defense == equipmentPool[equippedArmor.id].defense) {
                                drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            } else {
                                drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                            }
                        else if (equipmentPool[eq.id].defense > 0) {
                            drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        } else if (equipmentPool[eq.id].defense == 0) {
                            drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        } else {
                            drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 171, 0, 0, 10, 10);
                        }
                        drawSmallText(g, "\u751f\u547d", 40, 187, 0);
                        drawImageText(g, getCachedImage(23), String.valueOf(equipmentPool[eq.id].hp), "0123456789/+", 80, 189, 6, 9, 0, 0, String.valueOf(equipmentPool[eq.id].hp).length());
                        if (equippedArmor != null)
                            if (equipmentPool[eq.id].hp > equipmentPool[equippedArmor.id].hp) {
                                drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            } else if (equipmentPool[eq.id].hp == equipmentPool[equippedArmor.id].hp) {
                                drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            } else {
                                drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                            }
                        else if (equipmentPool[eq.id].hp > 0) {
                            drawFrame(g, 0, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        } else if (equipmentPool[eq.id].hp == 0) {
                            drawFrame(g, 2, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        } else {
                            drawFrame(g, 1, getCachedImage(164), 90 + font.stringWidth(String.valueOf(1000)), 187, 0, 0, 10, 10);
                        }
                        drawSmallText(g, "\u6548\u679c", 40, 203, 0);
                        drawSmallText(g, effectNames[equipmentPool[eq.id].effect], 80, 203, 4);
                        break;
                    default:
                        break;
                }
            }
        }
        // popup menu beside the selected slot
        final int menuX = bagCursor % 5 * 30 + 9;
        final int menuY = bagCursor / 5 * 30 + 9 - (row - 2) * 25;
        if (equipMode) {
            if (inSubMenu) {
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
        } else if (inSubMenu) {
            if (bagCursor < bagItemCount) {
                RecordData record = (RecordData) activeBag.get(bagCursor);
                if (record.category == 0) {
                    // An item with a count of zero can only be bought, so its menu has two entries
                    // instead of three.
                    if (record.count == 0) {
                        drawCornerFramedBox(g, getCachedImage(103), 42 + menuX, 76 + menuY, 40, 40, 10723207, 0);
                        g.setColor(14604995);
                        g.fillRect(47 + menuX, 81 + menuY + menuCursor * 15, 30, 15);
                        drawSmallText(g, "\u4e70\u5165", 47 + menuX, 81 + menuY, 13);
                        drawSmallText(g, "\u53d6\u6d88", 47 + menuX, 81 + menuY + 15, 13);
                    } else if (targetPickOpen) {
                        if (findActivePartner() != null) {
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
                } else if (record.category == 1) {
                    // In mode 28 an owned item offers the use entry where other modes offer the
                    // sell entry.
                    if (screenState != 28) {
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
                } else if (record.category == 2) {
                    // Type 2 items offer buying while dialogOpen is set or when configFlags[1] is 1.
                    // Otherwise the menu has a single cancel entry, and menuCursor must stay 0.
                    if (dialogOpen) {
                        drawCornerFramedBox(g, getCachedImage(103), 37 + menuX, 66 + menuY, 40, 40, 10723207, 0);
                        g.setColor(14604995);
                        g.fillRect(42 + menuX, 71 + menuY + menuCursor * 15, 30, 15);
                        drawSmallText(g, "\u4e70\u5165", 42 + menuX, 71 + menuY, 13);
                        drawSmallText(g, "\u53d6\u6d88", 42 + menuX, 71 + menuY + 15, 13);
                    } else if (flags3[1] == 1) {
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
                } else if (record.category == 3) {
                    // Type 3 follows the same menu rules as type 0: buy only at count zero, target
                    // choice while targetPickOpen, otherwise three entries.
                    if (record.count == 0) {
                        drawCornerFramedBox(g, getCachedImage(103), 37 + menuX, 66 + menuY, 40, 40, 10723207, 0);
                        g.setColor(14604995);
                        g.fillRect(42 + menuX, 71 + menuY + menuCursor * 15, 30, 15);
                        drawSmallText(g, "\u4e70\u5165", 42 + menuX, 71 + menuY, 13);
                        drawSmallText(g, "\u53d6\u6d88", 42 + menuX, 71 + menuY + 15, 13);
                    } else if (targetPickOpen) {
                        if (findActivePartner() != null) {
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
            } else if (bagCursor < activeBag.size) {
                activeBag.get(bagCursor);
                drawCornerFramedBox(g, getCachedImage(103), 37 + menuX, 66 + menuY, 40, 55, 10723207, 0);
                g.setColor(14604995);
                g.fillRect(42 + menuX, 71 + menuY + menuCursor * 15, 30, 15);
                drawSmallText(g, "\u4f7f\u7528", 42 + menuX, 71 + menuY, 13);
                drawSmallText(g, "\u5356\u51fa", 42 + menuX, 71 + menuY + 15, 13);
                drawSmallText(g, "\u53d6\u6d88", 42 + menuX, 71 + menuY + 30, 13);
            }
        }
        if (sellConfirmOpen) {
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
        if(leftPartner != null && rightPartner != null && bothReady) {
            g.setColor(0xfff000);
            g.fillRect(100, 210, 39, 18);
        } else {
            // spouseSide picks which of the two 85-pixel-apart slots the cursor frames.
            drawCursor(g, 67, 186, spouseSide, 85, 25);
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
        choices[0].draw(g, "左右键选择队友,选择结婚生宝宝。", 42, 233, font, w - 16, lineHeight / lineHeight);
        // The clip is reset to the full 240x320 screen so that later drawing is not cut to the
        // info box.
        g.setClip(0, 0, 240, 320);
        if(leftPartner != null) {
            //名字;
            drawLargeText(g, leftPartner.name, 60, 71, 0);
            // iconId indexes GameConstants.heroIconIds, so it must stay within that table's length.
            g.drawImage(getCachedImage(GameConstants.heroIconIds[leftPartner.iconId]), 68, 187, 0);
            leftPartnerSprite.drawAt(g, 72, 142, true, false, false);
            //等级;
            drawImageText(g, getCachedImage(23), String.valueOf(leftPartner.level), "0123456789/+", 77, 168, 6, 9, 0, 0, String.valueOf(leftPartner.level).length());
        }
        if(rightPartner != null) {
            //名字;
            drawLargeText(g, rightPartner.name, 142, 71, 0);
            g.drawImage(getCachedImage(GameConstants.heroIconIds[rightPartner.iconId]), 153, 187, 0);
            rightPartnerSprite.drawAt(g, 168, 142, false, false, false);
            //等级;
            drawImageText(g, getCachedImage(23), String.valueOf(rightPartner.level), "0123456789/+", 187, 168, 6, 9, 0, 0, String.valueOf(rightPartner.level).length());

        }
        // The popup animation is drawn and advanced once per paint. When it reports finished, the
        // wedding result is applied exactly once, because the sprite is cleared at the end of this
        // block.
        if(ceremonySprite != null) {
            ceremonySprite.drawAt(g, ceremonySprite.x, ceremonySprite.y, false, false, false);
            ceremonySprite.nextFrame();
            if(ceremonySprite.finished) {
                //完成结婚;
                try {
                    mergePartnersIntoRoster();
                } catch(Exception e) {
                    e.printStackTrace();
                    logMessage("结婚异常");
                }
                // The images are released before the reference is dropped, while the resource id
                // is still readable from the sprite.
                unloadAnimImages(ceremonySprite.type);
                saveGame();
                ceremonySprite = null;
            }
        }
        //显示婚礼费用;
        if(feePromptOpen) {
            // Fee base is the two heroes' average level, divided by 5, plus one. Levels 12 and 18
            // give 30 / 2 = 15, then 15 / 5 = 3, plus 1 = 4. Integer division drops remainders at
            // each step.
            int base = (leftPartner.level + rightPartner.level) / 2 / 5 + 1;
            int extra = 0;
            int lv;
            // The fee tier comes from the higher of the two tiers, plus one. The equal-tier branch
            // gives the same result as the cursor-hero branch.
            if(leftPartner.rank == rightPartner.rank) {
                lv = rightPartner.rank + 1;
            } else if(leftPartner.rank < rightPartner.rank) {
                lv = rightPartner.rank + 1;
            } else {
                lv = leftPartner.rank + 1;
            }
            // The fee doubles once for each tier step above 2. lv 1 or 2 gives 2, lv 3 gives 4,
            // and lv 4 gives 8. It never drops below 2.
            int fee = 2;
            for(int i = lv - 1; i > 1; i--) {
                fee *= 2;
            }
            // weddingFee holds the wedding fee (multiplier times base), so it is reused as the
            // cost shown here. Tier 1 with base 4 gives 2 * 4 = 8.
            weddingFee = fee * base;
            drawCornerFramedBox(g, null, 0, confirmY, 240, confirmHeight, 0xeae4ca, 0xfeff80);
            // Only the label's width is used for centring, so the number after it pushes the text
            // right of centre.
            drawOutlinedString(g, new StringBuffer().append("需要婚礼费:").append(weddingFee).toString(), (240 - font.stringWidth("需要婚礼费:")) / 2, confirmTextY);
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
            equipMode = false;
            startScene((byte)15, 2);
        } else if(isKeyPressed(513)) {
            if(equipSlotCursor == 1) {
                equipSlotCursor = 0;
            } else {
                equipSlotCursor = 1;
            }
        } else if(isKeyPressed(1026)) {
            if(equipSlotCursor == 0) {
                equipSlotCursor = 1;
            } else {
                equipSlotCursor = 0;
            }
        } else if(isKeyPressed(176)) {
            // The list is rebuilt from equipmentBag on each confirm, keeping only unequipped items
            // whose slot matches equipSlotCursor.
            activeBag.clear();
            //所选装备栏中未装备的装备，加入列表;
            for(int i = 0; i < equipmentBag.size; i++) {
                Equipment equip;
                if((equip = (Equipment)equipmentBag.get(i)).slot == equipSlotCursor && !equip.equipped) {
                    activeBag.add(equip);
                }
            }
            // With nothing to show, the screen stays in overview mode and no list is opened.
            if(activeBag.isEmpty()) {
                showMessage("无可用装备。");
                return;
            }
            // The list cursor starts at the first cell each time the list is opened.
            bagCursor = 0;
            equipMode = true;
            screenState = 19;
            return;
        }
    }

    /**
     * Key handling for the four bullet tabs. The cursor wraps across 0..3 in both directions.
     */
    public final void handleTreasureKeys() {
        if(isKeyPressed(64)) {
            //回退;
            startScene((byte)15, 2);
        } else if(isKeyPressed(513)) {
            treasureCursor--;
            if(treasureCursor < 0) {
                treasureCursor = 3;
            }
        } else if(isKeyPressed(1026)) {
            treasureCursor = (byte)((treasureCursor + 1) % 4);
        } else if(isKeyPressed(176)) {
            // Tabs past the number of owned bullets are ignored on confirm.
            if(treasureCursor < treasureList.size) {
                Bullet bullet = (Bullet)treasureList.get(treasureCursor);
                // Choosing a different kind makes it the only selected bullet. Choosing the
                // current kind again deselects it and sets avatarId to 4.
                if(avatarId != bullet.kind) {
                    avatarId = bullet.kind;
                    //其他;
                    for(int i = 0; i < treasureList.size; i++) {
                        Bullet other;
                        if((other = (Bullet)treasureList.get(i)).active) {
                            other.active = false;
                        }
                    }
                    //当前;
                    bullet.active = true;
                } else {
                    avatarId = 4;
                    bullet.active = false;
                }
                // Actors are only reset and refreshed outside state 28, and only when the chosen
                // id differs from the current level's resource id.
                if(screenState == 28 || avatarId == playerActor.type) {
                    return;
                }
                Actor.refreshLeader();
                updateActors();
            }
        }
    }
    /**
     * Key handling for the item/equipment list and its sub-menu. The list is a grid of 5 columns
     * by 4 rows, so bagCursor runs 0..19. Back closes the innermost open layer first, in this
     * order: sell confirmation, buy quantity, the isShopOpen screen, the sub-menu or target pick,
     * equipment mode, then the whole screen.
     */
    public final void handleBagKeys() {
        if(isKeyPressed(64)) {
            if(sellConfirmOpen) {
                menuCursor = 0;
                inSubMenu = false;
                sellConfirmOpen = false;
            } else if(buyMode) {
                //退出购买;
                quantity = 1;
                buyMode = false;
            } else if(isShopOpen) {
                isShopOpen = false;
                leaveShop();
            } else if(inSubMenu) {
                // Leaving target selection also resets the target to 0 (the player), so the next
                // use starts from the player.
                if(targetPickOpen) {
                    targetPickOpen = false;
                    menuCursor = 0;
                    inSubMenu = false;
                    targetCursor = 0;
                } else {
                    menuCursor = 0;
                    inSubMenu = false;
                }
            } else if(equipMode) {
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
            // Equipment, which is at index bagItemCount or later, is always bought one at a time.
            if(buyMode) {
                if(bagCursor < bagItemCount) {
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
                    bagCursor--;
                    int row = (bagCursor + 1) / 5;
                    {
                        if(bagCursor < row * 5) {
                            bagCursor += 5;
                        }
                    }
                }
            }
        } else if(isKeyPressed(1026)) {
            if(buyMode) {
                if(bagCursor < bagItemCount) {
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
                    bagCursor = (byte)((bagCursor + 1) % 5 + (bagCursor / 5) * 5);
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
                if(equipMode) {
                    menuCursor--;
                    if(menuCursor < 0) {
                        menuCursor = 2;
                    }
                } else {
                    if(bagCursor < bagItemCount) {
                        RecordData item;
                        item = (RecordData)activeBag.get(bagCursor);
                        // While a target is being picked, up toggles between the player (0) and
                        // the teammate (1). This only happens when findActivePartner returns a
                        // teammate.
                        if(targetPickOpen) {
                            if(findActivePartner() != null) {
                                targetCursor--;
                                if(targetCursor < 0) {
                                    targetCursor = 1;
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
                                if(dialogOpen) {
                                    menuCursor--;
                                    if(menuCursor < 0) {
                                        menuCursor = 1;
                                    }
                                } else {
                                    // For category 2 without dialogOpen, the cursor only moves when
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
                bagCursor -= 5;
                if(bagCursor < 0) {
                    bagCursor += 4 * 5;
                }
            }
        } else if(isKeyPressed(2056)) {
            if(buyMode) {
                return;
            }
            if(inSubMenu) {
                if(equipMode) {
                    menuCursor = (byte)((menuCursor + 1) % 3);
                } else {
                    if(bagCursor < bagItemCount) {
                        RecordData item;
                        item = (RecordData)activeBag.get(bagCursor);
                        if(targetPickOpen) {
                            if(findActivePartner() != null) {
                                targetCursor = (byte)((targetCursor + 1) % 2);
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
                                if(dialogOpen) {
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
                bagCursor += 5;
                if(bagCursor >= 4 * 5) {
                    bagCursor -= 4 * 5;
                }
            }
        } else if(isKeyPressed(176)) {
            // In equipment mode, confirm first opens the sub-menu for a filled cell. A second
            // confirm runs the chosen option: 0 install, 1 sell, 2 back.
            if(equipMode) {
                if(!inSubMenu) {
                    if(bagCursor < activeBag.size) {
                        inSubMenu = true;
                        menuCursor = 0;
                    }
                } else {
                    switch(menuCursor) {
                        case 0:
                            // 安装;
                            if(equipSlotCursor == 1) {
                                // Install order matters. The old item in this slot is marked
                                // unequipped and appended to the list first. Stats are then
                                // updated with both the new and old item before the slot is
                                // replaced. Only after that is the chosen entry removed. Appending
                                // at the end keeps bagCursor pointing at the chosen item.
                                if(bagCursor < activeBag.size) {
                                    for(int i = 0; i < equipmentBag.size; i++) {
                                        Equipment other = (Equipment)equipmentBag.get(i);
                                        // Items are matched by id, not by reference, so every
                                        // equipmentBag entry sharing the id changes its equipped flag.
                                        if(equippedArmor != null && equippedArmor.ownerId == other.ownerId) {
                                            other.equipped = false;
                                            activeBag.add(other);
                                        }
                                    }
                                    updateUnitStats((Equipment)activeBag.get(bagCursor), equippedArmor);
                                    equippedArmor = (Equipment)activeBag.get(bagCursor);
                                    for(int i = 0; i < equipmentBag.size; i++) {
                                        Equipment other = (Equipment)equipmentBag.get(i);
                                        if(equippedArmor.ownerId == other.ownerId) {
                                            other.equipped = true;
                                        }
                                    }
                                    activeBag.removeAt(bagCursor);
                                }
                            } else if(equipSlotCursor == 0) {
                                if(bagCursor < activeBag.size) {
                                    for(int i = 0; i < equipmentBag.size; i++) {
                                        Equipment other = (Equipment)equipmentBag.get(i);
                                        if(equippedWeapon != null && equippedWeapon.ownerId == other.ownerId) {
                                            other.equipped = false;
                                            activeBag.add(other);
                                        }
                                    }
                                    updateUnitStats((Equipment)activeBag.get(bagCursor), equippedWeapon);
                                    equippedWeapon = (Equipment)activeBag.get(bagCursor);
                                    for(int i = 0; i < equipmentBag.size; i++) {
                                        Equipment other = (Equipment)equipmentBag.get(i);
                                        if(equippedWeapon.ownerId == other.ownerId) {
                                            other.equipped = true;
                                        }
                                    }
                                    activeBag.removeAt(bagCursor);
                                }
                            }
                            break;
                        case 1:// 出售
                            // Selling takes two confirms. The first builds the prompt with the
                            // card's price ('^' splits lines). The second pays that price and
                            // removes the item from both equipmentBag and the visible list.
                            if(!sellConfirmOpen) {
                                sellConfirmOpen = true;
                                messageLines = wrapText(new StringBuffer().append("确认卖出？^卖出价：").append(equipmentPool[((Equipment)activeBag.get(bagCursor)).id].price).toString(), font, 230, '^');
                            } else {
                                addMoney(equipmentPool[((Equipment)activeBag.get(bagCursor)).id].price, false);
                                for(int i = 0; i < equipmentBag.size; i++) {
                                    // Removing while iterating forward skips the entry that moves
                                    // into slot i. This only matters when two entries share the
                                    // same id.
                                    if(((Equipment)equipmentBag.get(i)).ownerId == ((Equipment)activeBag.get(bagCursor)).ownerId) {
                                        equipmentBag.removeAt(i);
                                    }
                                }
                                activeBag.removeAt(bagCursor);
                                sellConfirmOpen = false;
                            }
                            break;
                        case 2:// 返回
                            menuCursor = 0;
                            inSubMenu = false;
                            sellConfirmOpen = false;
                            break;
                    }
                    // Any action closes the sub-menu, except while a sell confirmation is waiting
                    // for its second press.
                    if(!sellConfirmOpen) {
                        inSubMenu = false;
                    }
                }
            } else {
                // Buying costs five times the listed price per unit. Selling pays the listed price
                // once. For example, price 10 and quantity 3 costs 150 and sells back at 10 each.
                if(buyMode) {
                    if(bagCursor < bagItemCount) {
                        RecordData item;
                        item = (RecordData)activeBag.get(bagCursor);
                        if(gold >= quantity * item.price * 5) {
                            // Item stacks are capped at 999. The purchase is refused whole if the
                            // new total would pass it; it is not clamped.
                            if((itemStacks.find(item.id) == null ? 0 : itemStacks.find(item.id).count) + quantity > 999) {
                                showMessage("已超出最大持有个数999,无法购买。");
                            } else {
                                addItemStack(item.id, false, quantity);
                                addMoney(-(quantity * item.price * 5), false);
                            }
                        } else {
                            showMessage("金钱不足");
                        }
                    } else {
                        if(bagCursor < activeBag.size) {
                            Equipment equip = (Equipment)activeBag.get(bagCursor);
                            if(gold >= quantity * equip.price * 5) {
                                //已装备的不占背包位置;
                                int equippedCount = 0;
                                if(equippedArmor != null) {
                                    equippedCount++;
                                }
                                if(equippedWeapon != null) {
                                    equippedCount++;
                                }
                                if(itemStacks.size + equipmentBag.size - equippedCount < 20) {
                                    // Equipment is bought as a single piece even though the cost
                                    // uses quantity. quantity is 1 here because it is forced to 1
                                    // for equipment.
                                    addItem(equip.id, true);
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
                    // On the isShopOpen screen, confirm goes straight into quantity choice without
                    // opening a sub-menu.
                    if(isShopOpen) {
                        quantity = 1;
                        buyMode = true;
                        return;
                    }
                    if(!inSubMenu) {
                        if(bagCursor < activeBag.size) {
                            inSubMenu = true;
                            menuCursor = 0;
                        }
                    } else {
                        if(bagCursor < bagItemCount) {
                            RecordData item;
                            item = (RecordData)activeBag.get(bagCursor);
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
                                    if(targetPickOpen) {
                                        for(int i = 0; i < itemStacks.size; i++) {
                                            RecordData actorItem;
                                            if((actorItem = itemStacks.items[i]).id == item.id) {
                                                actorItem.count--;
                                            }
                                        }
                                        switch(targetCursor) {
                                            case 0:
                                                player.restoreHp(item.hpRestore);
                                                break;
                                            case 1:
                                                findActivePartner().restoreHp(item.hpRestore);
                                                break;
                                        }
                                        targetPickOpen = false;
                                        menuCursor = 0;
                                        inSubMenu = false;
                                        targetCursor = 0;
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
                                                targetPickOpen = true;
                                            }
                                            break;
                                        case 1:
                                            if(!sellConfirmOpen) {
                                                sellConfirmOpen = true;
                                                messageLines = wrapText(new StringBuffer().append("确认卖出？^卖出价：").append(item.price).toString(), font, 230, '^');
                                            } else {
                                                // Selling an owned item decrements the count of each
                                                // matching stack by one and pays the listed price.
                                                for(int i = 0; i < itemStacks.size; i++) {
                                                    RecordData other;
                                                    if((other = itemStacks.items[i]).id == item.id) {
                                                        other.count--;
                                                    }
                                                }
                                                addMoney(item.price, false);
                                                sellConfirmOpen = false;
                                            }
                                            break;
                                        case 2:
                                            menuCursor = 0;
                                            inSubMenu = false;
                                            sellConfirmOpen = false;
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
                                                if(!sellConfirmOpen) {
                                                    sellConfirmOpen = true;
                                                    messageLines = wrapText(new StringBuffer().append("确认卖出？^卖出价：").append(item.price).toString(), font, 230, '^');
                                                } else {
                                                    for(int i = 0; i < itemStacks.size; i++) {
                                                        RecordData other;
                                                        if((other = itemStacks.items[i]).id == item.id) {
                                                            other.count--;
                                                        }
                                                    }
                                                    addMoney(item.price, false);
                                                    sellConfirmOpen = false;
                                                }
                                            }
                                            break;
                                        case 1:
                                            menuCursor = 0;
                                            inSubMenu = false;
                                            sellConfirmOpen = false;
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
                                // Category 2 can only be bought, and only when the menu offers it
                                // (dialogOpen or flags3[1] is 1). Otherwise confirm does nothing.
                                if(dialogOpen || flags3[1] == 1) {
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
                                    // Category 3 mirrors category 0, but restores mp
                                    // (restoreMp) instead of hp.
                                    if(targetPickOpen) {
                                        for(int i = 0; i < itemStacks.size; i++) {
                                            RecordData actorItem;
                                            if((actorItem = itemStacks.items[i]).id == item.id) {
                                                actorItem.count--;
                                            }
                                        }
                                        switch(targetCursor) {
                                            case 0:
                                                player.restoreMp(item.mpRestore);
                                                break;
                                            case 1:
                                                findActivePartner().restoreMp(item.mpRestore);
                                                break;
                                        }
                                        targetPickOpen = false;
                                        menuCursor = 0;
                                        inSubMenu = false;
                                        targetCursor = 0;
                                        return;
                                    }
                                    switch(menuCursor) {
                                        case 0:
                                            if(screenState == 28) {
                                                Campaign.useRequested = true;
                                                Campaign.pendingItem = item;
                                            } else {
                                                targetPickOpen = true;
                                            }
                                            break;
                                        case 1:
                                            if(!sellConfirmOpen) {
                                                sellConfirmOpen = true;
                                                messageLines = wrapText(new StringBuffer().append("确认卖出？^卖出价：").append(item.price).toString(), font, 230, '^');
                                            } else {
                                                for(int i = 0; i < itemStacks.size; i++) {
                                                    RecordData other;
                                                    if((other = itemStacks.items[i]).id == item.id) {
                                                        other.count--;
                                                    }
                                                }
                                                addMoney(item.price, false);
                                                sellConfirmOpen = false;
                                            }
                                            break;
                                        case 2:
                                            menuCursor = 0;
                                            inSubMenu = false;
                                            sellConfirmOpen = false;
                                            break;
                                    }
                                }
                            }
                        } else {
                            if(bagCursor < activeBag.size) {
                                Equipment equip = (Equipment)activeBag.get(bagCursor);
                                switch(menuCursor) {
                                    case 0:
                                        // 安装;
                                        if(equip.slot == 0) {
                                            for(int i = 0; i < equipmentBag.size; i++) {
                                                Equipment other = (Equipment)equipmentBag.get(i);
                                                if(equippedWeapon != null && equippedWeapon.ownerId == other.ownerId) {
                                                    other.equipped = false;
                                                    activeBag.add(other);
                                                }
                                            }
                                            updateUnitStats(equip, equippedWeapon);
                                            equippedWeapon = equip;
                                            for(int i = 0; i < equipmentBag.size; i++) {
                                                Equipment other = (Equipment)equipmentBag.get(i);
                                                if(equippedWeapon.ownerId == other.ownerId) {
                                                    other.equipped = true;
                                                }
                                            }
                                            activeBag.removeAt(bagCursor);
                                        } else if(equip.slot == 1) {
                                            for(int i = 0; i < equipmentBag.size; i++) {
                                                Equipment other = (Equipment)equipmentBag.get(i);
                                                if(equippedArmor != null && equippedArmor.ownerId == other.ownerId) {
                                                    other.equipped = false;
                                                    activeBag.add(other);
                                                }
                                            }
                                            updateUnitStats(equip, equippedArmor);
                                            equippedArmor = equip;
                                            for(int i = 0; i < equipmentBag.size; i++) {
                                                Equipment other = (Equipment)equipmentBag.get(i);
                                                if(equippedArmor.ownerId == other.ownerId) {
                                                    other.equipped = true;
                                                }
                                            }
                                            activeBag.removeAt(bagCursor);
                                        }
                                        break;
                                    case 1:// 出售
                                        if(!sellConfirmOpen) {
                                            sellConfirmOpen = true;
                                            messageLines = wrapText(new StringBuffer().append("确认卖出？^卖出价：").append(equipmentPool[equip.id].price).toString(), font, 230, '^');
                                        } else {
                                            addMoney(equipmentPool[equip.id].price, false);
                                            for(int i = 0; i < equipmentBag.size; i++) {
                                                if(((Equipment)equipmentBag.get(i)).ownerId == ((Equipment)activeBag.get(bagCursor)).ownerId) {
                                                    equipmentBag.removeAt(i);
                                                }
                                            }
                                            activeBag.removeAt(bagCursor);
                                            sellConfirmOpen = false;
                                        }
                                        break;
                                    case 2:// 返回
                                        menuCursor = 0;
                                        inSubMenu = false;
                                        sellConfirmOpen = false;
                                        break;
                                }
                            }
                        }
                        // The sub-menu stays open while a target is being picked or a sell
                        // confirmation is pending. Every other action closes it.
                        if(!targetPickOpen && !sellConfirmOpen) {
                            inSubMenu = false;
                        }
                    }
                }
            }
        }
    }

    private void handleCeremonyKeys() { // 处理升级相关的界面
        if (GameCanvas.ceremonySprite != null) {
            // An open promotion popup blocks all input on this screen until it is cleared
            // elsewhere.
            return;
        }
        if (feePromptOpen) { // 升阶提示
            if (isKeyPressed(64)) {
                feePromptOpen = false;
                return;
            }
            if (isKeyPressed(176)) {
                // weddingFee holds the promotion price here; gold is only deducted once the popup
                // has been created.
                if (gold >= weddingFee) {
                    ceremonySprite = createObject(120, 0, false);
                    ceremonySprite.x = 120;
                    ceremonySprite.y = 160;
                    addMoney(-weddingFee, false);
                    feePromptOpen = false;
                }else {
                    feePromptOpen = false;
                    showMessage("金钱不足");
                }
            }
            return;
        }
        if (isKeyPressed(64)) { // 取消，退出升阶界面
            // The first cancel with both heroes chosen and bothReady set only steps back out of
            // the confirm state; a second cancel clears the selection and leaves the screen.
            if (bothReady && leftPartner != null && rightPartner != null) {
                bothReady = false;
                return;
            }
            bothReady = false;
            leftPartner = null;
            rightPartner = null;
            partnerCandidates.clear();
            startScene((byte)15, 2);
            return;
        }
        // Left and right both just toggle spouseSide between 0 and 1, and are ignored while a full
        // pair waits for confirmation.
        if (isKeyPressed(513)) { // 左
            if (leftPartner != null && rightPartner != null && bothReady) {
                return;
            }
            if (spouseSide == 1) {
                spouseSide = 0;
                return;
            }
            spouseSide = 1;
            return;
        } else if (isKeyPressed(1026)) { // 右
            if (leftPartner != null && rightPartner != null && bothReady) {
                return;
            }
            if (spouseSide == 0) {
                spouseSide = 1;
                return;
            }
            spouseSide = 0;
            return;
        } else if (isKeyPressed(2056)) { // 向下
            // Pressing down arms the fusion only when both slots are filled; it never disarms it.
            if (leftPartner != null && rightPartner != null && !bothReady) {
                bothReady = true;
            }
            return;
        } else if (isKeyPressed(176)) { // 确定
            // With both heroes chosen and armed, confirm opens the promotion prompt instead of the
            // picker.
            if (leftPartner != null && rightPartner != null && bothReady) {
                feePromptOpen = true;
                return;
            }
            rosterCursor = 0;
            // 筛选当前一侧可选的英雄
            partnerCandidates = filterAvailable(spouseSide, teammates);
            // bothReady doubles as the "picking a fusion partner" flag that handleRosterKeys reads
            // to choose its menu layout.
            bothReady = true;
            startScene((byte)17, 4);
        }
    }

    private void mergePartnersIntoRoster() { // 融合两个英雄并加入队伍
        // The fused hero is built before the originals are removed, because combineHeroes reads
        // both of them.
        Hero combinedHero = combineHeroes(leftPartner, rightPartner);
        applyEffectBonuses(combinedHero);
        // removeAt inside a forward loop skips the entry that slides into index i, so only one
        // match per pass is dependable.
        for (int i = 0; i < teammates.size; i++) { // 移除参与融合的两个英雄
            if (((Hero)teammates.get(i)).equals(leftPartner)) {
                teammates.removeAt(i);
            }
        }
        for (int i = 0; i < teammates.size; i++) {
            if (((Hero)teammates.get(i)).equals(rightPartner)) {
                teammates.removeAt(i);
            }
        }
        // Fifty-fifty pick of side: values 0 to 49 give side 0, the rest side 1, assuming
        // randomInRange returns below 100.
        byte b = (byte)randomInRange(0, 0, 100);
        if (b < 50) {
            combinedHero.gender = 0;
        }else {
            combinedHero.gender = 1;
        }
        teammates.add(combinedHero);
        leftPartnerSprite = null;
        rightPartnerSprite = null;
        leftPartner = null;
        rightPartner = null;
        // All selection state is cleared so the ceremony screen reopens empty.
        partnerCandidates.clear();
        showMessage(String.valueOf(combinedHero.name) + "加入队伍");
    }

    private Hero combineHeroes(Hero a, Hero b) { // 融合两个英雄
        Hero result = new Hero();
        int t;
        // t ends up as the lower of the two ranks; in the a.rank > b.rank branch below it is set
        // to b.rank again, which is the same value.
        if (a.rank == b.rank) {
            t = b.rank;
        } else if (a.rank > b.rank) {
            t = b.rank;
        } else {
            t = a.rank;
        }
        // Base stats are copied from the parent with higher growth; on a tie, side 0 decides
        // between a and b.
        if (a.level == b.level) {
            if (a.gender == 0) {
                result.copyFrom(a);
            }else {
                result.copyFrom(b);
            }
        } else if (a.level > b.level) {
            result.copyFrom(a);
        }else {
            result.copyFrom(b);
        }
        // 下面是决定阶级和技能的
        Skill tempSkill;
        if (a.rank == b.rank) {
            if (a.gender == 0) {
                result.rank = a.rank + 1;
                // The result shares the parent's skills bag rather than copying it, so adding a
                // skill here also changes that parent's list.
                result.skills = a.skills;
                // One random skill from the other parent is added when not already present; this
                // expects that parent to have at least one skill.
                tempSkill = (Skill)b.skills.get(randomInRange(0, 1, b.skills.size));
                if (!containsItem(result.skills, tempSkill)) {
                    result.skills.add(tempSkill);
                }
            }else {
                result.rank = b.rank + 1;
                result.skills = b.skills;
                tempSkill = (Skill)a.skills.get(randomInRange(0, 1, a.skills.size));
                if (!containsItem(result.skills, tempSkill)) {
                    result.skills.add(tempSkill);
                }
            }
        } else if (a.rank > b.rank) {
            // The higher-rank parent supplies rank plus one and its skill list; the lower one
            // donates a single skill.
            result.rank = a.rank + 1;
            result.skills = a.skills;
            tempSkill = (Skill)b.skills.get(randomInRange(0, 1, b.skills.size));
            if (!containsItem(result.skills, tempSkill)) {
                result.skills.add(tempSkill);
            }
            t = b.rank;
        }else {
            result.rank = b.rank + 1;
            result.skills = b.skills;
            tempSkill = (Skill)a.skills.get(randomInRange(0, 1, a.skills.size));
            if (!containsItem(result.skills, tempSkill)) {
                result.skills.add(tempSkill);
            }
        }
        // Rank is capped at 5, which is also the rank filterAvailable excludes from fusion.
        if (result.rank > 5) {
            result.rank = 5;
        }
        // The number of inherited effects follows the new rank, clamped to 3 further down.
        inheritedEffectCount = result.rank;
        // Growth is the integer average, e.g. 7 and 4 give 5.
        result.level = (a.level + b.level) / 2;
        try {
            result.exp = 0;
            // Stats are recomputed at experience 0; any exception is printed and the remaining
            // fields keep the values copied above.
            result.maxHp = evalExpression(result, 6, result.baseHp);
            result.agility = evalExpression(result, 6, result.baseAgility);
            result.attack = evalExpression(result, 6, result.baseAttack);
            result.defense = evalExpression(result, 6, result.baseDefense);
            result.maxMp = evalExpression(result, 6, result.baseMp);
            result.nextExp = result.level * 10;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // t is the lower parent rank; applyLevelBonus skips heroes for which it is 0.
        applyLevelBonus(t, result);
        ItemBag temp = new ItemBag();
        for (int i = 0; i < a.effects.size; i++) { // 汇总两个英雄的效果
            temp.add((Effect)a.effects.get(i));
        }
        for (int i = 0; i < b.effects.size; i++) {
            if (!containsItem(temp, (Effect)b.effects.get(i))) {
                temp.add((Effect)b.effects.get(i));
            }
        }
        // getFusionEffectIndex returns -1 for element pairs outside its table; they add no talent.
        if (getFusionEffectIndex(a.element, b.element) >= 0 && !containsItem(temp, effectPool[getFusionEffectIndex(a.element, b.element)])) {
            temp.add(effectPool[getFusionEffectIndex(a.element, b.element)]);
        }
        if (inheritedEffectCount > 3) {
            inheritedEffectCount = 3;
        }
        // Draws up to inheritedEffectCount distinct effects without replacement from the pooled set;
        // once the pool runs dry the remaining draws are skipped.
        while (inheritedEffectCount > 0) {
            if (!temp.isEmpty()) {
                Effect effect = (Effect)temp.get(randomInRange(0,0,temp.size));
                temp.remove(effect);
                if (!containsItem(result.effects, effect)) {
                    result.effects.add(effect);
                }
            }
            inheritedEffectCount--;
        }
        return result;
    }

    /**
     * Scales four stats by rank and by the level bonus i. For rank 3 and i 2, attack is multiplied
     * by (100 + 15 + 2*15/2)/100 = 1.30. Rank 1 would divide by zero.
     */
    private static void applyLevelBonus(int i, Hero e) {
        if (i == 0) {
            return;
        }
        e.levelBonus = i;
        e.attack = e.attack * (100 + (e.rank - 2) * 15 + e.levelBonus * 15 / (e.rank - 1)) / 100;
        e.defense = e.defense * (100 + (e.rank - 2) * 10 + e.levelBonus * 10 / (e.rank - 1)) / 100;
        e.maxHp = e.maxHp * (100 + (e.rank - 2) * 10 + e.levelBonus * 10 / (e.rank - 1)) / 100;
        e.agility = e.agility * (100 + (e.rank - 2) * 6 + e.levelBonus * 6 / (e.rank - 1)) / 100;
    }

    private static ItemBag filterAvailable(int faction, ItemBag source) {
        ItemBag result = new ItemBag();
        for (int i = 0; i < source.size; i++) {
            Hero h;
            // Only heroes on the given side that are not deployed and not yet at rank 5 qualify
            // for fusion.
            if ((h = (Hero) source.get(i)).gender == faction && !h.inParty && h.rank != 5) {
                result.add(h);
            }
        }
        return result;
    }

    /**
     * Key handling for the roster grid. When bothReady is set, the grid lists partnerCandidates as
     * fusion candidates instead of teammates.
     */
    public final void handleRosterKeys() { // 队伍列表界面的按键处理
        // While picking a fusion partner, cancel closes any open layer; from the bare grid it
        // returns to the ceremony screen (state 39).
        if (bothReady && isKeyPressed(64)) {
            if (detailView) {
                detailView = false;
                rosterMenuOpen = false;
                talentCursor = 0;
                menuCursor = 0;
                return;
            } else if (rosterMenuOpen) {
                detailView = false;
                rosterMenuOpen = false;
                talentCursor = 0;
                menuCursor = 0;
                return;
            }
            detailView = false;
            rosterMenuOpen = false;
            talentCursor = 0;
            menuCursor = 0;
            screenState = 39;
            return;
        }
        if (detailView) { // 详情窗口，左右翻页
            if (isKeyPressed(64)) {
                detailView = false;
                rosterMenuOpen = false;
                talentCursor = 0;
                menuCursor = 0;
                return;
            } else if (isKeyPressed(513)) {
                // Left wraps from page 0 to page 2; right wraps modulo 3, so the detail view
                // always has three pages.
                if (--talentCursor < 0) {
                    talentCursor = 2;
                    return;
                }
            } else if (isKeyPressed(1026)) {
                talentCursor = (byte)((talentCursor + 1) % 3);
                return;
            }
        } else if (rosterMenuOpen) { // 这一段是在选择子菜单，包括详情、上阵和解雇
            if (isKeyPressed(64)) {
                detailView = false;
                rosterMenuOpen = false;
                talentCursor = 0;
                menuCursor = 0;
                return;
            }
            if (isKeyPressed(260)) {
                // The submenu has 4 entries for an undeployed hero (deploy, detail, dismiss,
                // close) and 3 otherwise; in fusion mode it has 3.
                if (bothReady) {
                    if (--menuCursor < 0) {
                        menuCursor = 2;
                        return;
                    }
                } else if (!((Hero)teammates.get(rosterCursor)).inParty) {
                    if (--menuCursor < 0) {
                        menuCursor = 3;
                        return;
                    }
                } else if (--menuCursor < 0) {
                    menuCursor = 2;
                    return;
                }
            } else if (isKeyPressed(2056)) {
                if (bothReady) {
                    menuCursor = (byte)((menuCursor + 1) % 3);
                    return;
                }
                if (!((Hero)teammates.get(rosterCursor)).inParty) {
                    menuCursor = (byte)((menuCursor + 1) % 4);
                    return;
                }
                menuCursor = (byte)((menuCursor + 1) % 3);
                return;
            } else if (isKeyPressed(176)) {
                if (bothReady) {
                    switch (menuCursor) {
                        case 0:
                            detailView = false;
                            rosterMenuOpen = false;
                            talentCursor = 0;
                            menuCursor = 0;
                            if (spouseSide == 0) {
                                // The picked candidate fills whichever slot spouseSide points to,
                                // and a sprite is created for display.
                                leftPartner = (Hero)partnerCandidates.get(rosterCursor);
                                leftPartnerSprite = createObject(leftPartner.spriteId, 0, false);
                            } else {
                                rightPartner = (Hero)partnerCandidates.get(rosterCursor);
                                rightPartnerSprite = createObject(rightPartner.spriteId, 0, false);
                            }
                            screenState = 39;
                            return;
                        case 1:
                            detailView = true;
                            talentCursor = 0;
                            return;
                        case 2:
                            rosterMenuOpen = false;
                            return;
                    }
                } else if (!((Hero)teammates.get(rosterCursor)).inParty) {
                    switch (menuCursor) {
                        case 0:
                            // Outside state 28 a hero can be deployed freely. In state 28
                            // deployment needs hp above 0 and sets Campaign.heroChanged.
                            if (screenState != 28) { // 不在推图时直接上阵
                                // Only one hero stays deployed: every deployed flag is cleared
                                // before the chosen one is set.
                                for (int i = 0; i < teammates.size; i++) {
                                    Hero temp = (Hero)teammates.get(i);
                                    if (temp.inParty) {
                                        temp.inParty = false;
                                    }
                                }
                                ((Hero)teammates.get(rosterCursor)).inParty = true;
                                // deployedHeroIndex stores the deployed hero's deck index; -1 means nobody
                                // is deployed.
                                deployedHeroIndex = rosterCursor;
                            } else {
                                campaign.setState(1);
                                if (((Hero)teammates.get(rosterCursor)).hp > 0) {
                                    for (int i = 0; i < teammates.size; i++) {
                                        Hero temp = (Hero)teammates.get(i);
                                        if (temp.inParty) {
                                            temp.inParty = false;
                                        }
                                    }
                                    ((Hero)teammates.get(rosterCursor)).inParty = true;
                                    Campaign.heroChanged = true;
                                    deployedHeroIndex = rosterCursor;
                                } else {
                                    showMessage("血量不足无法出战。");
                                }
                            }
                            detailView = false;
                            rosterMenuOpen = false;
                            talentCursor = 0;
                            menuCursor = 0;
                            return;
                        case 1:
                            detailView = true;
                            talentCursor = 0;
                            return;
                        case 2:
                            if (((Hero)teammates.get(rosterCursor)).id != 0 && ((Hero)teammates.get(rosterCursor)).id != 1) {
                                teammates.removeAt(rosterCursor);
                                rosterMenuOpen = false;
                                return;
                            } else {
                                showToast("该角色不能解雇");
                                return;
                            }
                        case 3:
                            rosterMenuOpen = false;
                            return;
                    }
                } else {
                    switch (menuCursor) {
                        case 0:
                            if (screenState == 28) {
                                campaign.setState(1);
                                for (int i = 0; i < teammates.size; i++) {
                                    Hero temp = (Hero)teammates.get(i);
                                    if (temp.inParty) {
                                        temp.inParty = false;
                                    }
                                }
                                Campaign.heroChanged = true;
                            } else {
                                for (int i = 0; i < teammates.size; i++) {
                                    Hero temp = (Hero)teammates.get(i);
                                    if (temp.inParty) {
                                        temp.inParty = false;
                                    }
                                }
                            }
                            deployedHeroIndex = -1;
                            detailView = false;
                            rosterMenuOpen = false;
                            talentCursor = 0;
                            menuCursor = 0;
                            return;
                        case 1:
                            detailView = true;
                            talentCursor = 0;
                            return;
                        case 2:
                            rosterMenuOpen = false;
                            return;
                    }
                }
            }
        } else if (!slotOfferOpen) { // 战斗选人主界面
            if (isKeyPressed(64)) {
                // Cancel is swallowed in state 28, so the grid cannot be left from there.
                if (screenState != 28) { // 如果是在推图，就不允许退出
                    startScene((byte)15, 2);
                    return;
                }
                return;
            }
            if (isKeyPressed(513)) {
                // Left wraps within a row of five: from index 5 the cursor goes to 4, which is
                // below the row start 5, so 5 is added, giving 9.
                if (--rosterCursor < (rosterCursor + 1) / 5 * 5) {
                    rosterCursor = (byte)(rosterCursor + 5);
                    return;
                }
            } else if (isKeyPressed(1026)) {
                // Right wraps within the row, e.g. 9 becomes (10 % 5) + 5 = 5.
                rosterCursor = (byte)((rosterCursor + 1) % 5 + rosterCursor / 5 * 5);
                return;
            } else if (isKeyPressed(260)) {
                // Up and down wrap vertically across the 45-cell grid, which is 9 rows of 5.
                if ((rosterCursor = (byte)(rosterCursor - 5)) < 0) {
                    rosterCursor = (byte)(rosterCursor + 45);
                    return;
                }
            } else if (isKeyPressed(2056)) {
                if ((rosterCursor = (byte)(rosterCursor + 5)) >= 45) {
                    rosterCursor = (byte)(rosterCursor - 45);
                    return;
                }
            } else if (isKeyPressed(176)) {
                if (bothReady) {
                    if (rosterCursor < partnerCandidates.size) {
                        rosterMenuOpen = true;
                        menuCursor = 0;
                        return;
                    }
                } else {
                    if (rosterCursor < teammates.size) {
                        rosterMenuOpen = true;
                        menuCursor = 0;
                        return;
                    }
                    // Selecting a locked cell past unlockedSlots offers to buy five more slots; at
                    // 45 everything is unlocked.
                    if (unlockedSlots != 45 && rosterCursor >= unlockedSlots) {
                        slotOfferOpen = true;
                        messageLines = wrapText("队友格不够用？开启5个队友格，共需2500金币。使你获得更大空间。是否现在开启？", GameCanvas.font, 230, '~');
                        return;
                    }
                }
            }
        } else {
            if (isKeyPressed(64)) {
                slotOfferOpen = false;
                return;
            } else if (isKeyPressed(176)) {
                // The purchase costs 2500 gold and unlocks 5 slots.
                if (gold >= 2500) {
                    unlockedSlots = (byte)(unlockedSlots + 5);
                    gold = gold-2500;
                    slotOfferOpen = false;
                    return;
                }
                showMessage("金钱不足");
                return;
            }
        }
    }

    /**
     * Maps an unordered pair of element codes 1 to 4 to an index in effectPool; any other pair
     * yields -1.
     */
    private static int getFusionEffectIndex(int a, int b) {
        int result = -1;
        if (a == 1 && b == 2) {
            result = 4;
        } else if (a == 1 && b == 3) {
            result = 6;
        } else if (a == 4 && b == 3) {
            result = 7;
        } else if (a == 2 && b == 3) {
            result = 9;
        } else if (a == 1 && b == 4) {
            result = 8;
        } else if (a == 2 && b == 4) {
            result = 5;
        } else if (b == 1 && a == 2) {
            result = 4;
        } else if (b == 1 && a == 3) {
            result = 6;
        } else if (b == 4 && a == 3) {
            result = 7;
        } else if (b == 2 && a == 3) {
            result = 9;
        } else if (b == 1 && a == 4) {
            result = 8;
        } else if (b == 2 && a == 4) {
            result = 5;
        } else if (a == 2 && b == 2) {
            result = 1;
        } else if (a == 4 && b == 4) {
            result = 3;
        } else if (a == 3 && b == 3) {
            result = 2;
        } else if (a == 1 && b == 1) {
            result = 0;
        }
        return result;
    }

    /**
     * Removes oldItem's bonuses from the player, applies newItem's, updates the equipped flags in
     * equipmentBag by id, then clamps hp and mp to the new maxima.
     */
    private static void updateUnitStats(Equipment newItem, Equipment oldItem) {
        int oldHp = GameCanvas.player.hp;
        int oldMp = GameCanvas.player.mp;
        if (oldItem != null) {
            if (oldItem.slot == 1) {
                GameCanvas.player.defense = GameCanvas.player.defense - GameCanvas.equipmentPool[oldItem.id].defense;
                GameCanvas.player.maxHp = GameCanvas.player.maxHp - GameCanvas.equipmentPool[oldItem.id].hp;
            } else if (oldItem.slot == 0) {
                GameCanvas.player.attack = GameCanvas.player.attack - GameCanvas.equipmentPool[oldItem.id].attack;
                GameCanvas.player.maxMp = GameCanvas.player.maxMp - GameCanvas.equipmentPool[oldItem.id].mp;
            }
            for (int i = 0; i < GameCanvas.equipmentBag.size; ++i) {
                Equipment item = (Equipment) GameCanvas.equipmentBag.get(i);
                if (oldItem.ownerId != item.ownerId) continue;
                item.equipped = false;
            }
        }
        if (newItem != null) {
            if (newItem.slot == 1) {
                GameCanvas.player.defense = GameCanvas.player.defense + GameCanvas.equipmentPool[newItem.id].defense;
                GameCanvas.player.maxHp = GameCanvas.player.maxHp + GameCanvas.equipmentPool[newItem.id].hp;
            } else if (newItem.slot == 0) {
                GameCanvas.player.attack = GameCanvas.player.attack + GameCanvas.equipmentPool[newItem.id].attack;
                GameCanvas.player.maxMp = GameCanvas.player.maxMp + GameCanvas.equipmentPool[newItem.id].mp;
            }
            for (int i = 0; i < GameCanvas.equipmentBag.size; ++i) {
                Equipment item = (Equipment) GameCanvas.equipmentBag.get(i);
                if (newItem.ownerId != item.ownerId) continue;
                item.equipped = true;
            }
        }
        // Only current values above the new maximum are lowered; values are never raised.
        if (oldHp > GameCanvas.player.maxHp) {
            GameCanvas.player.hp = GameCanvas.player.maxHp;
        }
        if (oldMp > GameCanvas.player.maxMp) {
            GameCanvas.player.mp = GameCanvas.player.maxMp;
        }
    }

    private void drawMainMenu(Graphics graphics) {
        int i;
        drawFramedRect(graphics, 52, 56, 136, 206, 15191170, 0);
        drawCornerFramedBox(graphics, null, 68, 101, 104, 120, 12751406, 0);
        drawCornerFramedBox(graphics, null, 70, 103, 100, 116, 12751406, 15191170);
        drawFrame(graphics, 0, getCachedImage(66), 156, 100, 0, 0, 17, 15);
        drawFrame(graphics, 0, getCachedImage(66), 67, 207, 3, 0, 17, 15);
        graphics.drawImage(getCachedImage(44), 52, 56, 0);
        for (i = 0; i < GameConstants.MENU_ITEMS.length; ++i) {
            drawButton(graphics, getCachedImage(107), 79, 110 + i * 27, 80, 25, 16116396, 12751406);
            if (GameCanvas.systemMenuIndex == i) {
                drawCornerFramedBox(graphics, null, 83, 114 + i * 27, 72, 17, 13620169, 12751406);
                // Centres the label assuming each glyph is 15 px wide on a 240-px screen, e.g. 4
                // characters start at (240-60)/2+2 = 92.
                drawSmallText(graphics, GameConstants.MENU_ITEMS[i], (240 - 15 * GameConstants.MENU_ITEMS[i].length()) / 2 + 2, 117 + i * 27, 13);
                continue;
            }
            drawSmallText(graphics, GameConstants.MENU_ITEMS[i], (240 - 15 * GameConstants.MENU_ITEMS[i].length()) / 2 + 2, 117 + i * 27, 16);
        }
        if (this.menuSaveConfirmOpen) {
            drawCornerFramedBox(graphics, null, 0, confirmY, 240, confirmHeight, 15393994, 16711552);
            drawOutlinedString(graphics, "是否保存并替换原有存档？", (240 - GameCanvas.font.stringWidth("是否保存并替换原有存档？")) / 2, confirmTextY);
        }
        if (this.isExitConfirm) {
            drawCornerFramedBox(graphics, null, 0, confirmY, 240, confirmHeight, 15393994, 16711552);
            drawOutlinedString(graphics, "是否返回主菜单?", (240 - GameCanvas.font.stringWidth("是否返回主菜单?")) / 2, confirmTextY);
        }
    }

    /**
     * Draws the region at srcX,srcY of width by height from image at x,y by clipping, then resets
     * the clip to the full 240x320 screen.
     */
    private static void drawClippedImage(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    private void updateMainMenu() {
        if (!menuSaveConfirmOpen && !isExitConfirm) {
            if (isKeyPressed(260)) {
                // systemMenuIndex wraps over systemMenuCount entries, which must match the menu variant
                // chosen below.
                if (--systemMenuIndex < 0) {
                    systemMenuIndex = systemMenuCount - 1;
                }
            } else if (isKeyPressed(2056)) {
                systemMenuIndex = (byte) ((systemMenuIndex + 1) % systemMenuCount);
            } else if (isKeyPressed(176)) {
                // Four menu layouts exist: dialogOpen or not, sound on or off. Each case index maps to
                // a different scene, so the switches must stay in step with the drawn items.
                if (GameCanvas.dialogOpen) {
                    if (soundEnabled) {
                        switch (systemMenuIndex) {
                            case 0:
                                menuSaveConfirmOpen = true;
                                return;
                            case 1:
                                startScene((byte)7, 4);
                                return;
                            case 2:
                                startScene((byte)6, 4);
                                return;
                            case 3:
                                isExitConfirm = true;
                                return;
                        }
                    } else {
                        switch (systemMenuIndex) {
                            case 0:
                                menuSaveConfirmOpen = true;
                                return;
                            case 1:
                                startScene((byte)6, 4);
                                return;
                            case 2:
                                isExitConfirm = true;
                                return;
                        }
                    }
                } else if (soundEnabled) {
                    switch (systemMenuIndex) {
                        case 0:
                            menuSaveConfirmOpen = true;
                            return;
                        case 1:
                            startScene((byte)30, 4);
                            return;
                        case 2:
                            startScene((byte)7, 4);
                            return;
                        case 3:
                            startScene((byte)6, 4);
                            return;
                        case 4:
                            isExitConfirm = true;
                            return;
                    }
                } else {
                    switch (systemMenuIndex) {
                        case 0:
                            menuSaveConfirmOpen = true;
                            return;
                        case 1:
                            startScene((byte)30, 4);
                            return;
                        case 2:
                            startScene((byte)6, 4);
                            return;
                        case 3:
                            isExitConfirm = true;
                            return;
                    }
                }
            } else if (isKeyPressed(64)) {
                startScene((byte)10, 2);
            }
        } else {
            if (isKeyPressed(64)) {
                menuSaveConfirmOpen = false;
                isExitConfirm = false;
                return;
            }
            if (isKeyPressed(176)) {
                // Leaving to the main menu clears player and session globals before switching
                // scenes.
                if (isExitConfirm) {
                    GameCanvas.player = null;
                    GameCanvas.equippedArmor = null;
                    GameCanvas.equippedWeapon = null;
                    GameCanvas.isRiding = false;
                    GameCanvas.rideChangePending = false;
                    GameCanvas.isSceneReady = false;
                    GameCanvas.avatarId = 4;
                    GameCanvas.entryAction = -1;
                    isExitConfirm = false;
                    startScene((byte)4, 7);
                    resetGameState();
                }
                // Confirming the save writes the game, then returns to scene 10.
                if (menuSaveConfirmOpen) {
                    saveGame();
                    showToast("保存成功");
                    menuSaveConfirmOpen = false;
                    startScene((byte) 10, 2);
                }
            }
        }
    }

    private void drawSplashScreen(Graphics graphics) {
        // The fade runs for 60 ticks, then moves on to scene 2.
        ++fadeTicks;
        if (fadeTicks > 60) {
            startScene((byte)2, 6);
            return;
        }
        fillScreen(graphics, 16748544);
        // Because of the second test this only fires at tick 60, the last drawn tick.
        if (fadeTicks >= 30 && fadeTicks >= 60) {
            fillScreen(graphics, 0xFFFFFF);
        }
    }

    /** One frame of game logic: the input of the current screen, then a step of the map script. */
    private void updateGame() {
        processKeys();
        if (screenState == 10 && !isSceneLoading && !paused) {
            stepScript();
        }
    }

    public final void run() {
        // The loop runs until quitRequested is set, then stops the sound and quits the game.
        while(!quitRequested) {
            try {
                updateInput();
                updateGame();
                // The frame timer starts after the update, so only the paint time is counted
                // toward the frame budget.
                frameStartTime = System.currentTimeMillis();
                if (isSceneLoading) {
                    finishScene();
                } else {
                    repaint();
                    serviceRepaints();
                    long now = System.currentTimeMillis();
                    long elapsed = now - frameStartTime;
                    // targetFps is used as the target frames per second: at 20, each frame lasts
                    // 1000/20 = 50 ms. A value of 0 would throw inside the loop and be printed on
                    // every pass.
                    if (elapsed < (long)1000 / targetFps) {
                        try {
                            Thread.sleep((long)1000 / targetFps - elapsed);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        GameCanvas.stopSound(currentSound, true);
        GameCanvas.game.quit();
    }

    // 逐条展开图片，展开完成后整体绘制
    private static void drawSlideIn(Graphics g, Image img, int x, int y) {
        // Each call grows every strip by one row until revealHeight reaches stripHeight, which is
        // the strip height. After that the whole image is drawn and transitionMode is set to -1 as a
        // done marker.
        if (revealHeight < stripHeight) {
            revealHeight++;
            for (int i = stripCount - 1; --i >= 0; ) {
                int sy = y + i * stripHeight;
                drawClippedImage(g, img, x, sy, 0, i * stripHeight, img.getWidth(), revealHeight);
            }
        } else {
            transitionMode = -1;
            g.drawImage(img, x, y, 0);
        }
    }

    /**
     * Only runs while this canvas is the current Displayable and no record prompt, message box or
     * queued card is pending. Otherwise the command is skipped and is retried on the next step.
     * Most commands run in two phases: while isCommandStarting is true they start an effect and clear
     * the flag; on later steps they poll a completion flag and call advanceScript once it is set.
     */
    private static void executeCommand(short[] args) {
        if (Display.getDisplay(game).getCurrent() != Main.canvas) {
            return;
        }
        if (slotOfferOpen || toastOpen || !messageQueue.isEmpty()) {
            return;
        }
        switch (args[0]) {
            case 5: {
                short type = args[4];
                if (isCommandStarting) {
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
                    isCommandStarting = false;
                    break;
                }
                switch (type) {
                    case 0:
                        if (dialogDone) {
                            closeDialog();
                            advanceScript();
                        }
                        break;
                    case 1:
                        if (toastDone) {
                            hideToast();
                            advanceScript();
                        }
                        break;
                    case 2:
                        if (scrollDone) {
                            hideScroll();
                            advanceScript();
                        }
                        break;
                }
                break;
            }
            case 37: {
                if (isCommandStarting) {
                    if (args[1] == 0) {
                        isOverlayOn = true;
                    } else {
                        isOverlayOn = false;
                    }
                    fadeDirection = args[2];
                    if (fadeDirection == 0) {
                        overlayAlpha = 0;
                    } else if (fadeDirection == 1) {
                        overlayAlpha = 255;
                    }
                    isCommandStarting = false;
                    break;
                } else {
                    // Waits until overlayAlpha reaches its target: at least 250 when counting up
                    // from 0, or at most 10 when counting down from 255. Any other turn value
                    // stalls here.
                    if (fadeDirection == 0) {
                        if (overlayAlpha >= 250) {
                            advanceScript();
                        }
                    } else if (fadeDirection == 1) {
                        if (overlayAlpha <= 10) {
                            advanceScript();
                        }
                    }
                }
                break;
            }
            case 11: {
                isSceneReady = false;
                advanceScript();
                openScene(args[1], args[2], args[3], args[4]);
                break;
            }
            // Opcodes 23 and 24 first save the leader position, every actor's x and baseY, and the
            // leader state, so the scene can be restored after the battle. The script is advanced
            // first, so it has already moved on when the scene starts.
            case 23: {
                advanceScript();

                savedAvatarId = avatarId;

                isStoryBattle = false;

                entryX = playerActor.x;
                entryY = playerActor.y;
                savedActorX = new int[sceneActorCount];
                savedActorY = new int[sceneActorCount];
                for (int i = 0; i < sceneActorCount; i++) {
                    savedActorX[i] = actors[i].x;
                    savedActorY[i] = actors[i].baseY;
                }
                entryAction = playerActor.getAction();

                battleLeaderMode = args[1];
                battlePlace = args[2];
                textOffset = args[3];
                // args[3] gives the length of both arrays. enemyTemplateIds reads from index 4 and levelHp
                // from index 6, so they overlap unless the length is at most 2. For example, with
                // length 2, levelB takes args[4..5] and levelC takes args[6..7].
                enemyTemplateIds = new int[args[3]];
                levelHp = new int[args[3]];
                for (int i = 0; i < enemyTemplateIds.length; i++) {
                    enemyTemplateIds[i] = args[4 + i];
                }
                for (int i = 0; i < levelHp.length; i++) {
                    levelHp[i] = args[6 + i];
                }

                // Once the intro is done, the turn is settled directly and no transition scene
                // starts.
                if (introDone) {
                    settleTurn();
                    return;
                }

                if (battlePlace == 0) {
                    playerActor.effect.setFlag(16, true);
                }
                Main.canvas.startScene((byte) 28, 7);
                break;
            }
            case 24: {
                advanceScript();

                savedAvatarId = avatarId;

                isStoryBattle = true;

                entryX = playerActor.x;
                entryY = playerActor.y;
                savedActorX = new int[sceneActorCount];
                savedActorY = new int[sceneActorCount];
                for (int i = 0; i < sceneActorCount; i++) {
                    savedActorX[i] = actors[i].x;
                    savedActorY[i] = actors[i].baseY;
                }
                entryAction = playerActor.getAction();

                battleLeaderMode = args[1];
                battlePlace = args[2];
                textOffset = args[3];
                enemyTemplateIds = new int[args[3]];
                levelHp = new int[args[3]];
                for (int i = 0; i < enemyTemplateIds.length; i++) {
                    enemyTemplateIds[i] = args[4 + i];
                }
                for (int i = 0; i < levelHp.length; i++) {
                    levelHp[i] = args[6 + i];
                }
                // Opcode 24 also carries text fields for the cutscene in args[8] to args[14],
                // which are why it sets isStoryBattle to true.
                battleSpeaker = readString(args[8]);
                battlePortrait = args[9];
                battleOpeningTalk = readString(args[10]);
                battleWinTalk = readString(args[11]);
                sceneTimer = args[12];
                battleWinLog = readString(args[13]);
                battleLossLog = readString(args[14]);

                Main.canvas.startScene((byte) 28, 7);
                break;
            }
            case 35: {
                advanceScript();

                cutsceneSprite = createObject(args[1], 0, false);
                cutsceneSprite.setAction(args[2], true);
                battleSpriteMinFrames = args[3];

                cutsceneSprite.x = 120;
                cutsceneSprite.y = 160;
                battleSpriteFrames = 0;

                cutsceneOpen = true;

                break;
            }
            case 28: {
                addPet(args[1], true);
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
                if (isCommandStarting) {
                    openSavePrompt();
                    isCommandStarting = false;
                } else {
                    if (!scriptSavePromptOpen) {
                        advanceScript();
                    }
                }
                break;
            }
            case 34: {
                advanceScript();

                Actor targetObj = findObjectById(args[2]);
                // Ids that resolve to type -1 or 4 fall back to the current leader. This same rule
                // is repeated for every object lookup below.
                if (targetObj.type == -1 || targetObj.type == 4) {
                    targetObj = playerActor;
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
                        actorBufferImage = Image.createImage(targetObj.width, targetObj.height);
                        actorBufferGraphics = actorBufferImage.getGraphics();
                        mapData = new MapData(actorBufferImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    targetObj.bufferStart = args[4];
                    mapData.mode = args[5];
                    MapData.setSpeed(args[6]);
                } else {
                    if (actorBufferImage != null) {
                        actorBufferImage = null;
                    }
                    if (mapData != null) {
                        mapData = null;
                    }
                    if (actorBufferGraphics != null) {
                        actorBufferGraphics = null;
                    }
                    targetObj.usesBuffer = false;
                }
                break;
            }
            case 17: {
                if (isCommandStarting) {
                    movingActor = findObjectById(args[1]);
                    if (movingActor.type == -1 || movingActor.type == 4) {
                        movingActor = playerActor;
                    }
                    moveTargetX = args[2];
                    moveTargetY = args[3];
                    movingActor.direction = directionToActor(moveTargetX, moveTargetY, movingActor);
                    movingActor.setAction(movingActor.direction + 4, true);
                    isActorMoving = true;
                    isCommandStarting = false;
                } else {
                    // Advances only once isActorMoving has been cleared elsewhere, which marks the
                    // move as finished.
                    if (!isActorMoving) {
                        isActorMoving = false;
                        movingActor = null;
                        advanceScript();
                    }
                }
                break;
            }
            case 10: {
                advanceScript();
                markerX = args[1];
                markerY = args[2];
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
                if (isCommandStarting) {
                    isActionPlaying = true;

                    scriptActor = findObjectById(args[1]);
                    if (scriptActor.type == -1 || scriptActor.type == 4) {
                        scriptActor = playerActor;
                    }

                    scriptActor.effect.setFlag(16, false);
                    scriptActor.effect.setAction(args[2], true);
                    isCommandStarting = false;
                } else {
                    if (scriptActor.effect.hasFlag(16)) {
                        advanceScript();
                        isActionPlaying = false;
                    }
                }
                break;
            }
            case 13: {
                scriptActor = findObjectById(args[1]);
                if (scriptActor.type == -1 || scriptActor.type == 4) {
                    scriptActor = playerActor;
                }
                // args[2] not equal to 0 sets flag 8. args[3] equal to 0 sets flag 16. The senses
                // of the two arguments are opposite.
                scriptActor.setFlag(8, args[2] == 0 ? false : true);
                scriptActor.setFlag(16, args[3] == 0 ? true : false);
                advanceScript();
                break;
            }
            case 30: {
                if (isCommandStarting) {
                    addItemStack(args[1], true, args[2]);
                    isCommandStarting = false;
                } else {
                    if (toastDone) {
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
                Hero p = (Hero) teammates.get(args[1]);
                Object s = null;
                p.skills.add(skillPool[args[2]]);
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
                if (isCommandStarting) {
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
                    isCommandStarting = false;
                } else {
                    switch (task) {
                        case 0:
                            if (wipeDone) {
                                stopWipe();
                                advanceScript();
                            }
                            break;
                        case 1:
                            if (flashDone) {
                                stopFlash();
                                advanceScript();
                            }
                            break;
                        case 2:
                            if (shakeDone) {
                                stopShake();
                                advanceScript();
                            }
                            break;
                    }
                }
                break;
            }
            case 19: {
                if (isCommandStarting) {
                    switch (args[1]) {
                        case 0:
                            if (isRiding) {
                                isRiding = false;
                                rideChangePending = true;
                            }
                            break;
                        case 1:
                            if (!isRiding) {
                                isRiding = true;
                                rideChangePending = true;
                            }
                            break;
                    }
                    isCommandStarting = false;
                } else {
                    if (!rideChangePending) {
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
                if (isCommandStarting) {
                    showHint(args[1], args[2] == 0, readString(args[3]));
                    isCommandStarting = false;
                } else {
                    if (hintDone) {
                        advanceScript();
                    }
                }
                break;
            }
            case 7: {
                if (isCommandStarting) {
                    startFade(args[1]);
                    if (args[1] == 0) {
                        showBanner(sceneNames[mapId]);
                    }
                    isCommandStarting = false;
                } else {
                    if (fadeDone) {
                        advanceScript();
                    }
                }
                break;
            }
            case 14: {
                if (isCommandStarting) {
                    Actor targetObj = findObjectById(args[1]);
                    if (targetObj.type == -1 || targetObj.type == 4) {
                        targetObj = playerActor;
                    }
                    setCameraTarget(targetObj, args[2] == 1 ? true : false);

                    isCommandStarting = false;
                    isFullRedraw = true;
                } else {
                    if (isCameraArrived) {
                        advanceScript();
                    }
                }
                break;
            }
            case 15: {
                scriptActor = findObjectById(args[1]);
                if (scriptActor.type == -1 || scriptActor.type == 4) {
                    scriptActor = playerActor;
                }
                // The action starts in the setup pass, and the next pass advances at once without
                // waiting for it to finish.
                if (isCommandStarting) {
                    isActionPlaying = true;
                    if (args[3] == 0) {
                        scriptActor.setAction(args[2], true, true);
                    } else {
                        scriptActor.setAction(args[2], true, false);
                    }
                    isCommandStarting = false;
                } else {
                    isActionPlaying = false;
                    advanceScript();
                }
                break;
            }
            case 31: {
                if (isCommandStarting) {
                    addItem(args[1], true);
                    isCommandStarting = false;
                } else {
                    if (toastDone) {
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
                    isCinematic = true;
                } else {
                    isCinematic = false;
                }
                break;
            }
            case 32: {
                if (isCommandStarting) {
                    getInstance().openShop(args[1]);
                    isCommandStarting = false;
                } else {
                    if (shopDone) {
                        advanceScript();
                    }
                }
                break;
            }
            case 16: {
                Actor t;
                if (isCommandStarting) {
                    t = findObjectById(args[1]);
                    if (t.type == -1 || t.type == 4) {
                        t = playerActor;
                    }
                    t.x = args[2];
                    t.y = args[3];
                    t.baseY = t.y;
                    isCommandStarting = false;
                } else {
                    advanceScript();
                }
                break;
            }
            case 29: {
                if (isCommandStarting) {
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
                        for (int i = 0; i < treasureList.size; i++) {
                            Bullet hero = (Bullet) treasureList.get(i);
                            if (hero.active) {
                                hero.active = false;
                            }
                        }
                        for (int i = 0; i < treasureList.size; i++) {
                            Bullet hero = (Bullet) treasureList.get(i);
                            if (avatarId == hero.kind) {
                                avatarId = hero.kind;
                                hero.active = true;
                            }
                        }
                    } else {
                        for (int i = 0; i < treasureList.size; i++) {
                            Bullet hero = (Bullet) treasureList.get(i);
                            if (hero.active) {
                                hero.active = false;
                            }
                        }
                    }

                    if (avatarId != playerActor.type) {
                        Actor.refreshLeader();
                    }

                    isCommandStarting = false;
                } else {
                    advanceScript();
                }
                break;
            }
            case 27: {
                // With all party slots full, the first pass shows the unlock prompt and stays on
                // this command. After the record flag is set elsewhere, the next pass clears the
                // prompt and skips adding the partner.
                if (teammates.size == unlockedSlots) {
                    if (!slotOfferDeclined) {
                        slotOfferOpen = true;
                        // 230 is the wrap width passed to wrapText, and '~' is passed as its
                        // marker character.
                        messageLines = wrapText("队友格已满，无法接纳新队友。开启5个队友格，共需2500金币。是否开启？", font, 230, '~');
                        break;
                    }
                    slotOfferDeclined = false;
                    slotOfferOpen = false;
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
     * Parses the script table from sceneData starting at offset and returns the offset just past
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
            scriptCount = readByte(sceneData, offset);
            offset++;
            mapScripts = new short[scriptCount][][];
            scriptTriggers = new short[scriptCount];
            for (int i = 0; i < mapScripts.length; i++) {
                scriptTriggers[i] = readShort(sceneData, offset);
                offset += 2;
                eventCount = readShort(sceneData, offset);
                offset += 2;
                mapScripts[i] = new short[eventCount][];
                for (int j = 0; j < eventCount; j++) {
                    byte opcode = readByte(sceneData, offset);
                    offset += 1;
                    // The stored byte is the argument count, and one slot is added for the opcode,
                    // so a command with 3 arguments becomes a 4-element array whose element 0 is
                    // the opcode.
                    int length = readByte(sceneData, offset) + 1;
                    offset += 1;
                    mapScripts[i][j] = new short[length];
                    // Element 0 always holds the opcode because dispatchOp and executeCommand
                    // switch on args[0], and their arguments start at index 1.
                    mapScripts[i][j][0] = opcode;
                    for (int k = 1; k < length; k++) {
                        mapScripts[i][j][k] = readShort(sceneData, offset);
                        offset += 2;
                    }
                }
            }
        }
        return offset;
    }

    /**
     * Starts script number index at its first command. isCommandStarting is set so the first pass of a
     * two-phase command does its setup. questId is stored for opcode 4, which looks up that object
     * and runs its command.
     */
    public static void startScript(int index, int questId) {
        isScriptRunning = true;
        scriptIndex = index;
        commandIndex = 0;
        isCommandStarting = true;
        scriptOwnerId = questId;
    }

    /**
     * Sets both indexes to -1, so stepScript must not run before startScript. isScriptRunning being
     * false is what keeps it from doing so.
     */
    static void resetScript() {
        isScriptRunning = false;
        commandIndex = -1;
        scriptIndex = -1;
        isCommandStarting = false;
        scriptOwnerId = -1;
    }

    /**
     * Runs the current command of the active script, once per call. Commands that wait on a
     * condition leave commandIndex unchanged, so they are run again on the next call until the
     * condition holds.
     */
    public static void stepScript() {
        if (!isScriptRunning) {
            return;
        }
        // scriptIndex picks the script and commandIndex the command inside it. startScript sets both,
        // and advanceScript moves commandIndex forward.
        dispatchOp(mapScripts[scriptIndex][commandIndex]);
    }

    // 0~4 与 -1 为流程控制指令，其余交给 executeCommand
    private static void dispatchOp(short[] args) {
        switch (args[0]) {
            case 0: {
                short var = args[1];
                short mode = args[2];
                // args[3] selects the operand source: 0 uses the literal args[4], and 1 uses
                // scriptVars[args[5]]. Any other value leaves the variable unchanged but still
                // advances.
                switch (args[3]) {
                    case 0:
                        scriptVars[var] = applyArithmetic(scriptVars[var], mode, args[4]);
                        break;
                    case 1:
                        scriptVars[var] = applyArithmetic(scriptVars[var], mode, scriptVars[args[5]]);
                        break;
                }
                advanceScript();
                break;
            }
            case 1: {
                boolean cond = false;
                short var = args[1];
                short mode = args[2];
                switch (args[3]) {
                    case 0:
                        cond = compareValues(scriptVars[var], mode, args[4]);
                        break;
                    case 1:
                        cond = compareValues(scriptVars[var], mode, scriptVars[args[5]]);
                        break;
                }
                if (!cond) {
                    // When the condition fails, the jump target is taken from the last argument,
                    // whatever the argument count is.
                    commandIndex = args[args.length - 1];
                }
                advanceScript();
                break;
            }
            case 2: {
                commandIndex = args[1];
                advanceScript();
                break;
            }
            case 3: {
                advanceScript();
                break;
            }
            case 4: {
                // Opcode 4 hands control to the object named by scriptOwnerId and does not
                // advance. That object's command is expected to move the script on; otherwise this
                // command repeats on every step.
                Actor t = findObjectById(scriptOwnerId);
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
     * commands therefore runs to completion in one step, recursing once per command. isCommandStarting
     * is set first so the next command starts in its setup phase.
     */
    private static void advanceScript() {
        isCommandStarting = true;
        commandIndex++;
        // The last entry of each script is never dispatched; reaching it ends the script. For
        // example, in a script of 5 commands, indexes 0 to 3 run, and moving to index 4 calls
        // resetScript.
        if (commandIndex < mapScripts[scriptIndex].length - 1) {
            dispatchOp(mapScripts[scriptIndex][commandIndex]);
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
     * When the canvas is hidden, the pause screen is shown and the input reset only once, and the
     * current sound is stopped.
     */
    public final void hideNotify() {
        isCanvasHidden = true;
        if (!paused) {
            paused = true;
            resetInput();
        }
        stopSound(currentSound, false);
    }

    public final void showNotify() {
        isCanvasHidden = false;
    }

    /**
     * flags bits: 1 shows the loading screen with tips and runs progress on a thread; 2 reapplies
     * the previous colour index; 4 loads the next stage; 8 stops sound now; 16 restarts the
     * current sound when the scene ends.
     */
    public final void startScene(byte next, int flags) {
        resetInput();
        this.sceneFlags = flags;
        if ((flags & 8) != 0) {
            stopCurrentSound();
        }
        fadeTicks = 0;
        nextScreenState = next;
        // The outgoing screenState is kept so that flag 2 can reapply it in finishScene.
        prevScreenState = screenState;
        hasLoadingScreen = (flags & 1) != 0;
        startSceneLoading();
    }

    private void startSceneLoading() {
        isSceneApplied = false;
        isSceneLoading = true;
        loadingProgress = 0;
        progressStep = 1;
        if (hasLoadingScreen) {
            // The wrapped tip text is discarded here. Calling wrapText is probably for its side
            // effects, which this code does not show.
            wrapText(GameConstants.tipTexts[randomInRange(0, 0, GameConstants.tipTexts.length)], font, 230, '^');
            getCachedImage(68);
            getCachedImage(69);
            getCachedImage(70);
            getCachedImage(71);
            // 在子线程中推进加载进度并重绘
            new Thread() {
                public void run() {
                    // The loop ends only when loadingProgress is exactly 140, so every path clamps
                    // to 140 rather than letting the value overshoot. Until finishScene sets
                    // isSceneApplied, progress moves 1 per 30 ms frame. Once it is set, the step
                    // grows to 10 per frame.
                    while (loadingProgress != 140) {
                        loadingProgress += progressStep;
                        if (isSceneApplied) {
                            if (hasLoadingScreen) {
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

    private static void releaseLoadingImages() {
        clearCachedImage(68);
        clearCachedImage(69);
        clearCachedImage(70);
        clearCachedImage(71);
    }

    /**
     * The first call applies the optional colour and stage changes only once, guarded by
     * isSceneApplied. Without fast mode, the scene completes in that same call. With fast mode, it
     * waits until the loading thread reaches 140.
     */
    private void finishScene() {
        if (!isSceneApplied) {
            if ((sceneFlags & 2) != 0) {
                leaveScreenState(prevScreenState);
            }
            if ((sceneFlags & 4) != 0) {
                enterScreenState(nextScreenState);
            }
            if (!hasLoadingScreen) {
                loadingProgress = 138;
            }
            isSceneApplied = true;
        }
        if (isSceneApplied && loadingProgress >= 140 || !hasLoadingScreen) {
            isSceneLoading = false;
            resetInput();
            screenState = nextScreenState;
            loadingProgress = 140;
            resetFade();
            // Releases the four loading-screen images that startSceneLoading cached.
            releaseLoadingImages();
            if ((sceneFlags & 16) != 0) {
                playSound(currentSound, currentLoops);
            }
        }
    }

    /**
     * Draws only when hasLoadingScreen is set. The purple bar's width is loadingProgress itself, so values
     * past 140 spill beyond the 140-pixel black track.
     */
    private void drawLoadingBar(Graphics g) {
        if (!hasLoadingScreen) return;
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
    private static void showText(String text, boolean onBlack, boolean autoClear, Image img) {
        // The block is wrapped at 240 pixels and breaks lines on '^'. helpTextHeight holds its total
        // height in pixels, so five lines give 5 * lineHeight.
        helpTextLines = wrapText(text, font, 240, '^');
        helpTextHeight = helpTextLines.length * lineHeight;
        // Both branches start the block at y = 320, just below the bottom edge, so it scrolls up
        // into view.
        if (nextScreenState == 6 || nextScreenState == 5) {
            helpTextY = 320;
        } else {
            helpTextY = 320;
        }
        helpTextHoldTicks = 0;
        isHelpTextOnBlack = onBlack;
        helpTextImage = img;
        isHelpTextAutoClear = autoClear;
    }

    /** Advances the scrolling text; in screen states 5 and 6 the held keys move it, otherwise it scrolls by itself. */
    private static void updateTextScroll() {
        // In screen states 5 and 6 the player drives the scroll. One held key moves the text down
        // by 8 per frame, but only while helpTextY is below 40. The other moves it up by 8. With
        // no key held it drifts up by 4.
        if (screenState == 6 || screenState == 5) {
            if (isKeyHeld(260)) {
                if (helpTextY < 40) helpTextY += 8;
            } else if (isKeyHeld(2056)) {
                helpTextY -= 8;
                // Once the bottom of the block has passed above the top edge, the text wraps back
                // to start at y = 320 and the frame ends.
                if (helpTextY + helpTextHeight + 320 < 320) { helpTextY = 320; return; }
            } else {
                // The total is taken before the decrement, so the wrap test sees last frame's
                // position.
                int total = helpTextY + helpTextHeight + 320;
                helpTextY -= 4;
                if (total < 320) { helpTextY = 320; return; }
            }
        } else {
            // When auto-scrolling, the block moves up 2 pixels per frame until its bottom edge
            // (helpTextY + helpTextHeight) rises above 320. After that the +2 cancels the step and the
            // text holds still.
            int total = helpTextY + helpTextHeight;
            helpTextY -= 2;
            if (total < 320) {
                helpTextY += 2;
                // While held at the end, helpTextHoldTicks counts frames. With isHelpTextAutoClear set, the text
                // is cleared once helpTextHoldTicks has already passed 40, that is, on the 42nd held frame.
                if (isHelpTextAutoClear && helpTextHoldTicks++ > 40) {
                    clearText();
                }
            }
        }
    }

    /**
     * After this, helpTextLines is null and drawText would fail, so callers must stop drawing the
     * text once it is cleared.
     */
    private static void clearText() {
        helpTextLines = null;
        releaseImage(helpTextImage);
        helpTextImage = null;
    }

    private static void drawText(Graphics g) {
        // An opaque black full-screen fill is drawn first only for blocks opened with onBlack set,
        // and their lines are then drawn in white. Otherwise black text is laid over whatever is
        // already on screen.
        if (isHelpTextOnBlack) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
        }
        if (helpTextImage != null) {
            // Anchor 3 is HCENTER|VCENTER, so the image is centred on the 240x320 screen. Anchor
            // 17 below is HCENTER|TOP, so each line is centred horizontally at x = 120.
            g.drawImage(helpTextImage, 120, 160, 3);
        }
        for (int i = 0; i < helpTextLines.length; i++) {
            g.setColor(isHelpTextOnBlack ? 0xFFFFFF : 0x000000);
            g.drawString(helpTextLines[i], 120, i * lineHeight + helpTextY, 17);
        }
    }

    /** Opens the text dialog with the given title, markup body, and right-side portrait index. */
    public static void openDialog(String title, String markupText, int portraitIndex) {
        // portraitIndex 0 means no portrait. Index n loads portraitImageIds[n - 1], and closeDialog
        // frees the same key, so the two must stay paired.
        if (portraitIndex != 0) portraitImage = getCachedImage(portraitImageIds[portraitIndex - 1]);
        // While a dialog is open, an action of 4 or more on playerActor is lowered by 4.
        if (playerActor != null && playerActor.getAction() >= 4) {
            playerActor.setAction(playerActor.getAction() - 4, true);
        }
        dialogAnimPos = 0;
        // Picks the open animation: 0 is a wipe from the left, 1 is a rise from the bottom.
        dialogAnimType = randomInRange(0, 1, 2);
        dialogAnimDone = false;
        // These values prime drawTransition's mode 1. revealHeight grows by 1, 2, 3, and so on
        // until it reaches stripHeight = 6. It draws stripCount horizontal strips, where stripCount is
        // one fifth of the portrait height.
        if (portraitImage != null) {
            transitionMode = 1;
            stripHeight = 6;
            stripCount = portraitImage.getHeight() / 5;
            revealHeight = 0;
            revealWidth = 0;
            stripWidth = 0;
            revealHeightStep = 1;
        }
        talkOpen = true;
        dialogDone = false;
        dialogTitle = title;
        dialogPortrait = portraitIndex;
        // The title panel's width scales with the title's character count. dialogTitleX then
        // centres the title text inside that panel. For example, a 100-pixel panel and a 60-pixel
        // string give x = 5 + 20 = 25.
        dialogWidth = 20 + charWidth * title.length() + 0;
        dialogTitleX = 5 + (dialogWidth - font.stringWidth(title)) / 2;
        markupParts = new String[4];
        chunkChars = new char[2][];
        chunkStart = 0;
        chunkEnd = 0;
        isLastChunk = false;
        // splitMarkup must fill markupParts[2]. The code below calls equals on it without a null
        // check.
        splitMarkup(markupText);
        loadNextChunk();
        // markupParts[2] is read as 8-character entries. Characters 2–7 of each entry are parsed as
        // a hex RGB colour. For example, a 16-character string yields two colours.
        if (!markupParts[2].equals("")) {
            colorTable = new int[markupParts[2].length() / 8];
            for (int i = 0; i < colorTable.length; i++) {
                colorTable[i] = Integer.parseInt(markupParts[2].substring(2 + i * 8, (i + 1) * 8), 16);
            }
        }
        resetInput();
    }

    /**
     * Undoes openDialog: frees the cached portrait by the same index and drops the chunk buffers.
     * After this, drawDialog returns at once.
     */
    private static void closeDialog() {
        talkOpen = false;
        dialogDone = true;
        dialogTitle = null;
        portraitImage = null;
        if (dialogPortrait != 0) clearCachedImage(portraitImageIds[dialogPortrait - 1]);
        markupParts = null;
        chunkChars = null;
        chunkColorDigits = null;
    }

    public static final void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int color) {
        // Empty or negative sizes draw nothing. Alpha 0xFF uses a plain fillRect, alpha 0 draws
        // nothing, and any other alpha is blended through an RGB image with alpha (the emulator's
        // drawRGB copies pixels without blending).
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
            g.drawImage(Image.createRGBImage(buf, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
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
        if (!talkOpen) return;
        if (!animate) {
            // Static dialog: portrait + bordered panel + title + wrapped chunk lines revealing by charDelay.
            if (dialogPortrait != 0) {
                drawSlideIn(g, portraitImage, 240 - portraitImage.getWidth(), dialogTop - portraitImage.getHeight() + 5);
            }
            drawBorderedBox(g, null, 0, dialogTop, 240, dialogBoxHeight, 0xDFDAC4, 0xFEFF80);
            // A dialog whose title is exactly this literal is drawn without the name panel.
            if (!dialogTitle.equals("\u63d0\u793a")) { // 提示
                drawPanel(g, getCachedImage(103), 5, dialogTitleY, dialogWidth, dialogTitleHeight, 0xA39F87, 0xFEFF80);
                drawOutlinedString(g, dialogTitle, dialogTitleX, dialogTextY + 2);
            }
            // Only the first chunkPos characters are drawn. Character i lands in column i %
            // charsPerLine and row i / charsPerLine. A '&' in the first chunk takes its glyph
            // from the second chunk and its colour from colorTable, indexed by the single digit at
            // position i of chunkColorDigits.
            for (int i = 0; i < chunkPos; i++) {
                if (chunkChars[0][i] == '&') {
                    drawColoredChar(g, chunkChars[1][i], 10 + i % charsPerLine * charWidth,
                            dialogListY + i / charsPerLine * lineHeight + 2, colorTable[Integer.parseInt(chunkColorDigits.substring(i, i + 1))]);
                } else {
                    drawColoredChar(g, chunkChars[0][i], 10 + i % charsPerLine * charWidth,
                            dialogListY + i / charsPerLine * lineHeight + 2, 0x000000);
                }
            }
            // The post-increment means one more character is revealed every charDelay + 2 frames,
            // stopping at the end of the chunk.
            if (charDelayCounter++ > charDelay && chunkPos < chunkChars[0].length) {
                chunkPos++;
                charDelayCounter = 0;
            }
            return;
        }
        // Open animation: dialogAnimType 0 grows the translucent backdrop from the left, 1 from the bottom.
        if (dialogAnimType == 0) {
            fillTranslucentRect(g, 0, dialogTop, dialogAnimPos, dialogBoxHeight, 0x500C5AFA);
            if (dialogAnimPos < 240) dialogAnimPos += 40;
            else if (dialogAnimPos >= 240) dialogAnimDone = true;
        } else if (dialogAnimType == 1) {
            fillTranslucentRect(g, 0, 320 - dialogAnimPos, 240, dialogAnimPos, 0x500C5AFA);
            if (dialogAnimPos < dialogBoxHeight) dialogAnimPos += 10;
            else if (dialogAnimPos >= dialogBoxHeight) dialogAnimDone = true;
        }
        if (dialogAnimDone) {
            if (dialogPortrait != 0) {
                drawSlideIn(g, portraitImage, 240 - portraitImage.getWidth(), dialogTop - portraitImage.getHeight() + 5);
            }
            drawOutlinedString(g, dialogTitle, dialogTitleX, dialogTextY);
            for (int i = 0; i < chunkPos; i++) {
                if (chunkChars[0][i] == '&') {
                    drawColoredChar(g, chunkChars[1][i], 10 + i % charsPerLine * charWidth,
                            dialogListY + i / charsPerLine * lineHeight + 2, colorTable[Integer.parseInt(chunkColorDigits.substring(i, i + 1))]);
                } else {
                    drawColoredChar(g, chunkChars[0][i], 10 + i % charsPerLine * charWidth,
                            dialogListY + i / charsPerLine * lineHeight + 2, 0xFFFFFF);
                }
            }
            if (charDelayCounter++ > charDelay && chunkPos < chunkChars[0].length) {
                chunkPos++;
                charDelayCounter = 0;
            }
        }
    }

    private void renderFrame(Graphics g) {
        renderScene(g);
    }

    /**
     * transitionMode selects the transition mode, and -1 means it has finished and the scene is drawn
     * whole. Each mode grows its clip by an accelerating step (revealHeightStep++ or revealWidthStep++).
     * Starting from a step of 1, the size after k frames is k(k+1)/2. When the limit is reached
     * the mode switches to -1 without drawing that frame.
     */
    private void drawTransition(Graphics g) {
        g.setClip(0, 0, 240, 320);
        int i;
        switch (transitionMode) {
            case -1:
                renderScene(g);
                return;
            case 0:
                if (revealWidth < stripWidth) {
                    revealWidth += revealWidthStep++;
                    // The for-update resets the full clip after each strip, so the next setClip is
                    // not intersected with the previous one.
                    for (i = stripCount; --i >= 0; g.setClip(0, 0, 240, 320)) {
                        g.setClip(i * stripWidth, 0, revealWidth, 320);
                        renderFrame(g);
                    }
                    return;
                }
                transitionMode = -1;
                return;
            case 1:
                // Mode 1 only reveals while no dialog is open. With a dialog open it renders in
                // full each frame without advancing.
                if (!talkOpen) {
                    if (revealHeight < stripHeight) {
                        revealHeight += revealHeightStep++;
                        for (i = stripCount; --i >= 0; g.setClip(0, 0, 240, 320)) {
                            g.setClip(0, i * stripHeight, 240, revealHeight);
                            renderFrame(g);
                        }
                        return;
                    }
                    transitionMode = -1;
                    return;
                }
                renderFrame(g);
                return;
            case 2:
                if (revealHeight < stripHeight) {
                    revealHeight += revealHeightStep++;
                    revealWidth += revealWidthStep++;
                    for (i = stripCount; --i >= 0; ) {
                        for (int j = stripCount; --j >= 0; g.setClip(0, 0, 240, 320)) {
                            g.setClip(j * stripWidth, i * stripHeight, revealWidth, revealHeight);
                            renderFrame(g);
                        }
                    }
                    return;
                }
                transitionMode = -1;
                return;
            case 3:
                if (revealHeight < stripHeight) {
                    revealHeight += revealHeightStep++;
                    revealWidth += revealWidthStep++;
                    // The clip is centred on (120, 160), with revealWidth and revealHeight as
                    // half-width and half-height.
                    g.setClip(120 - revealWidth, 160 - revealHeight, revealWidth << 1, revealHeight << 1);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                transitionMode = -1;
                return;
            case 4:
                if (revealHeight < stripHeight) {
                    revealHeight += revealHeightStep++;
                    revealWidth += revealWidthStep++;
                    g.setClip(0, 0, 240, revealHeight);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(0, 320 - revealHeight, 240, revealHeight);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    // Shift binds looser than minus, so the height is (160 - revealHeight) * 2, the
                    // band between the top and bottom strips.
                    g.setClip(0, revealHeight, revealWidth, 160 - revealHeight << 1);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(240 - revealWidth, revealHeight, revealWidth, 160 - revealHeight << 1);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                transitionMode = -1;
                return;
            case 5:
                if (revealWidth < stripWidth) {
                    revealWidth += revealWidthStep++;
                    g.setClip(0, 0, revealWidth, 320);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                transitionMode = -1;
                return;
            case 6:
                if (revealWidth < stripWidth) {
                    revealWidth += revealWidthStep++;
                    g.setClip(240 - revealWidth, 0, revealWidth, 320);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                transitionMode = -1;
                return;
            case 7:
                if (revealHeight < stripHeight) {
                    revealHeight += revealHeightStep++;
                    g.setClip(0, 0, 240, revealHeight);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                transitionMode = -1;
                return;
            case 8:
                if (revealHeight < stripHeight) {
                    revealHeight += revealHeightStep++;
                    g.setClip(0, 320 - revealHeight, 240, revealHeight);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                transitionMode = -1;
                return;
            case 9:
                if (revealHeight < stripHeight) {
                    revealHeight += revealHeightStep++;
                    g.setClip(0, 0, 240, revealHeight);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(0, 320 - revealHeight, 240, revealHeight);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                transitionMode = -1;
                return;
            case 10:
                if (revealHeight < stripHeight) {
                    revealHeight += revealHeightStep++;
                    // The clip grows up and down from y = stripHeight, with total height 2 *
                    // revealHeight.
                    g.setClip(0, stripHeight - revealHeight, 240, revealHeight << 1);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                transitionMode = -1;
                return;
            case 11:
                if (revealWidth < stripWidth) {
                    revealWidth += revealWidthStep++;
                    g.setClip(0, 0, revealWidth, 320);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(240 - revealWidth, 0, revealWidth, 320);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                transitionMode = -1;
                return;
            case 12:
                if (revealWidth < stripWidth) {
                    revealWidth += revealWidthStep++;
                    g.setClip(stripWidth - revealWidth, 0, revealWidth << 1, 320);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                transitionMode = -1;
                return;
            case 13:
                if (revealHeight < stripHeight) {
                    revealHeight += revealHeightStep++;
                    revealWidth += revealWidthStep++;
                    g.setClip(0, stripHeight - revealHeight, 240, revealHeight << 1);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(stripWidth - revealWidth, 0, revealWidth << 1, stripHeight - revealHeight);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(stripWidth - revealWidth, stripHeight + revealHeight, revealWidth << 1, stripHeight - revealHeight);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                transitionMode = -1;
                return;
            case 14:
                if (revealWidth < stripWidth) {
                    // This mode stops on revealWidth alone, while revealHeight also grows each frame
                    // and sizes the four corner clips.
                    revealHeight += revealHeightStep++;
                    revealWidth += revealWidthStep++;
                    int clipW = revealWidth;
                    int clipH = revealHeight;
                    g.setClip(0, 0, clipW, clipH);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(0, 320 - revealHeight, clipW, clipH);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(240 - revealWidth, 0, clipW, clipH);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 240);
                    g.setClip(240 - revealWidth, 320 - revealHeight, clipW, clipH);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                transitionMode = -1;
                return;
            case 15:
                if (revealHeight < stripHeight) {
                    revealHeight += revealHeightStep++;
                    revealWidth += revealWidthStep++;
                    g.setClip(0, 320 - revealHeight, revealWidth, revealHeight);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                transitionMode = -1;
                return;
            case 16:
                if (revealHeight < stripHeight) {
                    revealHeight += revealHeightStep++;
                    revealWidth += revealWidthStep++;
                    g.setClip(stripWidth - revealWidth, stripHeight - revealHeight, revealWidth, revealHeight);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                transitionMode = -1;
                return;
            case 17:
                if (revealHeight < stripHeight) {
                    revealHeight += revealHeightStep++;
                    revealWidth += revealWidthStep++;
                    g.setClip(0, 0, revealWidth, revealHeight);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                transitionMode = -1;
                return;
            case 18:
                if (revealHeight < stripHeight) {
                    revealHeight += revealHeightStep++;
                    revealWidth += revealWidthStep++;
                    g.setClip(240 - revealWidth, 0, revealWidth, revealHeight);
                    renderFrame(g);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                transitionMode = -1;
                return;
            case 19:
                if (revealWidth < stripWidth) {
                    revealWidth += revealWidthStep++;
                    // The strips are stripHeight tall and alternate in direction: even ones grow
                    // from the left, odd ones from the right.
                    for (i = buttonLastPressed; --i >= 0; g.setClip(0, 0, 240, 320)) {
                        if ((i & 1) == 0) g.setClip(0, i * stripHeight, revealWidth, stripHeight);
                        else g.setClip(240 - revealWidth, i * stripHeight, revealWidth, stripHeight);
                        renderFrame(g);
                    }
                    return;
                }
                transitionMode = -1;
                return;
            case 20:
                if (revealHeight < stripHeight) {
                    revealHeight += revealHeightStep++;
                    for (i = buttonDelay; --i >= 0; g.setClip(0, 0, 240, 320)) {
                        // The columns are stripWidth wide. Even columns grow downward from the
                        // top and odd ones grow upward from y = stripHeight.
                        if ((i & 1) == 0) g.setClip(i * stripWidth, 0, stripWidth, revealHeight);
                        else g.setClip(i * stripWidth, stripHeight - revealHeight, stripWidth, revealHeight);
                        renderFrame(g);
                    }
                    return;
                }
                transitionMode = -1;
        }
    }
  //* Variable Declarations End *//

  /**
   * 处理分片数据。
   */
  private static void pollDialogInput()
  {
    if ( isKeyPressed( 144 ) )
    {
      // A confirm press turns off the typing delay. A value of -1 appears to mean the delay is
      // disabled.
      if ( transitionMode != -1 )
      {
        transitionMode = -1;
      }

      // The first press shows the whole current chunk at once. Only a press after the chunk is
      // fully shown moves on to the next chunk or ends the dialog.
      if ( chunkPos < chunkChars[0].length )
      {
        chunkPos = chunkChars[0].length;
      }
      else
      {
        if ( isLastChunk )
        {
          dialogDone = true;

          // Scene 28 also clears battleSpeaker. When isScriptRunning is off, closeDialog is called a
          // second time.
          if ( screenState == 28 )
          {
            closeDialog();
            battleSpeaker = null;
          }

          if ( !isScriptRunning )
          {
            closeDialog();
          }
        }
        else
        {
          loadNextChunk();
        }
      }

      resetInput();
    }
  }

  /**
   * 把字符串分成块。
   * <p />
   * 两个'@'之间的内容为着色部分，其开头可带以'0'起始的颜色值。
   */
  private static void splitMarkup( String s )
  {
    // Splits marked-up text into four parallel strings stored in markupParts: [0] the plain text,
    // where '&' replaces each coloured character; [1] a style string with one character per plain
    // character ('我' for uncoloured text, otherwise the original character); [2] the colours, 8
    // characters per marked segment; [3] the segment index of each coloured character.
    StringBuffer chunk = new StringBuffer( s );
    StringBuffer pieceBuffer = new StringBuffer();
    StringBuffer styleBuffer = new StringBuffer();
    StringBuffer colorsBuffer = new StringBuffer();
    StringBuffer lengthBuffer = new StringBuffer();
    int chunkPosition = 0;
    boolean active = false;
    boolean hasColor = false;

    for ( int i = 0; i < chunk.length(); i++ )
    {
      char c = chunk.charAt( i );

      if ( !active )
      {
        if ( c == '@' )
        {
          active = true;

          continue;
        }

      }
      else
      {
        if ( c == '@' )
        {
          active = false;
          hasColor = false;
          // The segment index advances only when a segment closes, so every character inside a
          // segment shares one index.
          chunkPosition++;

          continue;
        }
      }

      if ( !active )
      {
        pieceBuffer.append( c );
        lengthBuffer.append( c );
        // Padding keeps markupParts[1] the same length as markupParts[0], so loadNextChunk can cut
        // both strings with the same bounds.
        styleBuffer.append( '我' );
      }
      else
      {
        if ( c == '0' )
        {
          hasColor = true;
        }

        if ( hasColor )
        {
          // Colour characters are collected only while the colour buffer holds fewer than 8
          // characters per closed segment. After 8 characters the rest of the segment counts as
          // coloured text. A colour such as "0x00ff00" fills exactly one 8-character slot.
          if ( colorsBuffer.length() / 8 == chunkPosition )
          {
            colorsBuffer.append( c );
          }
          else
          {
            lengthBuffer.append( chunkPosition );

            pieceBuffer.append( '&' );

            styleBuffer.append( c );
          }
        }
        else
        {
          // A segment that does not start with '0' gets the default "0xff0000". This keeps the
          // colour buffer at 8 characters per segment, so the colorsBuffer.length() / 8 test still
          // matches the segment index.
          colorsBuffer.append( "0xff0000" );
          lengthBuffer.append( chunkPosition );

          pieceBuffer.append( '&' );

          styleBuffer.append( c );

          hasColor = true;
        }
      }
    }

    markupParts[0] = pieceBuffer.toString();
    markupParts[1] = styleBuffer.toString();
    markupParts[2] = colorsBuffer.toString();
    markupParts[3] = lengthBuffer.toString();
  }

  /**
   * 载入下一段数据。
   */
  private static void loadNextChunk()
  {
    chunkPos = 0;
    // This array only sets the step size of chunkSize * 2 characters. It is replaced below by the
    // substring's own characters.
    chunkChars[0] = new char[charsPerLine * 2];
    chunkStart = chunkEnd;
    chunkEnd += chunkChars[0].length;

    // The last chunk is cut at the end of the text and marks the dialog as ready. The next confirm
    // press then finishes the dialog instead of loading another chunk.
    if ( chunkEnd >= markupParts[0].length() )
    {
      chunkEnd = markupParts[0].length();
      isLastChunk = true;
    }

    chunkChars[0] = markupParts[0].substring( chunkStart, chunkEnd ).toCharArray();
    chunkChars[1] = markupParts[1].substring( chunkStart, chunkEnd ).toCharArray();

    // markupParts[3] can be shorter than markupParts[0], because uncoloured characters add nothing
    // to it. These bounds therefore rely on the two strings having matching lengths.
    chunkColorDigits = markupParts[3].substring( chunkStart, chunkEnd );
  }

  /**
   * 画一个彩色字。
   *
   * <p />
   */
  private static void drawColoredChar( Graphics g, char ch, int x, int y, int color )
  {
    g.setColor( color );
    g.drawChar( ch, x, y, Graphics.LEFT | Graphics.TOP );
  }

  /**
   * 考虑了背景的字符串绘制。
   *
   * <p />
   */
  public static void drawOutlinedString( Graphics g, String str, int x, int y )
  {

    // A white copy is drawn one pixel off in each of four directions, then the black text is drawn
    // on top. This gives a 1-pixel halo that keeps the text readable on any background.
    g.setColor( 0xFFFFFF );
    g.drawString( str, x - 1, y, Graphics.LEFT | Graphics.TOP );
    g.drawString( str, x + 1, y, Graphics.LEFT | Graphics.TOP );
    g.drawString( str, x, y - 1, Graphics.LEFT | Graphics.TOP );
    g.drawString( str, x, y + 1, Graphics.LEFT | Graphics.TOP );

    g.setColor( 0x000000 );
    g.drawString( str, x, y, Graphics.LEFT | Graphics.TOP );
  }

  /**
   * 画一个有旋转功能的图片。
   *
   * <p />
   * @param degree 角度（通过{@link javax.microedition.lcdui.game.Sprite#getTransform} 获得）
   */
  public static void drawRotatedImage( Graphics g, Image srcIm, int x, int y, int degree )
  {
    // Sprite transform codes are mapped to DirectGraphics values. Codes 1 and 2 become the flip
    // constants 16384 and 8192, and codes 3, 5 and 6 become rotation angles. Any other value,
    // including 0, is passed through unchanged.
    switch ( degree )
    {
      case 1:
        degree = 16384;
        break;
      case 2:
        degree = 8192;
        break;
      case 3:
        degree = 180;
        break;
      case 5:
        degree = 270;
        break;
      case 6:
        degree = 90;
        break;
      default:
        break;
    }

    DirectUtils.getDirectGraphics( g )
      .drawImage( srcIm, x, y, Graphics.LEFT | Graphics.TOP, degree );
  }

  /**字幕
   * 绘制消息。
   */
  private static void drawCaption( Graphics g )
  {
    drawOutlinedString( g, captionText, captionX, msgBoxTextY );
  }

  /**
   * 显示消息。
   *
   * @param message 消息
   */
  private static void showWrappedMessage( String message )
  {
    isMsgBoxOpen = true;
    msgLines = wrapText( message, font, 230, '~' );

    resetInput();
  }

  /**
   * 隐藏消息。
   */
  private static void hideWrappedMessage()
  {
    isMsgBoxOpen = false;

    msgLines = null;
    // Every wrapped message that is hidden removes the head of messageQueue. Showing and hiding
    // must stay paired one-to-one with the stack's entries.
    messageQueue.removeAt( 0 );
  }

  /**
   * 绘制消息。
   */
  private static void drawWrappedMessage( Graphics g )
  {
    // 背景框
    int height = lineHeight * ( msgLines.length + 1 ) + 10;
    // The box is centred vertically on a 320-pixel-tall screen. The extra line in the height
    // leaves room for the prompt drawn after the text.
    int dy = 160 - height / 2;

    drawCornerFramedBox( g, null, 0, dy,
                         240, height,
                         15393994, 16711552 );

    // 文字
    for ( int row = 0; row < msgLines.length; row++ )
    {
      // Subtraction binds tighter than >>, so this equals (240 - width) / 2, which centres the
      // line on a 240-pixel-wide screen.
      int x = 240 - font.stringWidth( msgLines[row] ) >> 1;
      drawOutlinedString( g, msgLines[row], x, dy + 5 + row * lineHeight );
    }

    // 提示
    String button = "按确认键继续";
    int x = 240 - font.stringWidth( button ) >> 1;
    drawOutlinedString( g, button, x, dy + 5 + msgLines.length * lineHeight );
  }

  /**
   * 关闭消息。
   */
  private static void dismissWrappedMessage()
  {
    if ( isKeyPressed( 144 ) )
    {
      hideWrappedMessage();
      resetInput();
    }
  }

  /**
   * 显示锁定消息。
   *
   * @param message 消息
   */
  public static void showToast( String message )
  {
    toastOpen = true;

    toastText = message;
    toastDone = false;
    toastTicks = 0;
    // toastX here holds the centred x position of the toast text, not a time value. toastTicks
    // serves as the frame counter.
    toastX = ( 240 - font.stringWidth( message ) ) / 2;

    resetInput();
  }

  /**
   * 隐藏锁定消息。
   */
  private static void hideToast()
  {
    toastOpen = false;

    toastText = null;
    toastDone = true;
    toastTicks = 0;
  }

  /**
   * 绘制锁定消息。
   */
  private static void drawToast( Graphics g )
  {
    drawCornerFramedBox( g, null, 0, confirmY,
                         240, confirmHeight,
                         15393994, 16711552 );

    drawOutlinedString( g, toastText, toastX, confirmTextY );
  }

  /**
   * 更新锁定消息。
   */
  private static void updateToast()
  {
    // 按键后立即取消
    if ( isKeyPressed( 144 ) )
    {
      resetInput();
      hideToast();

      return;
    }

    // 显示默认短时间
    if ( toastTicks++ > 30 )
    {
      hideToast();

      return;
    }
  }

  /**
   * 显示横幅消息。
   *
   * @param message 消息
   */
  private static void showBanner( String message )
  {
    bannerOpen = true;

    bannerText = message;
    bannerTicks = 0;
    bannerX = ( 240 - font.stringWidth( message ) ) / 2;

    resetInput();
  }

  /**
   * 隐藏横幅消息。
   */
  private static void hideBanner()
  {
    bannerOpen = false;

    bannerText = null;
    bannerTicks = 0;
  }

  /**
   * 绘制横幅消息。
   */
  private static void drawBanner( Graphics g )
  {
    // 背景
    drawPanel( g, getCachedImage( 103 ), bannerX - 10, 0,
               font.stringWidth( bannerText ) + 20, dialogTitleHeight,
               10723207, 16711552 );

    // 文字
    drawOutlinedString( g, bannerText, bannerX, 5 );

    // 显示默认短时间
    if ( bannerTicks++ > 45 )
    {
      hideBanner();
    }
  }

  /**
   * 显示卷轴。
   */
  private static void showScroll( String text )
  {
    scrollLines = wrapText( text, font, 214, '^' );

    // The scroll text block is centred vertically. Each line takes lineHeight + 2 pixels, and the
    // same pitch is used when drawing.
    scrollTop = 320 - scrollLines.length * ( lineHeight + 2 ) >> 1;
    scrollHeight = scrollLines.length * ( lineHeight + 2 );
    scrollLineCount = scrollLines.length;
    scrollRevealed = 0;

    scrollOpen = true;
    scrollDone = false;

    resetInput();
  }

  /**
   * 隐藏卷轴。
   */
  private static void hideScroll()
  {
    scrollOpen = false;
    scrollDone = true;

    scrollRevealed = 0;
    scrollLines = null;
    scrollTop = 0;
  }

  /**
   * 绘制卷轴。
   */
  private static void drawScroll( Graphics g )
  {
    g.setColor( 0x000000 );
    g.fillRect( 0, 0, 240, 320 );

    g.setColor( 0xFFFFFF );
    // scrollRevealed is the number of pixels revealed. The clip grows downward one pixel per update,
    // producing a curtain-style reveal.
    g.setClip( 0, scrollTop, 240, scrollRevealed );

    for ( int row = 0; row < scrollLineCount; row++ )
    {
      g.drawString( scrollLines[row], 12, scrollTop + ( lineHeight + 2 ) * row, 0 );
    }

    g.setClip( 0, 0, 240, 320 );
  }

  /**
   * 更新卷轴。
   */
  private static void revealScroll()
  {
    if ( isKeyPressed( 144 ) )
    {
      // The first confirm press reveals the whole scroll. A second press, once it is fully shown,
      // marks it finished through scrollDone.
      if ( scrollRevealed < scrollHeight )
      {
        scrollRevealed = scrollHeight;
      }
      else
      {
        scrollDone = true;
      }

      resetInput();

      return;
    }

    if ( scrollRevealed < scrollHeight )
    {
      scrollRevealed++;
    }
  }

  /**
   * 显示提示。
   */
  private static void showHint( int imageID, boolean showText, String text )
  {
    hintOpen = true;
    hintDone = false;
    hintTicks = 0;

    if ( imageID != -1 )
    {
      hintPicture = null;

      try
      {
        // If loading fails, the exception is ignored and hintPicture stays null. In that case only
        // text is shown, centred on the screen.
        hintPicture = Image.createImage( "/hint" + imageID + ".png" );
      }
      catch ( IOException e )
      {}

      if ( hintPicture != null )
      {
        hintImageX = 240 - hintPicture.getWidth() >> 1;
        hintImageY = 320 - hintPicture.getHeight() >> 1;
      }
    }

    hintHasText = showText;

    if ( hintHasText )
    {
      hintLines = wrapText( text, font, 214, '^' );

      if ( hintPicture != null )
      {
        hintTextY = hintImageY + hintPicture.getHeight() + 5;
      }
      else
      {
        // This line is only reached when there is no image. With an image, the text starts 5
        // pixels below it.
        hintTextY = 320 - hintLines.length * ( lineHeight + 2 ) >> 1;
      }
    }
  }

  /**
   * 隐藏提示。
   */
  private static void hideHint()
  {
    // A completed fade-out leaves fadeLevel at 10. Resetting it here stops the next screen from
    // starting fully black.
    if ( fadeLevel >= 10 )
    {
      fadeLevel = 0;
    }

    hintPicture = null;
    hintTextY = 0;
    hintImageX = 0;
    hintImageY = 0;

    hintLines = null;
    hintDone = true;
    hintOpen = false;

    // Closing the hint in scene 14 resets the player and battle state, then switches to scene 4.
    if ( screenState == 14 )
    {
      player = null;
      isRiding = false;
      rideChangePending = false;
      isSceneReady = false;

      getInstance().startScene( ( byte ) 4, 6 );
    }
  }

  /**
   * 绘制提示。
   */
  private static void drawHint( Graphics g )
  {
    fillScreen( g, 0x000000 );

    if ( hintPicture != null )
    {
      g.drawImage( hintPicture, hintImageX, hintImageY, Graphics.LEFT | Graphics.TOP );
    }

    if ( hintHasText )
    {
      g.setColor( 0xFFFFFF );

      for ( int row = 0; row < hintLines.length; row++ )
      {
        g.drawString( hintLines[row], 10, hintTextY + ( lineHeight + 2 ) * row,
                      Graphics.LEFT | Graphics.TOP );
      }
    }

    // auto hide
    hintTicks++;

    // drawHint closes the hint after about 60 drawn frames. updateHint allows a confirm press only
    // after 20 frames, so an earlier press cannot skip the hint right away.
    if ( hintTicks > 60 )
    {
      hideHint();
    }
  }

  /**
   * 更新提示。
   */
  private static void updateHint()
  {
    if ( hintTicks > 20 && isKeyPressed( 144 ) )
    {
      hideHint();
    }
  }

  /**
   * 重置渐入渐出。
   */
  private static void resetFade()
  {
    fadeMode = -1;
    fadeLevel = 0;
    fadeActive = true;
    fadeDone = false;
  }

  /**
   * 开始渐入渐出。
   *
   * <p />
   * @param fadeType 渐入渐出类型
   */
  private static void startFade( int fadeType )
  {
    if ( fadeType == 0 )
    {
      fadeFull = false;
    }

    fadeMode = fadeType;
    fadeLevel = 10;

    // Odd fade types count fadeLevel up from 0 to 10, darkening the screen. Even types count down
    // from 10 and end below 0.
    if ( fadeType % 2 == 1 )
    {
      fadeLevel = 0;
    }

    fadeActive = true;
    fadeDone = false;
  }

  /**
   * 更新渐入渐出。
   */
  private static void updateFade()
  {
    if ( fadeActive )
    {
      if ( fadeMode % 2 == 1 )
      {
        fadeLevel++;

        if ( fadeLevel >= 10 )
        {
          fadeDone = true;
          fadeActive = false;
          fadeLevel = 10;
          fadeFull = true;

          return;
        }
      }
      else
      {
        fadeLevel--;

        if ( fadeLevel < 0 )
        {
          fadeDone = true;
          fadeActive = false;
          fadeLevel = 0;
        }
      }
    }
  }

  /**
   * 绘制渐入渐出。
   *
   * <p />
   * 实现：循环罩黑格子并大小随渐入/出设置。
   */
  private static void drawFade( Graphics g )
  {
    if ( fadeMode == -1 )
    {
      return;
    }

    g.setColor( 0x000000 );

    // The fade level is scaled to a 16.16 fixed-point fraction. For example, level 5 gives 32768,
    // which is half.
    int rate = Math.min( fadeLevel * 65536 / 10, 65536 );

    if ( !fadeDone )
    {
      // Individually decide rectangle size.
      for ( int row = 0; row < 15; row++ )
        for ( int column = 0; column < 20; column++ )
        {
          // The 240x320 screen is split into a 20x15 grid with integer edges. Each cell's width
          // and height come from the difference of neighbouring edges, so rounding leaves no gaps.
          int dx = ( column * 240 ) / 20;
          int dy = ( row * 320 ) / 15;
          int width = ( ( ( column + 1 ) * 240 ) / 20 ) - dx;
          int height = ( ( ( row + 1 ) * 320 ) / 15 ) - dy;

          // Cells further toward the bottom-right grow faster, which gives a diagonal sweep. For
          // example, at rate 32768 and row 2, column 4, the result is 32768 + 65536 * 8 / 64 =
          // 40960. The value is capped at 65536, the full cell.
          int rectangleRate = Math.min( rate + ( ( 2 * rate ) * ( row * column ) ) / 64, 65536 );

          g.fillRect( 0 + dx, 0 + dy, ( width * rectangleRate ) / 65536,
                      ( height * rectangleRate ) / 65536 );
        }

      return;
    }

    // Fully covered: fill the whole screen.
    if ( fadeMode % 2 == 1 )
    {
      g.fillRect( 0, 0, 240, 320 );
    }
  }

  /**
   * 开始扫描。
   * <p />
   * @param frameCount 扫描总共帧数
   */
  private static void startWipe( int frameCount )
  {
    wipeActive = true;
    wipeDone = false;

    wipeTimer = 0;
    wipeLength = frameCount;
  }

  /**
   * 停止扫描。
   */
  private static void stopWipe()
  {
    wipeActive = false;
    wipeDone = true;

    wipeTimer = -1;
    wipeLength = -1;
  }

  /**
   * 画扫描。
   */
  private static void drawWipe( Graphics g )
  {
    // The screen is filled white on odd frames only, which makes it blink.
    if ( wipeTimer % 2 != 0 )
    {
      g.setColor( 0xFFFFFF );
      g.fillRect( 0, 0, 240, 320 );
    }

    if ( wipeTimer++ > wipeLength )
    {
      wipeDone = true;
    }
  }

  /**
   * 开始闪屏。
   *
   * <p />
   * @param frameCount 闪屏帧数
   */
  private static void startFlash( int frameCount )
  {
    flashActive = true;
    flashDone = false;
    flashTimer = 0;
    flashLength = frameCount;
  }

  /**
   * 停止闪屏。
   */
  private static void stopFlash()
  {
    flashActive = false;
    flashDone = true;
    flashTimer = -1;
    flashLength = -1;
  }

  /**
   * 更新闪屏。
   */
  private static void updateFlash()
  {
    if ( flashTimer++ > flashLength )
    {
      flashDone = true;
    }
  }

  /**
   * 开始震动。
   *
   * <p />
   * @param frameCount 震动总共帧数
   */
  public static void startShake( int frameCount )
  {
    shakeActive = true;
    shakeDone = false;

    shakeFrame = 0;
    shakeLength = frameCount;
  }

  /**
   * 停止震动。
   */
  public static void stopShake()
  {
    shakeActive = false;
    shakeDone = true;

    shakeFrame = -1;
    shakeLength = -1;
  }

  /**
   * 绘制震动。
   */
  private static void drawShake( Graphics g )
  {
    // The view is offset by alternating entries 0 and 1 of shakeOffsetsX and shakeOffsetsY, which
    // shakes it back and forth. The translate(0, 0) call below does not undo this, because
    // translate is relative.
    g.translate( shakeOffsetsX[shakeFrame % 2], shakeOffsetsY[shakeFrame % 2] );

    if ( shakeFrame++ > shakeLength )
    {
      shakeDone = true;
      g.translate( 0, 0 );
    }
  }

  /**
   * 输出任务更新。
   */
  private static boolean showTaskUpdate( int taskID )
  {
    currentTaskText = taskTable[taskID].description;
    showToast( "任务更新,0键查看。" );

    return true;
  }

  /**
   * 记录参数并切换场景。
   *
   * <p />
   * @param targetID 目标ID
   */
  private static void openScene( int targetID, int partyIndex, int lineup, int limit )
  {
    mapId = targetID;

    entryX = partyIndex;
    entryY = lineup;
    entryAction = limit;

    Main.canvas.startScene( ( byte ) 10, 7 );
  }

  /**
   * 增加道具。
   *
   * <p />
   * @param cardID  卡片ID
   * @param isShow 是否显示
   */
  public static boolean addItem( int cardID, boolean isShow )
  {
    int offset = 0;

    // Equipment held in equippedWeapon and equippedArmor does not count toward the shared limit of
    // 20 slots for items and equipment.
    if ( equippedArmor != null )
    {
      offset++;
    }

    if ( equippedWeapon != null )
    {
      offset++;
    }

    if ( ( itemStacks.size + equipmentBag.size - offset ) < 20 )
    {
      if ( isShow )
      {
        showToast( "获得" + equipmentPool[cardID].name );
      }

      Equipment item = new Equipment();
      item = equipmentPool[cardID].copy();
      item.id = ( short ) ( cardID );
      item.rank = equipmentPool[cardID].rank;

      ownerIdCounter++;
      item.ownerId = ownerIdCounter;

      equipmentBag.add( item );
    }

    // The full-bag message appears whenever the total is exactly 20, including right after this
    // call fills the last slot. The method returns true even when no card was added.
    if ( ( itemStacks.size + equipmentBag.size - offset ) == 20 )
    {
      showMessage( "背包已满。" );
    }

    return true;
  }

  /**
   * 增加道具堆。
   *
   * <p />
   * @param cardID  道具ID
   * @return  成功为true，否则为false
   */
  public static boolean addItemStack( int cardID, boolean showMsg, int amount )
  {
    try
    {
      if ( showMsg )
      {
        showToast( "获得" + new RecordData( cardID ).name + "×" + String.valueOf( amount ) );
      }

      // The item is added to the list first, then looked up to increase its count. Each stack is
      // capped at 999.
      itemStacks.add( cardID );

      if ( itemStacks.find( cardID ) != null )
      {
        itemStacks.find( cardID ).count += amount;

        if ( itemStacks.find( cardID ).count > 999 )
        {
          itemStacks.find( cardID ).count = 999;
        }
      }
    }
    catch ( Exception e )
    {
      logMessage( "该物品不存在" );

      return false;
    }

    return true;
  }

  /**
   * 增加经验。
   *
   * <p />
   * @param value    经验值
   * @param isShow 是否显示
   */
  private static void addExperience( int value, boolean isShow )
  {
    // When flag 4 is set, experience is doubled before it is shown. The player receives 100 times
    // the value, while the hero receives the base value.
    if ( flags3[4] == 1 )
    {
      value = value * 2;
    }

    if ( isShow && value != 0 )
    {
      showMessage( "获得经验" + value );
    }

    boolean playerLevelUp = false, heroLevelUp = false;

    if ( player != null )
    {
      player.exp += value * 100;

      // A loop lets one large gain cross several levels. Leftover experience carries over after
      // each level.
      while ( player.exp >= player.nextExp )
      {
        player.exp -= player.nextExp;
        addProgress( 0, 1 );
        playerLevelUp = true;
      }
    }

    if ( findActivePartner() != null )
    {
      findActivePartner().exp += value;

      while ( findActivePartner().exp >= findActivePartner().nextExp )
      {
        findActivePartner().exp -= findActivePartner().nextExp;
        addProgress( 1, 1 );
        heroLevelUp = true;
      }
    }

    if ( player != null && player.exp < player.nextExp )
    {
      if ( playerLevelUp )
      {
        showMessage( "李辞云等级提升到" + player.level );
      }
    }

    if ( heroLevelUp )
    {
      showMessage( findActivePartner().name + "等级提升到" + findActivePartner().level );
    }
  }

  /**
   * 增加金钱。
   *
   * <p />
   * @param value    金钱
   * @param isShow 是否显示
   */
  public static void addMoney( int value, boolean isShow )
  {
    gold += value;

    if ( gold > 9999999 )
    {
      gold = 9999999;
    }

    if ( gold < 0 )
    {
      gold = 0;
    }

    if ( isShow && value != 0 )
    {
      showMessage( "获得金钱" + value );
    }
  }

  /**
   * 增加宠物。
   *
   * <p />
   * @param petID 宠物ID
   * @param isShow 是否显示
   */
  private static void addPet( int petID, boolean isShow )
  {
    Bullet pet = treasurePool[petID];

    if ( treasureList.size == 0 )
    {
      // The pet's experience cap is 10 * 2^level. For example, level 3 gives 2 * 2 * 2 * 10 = 80.
      // The pool object itself is stored in the bag and changed, not a copy.
      int count = pet.level;
      int maxLevel = 2;

      while ( count > 1 )
      {
        maxLevel *= 2;
        count--;
      }

      pet.nextExp = maxLevel * 10;
      treasureList.add( pet );

      if ( isShow )
      {
        showMessage( "获得" + pet.name );
      }
    }
    else
    {
      // Duplicates are checked with equals, so the same pool entry is never added twice.
      if ( !containsItem( treasureList, pet ) )
      {
        int count = pet.level;
        int maxLevel = 2;

        while ( count > 1 )
        {
          maxLevel *= 2;
          count--;
        }

        pet.nextExp = maxLevel * 10;
        treasureList.add( pet );

        if ( isShow )
        {
          showMessage( "获得" + pet.name );
        }
      }
      else
      {
        if ( isShow )
        {
          showMessage( "已经存在" + pet.name );
        }
      }
    }
  }

  /**
   * 添加技能。
   *
   * <p />
   * @param itemID 技能ID
   * @param isShow 是否显示
   */
  private static void addSkill( int itemID, boolean isShow )
  {
    Skill skill = skillPool[itemID];

    if ( player.skills.size == 0 )
    {
      player.skills.add( skill );

      if ( isShow )
      {
        showMessage( "获得" + skill.name );
      }
    }
    else
    {
      if ( !containsItem( player.skills, skill ) )
      {
        player.skills.add( skill );

        if ( isShow )
        {
          showMessage( "获得" + skill.name );
        }
      }
      else
      {
        if ( isShow )
        {
          showMessage( "已经存在" + skill.name );
        }
      }
    }
  }

  /**
   * 增加同伴。
   *
   * <p />
   * @param heroId 同伴ID
   * @param showMsg 是否显示
   */
  public static void addPartner( int heroId, boolean showMsg, int level )
  {
    try
    {
      Hero hero = new Hero();
      hero.copyFrom( enemies[heroId] );
      hero.level = level;

      // Stats are computed from the base values at the given level. Equipment bonuses are added
      // afterwards, and then hp and mp are filled to their maximums.
      hero.attack = evalExpression( hero, 6, hero.baseAttack );
      hero.defense = evalExpression( hero, 6, hero.baseDefense );
      hero.maxHp = evalExpression( hero, 6, hero.baseHp );
      hero.maxMp = evalExpression( hero, 6, hero.baseMp );
      hero.agility = evalExpression( hero, 6, hero.baseAgility );

      hero.nextExp = hero.level * 10;

      hero.skills.clear();
      // A new partner always starts with skill 0 and its default skill, plus only its default
      // effect.
      hero.skills.add( skillPool[0] );
      hero.skills.add( skillPool[hero.defaultSkill.id] );
      hero.effects.clear();
      hero.effects.add( effectPool[hero.defaultEffect.id] );

      applyEffectBonuses( hero );

      if ( ( byte ) randomInRange( 0, 0, 100 ) < 50 )
      {
        hero.gender = 0;
      }
      else
      {
        hero.gender = 1;
      }

      hero.cardIndex = teammates.size;

      // The first partner in an empty party starts active only while isStoryBattle is set.
      if ( teammates.isEmpty() )
      {
        if ( isStoryBattle )
        {
          hero.inParty = true;
        }
      }

      teammates.add( hero );

      if ( !showMsg )
      {
        return;
      }

      showMessage( hero.name + "加入队伍" );
    }
    catch ( Exception e )
    {
      logMessage( e.toString() + "添加宠物" );
    }
  }

  /**
   * 应用装备加成
   */
  private static void applyEffectBonuses( Hero hero )
  {
    for ( int index = 0; index < hero.effects.size; index++ )
    {
      try
      {
        Effect effect = ( Effect ) hero.effects.get( index );

        switch ( effect.id )
        {
          case 0:
            hero.maxHp += evalExpression( hero, 6, effectPool[effect.id].value );

            break;
          case 1:
            hero.maxMp += evalExpression( hero, 6, effectPool[effect.id].value );

            break;
          case 2:
            hero.attack += evalExpression( hero, 6, effectPool[effect.id].value );

            break;
          case 3:
            // Effect 3 computes a value but stores nothing.
            evalExpression( hero, 6, effectPool[effect.id].value );

            break;
          case 4:
            hero.dodgeRate = evalExpression( hero, 6, effectPool[effect.id].value );

            break;
          case 9:
            hero.agility += evalExpression( hero, 6, effectPool[effect.id].value );

            break;
          default:
            break;
        }
      }
      catch ( Exception e )
      {
        e.printStackTrace();
      }
    }

    // hp and mp are set to full only after all bonuses have been applied, so the added maximum
    // values are included.
    hero.hp = hero.maxHp;
    hero.mp = hero.maxMp;
  }

  /**
   * 判断{@link ItemBag}是否有{@link Object}存在。
   *
   * <p />
   * @param layer   {@link ItemBag}对象
   * @param target  {@link Object}对象
   * @return  存在为true，否则为false
   */
  private static boolean containsItem( ItemBag layer, Object target )
  {
    boolean exists = false;

    for ( int index = 0; index < layer.size; index++ )
    {
      if ( layer.get( index ).equals( target ) )
      {
        exists = true;
      }
    }

    return exists;
  }

  /**
   * 标记商店已结束。
   */
  private static void markShopDone()
  {
    shopDone = true;
  }

  /**
   * 打开商店。
   *
   * @param shopId 商店ID
   */
  private void openShop( int shopId )
  {
    activeBag.clear();

    // 以逗号为分隔符切分编号列表
    shopItemIds = wrapText( shopPool[shopId].itemIds, font, font.stringWidth( "00" ), ',' );
    bagItemCount = shopItemIds.length;
    shopEquipIds = wrapText( shopPool[shopId].equipmentIds, font, font.stringWidth( "00" ), ',' );

    for ( int index = 0; index < shopItemIds.length; index++ )
    {
      // Item IDs are listed first and equipment IDs after them. bagItemCount marks where the
      // equipment begins in activeBag.
      activeBag.add( itemPool[Integer.parseInt( shopItemIds[index] )] );
    }

    for ( int index = 0; index < shopEquipIds.length; index++ )
    {
      activeBag.add( equipmentPool[Integer.parseInt( shopEquipIds[index] )] );
    }

    bagCursor = 0;
    isShopOpen = true;
    shopDone = false;

    startScene( ( byte ) 19, 4 );
    resetInput();
  }

  /**
   * 离开商店。
   */
  private void leaveShop()
  {
    markShopDone();
    startScene( ( byte ) 10, 2 );
    resetInput();
  }

  /**
   * 处理商店输入。
   */
  private void pollShopInput()
  {
    // Key 64 leaves the shop and returns to scene 10.
    if ( isKeyPressed( 64 ) )
    {
      leaveShop();
      resetInput();
    }
  }

    /**
     * Stores up to four option labels and opens the menu scene. A size above 4 leaves the extra
     * slots null. The selection always restarts at the first entry.
     */
    public final void setMenuOptions(int size, String s0, String s1, String s2, String s3) {
        this.optionCount = size;
        this.optionLabels = new String[size];
        if ((!s0.equals("") || s0 != null) && size >= 1) {
            this.optionLabels[0] = s0;
        }
        if ((!s1.equals("") || s1 != null) && size >= 2) {
            this.optionLabels[1] = s1;
        }
        if ((!s2.equals("") || s2 != null) && size >= 3) {
            this.optionLabels[2] = s2;
        }
        if ((!s3.equals("") || s3 != null) && size >= 4) {
            this.optionLabels[3] = s3;
        }
        this.optionCursor = 0;
        isInputHidden = true;
        // Switches to scene 26. closeMenu returns to scene 10.
        this.startScene((byte) 26, 4);
    }
    /**
     * Drops the option labels and clears the hidden-input flag before returning to scene 10. This
     * keeps a later menu from showing stale entries.
     */
    private void closeMenu() {
        this.optionLabels = null;
        GameCanvas.isInputHidden = false;
        this.startScene((byte) 10, 2);
    }

    /**
     * Key 176 closes the menu. Keys 260 and 2056 move the selection back and forward, and it wraps
     * at both ends.
     */
    private void handleMenuKeys() {
        if (this.isKeyPressed(176)) {
            this.closeMenu();
            return;
        }
        if (this.isKeyPressed(260)) {
            --this.optionCursor;
            // Wraps from the first entry to the last. With 4 options, index -1 becomes 3.
            if (this.optionCursor < 0) {
                this.optionCursor = this.optionCount - 1;
            }
        } else if (this.isKeyPressed(2056)) {
            ++this.optionCursor;
            // Wraps from the last entry to the first. With 4 options, index 4 becomes 0.
            if (this.optionCursor > this.optionCount - 1) {
                this.optionCursor = 0;
            }
        }
    }

    private static void drawTreasureBoxPrompt(final Graphics g) {
        final String msg = "\u5b9d\u7bb1\u6709\u9501\uff0c\u662f\u5426\u5f00\u542f";
        // Centres the text on a 240-pixel-wide line. A string 100 pixels wide starts at x = (240 -
        // 100) >> 1 = 70.
        int x = (240 - GameCanvas.font.stringWidth(msg) >> 1);
        drawOutlinedString(g, msg, x,GameCanvas.confirmTextY);
        // The two arrows sit at the far left and right edges, on row 318.
        drawArrowLeft(g, 2, 318);
        drawArrowRightAlt(g, 238, 318);
    }

    /**
     * The expression's result is cast to int, so any fractional part is dropped. Parse or
     * evaluation errors reach the caller as ExpressionException.
     */
    public static int evalExpression(Object target,int index,String expr)throws ExpressionException{
        return (int)new Expression(target, index).evaluate(expr);
    }

    public static void setActorBackup(final ActorList playerActor) {
        GameCanvas.actorBackup = playerActor;
    }

    /**
     * Every loader below reads the same layout. First comes an unsigned byte N, then N bytes that
     * are skipped, then an unsigned short record count, then the records. The fields must be read
     * in exactly the file's order and width, so reads whose value is discarded still keep the
     * stream aligned. The array is allocated before the records are read. If reading fails
     * partway, the remaining entries stay null, and the error is logged and swallowed instead of
     * propagated.
     */
    private static void loadEquipment() {
        DataInputStream dis = openResourceStream(ResourcePaths.resourcePaths[47]);
        try {
            int i, j;
            // Skips the header. A leading byte of 3 consumes the next 3 bytes.
            for (i = dis.readUnsignedByte(), j = 0; j < i; j++) {
                dis.readByte();
            }
            GameCanvas.equipmentPool = new Equipment[i = dis.readUnsignedShort()];
            for (int i2 = 0; i2 < i; i2++) {
                final Equipment card = new Equipment();
                // The id is the record's position, so it doubles as the index into equipmentPool.
                card.id = (short)i2;
                card.name = dis.readUTF();
                card.description = dis.readUTF();
                card.price = dis.readShort();
                card.attack = dis.readShort();
                // Defense and rank are single bytes here, while attack is a short.
                card.defense = dis.readByte();
                card.rank = dis.readByte();
                card.hp = dis.readShort();
                card.mp = dis.readShort();
                card.speed = dis.readShort();
                card.luck = dis.readShort();
                card.slot = dis.readByte();
                GameCanvas.equipmentPool[i2] = card;
            }
        } catch (Exception e) {
            logMessage("loadEquipData");
            e.printStackTrace();
        }finally{
            if (dis != null) {
                try { dis.close();} catch (IOException e) {}
            }
        }
    }

    private static void loadItems() {
        DataInputStream dis = openResourceStream(ResourcePaths.resourcePaths[51]);
        try {
            int i, j;
            for (i = dis.readUnsignedByte(), j = 0; j < i; j++) {
                dis.readByte();
            }
            GameCanvas.itemPool = new RecordData[i = dis.readUnsignedShort()];
            for (int i2 = 0; i2 < i; i2++) {
                final RecordData item = new RecordData();
                item.id = (short)i2;
                item.name = dis.readUTF();
                item.description = dis.readUTF();
                item.price = dis.readShort();
                item.quality = dis.readByte();
                item.category = dis.readByte();
                item.element = dis.readByte();
                item.hpRestore = dis.readShort();
                item.mpRestore = dis.readShort();
                item.iconPath = dis.readUTF();
                item.successRate = dis.readUTF();
                item.kind = dis.readByte();
                item.rank = dis.readByte();
                item.slot = dis.readByte();
                GameCanvas.itemPool[i2] = item;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logMessage("loadItemData");
        }finally{
            if (dis != null) {
                try { dis.close();} catch (IOException e) {}
            }
        }
    }

    /**
     * The leading string of each task is read only to advance the stream.
     */
    private static void loadTasks() {
        DataInputStream dis = openResourceStream(ResourcePaths.resourcePaths[99]);
        try {
            int i, j;
            for (i = dis.readUnsignedByte(), j = 0; j < i; ++j) {
                dis.readByte();
            }
            GameCanvas.taskTable = new Task[i = dis.readUnsignedShort()];
            for (int i2 = 0; i2 < i; i2++) {
                Task entry = new Task();
                final String name = dis.readUTF();
                entry.description = dis.readUTF();
                GameCanvas.taskTable[i2] = entry;
            }

        } catch (Exception e) {
            e.printStackTrace();
            logMessage("loadTaskData");
        }finally{
            if (dis != null) {
                try { dis.close();} catch (IOException e) {}
            }
        }
    }

    private static void loadSkills() {
        DataInputStream dis = openResourceStream(ResourcePaths.resourcePaths[97]);
        try {
            int i, j;
            for (i = dis.readUnsignedByte(), j = 0; j < i; j++) {
                dis.readByte();
            }
            GameCanvas.skillPool = new Skill[i = dis.readUnsignedShort()];
            for (int i2 = 0; i2 < i; i2++) {
                final Skill item = new Skill();
                // The id is cast to byte, so positions above 127 wrap to negative ids.
                item.id = (byte)i2;
                item.name = dis.readUTF();
                item.description = dis.readUTF();
                // This byte, the one before mpCost and the short before flag are read only to stay
                // aligned with the file layout.
                dis.readByte();
                item.maxLevel = dis.readByte();
                item.element = dis.readByte();
                item.power = dis.readShort();
                item.target = dis.readByte();
                item.range = dis.readByte();
                item.damage = dis.readShort();
                item.cooldown = dis.readShort();
                item.duration = dis.readShort();
                dis.readByte();
                item.mpCost = dis.readShort();
                item.hitRate = dis.readShort();
                item.critRate = dis.readByte();
                item.speed = dis.readShort();
                item.type = dis.readByte();
                item.animName = dis.readUTF();
                item.value = dis.readShort();
                item.value2 = dis.readShort();
                item.value3 = dis.readShort();
                dis.readShort();
                item.flag = dis.readByte();

                GameCanvas.skillPool[i2] = item;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logMessage("loadSkillData");
        } finally{
            if (dis != null) {
                try { dis.close();} catch (IOException e) {}
            }
        }
    }

    /**
     * This must run after loadSkills and loadPetTalents. Each enemy indexes into skillPool and
     * effectPool, and a null pool, or an index the pool doesn't cover, aborts the rest of the
     * load.
     */
    private static void loadEnemies() {
        DataInputStream dis = openResourceStream(ResourcePaths.resourcePaths[46]);
        try {
            int i, j;
            for (i = dis.readUnsignedByte(), j = 0; j < i; j++) {
                dis.readByte();
            }
            GameCanvas.enemies = new Hero[i = dis.readUnsignedShort()];
            for (int i2 = 0; i2 < i; i2++) {
                final Hero enemy = new Hero();
                enemy.id = (byte)i2;
                enemy.name = dis.readUTF();
                enemy.title = dis.readUTF();
                enemy.level = dis.readByte();
                enemy.gender = dis.readByte();
                enemy.hp = dis.readShort();
                enemy.baseHp = dis.readUTF();
                // Each stat is evaluated as soon as its expression is read, with the enemy as the
                // target. So an expression can only rely on fields that were set earlier in this
                // record.
                enemy.maxHp = evalExpression(enemy, 1, enemy.baseHp);
                enemy.baseMp = dis.readUTF();
                enemy.maxMp = evalExpression(enemy, 1, enemy.baseMp);
                enemy.baseAttack = dis.readUTF();
                enemy.attack = evalExpression(enemy, 1, enemy.baseAttack);
                enemy.baseRank = dis.readUTF();
                // Stats 4 and 5 are narrowed to byte. A result of 200 is stored as -56.
                enemy.rank = (byte)evalExpression(enemy, 1, enemy.baseRank);
                enemy.baseElement = dis.readUTF();
                enemy.element = (byte)evalExpression(enemy, 1, enemy.baseElement);
                enemy.baseDefense = dis.readUTF();
                enemy.defense = evalExpression(enemy, 1, enemy.baseDefense);
                // Both indices are signed bytes, so a stored value above 127 becomes negative and
                // fails the array lookup.
                byte i3 = dis.readByte();
                byte i4 = dis.readByte();
                enemy.defaultSkill = skillPool[i3];
                enemy.defaultEffect = effectPool[i4];
                enemy.effects.add(enemy.defaultEffect);
                enemy.skills.add(enemy.defaultSkill);
                // stat0 comes after skill and effect in the file. It is evaluated last, once those
                // are assigned.
                enemy.baseAgility = dis.readUTF();
                enemy.agility = evalExpression(enemy, 1, enemy.baseAgility);
                enemy.note1 = dis.readUTF();
                enemy.note2 = dis.readUTF();
                enemy.note3 = dis.readUTF();
                GameCanvas.enemies[i2] = enemy;
            }
        } catch (Exception e) {
            logMessage("loadEnemyData");
            e.printStackTrace();
        }finally{
            if (dis != null) {
                try { dis.close();} catch (IOException e) {e.printStackTrace();}
            }
        }
    }

    private static void loadTrades() {
        DataInputStream dis = openResourceStream(ResourcePaths.resourcePaths[101]);
        try {
            int i, j;
            for (i = dis.readUnsignedByte(), j = 0; j < i; j++) {
                dis.readByte();
            }
            GameCanvas.shopPool = new Trade[i = dis.readUnsignedShort()];
            for (int i2 = 0; i2 < i; i2++) {
                final Trade entry = new Trade();
                // The leading string is read only to advance to the from and to names.
                final String text = dis.readUTF();
                entry.itemIds = dis.readUTF();
                entry.equipmentIds = dis.readUTF();
                GameCanvas.shopPool[i2] = entry;
            }
        } catch (Exception e) {
            logMessage("loadTrade");
            e.printStackTrace();
        }finally{
            if (dis != null) {
                try { dis.close();} catch (IOException e) {}
            }
        }
    }

    /**
     * The name and the following unnamed fields are read only to stay aligned.
     */
    private static void loadRoles() {
        DataInputStream dis = openResourceStream(ResourcePaths.resourcePaths[93]);
        try {
            int i, j;
            for (i = dis.readUnsignedByte(), j = 0; j < i; j++) {
                dis.readByte();
            }
            GameCanvas.growthTemplates = new DialogBox[i = dis.readUnsignedShort()];
            for (int i2 = 0; i2 < i; i2++) {
                final DialogBox role = new DialogBox();
                final String name = dis.readUTF();
                dis.readUTF();
                dis.readByte();
                dis.readShort();
                role.attackExpr = dis.readUTF();
                role.defenseExpr = dis.readUTF();
                role.hpExpr = dis.readUTF();
                role.mpExpr = dis.readUTF();
                dis.readByte();
                role.growthType = dis.readByte();
                role.speedExpr = dis.readUTF();
                // The result is discarded. The expression is still evaluated against the dialog
                // box. A failing expression aborts the load of every later entry.
                evalExpression(role, 0, role.speedExpr);
                // Trailing int per record, read only to keep alignment.
                dis.readInt();
                GameCanvas.growthTemplates[i2] = role;
            }
        } catch (Exception e) {
            logMessage("loadRoleData");
            e.printStackTrace();
        }finally{
            if (dis != null) {
                try { dis.close();} catch (IOException e) {}
            }
        }
    }

    private static void loadMounts() {
        DataInputStream dis = openResourceStream(ResourcePaths.resourcePaths[89]);
        try {
            int i, j;
            for (i = dis.readUnsignedByte(), j = 0; j < i; j++) {
                dis.readByte();
            }
            GameCanvas.treasurePool = new Bullet[i = dis.readUnsignedShort()];
            for (int i2 = 0; i2 < i; i2++) {
                final Bullet bullet = new Bullet();
                // The id is cast to byte, so positions above 127 wrap.
                bullet.id = (byte)i2;
                bullet.name = dis.readUTF();
                bullet.description = dis.readUTF();
                // The byte is the treasure's kind (its avatar type, 7 to 10); the string after
                // speed is the name of its bonus.
                bullet.kind = dis.readByte();
                bullet.speed = dis.readShort();
                bullet.skillName = dis.readUTF();
                bullet.damage = dis.readShort();
                GameCanvas.treasurePool[i2] = bullet;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logMessage("loadMountsData");
        }finally{
            if (dis != null) {
                try { dis.close();} catch (IOException e) {}
            }
        }
    }

    /**
     * This must load before loadEnemies, which looks up effectPool by index.
     */
    private static void loadPetTalents() {
        DataInputStream dis = openResourceStream(ResourcePaths.resourcePaths[92]);
        try {
            int i, j;
            for (i = dis.readUnsignedByte(), j = 0; j < i; j++) {
                dis.readByte();
            }
            GameCanvas.effectPool = new Effect[i = dis.readUnsignedShort()];
            for (int i2 = 0; i2 < i; i2++) {
                final Effect effect = new Effect();
                effect.id = (byte)i2;
                effect.name = dis.readUTF();
                effect.description = dis.readUTF();
                // Three bytes precede the animation name, and one trails power. All are read only
                // to stay aligned.
                dis.readByte();
                dis.readByte();
                dis.readByte();
                effect.value = dis.readUTF();
                effect.type = dis.readByte();
                effect.power = dis.readByte();
                dis.readByte();
                GameCanvas.effectPool[i2] = effect;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logMessage("loadPetTalentData");
        }finally{
            if (dis != null) {
                try { dis.close();} catch (IOException e) {}
            }
        }
    }

    private static void loadSceneNames(){
        DataInputStream dis = openResourceStream(ResourcePaths.resourcePaths[95]);
        try {
            int i, j;
            for (i = dis.readUnsignedByte(), j = 0; j < i; ++j) {
                dis.readByte();
            }

            GameCanvas.sceneNames = new String[i = dis.readUnsignedShort()];
            for (int i2 = 0; i2 < i; i2++) {
                GameCanvas.sceneNames[i2] = dis.readUTF();
                // Each scene name is followed by one byte, which is skipped.
                dis.readByte();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logMessage("loadScene_nameData");
        }finally{
            if (dis != null) {
                try { dis.close();} catch (IOException ex) {}
            }
        }
    }

    private static void loadNpcNames() {
        DataInputStream dis = openResourceStream(ResourcePaths.resourcePaths[90]);
        try {
            int i, j;
            for (i = dis.readUnsignedByte(), j = 0; j < i; ++j) {
                dis.readByte();
            }

            GameCanvas.itemNames = new String[i = dis.readUnsignedShort()];
            for (int i2 = 0; i2 < i; i2++) {
                // Unlike the scene names, entries here have no trailing byte.
                itemNames[i2] = dis.readUTF();
            }
        } catch (Exception e) {
            logMessage("loadNpc_nameData");
            e.printStackTrace();
        }finally{
            if (dis != null) {
                try { dis.close();} catch (IOException e) {}
            }
        }
    }

    private static void loadDrops() {
        DataInputStream dis = openResourceStream(ResourcePaths.resourcePaths[45]);
        try {
            int i, j;
            for (i = dis.readUnsignedByte(), j = 0; j < i; ++j) {
                dis.readByte();
            }
            GameCanvas.drops = new Drop[i = dis.readUnsignedShort()];
            for (int i2 = 0; i2 < i; i2++) {
                final Drop drop = new Drop();
                // The leading string is read only to advance the stream.
                final String string = dis.readUTF();
                drop.id = dis.readByte();
                drop.kind = dis.readByte();
                drop.candidates = dis.readUTF();
                drop.fallback = dis.readByte();
                GameCanvas.drops[i2] = drop;
            }
        } catch (Exception e) {
            logMessage("loadDropData");
            e.printStackTrace();
        }finally{
            if (dis != null) {
                try { dis.close();} catch (IOException e) {}
            }
        }
    }

    private static void resetCamera() {
        cameraX = 0;
        cameraY = 0;
        cameraTarget = null;
    }

    public static void setCameraTarget(Actor target, boolean immediate) {
        cameraTarget = target;
        isFullRedraw = immediate;
        isCameraArrived = immediate;
        updateCamera(immediate);
    }

    private static void updateCamera(boolean snap) {
        if (cameraTarget != null) {
            cameraFocusX = cameraTarget.x;
            cameraFocusY = cameraTarget.y;
        }
        // The viewport is 240 by 320, so the camera aims to put the target at the screen centre
        // (120, 160).
        int targetX = cameraFocusX - 120;
        // With isCameraBounded set, the camera is limited by cameraBounds as minX, minY, maxX, maxY; otherwise
        // by the map size in pixels less one screen.
        short minX = isCameraBounded ? cameraBounds[0] : (short) 0;
        int maxX = isCameraBounded ? cameraBounds[2] : mapPixelWidth - 240;
        if (targetX < minX) {
            targetX = minX;
        } else if (targetX >= maxX && (targetX = maxX - 1) < 0) {
            targetX = 0;
        }
        int targetY = cameraFocusY - 160;
        short minY = isCameraBounded ? cameraBounds[1] : (short) 0;
        int maxY = isCameraBounded ? cameraBounds[3] : mapPixelHeight - 320;
        if (targetY < minY) {
            targetY = minY;
        } else if (targetY >= maxY && (targetY = maxY - 1) < 0) {
            targetY = 0;
        }
        // Each pending cameraShakeSteps step moves the view 4 pixels up or down by parity, so the view
        // shakes until the count reaches zero.
        if (cameraShakeSteps > 0) {
            cameraY += cameraShakeSteps % 2 == 1 ? 4 : -4;
            cameraShakeSteps--;
        }
        // A snap jumps straight to the target and moves the stored focus point to the clamped
        // centre.
        if (snap) {
            cameraX = targetX;
            cameraY = targetY;
            cameraFocusX = targetX + 120;
            cameraFocusY = targetY + 160;
        } else {
            int dx = targetX - cameraX;
            int dy = targetY - cameraY;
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
            } else if (absDx <= absDy && absDy > 30) {
                int scaled = (dx << 8) / dy;
                dx = (dy = dy > 0 ? 30 : -30) * scaled >> 8;
            }
            // Only half the capped distance is covered each call, so the camera eases in: the
            // example above moves 15 and 7 pixels.
            cameraX += dx / 2;
            cameraY += dy / 2;
        }
        // The camera counts as arrived when its X, in 4-pixel steps, is within one step of the
        // target.
        if (targetX >> 2 == cameraX >> 2 || (targetX >> 2) - 1 == cameraX >> 2 || targetX >> 2 == (cameraX >> 2) - 1) {
            isCameraArrived = true;
        }
    }

    private static void clearTileData() {
        sheetColumns = null;
        layerRows = null;
        layerCols = null;
        layerTileWidths = null;
        layerTileHeights = null;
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
                        layerCount = (stream = openPackEntry(ResourcePaths.resourcePaths[91], stageIndex)).readUnsignedByte();
                        layerTypes = new byte[layerCount];
                        layerRows = new short[layerCount];
                        layerCols = new short[layerCount];
                        layerTileWidths = new byte[layerCount];
                        layerTileHeights = new byte[layerCount];
                        // Rows are indexed by layerRows (the second short read) and columns by
                        // layerCols, so cells are levelMap[layer][row][col].
                        levelMap = new short[layerCount][][];
                        int index = 0;
                        while (true) {
                            if (index >= layerCount) {
                                break inner;
                            }
                            layerTypes[index] = stream.readByte();
                            layerCols[index] = stream.readShort();
                            layerRows[index] = stream.readShort();
                            layerTileWidths[index] = stream.readByte();
                            layerTileHeights[index] = stream.readByte();
                            levelMap[index] = new short[layerRows[index]][layerCols[index]];
                            // The last layer stores one byte per cell; all earlier layers store a
                            // short per cell.
                            if (index + 1 == layerCount) {
                                int row = 0;
                                while (row < layerRows[index]) {
                                    int col = 0;
                                    while (true) {
                                        if (col >= layerCols[index]) {
                                            row++;
                                            break;
                                        }
                                        levelMap[index][row][col] = stream.readByte();
                                        col++;
                                    }
                                }
                            } else {
                                int row = 0;
                                while (row < layerRows[index]) {
                                    int col = 0;
                                    while (true) {
                                        if (col >= layerCols[index]) {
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
            tileImages = new Image[ImageTable.imageIds[mapId].length];
            sheetColumns = new byte[tileImages.length];
            for (int i = 0; i < tileImages.length; i++) {
                try {
                    int imageId = ImageTable.imageIds[mapId][i];
                    // Consecutive slots with the same image id share one Image instead of decoding
                    // it twice.
                    if (i > 0 && ImageTable.imageIds[mapId][i - 1] == imageId) {
                        tileImages[i] = tileImages[i - 1];
                    } else if (fromResource) {
                        DataInputStream stream = null;
                        try {
                            int size;
                            // Each packed image is stored as an unsigned 16-bit length followed by
                            // that many bytes of encoded image data.
                            byte[] data = new byte[size = (stream = openPackEntry(ResourcePaths.resourcePaths[33], imageId)).readUnsignedShort()];
                            stream.readFully(data);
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
                    } else if (mapId >= 43 && mapId <= 47 || mapId == 50 || mapId == 51 || mapId == 53 || mapId == 59 || mapId == 62
                            || mapId == 68) {
                        tileImages[i] = invertImageColors(Image.createImage(new StringBuffer("/").append(ImageTable.paths[imageId]).toString()));
                    } else {
                        tileImages[i] = Image.createImage(new StringBuffer("/").append(ImageTable.paths[imageId]).toString());
                    }
                } catch (IOException ex) {
                    logMessage(new StringBuffer("!!! /").append(ImageTable.paths[ImageTable.imageIds[mapId][i]]).toString());
                }
                // sheetColumns holds how many tiles fit across each sheet row: for example, a
                // 128-pixel sheet with 16-pixel tiles gives 8.
                sheetColumns[i] = (byte) (tileImages[i].getWidth() / layerTileWidths[i]);
            }
        }
    }

    private static void setupMapLayout() {
        // The last layer's shade byte equal to 1 turns on depth sorting and selects 8-pixel-high
        // shifts below.
        depthSortEnabled = layerTypes[layerCount - 1] == 1;
        mapRows = layerRows[0];
        mapCols = layerCols[0];
        tileWidth = layerTileWidths[0];
        tileHeight = layerTileHeights[0];
        // Map size in pixels: columns times tile width, rows times tile height.
        mapPixelWidth = mapCols * tileWidth;
        mapPixelHeight = mapRows * tileHeight;
        layer2Rows = layerRows[2];
        layer2Cols = layerCols[2];
        attrTileWidth = layerTileWidths[2];
        attrTileHeight = layerTileHeights[2];
        // The offscreen buffer is a whole number of tiles, one tile larger than the screen. With
        // 16-pixel tiles it is 256 by 336, so a part-drawn edge tile always fits.
        bufferWidth = (240 + 240 % tileWidth) / tileWidth * tileWidth + tileWidth;
        bufferHeight = (320 + 320 % tileHeight) / tileHeight * tileHeight + tileHeight;
        // bufferRows and bufferCols are the buffer size counted in rows and columns of tiles,
        // used to wrap tile positions.
        bufferRows = bufferHeight / tileHeight;
        bufferCols = bufferWidth / tileWidth;
        if (isMapBuffered) {
            screen = Image.createImage(bufferWidth, bufferHeight);
            offscreenGraphics = screen.getGraphics();
        }
        loadTileImages(true);
        if (depthSortEnabled) {
            // Tile positions are computed by shifts, so tiles must be 16 wide and 16 or 8 high to
            // match tileWidth and tileHeight.
            tileWidthShift = 4;
            tileHeightShift = 3;
        } else {
            tileWidthShift = 4;
            tileHeightShift = 4;
        }
        // This forces drawMap to repaint the whole buffer on the next frame.
        isFullRedraw = true;
    }

    private static void releaseTileData() {
        levelMap = null;
        tileImages = null;
        layerRows = null;
        layerCols = null;
        layerTileWidths = null;
        layerTileHeights = null;
        screen = null;
        offscreenGraphics = null;
        System.gc();
    }

    private static void drawMap(Graphics graphics) {
        if (tileImages == null) {
            return;
        }
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int scrollX = cameraX;
        int scrollY;
        // A scroll of -1 is treated as 0.
        if ((scrollY = cameraY) == -1) {
            scrollY = 0;
        }
        if (scrollX == -1) {
            scrollX = 0;
        }
        int startCol = scrollX >> tileWidthShift;
        int endCol = scrollX + 240 >> tileWidthShift;
        int startRow = scrollY / tileHeight;
        // The end row uses a shift but the start row uses a division; both give the same result
        // only while tileHeight is 1 << tileHeightShift.
        int endRow = scrollY + 320 >> tileHeightShift;
        if (startRow < 0) {
            startRow = 0;
        }
        if (endRow >= mapRows) {
            endRow = mapRows - 1;
        }
        if (startCol < 0) {
            startCol = 0;
        }
        if (endCol >= mapCols) {
            endCol = mapCols - 1;
        }
        if (isMapBuffered) {
            // A full repaint is needed after setup or a snap. Otherwise only the columns or rows
            // that came into view since the last frame are drawn into the wrapping buffer.
            if (isFullRedraw) {
                drawnStartCol = startCol;
                drawnEndCol = endCol;
                drawnStartRow = startRow;
                drawnEndRow = endRow;
                drawTileLayers(offscreenGraphics, drawnStartCol, drawnStartRow, drawnEndCol, drawnEndRow, true, 0, 0);
                isFullRedraw = false;
            } else {
                // The cached column range is updated only after the new strip is drawn, so the
                // comparison uses the range from the last frame.
                if (startCol != drawnStartCol || endCol != drawnEndCol) {
                    if (endCol > drawnEndCol) {
                        drawTileLayers(offscreenGraphics, drawnEndCol + 1, startRow, endCol, endRow, true, 0, 0);
                    } else {
                        drawTileLayers(offscreenGraphics, startCol, startRow, drawnStartCol - 1, endRow, true, 0, 0);
                    }
                    drawnStartCol = startCol;
                    drawnEndCol = endCol;
                }
                if (startRow != drawnStartRow || endRow != drawnEndRow) {
                    if (endRow > drawnEndRow) {
                        drawTileLayers(offscreenGraphics, startCol, drawnEndRow + 1, endCol, endRow, true, 0, 0);
                    } else {
                        drawTileLayers(offscreenGraphics, startCol, startRow, endCol, drawnStartRow - 1, true, 0, 0);
                    }
                    drawnStartRow = startRow;
                    drawnEndRow = endRow;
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
                    graphics.drawRegion(screen, srcX, srcY, 240, 320, 0, 0, 0, 0);
                } else {
                    graphics.drawRegion(screen, srcX, srcY, 240, 320 - srcBottom, 0, 0, 0, 0);
                    graphics.drawRegion(screen, srcX, 0, 240, srcBottom, 0, 0, 320 - srcBottom, 0);
                }
            } else if (srcBottom > srcY) {
                graphics.drawRegion(screen, srcX, srcY, 240 - srcRight, 320, 0, 0, 0, 0);
                graphics.drawRegion(screen, 0, srcY, srcRight, 320, 0, 240 - srcRight, 0, 0);
            } else {
                graphics.drawRegion(screen, srcX, srcY, 240 - srcRight, 320 - srcBottom, 0, 0, 0, 0);
                graphics.drawRegion(screen, srcX, 0, 240 - srcRight, srcBottom, 0, 0, 320 - srcBottom, 0);
                graphics.drawRegion(screen, 0, srcY, srcRight, 320 - srcBottom, 0, 240 - srcRight, 0, 0);
                graphics.drawRegion(screen, 0, 0, srcRight, srcBottom, 0, 240 - srcRight, 320 - srcBottom, 0);
            }
        } else {
            drawTileLayers(graphics, startCol, startRow, endCol, endRow, false, scrollX, scrollY);
        }
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    // Converts world coordinates to the rotated grid of layer 2, packed as high and low word
    private static int toIsoTileCell(int screenX, int screenY) {
        // The result packs (top + left/2) / u in the high word and (top - left/2) / u in the low
        // word, with u half of layer 2's tile width.
        int left = screenX + mapPixelWidth;
        int top = screenY + (mapPixelHeight + (attrTileHeight >> 1));
        int u = attrTileWidth >> 1;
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
                    int scrolledDestX = (x % bufferCols) << tileWidthShift;
                    int scrolledDestY = (y % bufferRows) << tileHeightShift;

                    // Compute tile source position in spritesheet
                    int scrolledSrcX = (scrolledTileIndex % sheetColumns[0]) << tileWidthShift;
                    int scrolledSrcY = (scrolledTileIndex / sheetColumns[0]) << tileHeightShift;

                    // Draw only valid tiles
                    if (scrolledTileIndex >= 0) {
                        graphics.drawRegion(tileImages[0], scrolledSrcX, scrolledSrcY, tileWidth, tileHeight, scrolledTransform, scrolledDestX, scrolledDestY, 0);
                    }

                    // ================= DETAIL LAYER =================
                    // Get tile from detail layer
                    short scrollDetailTile = levelMap[1][y][x];

                    int scrollDetailTileIndex = (scrollDetailTile & 0xFFF) - 1;
                    int scrollDetailTransform = (scrollDetailTile & 0xF000) >> 12;

                    int scrollDetailDestX = (x % bufferCols) << tileWidthShift;
                    int scrollDetailDestY = (y % bufferRows) << tileHeightShift;

                    int scrollDetailSrcX = (scrollDetailTileIndex % sheetColumns[1]) << tileWidthShift;
                    int scrollDetailSrcY = (scrollDetailTileIndex / sheetColumns[1]) << tileHeightShift;

                    if (scrollDetailTileIndex >= 0) {
                        graphics.drawRegion(tileImages[1], scrollDetailSrcX, scrollDetailSrcY, tileWidth, tileHeight, scrollDetailTransform, scrollDetailDestX, scrollDetailDestY, 0);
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
                int flatDestX = x * tileWidth - screenScrollX;
                int flatDestY = y * tileHeight - screenScrollY;

                int flatSrcX = (flatTileIndex % sheetColumns[0]) << tileWidthShift;
                int flatSrcY = (flatTileIndex / sheetColumns[0]) << tileHeightShift;

                if (flatTileIndex >= 0) {
                    graphics.drawRegion(tileImages[0],flatSrcX, flatSrcY, tileWidth, tileHeight, flatTransform, flatDestX, flatDestY, 0);
                }

                // ================= DETAIL LAYER =================
                // Get detail tile data

                short flatDetailTile = levelMap[1][y][x];

                int flatDetailTileIndex = (flatDetailTile & 0xFFF) - 1;
                int flatDetailTransform = (flatDetailTile & 0xF000) >> 12;

                // The detail layer uses shifts here while the base layer multiplies; both give the
                // same place only while tile sizes are powers of two matching tileWidthShift and
                // tileHeightShift.
                int flatDetailDestX = (x << tileWidthShift) - screenScrollX;
                int flatDetailDestY = (y << tileHeightShift) - screenScrollY;

                int flatDetailSrcX = (flatDetailTileIndex % sheetColumns[1]) << tileWidthShift;

                int flatDetailSrcY = (flatDetailTileIndex / sheetColumns[1]) << tileHeightShift;

                if (flatDetailTileIndex >= 0) {
                    graphics.drawRegion(tileImages[1], flatDetailSrcX, flatDetailSrcY, tileWidth, tileHeight, flatDetailTransform, flatDetailDestX, flatDetailDestY, 0);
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
        int gridX = attrTileWidth;
        int gridY = attrTileHeight;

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
        int packedX = worldX / tileWidth;

        // Convert Y: Move left by 0 (Lower word)
        int packedY = worldY / tileHeight;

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
                    || worldX >= mapCols
                    || worldY >= mapRows) {
                return -1;
            }

            // Index directly into levelMap
            return levelMap[layer][worldY][worldX] - 1;
        }

        int mapCoords = 0;

        // Layer 2 has its own grid size
        if (layer == 2) {
            mapCoords = worldX / attrTileWidth << 16 | worldY / attrTileHeight;

            // Use the diamond grid conversion when requested
            if (raw) {
                mapCoords = toTileCell(worldX, worldY);
            }

            // Unpacking
            int tileX = (mapCoords & 0xFFFF0000) >> 16; // Extract Higher word
            int tileY = (mapCoords & 0x0000FFFF);       // Extract Lower word

            // Bounds check
            if (tileX < 0 || tileY < 0 || tileX >= layer2Cols || tileY >= layer2Rows) {
                return -1;
            }
            return levelMap[layer][tileY][tileX] - 1;
        }

        // Packing + unpacking
        mapCoords = packTileCoords(worldX, worldY);
        int tileX = (mapCoords & 0xFFFF0000) >> 16; // Extract Higher word
        int tileY = (mapCoords & 0x0000FFFF);       // Extract Lower word

        if (tileX < 0 || tileY < 0 || tileX >= mapCols || tileY >= mapRows) {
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
        if (stringTable != null) {
            // Once loadStringTable has run, lookups come from memory. Otherwise each call rescans
            // the file from the start, so its cost grows with stringIndex.
            return stringTable[stringIndex];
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
            stringTable = new String[strCount];

            // If reading stops early, the remaining entries stay null while stringTable is still
            // non-null, so readString returns null for them.
            for (totalStrings = 0; totalStrings < strCount; totalStrings++) {
                stringTable[totalStrings] = strInputStream.readUTF();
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
            sceneInputStream = openPackEntry(ResourcePaths.resourcePaths[34], screenType);

            // Allocate buffer based on asset size
            sceneData = new byte[getPackEntrySize(screenType)];

            // Read asset bytes fully into buffer
            sceneInputStream.readFully(sceneData, 0, sceneData.length);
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

	// Parses the animation header held in data and returns the offset behind it.
	private static int loadSceneHeader() {
		int pos = 0;

		animCount = sceneData[pos];
		pos++;
		animNames = new byte[animCount];

		for (int i = 0; i < animCount; i++) {

			animNames[i] = sceneData[pos];
			pos++;
		}

		sceneAnimCount = readUnsigned(sceneData, pos, 2);
		pos += 2;
		sceneAnimIds = new short[sceneAnimCount];

		for (int i = 0; i < sceneAnimCount; i++) {
			sceneAnimIds[i] = (short) readUnsigned(sceneData, pos, 2);
			pos += 2;
		}

		sceneActorCount = readUnsigned(sceneData, pos, 2);
		pos += 2;
		actorRecordOffsets = new int[sceneActorCount];
		rightClipBoxes = new short[sceneActorCount * 4];
		leftClipBoxes = new short[sceneActorCount * 4];

		for (int i = 0; i < sceneActorCount; i++) {
			actorRecordOffsets[i] = pos;

			// The right clip values are four unsigned shorts 16, 18, 20 and 22 bytes into the
			// frame record. The left clip values follow at 24 to 30.
			rightClipBoxes[i * 4] = (short) readUnsigned(sceneData, pos + 12 + 3
					+ 1, 2);
			rightClipBoxes[i * 4 + 1] = (short) readUnsigned(sceneData, pos + 14
					+ 3 + 1, 2);
			rightClipBoxes[i * 4 + 2] = (short) readUnsigned(sceneData, pos + 16
					+ 3 + 1, 2);
			rightClipBoxes[i * 4 + 3] = (short) readUnsigned(sceneData, pos + 18
					+ 3 + 1, 2);

			leftClipBoxes[i * 4] = (short) readUnsigned(sceneData, pos + 20 + 3
					+ 1, 2);
			leftClipBoxes[i * 4 + 1] = (short) readUnsigned(sceneData, pos + 22
					+ 3 + 1, 2);
			leftClipBoxes[i * 4 + 2] = (short) readUnsigned(sceneData, pos + 24
					+ 3 + 1, 2);
			leftClipBoxes[i * 4 + 3] = (short) readUnsigned(sceneData, pos + 26
					+ 3 + 1, 2);

			// Each frame record is its 2-byte length field plus 16 more bytes, so the next frame
			// starts 16 + length bytes on. For length 20 at pos 100, the next frame starts at 136.
			pos += 16 + readUnsigned(sceneData, pos, 2);
		}

		// The object pool walks activeActorCount entries, so it is set to the actor count read here.
		activeActorCount = sceneActorCount;

		return pos;
	}

	private static void clearLoadedData() {

		if (nextScreenState == 10) {
			playerActor = null;
		}

		animCount = 0;
		animNames = null;
		sceneActorCount = 0;
		sceneAnimCount = 0;
		sceneAnimIds = null;
		actorRecordOffsets = null;
		rightClipBoxes = null;
	}

	private static void clearEffectData() {
		effectCount = 0;
		effectIds = null;
		effectLengths = null;
		effectFrameIds = null;
		effectData = null;
	}

	private static int loadEffects(int pos) {
		effectCount = readByte(sceneData, pos);

		if (effectCount == 0)
			return pos + 1;
		pos++;
		effectIds = new short[effectCount];
		effectLengths = new short[effectCount];
		effectFrameIds = new short[effectCount][];
		effectData = new byte[effectCount][][];

		for (int i = 0; i < effectCount; i++) {
			effectIds[i] = readShort(sceneData, pos);
			pos += 2;

			byte n = readByte(sceneData, pos);
			pos += 1;

			effectLengths[i] = n;
			effectFrameIds[i] = new short[n];
			effectData[i] = new byte[n][];

			for (int j = 0; j < n; j++) {
				effectFrameIds[i][j] = readShort(sceneData, pos);
				pos += 2;

				int k = readByte(sceneData, pos);
				pos += 1;

				effectData[i][j] = new byte[k * 10];
				copyBytes(sceneData, pos, effectData[i][j]);
				pos += effectData[i][j].length;
			}
		}
		return pos;
	}

	public static void clearAnimCache() {
		animImages = null;
		animFrames = null;

		animFrameTotal = 0;
		animFlags = null;
	}

	private static Frame loadAnimFrame(int id) {
		DataInputStream in = null;

		if (animFrames == null) {

			try {
				in = openResourceStream(ResourcePaths.resourcePaths[0]);
				animFrameTotal = in.readShort();
				animFrames = new Frame[animFrameTotal];
				animFlags = new int[animFrameTotal];

			} catch (Exception e) {
			} finally {
				if (in != null) {
					try {
						in.close();
						// Every stream opened through openPackEntry refills offsetTable, so it is
						// dropped on close to free memory.
						offsetTable = null;
						System.gc();
						in = null;
					} catch (IOException e2) {
					}
				}
			}
		}

		try {
			// animFrames stays null if the header read above failed, and this line then throws.
			// The catch only logs it and the return line throws again.
			if (animFrames[id] == null) {
				in = openPackEntry(ResourcePaths.resourcePaths[0], id);
				in.readUnsignedShort();

				Frame aniFrame = new Frame();
				aniFrame.load(in);

				animFrames[id] = aniFrame;

				animFlags[id] = aniFrame.flags;
			}

		} catch (Exception e) {
			logMessage("anim");

		} finally {
			if (in != null) {
				try {
					in.close();
					offsetTable = null;
					System.gc();
				} catch (IOException e2) {
				}
			}

		}
		return animFrames[id];
	}

	// Sorts the ids, then reads the wanted frames in file order and skips the
	// entries between them.
	private static Frame[] loadAnimFrames(short[] ids) {
		DataInputStream in = null;

		int last = ids.length - 1;

		for (int i = 0; i < ids.length - 1; i++) {
			for (int j = 0; j < last - i; j++) {
				if (ids[j] > ids[j + 1]) {
					int temp = ids[j];
					ids[j] = ids[j + 1];
					ids[j + 1] = (short) temp;
				}
			}
		}

		// rows[0] is the number of entries before the first id. Each later row is the gap between
		// two sorted ids: ids 2, 3 and 7 give rows 2, 0 and 3. A duplicate id gives -1, and that
		// entry is never read.
		int[] rows = new int[ids.length];
		// An empty ids array throws here.
		rows[0] = ids[0];

		for (int i = 0; i < rows.length - 1; i++) {
			rows[i + 1] = ids[i + 1] - ids[i] - 1;
		}

		try {
			in = openResourceStream(ResourcePaths.resourcePaths[0]);

			if (animFrames == null) {
				animFrameTotal = in.readShort();
				animFrames = new Frame[animFrameTotal];
				animFlags = new int[animFrameTotal];

				// The frame file begins with a count and a 6-byte-per-entry index. The index must
				// be consumed so the stream lands on the first entry.
				offsetEntryCount = animFrameTotal;
				offsetTable = new byte[offsetEntryCount * 6];

				in.readFully(offsetTable, 0, offsetEntryCount * 6);
			} else {
				in.skip(2 + animFrameTotal * 6);
			}

			for (int i = 0; i < rows.length; i++) {
				// A zero gap means the stream already sits at this entry. It is read only if it is
				// not cached; a cached entry is skipped, so the stream stays in step with the gaps.
				if (rows[i] == 0) {
					if (animFrames[ids[i]] == null) {
						in.readUnsignedShort();

						Frame aniFrame = new Frame();
						aniFrame.load(in);

						animFrames[ids[i]] = aniFrame;
						animFlags[ids[i]] = aniFrame.flags;
					} else {
						in.skip(in.readUnsignedShort());
					}

				} else if (rows[i] > 0) {
					for (int k = 0; k < rows[i]; k++) {
						// Each skipped entry starts with its own length, which is the number of
						// bytes to skip.
						int jump = in.readUnsignedShort();
						in.skip(jump);
					}
					in.readUnsignedShort();

					Frame aniFrame = new Frame();
					aniFrame.load(in);

					animFrames[ids[i]] = aniFrame;

					animFlags[ids[i]] = aniFrame.flags;
				}
			}

		} catch (Exception e) {
			logMessage(e.toString() + "anim");

		} finally {
			if (in != null) {
				try {
					in.close();
					offsetTable = null;
					System.gc();
				} catch (IOException e2) {
				}
			}
		}
		return animFrames;
	}

	public static void prepareAnimImages(int idx, boolean secondImage) {

		if (animImages == null) {
			animImages = new Image[ImagePaths.imagePaths.length];
		}

		Frame currentAnimation = animFrames[idx];

		// Animations with bit 0 set carry no images, so nothing is loaded or bound for them.
		if ((currentAnimation.flags & 0x1) != 0)
			return;

		for (int i = 0; i < currentAnimation.imageIds.length; i++) {
			int imgIdx = currentAnimation.imageIds[i];

			if (animImages[imgIdx] == null) {
				if (secondImage) {
					DataInputStream in = null;

					try {
						in = openPackEntry("/ai.bin", imgIdx);

						int size = in.readUnsignedShort();
						byte[] data = new byte[size];
						in.readFully(data);

						animImages[imgIdx] = Image.createImage(data, 0,
								data.length);
					} catch (Exception e) {
					} finally {
						if (in != null) {
							try {
								in.close();
								offsetTable = null;
								System.gc();
							} catch (IOException e2) {
							}
						}
					}
				} else {

					try {
						String fullPath = splitAndJoin("/" + ImagePaths.imagePaths[imgIdx],
								".png", ".dat");
						animImages[imgIdx] = loadImageResource(fullPath);
					} catch (Exception e) {
						logMessage("   error animation image");
					}
				}
			}
		}

		// After the images load, every pooled or listed actor playing this animation gets its
		// image array rebound.
		for (int i = 0; i < activeActorCount; i++) {
			if (actors[i] != null) {
				if (actors[i].frame != null) {
					if (actors[i].type == idx) {

						actors[i].images = new Image[currentAnimation.imageIds.length];

						for (int j = 0; j < currentAnimation.imageIds.length; j++) {
							actors[i].images[j] = animImages[currentAnimation.imageIds[j]];
						}
					}
				}
			}
		}

		for (int i = 0; i < drawListCount; i++) {
			if (drawList[i] != null) {
				if (drawList[i].frame != null) {
					if (drawList[i].type == idx) {
						drawList[i].images = new Image[currentAnimation.imageIds.length];

						for (int j = 0; j < currentAnimation.imageIds.length; j++) {
							drawList[i].images[j] = animImages[currentAnimation.imageIds[j]];
						}
					}
				}
			}
		}
	}

	private static String splitAndJoin(String str, String sp1, String sp2) {
		ItemBag temp = splitString(str, sp1);
		StringBuffer ret = new StringBuffer();

		for (int i = 0; i < temp.size; i++) {
			ret.append(temp.get(i));

			if (i != temp.size - 1) {
				ret.append(sp2);
			}
		}

		logMessage(ret.toString());

		return ret.toString();
	}

	private static ItemBag splitString(String str, String sp) {
		ItemBag tempString = new ItemBag();
		String rest = str;
		String part = null;

		while (rest.indexOf(sp) != -1) {
			part = rest.substring(0, rest.indexOf(sp));
			rest = rest.substring(rest.indexOf(sp) + sp.length());

			tempString.add(part);
		}
		tempString.add(rest);
		return tempString;
	}

	// The resource files hold the image without its PNG signature.
	private static Image loadImageResource(String fullPath) {
		byte[] data = null;

		try {
			InputStream is = "".getClass().getResourceAsStream(fullPath);
			DataInputStream in = new DataInputStream(is);
			int size = in.readInt();

			// The stored data lacks the PNG signature, so it is put back in front: signature bytes
			// first, then size bytes from the file.
			data = new byte[size + GameConstants.pngSignature.length];

			for (int i = 0; i < GameConstants.pngSignature.length; i++) {
				data[i] = GameConstants.pngSignature[i];
			}

			for (int i = 0; i < size; i++) {
				data[i + GameConstants.pngSignature.length] = in.readByte();
			}
			in.close();

		} catch (Exception e) {
			logMessage(e.toString() + "图片加载错误" + fullPath);
		}
		// If the read failed, data is null and this line throws to the caller.
		return Image.createImage(data, 0, data.length);
	}

	public static void unloadAnimImages(int idx) {
		if (animFrames == null)
			return;
		Frame frame = animFrames[idx];

		for (int i = 0; i < frame.imageIds.length; i++) {
			int imgIdx = frame.imageIds[i];
			animImages[imgIdx] = null;

			for (int j = 0; j < activeActorCount; j++) {
				// This loop assumes every slot below activeActorCount holds an actor.
				if (actors[j].type == idx) {
					actors[j].setFlag(16, true);

					actors[j].images = null;
				}
			}
		}
		System.gc();
	}

	public static Image getCachedImage(int id) {

		if (images[id] == null) {
			try {

				images[id] = loadImageResource(splitAndJoin(ResourcePaths.resourcePaths[id], ".png",
						".dat"));
			} catch (Exception e) {
				logMessage("!!! " + ResourcePaths.resourcePaths[id]);
			}
		}

		return (Image) images[id];
	}

	private static void releaseImage(Image ai) {
		if (ai != null) {
			for (int i = 0; i < images.length; i++) {
				if (ai.equals(images[i])) {
					images[i] = null;
					return;
				}
			}
		}
	}

	public static void clearCachedImage(int id) {
		images[id] = null;
	}

	private static void resetActorPool() {

		drawListCount = 0;
		activeActorCount = 0;

		for (int i = 0; i < objectCapacity; i++) {

			actors[i].reset();
			actors[i].images = null;

			actors[i].activeIndex = -1;
		}
	}

	private static void allocateObjects() {
		drawListCount = 0;
		activeActorCount = 0;

		actors = new Actor[objectCapacity];
		drawList = new Actor[objectCapacity];

		for (int i = 0; i < objectCapacity; i++) {

			actors[i] = new Actor();
			actors[i].activeIndex = -1;
		}
		freeIndex = objectCapacity;
		pendingActors = 0;
	}

	public static Actor createObject(int type, int id, boolean isPool) {
		Actor actor;
		loadAnimFrame(type);
		prepareAnimImages(type, false);

		if (isPool) {
			// Pooled actors are taken from the end of actors downward, so freeIndex counts the
			// slots still free. It reaches -1 after objectCapacity creations.
			freeIndex -= 1;
			actor = actors[freeIndex].init(freeIndex, type, id);

			actors[freeIndex].activate();
			pendingActors++;
		} else {
			actor = new Actor();
			// Actors outside the pool take the current freeIndex as their slot number without
			// claiming it.
			actor.init(freeIndex, type, id);
		}
		return actor;
	}

	private static void swapObjects(Actor[] arr, int p1, int p2) {
		Actor temp = arr[p2];
		arr[p2] = arr[p1];
		arr[p1] = temp;
	}

	public static Actor findObjectById(int id) {
		for (int i = 0; i < actors.length; i++) {
			if (id == actors[i].id)
				return actors[i];
		}

		return null;
	}

	private static void removeObject(int type) {

		int i;
		if (type < sceneActorCount) {
			i = type;

			actors[type].reset();

			actors[type].activeIndex = i;

			actors[type].setFlag(28, true);
		} else {
			i = type;
			actors[i].activeIndex = -1;
			actors[i].reset();

			// The loop swaps the cleared actor toward the end of the active range, moving each
			// later actor down one place.
			for (; i < activeActorCount - 1; i++) {
				actors[i + 1].activeIndex--;

				Actor temp = actors[i + 1];
				actors[i + 1] = actors[i];
				actors[i] = temp;
			}
			activeActorCount--;
		}
		collectActiveObjects();

	}

	private static void collectActiveObject(int id) {
		Actor obj = actors[id];

		// Inactive, flagged, frameless and image-less actors are left out of the bullets list.
		if (obj.activeIndex <= -1 || obj.hasFlag(80)
				|| obj.frame == null || (obj.frame.flags & 1) != 0) {
			return;
		}
		drawList[drawListCount] = obj;
		drawListCount++;
	}

	public static void collectActiveObjects() {

		drawListCount = 0;

		for (int i = 0; i < activeActorCount; i++)
			collectActiveObject(i);

	}

	private static void logMessage(String s) {
		System.out.println(s);
	}

	private static DataInputStream openResourceStream(String path) {
		InputStream is = path.getClass().getResourceAsStream(path);
		return new DataInputStream(is);
	}

	// Reads the offset table of a packed resource and positions the stream at
	// the entry id.
	private static DataInputStream openPackEntry(String path, int id)
			throws Exception {
		InputStream is = path.getClass().getResourceAsStream(path);
		DataInputStream in = new DataInputStream(is);
		offsetEntryCount = in.readUnsignedShort();
		offsetTable = new byte[offsetEntryCount * 6];
		in.readFully(offsetTable, 0, offsetEntryCount * 6);

		int offset = 0;
		// Each index entry is 6 bytes: a 4-byte end offset, then a 2-byte unit id. A unit id of -1
		// (0xFFFF read into a short) means the entry has its own data. Any other value means the
		// entry reuses the data of that unit.
		short unitId = (short) readUnsigned(offsetTable, id * 6 + 4, 2);

		if (unitId == -1) {
			// An entry's data starts at the previous entry's end offset; entry 0 starts at 0.
			// While the offset read is -1, the loop steps back one entry at a time. The loop reads
			// index -1 if no earlier entry holds a real offset.
			offset = (id > 0) ? readUnsigned(offsetTable, (id - 1) * 6, 4) : 0;

			for (int i = id - 1; offset == -1; offset = readUnsigned(offsetTable,
					i-- * 6, 4))
				;

		} else {
			offset = (unitId > 0) ? readUnsigned(offsetTable, (unitId - 1) * 6, 4) : 0;

			for (int i = unitId - 1; offset == -1; offset = readUnsigned(offsetTable,
					i-- * 6, 4)) {
			}
		}
		// The offset is counted from the end of the index table, since the stream is already
		// positioned there.
		in.skip(offset);
		return in;
	}

	private static int getPackEntrySize(int id) {
		int startOffs = 0;
		if (id > 0) {
			startOffs = readUnsigned(offsetTable, (id - 1) * 6, 4);
		}

		// The size is this entry's end offset minus the previous one's. If entry 3 ends at 900 and
		// entry 2 at 700, the size is 200.
		int endOffs = readUnsigned(offsetTable, id * 6, 4);
		return endOffs - startOffs;
	}

	public static final int readUnsigned(byte buffer[], int offset, int nrOfBytes) {
		int value = 0;
		for (int i = 0; i < nrOfBytes; i++) {
			value = (value << 8) | (buffer[offset + i] & 0xFF);
		}
		return value;
	}

	public static short readShort(byte buffer[], int offset) {
		return (short) ((buffer[offset] << 8) + (buffer[offset + 1] & 0xFF));
	}

	public static byte readByte(byte buffer[], int offset) {
		return buffer[offset];
	}

	private static byte[] copyBytes(byte b[], int offset, byte dst[]) {
		System.arraycopy(b, offset, dst, 0, dst.length);
		return dst;
	}

	private static void loadSound(int idx) {
		if (musicPlayers[idx] == null) {
			DataInputStream in = null;

			try {
				in = openPackEntry(ResourcePaths.resourcePaths[96], idx);

				int size = getPackEntrySize(idx);
				byte[] data = new byte[size];
				in.readFully(data);

				InputStream is = new ByteArrayInputStream(data);

				musicPlayers[idx] = Manager.createPlayer(is,
						"audio/midi");
				musicPlayers[idx].realize();

				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
						offsetTable = null;
						System.gc();
					} catch (IOException e2) {
					}
				}
			}

			lastSoundTime = System.currentTimeMillis();
		}
	}

	public static void playSound(int idx, int loops) {

		if (idx < 0) {
			return;
		}
		currentLoops = loops;

		currentSound = idx;

		// The requested sound is still recorded while sound is off or isCanvasHidden is set, so it
		// can be started later.
		if (!isSoundOn || isCanvasHidden) {
			return;
		}

		if (musicPlayers == null) {
			try {
				DataInputStream in = openPackEntry(ResourcePaths.resourcePaths[96], 0);
				byte data[] = null;

				in.close();

				musicPlayers = new Player[offsetEntryCount];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		loadSound(idx);

		// State 400 is Player.STARTED. A playing or missing player causes the sound recorded as
		// current to be stopped before this one starts.
		if (musicPlayers[idx] == null || musicPlayers[idx].getState() == 400) {
			stopCurrentSound();
		}

		try {
			long elapsed = System.currentTimeMillis() - lastSoundTime;

			// Restarts within 100 ms of the last load or stop wait first.
			if (elapsed < 100) {
				Thread.sleep(100);
			}

			currentLoops = loops;
			currentSound = idx;

			musicPlayers[idx].setLoopCount(loops);
			musicPlayers[idx].start();
		} catch (Exception e) {
			logMessage("pSd");
		}
	}

	private static void stopSound(int idx, boolean release) {

		if (idx < 0)
			return;
		if (musicPlayers == null || musicPlayers[idx] == null) {
			return;
		}
		try {
			musicPlayers[idx].stop();

			if (release) {
				musicPlayers[idx].close();
				musicPlayers[idx] = null;

				currentSound = -1;
				currentLoops = -1;
				System.gc();
			}
			lastSoundTime = System.currentTimeMillis();

		} catch (Exception e) {
			logMessage("sSd");
		}
	}

	private static void stopCurrentSound() {

		stopSound(currentSound, false);

	}

	public static void resetInput() {

		// Keys held at reset are counted as released on the next read.
		releasedKeys = releasedKeys | pressedKeys;
		doublePressedKeys = 0;
		lastPressedKeys = 0;
		pressedKeys = 0;
		heldKeys = 0;
		pressTicks = 0;

		keyMask = 0;
		for (int i = 0; i < 32; i++) {
			keyBits[i] = 0;
		}
	}

	private static int readInputState() {
		return keyMask;
	}

	private static void updateInput() {
		int currentInput = readInputState();

		// Pressed means down now but not last tick. Released means down last tick but not now.
		pressedKeys = ~heldKeys & currentInput;

		releasedKeys = heldKeys & ~currentInput;

		heldKeys = currentInput;

		pressTicks++;

		if (pressedKeys != 0) {

			// the same key pressed again within 4 ticks counts as a double press
			if (lastPressedKeys != 0 && pressTicks < 4 && lastPressedKeys == pressedKeys) {
				doublePressedKeys = pressedKeys;
				lastPressedKeys = 0;
			} else {
				pressTicks = 0;
				doublePressedKeys = 0;
				lastPressedKeys = pressedKeys;
			}

		} else if (doublePressedKeys != 0) {
			doublePressedKeys = 0;
		}

	}

	public static boolean isKeyHeld(int key) {
		if ((heldKeys & key) != 0)
			return true;
		return false;
	}

	public static boolean isKeyPressed(int key) {
		if ((pressedKeys & key) != 0)
			return true;
		return false;
	}

	public final void keyPressed(int keyCode) {
		// debug keys that change the player's stats and gold; off unless debugKeys is set
		if (debugKeys && keyCode == Canvas.KEY_NUM9) {
			player.hp += 200;
			player.maxHp += 200;
			player.mp += 200;
			player.maxMp += 200;
			player.attack += 100;
			player.defense += 100;
			gold = 10000000;
		}
		if (debugKeys && keyCode == Canvas.KEY_POUND) {
			player.hp = 100;
			player.maxHp = 100;
			player.mp = 100;
			player.maxMp = 100;
			player.attack = 1;
			player.defense = 1;
			gold = 10000000;
		}
		if (debugKeys && keyCode == Canvas.KEY_STAR) {
			player.hp = 10000;
			player.maxHp = 10000;
			player.mp = 10000;
			player.maxMp = 10000;
			player.attack = 10000;
			player.defense = 10000;
			gold = 10000000;
		}

		int key = keyToMask(keyCode);

		pressKeyMask(key);
	}

	public final void keyReleased(int keyCode) {

		int key = keyToMask(keyCode);

		releaseKeyMask(key);
	}

	private static void pressKeyMask(int key) {

		keyMask |= key;
	}

	private static void releaseKeyMask(int key) {

		keyMask &= ~key;
	}

	// Maps a key code to its bit in keyMask; 0 for unknown keys.
	private int keyToMask(int keyCode) {
		int bit = 0;

		switch (keyCode) {

		case Canvas.KEY_POUND:
			bit = 1048576;
			break;

		case Canvas.KEY_STAR:
			bit = 524288;
			break;

		case Canvas.KEY_NUM0:
			bit = 65536;
			break;

		case Canvas.KEY_NUM1:
			bit = 4096;
			break;

		case Canvas.KEY_NUM2:
			bit = 256;
			break;

		case Canvas.KEY_NUM3:
			bit = 8192;
			break;

		case Canvas.KEY_NUM4:
			bit = 512;
			break;

		case Canvas.KEY_NUM5:
			bit = 128;
			break;

		case Canvas.KEY_NUM6:
			bit = 1024;
			break;

		case Canvas.KEY_NUM7:
			bit = 16384;
			break;

		case Canvas.KEY_NUM8:
			bit = 2048;
			break;

		case Canvas.KEY_NUM9:
			bit = 32768;
			break;

		default:
			try {

				// Keys not on the number pad map through their game action to the direction bits
				// 1, 2, 4 and 8.
				switch (getGameAction(keyCode)) {
				case Canvas.UP:
					return 4;
				case Canvas.LEFT:
					return 1;
				case Canvas.RIGHT:
					return 2;
				case Canvas.DOWN:
					return 8;
				}
			} catch (Exception e) {
			}

			// soft keys
			switch (Math.abs(keyCode)) {

			case 5:
			case 20:
				bit = 16;
				break;
			case 6:
			case 21:
				bit = 32;
				break;

			case 7:
			case 22:
				bit = 64;
				break;

			}
		}

		return bit;
	}

   public static void drawSpriteRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor, boolean toScreenBuffer, int originX, int originY) {
      int offset = computeAnchorOffset(anchor, transform, width, height);
      // The high 16 bits hold the x offset; the mask removes sign bits the arithmetic shift would
      // carry in, so a packed x of 0x8000 or more is read as positive here.
      int drawX = x - ((short)(offset >> 16) & '\uffff');
      int drawY = y - (short)(offset & '\uffff');
      if(toScreenBuffer) {
         // The buffer target is placed relative to the background image: its horizontal centre and
         // its bottom edge line up with the (originX, originY) point.
         actorBufferGraphics.drawRegion(image, srcX, srcY, width, height, transform, drawX - originX + actorBufferImage.getWidth() / 2, drawY - originY + actorBufferImage.getHeight(), 20);
      } else {
         graphics.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY, 20);
      }

   }

   public static void drawFrame(Graphics graphics, int frame, Image image, int x, int y, int transform, int anchor, int frameWidth, int frameHeight) {
      // A frame of -1 means nothing is drawn.
      if(frame != -1) {
         // Frames are laid out row-major in a grid; with a 100-pixel-wide image and 20-pixel
         // frames, frame 7 sits at column 2, row 1, which is source (40, frameHeight).
         int columns = image.getWidth() / frameWidth;
         drawSpriteRegion(graphics, image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight, transform, x, y, anchor, false, x, y);
      }
   }

   // Draws text using a strip of glyph images; glyphs are looked up by their position in the charset string.
   public static void drawImageText(Graphics graphics, Image image, String text, String charset, int x, int y, int charWidth, int charHeight, int anchor, int spacing, int minDigits) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(text);

      // Left-pads with zeros up to minDigits, so "7" with minDigits 3 is drawn as "007"; longer
      // text is never truncated.
      for(int length = buffer.length(); length < minDigits; ++length) {
         buffer.insert(0, "0");
      }

      String padded = buffer.toString();
      int length = padded.length();
      // The anchor width includes one extra spacing beyond the glyph cells, so centred or
      // right-anchored text is shifted by that spacing as well.
      int offset = computeAnchorOffset(anchor, 0, length * charWidth + spacing, charHeight);
      int drawX = x - ((offset & ~0xffff) >> 16);
      int drawY = y - (offset & '\uffff');

      for(int index = 0; index < length; drawX += charWidth + spacing) {
         int glyph;
         // Characters missing from the charset still advance the pen, leaving a blank cell.
         if((glyph = charset.indexOf(padded.charAt(index))) != -1) {
            drawSpriteRegion(graphics, image, glyph * charWidth, 0, charWidth, charHeight, 0, drawX, drawY, 0, false, 0, 0);
         }

         ++index;
      }

   }

   public static void fillScreen(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.fillRect(0, 0, 240, 320);
   }

   // Returns the anchor offset packed as (x << 16) | y.
   private static int computeAnchorOffset(int anchor, int transform, int width, int height) {
      int offsetX = 0;
      int offsetY = 0;
      // Transform bit 4 swaps axes, so the width and height used for anchoring are exchanged
      // before the offsets are computed.
      if((transform & 4) != 0) {
         int swap = width;
         width = height;
         height = swap;
      }

      // Anchor bit 64 is rejected outright; bits 1 and 8 choose horizontal centre or right, and
      // bits 2 and 32 choose vertical centre or bottom.
      if((anchor & 64) != 0) {
         throw new IllegalArgumentException();
      } else {
         if((anchor & 1) != 0) {
            offsetX = width >> 1;
         } else if((anchor & 8) != 0) {
            offsetX = width;
         }

         if((anchor & 2) != 0) {
            offsetY = height >> 1;
         } else if((anchor & 32) != 0) {
            offsetY = height;
         }

         return offsetX << 16 | offsetY;
      }
   }

   public static String[] wrapText(String text, Font textFont, int maxWidth, char lineBreak) {
      Vector lines = new Vector();

      try {
         // A trailing lineBreak is appended so the final segment is always emitted by the break
         // branch.
         String source = (new StringBuffer(String.valueOf(text))).append(lineBreak).toString();
         int breakPos = 0;
         int lineStart = 0;

         for(int index = 0; index < source.length(); ++index) {
            char current;
            boolean isBreak = (current = source.charAt(index)) == lineBreak;
            // Characters at or above 255 count as break points themselves, so text in such scripts
            // can wrap between any two characters.
            if((current == ' ' || current == ',') && isNarrowChar(current) || isBreak || !isNarrowChar(current)) {
               breakPos = index;
            }

            boolean overflow;
            // On overflow the line ends just before the current character, which starts the next
            // line; after a break character, lineStart skips past it.
            if((overflow = textFont.stringWidth(source.substring(lineStart, index + 1)) > maxWidth) || isBreak) {
               if(overflow) {
                  breakPos = index;
               }

               lines.addElement(source.substring(lineStart, breakPos));
               if(isBreak) {
                  lineStart = breakPos + 1;
               } else {
                  lineStart = breakPos;
               }
            }
         }
      } catch (Exception e) {
         logMessage("subS");
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   private static boolean isNarrowChar(char c) {
      return (short)c < 255;
   }

   // Reads a UTF-16 text resource (after its 2-byte marker) into lines.
   private static String[] readLines(String path) {
      StringBuffer buffer = new StringBuffer();
      Vector lines = new Vector();

      try {
         DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
         // The first two bytes are skipped as a marker before UTF-16 chars are read.
         stream.skip(2L);

         char current;
         // A char is never -1, so this loop ends only through EOFException.
         while((current = stream.readChar()) != -1) {
            if(current == '\n') {
               // The last buffered character before each newline is dropped, which assumes CRLF
               // line endings; an empty line before a newline would throw here.
               buffer.deleteCharAt(buffer.length() - 1);
               lines.addElement(buffer.toString());
               buffer.delete(0, buffer.length());
            } else {
               buffer.append(current);
            }
         }

         stream.close();
      } catch (EOFException e) {
         ;
      } catch (IOException e) {
         logMessage(path);
      }

      // Text after the last newline is kept as a final line.
      if(buffer.length() > 0) {
         lines.addElement(buffer.toString());
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   public static void drawArrowLeft(Graphics graphics, int x, int y) {
      drawFrame(graphics, 0, getCachedImage(161), x, y - 14, 0, 20, 21, 14);
   }

   private static void drawArrowRightAlt(Graphics graphics, int x, int y) {
      drawFrame(graphics, 1, getCachedImage(161), x - 21, y - 14, 0, 20, 21, 14);
   }

   private static void drawArrowCenter(Graphics graphics, int x, int y) {
      drawFrame(graphics, 2, getCachedImage(161), x, y - 14, 0, 20, 21, 14);
   }

   public static void drawArrowRight(Graphics graphics, int x, int y) {
      drawFrame(graphics, 1, getCachedImage(161), x - 21, y - 14, 0, 20, 21, 14);
   }

   private void mergeSortSprites(Actor[] sprites, int count) {
      if(count > 1) {
         int leftCount = count >> 1;
         int rightCount = count - (count >> 1);
         Actor[] left = new Actor[leftCount];
         Actor[] right = new Actor[rightCount];

         for(int i = 0; i < leftCount; ++i) {
            left[i] = sprites[i];
         }

         for(int i = leftCount; i < count; ++i) {
            right[i - leftCount] = sprites[i];
         }

         this.mergeSortSprites(left, leftCount);
         this.mergeSortSprites(right, rightCount);
         // Without depth sorting, sprites are ordered by y times scale through the merge; with
         // it, each pair is swapped when their frame boxes overlap on the bottom and right edges,
         // the first one's top or left already lies past the second's far edge, and the two
         // halves' merge order is not used.
         if(!depthSortEnabled) {
            mergeSprites(sprites, left, right, leftCount, rightCount);
         } else {
            for(int i = 0; i < count; ++i) {
               for(int j = i + 1; j < count; ++j) {
                  int firstOffset = getFrameOffset(sprites[i].type, sprites[i].frameIndex * sprites[i].scale);
                  // getFrameOffset packs the left in the high 16 bits and the top in the low 16
                  // bits; both are read back as signed shorts.
                  short firstTop = (short)(firstOffset & '\uffff');
                  short firstLeft = (short)(firstOffset >> 16 & '\uffff');
                  int firstRight = firstLeft + sprites[i].bounds[2];
                  int firstBottom = firstTop + sprites[i].bounds[3];
                  int secondOffset = getFrameOffset(sprites[j].type, sprites[j].frameIndex * sprites[j].scale);
                  short secondTop = (short)(secondOffset & '\uffff');
                  short secondLeft = (short)(secondOffset >> 16 & '\uffff');
                  int secondRight = secondLeft + sprites[j].bounds[2];
                  int secondBottom = secondTop + sprites[j].bounds[3];
                  if(firstBottom > secondTop && firstRight > secondLeft && (firstTop >= secondBottom || firstLeft >= secondRight)) {
                     Actor swap = sprites[j];
                     sprites[j] = sprites[i];
                     sprites[i] = swap;
                  }
               }
            }
         }
      }

   }

   private static void mergeSprites(Actor[] target, Actor[] left, Actor[] right, int leftCount, int rightCount) {
      int leftIndex = 0;
      int rightIndex = 0;

      for(int index = 0; index < leftCount + rightCount; ++index) {
         // A tie in isSpriteBehind takes the left element, so equal keys keep their input order.
         if(leftIndex < leftCount && rightIndex < rightCount && isSpriteBehind(left[leftIndex], right[rightIndex])) {
            target[index] = left[leftIndex];
            ++leftIndex;
         } else if(leftIndex < leftCount && rightIndex < rightCount && !isSpriteBehind(left[leftIndex], right[rightIndex])) {
            target[index] = right[rightIndex];
            ++rightIndex;
         } else if(leftIndex >= leftCount) {
            target[index] = right[rightIndex];
            ++rightIndex;
         } else if(rightIndex >= rightCount) {
            target[index] = left[leftIndex];
            ++leftIndex;
         }
      }

   }

   private static int[] getImagePixels(Image image) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = new int[width * height];
      image.getRGB(pixels, 0, width, 0, 0, width, height);
      return pixels;
   }

   private static Image createImageFromPixels(int[] pixels, int width, int height) {
      return Image.createRGBImage(pixels, width, height, true);
   }

   // Inverts RGB channels, keeping alpha; opaque white becomes fully transparent first.
   private static Image invertImageColors(Image image) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = getImagePixels(image);

      for(int row = 0; row < height; ++row) {
         for(int col = 0; col < width; ++col) {
            // Opaque white (-1) is first made fully transparent white, so it ends as transparent
            // black after inversion.
            if(pixels[row * width + col] == -1) {
               pixels[row * width + col] = 16777215;
            }

            int pixel = pixels[row * width + col];
            // Each colour channel becomes 255 minus itself while alpha is kept; for example,
            // opaque 0xFF102030 becomes 0xFFEFDFCF.
            pixels[row * width + col] = (pixel & ~0xffffff) >> 24 << 24 | 255 - ((pixel & 16711680) >> 16) << 16 | 255 - ((pixel & '\uff00') >> 8) << 8 | 255 - (pixel & 255);
         }
      }

      return createImageFromPixels(pixels, width, height);
   }

   /** The top-left of frame of animation animId, relative to the actor, as (left << 16) | top. */
   private static int getFrameOffset(int animId, int frame) {
      short[] r = animFrames[animId] == null ? null : animFrames[animId].get(0, frame);
      return r == null ? 0 : r[5] << 16 | r[6] & 0xFFFF;
   }

   private static boolean isSpriteBehind(Actor first, Actor second) {
      return first.y * first.scale <= second.y * second.scale;
   }
}
