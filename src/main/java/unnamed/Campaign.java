/*
 * Runs a battle as a small state machine: start builds enemy Heroes and sprites from the roster,
 * handleInput acts on the current state each frame, and draw renders that same state. Every player
 * action goes through playerActs, useItem or tame, and each of these ends in restOfRound, which
 * picks the next state. The bag, party and treasure states hand keys and drawing to GameCanvas and
 * get results back through the static fields useRequested, specialUseRequested, pendingItem and
 * heroChanged. dispose unloads the player and enemy animation images and drops the battle's
 * references.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The battle of state 28: the player and the deployed partner against the enemies that the map
 * script named. Each round the player picks a command (攻击, 招式, 背包, 队友, 法宝), then the
 * partner attacks and every enemy strikes back. A win settles the rewards (settleTurn) and goes
 * back to the map, a loss goes to the game-over screen.
 */
public class Campaign {
   /**
    * Set outside this class on a roster change; handleInput in PARTY sees it and calls
    * choosePartner, which clears it, so each swap is handled once.
    */
   public static boolean heroChanged;
   /**
    * While true in BAG, the next handleInput calls useItem, which clears it and pendingItem.
    */
   public static boolean useRequested;
   public static RecordData pendingItem;
   /**
    * Checked only when useRequested is false; while true in BAG, tame runs on the item under
    * bagCursor.
    */
   public static boolean specialUseRequested;

   /**
    * handleInput and draw switch on these; draw paints the battle field for every state except
    * BAG, PARTY and TREASURE.
    */
   static final int MENU = 1, TARGET = 2, SKILLS = 3, BAG = 4, PARTY = 5, TREASURE = 6, WON = 7, LOST = 8;
   /**
    * The command cursor indexes these from 0 to 4, and choose switches on that index.
    */
   static final String[] COMMANDS = { "\u653b\u51fb", "\u62db\u5f0f", "\u80cc\u5305", "\u961f\u53cb", "\u6cd5\u5b9d" };

   /**
    * A story battle may show the scripted opening and win talk, and may use the script's win and
    * loss log lines.
    */
   private final boolean story;
   private GameCanvas canvas;
   private Hero[] enemies;
   private Actor[] enemySprites;
   private Actor playerSprite;
   private Actor partnerSprite;
   private Hero partner;
   private String speaker;
   private String[] log = { "", "" };
   private int state;
   private int command;
   private int target;
   private int skill;

   public Campaign(boolean story) {
      this.story = story;
   }

   /** roster rows: template id, level, element, rank (as startCampaign builds them). */
   public void start(GameCanvas canvas, int leaderMode, int[][] roster, int place) {
      this.canvas = canvas;
      // Enemies and enemySprites share indices, with one entry per roster row.
      enemies = new Hero[roster.length];
      enemySprites = new Actor[roster.length];
      for (int i = 0; i < roster.length; ++i) {
         Hero e = new Hero();
         e.copyFrom(GameCanvas.enemies[roster[i][0]]);
         e.level = roster[i][1];
         e.element = roster[i][2];
         e.rank = roster[i][3];
         // One try covers all four stats, so if an expression fails, that stat and every stat
         // after it keep the values copyFrom gave them.
         try {
            e.maxHp = GameCanvas.evalExpression(e, 1, e.baseHp);
            e.attack = GameCanvas.evalExpression(e, 1, e.baseAttack);
            e.defense = GameCanvas.evalExpression(e, 1, e.baseDefense);
            e.agility = GameCanvas.evalExpression(e, 1, e.baseAgility);
         } catch (ExpressionException ex) {
            ex.printStackTrace();
         }
         e.hp = e.maxHp;
         enemies[i] = e;
         enemySprites[i] = GameCanvas.createObject(e.spriteId, -1, false);
      }
      playerSprite = GameCanvas.createObject(GameCanvas.avatarId, -1, false);
      choosePartner();
      treasureBonus();
      // The battle opens at the command menu, with command, target and skill at their default of
      // 0.
      state = MENU;
      // A story battle (opcode 24) opens with the talk the script stored.
      if (story && GameCanvas.battleSpeaker != null) {
         speaker = GameCanvas.battleSpeaker;
         GameCanvas.openDialog(speaker, GameCanvas.battleOpeningTalk, GameCanvas.battlePortrait);
      }
   }

   private void choosePartner() {
      // The partner is whichever hero GameCanvas reports as active, or null; a new sprite is made
      // for it.
      partner = GameCanvas.findActivePartner();
      partnerSprite = partner == null ? null : GameCanvas.createObject(partner.spriteId, -1, false);
      heroChanged = false;
   }

   /** The active treasure's bonuses, by its kind: attack, healing, defense or speed. */
   private static void treasureBonus() {
      Bullet b = GameCanvas.findActiveTreasure();
      if (b != null) {
         // Only the field that matches kind gets a value, and the other three are set to 0. For
         // example, a kind 7 treasure at level 3 gives damageBonus 12. Any other kind sets all
         // four to 0.
         b.damageBonus = b.kind == 7 ? b.level * 4 : 0;
         b.healBonus = b.kind == 8 ? b.level * 2 : 0;
         b.defenseBonus = b.kind == 9 ? b.level * 2 : 0;
         b.speedBonus = b.kind == 10 ? b.level * 4 : 0;
      }
   }

   public void setState(int state) {
      this.state = state;
   }

   public void handleInput() {
      switch (state) {
      case MENU:
         if (GameCanvas.isKeyPressed(513)) {
            // Adding length - 1 instead of subtracting 1 keeps the value non-negative: from 0 the
            // cursor wraps to 4.
            command = (command + COMMANDS.length - 1) % COMMANDS.length;
         } else if (GameCanvas.isKeyPressed(1026)) {
            command = (command + 1) % COMMANDS.length;
         } else if (GameCanvas.isKeyPressed(176)) {
            choose();
         }
         break;
      case TARGET:
         if (GameCanvas.isKeyPressed(64)) {
            state = MENU;
         } else if (GameCanvas.isKeyPressed(513) || GameCanvas.isKeyPressed(1026)) {
            // Left searches backwards and right searches forwards, skipping enemies at 0 hp.
            target = nextLiving(target, GameCanvas.isKeyPressed(513) ? -1 : 1);
         } else if (GameCanvas.isKeyPressed(176)) {
            // command still holds the menu choice: 1 passes the skill picked in SKILLS, and 0
            // passes null for a plain blow.
            Skill s = command == 1 ? (Skill) GameCanvas.player.skills.get(skill) : null;
            playerActs(s);
         }
         break;
      case SKILLS:
         // choose only enters SKILLS when the list is not empty, so n > 0 for the modulo below.
         int n = GameCanvas.player.skills.size;
         if (GameCanvas.isKeyPressed(64)) {
            state = MENU;
         } else if (GameCanvas.isKeyPressed(260)) {
            skill = (skill + n - 1) % n;
         } else if (GameCanvas.isKeyPressed(2056)) {
            skill = (skill + 1) % n;
         } else if (GameCanvas.isKeyPressed(176)) {
            Skill s = (Skill) GameCanvas.player.skills.get(skill);
            // Too little mp only logs a message; the state stays SKILLS and the turn is not spent.
            if (GameCanvas.player.mp < s.mpCost) {
               say("\u9b54\u529b\u4e0d\u8db3");
            } else if (s.target == 1) {
               playerActs(s);
            } else {
               // Starting from the last index with step +1 checks index 0 first, so the cursor
               // opens on the first living enemy.
               target = nextLiving(enemies.length - 1, 1);
               state = TARGET;
            }
         }
         break;
      case BAG:
         // Key 64 leaves the bag only when no bag sub-screen is open; otherwise it goes on to
         // handleBagKeys.
         if (GameCanvas.isKeyPressed(64) && !GameCanvas.inSubMenu && !GameCanvas.buyMode && !GameCanvas.sellConfirmOpen) {
            state = MENU;
            return;
         }
         canvas.handleBagKeys();
         // A request raised by handleBagKeys is handled in the same frame. If both flags are set,
         // useItem runs now and tame waits for a later frame.
         if (useRequested) {
            useItem();
         } else if (specialUseRequested) {
            tame();
         }
         break;
      case PARTY:
         canvas.handleRosterKeys();
         // After a swap, partner and its sprite are rebuilt and the state stays PARTY.
         if (heroChanged) {
            choosePartner();
         }
         break;
      case TREASURE:
         if (GameCanvas.isKeyPressed(64)) {
            // Bonuses are recomputed on leaving, because the treasure screen may have changed
            // which treasure is active.
            treasureBonus();
            state = MENU;
            return;
         }
         canvas.handleTreasureKeys();
         break;
      case WON:
         if (GameCanvas.isKeyPressed(176)) {
            // Rewards are settled only once the win is confirmed; then scene state 10 is started,
            // the state in which Actor lets the leader walk.
            GameCanvas.settleTurn();
            canvas.startScene((byte) 10, 7);
         }
         break;
      case LOST:
         if (GameCanvas.isKeyPressed(176)) {
            // A loss starts scene state 13 without settling any rewards.
            canvas.startScene((byte) 13, 6);
         }
         break;
      }
   }

   private void choose() {
      switch (command) {
      case 0:
         target = nextLiving(enemies.length - 1, 1);
         state = TARGET;
         break;
      case 1:
         skill = 0;
         // With no skills, the state stays MENU instead of opening an empty list.
         state = GameCanvas.player.skills.isEmpty() ? MENU : SKILLS;
         break;
      case 2:
         // The bag lists the item stacks; using one is handed back here through useRequested.
         GameCanvas.activeBag.clear();
         for (int i = 0; i < GameCanvas.itemStacks.size; ++i) {
            GameCanvas.activeBag.add(GameCanvas.itemStacks.items[i]);
         }
         GameCanvas.bagItemCount = GameCanvas.itemStacks.size;
         GameCanvas.bagCursor = 0;
         canvas.equipMode = false;
         state = BAG;
         break;
      case 3:
         if (GameCanvas.teammates.isEmpty()) {
            // With no teammates, only a message is logged and the state stays MENU.
            say("\u6ca1\u6709\u961f\u53cb");
         } else {
            GameCanvas.rosterCursor = 0;
            state = PARTY;
         }
         break;
      case 4:
         GameCanvas.treasureCursor = 0;
         state = TREASURE;
         break;
      }
   }

   /** The next living enemy after from, searching in steps of dir. */
   private int nextLiving(int from, int dir) {
      for (int k = 1; k <= enemies.length; ++k) {
         // The double modulo keeps negative steps in range. With 3 enemies, from 0 and dir -1, k =
         // 1 gives ((-1 % 3) + 3) % 3 = 2. Because k runs up to length, from itself is checked
         // last; if every enemy is dead, from is returned.
         int i = ((from + dir * k) % enemies.length + enemies.length) % enemies.length;
         if (enemies[i].hp > 0) {
            return i;
         }
      }
      return from;
   }

   /** The player's attack (s == null) or skill, then the rest of the round. */
   private void playerActs(Skill s) {
      PlayerData p = GameCanvas.player;
      Bullet treasure = GameCanvas.findActiveTreasure();
      // Attack is computed once with the active treasure, which may be null, and every blow below
      // uses it.
      int attack = p.getAttack(treasure);
      if (s == null) {
         // A plain attack on the selected target has a 10 percent crit chance and a 95 percent hit
         // chance.
         hit(p.name, attack, 10, 95, enemies[target], null);
      } else {
         // Both paths to this line passed the mp check in SKILLS.
         p.mp -= s.mpCost;
         if (s.target == 1) {
            // The heal is damage plus power; for example, damage 30 and power 10 restore 40 hp.
            int heal = s.damage + s.power;
            p.restoreHp(heal);
            say(p.name + s.name + "\uff0c\u56de\u590d" + heal);
         } else {
            for (int i = 0; i < enemies.length; ++i) {
               // range 1 hits every living enemy; otherwise only the selected target is hit. The
               // skill's damage is added to the player's attack.
               if (enemies[i].hp > 0 && (s.range == 1 || i == target)) {
                  hit(p.name + s.name, attack + s.damage, s.critRate, s.hitRate, enemies[i], null);
               }
            }
         }
      }
      // Every player action, hit or miss, passes the turn to restOfRound.
      restOfRound();
   }

   /** One blow: damage is attack minus half the defense, at least 1; crit doubles it. */
   private void hit(String who, int attack, int crit, int hitRate, Hero foe, Hero striker) {
      // nextInt(100) gives 0 to 99, so hitRate is a percentage: 95 misses on rolls 95 to 99, and
      // 100 never misses.
      if (GameCanvas.random.nextInt(100) >= hitRate) {
         say(who + "\u672a\u51fb\u4e2d");
         return;
      }
      // For example, attack 20 against defense 15 gives 20 - 7 = 13 with integer halving, and
      // attack 5 against defense 30 gives 1.
      int damage = Math.max(1, attack - foe.defense / 2);
      if (GameCanvas.random.nextInt(100) < crit) {
         damage *= 2;
      }
      // hp stops at 0, which is the value living and nextLiving treat as dead.
      foe.hp = Math.max(0, foe.hp - damage);
      // Only a Hero striker can drain; when findEffect6 reports 6, it regains a quarter of the
      // damage, so 13 damage restores 3.
      if (striker != null && GameCanvas.findEffect6(striker) == 6) {
         striker.restoreHp(damage / 4);
      }
      say(who + "\u2192" + foe.name + " -" + damage);
   }

   /** The partner attacks, the enemies strike back, the treasure heals; then win or loss. */
   private void restOfRound() {
      if (partner != null && partner.hp > 0 && living() > 0) {
         // The partner acts only while it is alive and an enemy is left. It has a 30 percent crit
         // chance with effect 5 and 10 percent otherwise.
         int crit = GameCanvas.findEffect5(partner) == 5 ? 30 : 10;
         // Effect 8 gives a 30 percent chance of a second strike; the loop stops early if the
         // first strike leaves no enemy alive.
         int strikes = GameCanvas.findEffect8(partner) == 8 && GameCanvas.random.nextInt(100) < 30 ? 2 : 1;
         for (int k = 0; k < strikes && living() > 0; ++k) {
            // Each strike targets the first living enemy from index 0, not the player's chosen
            // target.
            hit(partner.name, partner.attack, crit, 95, enemies[nextLiving(enemies.length - 1, 1)], partner);
         }
      }
      PlayerData p = GameCanvas.player;
      Bullet treasure = GameCanvas.findActiveTreasure();
      for (int i = 0; i < enemies.length; ++i) {
         Hero e = enemies[i];
         if (e.hp <= 0) {
            continue;
         }
         // A living partner is the victim on a coin flip, or always once the player is down.
         // Otherwise a living player is hit, and if both are down, nobody is.
         boolean onPartner = partner != null && partner.hp > 0 && (p.hp <= 0 || GameCanvas.random.nextInt(2) == 0);
         if (onPartner) {
            // Effect 9 gives a 20 percent dodge that skips this enemy's blow.
            if (GameCanvas.findEffect9(partner) == 9 && GameCanvas.random.nextInt(100) < 20) {
               say(partner.name + "\u95ea\u907f");
               continue;
            }
            // Effect 3 doubles defense before it is halved, so the partner loses attack minus its
            // full defense.
            int defense = GameCanvas.findEffect3(partner) == 3 ? partner.defense * 2 : partner.defense;
            int damage = Math.max(1, e.attack - defense / 2);
            partner.hp = Math.max(0, partner.hp - damage);
            say(e.name + "\u2192" + partner.name + " -" + damage);
            // With effect 7, a surviving partner counters with half its attack, no crit and a sure
            // hit; the counter can also drain through hit.
            if (partner.hp > 0 && GameCanvas.findEffect7(partner) == 7) {
               hit(partner.name, partner.attack / 2, 0, 100, e, partner);
            }
         } else if (p.hp > 0) {
            int damage = Math.max(1, e.attack - p.getDefense(treasure) / 2);
            p.hp = Math.max(0, p.hp - damage);
            say(e.name + "\u2192" + p.name + " -" + damage);
         }
      }
      // At the end of every round, a living player is healed by healBonus, which only kind 8
      // treasures set above 0.
      if (treasure != null && p.hp > 0) {
         p.restoreHp(treasure.healBonus);
      }
      // A win is checked before a loss, so a round that kills the last enemy is a win even if the
      // player and the partner both fell.
      if (living() == 0) {
         won();
      } else if (p.hp <= 0 && (partner == null || partner.hp <= 0)) {
         state = LOST;
         say(story && GameCanvas.battleLossLog != null ? GameCanvas.battleLossLog : "\u6218\u8d25");
      } else {
         state = MENU;
      }
   }

   private void won() {
      state = WON;
      say(story && GameCanvas.battleWinLog != null ? GameCanvas.battleWinLog : "\u80dc\u5229");
      if (story && speaker != null) {
         // The win talk reuses the opening speaker and portrait, and speaker is only set when the
         // battle opened with a talk.
         GameCanvas.openDialog(speaker, GameCanvas.battleWinTalk, GameCanvas.battlePortrait);
      }
   }

   private int living() {
      int n = 0;
      for (int i = 0; i < enemies.length; ++i) {
         n += enemies[i].hp > 0 ? 1 : 0;
      }
      return n;
   }

   /** A potion from the bag: hp (category 0) or mp (category 3) for the player; it costs the turn. */
   private void useItem() {
      // Both request fields are cleared first, so a request is handled only once, even when the
      // stack turns out to be empty.
      useRequested = false;
      RecordData item = pendingItem;
      pendingItem = null;
      GameCanvas.inSubMenu = false;
      // An empty stack returns before restOfRound, so the turn is not spent.
      if (item.count <= 0) {
         return;
      }
      item.count--;
      // Category 3 restores mp; any other category restores hp.
      if (item.category == 3) {
         GameCanvas.player.restoreMp(item.mpRestore);
      } else {
         GameCanvas.player.restoreHp(item.hpRestore);
      }
      say(GameCanvas.player.name + "\u4f7f\u7528" + item.name);
      restOfRound();
   }

   /** A success-rate item (category 1): a chance to tame the first living enemy as a partner. */
   private void tame() {
      specialUseRequested = false;
      GameCanvas.inSubMenu = false;
      // The item under bagCursor is used, not pendingItem.
      RecordData item = (RecordData) GameCanvas.activeBag.get(GameCanvas.bagCursor);
      if (item.count <= 0) {
         return;
      }
      item.count--;
      Hero e = enemies[nextLiving(enemies.length - 1, 1)];
      // The chance is the item's percentage plus 20 per point of flags3[8]. For example, "30" with
      // flags3[8] = 1 gives 50, which is compared with a roll of 0 to 99.
      int chance = Integer.parseInt(item.successRate) + 20 * GameCanvas.flags3[8];
      // Success also needs a free partner slot. The tamed enemy is set to 0 hp, so it counts as
      // beaten and is no longer drawn.
      if (GameCanvas.random.nextInt(100) < chance && GameCanvas.teammates.size < GameCanvas.unlockedSlots) {
         e.hp = 0;
         GameCanvas.addPartner(e.id, true, e.level);
         say(e.name + "\u6210\u529f");
      } else {
         say(item.name + "\u5931\u8d25");
      }
      // The turn is spent whether the attempt succeeds or fails.
      restOfRound();
   }

   private void say(String line) {
      log[0] = log[1];
      log[1] = line;
   }

   public void draw(Graphics g) {
      switch (state) {
      case BAG:
         // These screens replace the battle view and return before the field is drawn.
         canvas.drawShopPanel(g, 176);
         return;
      case PARTY:
         canvas.drawPartyScreen(g, 176, GameCanvas.teammates);
         return;
      case TREASURE:
         canvas.drawTreasurePanel(g, 176);
         return;
      }
      GameCanvas.fillScreen(g, 0x203028);
      for (int i = 0; i < enemies.length; ++i) {
         // Enemies sit at the centres of equal slices of a 240-pixel width; with 2 enemies, x is
         // 60 and 180.
         int x = 240 * (2 * i + 1) / (2 * enemies.length);
         if (enemies[i].hp > 0) {
            // The name is centred by assuming 10 pixels per character.
            GameCanvas.drawLargeText(g, enemies[i].name, x - enemies[i].name.length() * 10, 40, 8);
            enemySprites[i].drawAt(g, x, 110, false, false, false);
            // Drawing also moves the animation forward one tick, so sprites only animate while the
            // field is drawn.
            enemySprites[i].nextFrame();
            bar(g, x - 25, 116, 50, enemies[i].hp, enemies[i].maxHp, 0xE01010);
            if (state == TARGET && i == target) {
               g.setColor(0xF0E020);
               g.drawRect(x - 14, 80, 28, 32);
            }
         }
      }
      PlayerData p = GameCanvas.player;
      playerSprite.drawAt(g, 70, 200, false, false, false);
      playerSprite.nextFrame();
      GameCanvas.drawLargeText(g, p.name, 40, 206, 8);
      bar(g, 40, 226, 60, p.hp, p.maxHp, 0xE01010);
      bar(g, 40, 232, 60, p.mp, p.maxMp, 0x1050E0);
      if (partner != null) {
         partnerSprite.drawAt(g, 170, 200, false, false, false);
         partnerSprite.nextFrame();
         GameCanvas.drawLargeText(g, partner.name, 140, 206, 8);
         bar(g, 140, 226, 60, partner.hp, partner.maxHp, 0xE01010);
      }
      g.setColor(0xFFFFFF);
      g.setFont(GameCanvas.font);
      g.drawString(log[0], 8, 246, Graphics.TOP | Graphics.LEFT);
      g.drawString(log[1], 8, 246 + GameCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
      GameCanvas.drawFramedRect(g, 4, 284, 232, 30, 0xE7CC82, 0);
      for (int i = 0; i < COMMANDS.length; ++i) {
         // Style 13 marks the selected command, and only while the state is MENU.
         GameCanvas.drawSmallText(g, COMMANDS[i], 12 + i * 46, 293, state == MENU && i == command ? 13 : 16);
      }
      if (state == SKILLS) {
         ItemBag skills = p.skills;
         // The panel is 16 pixels high per skill plus 12 pixels of margin.
         GameCanvas.drawFramedRect(g, 60, 130, 120, 16 * skills.size + 12, 0xE7CC82, 0);
         for (int i = 0; i < skills.size; ++i) {
            Skill s = (Skill) skills.get(i);
            g.setColor(i == skill ? 0xC02020 : 0);
            g.drawString(s.name + " " + s.mpCost, 70, 136 + 16 * i, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   private static void bar(Graphics g, int x, int y, int w, int value, int max, int color) {
      g.setColor(0x404040);
      g.fillRect(x, y, w, 4);
      g.setColor(color);
      // The fill is w * value / max in integer math, with value floored at 0 and no fill when max
      // <= 0; for example, 45 of 120 hp on a 60-pixel bar fills 22 pixels.
      g.fillRect(x, y, max <= 0 ? 0 : w * Math.max(0, value) / max, 4);
   }

   public void dispose() {
      // Only the player and enemy animation images are unloaded; the partner sprite reference is
      // just cleared.
      GameCanvas.unloadAnimImages(playerSprite.type);
      for (int i = 0; i < enemySprites.length; ++i) {
         GameCanvas.unloadAnimImages(enemySprites[i].type);
      }
      // After these references are cleared, the battle can't be drawn or driven until start
      // rebuilds it.
      enemies = null;
      enemySprites = null;
      playerSprite = null;
      partnerSprite = null;
      partner = null;
      canvas = null;
   }
}
