package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import program.CMidlet;

public class GameCanvas extends Canvas
  implements Runnable
{
  public static int frameDelay = 60;

  public static boolean running = true;
  static boolean shown = true;
  boolean paused = false;
  static int screenWidth;
  static int screenHeight;
  static int centerX;
  static int centerY;
  boolean painting;
  int stage;
  BattleScreen scene;
  static Font font;
  private boolean fastLoop = true;
  Graphics graphics;

  public static int[] keyState;
  public static int[] matchedBits;
  public static int[] keyGroups;
  public static byte[] keyLayout;
  protected static final String[] DEVICE_IDS;   
  protected static final byte[][] KEY_LAYOUTS;   
  public static int pointerX;
  public static int pointerY;
  public static short[] hitRegions;
  public static short[] savedHitRegions;

  static
  {
      keyGroups = new int[16];
      keyLayout = new byte[7];
      keyState = new int[6];
      matchedBits = new int[2];
     
      DEVICE_IDS = new String[] { "Nokia", "Motorokr", "Motorola", "SonyEricsson", "Samsung", "j2me", "SunMicrosystems_wtk", "MX6", "MotoA668" };
      KEY_LAYOUTS = new byte[][] { { 1, 3, 2, 1, 1, 1, 1, 2, 4 }, { 1, 2, 3, 4, 5, 6, 7 }, { 1, 6, 2, 5, 20, 21, 22 }, { 1, 2, 3, 4, 5, 21, 22 }, { 15, 16, 17, 18, 24, 22, 21 } };
  }

  public GameCanvas()
  {
    this.painting = false;
    this.stage = 0;
    this.scene = new BattleScreen();
  }

  public void run()
  {
    while (running)
    {
      long frameStart = System.currentTimeMillis();
      if (!this.fastLoop)
      {
        repaint();
        serviceRepaints();
      }
      else if (shown)
        repaint();
      else
        Thread.yield();
      long now = System.currentTimeMillis();
      long sleepTime;
      if (!this.fastLoop)
      {
        // Sleeps for whatever is left of frameDelay after painting, but never less than 5 ms, so a
        // slow frame still hands the CPU to other threads.
        sleepTime = frameDelay - (now - frameStart);
        if (sleepTime < 5L)
          sleepTime = 5L;
        try
        {
          Thread.sleep(sleepTime);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else
      {
        // Busy-waits with yield instead of sleeping, so each frame starts close to frameDelay ms
        // after the last one began, with no 5 ms minimum.
        while (now - frameStart < frameDelay)
        {
          Thread.yield();
          now = System.currentTimeMillis();
        }
      }
    }

    // Runs only after stop() has cleared running, so the app is destroyed from this loop's thread
    // once the current frame is done.
    CMidlet.instance.destroyApp(true);
  }

  public static void stop() {
    running = false;
  }

  protected void hideNotify() {
    clearKeys();
    // Scenes 0 and 5 do not set the pause overlay; any other scene shows it when the canvas comes
    // back.
    if ((BattleScreen.currentScene != 0) && (BattleScreen.currentScene != 5))
    {
      this.paused = true;
    }
    // The music stops before shown is cleared, while the scene is still in its current state.
    BattleScreen.stopSound();
    shown = false;
    this.scene.onPause();
  }

  public void showNotify() {
    shown = true;
    this.scene.onResume();
  }

  public void initialize(Graphics g)
  {
    setFullScreenMode(true);
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  protected void paint(Graphics g) {
    this.graphics = g;
    render(this.graphics);
  }

  protected void render(Graphics g)
  {
    // guards against re-entrant painting
    if (this.painting)
      return;
    this.painting = true;

    switch (this.stage) {
    case 0:
      initialize(g);
      loadLayout();
      this.stage += 1;
      break;
    // Stages 1 to 4 only count up, so the screen size is read on the sixth paint, after
    // full-screen mode set in stage 0 has had frames to apply.
    case 5:
       screenWidth = getWidth();
       screenHeight = getHeight();
      // Halves the size by shifting; a 240x320 screen gives a centre of 120,160.
      centerX = screenWidth >> 1;
      centerY = screenHeight >> 1;
      this.scene.initAssets();
      clearKeys();
      this.stage += 1;
      break;
    case 6
    :
      updateKeys();

      if (this.paused)
      {
        // While paused, any tap or key press clears the pause, and with sound on the music starts
        // again: the battle track in a battle, else the first track.
        if (consumeTap())
        {
          if (BattleScreen.soundOn)
        	  
            if (BattleScreen.autoMode)
              BattleScreen.playSound(1, -1);
            else if (BattleScreen.currentScene == 4)
              BattleScreen.playSound(0, -1);
            else {
              BattleScreen.playSound(0, -1);
            }

          this.paused = false;
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        BattleScreen.drawOutlinedText(g, "游戏已暂停", centerX, centerY - font.getHeight(), 13226929, 726029, 17);
        BattleScreen.drawOutlinedText(g, "按任意键恢复", centerX, centerY - font.getHeight() * 2, 13226929, 726029, 17);
      }
      else
      {
           this.scene.updateScene(g);
       }
      break;
       case 1:
       case 2:
       case 3:
       case 4:
       default:
      this.stage += 1;
    }

    this.painting = false;
  }

  protected void keyPressed(int keyCode)
  {
    setKeyState(2, keyCode);
  }

  protected void keyReleased(int keyCode) {
    setKeyState(4, keyCode);
  }

  protected void pointerPressed(int x, int y)
  {
     clearKeys();

    pointerX = x;
    pointerY = y;

    setKeyState(2, hitRegion(x, y));
  }

  protected void pointerDragged(int x, int y)
  {
    pointerX = x;
    pointerY = y;

    setKeyState(2, hitRegion(x, y));
  }

  protected void pointerReleased(int x, int y)
  {
    setKeyState(4, 63);

    clearKeys();
  }

  /**
   * Slot 2 collects presses and slot 4 collects releases; updateKeys folds both into slot 0, which
   * holds the keys that are down.
   */
  public static void setKeyState(int slot, int code) {
    applyBits(keyState, slot, code, 0);
  }

  public static void clearKeys() {
    for (int i = 0; i < 2; i++)
    {
      keyState[i] = 0;
      keyState[2 + i] = 0;
    }
  }

  public static void updateKeys() {
    int i = 0;

    while (i < 2) {
      // Adds new presses to the held set, then removes keys that were both held and released.
      // Pending presses that were released are dropped, and the release words are emptied for the
      // next frame.
      keyState[i] |= keyState[2 + i];
      keyState[i] &= ~(keyState[i] & keyState[4 + i]);
      keyState[2 + i] &= ~keyState[4 + i];
      keyState[4 + i] = 0;
      matchedBits[i] = 0;
      i++;
    }
  }

  /**
   * keyState holds three pairs of 32-bit words, so one code can name one of 64 bits. Bit 0x8000
   * marks a code as a row of keyGroups covering both words instead of a single bit.
   */
  public static boolean applyBits(int[] bits, int offset, int code, int op)
  {
    code = resolveLayout(code);
    int hit = 0;

    if ((code & 0x8000) != 0)
    {
      // code refers to a two-word mask stored in keyGroups
      code = (code & ~0x8000) * 2;
      for (int j = 0; j < 2; j++)
        hit |= bitOperate(bits, offset + j, keyGroups[code + j], op);
    }
    else {
      // Code 37 maps to word offset+1, bit 5. Op 0 is changed to OR here, so a single bit is added
      // and the rest of the word stays.
      hit = bitOperate(bits, offset + (code >> 5), 1 << (code & 0x1F), op == 0 ? 3 : op);
    }

    return hit != 0;
  }

  public static int bitOperate(int[] bits, int index, int mask, int op) {
    int i = 0;

    switch (op) {
    case 0:
      bits[index] = mask;
      break;
    case 1:
      bits[index] = 0;
      break;
    // Op 7 uses the whole word as its mask and then falls through to op 2. Op 2 records the
    // matched bits in matchedBits, so a following op 6 clears only those bits.
    case 7:
      mask = bits[index];
    case 2:
      matchedBits[index % 2] = (bits[index] & mask);
    case 4:
      i |= (bits[index] & mask);
      break;
    case 3:
      bits[index] |= mask;
      break;
    case 5:
      i |= bits[index];
      break;
    // Clears the bits that the last op 2 or op 7 recorded for the same word parity.
    case 6:
      bits[index] &= ~matchedBits[index % 2];
    }

    return i;
  }

  /**
   * A negative code is used as its absolute value. Bit 0x4000 makes the low bits an index into
   * keyLayout, so the code is taken from the loaded layout.
   */
  public static int resolveLayout(int code) {
    if (code < 0)
    {
      code = -code;
    }
    if ((code & 0x4000) != 0)
    {
      code = keyLayout[code & ~0x4000];
    }
    return code;
  }

  // Each 6-short region starts with four 4-bit anchor codes that add a screen offset to the next four values.
  public static void resolveAnchors(short[][] regions) {
    for (int i = 0; i < regions.length; i++) {
      short[] region = regions[i];
      for (int j = 0; j < region.length; j += 6) {
        int k = 0;
        int offset = 0;
        while (k < 4) {
          switch (region[j] >> (3 - k) * 4 & 0xF) {
          case 0:
          default:
            offset = 0;

            break;
          case 1:
            offset = GameCanvas.screenWidth;
            break;
          case 2:
            offset = GameCanvas.screenHeight;
            break;
          case 3:
            offset = GameCanvas.centerX;
            break;
          case 4:
            offset = GameCanvas.centerY;
          }

          // Each of the four nibbles, high to low, picks an offset for one of the four values that
          // follow. Nibble 1 adds screenWidth, 2 screenHeight, 3 centerX, 4 centerY, and any other
          // value adds 0.
          region[j + k + 1] = (short)(region[j + k + 1] + offset);
          k++;
        }
      }
    }
  }

  public static int hitRegion(int x, int y)
  {
    // 63 is returned when no region contains the point; pointerReleased uses the same code.
    int i = 63;

    if (hitRegions != null) {
      // Each region is 6 shorts: a header, then left, top, right and bottom, then the code the
      // region sets. The first matching region wins.
      for (int j = 0; j < hitRegions.length; j += 6) {
        if (MathUtil.pointInRectAt(hitRegions, j + 1, x, y)) {
          i = hitRegions[j + 5];
          break;
        }
      }
    }

    return i;
  }

  public void loadLayout()
  {
    // The first number in row 0 selects which row is copied into keyLayout. It must lie from 1
    // to 4, since each of those rows holds exactly the 7 bytes copied.
    System.arraycopy(KEY_LAYOUTS[KEY_LAYOUTS[0][0]], 0, keyLayout, 0, 7);
  }

  public static void setKeyGroup(int index, int[] codes)
  {
    int i = index * 2;
    // Clears both words of the row before OR-ing in each code, so earlier contents never survive.
    applyBits(keyGroups, i, 32768, 1);
    for (int j = 0; j < codes.length; j++)
    {
      applyBits(keyGroups, i, codes[j], 0);
    }
  }

  public static boolean isKeyHeld(int code) {
    return applyBits(keyState, 0, code, 4);
  }

  public static boolean consumeKey(int code)
  {
    // Reports the key, then clears it from both the held and pending words, so one press counts
    // only once.
    boolean result = applyBits(keyState, 0, code, 2);

    applyBits(keyState, 0, code, 6);
    applyBits(keyState, 2, code, 6);

    return result;
  }

  public static boolean consumeTap() {
    // Op 7 uses each of the two held words as its own mask, so any held key counts as a tap.
    boolean tapDetected = applyBits(keyState, 0, 32768, 7);

    applyBits(keyState, 0, 32768, 6);
    applyBits(keyState, 2, 32768, 6);

    return tapDetected;
  }

  public static int accessRecord(String name, boolean write, int recordId, byte[] data, int offset, int length)
  {
    RecordStore store = null;
    int count = 0;
    try
    {
      store = RecordStore.openRecordStore(name, true);

      if (write)
      {
        // Adds empty records until recordId exists, because setRecord needs an existing ID. Record
        // IDs start at 1.
        while (store.getNumRecords() < recordId)
        {
          store.addRecord(data, 0, 0);
        }
        store.setRecord(recordId, data, offset, length);
        count = length;
      }
      else
      {
        if (store.getNumRecords() >= recordId)
        {
          count = store.getRecord(recordId, data, offset);
        }
      }

      store.closeRecordStore();
    }
    catch (Exception e)
    {
      // A failed add or set still closes the store, so its open count does not grow.
      try
      {
        store.closeRecordStore();
      }
      catch (Exception ex)
      {
      }
    }

    // Returns 0 if the store cannot be opened or the record is missing, and the number of bytes
    // read or written otherwise.
    return count;
  }

  public static Image loadImage(String path)
  {
    Image image = null;
    try
    {
      image = Image.createImage(path);
    }
    catch (Exception e) {
    }
    return image;
  }

  public static void setClipToScreen(Graphics g)
  {
  g.setClip(0, 0, screenWidth,  screenHeight);
  }
}
