package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, Constants {

	public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font font;
	public static int screenWidth;
	public static int lineHeight;
	public static boolean paused;
	public static boolean soundEnabled;
	public static Portrait currentLevel;
	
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
	public static boolean isLoaded;
	
	public static MapData mapData;
	public static Campaign campaign;
	public static Portrait cameraState;
	public static PlayerData player;
	public static ItemList deckList;
	public static ItemList bulletList;
	public static ItemList tmplist;
	public static ItemList cardStack;
	public static int battleTo;
	public static int battleStep;
	public static int[] intBuffer1;
	public static int gold;
	public static Image backgroundImage;
	public static int pendingAction;
	public static boolean isBattleMode;
	public static int battleTurn;
	public static boolean isInputBlocked;
	public static Portrait battleSprite;
	public static boolean isDialogOpen;
	public static int gridRow;
	public static int gridCol;
	public static int scrollX;
	public static int scrollY;
	public static String[][] menuTexts;
	public int cursorY;
	public static String[] menuItemNames;//菜单内容
	public static int charWidth;
	public static int charHeight;
	public static int[] levelHp;
	public static boolean introDone;
	public static int messageTimer;
	public boolean isDialogOpen2;
	public boolean isBusy;
	public byte keyDirection;
	public byte menuCol;
	public byte menuPage;
	public static byte difficulty;
	public static boolean confirmOpen;
	public static boolean advanceFlag;
	public static boolean[] awardedFlags;
	public static int gold2;
	public static Portrait activeEffect;
	public static boolean inputLocked;
	public static boolean isTouchDown;
	public static Portrait drawList;
	public static int shakeTimer;
	public static boolean isDataLoaded;
	public static String[] messageLines;
	public boolean bothReady;
	public ItemList particleList;
	public Profile cursorHero;
	public static boolean isShowingRecord;

	public static boolean isCoinPicked;

	public static boolean autoAdvance;
	public static boolean isBossDefeated;
	public static byte screenState;
	private byte colorIndex2;
	public boolean isSubmenuOpen;
	public static boolean dialogOpen;
	public static int buttonWidth;
	public static boolean isButtonEnabled;
	public static boolean isMsgBoxOpen;
	public static boolean isMsgBoxLocked;
	public static boolean bannerActive;
	public static boolean isListBoxSorted;
	public static boolean hintActive;
	public static boolean fadeActive;
	public static boolean fadeFull;
	public static boolean isImageLooping;
	public static boolean flashActive;
	public static boolean isSpriteFrozen;
	public static boolean isInputSubmitted;
	public static ActorList actorList;
	public static Drop[] drops;
	public static int spawnCounter;
	public static int spawnLimit;
	public static int barHeight;
	public static boolean isMapScrolling;
	public static Portrait[] actors;
	public static Portrait[] listBackup;
	public static int activeCountB;
	public static int activeCountA;
	public static boolean isSoundInit;//音乐
	public static int currentSound;
	public static int currentLoops;
	public static int[] flags3;

	private void renderScene(Graphics graphics) {	//画面绘制方法
		graphics.setFont(GameCanvas.font);
		if(isSubmenuOpen) {
			drawLoadingBar(graphics);
		}
		else if(isDialogOpen2) {
			fillScreen(graphics,0);
			graphics.drawImage(getCachedImage(84),12,52,0);
			graphics.drawImage(getCachedImage(88),0,292,0);
			graphics.drawImage(getCachedImage(85),182,292,0);
		}
		else if(isBusy) {
			fillScreen(graphics,0);
			graphics.drawImage(getCachedImage(84),12,52,0);
			graphics.drawImage(getCachedImage(86),0,292,0);
			graphics.drawImage(getCachedImage(73),182,292,0);
		}
		else if(needsRedraw) {
			fillScreen(graphics, 0);
			drawCornerFramedBox(graphics, null, 0, 0, 240, 320, 0xeae4ca, 0xfeff80);
			graphics.setColor(0);
			graphics.drawString("暂停", (240- graphics.getFont().stringWidth("暂停"))>>1, 160, 20);
			drawArrowRight(graphics, 240, 320);
		}
		else if(inputLocked) {
			drawGameWorld(graphics);
			drawSaveConfirm(graphics);
		}else{
			// Queued messages are shown one at a time: the head of cardStack is opened only while
			// no wrapped message is open and buttonWidth is -1.
			if(!cardStack.isEmpty() && buttonWidth == -1 && !isMsgBoxOpen){
				showWrappedMessage(((Message)cardStack.get(0)).id);
			}
			switch (screenState) {
			case 1:
				drawFadeOut(graphics);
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
				drawInfoScreen(graphics);
				break;
			case 4:
				drawTitleScreen(graphics);
				break;
			case 5:
			case 6:
				fillScreen(graphics,0);
				graphics.setColor(0);
				drawCornerFramedBox(graphics, null,0,0,240,320,0xeae4ca,0xfeff80);
				updateScroll();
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
				if(isBattleMode){
					// pendingAction is used as the alpha byte over black. It rises by 10 per frame
					// on turn 0 and falls on turn 1. Nothing here bounds it to 0–255, so the range
					// depends on where battleTurn is changed.
					final int fadeStep = 0;
					fillAlphaRect(graphics, 0, 0, 240, 320, (fadeStep | pendingAction << 24));
					if(battleTurn == 0){
						pendingAction+=10;
					}
					else if (battleTurn == 1){
						pendingAction-=10;
					}
				}
				if(bannerActive){
					drawBanner(graphics);
				}
				if(confirmOpen){
					fillTranslucentRect(graphics, 0, 56, 240, 208, 0xc4bead, 0);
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
				drawSaveSlots(graphics);
				if(cardStack.isEmpty()&& !isShowingRecord &&!isCoinPicked) {
					drawArrowLeft(graphics, 0, 320);
					drawArrowRight(graphics, 240, 320);
				}
				break;
			case 16:
				drawGameWorld(graphics);
				drawEquipScreen(graphics, 176);
				if(cardStack.isEmpty()&& !isShowingRecord &&!isCoinPicked) {
					drawArrowLeft(graphics, 0, 320);
					drawArrowRight(graphics, 240, 320);
				}
				break;
			case 17:
				drawGameWorld(graphics);
				if (bothReady) {
					drawPartyScreen(graphics, 176, particleList);	
				}else{
					drawPartyScreen(graphics, 176, tmplist);
				}
				if(cardStack.isEmpty()&& !isShowingRecord &&!isCoinPicked) {
					drawArrowLeft(graphics, 0, 320);
					drawArrowRight(graphics, 240, 320);
				}
				break;
			case 18:
				drawGameWorld(graphics);
				drawTeamPanel(graphics, 176);
				if(cardStack.isEmpty()&& !isShowingRecord &&!isCoinPicked) {
					drawArrowLeft(graphics, 0, 320);
					drawArrowRight(graphics, 240, 320);
				}
				break;
			case 19:
				drawGameWorld(graphics);
				drawShopPanel(graphics, 176);
				if(cardStack.isEmpty()&& !isShowingRecord &&!isCoinPicked) {
					drawArrowLeft(graphics, 0, 320);
					drawArrowRight(graphics, 240, 320);
				}
				break;
			case 25:
				drawGameWorld(graphics);
				drawMainMenu(graphics);
				if(cardStack.isEmpty()&& !isShowingRecord &&!isCoinPicked) {
					drawArrowLeft(graphics, 0, 320);
					drawArrowRight(graphics, 240, 320);
				}
				break;
			case 27:
				drawGameWorld(graphics);
				drawSaveSlots(graphics);
				break;
			case 28:
				if (campaign != null) {
					campaign.draw(graphics);
				}
				break;
			case 30:
				if(cardStack.isEmpty()&& !isShowingRecord &&!isCoinPicked) {
					drawArrowLeft(graphics, 0, 320);
					drawArrowRight(graphics, 240, 320);
				}
				break;
			case 39:
				drawGameWorld(graphics);
				drawWedding(graphics, 176);
				if(cardStack.isEmpty()&& !isShowingRecord &&!isCoinPicked) {
					drawArrowLeft(graphics, 0, 320);
					drawArrowRight(graphics, 240, 320);
				}
				break;
			case 100:
				drawIntroScreen(graphics);
				break;
			default:
				break;
			}
		}
		// Overlays are drawn only when the pause screen is not showing. The ones inside the
		// isTouchDown check are also suppressed while a touch is held.
		if(!needsRedraw){
			if (!isTouchDown) {
				if (fadeActive) {
					updateFade();
					drawFade(graphics);
				}
				if (fadeFull && !isSubmenuOpen) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
				}
				if (dialogOpen) {
					pollStoryInput();
					drawDialog(graphics, false);
				}
				if(isListBoxSorted) {
					updateScroll2();
					drawScroll(graphics);
				}
				if (hintActive) {
					drawHint(graphics);
				}

				if (isImageLooping) {
					drawWipe(graphics);
				}
				if (isInputSubmitted) {
					drawTreasureBoxPrompt(graphics);
				}
			}
			if (isMsgBoxLocked) {
				drawToast(graphics);
			}


			if (isShowingRecord && messageLines != null) {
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
			if (isButtonEnabled) {
				drawCaption(graphics);
			}
			if (isDialogOpen) {
				fillScreen(graphics, 0);
				battleSprite.drawAt(graphics, battleSprite.x, battleSprite.y, false, false, false);
				battleSprite.nextFrame();
				gridCol ++;
				// The battle sprite stays up until its animation has finished and gridCol has
				// passed gridRow, so gridRow acts as a minimum frame count.
				if (battleSprite.finished && gridCol > gridRow) {
					isDialogOpen = false;
				}
			}
		}
	}
	
	//画面整体绘制方法
    public final void paint(Graphics graphics) {
		// Order of the layers: shake effect, then the screen translation, then the flash update,
		// and finally the frame itself.
		if (isSpriteFrozen) {
			drawShake(graphics);
		}
		shakeScreen(graphics);
		if (flashActive) {
			updateFlash();
		}
		renderFrame(graphics);
	}

	//音乐图画出方法
	private static void drawSoundOptions(Graphics graphics){
		drawCornerFramedBox(graphics, null,0,0,240,320,0xeae4ca,0xfeff80);
		//画边框
		drawFrame(graphics, 3, getCachedImage(61), 74,(10), 0, 0, 91, 112/menuItemNames.length);
		graphics.setColor(0x000000);
		graphics.drawString("声音:",(240- graphics.getFont().stringWidth("声音:"))>>1 , 160, 20);
		if(isSoundInit){
			graphics.drawString("开",((240- graphics.getFont().stringWidth("声音:"))>>1) + (font.stringWidth("声音:")), 160, 20);
		}else{
			graphics.drawString("关",((240- graphics.getFont().stringWidth("声音:"))>>1) + (font.stringWidth("声音:")), 160, 20);
		}
	}

	private void handleKeyInput(){
		// The toggles react only when none of these four key masks is pressed.
		if (!isKeyPressed(260) && !isKeyPressed(2056) && !isKeyPressed(513) && !isKeyPressed(1026)) {
			if (isKeyPressed(64)) {
				startScene(colorIndex2, 2);
				return;
			}
			if (isKeyPressed(176)) {
				//切换声音开关
				isSoundInit = !isSoundInit;
				if(isSoundInit){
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
		if (menuPage != 0) {
			byte offsetX = 0;
			byte offsetY = 0;
			// Per-frame x/y offsets for the shake; keyDirection indexes this array, so it must
			// stay below the array length when read.
			byte[] steps = {-4, 4, -2, 2, -1, 1};
            switch (menuCol) {
            	case 1 -> offsetX = steps[keyDirection];
                case 2 -> {  // y
                    steps = new byte[]{-4, 4, -2, 2, -1, 1};
                    offsetY = steps[keyDirection];
                }
                case 3 -> {
                    steps = new byte[]{1, -1, -1, 0, 0, 0};
                    offsetX = steps[keyDirection];
                    offsetY = steps[keyDirection];
                }
                // Cases 4 and 5 only change the cycle length to two frames; the offsets stay 0, so
                // they pace menuPage without moving the screen.
                case 4 -> steps = new byte[]{1, -1};
                case 5 -> steps = new byte[]{1, 0};
            }
			// The translation stays on the Graphics for the rest of this paint, so everything
			// drawn afterwards in renderFrame is shifted by the same offset.
			graphics.translate(offsetX, offsetY);
			// keyDirection is compared before it is incremented: with six steps it wraps to 0
			// after index 5 has been used, and each wrap spends one unit of menuPage. A menuPage
			// of -1 is never decremented, so that shake repeats until menuPage is set elsewhere.
			if (keyDirection++ > steps.length - 2) {
				keyDirection = 0;
				if (menuPage != -1) {
					menuPage--;
					if (menuPage == 0) {
						menuPage = 0;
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
	 * pure opaque red. The result is also stored in backgroundImage, replacing the previous one.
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
		backgroundImage = Image.createRGBImage( rgb, width, height, true );
		return backgroundImage;//background为图片用新的rgb修改过的图片
	}

	private void drawGameWorld(Graphics graphics){//画游戏世界
		fillScreen(graphics, 0xffffff);
		// Actors flagged with 64 are removed before sorting, so the draw pass below sees only
		// survivors. Whether removeObject changes activeCountA while this loop runs depends on
		// removeObject.
		for (int actorIndex = 0; actorIndex < activeCountA; actorIndex++) {
			Portrait portrait;
			if ((portrait = actors[actorIndex]).hasFlag(64)) {
				removeObject(portrait.id);
			}
		}
		// listBackup is sorted into draw order before rendering, so later entries paint over
		// earlier ones.
		mergeSortSprites(listBackup,activeCountB);
		updateViewport(false);
		drawMap(graphics);

		//画地图再画人
		if(!hasSaveData){
			for (int actorIndex = 0; actorIndex < activeCountB; actorIndex++) {
				if(listBackup[actorIndex].image != null){
					listBackup[actorIndex].render(graphics);
				}else{
					logMessage(String.valueOf(listBackup[actorIndex].type)+"精灵图片为空");
				}
			}
		}else {
			for (int actorIndex = 0; actorIndex < activeCountB; actorIndex++) {
				//类型6稍后单独绘制
				if ( listBackup[actorIndex].type != 6) {
					if(listBackup[actorIndex].image != null){
						listBackup[actorIndex].render(graphics);
					}else{
						logMessage(String.valueOf(listBackup[actorIndex].type)+"精灵图片为空");
					}
				}
			}
		}
		if(isDataLoaded){
			if(drawList != null){
				if(moveActorToTarget()){
					isDataLoaded = false;	
				}
			}
		}
		// With save data present, type 6 sprites are drawn in a second pass, after the other
		// sprites and after moveActorToTarget, so they appear on top.
		if (hasSaveData) {
			//最后画类型6
			for (int actorIndex = 0; actorIndex < activeCountB; actorIndex++) {
				if (listBackup[actorIndex].type == 6) {
					if(listBackup[actorIndex].image != null){
						listBackup[actorIndex].render(graphics);
					}else{
						logMessage(String.valueOf(listBackup[actorIndex].type)+"精灵图片为空");
					}
				}
			}
		}
	
		if(!autoAdvance && !isMapScrolling && screenState == 10){
			drawArrowCenter(graphics, 0, 320);
		}
		// Any running overlay or scripted movement hides the target marker below.
		boolean overlayActive = autoAdvance || isMsgBoxLocked || isInputSubmitted
			|| dialogOpen || isMapScrolling || isInputBlocked
			|| isDataLoaded || isBossDefeated;
			
			if(!overlayActive && scrollX != -1 && scrollY != -1) {
				//画箭头
				if(scrollX > spawnCounter && scrollX < spawnCounter + 240 && scrollY > spawnLimit && scrollY < spawnLimit + 320){
					int action = getSlotIndex(scrollX,scrollY,currentLevel);
					if (cameraState.getAction() != action) {
						cameraState.setAction(action, true);
					}
					// Within 50 px of currentLevel on both axes, the marker is skipped but its
					// animation keeps advancing.
					if (Math.abs(currentLevel.y-scrollY)<50
							&&Math.abs(currentLevel.x-scrollX)<50) {	
					}else {
						cameraState.drawAt(graphics, scrollX - spawnCounter, scrollY - spawnLimit, false,false,false);	
					}
					cameraState.nextFrame();
				}else{
					//目标在屏幕外时在屏幕边缘画指向它的箭头
					int action = getSlotIndex(scrollX,scrollY,currentLevel);
					int offsetX = 0;
					int offsetY = 0;
					int spare = 0;
					// Centre of the visible area in map coordinates: spawnCounter/spawnLimit act
					// as the camera's top-left origin here.
					int centerX = Math.abs(spawnCounter + 120);
					int centerY = Math.abs(spawnLimit + 160);
					if (cameraState.getAction() != action) {
						cameraState.setAction(action,true);
					}
					int direction = getDirection(scrollX, scrollY,centerX,centerY);
					switch (direction) {
					case 0:
						// When dx is 0 the marker stays at the edge centre. The divisor dy is only
						// nonzero if getDirection never returns 0 or 1 for dy == 0.
						if(scrollX - centerX != 0) {
							// Projects the off-screen target onto the top edge through the view
							// centre: dx * 160 / dy. For example, a target 100 px right and 320 px
							// above the centre gives 160*100/320 = 50, so the marker is drawn at x
							// 170. It is then clamped to ±120 so it stays within the 240 px width.
							offsetX = 160 * (scrollX - centerX) / (centerY - scrollY);
						}
						if(offsetX < -120) {
							offsetX = -120;
						}
						if(offsetX > 120) {
							offsetX = 120;
						}
						cameraState.drawAt(graphics, 120 + offsetX, 15, false, false, false);
						break;
					case 1:
						if(scrollX - centerX != 0) {
							offsetX = -160 * (scrollX - centerX) / (centerY - scrollY);
						}
						if(offsetX < -120) {
							offsetX = -120;
						}
						if(offsetX > 120) {
							offsetX = 120;
						}
						cameraState.drawAt(graphics, 120 + offsetX, 305, false, false, false);
						break;
					case 2:

						if(scrollX - centerX != 0) {
							// Same projection onto the left edge, scaled by the half width 120 and
							// clamped to ±160 to stay within the 320 px height.
							offsetY = -120 * (centerY - scrollY) / (scrollX - centerX);
						}
						if(offsetY > 160) {
							offsetY = 160;
						}
						if(offsetY < -160) {
							offsetY = -160;
						}
						cameraState.drawAt(graphics, 15, 160 - offsetY,false, false, false);
						break;
					case 3:

						if(scrollX - centerX != 0) {
							offsetY = 120 * (centerY - scrollY) / (scrollX - centerX);
						}
						if(offsetY > 160) {
							offsetY = 160;
						}
						if(offsetY < -160) {
							offsetY = -160;
						}
						cameraState.drawAt(graphics, 225, 160 - offsetY,false, false, false);
						break;
					default:
						break;
					}
					cameraState.nextFrame();
				}

			}
			// The letterbox bars are drawn after the world and markers, so they cover both. A
			// barHeight of 0 draws nothing.
			graphics.setColor(0);
			graphics.fillRect(0,0,240,barHeight);
			graphics.fillRect(0,320 - barHeight,240,barHeight);
			if(activeEffect != null){
				activeEffect.drawAt(graphics,activeEffect.x - spawnCounter, activeEffect.y - spawnLimit, false, false, false);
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
							difficulty = 0;
							confirmOpen = true;
						}
						for (int actorIndex = 0; actorIndex < actorList.count; actorIndex++) {
							Item item;
							if ((item = actorList.items[actorIndex]).type == 8) {
								item.remaining--;
								// remaining is floored at 0 so repeated effects can't drive a type
								// 8 item negative.
								if (item.remaining < 0) {
									item.remaining = 0;
								}
							}
						}
						showWrappedMessage(activeEffect.type);
						activeEffect = null;
					}
				}
			}
	}
	//收入计算
	private static int calcIncome(){
		int total = 0;
		for (int index = 0; index < charHeight; index++) {
			total +=levelHp[index] / 2 + 5;
		}
		if (flags3[4] == 1){
			total *=2;//收入翻倍
		}
		return total;
	}
	public static Profile findActiveSlot(){
		for (int index = 0; index < tmplist.size; index++) {
			Profile profile;
			if((profile = (Profile)tmplist.get(index)).active){
				return profile;
			}
		}
		return null;
	}
	/**
	 * Returns the type number if the profile has an effect of that type, else -1; a null profile
	 * gives -1. The findEffect methods below follow the same rule.
	 */
	public static int findEffect9(Profile profile){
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
	public static int findEffect3(Profile profile){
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

	public static int findEffect5(Profile profile){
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

	public static int findEffect7(Profile profile){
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
	public static int findEffect6(Profile profile){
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
	public static int findEffect8(Profile profile){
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
	private static void settleTurn(){
		gold2 = 0;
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
				awardStat(0, 1);
				advanceFlag = true;
				awardedFlags[0] = true;
			}
		}
		if(findActiveSlot() != null){
			if (findActiveSlot().level < 99) {
				findActiveSlot().exp += calcIncome();
			}
			while (findActiveSlot().exp >= findActiveSlot().nextExp) {//超量经验继续计算升级
				findActiveSlot().exp = findActiveSlot().exp - findActiveSlot().nextExp;
				awardStat(1, 1);
				advanceFlag = true;
				awardedFlags[1] = true;
			}
		}
		if(getActiveHero() != null){
			if (getActiveHero().level < 5) {
				if (flags3[4] == 1){
					getActiveHero().exp += charHeight *2;
				}else {
					getActiveHero().exp += charHeight;
				}
			}
			if (getActiveHero().exp >= getActiveHero().nextExp) {
				getActiveHero().exp = getActiveHero().exp - getActiveHero().nextExp;
				awardStat(2, 1);
				advanceFlag = true;
				awardedFlags[2] = true;
			}
		}
			
		// Gold is levelHp[0]/5 + 5; for example, hp 42 gives 13.
		gold2 += levelHp[0]/5 +5;
		addMoney(gold2, false);
		difficulty = 0;
		confirmOpen = true;
	}

	/**
	 * Returns the state of the first drop with this id: 0 means enabled, 1 means disabled, and for
	 * any other state the search continues. With no decisive match, drop 0's state decides, and an
	 * empty drops array throws.
	 */
	public static boolean isEventEnabled(int eventachiId) {
		boolean isEnabled = false;
		
		for (int index = 0; index < drops.length; index++) {
			if (drops[index].id == eventachiId) {
				if (drops[index].state == 0) {
					return true;
				} else if (drops[index].state == 1) {
					return false;
				}
			}
		}
		//未找到时按第一项的状态
		if (drops[0].state == 0) {
			isEnabled = true;
		} else if (drops[0].state == 1) {
			isEnabled = false;
		}
		
		return isEnabled;
	}
}
