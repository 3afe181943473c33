/*
 * Draws pooled sprite items onto a fixed 132x176 screen through a Graphics object that other code
 * assigns. Layers are registered in up to 18 slots and prepared in order: initLayer sizes their
 * arrays, setImage fills them, setFrameTable sets stride and row layout, and prepareLayer turns
 * the images into sprites. Draw items move between a free pool and an active table of 162 slots
 * each, and drawItem renders one active slot through its layer. Screenshots are drawn into an
 * off-screen buffer and written to the phone's picture folder.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteRenderer
{
  Graphics graphics = null;
  /**
   * Stays null if createImage throws, since createBuffer swallows the exception.
   */
  Image buffer = null;

  Layer[] spriteTypes = new Layer[18];

  DrawItem[] activeItems = new DrawItem[162];
  int activeCount = 0;

  DrawItem[] freeItems = new DrawItem[162];
  int freeCount = 0;

  public int offsetX = 0;
  public int offsetY = 0;

  public void createBuffer()
  {
    try {
      this.buffer = Image.createImage(132, 176);
    }
    catch (Exception ignored)
    {
    }
  }

  public void clear()
  {
    this.graphics.setColor(0);
    this.graphics.fillRect(0, 0, 132, 176);
  }

  /**
   * Returns the first empty slot, or -1 when all 18 are taken.
   */
  public int addLayer(Layer layer)
  {
    int i = 0;
    int j = this.spriteTypes.length;

    while (i < j) {
      if (this.spriteTypes[i] == null) {
        this.spriteTypes[i] = layer;
        break;
      }

      i++;
    }

    if (i >= j)
    {
      i = -1;
    }

    return i;
  }

  public void removeLayer(int index) {
    if (index == -1)
      return;
    this.spriteTypes[index] = null;
  }

  // Takes an item from the free pool, or creates one, and resets it.
  public DrawItem obtainItem() {
    DrawItem item = null;
    DrawItem[] items = this.freeItems;

    // Scans for the first non-null entry; if none is found, a new item is allocated instead.
    if (this.freeCount > 0)
    {
      int i = 0;
      int j = items.length;

      while (i < j) {
        if (items[i] != null) {
          item = items[i];

          items[i] = null;

          this.freeCount -= 1;

          break;
        }

        i++;
      }

    }

    if (item == null)
    {
      item = new DrawItem();
    }

    // Every field is reset, so recycled and new items start identical.
    item.layer = 0;
    item.x = 0;
    item.y = 0;
    item.imageIndex = 0;
    item.frameRow = 0;
    item.frameTick = 0;
    item.endTick = 0;
    item.flags = 0;

    return item;
  }

  /**
   * Returns the slot used, or -1 when all 162 slots are full; the caller later passes this index
   * to drawItem and releaseItem.
   */
  public int addItem(DrawItem item) {
    int i = 0;
    DrawItem[] items = this.activeItems;
    int j = this.activeItems.length;

    while (i < j) {
      if (items[i] == null) {
        items[i] = item;

        this.activeCount += 1;

        break;
      }

      i++;
    }

    if (i >= j)
    {
      i = -1;
    }

    return i;
  }

  // Moves an active item back to the free pool.
  public int releaseItem(int index) {
    if (index == -1) {
      return -1;
    }
    int i = 0; DrawItem[] items = this.freeItems;
    int j = items.length;

    // The returned value is the free-pool slot, not the active index; on -1 the active item stays
    // where it was.
    while (i < j) {
      if (items[i] != null) {
        i++;
      }
      else {
        items[i] = this.activeItems[index];
        this.activeItems[index] = null;

        this.activeCount -= 1;
        this.freeCount += 1;

        break;
      }
    }

    if (i >= j)
    {
      i = -1;
    }

    return i;
  }

  public void preallocate(int count) {
    DrawItem[] items = this.freeItems;
    int i = 0; int j = items.length;

    // Stops once freeCount reaches count + 1, so preallocate(5) leaves 6 free items.
    while (this.freeCount < count + 1)
      while (i < j) {
        if (items[i] == null) {
          items[i] = new DrawItem();

          this.freeCount += 1;

          break;
        }

        i++;
      }
  }

  public void fill(int color)
  {
    this.graphics.setColor(color);
    this.graphics.fillRect(0, 0, 132, 176);
  }

  /**
   * Offsets are stored negated, so setOffset(10, 20, 0) shifts flagged items by -10 and -20.
   */
  public void setOffset(int x, int y, int unused) {
    this.offsetX = x;
    this.offsetY = y;

    this.offsetX *= -1;
    this.offsetY *= -1;
  }

  boolean isVisible(Layer layer, int x, int y)
  {
    // Edges are inclusive: x = -16 with width 16 gives -16 + 16 = 0, which still counts as
    // visible.
    if ((x <= 132) && (x + layer.width >= 0) && (y <= 176) && (y + layer.height >= 0))
    {
      return true;
    }

    return false;
  }

  void drawSprite(Layer layer, DrawItem item, int x, int y, int unused) {
    Graphics g = this.graphics;
    Sprite sprite = (Sprite)layer.images[item.imageIndex];
    // Column 3 of a frame-table row is ticks per frame; with stride 4, row 2, frameTick 7 and 3
    // ticks per frame, column is 2 and frame is 2 * 4 + 2 = 10.
    int column = item.frameTick / layer.frameTable[item.frameRow][3];
    int frame = item.frameRow * layer.stride + column;

    // Frames beyond the sprite's frame count are skipped rather than passed to setFrame.
    if ((frame >= 0) && (frame < sprite.getRawFrameCount()))
    {
      sprite.setFrame(frame);

      sprite.setRefPixelPosition(x, y);
      sprite.paint(g);
    }
  }

  // Replaces the layer's images with sprites; the frame size is taken from the first image.
  void createSprites(Layer layer) {
    int first = 1;

    for (int j = 0; j < layer.images.length; j++) {
      Image image = (Image)layer.images[j];
      if (image != null)
      {
        if (first != 0) {
          // Needs setFrameTable first, because stride and frameTable.length divide the image into
          // frames.
          if (layer.stride == 0) {
            layer.width = image.getWidth();
          }
          else {
            layer.width = (image.getWidth() / layer.stride);
          }

          if (layer.frameTable.length == 0) {
            layer.height = image.getHeight();
          }
          else {
            layer.height = (image.getHeight() / layer.frameTable.length);
          }
          first = 0;
        }
        layer.images[j] = new Sprite(image, layer.width, layer.height); }
    }
  }

  public void drawItem(int index)
  {
    DrawItem item = this.activeItems[index];
    int x = item.x;
    int y = item.y;

    // Flag 0x1 makes the item follow the scroll offset; others use screen coordinates.
    if ((item.flags & 0x1) != 0)
    {
      x += this.offsetX;
      y = y + this.offsetY;
    }

    Layer layer = this.spriteTypes[item.layer];
    // Only type 0 layers are drawn; flag 0x4 additionally skips items outside the screen.
    switch (layer.type) {
    case 0:
      if ((item.flags & 0x4) != 0)
      {
        if (isVisible(layer, x, y))
          drawSprite(layer, item, x, y, 0);
      } else
        drawSprite(layer, item, x, y, 0);
      break;
    }
  }

  void prepareLayer(Layer layer)
  {
    switch (layer.type) {
    case 0:
      createSprites(layer); break;
    }
  }

  /**
   * Types other than 0 report a size of 0.
   */
  int getWidth(Layer layer)
  {
    int width = 0;
    switch (layer.type) {
    case 0:
      width = layer.width;
      break;
    case 3:
      width = 0;
    }

    return width;
  }

  int getHeight(Layer layer)
  {
    int height = 0;
    switch (layer.type) {
    case 0:
      height = layer.height;
      break;
    case 3:
      height = 0;
    }

    return height;
  }

  void initLayer(Layer layer, int type, int count)
  {
    layer.type = type;
    layer.images = new Object[count];
    layer.offsets = new int[count];
  }

  public void setImage(Layer layer, int index, int offset, int unused, Image image)
  {
    switch (layer.type) {
    case 0:
      layer.images[index] = image;
      layer.offsets[index] = offset;
    }
  }

  public void setFrameTable(Layer layer, int[][] frameTable)
  {
    layer.frameTable = frameTable;

    for (int i = 0; i < frameTable.length; i++) {
      // Columns 1 and 2 multiply to the row's frame count; rows of 2x3 and 4x1 give stride 6 and
      // add 10 to frameCount, which is never reset, so a second call adds again.
      int frames = layer.frameTable[i][1] * layer.frameTable[i][2];

      layer.frameCount += frames;

      if (frames > layer.stride)
        layer.stride = frames;
    }
  }

  public void saveScreenshot(StackAttack4 game, String suffix)
  {
    // The canvas is repainted into the buffer, which must exist from createBuffer.
    game.canvas.paint(this.buffer.getGraphics());
    try {
      // The directory is created with a file URL using forward slashes, while the file itself is
      // written with backslashes; any failure is ignored.
      StackAttack4.ensureDirectory("file:///" + System.getProperty("com.siemens.mp.systemfolder.pictures") + "/" + "SuperStackAttack" + "/");

      com.siemens.mp.lcdui.Image.writeImageToFile(this.buffer, (System.getProperty("com.siemens.mp.systemfolder.pictures") + "/" + "SuperStackAttack" + "/").replace('/', '\\') + "SuperStackAttack" + "_" + suffix + "." + "jpg", 2);
    }
    catch (Exception ignored) {
    }
  }

  // The game reference is not kept.
  SpriteRenderer(StackAttack4 game) {}
}
