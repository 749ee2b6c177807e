package unnamed;

import com.nokia.mid.ui.DirectUtils;

import game.Main;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends Canvas
  implements Runnable, Constants
{
  //* Constant Definitions Start *//
  public static Font smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
  public static Font font;
  public static final int smallFontHeight;
  public static final int lineHeight;
  //* Constant Definitions End *//

  //* Variable Declarations Start *//
  public static boolean paused;
  public static boolean soundEnabled;
  public static Actor currentLevel;
  public static Main game;
  public boolean isGameOver;
  public static int keyCode;
  public static int keyState;
  public static boolean inputLocked;
  public static boolean repaintNeeded;
  public boolean isMenuOpen;
  public boolean isSubMenuOpen;
  public static boolean playerActive;
  public static boolean partnerActive;
  public static boolean debugMode;
  public static int packageID;
  public static Scene scene;
  public static MapLayer mapLayer;
  public static Actor hostActor;
  public static Player player;
  public static ItemBag cardBag;
  public static ItemBag petBag;
  public static ItemBag partyBag;
  public static ItemBag dialogStack;
  public static int startIndex;
  public static int endIndex;
  public static int roleIndex;
  public static int gold;
  public static boolean battleStarted;
  public int cursorX;
  public int cursorY;
  public int selectedIndex;
  public int menuCount;
  public boolean needsRedraw;
  public short[] gameState;
  public static int sceneTimer;
  public static int curDialog;
  public static int curAction;
  public static int[] menuSelectedIndexes;
  public static int[] menuOffsets;
  public static boolean hasSave;
  public static boolean isActive;
  public static String dialogText;
  public static int speakerIndex;
  public static String speakerName;
  public static String portraitName;
  public static int portraitIndex;
  public static ItemBag shopGoods;
  public static Equipment leftCard;
  public static Equipment rightCard;
  public static byte shopTab;
  public static boolean autoAdvance;
  public static byte sceneId;
  public static boolean chunkDone;
  public static String[] storyPieces;
  public static char[][] charChunks;
  public static String chunkStyle;
  public static final int chunkSize;
  public static int chunkStart;
  public static int chunkEnd;
  public static int chunkPos;
  public static boolean dialogReady;
  public static final int titleHeight;
  public static int typingDelay;
  public static String captionText;
  public static int captionX;
  public static final int captionY;
  public static boolean isMsgBoxOpen;
  public static String[] msgLines;
  public static boolean isMsgBoxLocked;
  public static String msgTitle;
  public static int msgScroll;
  public static boolean isMsgFinished;
  public static int msgTimer;
  public static final int toastHeight;
  public static final int toastY;
  public static final int toastTextY;
  public static boolean bannerActive;
  public static String bannerText;
  public static int bannerTimer;
  public static int bannerX;
  public static boolean isListBoxSorted;
  public static boolean isListBoxEmpty;
  public static int scrollPos;
  public static String[] scrollLines;
  public static int scrollLineCount;
  public static int scrollHeight;
  public static int scrollY;
  public static boolean hintActive;
  public static String[] hintLines;
  public static int hintTimer;
  public static boolean hintDone;
  public static boolean hintHasText;
  public static Image hintImage;
  public static int hintTextY;
  public static int hintImageX;
  public static int hintImageY;
  public static boolean fadeActive;
  public static boolean fadeDone;
  public static int fadeMode;
  public static int fadeLevel;
  public static boolean fadeFull;
  public static boolean isImageLooping;
  public static boolean isImageHidden;
  public static int spriteX;
  public static int spriteY;
  public static int flashTimer;
  public static int flashLength;
  public static boolean flashActive;
  public static boolean flashDone;
  public static boolean isSpriteFrozen;
  public static boolean isSpriteHidden;
  public static int shakeTimer;
  public static int shakeLength;
  public static final int[] levelSizes;
  public static final int[] levelCounts;
  public static String inputBuffer;
  public static int inputIndex;
  public static boolean shopDone;
  public static boolean shopOpen;
  public String[] shopItemIds;
  public String[] shopCardIds;
  public static int shopItemCount;
  public static Equipment[] cards;
  public static ItemStore itemList;
  public static Item[] itemTemplates;
  public static Task[] MMS_MESSAGES;
  public static Skill[] itemPool;
  public static Hero[] heroPool;
  public static Shop[] shops;
  public static Bullet[] petPool;
  public static Effect[] effectPool;
  public static int[] enabledFlags;
  //* Variable Declarations End *//

  /**
   * 处理分片数据。
   */
  private static void pollStoryInput()
  {
    if ( isKeyPressed( 144 ) )
    {
      // A confirm press turns off the typing delay. A value of -1 appears to mean the delay is
      // disabled.
      if ( typingDelay != -1 )
      {
        typingDelay = -1;
      }

      // The first press shows the whole current chunk at once. Only a press after the chunk is
      // fully shown moves on to the next chunk or ends the dialog.
      if ( chunkPos < charChunks[0].length )
      {
        chunkPos = charChunks[0].length;
      }
      else
      {
        if ( dialogReady )
        {
          chunkDone = true;

          // Scene 28 also clears dialogText. When autoAdvance is off, closeDialog is called a
          // second time.
          if ( sceneId == 28 )
          {
            closeDialog();
            dialogText = null;
          }

          if ( !autoAdvance )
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
    // Splits marked-up text into four parallel strings stored in storyPieces: [0] the plain text,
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
        // Padding keeps storyPieces[1] the same length as storyPieces[0], so loadNextChunk can cut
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

    storyPieces[0] = pieceBuffer.toString();
    storyPieces[1] = styleBuffer.toString();
    storyPieces[2] = colorsBuffer.toString();
    storyPieces[3] = lengthBuffer.toString();
  }

  /**
   * 载入下一段数据。
   */
  private static void loadNextChunk()
  {
    chunkPos = 0;
    // This array only sets the step size of chunkSize * 2 characters. It is replaced below by the
    // substring's own characters.
    charChunks[0] = new char[chunkSize * 2];
    chunkStart = chunkEnd;
    chunkEnd += charChunks[0].length;

    // The last chunk is cut at the end of the text and marks the dialog as ready. The next confirm
    // press then finishes the dialog instead of loading another chunk.
    if ( chunkEnd >= storyPieces[0].length() )
    {
      chunkEnd = storyPieces[0].length();
      dialogReady = true;
    }

    charChunks[0] = storyPieces[0].substring( chunkStart, chunkEnd ).toCharArray();
    charChunks[1] = storyPieces[1].substring( chunkStart, chunkEnd ).toCharArray();

    // storyPieces[3] can be shorter than storyPieces[0], because uncoloured characters add nothing
    // to it. These bounds therefore rely on the two strings having matching lengths.
    chunkStyle = storyPieces[3].substring( chunkStart, chunkEnd );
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
    drawOutlinedString( g, captionText, captionX, captionY );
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
    // Every wrapped message that is hidden removes the head of dialogStack. Showing and hiding
    // must stay paired one-to-one with the stack's entries.
    dialogStack.removeAt( 0 );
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
    isMsgBoxLocked = true;

    msgTitle = message;
    isMsgFinished = false;
    msgScroll = 0;
    // msgTimer here holds the centred x position of the toast text, not a time value. msgScroll
    // serves as the frame counter.
    msgTimer = ( 240 - font.stringWidth( message ) ) / 2;

    resetInput();
  }

  /**
   * 隐藏锁定消息。
   */
  private static void hideToast()
  {
    isMsgBoxLocked = false;

    msgTitle = null;
    isMsgFinished = true;
    msgScroll = 0;
  }

  /**
   * 绘制锁定消息。
   */
  private static void drawToast( Graphics g )
  {
    drawCornerFramedBox( g, null, 0, toastY,
                         240, toastHeight,
                         15393994, 16711552 );

    drawOutlinedString( g, msgTitle, msgTimer, toastTextY );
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
    if ( msgScroll++ > 30 )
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
    bannerActive = true;

    bannerText = message;
    bannerTimer = 0;
    bannerX = ( 240 - font.stringWidth( message ) ) / 2;

    resetInput();
  }

  /**
   * 隐藏横幅消息。
   */
  private static void hideBanner()
  {
    bannerActive = false;

    bannerText = null;
    bannerTimer = 0;
  }

  /**
   * 绘制横幅消息。
   */
  private static void drawBanner( Graphics g )
  {
    // 背景
    drawPanel( g, getCachedImage( 103 ), bannerX - 10, 0,
               font.stringWidth( bannerText ) + 20, titleHeight,
               10723207, 16711552 );

    // 文字
    drawOutlinedString( g, bannerText, bannerX, 5 );

    // 显示默认短时间
    if ( bannerTimer++ > 45 )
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
    scrollY = 320 - scrollLines.length * ( lineHeight + 2 ) >> 1;
    scrollHeight = scrollLines.length * ( lineHeight + 2 );
    scrollLineCount = scrollLines.length;
    scrollPos = 0;

    isListBoxSorted = true;
    isListBoxEmpty = false;

    resetInput();
  }

  /**
   * 隐藏卷轴。
   */
  private static void hideScroll()
  {
    isListBoxSorted = false;
    isListBoxEmpty = true;

    scrollPos = 0;
    scrollLines = null;
    scrollY = 0;
  }

  /**
   * 绘制卷轴。
   */
  private static void drawScroll( Graphics g )
  {
    g.setColor( 0x000000 );
    g.fillRect( 0, 0, 240, 320 );

    g.setColor( 0xFFFFFF );
    // scrollPos is the number of pixels revealed. The clip grows downward one pixel per update,
    // producing a curtain-style reveal.
    g.setClip( 0, scrollY, 240, scrollPos );

    for ( int row = 0; row < scrollLineCount; row++ )
    {
      g.drawString( scrollLines[row], 12, scrollY + ( lineHeight + 2 ) * row, 0 );
    }

    g.setClip( 0, 0, 240, 320 );
  }

  /**
   * 更新卷轴。
   */
  private static void updateScroll2()
  {
    if ( isKeyPressed( 144 ) )
    {
      // The first confirm press reveals the whole scroll. A second press, once it is fully shown,
      // marks it finished through isListBoxEmpty.
      if ( scrollPos < scrollHeight )
      {
        scrollPos = scrollHeight;
      }
      else
      {
        isListBoxEmpty = true;
      }

      resetInput();

      return;
    }

    if ( scrollPos < scrollHeight )
    {
      scrollPos++;
    }
  }

  /**
   * 显示提示。
   */
  private static void showHint( int imageID, boolean showText, String text )
  {
    hintActive = true;
    hintDone = false;

    if ( imageID != -1 )
    {
      hintImage = null;

      try
      {
        // If loading fails, the exception is ignored and hintImage stays null. In that case only
        // text is shown, centred on the screen.
        hintImage = Image.createImage( "/hint" + imageID + ".png" );
      }
      catch ( IOException e )
      {}

      if ( hintImage != null )
      {
        hintImageX = 240 - hintImage.getWidth() >> 1;
        hintImageY = 320 - hintImage.getHeight() >> 1;
      }
    }

    hintHasText = showText;

    if ( hintHasText )
    {
      hintLines = wrapText( text, font, 214, '^' );

      if ( hintImage != null )
      {
        hintTextY = hintImageY + hintImage.getHeight() + 5;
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

    hintImage = null;
    hintTextY = 0;
    hintImageX = 0;
    hintImageY = 0;

    hintLines = null;
    hintDone = true;
    hintActive = false;

    // Closing the hint in scene 14 resets the player and battle state, then switches to scene 4.
    if ( sceneId == 14 )
    {
      player = null;
      playerActive = false;
      partnerActive = false;
      battleStarted = false;

      getInstance().startScene( ( byte ) 4, 6 );
    }
  }

  /**
   * 绘制提示。
   */
  private static void drawHint( Graphics g )
  {
    fillScreen( g, 0x000000 );

    if ( hintImage != null )
    {
      g.drawImage( hintImage, hintImageX, hintImageY, Graphics.LEFT | Graphics.TOP );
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
    hintTimer++;

    // drawHint closes the hint after about 60 drawn frames. updateHint allows a confirm press only
    // after 20 frames, so an earlier press cannot skip the hint right away.
    if ( hintTimer > 60 )
    {
      hideHint();
    }
  }

  /**
   * 更新提示。
   */
  private static void updateHint()
  {
    if ( hintTimer > 20 && isKeyPressed( 144 ) )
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
    isImageLooping = true;
    isImageHidden = false;

    spriteX = 0;
    spriteY = frameCount;
  }

  /**
   * 停止扫描。
   */
  private static void stopWipe()
  {
    isImageLooping = false;
    isImageHidden = true;

    spriteX = -1;
    spriteY = -1;
  }

  /**
   * 画扫描。
   */
  private static void drawWipe( Graphics g )
  {
    // The screen is filled white on odd frames only, which makes it blink. spriteY holds the frame
    // limit, not a coordinate.
    if ( spriteX % 2 != 0 )
    {
      g.setColor( 0xFFFFFF );
      g.fillRect( 0, 0, 240, 320 );
    }

    if ( spriteX++ > spriteY )
    {
      isImageHidden = true;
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
    isSpriteFrozen = true;
    isSpriteHidden = false;

    shakeTimer = 0;
    shakeLength = frameCount;
  }

  /**
   * 停止震动。
   */
  public static void stopShake()
  {
    isSpriteFrozen = false;
    isSpriteHidden = true;

    shakeTimer = -1;
    shakeLength = -1;
  }

  /**
   * 绘制震动。
   */
  private static void drawShake( Graphics g )
  {
    // The view is offset by alternating entries 0 and 1 of levelSizes and levelCounts, which
    // shakes it back and forth. The translate(0, 0) call below does not undo this, because
    // translate is relative.
    g.translate( levelSizes[shakeTimer % 2], levelCounts[shakeTimer % 2] );

    if ( shakeTimer++ > shakeLength )
    {
      isSpriteHidden = true;
      g.translate( 0, 0 );
    }
  }

  /**
   * 输出任务更新。
   */
  private static boolean showTaskUpdate( int taskID )
  {
    inputBuffer = MMS_MESSAGES[taskID].description;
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
    packageID = targetID;

    startIndex = partyIndex;
    endIndex = lineup;
    roleIndex = limit;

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

    // Cards held in leftCard and rightCard do not count toward the shared limit of 20 slots for
    // items and cards.
    if ( leftCard != null )
    {
      offset++;
    }

    if ( rightCard != null )
    {
      offset++;
    }

    if ( ( itemList.size + cardBag.size - offset ) < 20 )
    {
      if ( isShow )
      {
        showToast( "获得" + cards[cardID].name );
      }

      Equipment item = new Equipment();
      item = cards[cardID].copy();
      item.templateId = ( short ) ( cardID );
      item.grade = cards[cardID].grade;

      inputIndex++;
      item.uid = inputIndex;

      cardBag.add( item );
    }

    // The full-bag message appears whenever the total is exactly 20, including right after this
    // call fills the last slot. The method returns true even when no card was added.
    if ( ( itemList.size + cardBag.size - offset ) == 20 )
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
        showToast( "获得" + new Item( cardID ).name + "×" + String.valueOf( amount ) );
      }

      // The item is added to the list first, then looked up to increase its count. Each stack is
      // capped at 999.
      itemList.add( cardID );

      if ( itemList.find( cardID ) != null )
      {
        itemList.find( cardID ).count += amount;

        if ( itemList.find( cardID ).count > 999 )
        {
          itemList.find( cardID ).count = 999;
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
    if ( enabledFlags[4] == 1 )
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
        levelUp( 0, 1 );
        playerLevelUp = true;
      }
    }

    if ( getCurHero() != null )
    {
      getCurHero().exp += value;

      while ( getCurHero().exp >= getCurHero().nextExp )
      {
        getCurHero().exp -= getCurHero().nextExp;
        levelUp( 1, 1 );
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
      showMessage( getCurHero().name + "等级提升到" + getCurHero().level );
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
    Bullet pet = petPool[petID];

    if ( petBag.size == 0 )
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

      pet.maxExp = maxLevel * 10;
      petBag.add( pet );

      if ( isShow )
      {
        showMessage( "获得" + pet.name );
      }
    }
    else
    {
      // Duplicates are checked with equals, so the same pool entry is never added twice.
      if ( !containsItem( petBag, pet ) )
      {
        int count = pet.level;
        int maxLevel = 2;

        while ( count > 1 )
        {
          maxLevel *= 2;
          count--;
        }

        pet.maxExp = maxLevel * 10;
        petBag.add( pet );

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
    Skill skill = itemPool[itemID];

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
      hero.copyFrom( heroPool[heroId] );
      hero.level = level;

      // Stats are computed from the base values at the given level. Equipment bonuses are added
      // afterwards, and then hp and mp are filled to their maximums.
      hero.attack = calcStat( hero, 6, hero.baseAttack );
      hero.defense = calcStat( hero, 6, hero.baseDefense );
      hero.maxHp = calcStat( hero, 6, hero.baseHp );
      hero.maxMp = calcStat( hero, 6, hero.baseMp );
      hero.agility = calcStat( hero, 6, hero.baseAgility );

      hero.nextExp = hero.level * 10;

      hero.skills.clear();
      // A new partner always starts with skill 0 and its default skill, plus only its default
      // effect.
      hero.skills.add( itemPool[0] );
      hero.skills.add( itemPool[hero.defaultSkill.id] );
      hero.effects.clear();
      hero.effects.add( effectPool[hero.defaultEffect.id] );

      applyEquipmentBonus( hero );

      if ( ( byte ) randomInRange( 0, 0, 100 ) < 50 )
      {
        hero.gender = 0;
      }
      else
      {
        hero.gender = 1;
      }

      hero.cardIndex = partyBag.size;

      // The first partner in an empty party starts active only while isActive is set.
      if ( partyBag.isEmpty() )
      {
        if ( isActive )
        {
          hero.active = true;
        }
      }

      partyBag.add( hero );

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
  private static void applyEquipmentBonus( Hero hero )
  {
    for ( int index = 0; index < hero.effects.size; index++ )
    {
      try
      {
        Effect effect = ( Effect ) hero.effects.get( index );

        switch ( effect.id )
        {
          case 0:
            hero.maxHp += calcStat( hero, 6, effectPool[effect.id].value );

            break;
          case 1:
            hero.maxMp += calcStat( hero, 6, effectPool[effect.id].value );

            break;
          case 2:
            hero.attack += calcStat( hero, 6, effectPool[effect.id].value );

            break;
          case 3:
            // Effect 3 computes a value but stores nothing.
            calcStat( hero, 6, effectPool[effect.id].value );

            break;
          case 4:
            hero.dodgeRate = calcStat( hero, 6, effectPool[effect.id].value );

            break;
          case 9:
            hero.agility += calcStat( hero, 6, effectPool[effect.id].value );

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
    shopGoods.clear();

    // 以逗号为分隔符切分编号列表
    shopItemIds = wrapText( shops[shopId].itemIds, font, font.stringWidth( "00" ), ',' );
    shopItemCount = shopItemIds.length;
    shopCardIds = wrapText( shops[shopId].cardIds, font, font.stringWidth( "00" ), ',' );

    for ( int index = 0; index < shopItemIds.length; index++ )
    {
      // Item IDs are listed first and card IDs after them. shopItemCount marks where the cards
      // begin in shopGoods.
      shopGoods.add( itemTemplates[Integer.parseInt( shopItemIds[index] )] );
    }

    for ( int index = 0; index < shopCardIds.length; index++ )
    {
      shopGoods.add( cards[Integer.parseInt( shopCardIds[index] )] );
    }

    shopTab = 0;
    shopOpen = true;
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
}
