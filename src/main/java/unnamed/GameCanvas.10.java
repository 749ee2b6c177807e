package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int screenWidth;
    public static final int lineHeight;
    public static boolean paused = false;
    public static boolean soundEnabled;
    public static Main game;
    public boolean needsRedraw;
    public boolean dirty = false;
    public static int currentMenu = 0;
    public static int menuIndex = 0;
    public static boolean isDirty;
    public boolean dirty2;
    public static boolean hasSaveData = false;
    public static boolean battleStarted = false;
    public static Campaign campaign;
    public static PlayerData player;
    public static ItemBag deckList;
    public static ItemBag bulletList;
    public static ItemBag cardDeck;
    public static ItemBag cardStack;
    public static int battleStep;
    public static int gold = 0;
    public static boolean isReloading = false;
    public static Actor battleSprite;
    public static boolean isDialogOpen;
    public static int animFrame;
    public int cursorX2;
    public int cursorY;
    public static byte avatarId;
    public static boolean isDataLoaded = false;
    public static Equipment bestDefense;
    public static Equipment armorSlot;
    public static String[] messageLines;
    public int dialogIndex;
    public byte activeSide = 0;
    public boolean bothReady = false;
    public boolean ceremonyDone = false;
    public ItemBag particleList;
    public Hero firstHero;
    public static Actor firstHeroSprite;
    public static Actor reserveList;
    public Hero cursorHero;
    public static Actor popupSprite;
    public int extraSkillCount;
    public static byte cursorIndex;
    public static boolean isSubMenuOpen;
    public byte menuCursor;
    public static byte gameMode;
    public boolean detailView;
    public byte altMenuIndex;
    public static byte unlockedSlots;
    public static boolean isShowingRecord = false;
    public static int comboCount;
    public int helpLineCount;
    public boolean isHelpScrolling;
    public boolean isExitConfirm;
    public static long frameStartTime;
    public static long cooldownMs;
    public static byte screenState;
    public static int fadeTicks;
    public boolean isSubmenuOpen;
    public static final int dialogHeight;
    public static final int dialogY;
    public static final int dialogTextY2;
    public static Equipment[] cards;
    public static Effect[] effectPool;
    public static int currentSound;

    private void handleCeremonyKeys() { // 处理升级相关的界面
        if (GameCanvas.popupSprite != null) {
            // An open promotion popup blocks all input on this screen until it is cleared
            // elsewhere.
            return;
        }
        if (ceremonyDone) { // 升阶提示
            if (isKeyPressed(64)) {
                ceremonyDone = false;
                return;
            }
            if (isKeyPressed(176)) {
                // dialogIndex holds the promotion price here; gold is only deducted once the popup
                // has been created.
                if (gold >= dialogIndex) {
                    popupSprite = createObject(120, 0, false);
                    popupSprite.x = 120;
                    popupSprite.y = 160;
                    addMoney(-dialogIndex, false);
                    ceremonyDone = false;
                }else {
                    ceremonyDone = false;
                    showMessage("金钱不足");
                }
            }
            return;
        }
        if (isKeyPressed(64)) { // 取消，退出升阶界面
            // The first cancel with both heroes chosen and bothReady set only steps back out of
            // the confirm state; a second cancel clears the selection and leaves the screen.
            if (bothReady && firstHero != null && cursorHero != null) {
                bothReady = false;
                return;
            }
            bothReady = false;
            firstHero = null;
            cursorHero = null;
            particleList.clear();
            GameCanvas.startScene((byte)15, 2);
            return;
        }
        // Left and right both just toggle activeSide between 0 and 1, and are ignored while a full
        // pair waits for confirmation.
        if (isKeyPressed(513)) { // 左
            if (firstHero != null && cursorHero != null && bothReady) {
                return;
            }
            if (activeSide == 1) {
                activeSide = 0;
                return;
            }
            activeSide = 1;
            return;
        } else if (isKeyPressed(1026)) { // 右
            if (firstHero != null && cursorHero != null && bothReady) {
                return;
            }
            if (activeSide == 0) {
                activeSide = 1;
                return;
            }
            activeSide = 0;
            return;
        } else if (isKeyPressed(2056)) { // 向下
            // Pressing down arms the fusion only when both slots are filled; it never disarms it.
            if (firstHero != null && cursorHero != null && !bothReady) {
                bothReady = true;
            }
            return;
        } else if (isKeyPressed(176)) { // 确定
            // With both heroes chosen and armed, confirm opens the promotion prompt instead of the
            // picker.
            if (firstHero != null && cursorHero != null && bothReady) {
                ceremonyDone = true;
                return;
            }
            cursorIndex = 0;
            // 筛选当前一侧可选的英雄
            particleList = filterAvailable(activeSide, cardDeck);
            // bothReady doubles as the "picking a fusion partner" flag that updateBattleMenu reads
            // to choose its menu layout.
            bothReady = true;
            startScene((byte)17, 4);
        }
    }

    private void addRecruitToRoster() { // 融合两个英雄并加入队伍
        // The fused hero is built before the originals are removed, because combineHeroes reads
        // both of them.
        Hero combinedHero = combineHeroes(firstHero, cursorHero);
        HeroBase tempHero = combinedHero;
        applyEquipmentBonus(combinedHero);
        // removeAt inside a forward loop skips the entry that slides into index i, so only one
        // match per pass is dependable.
        for (int i = 0; i < cardDeck.size; i++) { // 移除参与融合的两个英雄
            if (((Hero)cardDeck.get(i)).equals(firstHero)) {
                cardDeck.removeAt(i);
            }
        }
        for (int i = 0; i < cardDeck.size; i++) {
            if (((Hero)cardDeck.get(i)).equals(cursorHero)) {
                cardDeck.removeAt(i);
            }
        }
        // Fifty-fifty pick of side: values 0 to 49 give side 0, the rest side 1, assuming
        // randomInRange returns below 100.
        byte b = (byte)randomInRange(0, 0, 100);
        if (b < 50) {
            tempHero.side = 0;
        }else {
            tempHero.side = 1;
        }
        cardDeck.add(tempHero);
        firstHeroSprite = null;
        reserveList = null;
        firstHero = null;
        cursorHero = null;
        // All selection state is cleared so the ceremony screen reopens empty.
        particleList.clear();
        showMessage(String.valueOf(tempHero.name) + "加入队伍");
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
        if (a.growth == b.growth) {
            if (a.side == 0) {
                result.copyFrom(a);
            }else {
                result.copyFrom(b);
            }
        } else if (a.growth > b.growth) {
            result.copyFrom(a);
        }else {
            result.copyFrom(b);
        }
        // 下面是决定阶级和技能的
        Skill tempSkill;
        if (a.rank == b.rank) {
            if (a.side == 0) {
                result.rank = a.rank + 1;
                // The result shares the parent's skills bag rather than copying it, so adding a
                // skill here also changes that parent's list.
                result.skills = a.skills;
                // One random skill from the other parent is added when not already present; this
                // expects that parent to have at least one skill.
                tempSkill = (Skill)b.skills.get(randomInRange(0, 1, b.skills.size));
                if (!hasSkill(result.skills, tempSkill)) {
                    result.skills.add(tempSkill);
                }
            }else {
                result.rank = b.rank + 1;
                result.skills = b.skills;
                tempSkill = (Skill)a.skills.get(randomInRange(0, 1, a.skills.size));
                if (!hasSkill(result.skills, tempSkill)) {
                    result.skills.add(tempSkill);
                }
            }
        } else if (a.rank > b.rank) {
            // The higher-rank parent supplies rank plus one and its skill list; the lower one
            // donates a single skill.
            result.rank = a.rank + 1;
            result.skills = a.skills;
            tempSkill = (Skill)b.skills.get(randomInRange(0, 1, b.skills.size));
            if (!hasSkill(result.skills, tempSkill)) {
                result.skills.add(tempSkill);
            }
            t = b.rank;
        }else {
            result.rank = b.rank + 1;
            result.skills = b.skills;
            tempSkill = (Skill)a.skills.get(randomInRange(0, 1, a.skills.size));
            if (!hasSkill(result.skills, tempSkill)) {
                result.skills.add(tempSkill);
            }
        }
        // Rank is capped at 5, which is also the rank filterAvailable excludes from fusion.
        if (result.rank > 5) {
            result.rank = 5;
        }
        // The number of inherited effects follows the new rank, clamped to 3 further down.
        extraSkillCount = result.rank;
        // Growth is the integer average, e.g. 7 and 4 give 5.
        result.growth = (a.growth + b.growth) / 2;
        try {
            result.experience = 0;
            // Stats are recomputed at experience 0; any exception is printed and the remaining
            // fields keep the values copied above.
            result.maxHp = computeStat(result, 6, result.baseMaxHp);
            result.speed = computeStat(result, 6, result.baseSpeed);
            result.attack = computeStat(result, 6, result.baseAttack);
            result.defense = computeStat(result, 6, result.baseDefense);
            result.critical = computeStat(result, 6, result.baseCritical);
            result.energy = result.growth * 10;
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
        // getFusionTerrain returns -1 for element pairs outside its table, and effectPool[-1]
        // would throw here.
        if (!containsItem(temp, effectPool[getFusionTerrain(a.element, b.element)])) {
            temp.add(effectPool[getFusionTerrain(a.element, b.element)]);
        }
        if (extraSkillCount > 3) {
            extraSkillCount = 3;
        }
        // Draws up to extraSkillCount distinct effects without replacement from the pooled set;
        // once the pool runs dry the remaining draws are skipped.
        while (extraSkillCount > 0) {
            if (!temp.isEmpty()) {
                Effect effect = (Effect)temp.get(randomInRange(0,0,temp.size));
                temp.remove(effect);
                if (!containsItem(result.effects, effect)) {
                    result.effects.add(effect);
                }
            }
            extraSkillCount--;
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
        e.speed = e.speed * (100 + (e.rank - 2) * 6 + e.levelBonus * 6 / (e.rank - 1)) / 100;
    }

    private static ItemBag filterAvailable(int faction, ItemBag source) {
        ItemBag result = new ItemBag();
        for (int i = 0; i < source.size; i++) {
            Hero h;
            // Only heroes on the given side that are not deployed and not yet at rank 5 qualify
            // for fusion.
            if ((h = (Hero) source.get(i)).side == faction && !h.deployed && h.rank != 5) {
                result.add(h);
            }
        }
        return result;
    }

    /**
     * Key handling for the roster grid. When bothReady is set, the grid lists particleList as
     * fusion candidates instead of cardDeck.
     */
    public final void updateBattleMenu() { // 队伍列表界面的按键处理
        // While picking a fusion partner, cancel closes any open layer; from the bare grid it
        // returns to the ceremony screen (state 39).
        if (bothReady && isKeyPressed(64)) {
            if (detailView) {
                detailView = false;
                isSubMenuOpen = false;
                altMenuIndex = 0;
                menuCursor = 0;
                return;
            } else if (isSubMenuOpen) {
                detailView = false;
                isSubMenuOpen = false;
                altMenuIndex = 0;
                menuCursor = 0;
                return;
            }
            detailView = false;
            isSubMenuOpen = false;
            altMenuIndex = 0;
            menuCursor = 0;
            screenState = 39;
            return;
        }
        if (detailView) { // 详情窗口，左右翻页
            if (isKeyPressed(64)) {
                detailView = false;
                isSubMenuOpen = false;
                altMenuIndex = 0;
                menuCursor = 0;
                return;
            } else if (isKeyPressed(513)) {
                // Left wraps from page 0 to page 2; right wraps modulo 3, so the detail view
                // always has three pages.
                if (--altMenuIndex < 0) {
                    altMenuIndex = 2;
                    return;
                }
            } else if (isKeyPressed(1026)) {
                altMenuIndex = (byte)((altMenuIndex + 1) % 3);
                return;
            }
        } else if (isSubMenuOpen) { // 这一段是在选择子菜单，包括详情、上阵和解雇
            if (isKeyPressed(64)) {
                detailView = false;
                isSubMenuOpen = false;
                altMenuIndex = 0;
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
                } else if (!((Hero)cardDeck.get(cursorIndex)).deployed) {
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
                if (!((Hero)cardDeck.get(cursorIndex)).deployed) {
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
                            isSubMenuOpen = false;
                            altMenuIndex = 0;
                            menuCursor = 0;
                            if (activeSide == 0) {
                                // The picked candidate fills whichever slot activeSide points to,
                                // and a sprite is created for display.
                                firstHero = (Hero)particleList.get((int)cursorIndex);
                                firstHeroSprite = createObject(firstHero.spriteId, 0, false);
                            } else {
                                cursorHero = (Hero)particleList.get((int)cursorIndex);
                                reserveList = createObject(cursorHero.spriteId, 0, false);
                            }
                            screenState = 39;
                            return;
                        case 1:
                            detailView = true;
                            altMenuIndex = 0;
                            return;
                        case 2:
                            // Kinds 0 and 1 cannot be dismissed; every other kind is removed from
                            // the deck outright.
                            if (((Hero)cardDeck.get(cursorIndex)).kind != 0 && ((Hero)cardDeck.get(cursorIndex)).kind != 1) {
                                cardDeck.removeAt(cursorIndex);
                                isSubMenuOpen = false;
                                return;
                            } else {
                                showToast("该角色不能解雇");
                                return;
                            }
                        case 3:
                            isSubMenuOpen = false;
                            return;
                    }
                } else if (!((Hero)cardDeck.get(cursorIndex)).deployed) {
                    switch (menuCursor) {
                        case 0:
                            // Outside state 28 a hero can be deployed freely. In state 28
                            // deployment needs hp above 0 and sets Campaign.heroChanged.
                            if (screenState != 28) { // 不在推图时直接上阵
                                // Only one hero stays deployed: every deployed flag is cleared
                                // before the chosen one is set.
                                for (int i = 0; i < cardDeck.size; i++) {
                                    Hero temp = (Hero)cardDeck.get(i);
                                    if (temp.deployed) {
                                        temp.deployed = false;
                                    }
                                }
                                ((Hero)cardDeck.get(cursorIndex)).deployed = true;
                                // gameMode stores the deployed hero's deck index; -1 means nobody
                                // is deployed.
                                gameMode = cursorIndex;
                            } else {
                                campaign.setState(1);
                                if (((Hero)cardDeck.get(cursorIndex)).hp > 0) {
                                    for (int i = 0; i < cardDeck.size; i++) {
                                        Hero temp = (Hero)cardDeck.get(i);
                                        if (temp.deployed) {
                                            temp.deployed = false;
                                        }
                                    }
                                    ((Hero)cardDeck.get(cursorIndex)).deployed = true;
                                    Campaign.heroChanged = true;
                                    gameMode = cursorIndex;
                                } else {
                                    showMessage("血量不足无法出战。");
                                }
                            }
                            detailView = false;
                            isSubMenuOpen = false;
                            altMenuIndex = 0;
                            menuCursor = 0;
                            return;
                        case 1:
                            detailView = true;
                            altMenuIndex = 0;
                            return;
                        case 2:
                            if (((Hero)cardDeck.get(cursorIndex)).kind != 0 && ((Hero)cardDeck.get(cursorIndex)).kind != 1) {
                                cardDeck.removeAt(cursorIndex);
                                isSubMenuOpen = false;
                                return;
                            } else {
                                showToast("该角色不能解雇");
                                return;
                            }
                        case 3:
                            isSubMenuOpen = false;
                            return;
                    }
                } else {
                    switch (menuCursor) {
                        case 0:
                            if (screenState == 28) {
                                campaign.setState(1);
                                for (int i = 0; i < cardDeck.size; i++) {
                                    Hero temp = (Hero)cardDeck.get(i);
                                    if (temp.deployed) {
                                        temp.deployed = false;
                                    }
                                }
                                Campaign.heroChanged = true;
                            } else {
                                for (int i = 0; i < cardDeck.size; i++) {
                                    Hero temp = (Hero)cardDeck.get(i);
                                    if (temp.deployed) {
                                        temp.deployed = false;
                                    }
                                }
                            }
                            gameMode = -1;
                            detailView = false;
                            isSubMenuOpen = false;
                            altMenuIndex = 0;
                            menuCursor = 0;
                            return;
                        case 1:
                            detailView = true;
                            altMenuIndex = 0;
                            return;
                        case 2:
                            isSubMenuOpen = false;
                            return;
                    }
                }
            }
        } else if (!isShowingRecord) { // 战斗选人主界面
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
                if (--cursorIndex < (cursorIndex + 1) / 5 * 5) {
                    cursorIndex = (byte)(cursorIndex + 5);
                    return;
                }
            } else if (isKeyPressed(1026)) {
                // Right wraps within the row, e.g. 9 becomes (10 % 5) + 5 = 5.
                cursorIndex = (byte)((cursorIndex + 1) % 5 + cursorIndex / 5 * 5);
                return;
            } else if (isKeyPressed(260)) {
                // Up and down wrap vertically across the 45-cell grid, which is 9 rows of 5.
                if ((cursorIndex = (byte)(cursorIndex - 5)) < 0) {
                    cursorIndex = (byte)(cursorIndex + 45);
                    return;
                }
            } else if (isKeyPressed(2056)) {
                if ((cursorIndex = (byte)(cursorIndex + 5)) >= 45) {
                    cursorIndex = (byte)(cursorIndex - 45);
                    return;
                }
            } else if (isKeyPressed(176)) {
                if (bothReady) {
                    if ((int)cursorIndex < particleList.size) {
                        isSubMenuOpen = true;
                        menuCursor = 0;
                        return;
                    }
                } else {
                    if ((int)cursorIndex < cardDeck.size) {
                        isSubMenuOpen = true;
                        menuCursor = 0;
                        return;
                    }
                    // Selecting a locked cell past unlockedSlots offers to buy five more slots; at
                    // 45 everything is unlocked.
                    if (unlockedSlots != 45 && (int)cursorIndex >= unlockedSlots) {
                        isShowingRecord = true;
                        messageLines = wrapText("队友格不够用？开启5个队友格，共需2500金币。使你获得更大空间。是否现在开启？", GameCanvas.font, 230, '~');
                        return;
                    }
                }
            }
        } else {
            if (isKeyPressed(64)) {
                isShowingRecord = false;
                return;
            } else if (isKeyPressed(176)) {
                // The purchase costs 2500 gold and unlocks 5 slots.
                if (gold >= 2500) {
                    unlockedSlots = (byte)(unlockedSlots + 5);
                    gold = gold-2500;
                    isShowingRecord = false;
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
    private static int getFusionTerrain(int a, int b) {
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
     * deckList by id, then clamps hp and mp to the new maxima.
     */
    private static void updateUnitStats(Equipment newItem, Equipment oldItem) {
        int oldHp = GameCanvas.player.hp;
        int oldMp = GameCanvas.player.mp;
        if (oldItem != null) {
            if (oldItem.slot == 1) {
                // Removal subtracts the raw bonus, while the equip branch below adds the bonus
                // times 100, so the two steps are not symmetric.
                GameCanvas.player.attack = GameCanvas.player.attack - GameCanvas.cards[oldItem.templateIndex].attackBonus;
                GameCanvas.player.maxHp = GameCanvas.player.maxHp - GameCanvas.cards[oldItem.templateIndex].hpBonus;
            } else if (oldItem.slot == 0) {
                GameCanvas.player.defense = GameCanvas.player.defense - GameCanvas.cards[oldItem.templateIndex].defenseBonus;
                GameCanvas.player.maxMp = GameCanvas.player.maxMp - GameCanvas.cards[oldItem.templateIndex].mpBonus;
            }
            for (int i = 0; i < GameCanvas.deckList.size; ++i) {
                Equipment item = (Equipment) GameCanvas.deckList.get(i);
                if (oldItem.id != item.id) continue;
                item.equipped = false;
            }
        }
        if (newItem != null) {
            if (newItem.slot == 1) {
                GameCanvas.player.attack = GameCanvas.player.attack + GameCanvas.cards[newItem.templateIndex].attackBonus * 100;
                // This multiplies the whole maxHp sum by 100, not just the bonus as the other
                // three stats do.
                GameCanvas.player.maxHp = (GameCanvas.player.maxHp + GameCanvas.cards[newItem.templateIndex].hpBonus) * 100;
            } else if (newItem.slot == 0) {
                GameCanvas.player.defense = GameCanvas.player.defense + GameCanvas.cards[newItem.templateIndex].defenseBonus * 100;
                GameCanvas.player.maxMp = GameCanvas.player.maxMp + GameCanvas.cards[newItem.templateIndex].mpBonus * 100;
            }
            for (int i = 0; i < GameCanvas.deckList.size; ++i) {
                Equipment item = (Equipment) GameCanvas.deckList.get(i);
                if (newItem.id != item.id) continue;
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
        for (i = 0; i < GameConstants.menuItems.length; ++i) {
            drawButton(graphics, getCachedImage(107), 79, 110 + i * 27, 80, 25, 16116396, 12751406);
            if (GameCanvas.comboCount == i) {
                drawCornerFramedBox(graphics, null, 83, 114 + i * 27, 72, 17, 13620169, 12751406);
                // Centres the label assuming each glyph is 15 px wide on a 240-px screen, e.g. 4
                // characters start at (240-60)/2+2 = 92.
                drawSmallText(graphics, GameConstants.menuItems[i], (240 - 15 * GameConstants.menuItems[i].length()) / 2 + 2, 117 + i * 27, 13);
                continue;
            }
            drawSmallText(graphics, GameConstants.menuItems[i], (240 - 15 * GameConstants.menuItems[i].length()) / 2 + 2, 117 + i * 27, 16);
        }
        if (this.isHelpScrolling) {
            drawCornerFramedBox(graphics, null, 0, dialogY, 240, dialogHeight, 15393994, 16711552);
            drawOutlinedString(graphics, "是否保存并替换原有存档？", (240 - GameCanvas.font.stringWidth("是否保存并替换原有存档？")) / 2, dialogTextY2);
        }
        if (this.isExitConfirm) {
            drawCornerFramedBox(graphics, null, 0, dialogY, 240, dialogHeight, 15393994, 16711552);
            drawOutlinedString(graphics, "是否返回主菜单?", (240 - GameCanvas.font.stringWidth("是否返回主菜单?")) / 2, dialogTextY2);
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
        if (!isHelpScrolling && !isExitConfirm) {
            if (isKeyPressed(260)) {
                // comboCount wraps over helpLineCount entries, which must match the menu variant
                // chosen below.
                if (--comboCount < 0) {
                    comboCount = helpLineCount - 1;
                }
            } else if (isKeyPressed(2056)) {
                comboCount = (byte) ((comboCount + 1) % helpLineCount);
            } else if (isKeyPressed(176)) {
                // Four menu layouts exist: paused or not, sound on or off. Each case index maps to
                // a different scene, so the switches must stay in step with the drawn items.
                if (GameCanvas.paused) {
                    if (soundEnabled) {
                        switch (comboCount) {
                            case 0:
                                isHelpScrolling = true;
                                return;
                            case 1:
                                GameCanvas.startScene((byte)7, 4);
                                return;
                            case 2:
                                GameCanvas.startScene((byte)6, 4);
                                return;
                            case 3:
                                isExitConfirm = true;
                                return;
                        }
                    } else {
                        switch (comboCount) {
                            case 0:
                                isHelpScrolling = true;
                                return;
                            case 1:
                                GameCanvas.startScene((byte)6, 4);
                                return;
                            case 2:
                                isExitConfirm = true;
                                return;
                        }
                    }
                } else if (soundEnabled) {
                    switch (comboCount) {
                        case 0:
                            isHelpScrolling = true;
                            return;
                        case 1:
                            GameCanvas.startScene((byte)30, 4);
                            return;
                        case 2:
                            GameCanvas.startScene((byte)7, 4);
                            return;
                        case 3:
                            GameCanvas.startScene((byte)6, 4);
                            return;
                        case 4:
                            isExitConfirm = true;
                            return;
                    }
                } else {
                    switch (comboCount) {
                        case 0:
                            isHelpScrolling = true;
                            return;
                        case 1:
                            GameCanvas.startScene((byte)30, 4);
                            return;
                        case 2:
                            GameCanvas.startScene((byte)6, 4);
                            return;
                        case 3:
                            isExitConfirm = true;
                            return;
                    }
                }
            } else if (isKeyPressed(64)) {
                GameCanvas.startScene((byte)10, 2);
            }
        } else {
            if (isKeyPressed(64)) {
                isHelpScrolling = false;
                isExitConfirm = false;
                return;
            }
            if (isKeyPressed(176)) {
                // Leaving to the main menu clears player and session globals before switching
                // scenes.
                if (isExitConfirm) {
                    GameCanvas.player = null;
                    GameCanvas.bestDefense = null;
                    GameCanvas.armorSlot = null;
                    GameCanvas.hasSaveData = false;
                    GameCanvas.battleStarted = false;
                    GameCanvas.isReloading = false;
                    GameCanvas.avatarId = 4;
                    GameCanvas.battleStep = -1;
                    isExitConfirm = false;
                    GameCanvas.startScene((byte)4, 7);
                    resetSession();
                }
                // Confirming the save writes the game, then returns to scene 10.
                if (isHelpScrolling) {
                    saveGame();
                    showToast("保存成功");
                    isHelpScrolling = false;
                    startScene((byte) 10, 2);
                }
            }
        }
    }

    private void drawFadeOut(Graphics graphics) {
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

    public final void run() {
        // The loop runs until dirty is set, then stops the sound and quits the game.
        while(!dirty) {
            try {
                updateInput();
                updateGame();
                // The frame timer starts after the update, so only the paint time is counted
                // toward the frame budget.
                frameStartTime = System.currentTimeMillis();
                if (isSubmenuOpen) {
                    finishScene();
                } else {
                    repaint();
                    serviceRepaints();
                    long now = System.currentTimeMillis();
                    long elapsed = now - frameStartTime;
                    // cooldownMs is used as the target frames per second: at 20, each frame lasts
                    // 1000/20 = 50 ms. A value of 0 would throw inside the loop and be printed on
                    // every pass.
                    if (elapsed < (long)1000 / cooldownMs) {
                        try {
                            Thread.sleep((long)1000 / cooldownMs - elapsed);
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
}
