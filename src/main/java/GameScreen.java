/*
 * Runs the per-frame update and drawing for several game screens: a typewriter text dialog,
 * cutscene and text pagers, an ending screen, the scrolling world view and the menus. All state
 * lives in GameCanvas static fields, and screenFrame is the shared frame counter: a value of 1
 * marks a first or forced redraw, in which static content is drawn through frameGraphics before
 * frameImage is copied to screenGraphics. renderWorld keeps a 143x121 wrap-around tile buffer,
 * refills only the tiles the camera has newly exposed, and unwraps the buffer onto the screen in
 * four pieces. setMenuSelection loads and flags the menu table that drawMenuItems, handleMenuInput
 * and dispatchAction then read, so it has to run before those.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Has only static members, which read and write GameCanvas fields directly.
 */
public final class GameScreen {
  /**
   * Called once per frame. Frame 1 draws the panel and loads page 1. Even frames reveal one more
   * word, and a page is held until screenFrame passes half its length plus 20. For a 40-character
   * page, the next page loads on frame 41.
   */
  static void updateTypewriter() {
    GameCanvas.screenFrame++;
    GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
    if (GameCanvas.screenFrame == 1) {
      showHintDialog();
      drawFramedPanel(GameCanvas.frameGraphics, 30, 15, 5, 60, true);
      GameCanvas.typewriterPage = 0;
      // The first character of string 0 is an ASCII digit, and subtracting 48 turns it into the
      // last page number. A leading '3' means the pages are strings 1 to 3.
      GameCanvas.typewriterLastPage = GameCanvas.getString(3, GameCanvas.typewriterPage).charAt(0) - 48;
      GameCanvas.typewriterPage++;
      // Reveal starts at the length's parity, so an odd-length page shows its first character at
      // once.
      GameCanvas.textLength = (GameCanvas.statusText = GameCanvas.getString(3, GameCanvas.typewriterPage)).length() & 1;
    } else {
      GameCanvas.screenGraphics.drawImage(GameCanvas.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
      // The "_" cursor is added only on odd frames, so it blinks every other frame.
      if (GameCanvas.screenFrame % 2 == 0) {
        GameCanvas.menuSprite.drawWrappedText(GameCanvas.screenGraphics, GameCanvas.statusText.substring(0, GameCanvas.textLength), 12, 50, 104, Graphics.TOP | Graphics.LEFT);
      } else {
        GameCanvas.menuSprite.drawWrappedText(GameCanvas.screenGraphics, GameCanvas.statusText.substring(0, GameCanvas.textLength) + "_", 12, 50, 104, Graphics.TOP | Graphics.LEFT);
      }
      if (GameCanvas.screenState == 29) {
        // The label switches from string 64 to string 65 only once the last page has finished its
        // hold time.
        if (GameCanvas.screenFrame > (GameCanvas.statusText.length() >> 1) + 20 && GameCanvas.typewriterPage >= GameCanvas.typewriterLastPage) {
          GameCanvas.menuSprite.drawText(GameCanvas.screenGraphics, GameCanvas.getString(2, 65), 64, 147, Graphics.HCENTER | Graphics.VCENTER);
        } else {
          GameCanvas.menuSprite.drawText(GameCanvas.screenGraphics, GameCanvas.getString(2, 64), 64, 147, Graphics.HCENTER | Graphics.VCENTER);
        }
      }
    }
    // A first press while text is still appearing shows the whole page but keeps the 20-frame
    // hold. A second press pushes screenFrame past the hold, so the check below moves on in the
    // same call.
    if ((GameCanvas.keyEdge & 0x4020) != 0) {
      if (GameCanvas.screenFrame < GameCanvas.statusText.length() >> 1) {
        GameCanvas.screenFrame = GameCanvas.statusText.length() >> 1;
        GameCanvas.textLength = GameCanvas.statusText.length();
        return;
      }
      GameCanvas.screenFrame = (GameCanvas.statusText.length() >> 1) + 20 + 1;
    } else if ((GameCanvas.keyEdge & 0x10000) != 0) {
      GameCanvas.screenFrame = (GameCanvas.statusText.length() >> 1) + 20 + 1;
      GameCanvas.typewriterPage = GameCanvas.typewriterLastPage;
    } else if ((GameCanvas.keyEdge & 0x8000) != 0) {
      GameCanvas.popScreen();
      if (GameCanvas.screenState == 12) {
        GameCanvas.popScreen();
      }
      GameCanvas.restartGame(true);
      GameCanvas.resetLevel();
      GameCanvas.updateContinueItem();
      GameCanvas.setKeyIgnore(2);
      GameCanvas.startTimedScreen(GameCanvas.getString(2, 46), 0L, GameCanvas.screenState);
      GameCanvas.redrawFlags = -1;
      GameCanvas.drawFooter(GameCanvas.screenGraphics, 51, 51);
      GameCanvas.playMusic(0);
      return;
    }
    // The hold is over, so the dialog either advances to the next page or waits for a key on the
    // last page.
    if (GameCanvas.screenFrame > (GameCanvas.statusText.length() >> 1) + 20) {
      if (GameCanvas.typewriterPage < GameCanvas.typewriterLastPage) {
        GameCanvas.typewriterPage++;
        // Setting screenFrame to 2 makes the next call see 3. This avoids the frame-1 setup, which
        // would reset typewriterPage to 0.
        GameCanvas.screenFrame = 2;
        GameCanvas.textLength = (GameCanvas.statusText = GameCanvas.getString(3, GameCanvas.typewriterPage)).length() % 2;
        return;
      }
      // On the last page the screen stays as it is until a key in 0x14020 is pressed.
      if ((GameCanvas.keyEdge & 0x14020) != 0) {
        GameCanvas.statusText = null;
        GameCanvas.resetWith(4);
        return;
      }
    } else if ((GameCanvas.screenFrame & 1) == 0 && GameCanvas.textLength < GameCanvas.statusText.length()) {
      // reveal the text one word at a time
      while (GameCanvas.textLength < GameCanvas.statusText.length() && GameCanvas.statusText.charAt(GameCanvas.textLength) != ' ' && GameCanvas.statusText.charAt(GameCanvas.textLength) != '.' && GameCanvas.statusText.charAt(GameCanvas.textLength) != ',') {
        // Steps past the current word. For "Go on, now." starting at 0, this stops at index 2, and
        // the next loop moves to 3, showing "Go ". The next tick reaches 7 ("Go on, "), and the
        // one after reaches 11.
        GameCanvas.textLength++;
      }
      // Also takes in the separators that follow, so a tick never ends on a space, period or
      // comma.
      while (GameCanvas.textLength < GameCanvas.statusText.length() && (GameCanvas.statusText.charAt(GameCanvas.textLength) == ' ' || GameCanvas.statusText.charAt(GameCanvas.textLength) == '.' || GameCanvas.statusText.charAt(GameCanvas.textLength) == ',')) {
        GameCanvas.textLength++;
      }
    }
  }

  static void showHintDialog() {
    // State 15 calls drawTitle with 51, 51 as its last arguments, and every other state uses 44,
    // 48.
    if (GameCanvas.screenState == 15) {
      GameCanvas.drawTitle(13, -1, 51, 51, true);
      return;
    }
    GameCanvas.drawTitle(13, -1, 44, 48, true);
  }

  /**
   * Draws a full-width header band of `height` rows at y, with three nested outlines and a fill.
   * It also draws a panel starting at y + height, inset by `inset` on both sides and panelH tall.
   */
  static void drawFramedPanel(Graphics graphics, int y, int height, int inset, int panelH, boolean showText) {
    graphics.setColor(15909932);
    // drawRect covers width + 1 pixels, hence the -1. With inset 5 the outline spans x 5 to 122,
    // which leaves 5 pixels free on each side.
    graphics.drawRect(inset, y + height, 128 - (inset << 1) - 1, panelH);
    graphics.setColor(5843207);
    graphics.fillRect(inset + 1, y + height + 1, 128 - (inset << 1) - 2, panelH - 1);
    graphics.setColor(15909932);
    // Each outline shrinks by one pixel per side. The fill starts at x 3, inside the third
    // outline.
    graphics.drawRect(0, y, 127, height);
    graphics.setColor(4262657);
    graphics.drawRect(1, y + 1, 125, height - 2);
    graphics.setColor(12027484);
    graphics.drawRect(2, y + 2, 123, height - 4);
    graphics.setColor(15909932);
    graphics.fillRect(3, y + 3, 122, height - 5);
    if (showText) {
      GameCanvas.buttonSprite.setPalette(0);
      // The label is string 52 + selectedLevel from table 1, centred at x 64, 4 pixels above the
      // band's middle.
      GameCanvas.buttonSprite.drawText(graphics, GameCanvas.getString(1, 52 + GameCanvas.selectedLevel), 64, y + (height >> 1) - 4, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * Draws tiles tx in [startX, endX) and ty in [startY, endY) into the 13x11-tile buffer of
   * 11-pixel cells. Only the end values are clamped to the map size.
   */
  private static void drawTileRange(int startX, int startY, int endX, int endY) {
    if (endX > GameCanvas.mapWidth) {
      endX = GameCanvas.mapWidth;
    }
    if (endY > GameCanvas.mapHeight) {
      endY = GameCanvas.mapHeight;
    }
    if (startX == endX || startY == endY) {
      return;
    }
    // Resets the clip to the whole buffer, because drawObjectsInRect leaves a smaller clip set on
    // frameGraphics.
    GameCanvas.frameGraphics.setClip(0, 0, 143, 121);
    for (int tx = startX; tx < endX; tx++) {
      for (int ty = startY; ty < endY; ty++) {
        int index = tx + ty * GameCanvas.mapWidth;
        // The modulo fixes each tile to one wrapped cell. For example, tx 14 gives 154 % 143 = 11,
        // the second column.
        int px = tx * 11 % 143;
        int py = ty * 11 % 121;
        GameCanvas.frameGraphics.setColor(255);
        // Fills the cell before drawTile so that the tile previously stored in this wrapped cell
        // is covered.
        GameCanvas.frameGraphics.fillRect(px, py, 11, 11);
        GameCanvas.drawTile(GameCanvas.frameGraphics, index, px, py);
      }
    }
  }

  /**
   * Draws the type-1030 objects into one quadrant (x, y, w, h) of the tile buffer. targetX and
   * targetY are that quadrant's buffer-pixel origin relative to the camera tile. Empty quadrants
   * are skipped.
   */
  private static void drawObjectsInRect(int x, int y, int w, int h, int targetX, int targetY) {
    int i;
    if (w <= 0 || h <= 0) {
      return;
    }
    GameCanvas.frameGraphics.setClip(x, y, w, h);
    int savedX = GameCanvas.cameraObject.posX;
    int savedY = GameCanvas.cameraObject.posY;
    // The camera object is moved for a moment to this quadrant's origin
    // so objects draw relative to the buffer, then put back afterwards.
    GameCanvas.cameraObject.posX = -(GameCanvas.lastCamTileX << 12) + ((targetX << 4) / 11 << 8);
    // The 22 taken off matches the 22-pixel top at which renderWorld places the view on screen.
    GameCanvas.cameraObject.posY = -(GameCanvas.lastCamTileY << 12) + ((targetY - 22 << 4) / 11 << 8);
    for (i = 0; i < GameCanvas.activeRoomCount - 1; i++) {
      byte roomId = GameCanvas.activeRooms[i];
      GameObject obj;
      // objects of type 1030 come first in each list
      for (int j = 0; j < GameCanvas.roomListCounts[roomId] && (obj = GameCanvas.roomLists[roomId][j]).type == 1030; j++) {
        if (obj.hasViewFlag(4)) {
          obj.draw(GameCanvas.frameGraphics);
        }
      }
    }
    // The camera has to be restored, because renderWorld computes the scroll and the sprite
    // positions from these values afterwards.
    GameCanvas.cameraObject.posX = savedX;
    GameCanvas.cameraObject.posY = savedY;
  }

  /**
   * Intersects the rectangle with the current view rectangle, then draws frameImage at (imgX,
   * imgY) through that clip. With view y 36, a request at y 22 with height 121 becomes y 36 with
   * height 107.
   */
  private static void drawClippedImage(int x, int y, int w, int h, int imgX, int imgY) {
    if (x < GameCanvas.getViewX()) {
      w = w - GameCanvas.getViewX() + x;
      x = GameCanvas.getViewX();
    }
    if (y < GameCanvas.getViewY()) {
      h = h - GameCanvas.getViewY() + y;
      y = GameCanvas.getViewY();
    }
    if (x + w > GameCanvas.getViewX() + GameCanvas.getViewWidth()) {
      w = GameCanvas.getViewX() + GameCanvas.getViewWidth() - x;
    }
    if (y + h > GameCanvas.getViewY() + GameCanvas.getViewHeight()) {
      h = GameCanvas.getViewY() + GameCanvas.getViewHeight() - y;
    }
    if (w <= 0 || h <= 0) {
      return;
    }
    GameCanvas.screenGraphics.setClip(x, y, w, h);
    GameCanvas.screenGraphics.drawImage(GameCanvas.frameImage, imgX, imgY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Cutscene pages. Left and right wrap pageIndex around 0..lastPage. Setting screenFrame to
   * 1 makes the static frame redraw.
   */
  static void updateCutscenePages() {
    GameCanvas.screenFrame++;
    if (!GameCanvas.inCutscene) {
      GameCanvas.startCutscene(GameCanvas.pageIndex);
    }
    // With a single page, 0x10000 is the only key handled here. It leaves the cutscene entirely.
    if (0 == GameCanvas.lastPage) {
      if ((GameCanvas.keyEdge & 0x10000) != 0) {
        GameCanvas.endCutscene();
        GameCanvas.releaseMedia();
        // Pops screens until menuId becomes 0.
        while (GameCanvas.menuId != 0) {
          GameCanvas.popScreen();
        }
        return;
      }
    } else if ((GameCanvas.keyEdge & 0x8000) != 0) {
      GameCanvas.endCutscene();
      GameCanvas.popScreen();
      return;
    } else if ((GameCanvas.keyEdge & 0x1010) != 0) {
      GameCanvas.endCutscene();
      if (--GameCanvas.pageIndex < 0) {
        GameCanvas.pageIndex = GameCanvas.lastPage;
      }
      GameCanvas.startCutscene(GameCanvas.pageIndex);
      GameCanvas.screenFrame = 1;
    } else if ((GameCanvas.keyEdge & 0x2040) != 0) {
      GameCanvas.endCutscene();
      if (++GameCanvas.pageIndex > GameCanvas.lastPage) {
        GameCanvas.pageIndex = 0;
      }
      GameCanvas.startCutscene(GameCanvas.pageIndex);
      GameCanvas.screenFrame = 1;
    }
    // cutsceneFrames is reset before every updateCutscene call.
    if (GameCanvas.inCutscene) {
      GameCanvas.cutsceneFrames = 0;
      GameCanvas.updateCutscene();
    }
    if (GameCanvas.screenFrame == 1) {
      // levelDone gates the cutscene overlay below, so it is drawn only after a full frame redraw
      // has happened.
      GameCanvas.levelDone = true;
      GameCanvas.frameGraphics.setClip(0, 0, 128, 160);
      GameCanvas.frameGraphics.setColor(0);
      GameCanvas.frameGraphics.fillRect(0, 0, 128, 160);
      GameCanvas.drawSeparator(GameCanvas.frameGraphics, 64);
      GameCanvas.drawSeparator(GameCanvas.frameGraphics, 148);
      GameCanvas.drawPageCounter();
    }
    GameCanvas.screenGraphics.drawImage(GameCanvas.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    if (GameCanvas.inCutscene && GameCanvas.levelDone) {
      // Rows 65 to 147 lie between the separators at 64 and 148.
      GameCanvas.screenGraphics.setClip(0, 65, 128, 83);
      GameCanvas.drawCutscene();
      GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
    }
  }

  /**
   * Static text pager. It redraws frameImage only when screenFrame is 1, which happens on entry
   * and after each page change.
   */
  static void updateTextPages() {
    GameCanvas.screenFrame++;
    // Keys in 0x28000 close the pager from any page.
    if ((GameCanvas.keyEdge & 0x28000) != 0) {
      GameCanvas.popScreen();
      GameCanvas.redrawFlags = -1;
      return;
    }
    // Paging only works when there is more than one page (lastPage is not 0).
    if (0 != GameCanvas.lastPage) {
      if ((GameCanvas.keyEdge & 0x1010) != 0) {
        if (--GameCanvas.pageIndex < 0) {
          GameCanvas.pageIndex = GameCanvas.lastPage;
        }
        GameCanvas.screenFrame = 1;
      } else if ((GameCanvas.keyEdge & 0x12040) != 0) {
        if (++GameCanvas.pageIndex > GameCanvas.lastPage) {
          GameCanvas.pageIndex = 0;
        }
        GameCanvas.screenFrame = 1;
      }
    }
    if (GameCanvas.screenFrame == 1) {
      GameCanvas.frameGraphics.setClip(0, 0, 128, 160);
      GameCanvas.frameGraphics.setColor(0);
      GameCanvas.frameGraphics.fillRect(0, 0, 128, 160);
      // State 10 shows strings 60 to 62 of table 2, one per page, between separators.
      if (GameCanvas.screenState == 10) {
        GameCanvas.drawSeparator(GameCanvas.frameGraphics, 15);
        GameCanvas.drawSeparator(GameCanvas.frameGraphics, 145);
        GameCanvas.drawFooter(GameCanvas.frameGraphics, 44, 51);
        String s = GameCanvas.getString(2, 60 + GameCanvas.pageIndex);
        int tildePos;
        if (GameCanvas.pageIndex == 2 && (tildePos = s.indexOf("~")) > 0) {
          // The character before the tilde is dropped together with it. "Ver ~x" becomes "Ver" +
          // appVersion + "x". The check `> 0` keeps tildePos - 1 from going below 0.
          s = s.substring(0, tildePos - 1) + GameCanvas.appVersion + s.substring(tildePos + 1);
        }
        GameCanvas.menuSprite.drawWrappedText(GameCanvas.frameGraphics, s, 64, 80, 128, Graphics.HCENTER | Graphics.VCENTER);
      } else {
        GameCanvas.menuSprite.drawWrappedText(GameCanvas.frameGraphics, GameCanvas.getString(2, 48), 64, 80, 118, Graphics.HCENTER | Graphics.VCENTER);
        GameCanvas.drawFooter(GameCanvas.frameGraphics, 44, 51);
      }
      if (GameCanvas.lastPage != 0) {
        GameCanvas.drawPageCounter();
      }
    }
    GameCanvas.screenGraphics.drawImage(GameCanvas.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  static void updateEndingScreen() {
    if (++GameCanvas.screenFrame == 1) {
      GameCanvas.frameGraphics.setClip(0, 0, 128, 160);
      GameCanvas.frameGraphics.setColor(0);
      GameCanvas.frameGraphics.fillRect(0, 0, 128, 160);
      GameCanvas.buttonSprite.setPalette(1);
      GameCanvas.buttonSprite.drawWrappedText(GameCanvas.frameGraphics, GameCanvas.getString(2, 45), 64, 40, 128, Graphics.TOP | Graphics.HCENTER);
      if (GameCanvas.isDifficultyUnlocked()) {
        int textId = 16;
        if (GameCanvas.unlockedCount == 12) {
          // String 17 replaces 16 only when unlockedCount is exactly 12.
          textId = 17;
        }
        GameCanvas.buttonSprite.drawWrappedText(GameCanvas.frameGraphics, GameCanvas.getString(2, textId), 64, 120, 128, Graphics.TOP | Graphics.HCENTER);
      }
    }
    GameCanvas.screenGraphics.drawImage(GameCanvas.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    // After 30 frames the whole screen stack is emptied and the state changes to 38.
    if (GameCanvas.screenFrame >= 30) {
      // The loop ends only once popScreen has brought stackTop below 0.
      while (GameCanvas.stackTop >= 0) {
        GameCanvas.popScreen();
      }
      GameCanvas.screenState = 38;
    }
  }

  static void renderWorld() {
    // Gives the most negative camera offset, in 8.8 fixed point. 186 world pixels is 128 screen
    // pixels at a scale of 11/16, and 157 is 108 screen pixels. For mapWidth 20: (320 - 186 - 1)
    // << 8 = 34048, so minX is -34048.
    int minX = -(-1 + (GameCanvas.mapWidth << 4) - 186 << 8);
    int minY = -(-1 + (GameCanvas.mapHeight << 4) - 157 << 8);
    if (GameCanvas.inCutscene) {
      // In a cutscene, camX and camY are used directly, with no clamping or easing.
      GameCanvas.cameraObject.posX = GameCanvas.camX;
      GameCanvas.cameraObject.posY = GameCanvas.camY;
    } else {
      if (GameCanvas.camOffsetX > 0) {
        GameCanvas.camOffsetX = 0;
      }
      if (GameCanvas.camOffsetX < minX) {
        GameCanvas.camOffsetX = minX;
      }
      if (GameCanvas.camOffsetY > 0) {
        GameCanvas.camOffsetY = 0;
      }
      if (GameCanvas.camOffsetY < minY) {
        GameCanvas.camOffsetY = minY;
      }
      // Moves a quarter of the way toward the target on each frame. With pos 0 and a target of
      // -1024, the result is -256.
      GameCanvas.cameraObject.posX = 3 * GameCanvas.cameraObject.posX + GameCanvas.camOffsetX >> 2;
      GameCanvas.cameraObject.posY = 3 * GameCanvas.cameraObject.posY + GameCanvas.camOffsetY >> 2;
    }
    // snap the camera to whole pixels of the 11-pixel tile grid
    GameCanvas.cameraObject.posX = GameCanvas.cameraObject.posX * 11 >> 4;
    GameCanvas.cameraObject.posX &= ~0xff;
    // For posX -1000: -11000 >> 4 = -688. Masking floors this to -768, and (-768 << 4) / 11 =
    // -1117.
    GameCanvas.cameraObject.posX = (GameCanvas.cameraObject.posX << 4) / 11;
    GameCanvas.cameraObject.posY = GameCanvas.cameraObject.posY * 11 >> 4;
    GameCanvas.cameraObject.posY &= ~0xff;
    GameCanvas.cameraObject.posY = (GameCanvas.cameraObject.posY << 4) / 11;
    // The limits are snapped in the same way, so clamping after the snap cannot move past the map
    // edges.
    int minPosX = ((minX * 11 >> 4 & ~0xff) << 4) / 11;
    int minPosY = ((minY * 11 >> 4 & ~0xff) << 4) / 11;
    if (GameCanvas.cameraObject.posX > 0) {
      GameCanvas.cameraObject.posX = 0;
    }
    if (GameCanvas.cameraObject.posX < minPosX) {
      GameCanvas.cameraObject.posX = minPosX;
    }
    if (GameCanvas.cameraObject.posY > 0) {
      GameCanvas.cameraObject.posY = 0;
    }
    if (GameCanvas.cameraObject.posY < minPosY) {
      GameCanvas.cameraObject.posY = minPosY;
    }
    // The view covers screen rows 22 to 129. A cutscene with cutsceneFrames at 0 uses rows 33 to
    // 126.
    int viewTop = 22;
    int viewHeight = 108;
    if (GameCanvas.inCutscene && GameCanvas.cutsceneFrames == 0) {
      viewTop = 33;
      viewHeight = 94;
    }
    if (GameCanvas.focusItem != -1) {
      // A focus item moves the top down to 36 and keeps the bottom. Starting from 22 + 108, this
      // gives 36 with a height of 94.
      viewHeight = viewHeight + viewTop - 36;
      viewTop = 36;
    }
    GameCanvas.setViewX(0);
    GameCanvas.setViewY(viewTop);
    GameCanvas.setViewWidth(128);
    GameCanvas.setViewHeight(viewHeight);
    // These bounds are the visible world rectangle: 47616 is 186 << 8 and 40192 is 157 << 8.
    GameCanvas.cameraObject.bounds[0] = -GameCanvas.cameraObject.posX;
    GameCanvas.cameraObject.bounds[1] = -GameCanvas.cameraObject.posY;
    GameCanvas.cameraObject.bounds[2] = -GameCanvas.cameraObject.posX + 47616;
    GameCanvas.cameraObject.bounds[3] = -GameCanvas.cameraObject.posY + 40192;
    // data is a box around the hero: ±47616 horizontally and ±20096, half of 40192, vertically.
    GameCanvas.cameraObject.data[0] = GameCanvas.hero.posX - 47616;
    GameCanvas.cameraObject.data[1] = GameCanvas.hero.posY - 20096;
    GameCanvas.cameraObject.data[2] = GameCanvas.hero.posX + 47616;
    GameCanvas.cameraObject.data[3] = GameCanvas.hero.posY + 20096;
    // Tiles and objects are refreshed only when the camera has moved a whole pixel since the last
    // frame; viewRefresh forces one refresh after a load.
    GameCanvas.viewMoved = GameCanvas.cameraObject.posX >> 8 != -GameCanvas.lastCamX || GameCanvas.cameraObject.posY >> 8 != -GameCanvas.lastCamY;
    if (GameCanvas.viewRefresh) {
      GameCanvas.viewMoved = true;
      GameCanvas.viewRefresh = false;
    }
    if (GameCanvas.viewMoved) {
      GameCanvas.updateRooms();
    }
    for (int i = 0; i < GameCanvas.activeRoomCount; i++) {
      byte roomId = GameCanvas.activeRooms[i];
      for (int j = 0; j < GameCanvas.roomListCounts[roomId]; j++) {
        GameObject obj = GameCanvas.roomLists[roomId][j];
        // Collision runs for every object only when the view moved. Types 19211 and 14 are checked
        // on every frame.
        if (GameCanvas.viewMoved || obj.type == 19211 || obj.type == 14) {
          obj.checkCollision();
        }
      }
    }
    // These are world pixels. Tiles here are 16 world pixels, while the buffer cells are 11
    // pixels.
    int camPixelX = -(GameCanvas.cameraObject.posX >> 8);
    int camPixelY = -(GameCanvas.cameraObject.posY >> 8);
    int tileX = camPixelX >> 4;
    int tileY = camPixelY >> 4;
    int lastTileX = GameCanvas.lastCamX >> 4;
    int lastTileY = GameCanvas.lastCamY >> 4;
    // While the tile is unchanged, only the pixel position is recorded and the buffer is left as
    // it is.
    if (tileX == GameCanvas.lastCamTileX && tileY == GameCanvas.lastCamTileY) {
      GameCanvas.lastCamX = camPixelX;
      GameCanvas.lastCamY = camPixelY;
    } else {
      // The full 13x11 buffer is refilled on first use, when both values are -1, or after a jump
      // of a whole buffer width or height.
      if (GameCanvas.lastCamTileX == -1 && GameCanvas.lastCamTileY == -1 || GameCanvas.abs(tileX - lastTileX) >= 13 || GameCanvas.abs(tileY - lastTileY) >= 11) {
        drawTileRange(tileX, tileY, tileX + 13, tileY + 11);
      } else {
        // redraw only the newly exposed column and row strips
        int minTileX = camPixelX >= GameCanvas.lastCamX ? lastTileX : tileX;
        int minTileY = camPixelY >= GameCanvas.lastCamY ? lastTileY : tileY;
        int maxTileX = tileX + lastTileX - minTileX;
        int maxTileY = tileY + lastTileY - minTileY;
        int colStart;
        int colEnd = (colStart = GameCanvas.lastCamX < camPixelX ? minTileX + 13 : minTileX) - minTileX + maxTileX;
        // When the tile column is unchanged but the pixel position moved, the range is widened by
        // one column on the side the camera moved toward.
        if (colStart == colEnd) {
          if (camPixelX > GameCanvas.lastCamX) {
            colStart--;
          } else if (camPixelX < GameCanvas.lastCamX) {
            colEnd++;
          }
        }
        int colTop = GameCanvas.lastCamY <= camPixelY ? maxTileY : minTileY;
        drawTileRange(colStart, colTop, colEnd, colTop + 11);
        int stripX = maxTileX;
        int stripEndX = minTileX + 13;
        int stripY = GameCanvas.lastCamY < camPixelY ? minTileY + 11 : minTileY;
        int stripEndY = GameCanvas.lastCamY < camPixelY ? maxTileY + 11 : maxTileY;
        // The same one-row widening applies vertically.
        if (stripY == stripEndY) {
          if (camPixelY > GameCanvas.lastCamY) {
            stripY--;
          } else if (camPixelY < GameCanvas.lastCamY) {
            stripEndY++;
          }
        }
        drawTileRange(stripX, stripY, stripEndX, stripEndY);
      }
      GameCanvas.lastCamTileX = tileX;
      GameCanvas.lastCamTileY = tileY;
      GameCanvas.lastCamX = camPixelX;
      GameCanvas.lastCamY = camPixelY;
      // pxX and pxY are where the camera tile sits in the buffer. The quadrants to its left and
      // above hold wrapped tiles, so their targets are offset by -143 or -121.
      int pxX = tileX * 11 % 143;
      int pxY = tileY * 11 % 121;
      drawObjectsInRect(0, 0, pxX, pxY, pxX - 143, pxY - 121);
      drawObjectsInRect(pxX, 0, 143 - pxX, pxY, pxX, pxY - 121);
      drawObjectsInRect(0, pxY, pxX, 121 - pxY, pxX - 143, pxY);
      drawObjectsInRect(pxX, pxY, 143 - pxX, 121 - pxY, pxX, pxY);
    }
    // Gives the camera position in buffer pixels, modulo the buffer size. With scrollX 30, buffer
    // columns 30 to 142 go to screen x 0 to 112 and columns 0 to 29 go to x 113 onward. The view
    // clip cuts off anything beyond x 128.
    int scrollX = -(GameCanvas.cameraObject.posX * 11 >> 4 >> 8) % 143;
    int scrollY = -(GameCanvas.cameraObject.posY * 11 >> 4 >> 8) % 121;
    int partW = 143 - scrollX;
    int partW2 = 143 - partW;
    int partH = 121 - scrollY;
    int partH2 = 121 - partH;
    drawClippedImage(0, 22, partW, partH, 0 - scrollX, 22 - scrollY);
    drawClippedImage(partW + 0, 22, partW2, partH, partW + 0, 22 - scrollY);
    drawClippedImage(0, partH + 22, partW, partH2, 0 - scrollX, partH + 22);
    drawClippedImage(partW + 0, partH + 22, partW2, partH2, partW + 0, partH + 22);
    GameCanvas.screenGraphics.setClip(GameCanvas.getViewX(), GameCanvas.getViewY(), GameCanvas.getViewWidth(), GameCanvas.getViewHeight());
    // While flashFrames counts down, a white fill replaces the sprites and the cutscene overlay.
    if (GameCanvas.flashFrames > 0) {
      GameCanvas.flashFrames--;
      GameCanvas.screenGraphics.setColor(16777215);
      GameCanvas.screenGraphics.fillRect(GameCanvas.getViewX(), GameCanvas.getViewY(), GameCanvas.getViewWidth(), GameCanvas.getViewHeight());
      return;
    }
    // Objects are drawn in two passes, mode 1 then mode 2, so mode-2 objects cover mode-1 objects.
    // Type 1030 is left out because it is already drawn in the buffer.
    for (int layer = 1; layer <= 2; layer++) {
      for (int i2 = 0; i2 < GameCanvas.activeRoomCount; i2++) {
        byte roomId = GameCanvas.activeRooms[i2];
        for (int k = 0; k < GameCanvas.roomListCounts[roomId]; k++) {
          GameObject obj;
          if ((obj = GameCanvas.roomLists[roomId][k]).mode == layer && ((obj.flags & 0x80000000) != 0 || obj.hasViewFlag(4)) && obj.type != 1030) {
            obj.draw(GameCanvas.screenGraphics);
          }
        }
      }
    }
    // Live pooled objects are drawn after the room objects and before the cutscene overlay.
    for (int p = 0; p < GameCanvas.pooledCount; p++) {
      if (GameCanvas.poolObjects[p].alive) {
        GameCanvas.poolObjects[p].draw(GameCanvas.screenGraphics);
      }
    }
    if (GameCanvas.inCutscene) {
      GameCanvas.drawCutscene();
    }
  }

  /**
   * Loads the menu table for the key with bit 0x80 masked off. 0x10000 marks an item as disabled
   * and 0x20000 marks it as hidden. usableRows counts the usable rows.
   */
  static void setMenuSelection(int menu, int row) {
    GameCanvas.screenFrame = 0;
    GameCanvas.menuId = menu;
    GameCanvas.subState = row;
    // A menuSelection of -1 means no previous row is animating out. menuRedraw 6 sets bits 2 and
    // 4, which drawMenuItems clears.
    GameCanvas.menuSelection = -1;
    GameCanvas.menuRedraw = 6;
    // This assigns the table array itself, so the flag changes below stay in menuIndexTable.
    GameCanvas.menuItems = GameCanvas.menuIndexTable[menu & ~0x80];
    if (GameCanvas.screenState == 6) {
      GameCanvas.redrawFlags = -1;
    }
    GameCanvas.usableRows = 0;
    if (menu == 9) {
      // Menu 9 marks entries 0 to 6 disabled when they are above unlockedLevels. The loop below
      // also hides rows 1 to 6 above unlockedLevels. With unlockedLevels 3, rows 4 to 6 end up
      // both disabled and hidden.
      for (int i = 0; i <= 6; i++) {
        if (GameCanvas.unlockedLevels < i) {
          GameCanvas.menuItems[i] |= 0x10000;
        } else {
          GameCanvas.menuItems[i] &= ~0x10000;
        }
      }
    }
    // In menu 2, row 3 is hidden while the top of the screen stack is state 17.
    if (menu == 2 && GameCanvas.screenStack != null && GameCanvas.screenStack[GameCanvas.stackTop] == 17) {
      GameCanvas.menuItems[3] |= 0x20000;
    } else if (menu == 2) {
      GameCanvas.menuItems[3] &= ~0x20000;
    }
    // For any menu other than 2, or when unlockedCount is 6 or more, the disabled bit of item 3 is
    // cleared.
    if (GameCanvas.unlockedCount < 6 && menu == 2) {
      GameCanvas.menuItems[3] |= 0x10000;
    } else {
      GameCanvas.menuItems[3] &= ~0x10000;
    }
    if (menu == 9) {
      for (int i = 1; i <= 6; i++) {
        if (i <= GameCanvas.unlockedLevels) {
          GameCanvas.menuItems[i] &= ~0x20000;
        } else {
          GameCanvas.menuItems[i] |= 0x20000;
        }
      }
    }
    // The last two table entries are the soft-menu actions, so the rows run from 1 to length - 3.
    for (int i = 1; i <= GameCanvas.menuItems.length - 3; i++) {
      if ((GameCanvas.menuItems[i] & 0x20000) == 0 && (GameCanvas.menuItems[i] & 0x10000) == 0) {
        GameCanvas.usableRows++;
      }
    }
    // Moves subState forward, wrapping to 1, until it lands on a row that is neither hidden nor
    // disabled. The guard stops this loop from running forever when no row is usable.
    if (GameCanvas.usableRows > 0) {
      while ((GameCanvas.menuItems[GameCanvas.subState] & 0x30000) != 0) {
        if (++GameCanvas.subState > GameCanvas.menuItems.length - 3) {
          GameCanvas.subState = 1;
        }
      }
    }
  }

  static void drawMenuItems(Graphics graphics, int centerY) {
    graphics.setClip(0, 0, 128, 160);
    // Visible rows are 12 pixels apart and centred on centerY. Five rows with one hidden give 48,
    // so y starts at centerY - 24.
    int totalH = (GameCanvas.menuItems.length - 3) * 12;
    for (int i = 1; i <= GameCanvas.menuItems.length - 3; i++) {
      if ((GameCanvas.menuItems[i] & 0x20000) != 0) {
        totalH -= 12;
      }
    }
    int y = centerY - totalH / 2;
    // When menuId has bit 0x80 set, the title from item 0 is drawn above the list and the list
    // moves 9 pixels down.
    if ((GameCanvas.menuId & 0x80) != 0) {
      GameCanvas.buttonSprite.setPalette(1);
      GameCanvas.buttonSprite.drawText(GameCanvas.screenGraphics, GameCanvas.menuLabel(GameCanvas.menuItems[0] & 0xffff), 64, y - 10, Graphics.TOP | Graphics.HCENTER);
      y += 9;
    }
    // handleMenuInput resets stepCounter to 0, so bars animate over 42, then 84, then the full 128
    // pixels.
    if (GameCanvas.stepCounter < 3) {
      GameCanvas.stepCounter++;
    }
    for (int row = 1; row <= GameCanvas.menuItems.length - 3; row++, y += 12) {
      if ((GameCanvas.menuItems[row] & 0x20000) != 0) {
        // Undoes the loop's y step so that hidden rows leave no gap.
        y -= 12;
      } else {
        GameCanvas.menuLabelPalette = 1;
        // Items 8 and 9 use palette 2 and the other bar style.
        if ((GameCanvas.menuItems[row] & 0xffff) == 8 || (GameCanvas.menuItems[row] & 0xffff) == 9) {
          GameCanvas.menuLabelPalette = 2;
        }
        if (row == GameCanvas.subState) {
          if (GameCanvas.stepCounter < 3) {
            if ((GameCanvas.menuItems[row] & 0xffff) != 8 && (GameCanvas.menuItems[row] & 0xffff) != 9) {
              GameCanvas.drawMenuBar(0, y, GameCanvas.stepCounter * 42, false);
            } else {
              GameCanvas.drawMenuBar(0, y, GameCanvas.stepCounter * 42, true);
            }
          } else {
            if ((GameCanvas.menuItems[row] & 0xffff) != 8 && (GameCanvas.menuItems[row] & 0xffff) != 9) {
              GameCanvas.drawMenuBar(0, y, 128, false);
            } else {
              GameCanvas.drawMenuBar(0, y, 128, true);
            }
            GameCanvas.menuRedraw &= ~4;
          }
          GameCanvas.menuLabelPalette = 0;
        } else if (row == GameCanvas.menuSelection) {
          GameCanvas.screenGraphics.setColor(0);
          GameCanvas.screenGraphics.fillRect(0, y - 2, 128, 11);
          if (GameCanvas.stepCounter < 3) {
            if ((GameCanvas.menuItems[row] & 0xffff) != 8 && (GameCanvas.menuItems[row] & 0xffff) != 9) {
              GameCanvas.drawMenuBar(0, y, 128 - GameCanvas.stepCounter * 42, false);
            } else {
              GameCanvas.screenGraphics.setColor(0);
              GameCanvas.screenGraphics.fillRect(0, y - 2, 128, 11);
              GameCanvas.drawMenuBar(0, y, 128 - GameCanvas.stepCounter * 42, true);
            }
            GameCanvas.menuLabelPalette = 0;
          } else {
            GameCanvas.menuSelection = -1;
            GameCanvas.menuRedraw &= ~4;
          }
        }
        GameCanvas.buttonSprite.setPalette(GameCanvas.menuLabelPalette);
        // The offset advances once per visible row drawn and wraps from 129 to -128. It scrolls
        // the label of item 8.
        if (++GameCanvas.marqueeOffset > 128) {
          GameCanvas.marqueeOffset = -128;
        }
        // With saveFlag set, the label of item 9 moves to x 54 to make room for the blinking icon.
        if ((GameCanvas.menuItems[row] & 0xffff) == 9 && GameCanvas.saveFlag) {
          GameCanvas.buttonSprite.drawText(GameCanvas.screenGraphics, GameCanvas.menuLabel(GameCanvas.menuItems[row] & 0xffff), 54, y - 1, Graphics.TOP | Graphics.HCENTER);
        } else if ((GameCanvas.menuItems[row] & 0xffff) == 8) {
          if (GameCanvas.firstRun) {
            // On first run, the scrolling label of item 8 is clipped to 105 pixels.
            GameCanvas.screenGraphics.setClip(0, y - 2, 105, 11);
          }
          GameCanvas.buttonSprite.drawText(GameCanvas.screenGraphics, GameCanvas.menuLabel(GameCanvas.menuItems[row] & 0xffff), 64 - GameCanvas.marqueeOffset, y - 1, Graphics.TOP | Graphics.HCENTER);
          GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
        } else {
          GameCanvas.buttonSprite.drawText(GameCanvas.screenGraphics, GameCanvas.menuLabel(GameCanvas.menuItems[row] & 0xffff), 64, y - 1, Graphics.TOP | Graphics.HCENTER);
        }
        if ((GameCanvas.menuItems[row] & 0xffff) == 8 && GameCanvas.firstRun && (GameCanvas.screenFrame & 7) < 4) {
          // The icon blinks 4 frames on and 4 off. Its x is 128 minus a value read from the first
          // frame's cell data in backSprite.
          GameCanvas.backSprite.drawFrame(graphics, 0, 128 - (GameCanvas.backSprite.cellData[GameCanvas.backSprite.partData[GameCanvas.backSprite.frameStarts[0] << 2] << 1] & 255), y + 3, 0, 0, 0);
        }
        if ((GameCanvas.menuItems[row] & 0xffff) == 9 && GameCanvas.saveFlag && (GameCanvas.screenFrame & 7) < 4) {
          GameCanvas.backSprite.drawFrame(graphics, 0, 128 - (GameCanvas.backSprite.cellData[GameCanvas.backSprite.partData[GameCanvas.backSprite.frameStarts[0] << 2] << 1] & 255), y + 3, 0, 0, 0);
        }
      }
    }
    if ((GameCanvas.menuRedraw & 2) != 0) {
      GameCanvas.menuRedraw &= ~2;
    }
  }

  static void handleMenuInput() {
    // Navigation is ignored while a highlight transition is running, that is, while menuSelection
    // is not -1.
    if (GameCanvas.usableRows > 0 && GameCanvas.menuSelection == -1) {
      if ((GameCanvas.keyEdge & 0x404) != 0) {
        GameCanvas.menuSelection = GameCanvas.subState;
        GameCanvas.stepCounter = 0;
        do {
          GameCanvas.menuRedraw = 6;
          // Moves to the previous row with wrapping. With n = length - 3 rows and subState 1, n =
          // 5: (1 - 2 + 5) % 5 + 1 = 5. Hidden and disabled rows are skipped.
          GameCanvas.subState = 1 + (GameCanvas.subState - 2 + GameCanvas.menuItems.length - 3) % (GameCanvas.menuItems.length - 3);
        } while ((GameCanvas.menuItems[GameCanvas.subState] & 0x30000) != 0);
      } else if ((GameCanvas.keyEdge & 0x900) != 0) {
        GameCanvas.menuSelection = GameCanvas.subState;
        GameCanvas.stepCounter = 0;
        do {
          // Moves to the next row with wrapping: subState 5 with n = 5 gives 0 + 1 = 1.
          GameCanvas.subState = 1 + (GameCanvas.subState + GameCanvas.menuItems.length - 3) % (GameCanvas.menuItems.length - 3);
          GameCanvas.menuRedraw = 6;
        } while ((GameCanvas.menuItems[GameCanvas.subState] & 0x30000) != 0);
      }
    }
    if ((GameCanvas.keyEdge & 0x28000) != 0) {
      // The last two table entries are the actions of the keys in 0x28000 and 0x10000. A value of
      // 51 there means no action.
      if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] != 51) {
        GameCanvas.redrawFlags = -1;
        dispatchAction(GameCanvas.menuItems[GameCanvas.menuItems.length - 2]);
      }
    } else if ((GameCanvas.keyEdge & 0x10000) != 0) {
      if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] != 51) {
        GameCanvas.redrawFlags = -1;
        dispatchAction(GameCanvas.menuItems[GameCanvas.menuItems.length - 1]);
      }
    } else if ((GameCanvas.keyEdge & 0x4020) != 0 && GameCanvas.usableRows > 0) {
      GameCanvas.redrawFlags = -1;
      dispatchAction(GameCanvas.menuItems[GameCanvas.subState]);
    }
    // Checked on every call, whatever key was pressed.
    if (GameCanvas.checkKonami()) {
      GameCanvas.toggleAllLevels();
    }
  }

  /**
   * Runs a menu action. Items marked disabled with 0x10000 do nothing. Cases that break out of the
   * switch reset the saved progress and go back to menu 1.
   */
  private static void dispatchAction(int item) {
    // redrawAll is set even when the item is disabled.
    GameCanvas.redrawAll = true;
    if ((item & 0x10000) != 0) return;
    int action;
    switch (action = item & 0xffff) {
      case 0:
      case 34:
      case 49:
        // Action 49 only counts inside menu 10; anywhere else it breaks out to the reset.
        if (action == 49 && GameCanvas.menuId != 10) {
          break;
        }
        GameCanvas.openScreen(139);
        GameCanvas.subState = 2;
        return;
      case 1:
        GameCanvas.pushScreen();
        GameCanvas.screenState = 33;
        GameCanvas.screenFrame = 0;
        return;
      case 2:
        GameCanvas.pushScreen();
        // With fewer than 2 levels unlocked, this goes straight to state 33 with checkpointLevel
        // -1. Otherwise it opens level select, menu 9, in state 12.
        if (GameCanvas.unlockedLevels < 2) {
          GameCanvas.checkpointLevel = -1;
          GameCanvas.screenState = 33;
          GameCanvas.screenFrame = 0;
          return;
        }
        GameCanvas.screenFrame = 0;
        GameCanvas.screenState = 12;
        setMenuSelection(9, 1);
        return;
      case 4:
        GameCanvas.screenFrame = 0;
        GameCanvas.openScreen(1);
        return;
      case 5:
        GameCanvas.openScreen(2);
        return;
      case 6:
        GameCanvas.pushScreen();
        GameCanvas.screenState = 7;
        return;
      case 7:
        GameCanvas.pushScreen();
        GameCanvas.screenState = 9;
        GameCanvas.firstPage = 0;
        GameCanvas.lastPage = 0;
        GameCanvas.pageIndex = 0;
        return;
      case 8:
        GameCanvas.pushScreen();
        GameCanvas.stopMusic();
        MessageBox.show(GameCanvas.getString(2, 44), 0);
        // firstRun is cleared and saved only once. drawMenuItems tests firstRun, so the scrolling
        // and blinking of item 8 stop afterwards.
        if (GameCanvas.firstRun) {
          GameCanvas.firstRun = false;
          GameCanvas.saveProgress(true);
        }
        GameCanvas.screenState = 34;
        return;
      case 9:
        GameCanvas.pushScreen();
        GameCanvas.stopMusic();
        MessageBox.showConfirm(GameCanvas.getString(2, 44), 0);
        // Clearing saveFlag likewise ends the offset label and icon of item 9.
        if (GameCanvas.saveFlag) {
          GameCanvas.saveFlag = false;
          GameCanvas.saveProgress(true);
        }
        GameCanvas.screenState = 34;
        return;
      case 10:
        GameCanvas.pushScreen();
        GameCanvas.screenState = 10;
        GameCanvas.firstPage = 0;
        GameCanvas.lastPage = 2;
        GameCanvas.pageIndex = 0;
        return;
      case 11:
        GameCanvas.openScreen(132);
        GameCanvas.subState = 2;
        GameCanvas.menuSelection = -1;
        return;
      case 12:
        // The assignment inside the condition toggles musicOn. When it turns on, track 7 plays in
        // state 17 and track 0 plays elsewhere.
        if (GameCanvas.musicOn = !GameCanvas.musicOn) {
          if (GameCanvas.screenState == 6) {
            GameCanvas.playMusic(0);
          } else if (GameCanvas.screenState == 17) {
            GameCanvas.playMusic(7);
          } else {
            GameCanvas.playMusic(0);
          }
        } else {
          GameCanvas.stopMusic();
          GameCanvas.currentTrack = -1;
        }
        GameCanvas.saveProgress(true);
        GameCanvas.screenFrame = 0;
        return;
      case 14:
        GameCanvas.hintsEnabled = !GameCanvas.hintsEnabled;
        GameCanvas.saveProgress(true);
        GameCanvas.screenFrame = 0;
        if (!GameCanvas.hintsEnabled) {
          // Turning hints off also clears the current focus item.
          GameCanvas.setFocusItem(-1);
          return;
        }
        return;
      case 16:
        // cycle through the difficulties unlocked so far
        while ((GameCanvas.difficulty = (GameCanvas.difficulty + 1) % 3) > GameCanvas.unlockedCount / 6) {}
        GameCanvas.saveProgress(true);
        GameCanvas.screenFrame = 0;
        return;
      case 23:
        setMenuSelection(141, 2);
        return;
      case 25:
        break;
      case 26:
        setMenuSelection(1, 1);
        return;
      case 32:
        GameCanvas.setKeyIgnore(2);
        GameCanvas.redrawFlags = -1;
        GameCanvas.selectedStage = -1;
        GameCanvas.popScreen();
        if (GameCanvas.screenState == 25) {
          // Moves puzzleStart forward by the time elapsed since idleStart when returning to state
          // 25.
          GameCanvas.puzzleStart += System.currentTimeMillis() - GameCanvas.idleStart;
        }
        if (GameCanvas.pendingTrack >= 0) {
          GameCanvas.playMusic(GameCanvas.pendingTrack);
          GameCanvas.pendingTrack = -1;
          return;
        }
        return;
      case 33:
        GameCanvas.openScreen(140);
        GameCanvas.subState = 2;
        return;
      case 36:
        GameCanvas.playMusic(7);
        GameCanvas.screenState = 0;
        return;
      case 37:
      case 44:
        GameCanvas.popScreen();
        if (GameCanvas.screenState == 25) {
          GameCanvas.puzzleStart += System.currentTimeMillis() - GameCanvas.idleStart;
          return;
        }
        return;
      case 39:
        GameCanvas.playMusic(7);
        // In menus 139 and 10 this restarts the game. In menu 140 it pops two screens, resets and
        // adds a penalty. In other menus it only starts track 7.
        if (GameCanvas.menuId != 139 && GameCanvas.menuId != 10) {
          if (GameCanvas.menuId == 140) {
            GameCanvas.popScreen();
            GameCanvas.setKeyIgnore(2);
            GameCanvas.popScreen();
            GameCanvas.resetWith(255);
            GameCanvas.skipFrame = true;
            GameCanvas.penalty++;
            return;
          }
          return;
        }
        GameCanvas.popScreen();
        GameCanvas.restartGame(true);
        GameCanvas.resetLevel();
        GameCanvas.updateContinueItem();
        // States 17, then 16 or 25, then 12 are popped in that order, so the timed screen starts
        // from the state underneath them.
        if (GameCanvas.screenState == 17) {
          GameCanvas.popScreen();
        }
        if (GameCanvas.screenState == 16 || GameCanvas.screenState == 25) {
          GameCanvas.popScreen();
        }
        if (GameCanvas.screenState == 12) {
          GameCanvas.popScreen();
        }
        GameCanvas.setKeyIgnore(2);
        GameCanvas.startTimedScreen(GameCanvas.getString(2, 46), 0L, GameCanvas.screenState);
        GameCanvas.drawFooter(GameCanvas.screenGraphics, 51, 51);
        return;
      case 40:
        GameCanvas.popScreen();
        return;
      case 42:
        GameCanvas.musicOn = true;
        GameCanvas.playMusic(0);
        GameCanvas.saveProgress(true);
        GameCanvas.screenState = 6;
        GameCanvas.updateContinueItem();
        setMenuSelection(0, 1);
        GameCanvas.screenFrame = 0;
        GameCanvas.redrawFlags = -1;
        GameCanvas.setKeyIgnore(2);
        return;
      case 43:
        GameCanvas.musicOn = false;
        GameCanvas.saveProgress(true);
        GameCanvas.screenState = 6;
        GameCanvas.updateContinueItem();
        setMenuSelection(0, 1);
        GameCanvas.screenFrame = 0;
        GameCanvas.redrawFlags = -1;
        GameCanvas.setKeyIgnore(2);
        return;
      case 45:
        // Runs the current row's action again, only if some row is usable.
        if (GameCanvas.usableRows > 0) {
          dispatchAction(GameCanvas.menuItems[GameCanvas.subState]);
          return;
        }
        return;
      case 50:
        GameCanvas.setKeyIgnore(2);
        // In state 25 the board is reset without popping a screen.
        if (GameCanvas.screenState != 25) {
          GameCanvas.popScreen();
        }
        GameCanvas.resetBoard();
        GameCanvas.buildRoom();
        GameCanvas.resetWith(4);
        GameCanvas.penalty++;
        return;
      default:
        return;
    }
    // actions that leave the switch reset the saved progress and return to menu 1
    GameCanvas.playMusic(7);
    GameCanvas.resetSave();
    setMenuSelection(1, 1);
  }
}
