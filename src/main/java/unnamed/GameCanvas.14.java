package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that also owns the static game data tables. Each table is filled from a binary resource
 * by one of the load methods below.
 */
public final class GameCanvas extends Canvas implements Runnable, GameConstants {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int screenWidth;
    public static final int lineHeight;
    public static boolean globalFlag;
    public static Main game;
    public boolean needsRedraw;
    public boolean dirty;
    public static int currentLevel;
    public static int menuIndex;
    public static boolean dialogOpen2;
    public static boolean isDirty;
    public boolean dirty2;
    public boolean isMenuOpen2;
    public static GameState gameState;
    public int stateValue;
    public static String disableLabel;
    public static String title;
    public boolean isDialogOpen2;
    public boolean isBusy;
    public byte keyDirection;
    public byte menuCol;
    public byte menuPage;
    public static byte difficulty;
    public static boolean debugFlag;
    public static boolean optionFlag;
    public static boolean[] flags;
    public static int recordIndex;

    public Item[] actorSlots;

    public Card[] equipSlots;

    public static final int dialogTextY2;

    public static boolean isInputHidden;
    public int inputCursor;
    public String[] inputHistory;
    public int inputHistoryIndex;

    public static Card[] cards;
    public static ActorList actorBackup;
    public static Item[] actorPool;
    public static Task[] taskTable;

    public static Skill[] itemPool;
    public static Hero[] enemies;
    public static Trade[] stageTable;
    public static DialogBox[] dialogPool;
    public static Bullet[] bulletPool;

    // 宠物天赋
    public static Effect[] effectPool;

    public static String[] sceneNames;
    public static String[] itemNames;
    public static Drop[] drops;

    /**
     * Stores up to four option labels and opens the menu scene. A size above 4 leaves the extra
     * slots null. The selection always restarts at the first entry.
     */
    public final void setMenuOptions(int size, String s0, String s1, String s2, String s3) {
        this.inputCursor = size;
        this.inputHistory = new String[size];
        if ((!s0.equals("") || s0 != null) && size >= 1) {
            this.inputHistory[0] = s0;
        }
        if ((!s1.equals("") || s1 != null) && size >= 2) {
            this.inputHistory[1] = s1;
        }
        if ((!s2.equals("") || s2 != null) && size >= 3) {
            this.inputHistory[2] = s2;
        }
        if ((!s3.equals("") || s3 != null) && size >= 4) {
            this.inputHistory[3] = s3;
        }
        this.inputHistoryIndex = 0;
        isInputHidden = true;
        // Switches to scene 26. closeMenu returns to scene 10.
        this.startScene((byte) 26, 4);
    }
    /**
     * Drops the option labels and clears the hidden-input flag before returning to scene 10. This
     * keeps a later menu from showing stale entries.
     */
    private void closeMenu() {
        this.inputHistory = null;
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
            --this.inputHistoryIndex;
            // Wraps from the first entry to the last. With 4 options, index -1 becomes 3.
            if (this.inputHistoryIndex < 0) {
                this.inputHistoryIndex = this.inputCursor - 1;
            }
        } else if (this.isKeyPressed(2056)) {
            ++this.inputHistoryIndex;
            // Wraps from the last entry to the first. With 4 options, index 4 becomes 0.
            if (this.inputHistoryIndex > this.inputCursor - 1) {
                this.inputHistoryIndex = 0;
            }
        }
    }

    private static void drawTreasureBoxPrompt(final Graphics g) {
        final String msg = "\u5b9d\u7bb1\u6709\u9501\uff0c\u662f\u5426\u5f00\u542f";
        // Centres the text on a 240-pixel-wide line. A string 100 pixels wide starts at x = (240 -
        // 100) >> 1 = 70.
        int x = (240 - GameCanvas.font.stringWidth(msg) >> 1);
        drawOutlinedString(g, msg, x,GameCanvas.dialogTextY2);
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

    public static void setHandler(final ActorList playerActor) {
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
            GameCanvas.cards = new Card[i = dis.readUnsignedShort()];
            for (int i2 = 0; i2 < i; i2++) {
                final Card card = new Card();
                // The id is the record's position, so it doubles as the index into cards.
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
                GameCanvas.cards[i2] = card;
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
            GameCanvas.actorPool = new Item[i = dis.readUnsignedShort()];
            for (int i2 = 0; i2 < i; i2++) {
                final Item item = new Item();
                item.id = (short)i2;
                item.name = dis.readUTF();
                item.description = dis.readUTF();
                item.price = dis.readShort();
                item.quality = dis.readByte();
                item.category = dis.readByte();
                item.element = dis.readByte();
                item.attack = dis.readShort();
                item.defense = dis.readShort();
                item.iconPath = dis.readUTF();
                item.effectName = dis.readUTF();
                item.kind = dis.readByte();
                item.rank = dis.readByte();
                item.slot = dis.readByte();
                GameCanvas.actorPool[i2] = item;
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
            GameCanvas.itemPool = new Skill[i = dis.readUnsignedShort()];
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

                GameCanvas.itemPool[i2] = item;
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
     * This must run after loadSkills and loadPetTalents. Each enemy indexes into itemPool and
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
                enemy.statExpr1 = dis.readUTF();
                // Each stat is evaluated as soon as its expression is read, with the enemy as the
                // target. So an expression can only rely on fields that were set earlier in this
                // record.
                enemy.stat1 = evalExpression(enemy, 1, enemy.statExpr1);
                enemy.statExpr2 = dis.readUTF();
                enemy.stat2 = evalExpression(enemy, 1, enemy.statExpr2);
                enemy.statExpr3 = dis.readUTF();
                enemy.stat3 = evalExpression(enemy, 1, enemy.statExpr3);
                enemy.statExpr4 = dis.readUTF();
                // Stats 4 and 5 are narrowed to byte. A result of 200 is stored as -56.
                enemy.stat4 = (byte)evalExpression(enemy, 1, enemy.statExpr4);
                enemy.statExpr5 = dis.readUTF();
                enemy.stat5 = (byte)evalExpression(enemy, 1, enemy.statExpr5);
                enemy.statExpr6 = dis.readUTF();
                enemy.stat6 = evalExpression(enemy, 1, enemy.statExpr6);
                // Both indices are signed bytes, so a stored value above 127 becomes negative and
                // fails the array lookup.
                byte i3 = dis.readByte();
                byte i4 = dis.readByte();
                enemy.skill = itemPool[i3];
                enemy.effect = effectPool[i4];
                enemy.effectList.setEffect(enemy.effect);
                enemy.skillList.setSkill(enemy.skill);
                // stat0 comes after skill and effect in the file. It is evaluated last, once those
                // are assigned.
                enemy.statExpr0 = dis.readUTF();
                enemy.stat0 = evalExpression(enemy, 1, enemy.statExpr0);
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
            GameCanvas.stageTable = new Trade[i = dis.readUnsignedShort()];
            for (int i2 = 0; i2 < i; i2++) {
                final Trade entry = new Trade();
                // The leading string is read only to advance to the from and to names.
                final String text = dis.readUTF();
                entry.fromName = dis.readUTF();
                entry.toName = dis.readUTF();
                GameCanvas.stageTable[i2] = entry;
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
            GameCanvas.dialogPool = new DialogBox[i = dis.readUnsignedShort()];
            for (int i2 = 0; i2 < i; i2++) {
                final DialogBox role = new DialogBox();
                final String name = dis.readUTF();
                dis.readUTF();
                dis.readByte();
                dis.readShort();
                role.title = dis.readUTF();
                role.text = dis.readUTF();
                role.option1 = dis.readUTF();
                role.option2 = dis.readUTF();
                dis.readByte();
                role.type = dis.readByte();
                role.expression = dis.readUTF();
                // The result is discarded. The expression is still evaluated against the dialog
                // box. A failing expression aborts the load of every later entry.
                evalExpression(role, 0, role.expression);
                // Trailing int per record, read only to keep alignment.
                dis.readInt();
                GameCanvas.dialogPool[i2] = role;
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
            GameCanvas.bulletPool = new Bullet[i = dis.readUnsignedShort()];
            for (int i2 = 0; i2 < i; i2++) {
                final Bullet bullet = new Bullet();
                // The id is cast to byte, so positions above 127 wrap.
                bullet.id = (byte)i2;
                bullet.name = dis.readUTF();
                bullet.description = dis.readUTF();
                // This byte and the string after speed are read only to stay aligned.
                dis.readByte();
                bullet.speed = dis.readShort();
                dis.readUTF();
                bullet.damage = dis.readShort();
                GameCanvas.bulletPool[i2] = bullet;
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
                effect.animName = dis.readUTF();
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
                drop.type = dis.readByte();
                drop.category = dis.readByte();
                drop.name = dis.readUTF();
                drop.count = dis.readByte();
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

}
