/*
 * Holds a level as a grid of 32-pixel tiles and draws it through a scrolling double buffer.
 * loadLevel() reads the grid, places the start point and counts gifts, then calls scrollTo(),
 * which paints the static tiles above the lava into a buffer. On later moves scrollTo() reuses the
 * previous buffer shifted by the camera move and repaints only the strips that move uncovers.
 * render() blits that buffer and draws the per-frame parts over it, namely the pieces with ids
 * above PIECE_START, the player, falling spikes and lava, and then advances the animation
 * counters; update() raises the lava and moves the spikes. setViewSize() must run before
 * loadLevel() or scrollTo(), because only it creates the buffers they draw into.
 */
package unnamed;

import app.App;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{

  // Layout: number of tile types, then per type a box count followed by four bytes per box.
  private static CollisionBox[][] loadBoxes(String path)
  {
    // Returns null when the resource cannot be read. Types with a box count of 0 stay null, which
    // checkCollision treats as having nothing solid; box bytes are read as signed values.
    CollisionBox[][] boxes = null;
    byte[] data;
    if ((data = DisplayManager.instance.readResource(path)) != null)
    {
      int pos = 0;
      byte count = data[pos++];
      boxes = new CollisionBox[count][];
      for (int b = 0; b < count; b++)
      {
        byte i;
        if ((i = data[pos++]) != 0)
        {
          boxes[b] = new CollisionBox[i];
          for (int j = 0; j < i; j++)
          {
            boxes[b][j] = new CollisionBox(data[pos], data[pos + 1], data[pos + 2], data[pos + 3]);
            pos += 4;
          }
        }
      }
    }
    return boxes;
  }

  /**
   * Piece ids are stored in tileIds; drawLevel draws every id above PIECE_START on each frame.
   */
  static final int PIECE_FUEL = 52;
  static final int PIECE_ARROW = 51;
  private static final int PIECE_SPIKE = 56;
  private static final int PIECE_FALLING_SPIKE = 55;

  private AnimatedSprite lifeSprite;
  private AnimatedSprite fuelSprite;
  
  static final int PIECE_GIFT = 53;
  static final int PIECE_FINISH = 57;
  static final int PIECE_LIFE = 54;
  
  public short startX;
  public short startY;
  /**
   * Stored row-major, with cell (x, y) at y * mapWidth + x; mapWidth * mapHeight must not exceed
   * the 1024 allocated cells.
   */
  public byte[] tileIds;
  public Image[] tiles;
  public int mapWidth;
  public int mapHeight;
  public int widthPx;
  public int heightPx;
  
  public final void loadAssets()
  {
    try
    {
      tiles = App.loadTiles("/tiles_t.png", 32, 32);
      tileBoxes = loadBoxes("/tiles_t.box");
      giftSprite = new AnimatedSprite(Image.createImage("/regalo_t.png"), -6, -3, 4, 0, 2);
      fuelSprite = new AnimatedSprite(Image.createImage("/fuel_t.png"), -1, -1, 3, 0, 3);
      lifeSprite = new AnimatedSprite(Image.createImage("/life_t.png"), -7, -1, 4, 0, 3);
      lavaImage = Image.createImage("/lava_t.png");
      arrowImage = Image.createImage("/flecha.png");
      finishImage = Image.createImage("/finish.png");
    }
    catch (Exception e) {}
    // With lastCam at MAX_VALUE, the next incremental scrollTo sees a shift of a full view on both
    // axes and repaints the whole buffer.
    lastCamX = Integer.MAX_VALUE;
    lastCamY = Integer.MAX_VALUE;
  }
  
  public final void unloadAssets()
  {
    for (int i = 0; i < tiles.length; i++) {
      tiles[i] = null;
    }
    tiles = null;
    tileBoxes = null;
    lifeSprite = null;
    fuelSprite = null;
    arrowImage = null;
    lavaImage = null;
    giftSprite = null;
  }
  
  public TileMap()
  {
    tileIds = new byte[1024];

    spikes = new Player(this);
  }
  
  public int viewWidth;
  public int viewHeight;
  public int halfViewWidth;
  public int halfViewHeight;
  public int lastCamX;
  public int lastCamY;
  public int camX;
  public int camY;
  private int scrollOffsetX;
  private int scrollOffsetY;
  private Image imgOld;
  private Image imgNew;
  private Graphics gOld;
  private Graphics gNew;
  
  public final void setViewSize(int w, int h)
  {
    // The buffers are reallocated only when the size changes; the halves are what the camera is
    // centred by.
    if ((w != viewWidth) || (h != viewHeight))
    {
      halfViewWidth = ((viewWidth = w) >> 1);
      halfViewHeight = ((viewHeight = h) >> 1);
      gOld = (imgOld = Image.createImage(w, h)).getGraphics();
      gNew = (imgNew = Image.createImage(w, h)).getGraphics();
    }
  }
  
  public final int toScreenX(int worldX)
  {
    // scrollOffsetX is halfViewWidth - camX; for example, with halfViewWidth 88 and camX 300 the
    // offset is -212, so world x 300 maps to screen x 88, the view centre.
    return scrollOffsetX + worldX;
  }
  
  public final int toScreenY(int worldY)
  {
    return scrollOffsetY + worldY;
  }

  private int tileIndex(int px, int py)
  {
    // A shift by 5 divides by 32; for example, (70, 40) with mapWidth 20 gives row 1, column 2,
    // index 22.
    return (py >> 5) * mapWidth + (px >> 5);
  }
  private CollisionBox[][] tileBoxes;
  public short itemCount;
  public short collectedCount;
  private static final int PIECE_START = 50;
  
  public static boolean boxesOverlap(short ax, short ay, CollisionBox a, short bx, short by, CollisionBox b)
  {
    // Both edge tests are inclusive, so boxes whose edges only touch count as overlapping; box
    // offsets are relative to each box's origin.
    return (ax + a.left <= bx + b.right) && (ay + a.top <= by + b.bottom) && (ax + a.right >= bx + b.left) && (ay + a.bottom >= by + b.top);
  }
  
  private boolean overlapsAny(short ax, short ay, CollisionBox a, short tx, short ty, CollisionBox[] boxes)
  {
    for (int i = boxes.length - 1; i >= 0; i--) {
      if (boxesOverlap(ax, ay, a, tx, ty, boxes[i])) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns -2 when a falling spike is hit, otherwise the index of the first tile found
   * overlapping, or -1 for none. Only the tiles under the box's four corners are tested, so the
   * box must be no larger than one tile.
   */
  public final int checkCollision(short playerX, short playerY, CollisionBox box)
  {
    if (spikes.collidesWith(playerX, playerY, box)) {
      return -2;
    }

    int index;
    CollisionBox[] boxes;
    // A tile's origin is rebuilt from its index as (index % mapWidth) * 32 and (index / mapWidth)
    // * 32; corners are tried top-left, top-right, bottom-left, then bottom-right.
    if ((boxes = tileBoxes[tileIds[(index = tileIndex(playerX + box.left, playerY + box.top))]]) != null) {
      if (overlapsAny(playerX, playerY, box, (short)((index % mapWidth) << 5), (short)((index / mapWidth) << 5), boxes))
        return index;
    }
    if ((boxes = tileBoxes[tileIds[(index = tileIndex(playerX + box.right, playerY + box.top))]]) != null) {
      if (overlapsAny(playerX, playerY, box, (short)((index % mapWidth) << 5), (short)((index / mapWidth) << 5), boxes))
        return index;
    }
    if ((boxes = tileBoxes[tileIds[(index = tileIndex(playerX + box.left, playerY + box.bottom))]]) != null) {
      if (overlapsAny(playerX, playerY, box, (short)((index % mapWidth) << 5), (short)((index / mapWidth) << 5), boxes))
        return index;
    }
    if ((boxes = tileBoxes[tileIds[(index = tileIndex(playerX + box.right, playerY + box.bottom))]]) != null) {
      if (overlapsAny(playerX, playerY, box, (short)((index % mapWidth) << 5), (short)((index / mapWidth) << 5), boxes))
        return index;
    }
    return -1;
  }
  
  private short lavaLevelTenths;
  public byte lavaSpeed;
  
  public byte lavaPhase;
  
  public final boolean loadLevel(String path)
  {
    // Spikes are reset first so that none carry over from the previous level.
    spikes.spikeCount = 0;
    try
    {
      InputStream in;
      if ((in = getClass().getResourceAsStream(path)) == null) {
        return false;
      }
      // The header is a width byte, a height byte and a lava speed byte, followed by width *
      // height tile ids. A read error is printed and loading continues; false is returned only
      // when the resource is missing.
      widthPx = ((mapWidth = in.read()) << 5);
      heightPx = ((mapHeight = in.read()) << 5);
      lavaSpeed = (byte)in.read();
      new DataInputStream(in).readFully(tileIds, 0, mapWidth * mapHeight);
      in.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    
    itemCount = 0;
    collectedCount = 0;
    int pos = 0;
    for (int py = 0; py < mapHeight; py++)
    {
      for (int px = 0; px < mapWidth; px++) {
        switch (tileIds[pos])
        {
        case 0: 
        case 3: 
          // (r & 0xF) % 3 yields 0 to 2, so id 0 becomes a random variant 0 to 2 and id 3 becomes
          // 3 to 5.
          tileIds[pos] = ((byte)(tileIds[pos] + (App.random.nextInt() & 0xF) % 3));
          break;
        case PIECE_START: 
          // The start point is the centre of its tile, so column 2 gives x 80; the tile itself
          // becomes plain id 3.
          startX = ((short)((px << 5) + 16));
          startY = ((short)((py << 5) + 16));
          tileIds[pos] = 3;
          break;
        case PIECE_GIFT: 
          itemCount = ((short)(itemCount + 1));
          break;
        }
        pos++;
      }
    }
    
    // The lava starts at the map bottom and is kept in tenths of a pixel, so lavaSpeed can move it
    // by a fraction of a pixel per update.
    lavaLevelTenths = (short)(10 * (lavaLevel = (short)heightPx));
    
    // A full redraw is forced because the buffer still holds the previous level.
    scrollTo(startX, startY, true);
    
    return true;
  }
  
  private AnimatedSprite giftSprite;
  private Image arrowImage;
  private Image lavaImage;
  private Image finishImage;
  private byte animFrame;
  
  private final void drawTilesInRect(Graphics g, int x, int y, int width, int height)
  {
    if ((width == 0) || (height == 0)) {
      return;
    }
    
    g.setClip(x, y, width, height);
    
    // Converts the rectangle's screen edge to world pixels and then to tiles; for example, camX
    // 200, halfViewWidth 88 and x 0 give world x 112, tile 3, and a baseX of -112 + 96 = -16.
    int tileStartX = camX - halfViewWidth + x >> 5;
    int tileStartY = camY - halfViewHeight + y >> 5;
    int tileEndX = camX - halfViewWidth + x + width - 1 >> 5;
    int tileEndY = camY - halfViewHeight + y + height - 1 >> 5;
    
    int drawCols = tileEndX - tileStartX + 1;
    int drawRows = tileEndY - tileStartY + 1;
    
    // Added after each row to skip from the row's last drawn cell to the first drawn cell of the
    // next row.
    int mapStrideDiff = mapWidth - drawCols;
    
    int baseX = scrollOffsetX + (tileStartX << 5);
    int baseY = scrollOffsetY + (tileStartY << 5);
    
    int idx = tileStartY * mapWidth + tileStartX;
    int curY = baseY;

    for (int r = drawRows; r != 0; r--)
    {
      int curX = baseX;
      
      for (int c = drawCols; c != 0; c--)
      {
        byte id = tileIds[idx++];
        
        // Any id without a tile image is drawn as tile 3.
        if (id >= tiles.length) {
          id = 3;
        }
        g.drawImage(tiles[id], curX, curY, 0);
        curX += 32;
      }
      
      idx += mapStrideDiff;
      curY += 32;
    }
  }
  
  private final void drawLevel(Graphics g)
  {
    g.setClip(0, 0, viewWidth, viewHeight);
    
    int tileStartX = camX - halfViewWidth >> 5;
    int tileStartY = camY - halfViewHeight >> 5;
    int tileEndX = camX - halfViewWidth + viewWidth - 1 >> 5;
    int tileEndY = camY - halfViewHeight + viewHeight - 1 >> 5;
    
    int drawCols = tileEndX - tileStartX + 1;
    int drawRows = tileEndY - tileStartY + 1;
    
    int mapStrideDiff = mapWidth - drawCols;
    
    int baseX = scrollOffsetX + (tileStartX << 5);
    int baseY = scrollOffsetY + (tileStartY << 5);
    
    int idx = tileStartY * mapWidth + tileStartX;
    int curY = baseY;
    
    for (int r = drawRows; r != 0; r--)
    {
      int curX = baseX;
      
      for (int c = drawCols; c != 0; c--)
      {
        // Only ids above PIECE_START are pieces drawn every frame. The static tiles come from the
        // cached buffer.
        if (tileIds[idx] > PIECE_START)
        {
          switch (tileIds[idx])
          {
          // The spike triggers when the player is below the tile's top, within 96 px of its centre
          // vertically and 64 px horizontally; it is then cleared to tile 3 and becomes a falling
          // spike at the same (x + 11, y - 4) where its idle image was drawn.
          case PIECE_FALLING_SPIKE: 
            int x = curX - scrollOffsetX;
            int y = curY - scrollOffsetY;
            
            if ((App.optionsScreen.player.posY > y) && (Math.abs(y + 16 - App.optionsScreen.player.posY) < 96) && (Math.abs(x + 16 - App.optionsScreen.player.posX) < 64))
            {
              tileIds[idx] = 3;
              spikes.addSpike((short)(x + 11), (short)(y - 4));
              break;
            }
            // not triggered yet: drawn like the idle piece below
            
          case PIECE_SPIKE: 
            g.drawImage(spikes.spikeImage, curX + 11, curY - 4, 0);
            break;
            
          case PIECE_ARROW: 
            // The arrow rises by animFrame, which is 0 to 2 px.
            g.drawImage(arrowImage, curX + 3 + 1, curY + 5 - animFrame, 0);
            break;
            
          case PIECE_GIFT: 
            giftSprite.draw(curX, curY, g);
            break;
            
          case PIECE_FUEL: 
            fuelSprite.draw(curX, curY, g);
            break;
            
          case PIECE_LIFE: 
            lifeSprite.draw(curX, curY, g);
            break;
            
          case PIECE_FINISH: 
            g.drawImage(finishImage, curX, curY + 8, 0);
            break;
          }
        }
        
        curX += 32;
        idx++;
      }
      idx += mapStrideDiff;
      curY += 32;
    }
    
    // The player and the spikes are drawn after the pieces, so they appear over them.
    App.optionsScreen.player.render(g);
    spikes.drawSpikes(g);
    
    // lava: one animated surface tile per column, filled down to the bottom of the screen
    int curX = baseX;
    // The surface tile's top lies 16 px above lavaLevel; no lava is drawn when that point is below
    // the screen.
    int lavaY = toScreenY(lavaLevel - 16);
    
    if (lavaY < DisplayManager.instance.getHeight())
    {
      int lavaPhaseLocal = lavaPhase;
      
      // Counting c from drawCols down to 0 gives drawCols + 1 columns, which covers a partly
      // visible last column.
      for (int c = drawCols; c >= 0; c--)
      {
        g.setClip(0, 0, viewWidth, viewHeight);
        g.clipRect(curX, lavaY, 32, 32);
        // Clipping to 32x32 shows the band of lavaImage starting at row phase * 32; surface frames
        // use bands 0 to 2, and the fill below uses bands 3 + phase.
        g.drawImage(lavaImage, curX, lavaY - (lavaPhaseLocal << 5), 0);
        
        int rowY = lavaY + 32;
        int offsetY = 3 + lavaPhaseLocal << 5;
        

        // The inclusive row loop draws one extra row, so a partly covered bottom row is also
        // filled.
        int rows = DisplayManager.instance.getHeight() - rowY >> 5;
        
        for (int r2 = rows; r2 >= 0; r2--)
        {
          g.setClip(0, 0, viewWidth, viewHeight);
          g.clipRect(curX, rowY, 32, 32);
          g.drawImage(lavaImage, curX, rowY - offsetY, 0);
          rowY += 32;
        }
        
        // The phase steps on each column so that neighbouring columns show different frames.
        lavaPhaseLocal++;
        lavaPhaseLocal %= 3;
        
        curX += 32;
      }
    }
  }
  
  public final void scrollTo(int targetX, int targetY, boolean forceFullRedraw)
  {
    // Clamping keeps the view inside the map; for example, widthPx 640 with halfViewWidth 88
    // limits camX to 88..551.
    camX = (targetX = App.clamp(targetX, halfViewWidth, widthPx - halfViewWidth - 1));
    camY = (targetY = App.clamp(targetY, halfViewHeight, heightPx - halfViewHeight - 1));
    
    scrollOffsetX = (halfViewWidth - targetX);
    scrollOffsetY = (halfViewHeight - targetY);
    
    // The buffer covers only down to one pixel below the lava line; drawLevel repaints the lava
    // and everything below it on every frame.
    int lavaScreenY = Math.min(toScreenY(lavaLevel) + 1, viewHeight);
    
    if (!forceFullRedraw)
    {
      // reuse the previous frame shifted, then redraw only the uncovered strips
      int scrollDX = Math.min(viewWidth, Math.abs(lastCamX - targetX));
      // The vertical move is capped at lavaScreenY, the buffered height.
      int scrollDY = Math.min(lavaScreenY, Math.abs(lastCamY - targetY));
      
      if ((scrollDX == 0) && (scrollDY == 0)) {
        return;
      }
      // A move left or up uncovers the strip at the left or top edge; any other move uncovers the
      // right or bottom edge.
      int srcX = targetX < lastCamX ? 0 : viewWidth - scrollDX;
      int srcY = targetY < lastCamY ? 0 : viewHeight - scrollDY;
      
      gNew.setClip(0, 0, viewWidth, lavaScreenY);
      
      // The old frame is drawn offset by the camera delta; for example, a move 8 px right draws it
      // at x -8.
      gNew.drawImage(imgOld, lastCamX - targetX, lastCamY - targetY, 0);
      

      // The column strip skips the rows that the row strip repaints next.
      drawTilesInRect(gNew, srcX, srcY == 0 ? scrollDY : 0, scrollDX, viewHeight - scrollDY);
      drawTilesInRect(gNew, 0, srcY, viewWidth, scrollDY);
    }
    else {
      drawTilesInRect(gNew, 0, 0, viewWidth, lavaScreenY);
    }
    // The swap leaves the frame just painted in imgOld, which render() blits and the next scrollTo
    // shifts.
    Image temp = imgOld;
    imgOld = imgNew;
    imgNew = temp;
    
    Graphics tempG = gOld;
    gOld = gNew;
    gNew = tempG;
    
    lastCamX = targetX;
    lastCamY = targetY;
  }
  
  private Player spikes;
  public short lavaLevel;
  
  public final void render(Graphics g, int x, int y)
  {
    int lavaScreenY = Math.min(toScreenY(lavaLevel) + 1, viewHeight);
    
    // The buffer is drawn only above the lava line.
    g.setClip(x, y, viewWidth, lavaScreenY);
    g.drawImage(imgOld, x, y, 0);
    
    g.setClip(x, 0, viewWidth, viewHeight);
    // The translation makes drawLevel's screen coordinates land at (x, y).
    g.translate(x, y);
    drawLevel(g);
    g.translate(-x, -y);
    
    // Because of the pre-increment and the > 3 test, lavaPhase advances once every 4 render calls.
    if (++frameTick > FRAMES_PER_LAVA_ANIMATION)
    {
      lavaPhase = ((byte)(lavaPhase + 1));
      lavaPhase = ((byte)(lavaPhase % 3));
      frameTick = 0;
    }
    
    // The arrow offset and the sprite frames advance on every render call.
    animFrame = ((byte)(animFrame + 1));
    animFrame = ((byte)(animFrame % 3));
    
    giftSprite.advance();
    fuelSprite.advance();
    lifeSprite.advance();
  }
  
  public byte frameTick;
  private static final int FRAMES_PER_LAVA_ANIMATION = 3;
  
  public final void update()
  {
    // Smaller y is higher; for example, with lavaSpeed 5 the tenths drop by 5 each update and the
    // lava rises 1 px every 2 updates.
    lavaLevel = ((short)((lavaLevelTenths -= lavaSpeed) / 10));
    
    spikes.updateSpikes();
  }
}
