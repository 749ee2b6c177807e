package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, Constants
{   
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font font;
	
	public static final int lineSpacing;
	public static final int lineHeight;
	
	public static Main game;
	public static boolean isDirty;
	public boolean dirty2;
	public static PlayerData player;
	public static ItemList cardDeck;
	public static int gold;
	public static Sprite [] choices;
	public int cursorX2;
	public static byte avatarId;
	public byte equipSide;
	
	public static Card bestDefense;
	public static Card armorSlot;
	public byte animFrame2;
	public boolean bothReady;
	public static byte cursorIndex;
	public static boolean isSubMenuOpen;
	//menu cursor row inside the member popup
	public byte menuCursor;
	public boolean detailView;
	public byte altMenuIndex;
	public static byte unlockedSlots;
	public static Card [] cards;
	
	
	private void drawEquipScreen(Graphics bg, int screenWidth){
		drawFramedRect(bg, 32, 56, 176, 218, 0xe7cc82, 0x000000);
		drawCornerFramedBox(bg, getCachedImage(103), 40, 71,  90, 90, 0xa39f87, 0x000000);
		//experience bar
		drawCornerFramedBox(bg, null, 87, 169,  screenWidth-70, 6, 0xa39f87, -1);
		bg.setColor(0xfff000);
		// Integer division scales exp to the bar width. With screenWidth 240, exp 30 and maxExp
		// 120, the bar is 170*30/120 = 42 px. A maxExp of 0 throws ArithmeticException.
		bg.fillRect(87, 169,  player.exp * (screenWidth-70) / player.maxExp, 6);		
		//equipment slots
		bg.setColor(0xa39f87);
		bg.fillRect(138, 140,  50, 20);
		for(int i=0;i<2;i++){
			bg.drawImage(getCachedImage(159), 142+25*i, 141, 0);
		}
		if(armorSlot!=null)
			bg.drawImage(getCachedImage(idRange4[cards[armorSlot.id].iconId]), 143, 142, 0);
		if(bestDefense!=null)
			bg.drawImage(getCachedImage(idRange4[cards[bestDefense.id].iconId]), 168, 142, 0);
		drawCursor(bg, 142, 141, equipSide,25,0);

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
				append(String.valueOf(player.maxExp)).toString(),
				"0123456789/+",92,166,6, 9,0,0,
				new StringBuffer(String.valueOf(String.valueOf(player.exp))).append("/").
				append(String.valueOf(player.maxExp)).toString().length());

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
				String.valueOf(player.getAttack(getEquipment())),
				"0123456789/+",162,187,6,9,0,0,
				String.valueOf(player.getAttack(getEquipment())).length());

		drawSmallText(bg, "\u9632\u5fa1", 132, 206,1);
		drawImageText(bg,getCachedImage(23),
				String.valueOf(player.getDefense(getEquipment())),
				"0123456789/+",162,207,6,9,0,0,
				String.valueOf(player.getDefense(getEquipment())).length());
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
		getParty(avatarId).draw(bg, 87, 141,7,false,false,false);
		bg.setColor(0xa39f87);
		// Fills behind the name so the text is drawn on a cleared area.
		bg.fillRect(138, 71,  60,23);
		drawLargeText(bg, "\u674e\u8f9e\u4e91", 142, 74, 1);
	}
	
	public final void drawPartyScreen(Graphics bg, int screenWidth, ItemList zl){
		drawFramedRect(bg, 32, 56, 176, 208,  0xe7cc82,0x000000);
		bg.setClip(42, 71, 240, 60);
			//grid scrolls by rows of five; the first two rows share the top position
			int scrollOffset = cursorIndex/5;
			if(scrollOffset==0)
				scrollOffset=1;
		for (int j=0;j<9;j++){
			for (int i=0;i<5;i++){
				bg.drawImage(getCachedImage(159), 42+30*i, 71+30*j-(scrollOffset-1)*30, 0);
				// Cells past the list size but below unlockedSlots stay as empty frames. Only
				// cells at or beyond unlockedSlots get image 160.
				if (j*5+i<   zl.size ){
					final Profile traderTemp = ((Profile)zl.get(j*5+i));
				bg.drawImage(getCachedImage(idRange1[traderTemp.iconId]), 42+30*i+1, 71+30*j+1 - (scrollOffset-1)*30, 0);
				// The deployed marker is hidden whenever bothReady is set.
				if(!bothReady&&traderTemp.deployed){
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
			if(!zl.isEmpty() && cursorIndex<zl.size){
				Profile tempTrader=((Profile)zl.get((cursorIndex)));
				if(i<tempTrader.talents.size){
					Effect eff=((Effect)(tempTrader.talents.get(i)));
					bg.drawImage(getCachedImage(idRange2[eff.iconId]), 112+30*i+1, 151+1, 0);
				}
			}
		}
		//scroll bar
		drawPanel(bg,187,66,3,50);
		bg.setColor(0x543b1d);
		// The scroll thumb moves 4 px per row of five.
		bg.fillRect(188, 74+cursorIndex/5*4,  7,5);
		bg.setColor(0xa39f87);
		bg.fillRect(40, 191,  screenWidth-16, 40);
		bg.fillRect(40, 233,  screenWidth-16, lineHeight);
		bg.setClip(40, 233, screenWidth-16, lineHeight);
		
		// The clip is reset straight away, so nothing is drawn clipped to the hint line here.
		bg.setClip(0, 0, 240, 320);
		
		 Profile tempTrader=null;
		drawSmallText(bg, "\u7b49\u7ea7", 42,156,13);
		if(!zl.isEmpty() && cursorIndex<zl.size){
				tempTrader = ((Profile)zl.get(cursorIndex));
		}
		drawCornerFramedBox(bg, null, 87, 179,  screenWidth-70, 6, 0xa39f87, -1);
		drawSmallText(bg, "\u7ecf\u9a8c", 42,176,13);
		if(tempTrader!=null){
				bg.setColor(0xfff000);
				// Same scaling as the player's bar; a member with maxExp 0 would throw.
				bg.fillRect(87, 179,  tempTrader.exp * (screenWidth-70) / tempTrader.maxExp, 6);
					drawImageText(bg,getCachedImage(23),String.valueOf(tempTrader.level),
							"0123456789/+",77,158,6, 9,0,0,
							String.valueOf(tempTrader.level).length());

					drawImageText(bg,getCachedImage(23),
							new StringBuffer(String.valueOf(String.valueOf(tempTrader.exp))).append("/").
							append(String.valueOf(tempTrader.maxExp)).toString(),
							"0123456789/+",92,176,6, 9,0,0,
							new StringBuffer(String.valueOf(String.valueOf(tempTrader.exp))).append("/").
							append(String.valueOf(tempTrader.maxExp)).toString().length());			
					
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
			
			if(isSubMenuOpen){
				//popup menu beside the selected member
				drawCornerFramedBox(bg, getCachedImage(103),
						37+cursorIndex%5*30+9, 66+cursorIndex/5*30+9 - (scrollOffset-1)*30,
						40,
						bothReady?55:(((Profile)cardDeck.get(cursorIndex)).deployed)?55:70, 0xa39f87, 0x000000);
				bg.setColor(0xdedac3);
				// Highlight strip for the chosen entry; entries are 15 px apart, matching the text
				// offsets below.
				bg.fillRect(42+cursorIndex%5*30+9, 71+cursorIndex/5*30+9+ menuCursor*15 - (scrollOffset-1)*30, 30,15);
				if(bothReady){
					drawSmallText(bg, "\u9009\u62e9", 42+cursorIndex%5*30+9, 71+cursorIndex/5*30+9 - (scrollOffset-1)*30,13);
					drawSmallText(bg, "\u5929\u8d4b", 42+cursorIndex%5*30+9, 71+cursorIndex/5*30+9+15 - (scrollOffset-1)*30,13);
					drawSmallText(bg, "\u53d6\u6d88", 42+cursorIndex%5*30+9, 71+cursorIndex/5*30+9+30 - (scrollOffset-1)*30,13);
				}
				else if(!((Profile)cardDeck.get(cursorIndex)).deployed){
					drawSmallText(bg, "\u51fa\u6218", 42+cursorIndex%5*30+9, 71+cursorIndex/5*30+9 - (scrollOffset-1)*30,13);
					drawSmallText(bg, "\u5929\u8d4b", 42+cursorIndex%5*30+9, 71+cursorIndex/5*30+9+15 - (scrollOffset-1)*30,13);
					drawSmallText(bg, "\u89e3\u96c7", 42+cursorIndex%5*30+9, 71+cursorIndex/5*30+9+30 - (scrollOffset-1)*30,13);
					drawSmallText(bg, "\u53d6\u6d88", 42+cursorIndex%5*30+9, 71+cursorIndex/5*30+9+45 - (scrollOffset-1)*30,13);
				}else{
					drawSmallText(bg, "\u4f11\u606f", 42+cursorIndex%5*30+9, 71+cursorIndex/5*30+9 - (scrollOffset-1)*30,13);
					drawSmallText(bg, "\u5929\u8d4b", 42+cursorIndex%5*30+9, 71+cursorIndex/5*30+9+ 15 - (scrollOffset-1)*30,13);
					drawSmallText(bg, "\u53d6\u6d88", 42+cursorIndex%5*30+9, 71+cursorIndex/5*30+9+ 30 - (scrollOffset-1)*30,13);
				}
			}
			else if(cursorIndex/5>1){
				// startY is pulled up by (row-1)*30 because drawCursor adds index/5*30 back. For
				// index 12: 71-30+60 = 101, the same y as grid row 2 after scrolling.
				drawCursor(bg, 42, 71-(cursorIndex/5-1)*30, cursorIndex,30,30);
			}
			else{
				// For rows 0 and 1 the grid is unshifted, so the cursor uses the plain grid
				// origin.
				drawCursor(bg, 42, 71, cursorIndex,30,30);
			}
			choices[0].draw(bg, "\u5de6\u53f3\u952e\u9009\u62e9\u961f\u53cb,\u786e\u8ba4\u952e\u67e5\u770b\u8be6\u60c5\u3002", 
					42,233,font, screenWidth-16,lineHeight/lineHeight);
		}
		else{
			drawCursor(bg, 112, 151, altMenuIndex,30,0);
			if(!zl.isEmpty()){
				// Unlike the normal view, there is no cursorIndex < size check here, so
				// cursorIndex must already be in range.
				Profile selected = (Profile)zl.get(cursorIndex);
				// Talent slots past the member's talent count show no text.
				if(altMenuIndex < selected.talents.size){
					Effect buf = (Effect)selected.talents.get(altMenuIndex);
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
		if(animFrame2>10){
			animFrame2 = 0;
		}else{
			animFrame2++;
		}
		// For index < 5, index%5 equals index and index/5 is 0, so both branches place the frame
		// at the same spot.
		if (index/5>0) { 
			if(animFrame2%4<2){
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
			if(animFrame2%4<2){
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
	
	
}
