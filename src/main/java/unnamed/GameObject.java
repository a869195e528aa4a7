/*
 * Pools sprite-backed game objects and moves them through level data, rows and collisions. Objects
 * sit on one of two doubly linked lists sharing prev and next: a pending list of free objects
 * filled by enqueue, and an active list ordered by row and, within a row, by pixel y. Level cells
 * come from loadCells, and initCells threads them into a free list. activate, find and attachCell
 * bind a cell to a pending object through cell word 0 and cellIndex, and release and recycle undo
 * that. Each frame updatePosition moves the object in 24.8 fixed point against limits, tile flags
 * and other active objects. loadTable, loadCells, initCells and initPools must run before objects
 * are enqueued or activated.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameObject extends SpriteAnimator {

  /**
   * Values used here: 0 after activate, release or setPaused on a bound object; 1 after pauseNow;
   * 3 persistent; 4 done. recycleAll skips state 4, and applyFlags raises anything below 3 to 3.
   */
  int state;
  public boolean isShown;
  public boolean isActive;
  /**
   * When true, activate and create call sortInRow after onInit so the object takes its y-ordered
   * place in its row.
   */
  public boolean needsReorder;

    public int typeId;
  public boolean checksCollisions;
  /**
   * Read by computeBounds; the clamp uses limits, not the bounds array.
   */
  public boolean boundsCheck; // if true, clamps to bounds
  public boolean collidesTiles; // if true, collides with tile map
  public boolean collidesObjects; // if true, collides with other
  // objects
  public boolean notifiesContacts;
  /**
   * Bit 0 makes computeBounds probe 16 pixels down whenever the vertical pixel shift is zero.
   */
  public int flags;
  /**
   * Left, top, right, bottom pixel limits for clampBox, indexed by the same side numbers as
   * collision boxes.
   */
  short[] limits = new short[4];

  /**
   * Scratch copy of collisionBox with its leading edges moved by the shift; rewritten on every
   * computeBounds call.
   */
  short[] workBox = new short[4];

  /**
   * Filled from cell words 7 to 10 when setup binds a cell, or by setBox.
   */
  short[] bounds = new short[4];

  /**
   * Bits set by computeBounds: 0x1 down probe, 0x2 and 0x4 clamp on x and y, 0x8 and 0x10 tile
   * blocks, 0x200 and 0x400 object blocks, 0x800 overlap, 0x2000 passed on from getCollisionFlags.
   */
  public int contactFlags;
  /**
   * Within computeBounds these first hold whole pixels, then the final 24.8 shift that
   * updatePosition adds to the integer part of the position.
   */
  int shiftX;
  int shiftY;
  /**
   * Objects that cut this object's x or y motion in the last scanCollisions call, or null.
   */
  GameObject blockerX;
  GameObject blockerY;
  public static int MAX_LINKS = 4;
  /**
   * Up to MAX_LINKS overlapping objects reported with 0x800 by scanCollisions; further ones are
   * dropped, and linkCount restarts at zero each scan.
   */
  GameObject[] links = new GameObject[MAX_LINKS];
  int linkCount;

  /**
   * Extra sprite drawn by render at the caller's offsets; viewFade lets render hide it once its
   * animation finishes.
   */
  SpriteAnimator view;
  boolean viewVisible;
  boolean viewFade;
public static boolean needsRedraw;
SpriteAnimator overlay = new SpriteAnimator();
boolean overlayVisible;
boolean overlayFade;
public boolean hasShadow;
  /**
   * Two image sets selected by a particle's imageIndex, four frames each, loaded once by
   * initAssets.
   */
  static Image[][] frameImages = new Image[2][4];
  /**
   * Null slots are expired particles.
   */
  Particle[] particles = new Particle[20];
  /**
   * Four bytes per type id: byte 0 indexes BattleScreen.sprites, byte 1 is the default animation,
   * byte 2 the row.
   */
  static byte[] tableData;
/**
 * Indexed by slotIndex, so cell word 0 leads back to the bound object.
 */
static GameObject[] slots;
static int capacity;
/**
 * Ends of the active list, which runs from the lowest row to the highest.
 */
static GameObject activeHead;
/**
 * Head of the pending list of free objects; no tail is kept.
 */
static GameObject pendingHead;
static GameObject activeTail;
/**
 * First active object of each row, or null when the row is empty.
 */
static GameObject[] rowHeads;
static int rowCount;
/**
 * Raised by takePending and lowered by recycle; placeInRow uses it to tell whether the active list
 * already holds others.
 */
static int activeCount;
/**
 * Each cell has 11 shorts: 0 bound slot or -1, 1 and 2 previous and next free cell, 3 flags and
 * type, 4 animation, 5 and 6 pixel position, 7 to 10 box.
 */
static short[][] cells;
static int cellCount;
/**
 * Head of the free cell list, -1 when no cell is free.
 */
static int freeCell;
/**
 * Shared by the pending and active lists; an object is on only one of them at a time.
 */
GameObject prev;
    GameObject next;
    /**
     * -1 means unbound, as for objects made by create.
     */
    int cellIndex;
    int row;
    int slotIndex;
  byte effectMask;
  boolean firstEffect;

  /**
   * cellIndex -1 makes isFlagged, setPaused and release treat a new object as unbound.
   */
  public GameObject() {
    super();
    this.hasShadow = true;
    this.cellIndex = -1;
    this.firstEffect = true;
    this.view = new SpriteAnimator();
  }

public static void loadTable(DataInputStream d) throws IOException {
    // The count byte is read unsigned and times four, one four-byte row per type: a count of 3
    // gives 12 bytes.
    tableData = new byte[(d.readByte() & 255) << 2];
    d.readFully(GameObject.tableData);
}

/**
 * Only words 3 to 10 come from the stream, eight shorts per cell; words 0 to 2 are filled later by
 * initCells.
 */
public static void loadCells(DataInputStream d) throws IOException {
    GameObject.cells = null;
    GameObject.cellCount = d.readShort();
    GameObject.cells = new short[GameObject.cellCount][];
    for (int i = 0; i < GameObject.cellCount; ++i) {
        final int rowLength = 11;
        GameObject.cells[i] = new short[rowLength];
        for (int j = 3; j < rowLength; ++j) {
            GameObject.cells[i][j] = d.readShort();
        }
    }
}

/**
 * Unbinds every cell and chains all of them into the free list in index order: cell i links back
 * to i-1 and on to i+1, with -1 at both ends.
 */
public static void initCells() {
    for (int i = 0; i < GameObject.cellCount; ++i) {
        GameObject.cells[i][0] = -1;
        GameObject.cells[i][1] = (short)(i - 1);
        GameObject.cells[i][2] = (short)(i + 1);
    }
    GameObject.cells[GameObject.cellCount - 1][2] = -1;
    GameObject.freeCell = 0;
}

/**
 * Cell word 3 packs flags: bit 8 mirrors, bit 11 shows, bit 10 marks a flagged cell. Its low byte
 * is the type id.
 */
public void loadCell(final int i) {
    final short[] cell = GameObject.cells[i];
    this.mirrored = ((cell[3] & 256) != 0x0);
    this.isShown = ((cell[3] & 2048) != 0x0);
    this.setPixelPosition(cell[5], cell[6], false);
    this.setAnimation(cell[4], 15);
}

/**
 * Activates every free cell whose word 3 has bit 10 set and makes sure its object is at least
 * persistent.
 */
public static void applyFlags() {
    short nextIndex;
    for (int index = GameObject.freeCell;index >= 0;index = nextIndex) {
        final short[] cell = GameObject.cells[index];
        // The next index is read before activate takes this cell off the free list.
        nextIndex = cell[2];
        if ((cell[3] & 1024) != 0x0) {
            final GameObject gameObject = activate(index);
            // State 4 is left as it is.
            if (gameObject.state < 3) {
                gameObject.state = 3;
            }
        }
    }
}

/**
 * Walks the free list, so true means the cell is still unbound.
 */
public static boolean isCellFree(final int i) {
    // Linear walk, so callers that test many cells pay for the list length each time.
    for (int index = GameObject.freeCell;index >= 0;index = GameObject.cells[index][2]) {
        if (index == i) {
            return true;
        }
    }
    return false;
}

/**
 * An unbound object (cellIndex -1) never counts as flagged.
 */
public boolean isFlagged() {
    return this.cellIndex >= 0 && (GameObject.cells[this.cellIndex][3] & 1024) != 0x0;
}

/**
 * Activates each free cell that TileMap.overlapsRect accepts, saving the next link before activate
 * unlinks the cell.
 */
public static void spawnVisible() {
    short nextIndex;
    for (int index = GameObject.freeCell;index >= 0;index = nextIndex) {
        nextIndex = GameObject.cells[index][2];
        if (TileMap.overlapsRect(GameObject.cells[index], 7)) {
            activate(index);
        }
    }
}

/**
 * Sizes the slot table and row heads and empties the active list; objects are then added with
 * enqueue.
 */
public static void initPools(final int capacity, final int rowCount) {
    GameObject.capacity = capacity;
    GameObject.rowCount = rowCount;
    GameObject.slots = new GameObject[capacity];
    GameObject.rowHeads = new GameObject[rowCount];
    GameObject.activeCount = 0;
    GameObject.activeHead = null;
    GameObject.activeTail = null;
}

/**
 * The first object becomes the pending head and later ones go right after it, so enqueuing A, B, C
 * leaves A, C, B.
 */
public static void enqueue(final int slot, final GameObject gameObject) {
    GameObject.slots[slot] = gameObject;
    gameObject.slotIndex = slot;
    if (GameObject.pendingHead == null) {
        GameObject.pendingHead = gameObject;
    } else {
        gameObject.linkAfter(GameObject.pendingHead);
    }
}

/**
 * The next link is saved first because recycle clears it; objects in state 4 stay active.
 */
public static void recycleAll() {
    GameObject following;
    for (GameObject gameObject = GameObject.activeHead;gameObject != null;gameObject = following) {
        following = gameObject.next;
        if (gameObject.state == 4) {
            continue;
        }
        gameObject.recycle();
    }
}

/**
 * The pending list must not be empty. unlink(false) is enough because the pending head is advanced
 * by hand, and the object stays unlinked until setup calls placeInRow.
 */
public static GameObject takePending() {
    final GameObject taken = GameObject.pendingHead;
    GameObject.pendingHead = taken.next;
    taken.unlink(false);
    // Counted before placement, so placeInRow sees this object in activeCount: the first one taken
    // sees 1 and becomes head and tail.
    ++GameObject.activeCount;
    return taken;
}

/**
 * Unlinks the object from the active list, fixing its heads, and puts it just before the pending
 * head. That makes it the new pending head through linkBefore.
 */
public void recycle() {
    this.unlink(true);
    if (GameObject.pendingHead != null) {
        this.linkBefore(GameObject.pendingHead);
    } else {
        GameObject.pendingHead = this;
    }
    --GameObject.activeCount;
}

/**
 * A cell already bound returns its object; a free cell is taken off the free list, bound to a
 * pending object and set up; any other index, -1 included, searches the active list for an object
 * with that cellIndex, returning null if none matches.
 */
public static GameObject activate(final int index) {
   GameObject instance;
    if (index >= 0 && index < GameObject.cells.length) {
        final short[] cell = GameObject.cells[index];
        final short slot = cell[0];
        if (slot >= 0) {
            return GameObject.slots[slot];
        }
        final short prevCell = cell[1];
        final short nextCell = cell[2];
        if (prevCell >= 0) {
            GameObject.cells[prevCell][2] = nextCell;
        } else {
            GameObject.freeCell = nextCell;
        }
        if (nextCell >= 0) {
            GameObject.cells[nextCell][1] = prevCell;
        }
        instance = takePending();
        cell[0] = (short)instance.slotIndex;
        // The low byte of word 3 is the type id.
        instance.setup(GameObject.cells[index][3] & 255, index);
        instance.state = 0;
        instance.onInit();
        if (instance.needsReorder) {
            instance.sortInRow();
        }
    }
    else {
        // With index -1 this finds the first active object not bound to a cell.
        instance = GameObject.activeHead;
        while (instance != null) {
            if (instance.cellIndex != index) {
                instance = instance.next;
            }
            else {
                return instance;
            }
        }
    }
    return instance;
}

/**
 * Binds this object to the first cell of its type, whether free or not. A different object already
 * bound there is released without returning the cell to the free list.
 */
public boolean attachCell() {
    final int cell = findCell(this.typeId,-1, false);
    if (cell != -1) {
        final short[] entry = GameObject.cells[cell];
        final short slot = entry[0];
        // release(false) may push this cell onto the free list, which is why its links are read
        // only afterwards.
        if (slot >= 0 && slot != this.slotIndex) {
            GameObject.slots[slot].release(false);
        }
        final short prevCell = entry[1];
        final short nextCell = entry[2];
        if (prevCell >= 0) {
            GameObject.cells[prevCell][2] = nextCell;
        } else {
            GameObject.freeCell = nextCell;
        }
        if (nextCell >= 0) {
            GameObject.cells[nextCell][1] = prevCell;
        }
        entry[0] = (short)this.slotIndex;
        this.cellIndex = cell;
        return true;
    }
    return false;
}

/**
 * Searches active objects first, with -1 matching any animation, then activates the first free
 * cell of that type and animation; null when neither exists.
 */
public static GameObject find(final int typeId, final int animationId) {
    for (GameObject gameObject = GameObject.activeHead;gameObject != null;gameObject = gameObject.next) {
        if (gameObject.typeId == typeId && (animationId == -1 || gameObject.animationId == animationId)) {
            return gameObject;
        }
    }
    final int cell = findCell(typeId, animationId, true);
    if (cell >= 0) {
        return activate(cell);
    }
    return null;
}

/**
 * Returns the lowest matching cell index or -1; with onlyFree each match also walks the free list.
 */
protected static int findCell(final int typeId, final int animationId, final boolean onlyFree) {
    for (int i = 0;i < GameObject.cellCount;++i) {
        if (typeId == (GameObject.cells[i][3] & 255)) {
            if (animationId == -1 || animationId == GameObject.cells[i][4]) {
                if (!onlyFree || isCellFree(i)) {
                    return i;
                }
            }
        }
    }
    return -1;
}

/**
 * The position is set before setup so the later sortInRow compares the real y; an animation of -1
 * keeps the type's default from the table.
 */
public static GameObject create(final int typeId, final int animation, final int x, final int y) {
    final GameObject gameObject = takePending();
    gameObject.setPixelPosition(x, y, false);
    gameObject.setup(typeId, -1);
    gameObject.setPersistent();
    gameObject.onInit();
    if (animation != -1) {
        gameObject.setAnimation(animation, 15);
    }
    if (gameObject.needsReorder) {
        gameObject.sortInRow();
    }
    return gameObject;
}

/**
 * Same as create, but state 4 makes recycleAll skip the object, so it survives the bulk recycle.
 */
public static GameObject createFinished(final int typeId, final int animation, final int x, final int y) {
    final GameObject gameObject = create(typeId, animation, x, y);
    gameObject.state = 4;
    gameObject.isActive = false;
    gameObject.isShown = false;
    return gameObject;
}

/**
 * Multiplies by four to reach the row and returns its byte 0 unsigned, the sheet index used with
 * BattleScreen.sprites.
 */
public static int getTableByte(final int index) {
    return GameObject.tableData[index << 2] & 255;
}

    /**
     * Returns the old next so a caller walking the active list can continue. permanent leaves the
     * cell unbound but off the free list, so spawnVisible, applyFlags and free-only findCell no
     * longer reach it.
     */
    public final GameObject release(final boolean permanent) {
        final GameObject next = this.next;
        this.recycle();
        if (this.cellIndex >= 0) {
            final short[] cell = GameObject.cells[this.cellIndex];
            if (cell != null) {
                cell[0] = -1;
                if (!permanent) {
                    // Otherwise the cell is pushed at the front of the free list.
                    if (GameObject.freeCell >= 0) {
                        GameObject.cells[GameObject.freeCell][1] = (short)this.cellIndex;
                    }
                    cell[1] = -1;
                    cell[2] = (short)GameObject.freeCell;
                    GameObject.freeCell = this.cellIndex;
                }
            }
        }
        this.state = 0;
        return next;
    }

    /**
     * placeInRow must run before setting sheet and position, since it reorders the active list by
     * the table's row byte. A cell of -1 means a free-spawned object: not mirrored, shown,
     * default animation.
     */
    public final void setup(final int typeId, final int cell) {
        this.cellIndex = cell;
        this.typeId = typeId;
        // Row offset of the type, for example type 5 reads bytes 20 to 23.
        final int offset = typeId << 2;
        this.placeInRow(GameObject.tableData[offset + 2] & 255);
        this.setSheet(BattleScreen.sprites[GameObject.tableData[offset] & 255]);
        if (cell >= 0) {
            this.loadCell(cell);
            System.arraycopy(GameObject.cells[cell], 7, this.bounds, 0, 4);
        }
        else {
            this.mirrored = false;
            this.isShown = true;
            this.setAnimation(GameObject.tableData[offset + 1] & 255, 15);
        }
        this.isActive = true;
    }

    public void setBox(final int left, final int top, final int right, final int bottom) {
        this.bounds[0] = (short)left;
        this.bounds[1] = (short)top;
        this.bounds[2] = (short)right;
        this.bounds[3] = (short)bottom;
    }

    /**
     * The same state applyFlags raises flagged objects to.
     */
    public void setPersistent() {
        this.state = 3;
    }

    public void markDone() {
        this.state = 4;
    }

    /**
     * Unbound objects go through pauseNow and get state 1; bound ones get state 0.
     */
    public void setPaused(final boolean shown) {
        if (this.cellIndex < 0) {
            this.pauseNow(shown);
            return;
        }
        this.isShown = shown;
        this.isActive = false;
        this.state = 0;
    }

    public void pauseNow(final boolean shown) {
        this.isShown = shown;
        this.isActive = false;
        this.state = 1;
    }

    /**
     * When the given object was a list head, this object becomes the head.
     */
    public void linkBefore(final GameObject gameObject) {
        this.next = gameObject;
        this.prev = gameObject.prev;
        if (gameObject.prev != null) {
            gameObject.prev.next = this;
        }
        gameObject.prev = this;
        if (gameObject == GameObject.activeHead) {
            GameObject.activeHead = this;
        }
        if (gameObject == GameObject.pendingHead) {
            GameObject.pendingHead = this;
        }
    }

    /**
     * Updates activeTail but not the pending head or row heads; callers fix rowHeads themselves.
     */
    public void linkAfter(final GameObject gameObject) {
        this.next = gameObject.next;
        this.prev = gameObject;
        if (gameObject.next != null) {
            gameObject.next.prev = this;
        }
        gameObject.next = this;
        if (gameObject == GameObject.activeTail) {
            GameObject.activeTail = this;
        }
    }

    /**
     * With updateHeads the row head passes to the next object only when it is in the same row,
     * otherwise the row becomes empty.
     */
    public void unlink(final boolean updateHeads) {
        if (updateHeads) {
            if (this == GameObject.activeHead) {
                GameObject.activeHead = this.next;
            }
            if (this == GameObject.activeTail) {
                GameObject.activeTail = this.prev;
            }
            if (GameObject.rowHeads[this.row] == this) {
                GameObject.rowHeads[this.row] = ((this.next != null && this.next.row == this.row) ? this.next : null);
            }
        }
        if (this.prev != null) {
            this.prev.next = this.next;
        }
        if (this.next != null) {
            this.next.prev = this.prev;
        }
        this.next = null;
        this.prev = null;
    }

    /**
     * Rows at or past rowCount fall back to 0. Rows are ordered by appending after a lower or
     * equal tail, prepending before a higher or equal head, or inserting before the head of this
     * row or the next non-empty higher row. For example, with heads in rows 0 and 2 and the tail
     * in row 3, an object for row 1 goes before the row 2 head.
     */
    public void placeInRow(final int newRow) {
        if (newRow >= GameObject.rowCount) {
            this.row = 0;
        }
        else {
            this.row = newRow;
        }
        if (GameObject.activeCount > 1) {
            this.unlink(true);
            if (GameObject.activeTail.row < this.row) {
                this.linkAfter(GameObject.activeTail);
            }
            else if (GameObject.activeTail.row == this.row) {
                this.linkAfter(GameObject.activeTail);
                // Appending to the tail's own row leaves that row's existing head in place.
                return;
            }
            else if (GameObject.activeHead.row >= this.row) {
                this.linkBefore(GameObject.activeHead);
            }
            else {
                GameObject gameObject = GameObject.rowHeads[this.row];
                if (gameObject == null) {
                    int i = this.row + 1;
                    while (i < GameObject.rowCount) {
                        if ((gameObject = GameObject.rowHeads[i]) != null) {
                            break;
                        }
                        ++i;
                    }
                }
                this.linkBefore(gameObject);
            }
        }
        else {
            // Alone in the list, the object is both head and tail.
            GameObject.activeHead = (GameObject.activeTail = this);
        }
        GameObject.rowHeads[this.row] = this;
    }

    /**
     * One step of insertion sort by pixel y inside the row. An object with y 20 after objects at
     * 10, 30 and 50 moves back past 50 and 30 and stops behind 10; reaching the row head makes it
     * the new head.
     */
    public void sortInRow() {
        if (this.prev != null && this.pixelY < this.prev.pixelY && this.prev.row == this.row) {
            GameObject prev;
            do {
                prev = this.prev;
                this.unlink(true);
                this.linkBefore(prev);
                if (prev == GameObject.rowHeads[this.row]) {
                    GameObject.rowHeads[this.row] = this;
                    break;
                }
            } while (this.prev != null && this.pixelY < this.prev.pixelY);
        }
        else {
            // Moving forward, unlink(true) hands the row head to the next object when this one led
            // the row.
            while (this.next != null && this.pixelY > this.next.pixelY && this.next.row == this.row) {
                final GameObject next = this.next;
                this.unlink(true);
                this.linkAfter(next);
            }
        }
    }

    /**
     * Positions are 24.8 fixed point. Objects that check collisions move by the collision-resolved
     * shift and keep the integer part of x/y. Type 0 is clamped rather than moved freely.
     */
    public void updatePosition() {
        this.prepareFrame();
        if (this.checksCollisions) {
            this.computeBounds();
            if (this.contactFlags != 0 && this.notifiesContacts) {
                this.onContact();
            }
            // Clearing the low 8 bits and adding the shift keeps any sub-pixel fraction
            // computeBounds carried over.
            this.setFixedPosition(this.shiftX + (this.fixedX & 0xFFFFFF00), this.shiftY + (this.fixedY & 0xFFFFFF00), true);
        }
        else if (this.typeId != 0) {
            this.setFixedPosition(this.fixedVelX + this.fixedX, this.fixedVelY + this.fixedY, true);
        }
        else {
            this.setClampedPosition(this.fixedVelX + this.fixedX, this.fixedVelY + this.fixedY, true);
        }
        // Acceleration is applied after the move, so it first affects the next frame's motion.
        this.setVelX(this.fixedVelX + this.fixedAccelX);
        this.setVelY(this.fixedVelY + this.fixedAccelY);
    }

    /**
     * A zero-width or zero-height box returns with contactFlags 0 without recomputing shiftX and
     * shiftY.
     */
    public void computeBounds() {
        this.contactFlags = 0;
        if (this.collisionBox[0] == this.collisionBox[2] || this.collisionBox[1] == this.collisionBox[3]) {
            return;
        }
        // Fraction plus velocity, split into whole pixels and a remainder: a fraction of 192 plus
        // a velocity of 128 gives 320, a shift of 1 pixel and 64 left.
        final int subX = (this.fixedX & 0xFF) + this.fixedVelX;
        final int subY = (this.fixedY & 0xFF) + this.fixedVelY;
        this.shiftX = subX >> 8;
        this.shiftY = subY >> 8;
        final int remX = subX & 0xFF;
        final int remY = subY & 0xFF;
        // If nothing stops this probe, the object moves the full 16 pixels.
        if (this.shiftY == 0 && (this.flags & 0x1) != 0x0) {
            this.contactFlags |= 0x1;
            this.shiftY = 16;
        }
        // The leading edges: right (2) or left (0) for x, bottom (3) or top (1) for y.
        final int xSide = (this.shiftX >= 0) ? 2 : 0;
        final int ySide = (this.shiftY >= 0) ? 3 : 1;
        System.arraycopy(this.collisionBox, 0, this.workBox, 0, 4);
        this.workBox[xSide] += this.shiftX;
        this.workBox[ySide] += this.shiftY;
        if (this.boundsCheck) {
            this.contactFlags |= this.clampBox(this.workBox, xSide, ySide);
        }
        if (this.collidesTiles) {
            this.contactFlags |= this.sweepBox(this.collisionBox, this.workBox, xSide, ySide);
        }
        if (this.collidesObjects) {
            this.contactFlags |= this.scanCollisions(this.collisionBox, this.workBox, xSide, ySide);
        }
        // The edge moved by the checks becomes the real pixel shift, converted back to 24.8.
        this.shiftX = this.workBox[xSide] - this.collisionBox[xSide];
        this.shiftY = this.workBox[ySide] - this.collisionBox[ySide];
        this.shiftX <<= 8;
        this.shiftY <<= 8;
        // The fraction is kept only on an axis not stopped by a tile or object; a clamp alone
        // keeps it.
        if ((this.contactFlags & 0x208) == 0x0) {
            this.shiftX += remX;
        }
        if ((this.contactFlags & 0x410) == 0x0) {
            this.shiftY += remY;
        }
    }

    /**
     * A leading edge outside the limit range is replaced by the limit with the same side index;
     * bit 0x2 reports x and 0x4 reports y.
     */
    private int clampBox(final short[] box, final int xSide, final int ySide) {
        int result = 0;
        if (box[xSide] < this.limits[0] || box[xSide] > this.limits[2]) {
            box[xSide] = this.limits[xSide];
            result |= 0x2;
        }
        if (box[ySide] < this.limits[1] || box[ySide] > this.limits[3]) {
            box[ySide] = this.limits[ySide];
            result |= 0x4;
        }
        return result;
    }

    /**
     * Tiles are 16 pixels. Only x is swept when x moved, otherwise y, and a block needs the edge
     * to enter a new tile whose flags, checked at both ends of the edge, include 0x8 for x or 0x10
     * for y.
     */
    private int sweepBox(final short[] from, final short[] to, final int xSide, final int ySide) {
        int result = 0;
        if (to[xSide] == from[xSide] && to[ySide] == from[ySide]) {
            return result;
        }
        int newTile = 0;
        int delta = to[xSide] - from[xSide];
        int direction;
        if (delta == 0) {
            delta = to[ySide] - from[ySide];
            direction = ((delta > 0) ? 3 : 1);
        }
        else {
            direction = ((delta > 0) ? 2 : 0);
        }
        switch (direction) {
            case 0: {
                final int oldTile = from[0] >> 4;
                newTile = from[0] + delta >> 4;
                if (oldTile != newTile && ((this.getTileFlags(newTile, from[1] >> 4) & 0x8) != 0x0 || (this.getTileFlags(newTile, from[3] - 1 >> 4) & 0x8) != 0x0)) {
                    result |= 0x8;
                    // A blocked left edge lands on the far side of the blocking tile: from 33
                    // moving -5, tile 1 blocks and the edge becomes 32.
                    to[0] = (short)(newTile + 1 << 4);
                }
                break;
            }
            case 1: {
                final int oldTile = from[1] >> 4;
                newTile = from[1] + delta >> 4;
                if (oldTile != newTile && ((this.getTileFlags(from[0] >> 4, newTile) & 0x10) != 0x0 || (this.getTileFlags(from[2] - 1 >> 4, newTile) & 0x10) != 0x0)) {
                    result |= 0x10;
                    to[1] = (short)(newTile + 1 << 4);
                }
                break;
            }
            case 2: {
                // Right and bottom edges are exclusive, hence the -1 when finding the current
                // tile and the tile entered.
                final int oldTile = from[2] - 1 >> 4;
                newTile = from[2] + delta - 1 >> 4;
                if (oldTile != newTile && ((this.getTileFlags(newTile, from[1] >> 4) & 0x8) != 0x0 || (this.getTileFlags(newTile, from[3] - 1 >> 4) & 0x8) != 0x0)) {
                    result |= 0x8;
                    to[2] = (short)(newTile << 4);
                }
                break;
            }
            case 3: {
                final int oldTile = from[3] - 1 >> 4;
                newTile = from[3] + delta - 1 >> 4;
                if (oldTile != newTile && ((this.getTileFlags(from[0] >> 4, newTile) & 0x10) != 0x0 || (this.getTileFlags(from[2] - 1 >> 4, newTile) & 0x10) != 0x0)) {
                    result |= 0x10;
                    to[3] = (short)(newTile << 4);
                }
                break;
            }
        }
        return result;
    }

    /**
     * Each other active object with a non-empty box overlapping the target box is classed by
     * getCollisionFlags: 0x400 and 0x200 block y and x, 0x2000 is passed on with an x block, and
     * 0x800 only records a link.
     */
    private int scanCollisions(final short[] from, final short[] to, final int xSide, final int ySide) {
        int result = 0;
        this.blockerX = null;
        this.blockerY = null;
        this.linkCount = 0;
        int deltaX = to[xSide] - from[xSide];
        int deltaY = to[ySide] - from[ySide];
        for (GameObject gameObject = GameObject.activeHead;gameObject != null;gameObject = gameObject.next) {
            final short[] box = gameObject.collisionBox;
            if (gameObject != this && box[0] != box[2] && box[1] != box[3] && MathUtil.rectsIntersect(box, to)) {
                final int collisionFlags = this.getCollisionFlags(gameObject);
                if ((collisionFlags & 0x600) != 0x0) {
                    if ((collisionFlags & 0x400) != 0x0 && deltaY != 0) {
                        // 4 - ySide is the opposite edge of the other box, top for a bottom edge.
                        // The gap must point the same way and be shorter, so the nearest blocker
                        // wins: moving down 10 with a top 4 pixels below cuts the move to 4.
                        final int gap = gameObject.collisionBox[4 - ySide] - from[ySide];
                        if ((gap < deltaY && gap >= 0) || (gap > deltaY && gap <= 0)) {
                            deltaY = gap;
                            to[ySide] = (short)(from[ySide] + deltaY);
                            result |= 0x400;
                            this.blockerY = gameObject;
                        }
                    }
                    // An object that already cut y is not used for x as well.
                    if (this.blockerY != gameObject && (collisionFlags & 0x200) != 0x0 && deltaX != 0) {
                        final int gap = gameObject.collisionBox[2 - xSide] - from[xSide];
                        if ((gap < deltaX && gap >= 0) || (gap > deltaX && gap <= 0)) {
                            deltaX = gap;
                            to[xSide] = (short)(from[xSide] + deltaX);
                            result |= 0x200;
                            this.blockerX = gameObject;
                            if ((collisionFlags & 0x2000) != 0x0) {
                                result |= 0x2000;
                            }
                        }
                    }
                }
                else if ((collisionFlags & 0x800) != 0x0) {
                    result |= 0x800;
                    if (this.linkCount < GameObject.MAX_LINKS) {
                        this.links[this.linkCount++] = gameObject;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The box is relative to the pixel position and the pointer is moved into map coordinates; key
     * 63 is consumed only when the pointer is inside.
     */
    public boolean isTapped(final short[] box) {
        return MathUtil.rectContains(this.pixelX + box[0], this.pixelY + box[1], this.pixelX + box[2], this.pixelY + box[3], GameCanvas.pointerX + TileMap.viewX, GameCanvas.pointerY + TileMap.viewY) && GameCanvas.consumeKey(63);
    }

    /**
     * Called by activate and create after setup has placed and positioned the object.
     */
    public abstract void onInit();

    /**
     * Its bits drive scanCollisions: 0x400, 0x200, 0x2000 and 0x800.
     */
    public abstract int getCollisionFlags(final GameObject other);

    /**
     * Takes tile coordinates, pixel values shifted right by 4.
     */
    public abstract int getTileFlags(final int tileX, final int tileY);

    /**
     * Called from updatePosition when computeBounds reported any contact and notifiesContacts is
     * set.
     */
    public abstract void onContact();

    /**
     * Runs first in updatePosition, before any movement.
     */
    public abstract void prepareFrame();

    /**
     * tableIndex is a type id whose byte 0 picks the sheet.
     */
    public void setView(final int tableIndex, final int animation, final boolean mirrored, final boolean viewFade) {
        this.view.setSheet(BattleScreen.sprites[getTableByte(tableIndex)]);
        this.view.setAnimation(animation, 0);
        this.view.setMirrored(mirrored, 0);
        this.viewVisible = true;
        this.viewFade = viewFade;
    }

    /**
     * Drawn at the caller's offsets, while the overlay, shadow and particles subtract
     * TileMap.viewX and viewY themselves.
     */
    public void render(final Graphics graphics, final int offsetX, final int offsetY) {
        this.view.drawFrame(graphics, this.pixelX + offsetX, this.pixelY + offsetY);
        this.view.advanceFrame();
        this.view.updateCorners();
        // Sets needsRedraw when the view frame's attrBox[0] is non-zero; nothing reads
        // GameObject.needsRedraw.
        if(this.view.attrBox[0] != 0)
        needsRedraw = true;
        if (this.viewFade && this.view.finished) {
            this.viewVisible = false;
        }
    }

    public void setOverlay(final int tableIndex, final int animation, final boolean mirrored, final boolean overlayFade) {
        this.overlay.setSheet(BattleScreen.sprites[getTableByte(tableIndex)]);
        this.overlay.setAnimation(animation, 0);
        this.overlay.setMirrored(mirrored, 0);
        this.overlayVisible = true;
        this.overlayFade = overlayFade;
    }

    /**
     * Changes sheet and animation without touching visibility or fade.
     */
    public void setOverlayImage(final int tableIndex, final int animation) {
        this.overlay.setSheet(BattleScreen.sprites[getTableByte(tableIndex)]);
        this.overlay.setAnimation(animation, 0);
    }

    /**
     * The fade check runs even while the overlay is hidden.
     */
    public void paintOverlay(final Graphics graphics) {
        if (this.overlayVisible) {
            this.overlay.drawFrame(graphics, this.pixelX - TileMap.viewX, this.pixelY - TileMap.viewY);
            this.overlay.advanceFrame();
        }
        if (this.overlayFade && this.overlay.finished) {
            this.overlayVisible = false;
        }
    }

    SpriteAnimator shadow;

    /**
     * The shadow sprite is made on first use; turning hasShadow off drops it, so re-enabling
     * restarts its animation.
     */
    public void paintShadow(final Graphics graphics) {
        if (this.hasShadow) {
            if (this.shadow == null) {
                this.shadow = new SpriteAnimator();
                this.shadow.setSheet(BattleScreen.sprites[getTableByte(199)]);
                this.shadow.setAnimation(0, 0);
            }
            this.shadow.drawFrame(graphics, this.pixelX - TileMap.viewX, this.pixelY - TileMap.viewY);
            this.shadow.advanceFrame();
        }
        else if (this.shadow != null) {
            this.shadow = null;
        }
    }

    /**
     * Images load once for the whole class, tested through the first slot, but every call replaces
     * all 20 particles with fresh random ones.
     */
    public void initAssets() {
        if (GameObject.frameImages[0][0] == null) {
            for (int i = 0; i < 4; ++i) {
                GameObject.frameImages[0][i] = GameCanvas.loadImage("/" + i + ".png");
                GameObject.frameImages[1][i] = GameCanvas.loadImage("/1" + i + ".png");
            }
        }
        for (int i = 0; i < this.particles.length; ++i) {
            this.particles[i] = new Particle();
        }
    }

    public void paintParticles(final Graphics graphics) {
        for (int i = 0; i < this.particles.length; ++i) {
            if (this.particles[i] != null) {
                // Age is tested before it grows, so the first paint already steps to frame 1. With
                // life 3 the particle shows frame 1 for three paints, frame 2 for three, and is
                // dropped on the seventh.
                if (this.particles[i].age++ % this.particles[i].life == 0) {
                    ++this.particles[i].frame;
                    if (this.particles[i].frame >= 3) {
                        this.particles[i] = null;
                        continue;
                    }
                }
                // Drawn before its offset is updated, so each paint uses the offset from the
                // previous one.
                graphics.drawImage(GameObject.frameImages[this.particles[i].imageIndex][this.particles[i].frame], this.pixelX - 5 - TileMap.viewX + this.particles[i].dx, this.pixelY - 35 - TileMap.viewY + this.particles[i].dy, 0);
                this.particles[i].distance += this.particles[i].speed;
                // Distance grows by speed each paint and is projected along the fixed angle
                // through the sine and cosine tables, divided by 1024.
                this.particles[i].dx = this.particles[i].distance * BattleScreen.sinValue(this.particles[i].angle) / 1024;
                this.particles[i].dy = this.particles[i].distance * BattleScreen.cosValue(this.particles[i].angle) / 1024;
            }
        }
    }

    /**
     * With a non-zero mask the first call only picks the overlay animation and draws nothing;
     * masks 1, 2, 4, 8 and 12 map to animations 1, 2, 0, 3 and 4, and other values keep the
     * current overlay.
     */
    public void paintEffect(final Graphics graphics) {
        if (this.effectMask != 0) {
            if (this.firstEffect) {
                switch (this.effectMask & 0xFF) {
                    case 1: {
                        this.setOverlayImage(200, 1);
                        break;
                    }
                    case 2: {
                        this.setOverlayImage(200, 2);
                        break;
                    }
                    case 4: {
                        this.setOverlayImage(200, 0);
                        break;
                    }
                    case 8: {
                        this.setOverlayImage(200, 3);
                        break;
                    }
                    case 12: {
                        this.setOverlayImage(200, 4);
                        break;
                    }
                }
                this.firstEffect = false;
            }
            else {
                this.overlay.drawFrame(graphics, this.pixelX - TileMap.viewX, this.pixelY - TileMap.viewY);
                this.overlay.advanceFrame();
            }
        }
    }
}
