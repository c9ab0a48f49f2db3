/*
 * Actor models every map entity and also owns the static tables the rest of the game reads: sprite
 * slots with their load flags and 96-bit variant masks, gate and zone rectangles, blocking floor
 * regions, and the shared player, NPC and interaction state. The constructor decodes one map
 * record by its kind, registering sprites through applyFlagRecord and filling the static tables,
 * so initTables must run before any record is built. Each tick, update moves the player from held
 * keys and calls findTarget to test walkability, pick the nearest target and choose NPC reaction
 * scripts. It then advances the player's mode machine and each NPC's behaviour state in
 * params[15]. A push then pull exchange runs through setState 5 and 6 on the player and states 1,
 * 4 and 5 on the NPC, joined by playerAnimDone and npcAnimDone before mode 4 closes it. paint
 * draws each kind and drawFrame steps the animation, so frame timing follows painting rather than
 * update.
 */
package game3;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map entity: the player, NPCs, props and trigger areas.
 * Also holds the shared sprite tables, the walkability checks and the NPC reactions.
 */
final class Actor
{
    /**
     * Maps the sprite code in data[6] of a kind 1 or 2 record to a slot in sprites; an entry of -1
     * leaves the actor with no sprite slot. A code that maps to slot 1 makes a kind 1 prop
     * interactive and has its animation chosen from the frame field.
     */
    private static final byte[] codeToIndex = new byte[]
    {
        -1, 0, 14, 17, 21, 23, 24, 20, 
        13, 25, 7, 5, 6, 15, 16, 9, 
        8, 4, 3, 28, 27, 18, 19, 1, 
        2, 22, 29, 10, 11, 12, 26
    };
    
    /**
     * Set from outside so the next paint of a kind 1 prop uses the scrolling offset once; paint
     * clears it after that single use.
     */
    boolean dirty = false;
    /**
     * Map position in sixteenths of a screen pixel: records give pixels, the constructor shifts
     * them left by 4, and screen coordinates come back as (posX + GameCanvas.offsetX) >> 4.
     */
    int posX, posY;
    /**
     * Position at the start of the current update tick; slide and push-back code restores it when
     * a move ends somewhere unwalkable.
     */
    private int prevX, prevY;
    
    // Static sprite loading state
    static Sprite[] sprites = null;
    /**
     * One flag per slot for all 110 slots: loaded marks slots some actor needs, ready marks slots
     * reloadSprite has finished building.
     */
    static boolean[] loaded = null;
    static boolean[] ready = null;
    /**
     * Together with maskMid and maskHigh this forms a 96-bit variant mask per slot: bits 0-31 live
     * here, 32-63 in maskMid and 64-95 in maskHigh.
     */
    static int[] maskLow = null;
    static int[] maskMid = null;
    static int[] maskHigh = null;
    /**
     * For slots below 30, selects the single-variant build in reloadSprite; building a kind 1 or 2
     * actor clears it for that actor's slot.
     */
    private static boolean[] enabled = null;
    
    /**
     * Slot in sprites, or -1 for none; the player and NPCs add a group offset to it when drawing.
     */
    int spriteIndex = -1;
    /**
     * Current animation id; setAnimation restarts frame and frameTick only when this value
     * changes.
     */
    private int animId;
    /**
     * frame is the index within the animation and frameTick counts paints spent on it; kind 1
     * props start with frameTick -1, which sends getBounds to the fixed-frame path.
     */
    int frame, frameTick;
    /**
     * Bit 12 (0x1000) makes a trigger active, bit 13 (0x2000) makes it fire only once, and bit 14
     * (0x4000) latches that it already ran while the player stays inside. The record value is
     * shifted left by 12, so a record value of 3 gives 0x3000.
     */
    int flags;
    /**
     * 1 when facing down the screen and 0 when facing up; dirY turns it into the sign of stepY,
     * and it also offsets the stand and walk animation ids.
     */
    int vDir;
    /**
     * 0 faces larger x and 1 smaller x, matching dirX; it is passed as the draw orientation, where
     * bit 0 decides the sign of the frame's x offset.
     */
    int hDir;
    boolean looping = true;
    /**
     * A frozen actor neither updates nor paints; messages 20 and 21 clear and set it, and a zero
     * in the record's frozen field starts it set.
     */
    boolean frozen;
    /**
     * Stops update but not paint; messages 22 and 23 set and clear it.
     */
    private boolean suspended;
    boolean interactive;
    boolean highlighted = false;
    /**
     * Screen offset in pixels from the actor's position to its highlight cursor; props and objects
     * default to (0, -85) and trigger areas read it from signed 16-bit record fields.
     */
    int drawOffsetX = 0;
    int drawOffsetY = 0;
    /**
     * For the player, scratch space that findTarget overwrites with an NPC's blocking square. For
     * a kind 8 trigger, its rectangle as left, top, right, bottom in map units.
     */
    int[] bounds;
    /**
     * While positive, update counts it down and skips the rest of the tick, and paint draws
     * nothing.
     */
    private byte waitTicks;
    byte attr;
    
    /**
     * Record kind chosen in every switch: 3 is the player, 4 NPCs, 1 and 2 targetable props and
     * objects, 5 and 8 trigger areas, 6 gates and 9 zones; 7 draws from activeMarker and 11 from
     * cursor. Message 24 sets it to 0, which update and paint skip.
     */
    int kind;
    
    // Fields from entity data
    int radius;
    /**
     * Group number passed to setGroupFlag or enterGroup when the actor is used; an NPC with level
     * above 0 opens interaction 8 instead of 7.
     */
    int level;
    /**
     * Record fields with a per-kind layout; NPCs get a 35-slot block of behaviour state whose
     * slots are explained where the constructor, update and findTarget use them.
     */
    int[] params;
    
    /**
     * Waypoints as x, y pairs in map units; pathIndex counts pairs, so a walk ends when pathIndex
     * reaches path.length >> 1.
     */
    int[] path;
    int pathIndex;
    boolean wasMoved = false;
    
    /**
     * targetId holds this value, and GameCanvas.findEntityById maps it back to an index in
     * objects.
     */
    short spriteId; // Entity id from the record
    /**
     * Kind 7 actor drawn 80 pixels above an NPC, mirrored, while that NPC's reaction script runs
     * (params[28] == 2).
     */
    Actor shadow = null;
    
    /**
     * Set when the NPC's pull reaction starts and cleared when mode 4 closes the interaction;
     * while set, paint shows playerEffect over that NPC and findTarget forces reaction 1 on the
     * target.
     */
    public static boolean interacting;
    public static Actor player;
    /**
     * NPC the player last used; setState and the NPC interaction states read and write it.
     */
    public static Actor npc;
    
    /**
     * Gate rectangles from kind 6 records, stored at index gateCount as left, top, right, bottom
     * in map units; each array holds 32 entries.
     */
    static int gateCount = 0;
    static int[] gateIds = new int[32];
    static int[] gateLeft = new int[32];
    static int[] gateTop = new int[32];
    static int[] gateRight = new int[32];
    static int[] gateBottom = new int[32];
    
    /**
     * Zone rectangles from kind 9 records with their centre and flags; GameCanvas.currentZone
     * indexes them when the push reaction places its dialog.
     */
    static int zoneCount = 0;
    static int[] zoneIds = new int[32];
    static int[] zoneLeft = new int[32];
    static int[] zoneTop = new int[32];
    static int[] zoneRight = new int[32];
    static int[] zoneBottom = new int[32];
    static int[] zoneCenterX = new int[32];
    static int[] zoneCenterY = new int[32];
    static int[] zoneFlags = new int[32];
    
    public static boolean questDone = false;
    /**
     * Marks slots that loadSprite has built.
     */
    static boolean[] built = null;
    /**
     * False while reloadSprite is building a sprite, true otherwise.
     */
    static boolean updating = true;
    
    private Image cachedImage = null;
    private int imageOffsetX = 0;
    private int cachedImageY = 0;
    
    /**
     * Player mode set by setState: 0 and 4 stand, 1 walks, 2 plays followMode once, 3 follows
     * path, 5 plays pushAnim, 6 plays pullAnim, 7 opens the talk dialog and 8 enters the NPC's
     * group.
     */
    static int mode;
    /**
     * State to apply after the current one, or -1 for none: queueState stores it while the player
     * is busy, mode 3 applies it at the end of the path, and mode 4 needs it to be 0 before it
     * closes.
     */
    static int queuedMode;
    private static int lastMode;
    /**
     * Player movement per tick in map units, built from held keys: 64 and 32 on a diagonal, 76 on
     * a straight line. setState zeroes both for every state except 1.
     */
    static int stepX;
    static int stepY;
    /**
     * Counts up while a prop or object is targeted and for each entry into a use-key trigger; set
     * to 200 while an NPC is targeted.
     */
    static int idleTicks = 0;
    static int followMode;
    /**
     * Number of times mode 2 plays the activity animation; it counts down to 1.
     */
    static int repeatCount = 1;
    static int extraTarget;
    static int lastUsedTarget;
    /**
     * When 1, paint draws the player at screen (0, 0); mode 2 resets it to 0 when the activity
     * ends.
     */
    static int drawAtOrigin;
    static int extraAnim;
    static int extraDelay;
    static int extraReactAnim;
    static int pushAnim;
    static int pushDelay;
    static int pushReactAnim;
    static int pullAnim;
    static int pullDelay;
    static int pullReactAnim;
    /**
     * When positive, mode 4 dispatches event 161 with this value as the interaction closes.
     */
    static int rewardId;
    /**
     * Completion flags for the push and pull exchange: player modes 5 and 6 set the first, NPC
     * states 4 and 5 the second, and mode 4 waits for both.
     */
    static boolean playerAnimDone = false;
    static boolean npcAnimDone = false;
    /**
     * spriteId of the nearest usable actor found by findTarget, or -1; previousTargetId keeps the
     * value from before the latest search.
     */
    static int previousTargetId = -1;
    static int targetId = -1;
    /**
     * Counts ticks of held movement input; once past 5 it hides the hint.
     */
    private static int keyHoldTicks = 0;
    /**
     * Player position seen on the previous mode 3 tick; when the player has not moved since, it is
     * snapped straight to the waypoint.
     */
    private static int lastPlayerX = 0;
    private static int lastPlayerY = 0;
    /**
     * Signs per facing: dirX[hDir] gives +1 for 0 and -1 for 1, dirY[vDir] gives -1 for 0 and +1
     * for 1.
     */
    private static int[] dirX = { 1, -1 };
    private static int[] dirY = { -1, 1 };
    /**
     * Index in objects of the last kind 5 use-key area the player's proposed point entered that
     * has params[13] set.
     */
    public static int triggerIndex = -1;
    /**
     * Blocking floor quadrilaterals, eight ints each: four x, y corners in the order left, top,
     * right, bottom, so x is smallest at [0] and largest at [4], y smallest at [3] and largest at
     * [7]. The caller must allocate regions before kind 5 records are built.
     */
    public static int regionCount;
    public static int[][] regions;
    public static boolean zoneActive = false;
    private static int requestedSlot = -1;
    /**
     * False while a slot pass is pending; scanNext returns at once when it is true.
     */
    public static boolean scanDone = true;
    private static boolean scanStarted = false;
    private static int scanEnd = 0;
    private static int scanCursor = 0;
    static Actor activeNpc;
    static int allowChat;
    static int allowFollow;
    static int allowGift;
    static int allowLeave;
    static int allowMove;
    static int allowTrade;
    static int anchorX;
    static int anchorY;
    static boolean animLocked;
    /**
     * Ten signed values filled by loadAppearance.
     */
    int[] appearance;
    Actor attachment;
    int behavior;
    int category;
    static int currentSchedule;
    static int dialogInput;
    static int dialogOpen;
    static int dialogPage;
    static int dialogShowName;
    static int dialogShowPortrait;
    static int dialogSkip;
    static int emoteTimer;
    int gridPosX;
    int gridPosY;
    static int markedIndex;
    static Actor partner;
    static int pathCount;
    static int pathState;
    static int[][] paths;
    static int pendingMode;
    static int playerMode;
    int primaryValue;
    static int scheduleDuration;
    static int scheduleEvent;
    static int scheduleGap;
    static int scheduleKey;
    static int scheduleWord10;
    static int scheduleWord12;
    static int scheduleWord14;
    int[] scriptData;
    int secondaryValue;
    static int selectedId;
    static boolean setupDone;
    int status;
    static int tilePosX;
    static int tilePosY;

    
    /**
     * Leaves kind at 0 and spriteIndex at -1; update returns at once for kind 0.
     */
    public Actor() {
    }
    
    /**
     * Create a new entity from map record data.
     * 
     * @param data  Entity record fields
     * @param idx   Entity index
     */
    public Actor(final int[] data, final int idx)
    {
        // data[0] is the kind, data[1] the id and data[2], data[3] the position in pixels; the
        // remaining fields depend on the kind. initTables must already have run, since every
        // branch with a sprite writes loaded, enabled or the masks.
        final int entType = data[0];
        kind = entType;
        posX = data[2] << 4;
        posY = data[3] << 4;
        spriteIndex = -1;
        spriteId = (short)data[1];
        switch (entType) {
            case 1: {
                // For a prop, data[5] is attr, data[6] the sprite code, data[7] the fixed frame,
                // data[8] zero when frozen, data[9] radius, data[10] level, data[11] the palette
                // plus 10 and data[12] a value kept modulo 1000.
                attr = (byte)data[5];
                if (attr != 0 || Actor.codeToIndex[data[6]] == 1) {
                    interactive = true;
                }
                spriteIndex = Actor.codeToIndex[data[6]];
                // frameTick and animId at -1 send getBounds to frameBounds with this fixed frame;
                // setAnimation below, called only for slot 1, resets both to 0.
                frameTick = -1;
                animId = -1;
                frame = data[7];
                radius = data[9];
                level = data[10];
                // Slot 1 props are animated: frames 14 and 15 give animations 2 and 3, frames 0 to
                // 6 give animation 0 and any other frame animation 1. Example: frame 9 gives
                // animation 1.
                if (Actor.codeToIndex[data[6]] == 1) {
                    if (frame == 14) {
                        setAnimation(2);
                    }
                    else if (frame == 15) {
                        setAnimation(3);
                    }
                    else if (frame >= 0 && frame <= 6) {
                        setAnimation(0);
                    }
                    else {
                        setAnimation(1);
                    }
                }
                resetOffset();
                if (spriteIndex > -1) {
                    Actor.enabled[spriteIndex] = false;
                }
                params = new int[2];
                // params[0] keeps the last three digits, so 2045 becomes 45. params[1] is the
                // palette paint applies to kind 2; it is set only when data[11] is 10 or more, so
                // 13 gives palette 3 and 7 leaves it 0.
                params[0] = data[12] % 1000;
                if (data[11] >= 10) {
                    params[1] = data[11] - 10;
                }
                // A zero in data[8] starts the actor frozen, so it neither updates nor paints
                // until message 20 arrives.
                if (data[8] == 0) {
                    frozen = true;
                }
                break;
            }
            case 2: {
                interactive = true;
                attr = (byte)data[5];
                spriteIndex = Actor.codeToIndex[data[6]];
                radius = data[9];
                level = data[10];
                // resetOffset runs before the animation is set, so an object's cursor sits 85
                // pixels above it.
                resetOffset();
                if (spriteIndex > -1) {
                    Actor.enabled[spriteIndex] = false;
                }
                setAnimation(data[7]);
                params = new int[2];
                params[0] = data[12] % 1000;
                if (data[11] >= 10) {
                    params[1] = data[11] - 10;
                }
                if (data[8] == 0) {
                    frozen = true;
                }
                break;
            }
            case 3: {
                // The player's bounds array is scratch space that findTarget fills with NPC
                // blocking squares. This branch also sets Actor.player, registers sprite slots
                // from the flag record at the start of gameData and copies gameData[0..9] into
                // params.
                bounds = new int[4];
                attr = (byte)data[5];
                interactive = true;
                setAnimation(data[6]);
                if (data[7] == 0) {
                    frozen = true;
                }
                Actor.player = this;
                applyFlagRecord(GameCanvas.gameData, 0);
                params = new int[10];
                for (int p = 0; p < 10; ++p) {
                    params[p] = GameCanvas.gameData[p];
                }
                // Clears any queued state and the remembered mode, then stands the player with no
                // step.
                Actor.queuedMode = -1;
                Actor.lastMode = -1;
                setState(0);
                Actor.stepX = 0;
                Actor.stepY = 0;
                break;
            }
            case 4: {
                attr = (byte)data[5];
                interactive = true;
                setAnimation(data[7]);
                if (data[8] == 0) {
                    frozen = true;
                }
                radius = data[9];
                level = data[10];
                // Each NPC gets its own kind 7 shadow built from a minimal record.
                shadow = new Actor(new int[] { 7, 0, 0, 0, 0 }, 0);
                // npcCodes maps data[6] to a code whose thousands give the party id and whose last
                // three digits index a 201-byte record in codeBytes; code 2005 gives party 2 and
                // index 5, whose record starts at byte 1005.
                final int code = GameCanvas.npcCodes[data[6]];
                final int partyId = code / 1000;
                final int npcIndex = code % 1000;
                GameCanvas.initLayoutTable();
                // Party 0 NPCs register their layered sprites from the record, starting one byte
                // in; other parties are frozen and use slot 30 without registering any variants.
                if (partyId == 0) {
                    applyFlagRecord(GameCanvas.codeBytes, npcIndex * 201 + 1);
                }
                else {
                    frozen = true;
                    spriteIndex = 30;
                }
                // params[0..10] copy the record bytes after its first. Fixed slots: 12 the record
                // index, 14 the sprite code, 24 and 26 the reaction and idle scripts (both 2 at
                // start), 31 the reaction range level (10 passes every check in findTarget) and 32
                // a linked NPC code, where 127 means none.
                params = new int[35];
                for (int p = 0; p < 11; ++p) {
                    params[p] = GameCanvas.codeBytes[npcIndex * 201 + 1 + p];
                }
                params[11] = -1;
                params[12] = npcIndex;
                params[14] = data[6];
                params[24] = 2;
                params[26] = 2;
                params[31] = 10;
                params[32] = 127;
                // With draw ordering present the NPC appends its record index to drawOrder,
                // counted by gameState[32], and keeps it in params[22] for the dialog screens.
                if (GameCanvas.drawOrder != null) {
                    params[22] = idx;
                    GameCanvas.drawOrder[GameCanvas.gameState[32]] = idx;
                    ++GameCanvas.gameState[32];
                }
                break;
            }
            case 5:
            case 8: {
                // Trigger areas copy data[4] fields from data[5] onward; kind 8 reads up to
                // params[11] and kind 5 up to params[12], so their records need at least 12 and 13
                // fields.
                final int paramCount = data[4];
                if (paramCount > 0) {
                    params = new int[paramCount];
                    for (int i = 0; i < paramCount; ++i) {
                        params[i] = data[i + 5];
                    }
                }
                attr = 6;
                if (entType == 8) {
                    // Kind 8 is an axis-aligned rectangle: params[1] and params[2] give its width
                    // and height in pixels and params[3] its flag bits, so each later field sits
                    // one slot earlier than in kind 5.
                    bounds = new int[4];
                    flags |= params[3] << 12;
                    bounds[0] = posX;
                    bounds[1] = posY;
                    bounds[2] = posX + (params[1] << 4);
                    bounds[3] = posY + (params[2] << 4);
                    params[9] = params[9] % 1000;
                    // toSigned16 turns the stored 16-bit values into signed pixel offsets.
                    drawOffsetX = toSigned16(params[10]);
                    drawOffsetY = toSigned16(params[11]);
                    break;
                }
                flags |= params[4] << 12;
                params[10] = params[10] % 1000;
                drawOffsetX = toSigned16(params[11]);
                drawOffsetY = toSigned16(params[12]);
                // Only kind 5 areas with params[0] == 0 and params[10] == 0 become blocking
                // regions for inAnyRegion; the others stay plain trigger areas.
                if (params[0] != 0 || params[10] != 0) {
                    break;
                }
                // Blocking floor area: a diamond on the isometric grid
                Actor.regions[Actor.regionCount] = new int[8];
                final int[] region = Actor.regions[Actor.regionCount];
                // With params[1] == 64 the side lengths come from params[3] and params[2];
                // otherwise they are params[1] % 8 + 1 and params[1] / 8 + 1. Each unit moves 22
                // pixels across and 11 up or down. Example params[1] = 10: sides 3 and 2, so the
                // right corner is 1760 units right of posX, the top corner 528 above and the
                // bottom 352 below.
                if (params[1] == 64) {
                    region[4] = posX + (params[3] * 44 / 2 << 4) + (params[2] * 44 / 2 << 4);
                    region[3] = posY - (params[3] * 44 / 4 << 4);
                    region[7] = posY + (params[2] * 44 / 4 << 4);
                    region[0] = posX;
                    region[1] = posY;
                    region[2] = posX + (params[3] * 44 / 2 << 4);
                    region[5] = posY - (params[3] * 44 / 4 << 4) + (params[2] * 44 / 4 << 4);
                    region[6] = posX + (params[2] * 44 / 2 << 4);
                }
                else {
                    region[4] = posX + ((params[1] % 8 + 1) * 44 / 2 << 4) + ((params[1] / 8 + 1) * 44 / 2 << 4);
                    region[3] = posY - ((params[1] % 8 + 1) * 44 / 4 << 4);
                    region[7] = posY + ((params[1] / 8 + 1) * 44 / 4 << 4);
                    region[0] = posX;
                    region[1] = posY;
                    region[2] = posX + ((params[1] % 8 + 1) * 44 / 2 << 4);
                    region[5] = posY - ((params[1] % 8 + 1) * 44 / 4 << 4) + ((params[1] / 8 + 1) * 44 / 4 << 4);
                    region[6] = posX + ((params[1] / 8 + 1) * 44 / 2 << 4);
                }
                // regionCount must stay below the length the caller gave regions.
                ++Actor.regionCount;
                break;
            }
            case 9: {
                // The centre uses half the size: a 100 by 40 pixel zone at (0, 0) has its centre
                // at (800, 320) in map units.
                Actor.zoneIds[Actor.zoneCount] = spriteId;
                Actor.zoneLeft[Actor.zoneCount] = posX;
                Actor.zoneTop[Actor.zoneCount] = posY;
                Actor.zoneRight[Actor.zoneCount] = posX + (data[5] << 4);
                Actor.zoneBottom[Actor.zoneCount] = posY + (data[6] << 4);
                Actor.zoneFlags[Actor.zoneCount] = data[7];
                final int zX2 = posX + (data[5] << 4) / 2;
                final int zY2 = posY + (data[6] << 4) / 2;
                Actor.zoneCenterX[Actor.zoneCount] = zX2;
                Actor.zoneCenterY[Actor.zoneCount] = zY2;
                ++Actor.zoneCount;
                break;
            }
            case 6: {
                // Gates keep only the id and the rectangle.
                Actor.gateIds[Actor.gateCount] = spriteId;
                Actor.gateLeft[Actor.gateCount] = posX;
                Actor.gateTop[Actor.gateCount] = posY;
                Actor.gateRight[Actor.gateCount] = posX + (data[5] << 4);
                Actor.gateBottom[Actor.gateCount] = posY + (data[6] << 4);
                ++Actor.gateCount;
                break;
            }
        }
        // Every record that ends with a sprite slot marks it needed and sets its variant bit 0;
        // slot 31 is also marked whenever slot 30 already is. With entityOrder present the record
        // index is appended, counted by gameState[2].
        if (spriteIndex > -1) {
            Actor.loaded[spriteIndex] = true;
            if (Actor.loaded[30]) {
                Actor.loaded[31] = true;
            }
            Actor.maskLow[spriteIndex] |= 1;
            Actor.maskMid[spriteIndex] |= 0;
            Actor.maskHigh[spriteIndex] |= 0;
            if (GameCanvas.entityOrder != null) {
                GameCanvas.entityOrder[GameCanvas.gameState[2]] = idx;
                ++GameCanvas.gameState[2];
            }
        }
    }
    
    /**
     * Default cursor position for props and objects, 85 pixels above the actor's feet.
     */
    private void resetOffset() {
        drawOffsetX = 0;
        drawOffsetY = -85;
    }
    
    /**
     * Allocates the 110-slot sprite tables; must run before any record is built, and again after
     * clearSprites, which nulls most of them.
     */
    static void initTables() {
        Actor.loaded = new boolean[110];
        Actor.ready = new boolean[110];
        Actor.maskLow = new int[110];
        Actor.maskMid = new int[110];
        Actor.maskHigh = new int[110];
        Actor.sprites = new Sprite[110];
        Actor.enabled = new boolean[110];
        Actor.built = new boolean[110];
    }
    
    /**
     * Marks the layered slots one flag record needs and sets one variant bit in each. Byte 0 is a
     * type that picks between two slot ranges (zero or not), byte 1 picks a block of 16 variant
     * bits, bytes 2, 4 and 6 pick slots in the ranges and bytes 3, 5 and 7 the variant within the
     * block. The actor's own spriteIndex becomes 30.
     */
    final void applyFlagRecord(final byte[] source, final int offset) {
        final int type = source[offset];
        // For NPC records 0 and 1 (codeBytes offsets 1 and 202) byte 1 is first overwritten in the
        // source array with gameData[1], the player's own block byte.
        if (offset == 202 || offset == 1) {
            source[offset + 1] = GameCanvas.gameData[1];
        }
        spriteIndex = 30;
        Actor.loaded[32] = true;
        Actor.loaded[34] = true;
        int bitIndex;
        // bitIndex is byte 1 times 16, split across the three masks: byte 1 = 2 gives bit 32,
        // stored as bit 0 of maskMid. Slots 32 and 34 get the block's first bit.
        if ((bitIndex = source[offset + 1] << 4) < 32) {
            Actor.maskLow[32] |= 1 << bitIndex;
            Actor.maskLow[34] |= 1 << bitIndex;
        }
        else if (bitIndex < 64) {
            Actor.maskMid[32] |= 1 << bitIndex - 32;
            Actor.maskMid[34] |= 1 << bitIndex - 32;
        }
        else {
            Actor.maskHigh[32] |= 1 << bitIndex - 64;
            Actor.maskHigh[34] |= 1 << bitIndex - 64;
        }
        Actor.loaded[33] = true;
        Actor.loaded[35] = true;
        Actor.maskLow[33] |= 1;
        Actor.maskLow[35] |= 1;
        // Slot = 36 + (0 for type 0, else 24) + byte 2, and the bit is byte 3 plus byte 1 times
        // 16. Example type 0, byte 1 = 2, byte 2 = 1, byte 3 = 5: slot 37 gets bit 37, stored as
        // bit 5 of maskMid.
        Actor.loaded[36 + (((type == 0) ? 0 : 24) + source[offset + 2])] = true;
        if ((bitIndex = source[offset + 3] + (source[offset + 1] << 4)) < 32) {
            Actor.maskLow[36 + (((type == 0) ? 0 : 24) + source[offset + 2])] |= 1 << bitIndex;
        }
        else if (bitIndex < 64) {
            Actor.maskMid[36 + (((type == 0) ? 0 : 24) + source[offset + 2])] |= 1 << bitIndex - 32;
        }
        else {
            Actor.maskHigh[36 + (((type == 0) ? 0 : 24) + source[offset + 2])] |= 1 << bitIndex - 64;
        }
        int off1;
        int off2;
        // Byte 4 selects a pair of entries in tileOffsetsA for type 0 or tileOffsetsB otherwise;
        // the pair offsets slots based at 42 and 48, or 65 and 70, and both take variant byte 5.
        if (type == 0) {
            off1 = GameCanvas.tileOffsetsA[source[offset + 4] << 1];
            off2 = GameCanvas.tileOffsetsA[(source[offset + 4] << 1) + 1];
        }
        else {
            off1 = GameCanvas.tileOffsetsB[source[offset + 4] << 1];
            off2 = GameCanvas.tileOffsetsB[(source[offset + 4] << 1) + 1];
        }
        Actor.loaded[(((type == 0) ? 42 : 65) + off1)] = true;
        if ((bitIndex = source[offset + 5] + (source[offset + 1] << 4)) < 32) {
            Actor.maskLow[(((type == 0) ? 42 : 65) + off1)] |= 1 << bitIndex;
        }
        else if (bitIndex < 64) {
            Actor.maskMid[(((type == 0) ? 42 : 65) + off1)] |= 1 << bitIndex - 32;
        }
        else {
            Actor.maskHigh[(((type == 0) ? 42 : 65) + off1)] |= 1 << bitIndex - 64;
        }
        Actor.loaded[(((type == 0) ? 48 : 70) + off2)] = true;
        if ((bitIndex = source[offset + 5] + (source[offset + 1] << 4)) < 32) {
            Actor.maskLow[(((type == 0) ? 48 : 70) + off2)] |= 1 << bitIndex;
        }
        else if (bitIndex < 64) {
            Actor.maskMid[(((type == 0) ? 48 : 70) + off2)] |= 1 << bitIndex - 32;
        }
        else {
            Actor.maskHigh[(((type == 0) ? 48 : 70) + off2)] |= 1 << bitIndex - 64;
        }
        // Byte 6 with variant byte 7 fills the last slot, based at 54 or 75.
        Actor.loaded[(((type == 0) ? 54 : 75) + source[offset + 6])] = true;
        if ((bitIndex = source[offset + 7] + (source[offset + 1] << 4)) < 32) {
            Actor.maskLow[(((type == 0) ? 54 : 75) + source[offset + 6])] |= 1 << bitIndex;
        }
        else if (bitIndex < 64) {
            Actor.maskMid[(((type == 0) ? 54 : 75) + source[offset + 6])] |= 1 << bitIndex - 32;
        }
        else {
            Actor.maskHigh[(((type == 0) ? 54 : 75) + source[offset + 6])] |= 1 << bitIndex - 64;
        }
    }
    
    /**
     * Builds the layered sprite for a slot of 30 or more: slots 30-35 use resource 137 + (index -
     * 30), 36-59 use 143 + (index - 36) and 60 on use 167 + (index - 60); slot 40 uses resource
     * 147. Lower slots are left alone.
     */
    static void loadSprite(final int index) {
        if (index >= 30) {
            final int layeredIndex = index - 30;
            if (layeredIndex >= 30) {
                Actor.sprites[index] = GameCanvas.buildLayeredSprite(layeredIndex - 30 + 167, Actor.maskLow[index], Actor.maskMid[index], Actor.maskHigh[index], index, false);
            }
            else if (layeredIndex >= 6) {
                Actor.sprites[index] = GameCanvas.buildLayeredSprite(layeredIndex - 6 + 143, Actor.maskLow[index], Actor.maskMid[index], Actor.maskHigh[index], index, false);
            }
            else {
                Actor.sprites[index] = GameCanvas.buildLayeredSprite(layeredIndex + 137, Actor.maskLow[index], Actor.maskMid[index], Actor.maskHigh[index], index, false);
            }
            Actor.built[index] = true;
        }
    }
    
    /**
     * Rebuilds one slot and marks it ready; a slot not marked loaded is skipped and stays not
     * ready. updating is false while the build runs.
     */
    static void reloadSprite(final int index) {
        Actor.updating = false;
        if (Actor.loaded[index]) {
            if (index >= 30) {
                final int layeredIndex = index - 30;
                if (layeredIndex >= 30) {
                    Actor.sprites[index] = GameCanvas.buildLayeredSprite(layeredIndex - 30 + 167, Actor.maskLow[index], Actor.maskMid[index], Actor.maskHigh[index], index, false);
                }
                else if (layeredIndex >= 6) {
                    Actor.sprites[index] = GameCanvas.buildLayeredSprite(layeredIndex - 6 + 143, Actor.maskLow[index], Actor.maskMid[index], Actor.maskHigh[index], index, false);
                }
                else {
                    Actor.sprites[index] = GameCanvas.buildLayeredSprite(layeredIndex + 137, Actor.maskLow[index], Actor.maskMid[index], Actor.maskHigh[index], index, false);
                }
                // Layered slots take variant 2.
                Actor.sprites[index].setVariant(2);
            }
            else {
                // Sprite.flagFirst is true only while slot 0 is built.
                if (index == 0) {
                    Sprite.flagFirst = true;
                }
                else {
                    Sprite.flagFirst = false;
                }
                if (Actor.enabled[index]) {
                    // Only the lowest set bit of the mask is used
                    int lowestBit = 0;
                    // Example: maskLow 0b1100 gives bit 2; a mask of 0 leaves bit 0.
                    for (int bit = 0; bit < 32; ++bit) {
                        if ((Actor.maskLow[index] & 1 << bit) != 0x0) {
                            lowestBit = bit;
                            break;
                        }
                    }
                    // Slots below 30 use resource index + 104; an enabled slot is built with that
                    // single variant, otherwise with the whole low mask.
                    Actor.sprites[index] = GameCanvas.buildSimpleSprite(index + 104, lowestBit, 0, false);
                }
                else {
                    Actor.sprites[index] = GameCanvas.buildSprite(index + 104, Actor.maskLow[index], false);
                }
                // Slots 0-11 take variant 0 and slots 12-29 variant 1.
                if (index <= 11) {
                    Actor.sprites[index].setVariant(0);
                }
                else {
                    Actor.sprites[index].setVariant(1);
                }
            }
            Actor.ready[index] = true;
        }
        Actor.updating = true;
    }
    
    /**
     * Releases every built sprite and drops loaded, ready and the masks, so initTables must run
     * before another map is built; enabled and built keep their arrays. Sprite slots 0, 1 and 2
     * are cleared and slot 3 is kept.
     */
    static void clearSprites() {
        if (Actor.sprites != null) {
            for (int i = 0; i < 110; ++i) {
                if (Actor.sprites[i] != null) {
                    Actor.sprites[i].release();
                }
                Actor.sprites[i] = null;
            }
        }
        Actor.loaded = null;
        Actor.ready = null;
        Actor.maskLow = null;
        Actor.maskMid = null;
        Actor.maskHigh = null;
        for (int x = 0; x < 4; ++x) {
            if (x != 3) {
                Sprite.clearSlot(x);
            }
        }
    }
    
    /**
     * Runs one tick for this actor; waitTicks, frozen and suspended each end the tick before the
     * start position is saved.
     */
    final void update() {
        if (waitTicks > 0) {
            --waitTicks;
            return;
        }
        if (frozen) {
            return;
        }
        if (suspended) {
            return;
        }
        // Saved before any move so collision and trigger code can return the player to this tick's
        // start.
        prevX = posX;
        prevY = posY;
        // When highlighted and gameData[2159] is 1, the cursor's screen position goes to
        // gameState[37] and [38], 80 pixels above an NPC or at the draw offset for others, and
        // flags[4] is raised.
        if (highlighted && GameCanvas.gameData[2159] == 1) {
            if (kind == 4) {
                GameCanvas.gameState[37] = posX + GameCanvas.offsetX >> 4;
                GameCanvas.gameState[38] = (posY + GameCanvas.offsetY >> 4) - 80;
            }
            else {
                GameCanvas.gameState[37] = (posX + GameCanvas.offsetX >> 4) + drawOffsetX;
                GameCanvas.gameState[38] = (posY + GameCanvas.offsetY >> 4) + drawOffsetY;
            }
            GameCanvas.flags[4] = true;
        }
        switch (kind) {
            case 0: {
                return;
            }
            case 3: {
                // findTarget below can switch the player to a stand animation, so the finished
                // test is taken before it runs.
                final boolean animFinished = this.isAnimFinished();
                final int moveX = Actor.stepX;
                final int moveY = Actor.stepY;
                // Without checkBlocking, findTarget also refreshes targetId and every NPC's
                // reaction; as a walk test it covers only NPC squares and the map edges, not floor
                // regions or wall triggers.
                final boolean collide = !findTarget(posX + moveX, posY + moveY, false);
                if (!collide) {
                    posX += moveX;
                    posY += moveY;
                }
                else {
                    // Slide along the obstacle
                    if (moveX != 0 && moveY != 0) {
                        // A blocked diagonal tries the x part alone, then the y part alone, each
                        // with the full blocking check. Example step (64, -32): first x + 64, else
                        // y - 32.
                        if (findTarget(Actor.player.posX + moveX, Actor.player.posY, true)) {
                            Actor.player.posX += moveX;
                        }
                        else if (findTarget(Actor.player.posX, Actor.player.posY + moveY, true)) {
                            Actor.player.posY += moveY;
                        }
                    }
                    else if (moveY != 0) {
                        // A blocked vertical step shifts 4 pixels sideways toward the nearer side
                        // of player.bounds, which after an NPC block holds that NPC's square as
                        // findTarget left it.
                        if (Math.abs(Actor.player.bounds[0] - Actor.player.posX) < Math.abs(Actor.player.bounds[2] - Actor.player.posX)) {
                            Actor.player.posX -= 64;
                        }
                        else {
                            Actor.player.posX += 64;
                        }
                    }
                    else if (moveX != 0) {
                        // A blocked horizontal step shifts 2 pixels up or down by the same rule.
                        if (Math.abs(Actor.player.bounds[1] - Actor.player.posY) < Math.abs(Actor.player.bounds[3] - Actor.player.posY)) {
                            Actor.player.posY -= 32;
                        }
                        else {
                            Actor.player.posY += 32;
                        }
                    }
                    // Any slide that lands somewhere unwalkable is undone back to the tick's
                    // start.
                    if (!findTarget(Actor.player.posX, Actor.player.posY, true)) {
                        Actor.player.posX = Actor.player.prevX;
                        Actor.player.posY = Actor.player.prevY;
                    }
                }
                // Player mode machine; modes 0 and 1 reach the default branch, which reads
                // movement and use keys.
                switch (Actor.mode) {
                    case 2: {
                        if (!animFinished) {
                            return;
                        }
                        // While repeats remain, switching to animation 1 first makes setAnimation
                        // see a change, so the activity restarts at frame 0 even when followMode
                        // is already playing.
                        if (Actor.repeatCount > 1) {
                            --Actor.repeatCount;
                            Actor.player.setAnimation(1);
                            Actor.player.setAnimation(Actor.followMode);
                            return;
                        }
                        // After the last repeat the action finishes, normal drawing position
                        // returns and the player stands.
                        GameLogic.finishAction();
                        Actor.drawAtOrigin = 0;
                        this.setState(0);
                        return;
                    }
                    case 3: {
                        if (this.pathIndex < this.path.length >> 1) {
                            // If the player made no progress since the last tick it jumps straight
                            // to the waypoint; otherwise it steps toward it and moves on when
                            // within 4 pixels on both axes. The remembered position is zeroed on
                            // each advance so the next waypoint starts fresh.
                            if (Actor.lastPlayerX == posX && Actor.lastPlayerY == posY) {
                                posX = path[pathIndex << 1];
                                posY = path[(pathIndex << 1) + 1];
                                Actor.lastPlayerX = 0;
                                Actor.lastPlayerY = 0;
                                ++pathIndex;
                            }
                            else {
                                Actor.lastPlayerX = posX;
                                Actor.lastPlayerY = posY;
                                stepToward(path[pathIndex << 1], path[(pathIndex << 1) + 1]);
                                if (withinRange(path[pathIndex << 1], path[(pathIndex << 1) + 1], 4)) {
                                    ++pathIndex;
                                    Actor.lastPlayerX = 0;
                                    Actor.lastPlayerY = 0;
                                }
                            }
                        }
                        else {
                            // At the end of the path the queued state is applied and pathIndex is
                            // reset for the next path.
                            this.setState(Actor.queuedMode);
                            pathIndex = 0;
                        }
                        return;
                    }
                    case 4: {
                        // Closes an interaction only when both animations ended, the queued state
                        // is 0 and gameState[0] is not 1: the NPC's regard goes to sceneVars[10],
                        // the screen switches to 2 and the player takes the queued state.
                        if (Actor.playerAnimDone && Actor.npcAnimDone && Actor.queuedMode == 0 && GameCanvas.gameState[0] != 1) {
                            if (Actor.rewardId > 0) {
                                CameraController.dispatch(161, Actor.rewardId, -1, -1, -1);
                            }
                            GameCanvas.sceneVars[10] = GameCanvas.gameData[150 + Actor.npc.params[12] * 19];
                            GameLogic.setScreen(2);
                            if (GameCanvas.gameData[87] != 127 && GameCanvas.gameData[1901] == 12 && GameCanvas.gameData[2001] == 0 && GameCanvas.gameData[1809] != 2) {
                                GameCanvas.gameData[1809] = 2;
                                GameCanvas.gameData[2001] = 1;
                                GameCanvas.rewardFlag = 0;
                            }
                            if (GameCanvas.rewardFlag == 1) {
                                CameraController.dispatch(154, Actor.npc.params[14], -1, -1, -1);
                            }
                            Actor.player.setState(Actor.queuedMode);
                            if (GameCanvas.menuResult == 1 || GameCanvas.menuResult == -1) {
                                GameLogic.setScreen(11);
                            }
                            Actor.interacting = false;
                        }
                        // interactionDone is set on every mode 4 tick, whether or not the
                        // interaction closed.
                        GameCanvas.interactionDone = true;
                        return;
                    }
                    case 5: {
                        // Mode 5 plays pushAnim; when it ends the player moves on to mode 6, and
                        // setState(6), running after the flag is set, clears both done flags again
                        // so the exchange waits on the pull animations.
                        GameCanvas.interactionDone = false;
                        if (animFinished) {
                            Actor.playerAnimDone = true;
                            this.setState(6);
                        }
                        return;
                    }
                    case 6: {
                        // Mode 6 plays pullAnim; when it ends the player waits in mode 4 with
                        // queuedMode 0 until npcAnimDone is set too.
                        if (animFinished) {
                            Actor.playerAnimDone = true;
                            this.setState(4);
                            Actor.queuedMode = 0;
                        }
                        return;
                    }
                    default: {
                        // With no movement key held the player stands, but only in gameState[0] 0.
                        // Each mask below covers a group of keys; later tests override earlier
                        // ones, so the last four single-key tests set both axes at once.
                        if ((GameCanvas.heldKeys & 0x3c3de) <= 0) {
                            if (GameCanvas.gameState[0] == 0) {
                                this.setState(0);
                            }
                        }
                        else if (GameCanvas.gameState[0] == 0 && !GameCanvas.inputLocked) {
                            // horizontal and vertical stay -1 when that axis has no input.
                            int horizontal = -1;
                            int vertical = -1;
                            Actor.stepX = 0;
                            Actor.stepY = 0;
                            if ((GameCanvas.heldKeys & 0x10040) > 0) {
                                vDir = 1;
                                hDir = 0;
                                horizontal = 0;
                            }
                            else if ((GameCanvas.heldKeys & 0x8010) > 0) {
                                hDir = 1;
                                horizontal = 1;
                                vDir = 1;
                            }
                            if ((GameCanvas.heldKeys & 0x20100) > 0) {
                                vDir = 1;
                                vertical = 1;
                            }
                            else if ((GameCanvas.heldKeys & 0x4004) > 0) {
                                vDir = 0;
                                vertical = 0;
                            }
                            if ((GameCanvas.heldKeys & 2) > 0) {
                                vDir = 0;
                                vertical = 0;
                                hDir = 1;
                                horizontal = 1;
                            }
                            else if ((GameCanvas.heldKeys & 8) > 0) {
                                vDir = 0;
                                vertical = 0;
                                hDir = 0;
                                horizontal = 0;
                            }
                            else if ((GameCanvas.heldKeys & 0x80) > 0) {
                                vDir = 1;
                                vertical = 1;
                                hDir = 1;
                                horizontal = 1;
                            }
                            else if ((GameCanvas.heldKeys & 0x200) > 0) {
                                vDir = 1;
                                vertical = 1;
                                hDir = 0;
                                horizontal = 0;
                            }
                            // dirX and dirY turn hDir and vDir into signs, giving a raw step of 96
                            // units (6 pixels) per axis.
                            if (horizontal > -1) {
                                Actor.stepX = 96 * Actor.dirX[hDir];
                            }
                            if (vertical > -1) {
                                Actor.stepY = 96 * Actor.dirY[vDir];
                            }
                            // A diagonal keeps two thirds of x and one third of y, 64 and 32, the
                            // same 2:1 ratio as the floor diamond edges; a straight step keeps
                            // four fifths, 96 * 4 / 5 = 76.
                            if (Actor.stepX != 0 && Actor.stepY != 0) {
                                Actor.stepX = 2 * Actor.stepX / 3;
                                Actor.stepY /= 3;
                            }
                            else {
                                Actor.stepX = 4 * Actor.stepX / 5;
                                Actor.stepY = 4 * Actor.stepY / 5;
                            }
                            if (Actor.stepX != 0 || Actor.stepY != 0) {
                                GameCanvas.walking = 1;
                                this.setState(1);
                            }
                            // The hint hides once movement input has been held for more than 5
                            // ticks.
                            if (GameCanvas.showHint && ++Actor.keyHoldTicks > 5) {
                                GameCanvas.showHint = false;
                            }
                        }
                        // A press of the use keys acts on the current target while gameState[0] is
                        // 0: props and objects clear their group flag, NPCs open a pending dialog,
                        // interaction 8 when level is above 0 or else 7, and active trigger areas
                        // with params[0] == 2 fire their action.
                        if ((GameCanvas.keysPressed & 0x40020) > 0 && GameCanvas.gameState[0] == 0 && Actor.targetId >= 0) {
                            Actor target = null;
                            final int index;
                            if ((index = GameCanvas.findEntityById(Actor.targetId)) > -1) {
                                target = GameCanvas.objects[index];
                            }
                            // Trigger areas are not faced; every other target turns the player
                            // toward it.
                            if (target.kind != 5) {
                                Actor.player.faceHorizontal(target.posX);
                                Actor.player.faceVertical(target.posY);
                            }
                            switch (target.kind) {
                                case 1:
                                case 2: {
                                    Actor.player.looping = true;
                                    Actor.player.setAnimation(0 + Actor.player.vDir);
                                    GameCanvas.setGroupFlag(target.level, false);
                                    Actor.lastUsedTarget = Actor.targetId;
                                    return;
                                }
                                case 4: {
                                    Actor.player.looping = true;
                                    Actor.player.setAnimation(0 + Actor.player.vDir);
                                    Actor.npc = target;
                                    if (GameCanvas.hasPendingDialog(target)) {
                                        GameLogic.setScreen(1);
                                        return;
                                    }
                                    if (target.level > 0) {
                                        GameLogic.openInteraction(target, 8);
                                        return;
                                    }
                                    GameLogic.openInteraction(target, 7);
                                    break;
                                }
                                case 5:
                                case 8: {
                                    // Kind 8 keeps its action fields one slot earlier than kind 5:
                                    // a positive notify id sends the next three fields to
                                    // notifyEntity, otherwise the following four go to dispatch.
                                    if (target.params[0] == 2 && (target.flags & 0x1000) != 0) {
                                        if (target.kind == 8) {
                                            if (target.params[4] <= 0) {
                                                CameraController.dispatch(target.params[5], target.params[6], target.params[7], target.params[8], -1);
                                                return;
                                            }
                                            CameraController.notifyEntity(target.params[4], target.params[5], target.params[6], target.params[7]);
                                            return;
                                        }
                                        if (target.params[5] <= 0) {
                                            CameraController.dispatch(target.params[6], target.params[7], target.params[8], target.params[9], -1);
                                            return;
                                        }
                                        CameraController.notifyEntity(target.params[5], target.params[6], target.params[7], target.params[8]);
                                        return;
                                    }
                                    break;
                                }
                            }
                        }
                        return;
                    }
                }
            }
            case 4: {
                // NPC tick: params[15] holds the behaviour state and the sprite code is published
                // in sceneVars[7].
                GameCanvas.sceneVars[7] = params[14];
                final boolean finished = this.isAnimFinished();
                switch (params[15]) {
                    // State 0 idles and records 0 as the state to return to after a reaction
                    // script.
                    case 0: {
                        looping = true;
                        params[30] = 0;
                        return;
                    }
                    case 1: {
                        // State 1 waits on the exchange the player started: sub-state 4 counts
                        // down pushDelay and then plays pushReactAnim in state 4, sub-state 5
                        // counts down pullDelay, sets interacting and plays pullReactAnim in state
                        // 5.
                        switch (params[17]) {
                            case 4: {
                                if (Actor.pushDelay > 0) {
                                    --Actor.pushDelay;
                                    return;
                                }
                                params[15] = 4;
                                looping = false;
                                setAnimation(Actor.pushReactAnim);
                                // With pending text, the push reaction also opens dialog screen 1
                                // naming the NPC; gameState[7] becomes 1 when the player stands
                                // more than 180 pixels below the top of the current zone, else 2.
                                if (GameCanvas.pendingText != "") {
                                    GameLogic.splitByBracket(GameCanvas.pendingText);
                                    int textId;
                                    // Bytes are signed, so adding 256 reads the name index as
                                    // 0-255.
                                    if ((textId = GameCanvas.codeBytes[Actor.npc.params[12] * 201]) < 0) {
                                        textId += 256;
                                    }
                                    GameCanvas.dialogStrings[0] = GameCanvas.readUtf8String(GameCanvas.nameTexts, textId);
                                    GameCanvas.gameState[6] = Actor.npc.params[22];
                                    GameCanvas.gameState[7] = 2;
                                    CameraController.dispatch(180, 30, -1, -1, -1);
                                    if (Actor.player.posY > Actor.zoneTop[GameCanvas.currentZone] + 2880) {
                                        GameCanvas.gameState[7] = 1;
                                    }
                                    else {
                                        GameCanvas.gameState[7] = 2;
                                    }
                                    GameLogic.setScreen(1);
                                    GameCanvas.pendingText = "";
                                    return;
                                }
                                break;
                            }
                            case 5: {
                                if (Actor.pullDelay > 0) {
                                    --Actor.pullDelay;
                                    return;
                                }
                                Actor.interacting = true;
                                params[15] = 5;
                                looping = false;
                                setAnimation(Actor.pullReactAnim);
                                break;
                            }
                        }
                        return;
                    }
                    case 3: {
                        params[30] = 3;
                        // State 3 walks path at up to 6 pixels per axis per tick; at its end the
                        // NPC stands facing vDir and runs the pending script command.
                        if (pathIndex < path.length >> 1) {
                            looping = true;
                            stepToward(path[pathIndex << 1], path[(pathIndex << 1) + 1]);
                            if (withinRange(path[pathIndex << 1], path[(pathIndex << 1) + 1], 4)) {
                                ++pathIndex;
                            }
                            return;
                        }
                        params[15] = 0;
                        setAnimation(0 + vDir);
                        pathIndex = 0;
                        runScript();
                        return;
                    }
                    case 4: {
                        // States 4 and 5 hold until the reaction animation ends, then report
                        // npcAnimDone, stand and go idle; state 5 also clears the script phase in
                        // params[28].
                        if (finished) {
                            Actor.npcAnimDone = true;
                            setAnimation(1);
                            params[15] = 0;
                        }
                        return;
                    }
                    case 5: {
                        if (finished) {
                            Actor.npcAnimDone = true;
                            setAnimation(1);
                            params[15] = 0;
                            params[28] = 0;
                        }
                        return;
                    }
                    case 6: {
                        params[30] = 6;
                        // State 6 plays one animation; when it ends the NPC idles, restarts the
                        // frame and runs the pending command, which can send it back to its
                        // script.
                        if (finished) {
                            params[15] = 0;
                            frame = 0;
                            frameTick = 0;
                            runScript();
                        }
                        return;
                    }
                    case 7: {
                        // State 7 runs idle script params[26], whose 6-byte entry in sfxBytes
                        // holds a big-endian start in bytes 0-1 and a step count in bytes 2-3; the
                        // step in params[27] wraps to 0 at the count. When the step switched the
                        // NPC to state 3 or 6, the counter is advanced later by command 6, armed
                        // in params[20]. Phase 3 in params[28] holds the script.
                        if (params[28] != 3) {
                            final int length = (GameCanvas.sfxBytes[params[26] * 6 + 2] & 0xFF) << 8 | GameCanvas.sfxBytes[params[26] * 6 + 2 + 1] & 0xFF;
                            if (params[27] >= length) {
                                params[27] = 0;
                            }
                            GameLogic.stepScript((GameCanvas.sfxBytes[params[26] * 6] & 0xFF) << 8 | GameCanvas.sfxBytes[params[26] * 6 + 1] & 0xFF, GameCanvas.sfxBytes, GameCanvas.soundIndex, params[27]);
                            if (params[15] != 3 && params[15] != 6) {
                                ++params[27];
                            }
                            params[20] = 6;
                        }
                        return;
                    }
                    case 8: {
                        // State 8 runs reaction script params[24] the same way with step
                        // params[25], but when stepScript returns false the NPC returns to the
                        // state saved in params[30], phase 4 blocks a new reaction until it has
                        // idled again, and params[16] = 7 lets a later command 6 resume the idle
                        // script.
                        if (params[28] != 3) {
                            final int length = (GameCanvas.sfxBytes[params[24] * 6 + 2] & 0xFF) << 8 | GameCanvas.sfxBytes[params[24] * 6 + 2 + 1] & 0xFF;
                            if (params[25] >= length) {
                                params[25] = 0;
                            }
                            if (GameLogic.stepScript((GameCanvas.sfxBytes[params[24] * 6] & 0xFF) << 8 | GameCanvas.sfxBytes[params[24] * 6 + 1] & 0xFF, GameCanvas.sfxBytes, GameCanvas.soundIndex, params[25])) {
                                if (params[15] != 3 && params[15] != 6) {
                                    ++params[25];
                                }
                                params[20] = 6;
                                return;
                            }
                            params[16] = 7;
                            params[15] = params[30];
                            params[28] = 4;
                        }
                        return;
                    }
                }
                return;
            }
            case 5:
            case 8: {
                // Triggers act only while active (0x1000). Leaving the area clears the 0x4000
                // latch, so the action can run again on the next entry.
                if ((flags & 0x1000) != 0) {
                    final int atX = Actor.player.posX;
                    final int atY = Actor.player.posY;
                    if (kind == 8) {
                        if (atX < bounds[0] || atX > bounds[2] || atY < bounds[1] || atY > bounds[3]) {
                            flags &= ~0x4000;
                            return;
                        }
                    }
                    else {
                        // For a kind 5 diamond the bounding box is tested first, then
                        // insidePolygon on the full corners, built by the same formula as the
                        // constructor's regions.
                        final int[] rect = new int[8];
                        if (params[1] == 64) {
                            rect[4] = posX + (params[3] * 44 / 2 << 4) + (params[2] * 44 / 2 << 4);
                            rect[3] = posY - (params[3] * 44 / 4 << 4);
                            rect[7] = posY + (params[2] * 44 / 4 << 4);
                        }
                        else {
                            rect[4] = posX + ((params[1] % 8 + 1) * 44 / 2 << 4) + ((params[1] / 8 + 1) * 44 / 2 << 4);
                            rect[3] = posY - ((params[1] % 8 + 1) * 44 / 4 << 4);
                            rect[7] = posY + ((params[1] / 8 + 1) * 44 / 4 << 4);
                        }
                        if (atX < posX || atX > rect[4] || atY < rect[3] || atY > rect[7]) {
                            flags &= ~0x4000;
                            return;
                        }
                        if (params[1] == 64) {
                            rect[0] = posX;
                            rect[1] = posY;
                            rect[2] = posX + (params[3] * 44 / 2 << 4);
                            rect[5] = posY - (params[3] * 44 / 4 << 4) + (params[2] * 44 / 4 << 4);
                            rect[6] = posX + (params[2] * 44 / 2 << 4);
                        }
                        else {
                            rect[0] = posX;
                            rect[1] = posY;
                            rect[2] = posX + ((params[1] % 8 + 1) * 44 / 2 << 4);
                            rect[5] = posY - ((params[1] % 8 + 1) * 44 / 4 << 4) + ((params[1] / 8 + 1) * 44 / 4 << 4);
                            rect[6] = posX + ((params[1] / 8 + 1) * 44 / 2 << 4);
                        }
                        if (!insidePolygon(atX, atY, rect)) {
                            flags &= ~0x4000;
                            return;
                        }
                    }
                    // Inside the area the action runs unless gameState[0] is 2; runAction's latch
                    // keeps it to once per visit.
                    if (GameCanvas.gameState[0] != 2) {
                        runAction();
                    }
                }
                return;
            }
            default: {
                break;
            }
        }
    }
    
    final boolean isOnScreen() {
        // Converts to screen pixels and tests against the inclusive limits in GameCanvas.
        final int scrX = posX + GameCanvas.offsetX >> 4;
        final int scrY = posY + GameCanvas.offsetY >> 4;
        if (scrX >= GameCanvas.leftLimit && scrX <= GameCanvas.rightLimit && scrY >= GameCanvas.topLimit && scrY <= GameCanvas.bottomLimit) {
            return true;
        }
        return false;
    }
    
    /**
     * Draws the actor for its kind. Waiting or frozen actors draw nothing, and for every kind
     * except 5 an actor whose slot is not marked loaded is skipped.
     */
    final void paint(final Graphics g) {
        if (waitTicks > 0) {
            return;
        }
        if (frozen) {
            return;
        }
        if (kind != 5 && !Actor.loaded[spriteIndex]) {
            return;
        }
        switch (kind) {
            case 0: {
                return;
            }
            case 1: {
                int atX;
                int atY;
                // Props normally draw at the fixed base offset; the scrolling offset is used in
                // gameState[0] 2 when attr is non-zero, or once while dirty is set.
                if ((GameCanvas.gameState[0] == 2 && attr != 0) || dirty) {
                    atX = posX + GameCanvas.offsetX >> 4;
                    atY = posY + GameCanvas.offsetY >> 4;
                    dirty = false;
                }
                else {
                    // baseOffsetX is in pixels, so it is shifted into map units before the sum and
                    // the result shifted back.
                    atX = posX + (GameCanvas.baseOffsetX << 4) >> 4;
                    atY = posY + (GameCanvas.baseOffsetY << 4) >> 4;
                }
                if (spriteIndex != 1) {
                    // Static props are rendered once into an image with a transparent key colour
                    if (cachedImage == null) {
                        // Frame bounds are shifted down 8 bits to give pixel extents; the image
                        // spans them, and the sprite is drawn shifted by -minX and -minY so all of
                        // it lands inside.
                        final int[] bounds = new int[4];
                        Actor.sprites[spriteIndex].frameBounds(bounds, frame, 0, 0, flags, 0, 0);
                        final int minX = bounds[0] >> 8;
                        final int minY = bounds[1] >> 8;
                        final int maxX = bounds[2] >> 8;
                        final int maxY = bounds[3] >> 8;
                        final int w = maxX - minX;
                        final int h = maxY - minY;
                        cachedImage = Image.createImage(w, h);
                        final Graphics ig = cachedImage.getGraphics();
                        // 16711935 has a zero alpha byte, which createRGBImage with processAlpha
                        // true treats as fully transparent.
                        ig.setColor(16711935);
                        ig.fillRect(0, 0, w, h);
                        imageOffsetX = 0 - minX;
                        cachedImageY = 0 - minY;
                        Actor.sprites[spriteIndex].draw(ig, frame, imageOffsetX, cachedImageY, flags, 0, 0);
                        final int[] rgb = new int[w * h];
                        // Read back from a mutable image, the fill has full alpha as -65281
                        // (0xFFFF00FF); it and -524040 are rewritten to the zero-alpha value
                        // before the final image is made.
                        cachedImage.getRGB(rgb, 0, w, 0, 0, w, h);
                        for (int i = 0; i < rgb.length; ++i) {
                            if (rgb[i] == -524040) {
                                rgb[i] = 16711935;
                            }
                            else if (rgb[i] == -65281) {
                                rgb[i] = 16711935;
                            }
                            else if (rgb[i] == 16711935) {
                                rgb[i] = 16711935;
                            }
                        }
                        cachedImage = Image.createRGBImage(rgb, w, h, true);
                    }
                    // The cached image is built from the frame current at the first paint and
                    // reused, drawn so the sprite's origin lands on (atX, atY).
                    g.drawImage(cachedImage, atX - imageOffsetX, atY - cachedImageY, 0);
                    return;
                }
                break;
            }
            case 2: {
                // In gameState[0] 10, 4, 5, 6 and 7 this decrement cancels the increment drawFrame
                // makes, so the animation holds still.
                if (GameCanvas.gameState[0] == 10 || GameCanvas.gameState[0] == 4 || GameCanvas.gameState[0] == 5 || GameCanvas.gameState[0] == 6 || GameCanvas.gameState[0] == 7) {
                    --frameTick;
                }
                final int atX = posX + GameCanvas.offsetX >> 4;
                final int atY = posY + GameCanvas.offsetY >> 4;
                // params[1] carries the palette from the record.
                Actor.sprites[spriteIndex].setPalette(params[1]);
                this.drawFrame(g, atX, atY, flags, 0, 0);
                if (interactive) {
                    if (Actor.targetId == spriteId) {
                        // The target cursor, animations 36 to 40 stepped by frameCounter, shows
                        // when this is the target during free walking (gameState[0] 0 with mode 0
                        // or 1) or in dialog with gameState[6] -2; otherwise a highlighted actor
                        // shows 11 to 15 when gameData[2159] is 1.
                        if ((GameCanvas.gameState[0] != 3 && GameCanvas.gameState[0] != 2 && GameCanvas.gameState[0] == 0 && (Actor.mode == 0 || Actor.mode == 1)) || (GameCanvas.gameState[0] == 1 && GameCanvas.gameState[6] == -2)) {
                            GameCanvas.cursor.draw(g, 36 + GameCanvas.frameCounter % 5, atX + drawOffsetX, atY + drawOffsetY, 0, 0, 0);
                            return;
                        }
                        break;
                    }
                    if (highlighted && GameCanvas.gameData[2159] == 1) {
                        GameCanvas.cursor.draw(g, 11 + GameCanvas.frameCounter % 5, atX + drawOffsetX, atY + drawOffsetY, 0, 0, 0);
                        return;
                    }
                }
                break;
            }
            case 4:
            case 3: {
                if (GameCanvas.gameState[0] == 10 || GameCanvas.gameState[0] == 4 || GameCanvas.gameState[0] == 5 || GameCanvas.gameState[0] == 6 || GameCanvas.gameState[0] == 7) {
                    --frameTick;
                }
                int atX = posX + GameCanvas.offsetX >> 4;
                int atY = posY + GameCanvas.offsetY >> 4;
                // heightTable = params makes drawFrame take the group from params[0] for an NPC,
                // so it draws from slot spriteIndex + params[0]; editMode stays set only for this
                // call.
                GameCanvas.editMode = true;
                GameCanvas.heightTable = params;
                // During activities the player is painted at screen (0, 0).
                if (kind == 3 && Actor.drawAtOrigin == 1) {
                    atX = 0;
                    atY = 0;
                }
                this.drawFrame(g, atX, atY, hDir, 0, 0);
                GameCanvas.editMode = false;
                if (kind == 4) {
                    // While this NPC is in an interaction, playerEffect is drawn 80 pixels above
                    // it and params[34] counts paints down from 3; the sound plays once, on the
                    // paint that reaches 0, for the listed effect animations.
                    if (Actor.interacting && Actor.npc.spriteId == spriteId) {
                        --params[34];
                        GameCanvas.playerEffect.drawFrame(g, atX, atY - 80, Actor.player.hDir, 0, 0);
                        if (params[34] == 0) {
                            switch (GameCanvas.playerEffect.animId) {
                                case 25:
                                case 26:
                                case 30:
                                case 31:
                                case 32:
                                case 35:
                                case 36:
                                case 46: {
                                    GameCanvas.playSound(4);
                                    break;
                                }
                            }
                        }
                    }
                    else if (params[28] == 2 && GameCanvas.gameState[0] != 5) {
                        // While the NPC's reaction script runs (phase 2) outside gameState[0] 5,
                        // its shadow is drawn mirrored and params[34] counts down without going
                        // below 0.
                        shadow.drawFrame(g, atX, atY - 80, 1 - hDir, 0, 0);
                        if (params[34] > 0) {
                            --params[34];
                        }
                    }
                    else {
                        // Outside interactions and reactions the countdown is reset to 3 ticks.
                        params[34] = 3;
                    }
                    if (Actor.targetId == spriteId) {
                        if ((GameCanvas.gameState[0] != 3 && GameCanvas.gameState[0] != 2 && GameCanvas.gameState[0] == 0 && (Actor.mode == 0 || Actor.mode == 1)) || (GameCanvas.gameState[0] == 1 && GameCanvas.gameState[6] == -2)) {
                            // The target cursor uses animations 41-45 when the NPC faces smaller x
                            // and 36-40 otherwise.
                            if (hDir == 1) {
                                GameCanvas.cursor.draw(g, 41 + GameCanvas.frameCounter % 5, atX, atY - 60, 0, 0, 0);
                            }
                            else {
                                GameCanvas.cursor.draw(g, 36 + GameCanvas.frameCounter % 5, atX, atY - 60, 0, 0, 0);
                            }
                        }
                    }
                    else if (interactive && GameCanvas.gameData[2159] == 1) {
                        GameCanvas.cursor.draw(g, 11 + GameCanvas.frameCounter % 5, atX, atY - 70, 0, 0, 0);
                    }
                }
                if (kind == 3) {
                    // Status markers over the player: gameData[36] at 70 or more shows the cycling
                    // animation from 306; standing in mode 0 outside scene mode 6 shows 353, 352
                    // or 354, first match in that order.
                    if (GameCanvas.gameData[36] >= 70 && GameCanvas.sceneMode != 6) {
                        GameCanvas.activeMarker.draw(g, 306 + GameCanvas.frameCounter % 5, atX, atY - 70, 0, 0, 0);
                    }
                    if (Actor.mode == 0 && animId != 56 && GameCanvas.sceneMode != 6) {
                        if (GameCanvas.gameData[37] >= 70) {
                            GameCanvas.activeMarker.draw(g, 353, atX, atY - 70, 0, 0, 0);
                        }
                        else if (GameCanvas.gameData[35] >= 70) {
                            GameCanvas.activeMarker.draw(g, 352, atX, atY - 70, 0, 0, 0);
                        }
                        else if (GameCanvas.gameData[34] >= 75) {
                            GameCanvas.activeMarker.draw(g, 354, atX, atY - 70, 0, 0, 0);
                        }
                    }
                    // idleTicks counts up while a prop or object is targeted and is pinned at 200
                    // while an NPC is; during the pull (mode 6) partnerEffect is drawn above the
                    // player facing the NPC's way.
                    if (Actor.targetId >= 0) {
                        final int index;
                        if ((index = GameCanvas.findEntityById(Actor.targetId)) > -1) {
                            final Actor obj = GameCanvas.objects[index];
                            switch (obj.kind) {
                                case 1:
                                case 2: {
                                    ++Actor.idleTicks;
                                    return;
                                }
                                case 4: {
                                    Actor.idleTicks = 200;
                                    if (Actor.mode == 6) {
                                        GameCanvas.partnerEffect.drawFrame(g, atX, atY - 80, Actor.npc.hDir, 0, 0);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                return;
            }
            case 7: {
                // Kinds 7 and 11 draw at their own position with flags as the orientation.
                this.drawFrame(g, posX + GameCanvas.offsetX >> 4, posY + GameCanvas.offsetY >> 4, flags, 0, 0);
                return;
            }
            case 11: {
                this.drawFrame(g, posX + GameCanvas.offsetX >> 4, posY + GameCanvas.offsetY >> 4, flags, 0, 0);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Switches animation and restarts it at frame 0; passing the current id leaves it running.
     * When gameData[2210] is positive, the player's stand and walk ids 0-3 become 107-110.
     */
    public final void setAnimation(int anim) {
        if (kind == 3 && GameCanvas.gameData[2210] > 0 && (anim == 0 || anim == 1 || anim == 2 || anim == 3)) {
            anim += 107;
        }
        if (animId != anim) {
            animId = anim;
            frame = (frameTick = 0);
        }
    }
    
    /**
     * Draws the current frame, advances its timing and returns the frame index after the step.
     * Kind 7 reads activeMarker, kind 11 cursor, kind 2 its own slot, and every other kind slot
     * spriteIndex + group, where group is gameData[0] for the player and heightTable[0] otherwise.
     */
    public final int drawFrame(final Graphics g, int x, int y, final int orient, final int r, final int b) {
        int index = 0;
        int group = 0;
        if (kind == 3) {
            group = GameCanvas.gameData[0];
        }
        else {
            group = GameCanvas.heightTable[0];
        }
        if (kind == 7) {
            // Each frame is a 5-byte record: byte 0 and bits 6-7 of byte 4 form the layer, byte 1
            // is the duration in paints, bytes 2 and 3 the offset, and the low four bits of byte 4
            // are XORed into the orientation. Example: byte 0 = 5 with byte 4 = 0x40 gives layer
            // 261.
            index = (GameCanvas.activeMarker.animStart[animId] + frame) * 5;
            final int layer = (GameCanvas.activeMarker.frameData[index] & 0xFF) | (GameCanvas.activeMarker.frameData[index + 4] & 0xC0) << 2;
            int dx;
            int dy;
            // Orientation bit 0 keeps the x offset's sign and bit 1 the y offset's; when clear the
            // sign flips. The layer is drawn at the position minus that offset.
            if ((orient & 0x1) != 0x0) {
                dx = 0 + GameCanvas.activeMarker.frameData[index + 2];
            }
            else {
                dx = 0 - GameCanvas.activeMarker.frameData[index + 2];
            }
            if ((orient & 0x2) != 0x0) {
                dy = 0 + GameCanvas.activeMarker.frameData[index + 3];
            }
            else {
                dy = 0 - GameCanvas.activeMarker.frameData[index + 3];
            }
            GameCanvas.activeMarker.draw(g, layer, x - dx, y - dy, orient ^ (GameCanvas.activeMarker.frameData[index + 4] & 0xF), dx, dy);
            ++frameTick;
            // The frame advances once frameTick reaches its duration, unless isSpecialType holds
            // for gameState[0]. Past the last frame a looping animation restarts at 0; otherwise
            // frame steps back to the last one and frameTick stays at the duration, which
            // isAnimFinished reads as ended.
            if (frameTick >= (GameCanvas.activeMarker.frameData[index + 1] & 0xFF) && !GameCanvas.isSpecialType(GameCanvas.gameState[0])) {
                ++frame;
                if (frame >= GameCanvas.activeMarker.frameCount(animId)) {
                    if (looping) {
                        frameTick = (frame = 0);
                    }
                    else {
                        --frame;
                    }
                }
                else {
                    frameTick = 0;
                }
            }
        }
        else if (kind == 11) {
            // Same record layout and timing as above, read from cursor.
            index = (GameCanvas.cursor.animStart[animId] + frame) * 5;
            final int layer = (GameCanvas.cursor.frameData[index] & 0xFF) | (GameCanvas.cursor.frameData[index + 4] & 0xC0) << 2;
            int dx;
            int dy;
            if ((orient & 0x1) != 0x0) {
                dx = 0 + GameCanvas.cursor.frameData[index + 2];
            }
            else {
                dx = 0 - GameCanvas.cursor.frameData[index + 2];
            }
            if ((orient & 0x2) != 0x0) {
                dy = 0 + GameCanvas.cursor.frameData[index + 3];
            }
            else {
                dy = 0 - GameCanvas.cursor.frameData[index + 3];
            }
            GameCanvas.cursor.draw(g, layer, x - dx, y - dy, orient ^ (GameCanvas.cursor.frameData[index + 4] & 0xF), dx, dy);
            ++frameTick;
            if (frameTick >= (GameCanvas.cursor.frameData[index + 1] & 0xFF) && !GameCanvas.isSpecialType(GameCanvas.gameState[0])) {
                ++frame;
                if (frame >= GameCanvas.cursor.frameCount(animId)) {
                    if (looping) {
                        frameTick = (frame = 0);
                    }
                    else {
                        --frame;
                    }
                }
                else {
                    frameTick = 0;
                }
            }
        }
        else if (kind == 2) {
            // Kind 2 uses its own slot with no group offset.
            index = (Actor.sprites[spriteIndex].animStart[animId] + frame) * 5;
            final int layer = (Actor.sprites[spriteIndex].frameData[index] & 0xFF) | (Actor.sprites[spriteIndex].frameData[index + 4] & 0xC0) << 2;
            int dx;
            int dy;
            if ((orient & 0x1) != 0x0) {
                dx = 0 + Actor.sprites[spriteIndex].frameData[index + 2];
            }
            else {
                dx = 0 - Actor.sprites[spriteIndex].frameData[index + 2];
            }
            if ((orient & 0x2) != 0x0) {
                dy = 0 + Actor.sprites[spriteIndex].frameData[index + 3];
            }
            else {
                dy = 0 - Actor.sprites[spriteIndex].frameData[index + 3];
            }
            Actor.sprites[spriteIndex].draw(g, layer, x - dx, y - dy, orient ^ (Actor.sprites[spriteIndex].frameData[index + 4] & 0xF), dx, dy);
            ++frameTick;
            if (frameTick >= (Actor.sprites[spriteIndex].frameData[index + 1] & 0xFF) && !GameCanvas.isSpecialType(GameCanvas.gameState[0])) {
                ++frame;
                if (frame >= Actor.sprites[spriteIndex].frameCount(animId)) {
                    if (looping) {
                        frameTick = (frame = 0);
                    }
                    else {
                        --frame;
                    }
                }
                else {
                    frameTick = 0;
                }
            }
        }
        else {
            // Group offset example: a player with spriteIndex 30 and gameData[0] = 1 draws from
            // slot 31.
            index = (Actor.sprites[spriteIndex + group].animStart[animId] + frame) * 5;
            final int layer = (Actor.sprites[spriteIndex + group].frameData[index] & 0xFF) | (Actor.sprites[spriteIndex + group].frameData[index + 4] & 0xC0) << 2;
            int dx;
            int dy;
            if ((orient & 0x1) != 0x0) {
                dx = 0 + Actor.sprites[spriteIndex + group].frameData[index + 2];
            }
            else {
                dx = 0 - Actor.sprites[spriteIndex + group].frameData[index + 2];
            }
            if ((orient & 0x2) != 0x0) {
                dy = 0 + Actor.sprites[spriteIndex + group].frameData[index + 3];
            }
            else {
                dy = 0 - Actor.sprites[spriteIndex + group].frameData[index + 3];
            }
            Actor.sprites[spriteIndex + group].draw(g, layer, x - dx, y - dy, orient ^ (Actor.sprites[spriteIndex + group].frameData[index + 4] & 0xF), dx, dy);
            ++frameTick;
            if (frameTick >= (Actor.sprites[spriteIndex + group].frameData[index + 1] & 0xFF) && !GameCanvas.isSpecialType(GameCanvas.gameState[0])) {
                ++frame;
                if (frame >= Actor.sprites[spriteIndex + group].frameCount(animId)) {
                    if (looping) {
                        frameTick = (frame = 0);
                    }
                    else {
                        --frame;
                    }
                }
                else {
                    frameTick = 0;
                }
            }
        }
        return frame;
    }
    
    /**
     * True when the animation has no frames, or when it does not loop, sits on its last frame and
     * has spent that frame's duration; a looping animation never counts as finished. Example, four
     * frames without looping: frame 3 with frameTick 6 against a duration of 6 is finished, with
     * frameTick 5 it is not.
     */
    private boolean isAnimFinished() {
        int group = 0;
        // The group matches drawFrame's for the player; for other kinds it comes from params[0].
        if (kind == 3) {
            group = GameCanvas.gameData[0];
        }
        else {
            group = params[0];
        }
        final int index = (Actor.sprites[spriteIndex + group].animStart[animId] + frame) * 5;
        final int count;
        if ((count = Actor.sprites[spriteIndex + group].frameCount(animId)) != 0 && (looping || frame + 1 < count || frameTick < (Actor.sprites[spriteIndex + group].frameData[index + 1] & 0xFF))) {
            return false;
        }
        return true;
    }
    
    /**
     * Sets the player mode and its starting animation; it is called on the player, and several
     * states also act on Actor.npc.
     */
    final void setState(final int state) {
        if (state != Actor.lastMode) {
            Actor.lastMode = state;
        }
        Actor.mode = state;
        int anim = -1;
        switch (state) {
            case 0:
            case 4: {
                // Standing animation: 8 when gameData[45] is 70 or more, else 53 when gameData[35]
                // is 70 or more, else 1.
                if (GameCanvas.gameData[45] >= 70) {
                    anim = 8;
                }
                else if (GameCanvas.gameData[35] >= 70) {
                    anim = 53;
                }
                else {
                    anim = 1;
                }
                Actor.stepX = 0;
                Actor.stepY = 0;
                looping = true;
                break;
            }
            case 1: {
                if (GameCanvas.gameData[45] >= 70) {
                    // Walking animation: 12 - 2 * vDir (12 or 10) when gameData[45] is high, else
                    // 2 + vDir.
                    anim = 12 - (vDir << 1);
                }
                else {
                    anim = 2 + vDir;
                }
                looping = true;
                break;
            }
            case 2: {
                looping = false;
                Actor.player.setAnimation(Actor.followMode);
                break;
            }
            case 5: {
                // Push: both done flags reset, the two face each other, and the NPC enters state 1
                // with sub-state 4 so its reaction follows after pushDelay.
                Actor.playerAnimDone = false;
                Actor.npcAnimDone = false;
                faceHorizontal(Actor.npc.posX);
                Actor.npc.faceHorizontal(posX);
                vDir = 1;
                Actor.npc.params[15] = 1;
                Actor.npc.params[17] = 4;
                looping = false;
                setAnimation(Actor.pushAnim);
                break;
            }
            case 6: {
                // Pull: like the push but with sub-state 5; facing is kept from the push.
                Actor.playerAnimDone = false;
                Actor.npcAnimDone = false;
                Actor.npc.params[15] = 1;
                Actor.npc.params[17] = 5;
                looping = false;
                setAnimation(Actor.pullAnim);
                break;
            }
            case 7: {
                // Talk: both face down, the player moves to the NPC's row unless skipAlign was set
                // (it is consumed here), and they turn to face each other.
                vDir = 1;
                Actor.npc.vDir = 1;
                if (GameCanvas.skipAlign) {
                    GameCanvas.skipAlign = false;
                }
                else {
                    posY = Actor.npc.posY;
                }
                faceHorizontal(Actor.npc.posX);
                Actor.npc.faceHorizontal(posX);
                setAnimation(1);
                Actor.npc.setAnimation(1);
                // The talk screens name the person talked to as the partner.
                Actor.partner = Actor.activeNpc = Actor.npc;
                GameLogic.setScreen(5);
                GameCanvas.gameState[6] = Actor.npc.params[22];
                GameCanvas.gameState[7] = 0;
                GameCanvas.gameState[30] = GameCanvas.gameData[150 + Actor.npc.params[12] * 19];
                // scriptId is the unsigned byte 0 of the NPC's record, used as the index of its
                // name text.
                int scriptId;
                if ((scriptId = GameCanvas.codeBytes[Actor.npc.params[12] * 201]) < 0) {
                    scriptId += 256;
                }
                // Inputs for the opening line: player stats from gameData, traits from the NPC's
                // record, and regard and slot 14 from the NPC's 19-byte block at gameData[150 +
                // index * 19], plus four bits of flag group 2.
                final byte stat36 = GameCanvas.gameData[36];
                final byte stat42 = GameCanvas.gameData[42];
                final byte stat37 = GameCanvas.gameData[37];
                final int npcCode = Actor.npc.params[14];
                final int npcIndex = Actor.npc.params[12];
                final byte trait20 = GameCanvas.codeBytes[npcIndex * 201 + 20];
                final byte trait21 = GameCanvas.codeBytes[npcIndex * 201 + 21];
                final byte trait19 = GameCanvas.codeBytes[npcIndex * 201 + 19];
                final byte regard = GameCanvas.gameData[150 + Actor.npc.params[12] * 19];
                final byte npcStat14 = GameCanvas.gameData[150 + Actor.npc.params[12] * 19 + 14];
                final int flag2Bit0 = GameLogic.getFlag(npcCode, 2, 0);
                final int flag2Bit1 = GameLogic.getFlag(npcCode, 2, 1);
                final int flag2Bit2 = GameLogic.getFlag(npcCode, 2, 2);
                final int spokenBefore = GameLogic.getFlag(npcCode, 2, 3);
                final boolean isPartner = GameCanvas.gameData[87] == npcIndex;
                final boolean stat36VeryHigh = stat36 >= 70;
                final boolean regardNegative = regard < 0;
                final boolean regardHigh = regard >= 30;
                final boolean npcStat14Low = npcStat14 <= 20;
                final byte validDialogState = GameCanvas.codeBytes[npcIndex * 201 + 28];
                final byte validDialogPct = GameCanvas.codeBytes[npcIndex * 201 + 29];
                byte nextOption = -1;
                if (GameCanvas.gameData[validDialogState + 38] < validDialogPct) {
                    GameCanvas.dialogType = 3;
                    nextOption = validDialogState;
                }
                else {
                    GameCanvas.dialogType = 1;
                    if (stat36VeryHigh && trait20 == 0) {
                        nextOption = 8;
                        GameCanvas.dialogType = 2;
                    }
                    else if (stat37 >= 70) {
                        nextOption = 9;
                        GameCanvas.dialogType = 2;
                    }
                    else if (regardNegative) {
                        nextOption = 10;
                    }
                    else if (spokenBefore == 0) {
                        nextOption = 12;
                    }
                    else if (trait21 == 0 && stat42 > regard) {
                        nextOption = 11;
                    }
                    else if ((flag2Bit0 == 1 || flag2Bit1 == 1) && npcStat14Low && trait19 == 1) {
                        nextOption = 13;
                    }
                    else if ((flag2Bit0 == 1 || flag2Bit1 == 1) && npcStat14Low && trait19 == 2) {
                        nextOption = 14;
                    }
                    else if ((flag2Bit0 == 1 || flag2Bit1 == 1) && npcStat14Low && trait19 == 3) {
                        nextOption = 15;
                    }
                    else if (isPartner && npcStat14Low) {
                        nextOption = 16;
                    }
                    else if (isPartner) {
                        nextOption = 17;
                    }
                    else if (flag2Bit2 == 1 && npcStat14Low) {
                        nextOption = 20;
                    }
                    else if (flag2Bit2 == 1) {
                        nextOption = 21;
                    }
                    else if (regardHigh) {
                        nextOption = 22;
                    }
                    else if (trait19 == 1 && npcStat14Low) {
                        nextOption = 23;
                    }
                    else if (trait19 == 2 && npcStat14Low) {
                        nextOption = 24;
                    }
                    else if (trait19 == 3 && npcStat14Low) {
                        nextOption = 25;
                    }
                    else if (trait19 == 1) {
                        nextOption = 26;
                    }
                    else if (trait19 == 2) {
                        nextOption = 27;
                    }
                    else if (trait19 == 3) {
                        nextOption = 28;
                    }
                    if (nextOption == -1) {
                        nextOption = 12;
                    }
                }
                // The chosen line is split into pages and the NPC's name set first, then the
                // dialog screen opens.
                GameCanvas.gameState[6] = Actor.npc.params[22];
                GameCanvas.dialogDelay = 30;
                GameLogic.splitByBracket(GameCanvas.readUtf8String(GameCanvas.dialogData, nextOption));
                GameCanvas.dialogStrings[0] = GameCanvas.readUtf8String(GameCanvas.nameTexts, scriptId);
                GameLogic.setScreen(1);
                break;
            }
            case 8: {
                // Group entry: like talk but always aligns rows, then enters the NPC's level
                // group.
                vDir = 1;
                Actor.npc.vDir = 1;
                posY = Actor.npc.posY;
                faceHorizontal(Actor.npc.posX);
                Actor.npc.faceHorizontal(posX);
                setAnimation(1);
                Actor.npc.setAnimation(1);
                GameCanvas.enterGroup(Actor.npc.level);
                break;
            }
        }
        // Only walking keeps a step.
        if (state != 1) {
            Actor.stepX = 0;
            Actor.stepY = 0;
        }
        if (anim != -1) {
            setAnimation(anim);
        }
    }
    
    /**
     * Applies a state at once when the player is standing in mode 0 and clears any queue;
     * otherwise stores it for mode 3 or 4 to pick up.
     */
    final void queueState(final int state) {
        if (Actor.mode == 0) {
            setState(state);
            Actor.queuedMode = -1;
            return;
        }
        Actor.queuedMode = state;
    }
    
    /**
     * Draws layer 0 of slot spriteIndex + group at a pixel position, with params as the height
     * table for that call only.
     */
    final void drawPart(final Graphics g, final int variant, final int group, final int x, final int y) {
        final int atX = x;
        final int atY = y;
        GameCanvas.editMode = true;
        GameCanvas.heightTable = params;
        Actor.sprites[spriteIndex + group].draw(g, 0, atX, atY, 0, 0, 0);
        GameCanvas.editMode = false;
    }
    
    /**
     * Tests a point against a box 10 pixels either side of the player and 50 pixels above its
     * feet, edges included; false when no player exists.
     */
    static boolean collidesWithPlayer(final int X, final int Y) {
        if (Actor.player == null) {
            return false;
        }
        final int[] bounds = new int[4];
        bounds[0] = Actor.player.posX - 160;
        bounds[1] = Actor.player.posY - 800;
        bounds[2] = Actor.player.posX + 160;
        bounds[3] = Actor.player.posY;
        if (inBox(X, Y, bounds)) {
            return true;
        }
        return false;
    }
    
    /**
     * Checks whether (X, Y) can be walked on. Without checkBlocking it also picks the
     * nearest interactive target and updates the NPC reactions.
     */
    static boolean findTarget(final int X, final int Y, final boolean checkBlocking) {
        // lastId lets the end of the search tell whether the target changed.
        final int lastId = Actor.targetId;
        int record = Integer.MAX_VALUE;
        boolean blocked = false;
        // Target search: every entry of objects below gameState[3] is scanned, and the nearest
        // usable actor whose reach contains the player becomes the target.
        if (!checkBlocking) {
            Actor.previousTargetId = Actor.targetId;
            Actor.targetId = -1;
            for (int i = 0; i < GameCanvas.gameState[3]; ++i) {
                final Actor obj = GameCanvas.objects[i];
                if (obj != null) {
                    switch (obj.kind) {
                        case 1:
                        case 2:
                        case 4: {
                            // Props and objects are usable within radius pixels on each axis; NPCs
                            // with any positive radius within 25 pixels sideways and 15 up or
                            // down. Among those, the smallest distanceSquared wins.
                            if (obj.radius > 0) {
                                final int[] bounds = new int[4];
                                if (obj.radius == 0 || obj.kind != 4) {
                                    bounds[0] = obj.posX - (obj.radius << 4);
                                    bounds[1] = obj.posY - (obj.radius << 4);
                                    bounds[2] = obj.posX + (obj.radius << 4);
                                    bounds[3] = obj.posY + (obj.radius << 4);
                                }
                                else {
                                    bounds[0] = obj.posX - 400;
                                    bounds[1] = obj.posY - 240;
                                    bounds[2] = obj.posX + 400;
                                    bounds[3] = obj.posY + 240;
                                }
                                if (inBox(Actor.player.posX, Actor.player.posY, bounds) && GameLogic.distanceSquared(Actor.player.posX, Actor.player.posY, obj.posX, obj.posY) < record) {
                                    record = GameLogic.distanceSquared(Actor.player.posX, Actor.player.posY, obj.posX, obj.posY);
                                    Actor.targetId = obj.spriteId;
                                }
                                // Each unfrozen NPC blocks a square 8 pixels each side of its
                                // position; the test uses the proposed point (X, Y) and stops
                                // after the first NPC that blocks.
                                if (obj.kind == 4) {
                                    if (!blocked && !obj.frozen) {
                                        Actor.player.bounds[0] = obj.posX - 128;
                                        Actor.player.bounds[1] = obj.posY - 128;
                                        Actor.player.bounds[2] = obj.posX + 128;
                                        Actor.player.bounds[3] = obj.posY + 128;
                                        if (inBox(X, Y, Actor.player.bounds)) {
                                            blocked = true;
                                        }
                                    }
                                    // Pick the NPC's reaction script from distance and stats
                                    final int distance = GameLogic.distanceSquared(Actor.player.posX, Actor.player.posY, obj.posX, obj.posY);
                                    final byte trait19 = GameCanvas.codeBytes[obj.params[12] * 201 + 19];
                                    final byte reactThreshold = GameCanvas.codeBytes[obj.params[12] * 201 + 24];
                                    final byte resistValue = GameCanvas.codeBytes[obj.params[12] * 201 + 25];
                                    final byte npcStat14 = GameCanvas.gameData[150 + obj.params[12] * 19 + 14];
                                    final int playerAverage = GameCanvas.gameData[41] + GameCanvas.gameData[40] >> 1;
                                    final byte trait21 = GameCanvas.codeBytes[obj.params[12] * 201 + 21];
                                    final byte trait20 = GameCanvas.codeBytes[obj.params[12] * 201 + 20];
                                    final byte regard = GameCanvas.gameData[150 + obj.params[12] * 19];
                                    final byte npcGroup = GameCanvas.codeBytes[obj.params[12] * 201 + 1];
                                    final byte playerGroup = GameCanvas.gameData[0];
                                    // Each rule below overwrites params[24], so later rules take
                                    // priority; 2 means idle. params[31] gates each rule, and its
                                    // default of 10 passes all. First, within distance 51200,
                                    // trait19 and the NPC's slot 14 pick a reaction from 27 to 38.
                                    if (distance < 51200 && obj.params[31] > 7) {
                                        if (trait19 == 1) {
                                            // npcStat14 40..54 falls through to the default reaction
                                            // 2.
                                            if (npcStat14 >= 0 && npcStat14 <= 24) {
                                                obj.params[24] = 27;
                                            }
                                            else if (npcStat14 >= 25 && npcStat14 <= 39) {
                                                obj.params[24] = 28;
                                            }
                                            else if (npcStat14 >= 55 && npcStat14 <= 75) {
                                                obj.params[24] = 29;
                                            }
                                            else if (npcStat14 >= 76 && npcStat14 <= 100) {
                                                obj.params[24] = 30;
                                            }
                                            else {
                                                obj.params[24] = 2;
                                            }
                                        }
                                        else if (trait19 == 2) {
                                            if (npcStat14 >= 0 && npcStat14 <= 24) {
                                                obj.params[24] = 31;
                                            }
                                            else if (npcStat14 >= 25 && npcStat14 <= 39) {
                                                obj.params[24] = 32;
                                            }
                                            else if (npcStat14 >= 55 && npcStat14 <= 75) {
                                                obj.params[24] = 33;
                                            }
                                            else if (npcStat14 >= 76 && npcStat14 <= 100) {
                                                obj.params[24] = 34;
                                            }
                                            else {
                                                obj.params[24] = 2;
                                            }
                                        }
                                        else if (trait19 == 3) {
                                            if (npcStat14 >= 0 && npcStat14 <= 24) {
                                                obj.params[24] = 35;
                                            }
                                            else if (npcStat14 >= 25 && npcStat14 <= 39) {
                                                obj.params[24] = 36;
                                            }
                                            else if (npcStat14 >= 55 && npcStat14 <= 75) {
                                                obj.params[24] = 37;
                                            }
                                            else if (npcStat14 >= 76 && npcStat14 <= 100) {
                                                obj.params[24] = 38;
                                            }
                                            else {
                                                obj.params[24] = 2;
                                            }
                                        }
                                        else {
                                            obj.params[24] = 2;
                                        }
                                    }
                                    else {
                                        obj.params[24] = 2;
                                    }
                                    // Closer in, gameData[45] at 30-69 gives 70 and at 70-100
                                    // gives 71.
                                    if (distance < 7200 && obj.params[31] > 6) {
                                        if (GameCanvas.gameData[45] >= 30 && GameCanvas.gameData[45] <= 69) {
                                            obj.params[24] = 70;
                                        }
                                        else if (GameCanvas.gameData[45] >= 70 && GameCanvas.gameData[45] <= 100) {
                                            obj.params[24] = 71;
                                        }
                                    }
                                    // Within 7200, when the average of gameData[40] and [41] beats
                                    // the record's threshold and the groups differ, 66 to 69 are
                                    // chosen. Example gameData[40] = 60 and [41] = 81: (141) >> 1
                                    // = 70.
                                    if (distance < 7200 && obj.params[31] > 4 && playerAverage > reactThreshold && npcGroup != playerGroup) {
                                        if (trait19 == 3 && npcStat14 <= 30) {
                                            obj.params[24] = 66;
                                        }
                                        else if (trait19 == 3 && npcStat14 >= 60 && npcStat14 <= 100) {
                                            obj.params[24] = 67;
                                        }
                                        else if (trait19 == 2 && npcStat14 <= 30) {
                                            obj.params[24] = 68;
                                        }
                                        else {
                                            obj.params[24] = 69;
                                        }
                                    }
                                    // Within 3200 with gameData[45] at 30-100, trait19 picks 62 to
                                    // 66.
                                    if (distance < 3200 && obj.params[31] > 4 && GameCanvas.gameData[45] >= 30 && GameCanvas.gameData[45] <= 100) {
                                        if (trait19 == 3) {
                                            obj.params[24] = 62;
                                        }
                                        else if (trait19 == 2 && npcStat14 >= 40 && npcStat14 <= 100) {
                                            obj.params[24] = 63;
                                        }
                                        else if (trait19 == 1) {
                                            obj.params[24] = 64;
                                        }
                                        else if ((trait19 == 2 && npcStat14 <= 39) || trait21 == 1) {
                                            obj.params[24] = 65;
                                        }
                                        else {
                                            obj.params[24] = 66;
                                        }
                                    }
                                    // 57 when gameData[46] beats the resist value, or when
                                    // gameData[40] is 70 or more with zero regard.
                                    if (distance < 7200 && obj.params[31] > 3) {
                                        if (GameCanvas.gameData[46] > resistValue) {
                                            obj.params[24] = 57;
                                        }
                                        else if (GameCanvas.gameData[40] >= 70 && regard == 0) {
                                            obj.params[24] = 57;
                                        }
                                    }
                                    // 51 to 56 from gameData[42] or [36] against the traits.
                                    if (distance < 7200 && obj.params[31] > 2) {
                                        if (GameCanvas.gameData[42] >= 80 && trait19 != 3) {
                                            obj.params[24] = 51;
                                        }
                                        else if (GameCanvas.gameData[42] >= 80 && trait19 == 3) {
                                            obj.params[24] = 52;
                                        }
                                        else if (GameCanvas.gameData[36] >= 70 && trait20 == 0) {
                                            obj.params[24] = 53;
                                        }
                                        else if (GameCanvas.gameData[42] >= 30 && GameCanvas.gameData[42] <= 79 && trait19 == 3) {
                                            obj.params[24] = 54;
                                        }
                                        else if (GameCanvas.gameData[42] >= 30 && GameCanvas.gameData[42] <= 79 && trait19 == 1) {
                                            obj.params[24] = 55;
                                        }
                                        else if (GameCanvas.gameData[42] >= 30 && GameCanvas.gameData[42] <= 79 && trait19 == 2) {
                                            obj.params[24] = 56;
                                        }
                                    }
                                    // Negative regard within 7200 overrides all the rules above
                                    // with 46.
                                    if (distance < 7200 && obj.params[31] > 1 && regard < 0) {
                                        obj.params[24] = 46;
                                    }
                                    // The NPC being aimed at, or any NPC during an interaction, uses
                                    // reaction 1 instead of the idle 2. This keeps it out of the
                                    // idle script below.
                                    if (Actor.targetId == obj.spriteId) {
                                        if (obj.params[24] == 2 || Actor.interacting) {
                                            obj.params[24] = 1;
                                        }
                                    }
                                    // A linked NPC that started its reaction makes this one react
                                    // too.
                                    if (obj.params[33] == 1 && obj.params[24] == 2) {
                                        obj.params[24] = 1;
                                    }
                                    // A non-idle pick starts the reaction script (state 8, step 0,
                                    // phase 2) unless one runs, has just ended (phase 4) or is
                                    // held (phase 3), and tells the linked NPC to follow. An idle
                                    // pick starts the idle script (state 7, phase 1) unless it
                                    // already runs, and releases the linked NPC.
                                    if (obj.params[24] != 2) {
                                        if (obj.params[15] != 8 && obj.params[28] != 3 && obj.params[28] != 4 && obj.params[28] != 2) {
                                            obj.params[25] = 0;
                                            obj.params[15] = 8;
                                            obj.params[28] = 2;
                                            if (obj.params[32] != 127 && obj.params[33] == 0) {
                                                GameCanvas.findActorByCode(obj.params[32]).params[33] = 1;
                                            }
                                        }
                                    }
                                    else if (obj.params[15] != 7 && obj.params[28] != 3 && obj.params[28] != 1 && obj.params[28] != 2 && obj.params[24] != 1) {
                                        obj.params[15] = 7;
                                        obj.params[28] = 1;
                                        if (obj.params[32] != 127) {
                                            GameCanvas.findActorByCode(obj.params[32]).params[33] = 0;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 5:
                        case 8: {
                            // Active use-key areas (params[0] == 2) become the target when the
                            // proposed point is inside; a kind 5 one with params[13] set also
                            // records its index in triggerIndex.
                            if (obj.params[0] == 2 && (obj.flags & 0x1000) != 0x0) {
                                if (obj.kind != 5) {
                                    if (obj.kind == 8 && inBox(X, Y, obj.bounds)) {
                                        Actor.targetId = obj.spriteId;
                                    }
                                    break;
                                }
                                // The bounding box is tested first, so most areas are rejected
                                // before the remaining corners are filled.
                                final int[] rect = new int[8];
                                if (obj.params[1] == 64) {
                                    rect[0] = obj.posX;
                                    rect[4] = obj.posX + (obj.params[3] * 44 / 2 << 4) + (obj.params[2] * 44 / 2 << 4);
                                    rect[3] = obj.posY - (obj.params[3] * 44 / 4 << 4);
                                    rect[7] = obj.posY + (obj.params[2] * 44 / 4 << 4);
                                    if (X < rect[0] || X > rect[4] || Y < rect[3] || Y > rect[7]) {
                                        break;
                                    }
                                    rect[1] = obj.posY;
                                    rect[2] = obj.posX + (obj.params[3] * 44 / 2 << 4);
                                    rect[5] = obj.posY - (obj.params[3] * 44 / 4 << 4) + (obj.params[2] * 44 / 4 << 4);
                                    rect[6] = obj.posX + (obj.params[2] * 44 / 2 << 4);
                                }
                                else {
                                    rect[0] = obj.posX;
                                    rect[4] = obj.posX + ((obj.params[1] % 8 + 1) * 44 / 2 << 4) + ((obj.params[1] / 8 + 1) * 44 / 2 << 4);
                                    rect[3] = obj.posY - ((obj.params[1] % 8 + 1) * 44 / 4 << 4);
                                    rect[7] = obj.posY + ((obj.params[1] / 8 + 1) * 44 / 4 << 4);
                                    if (X < rect[0] || X > rect[4] || Y < rect[3] || Y > rect[7]) {
                                        break;
                                    }
                                    rect[1] = obj.posY;
                                    rect[2] = obj.posX + ((obj.params[1] % 8 + 1) * 44 / 2 << 4);
                                    rect[5] = obj.posY - ((obj.params[1] % 8 + 1) * 44 / 4 << 4) + ((obj.params[1] / 8 + 1) * 44 / 4 << 4);
                                    rect[6] = obj.posX + ((obj.params[1] / 8 + 1) * 44 / 2 << 4);
                                }
                                if (insidePolygon(X, Y, rect)) {
                                    Actor.targetId = obj.spriteId;
                                    if (obj.params[13] != 0) {
                                        Actor.triggerIndex = i;
                                    }
                                }
                                break;
                            }
                            break;
                        }
                    }
                }
            }
            // Targeting an NPC stops the player and sets interaction flag bit 1. Targeting a prop
            // or trigger stops the player only while no flag is set yet. Either way the move is
            // reported as allowed.
            // An activity (mode 2) keeps its one-shot animation to its end.
            if (GameCanvas.interactFlags < 2 && Actor.targetId >= 0 && GameCanvas.gameState[0] == 0 && Actor.mode != 2) {
                Actor target = null;
                final int index;
                if ((index = GameCanvas.findEntityById(Actor.targetId)) > -1) {
                    target = GameCanvas.objects[index];
                }
                Actor.player.looping = true;
                Actor.player.setAnimation(0 + Actor.player.vDir);
                if (target.kind == 4) {
                    Actor.stepX = 0;
                    Actor.stepY = 0;
                    GameCanvas.interactFlags |= 0x2;
                    return true;
                }
                if ((target.kind == 2 || target.kind == 1 || target.kind == 5) && GameCanvas.interactFlags == 0) {
                    Actor.stepX = 0;
                    Actor.stepY = 0;
                    GameLogic.setUnlockBit(0);
                    return true;
                }
                return true;
            }
            else if (lastId != Actor.targetId && Actor.targetId > 0) {
                final Actor target;
                if ((target = GameCanvas.objects[GameCanvas.findEntityById(Actor.targetId)]).kind == 4) {
                    GameCanvas.gameState[30] = GameCanvas.gameData[150 + target.params[12] * 19];
                }
            }
        }
        // A point blocked by an NPC during the search is rejected here.
        if (blocked) {
            return false;
        }
        // Blocking pass: unfrozen NPC squares, active kind 8 walls (params[0] == 0) and the floor
        // regions all reject the point; this pass leaves targets and reactions unchanged.
        if (checkBlocking) {
            for (int j = 0; j < GameCanvas.gameState[3]; ++j) {
                final Actor obj = GameCanvas.objects[j];
                if (obj != null) {
                    if (obj.kind == 4 && !obj.frozen) {
                        Actor.player.bounds[0] = obj.posX - 128;
                        Actor.player.bounds[1] = obj.posY - 128;
                        Actor.player.bounds[2] = obj.posX + 128;
                        Actor.player.bounds[3] = obj.posY + 128;
                        if (inBox(X, Y, Actor.player.bounds)) {
                            return false;
                        }
                    }
                    else if (obj.kind == 8 && obj.params[0] == 0 && (obj.flags & 0x1000) != 0x0 && checkBlocking && inBox(X, Y, obj.bounds)) {
                        return false;
                    }
                }
            }
            if (inAnyRegion(X, Y)) {
                return false;
            }
        }
        // Finally the point must lie inside the map, from 0 up to the extents converted to map
        // units, lower edges included.
        if (X < 0) {
            return false;
        }
        if (Y < 0) {
            return false;
        }
        if (X >= GameCanvas.mapExtentX << 4) {
            return false;
        }
        if (Y >= GameCanvas.mapExtentY << 4) {
            return false;
        }
        return true;
    }
    
    /**
     * Runs the command in params[20] with argument params[21], then clears it; unknown commands
     * return early and leave it set. Commands 4 and 5 dispatch records whose big-endian start and
     * count sit in 6-byte entries of mapRegion or sfxBytes; command 6 returns to the state in
     * params[16] and advances that script's step counter.
     */
    private void runScript() {
        switch (params[20]) {
            case 1: {
                GameCanvas.enterGroup(params[21]);
                break;
            }
            case 2: {
                GameCanvas.setGroupFlag(params[21], false);
                break;
            }
            case 3: {
                GameCanvas.setGroupFlag(params[21], true);
                break;
            }
            case 4: {
                GameLogic.dispatchRecords(((GameCanvas.mapRegion[params[21] * 6] & 0xFF) << 8) | (GameCanvas.mapRegion[params[21] * 6 + 1] & 0xFF), ((GameCanvas.mapRegion[params[21] * 6 + 2] & 0xFF) << 8) | (GameCanvas.mapRegion[params[21] * 6 + 2 + 1] & 0xFF), GameCanvas.mapRegion, GameCanvas.mapIndex);
                break;
            }
            case 5: {
                GameLogic.dispatchRecords(((GameCanvas.sfxBytes[params[21] * 6] & 0xFF) << 8) | (GameCanvas.sfxBytes[params[21] * 6 + 1] & 0xFF), ((GameCanvas.sfxBytes[params[21] * 6 + 2] & 0xFF) << 8) | (GameCanvas.sfxBytes[params[21] * 6 + 2 + 1] & 0xFF), GameCanvas.sfxBytes, GameCanvas.soundIndex);
                break;
            }
            case 6: {
                params[15] = params[16];
                if (params[16] == 8) {
                    ++params[25];
                    break;
                }
                if (params[16] == 7) {
                    ++params[27];
                    break;
                }
                break;
            }
            default: {
                return;
            }
        }
        params[20] = 0;
    }
    
    /**
     * Each region's bounding box is tested first with open bounds, so a point on a box edge is
     * never inside.
     */
    static boolean inAnyRegion(final int X, final int Y) {
        for (int i = 0; i < Actor.regionCount; ++i) {
            final int[] region = Actor.regions[i];
            if (X > region[0] && X < region[4] && Y > region[3] && Y < region[7] && insidePolygon(X, Y, region)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * When the player stands in a blocking region it goes back to the tick's start and tries a
     * sidestep of 4 pixels across and 2 up or down, chosen from stepX and stepY. A diagonal tries
     * one spot, a straight step two; if none is walkable the player stays at the start.
     */
    public static void pushPlayerOut() {
        if (inAnyRegion(Actor.player.posX, Actor.player.posY)) {
            Actor.player.posX = Actor.player.prevX;
            Actor.player.posY = Actor.player.prevY;
            // A diagonal keeps the vertical direction and reverses the horizontal one: a step of
            // (64, 32) tries (-64, +32) from the start.
            if (Actor.stepX != 0 && Actor.stepY != 0) {
                if (Actor.stepX > 0 && Actor.stepY > 0) {
                    Actor.player.posX -= 64;
                    Actor.player.posY += 32;
                }
                else if (Actor.stepX < 0 && Actor.stepY > 0) {
                    Actor.player.posX += 64;
                    Actor.player.posY += 32;
                }
                else if (Actor.stepX > 0 && Actor.stepY < 0) {
                    Actor.player.posX -= 64;
                    Actor.player.posY -= 32;
                }
                else if (Actor.stepX < 0 && Actor.stepY < 0) {
                    Actor.player.posX += 64;
                    Actor.player.posY -= 32;
                }
                if (findTarget(Actor.player.posX, Actor.player.posY, true)) {
                    return;
                }
            }
            else if (Actor.stepY > 0) {
                Actor.player.posY = Actor.player.prevY + 32;
                Actor.player.posX = Actor.player.prevX + 64;
                if (findTarget(Actor.player.posX, Actor.player.posY, true)) {
                    return;
                }
                Actor.player.posX = Actor.player.prevX - 64;
                if (findTarget(Actor.player.posX, Actor.player.posY, true)) {
                    return;
                }
            }
            else if (Actor.stepY < 0) {
                Actor.player.posY = Actor.player.prevY - 32;
                Actor.player.posX = Actor.player.prevX + 64;
                if (findTarget(Actor.player.posX, Actor.player.posY, true)) {
                    return;
                }
                Actor.player.posX = Actor.player.prevX - 64;
                if (findTarget(Actor.player.posX, Actor.player.posY, true)) {
                    return;
                }
            }
            else if (Actor.stepX > 0) {
                Actor.player.posX = Actor.player.prevX + 64;
                Actor.player.posY = Actor.player.prevY + 32;
                if (findTarget(Actor.player.posX, Actor.player.posY, true)) {
                    return;
                }
                Actor.player.posY = Actor.player.prevY - 32;
                if (findTarget(Actor.player.posX, Actor.player.posY, true)) {
                    return;
                }
            }
            else {
                Actor.player.posX = Actor.player.prevX - 64;
                Actor.player.posY = Actor.player.prevY + 32;
                if (findTarget(Actor.player.posX, Actor.player.posY, true)) {
                    return;
                }
                Actor.player.posY = Actor.player.prevY - 32;
                if (findTarget(Actor.player.posX, Actor.player.posY, true)) {
                    return;
                }
            }
            Actor.player.posX = Actor.player.prevX;
            Actor.player.posY = Actor.player.prevY;
        }
    }
    
    /**
     * Runs a trigger's action at most once while the player stays inside, latched by 0x4000. With
     * 0x2000 set, the trigger also drops its active bit, so it stays silent until message 11.
     */
    private void runAction() {
        if ((flags & 0x4000) != 0x0) {
            return;
        }
        flags |= 16384;
        if ((flags & 0x2000) != 0x0) {
            flags &= 0xFFFFEFFF;
        }
        switch (params[0]) {
            // A wall clears the latch so it acts every tick and sends the player back to the
            // tick's start; for kind 8 a slide like the player's own is tried against the wall's
            // rectangle and undone if it lands somewhere unwalkable.
            case 0: {
                flags &= 0xFFFFBFFF;
                Actor.player.posX = Actor.player.prevX;
                Actor.player.posY = Actor.player.prevY;
                if (kind != 8) {
                    break;
                }
                if (Actor.stepX != 0 && Actor.stepY != 0) {
                    if (findTarget(Actor.player.posX + Actor.stepX, Actor.player.posY, true)) {
                        Actor.player.posX += Actor.stepX;
                    }
                    else if (findTarget(Actor.player.posX, Actor.player.posY + Actor.stepY, true)) {
                        Actor.player.posY += Actor.stepY;
                    }
                }
                else if (Actor.stepY != 0) {
                    if (Math.abs(bounds[0] - Actor.player.posX) < Math.abs(bounds[2] - Actor.player.posX)) {
                        Actor.player.posX -= 64;
                    }
                    else {
                        Actor.player.posX += 64;
                    }
                }
                else if (Actor.stepX != 0) {
                    if (Math.abs(bounds[1] - Actor.player.posY) < Math.abs(bounds[3] - Actor.player.posY)) {
                        Actor.player.posY -= 32;
                    }
                    else {
                        Actor.player.posY += 32;
                    }
                }
                if (findTarget(Actor.player.posX, Actor.player.posY, true)) {
                    break;
                }
                Actor.player.posX = Actor.player.prevX;
                Actor.player.posY = Actor.player.prevY;
                return;
            }
            case 1:
            case 2: {
                // params[0] == 2 waits for the use key handled in update, so here it only clears
                // the latch and counts idleTicks; params[0] == 1 fires on entry.
                boolean fires = true;
                if (params[0] == 2) {
                    fires = false;
                    flags &= 0xFFFFBFFF;
                    ++Actor.idleTicks;
                }
                if (!fires) {
                    break;
                }
                if (kind == 8) {
                    if (params[4] <= 0) {
                        CameraController.dispatch(params[5], params[6], params[7], params[8], -1);
                        break;
                    }
                    CameraController.notifyEntity(params[4], params[5], params[6], params[7]);
                    break;
                }
                else {
                    if (params[5] > 0) {
                        CameraController.notifyEntity(params[5], params[6], params[7], params[8]);
                        break;
                    }
                    CameraController.dispatch(params[6], params[7], params[8], params[9], -1);
                    break;
                }
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Returns the sprite's box, or all zeros without a sprite. An animated actor (frameTick 0 or
     * more) uses Sprite.boundsAt, else an animation id uses frameBoundsAt, else a fixed frame uses
     * frameBounds; kind 1 props start with frameTick and animId at -1, so they take the last path.
     * Positions go in shifted left 4 bits and each result is shifted back.
     */
    final int[] getBounds() {
        final int[] box = new int[4];
        if (spriteIndex == -1) {
            return box;
        }
        if (frameTick >= 0) {
            Sprite.boundsAt(box, posX << 4, posY << 4);
        }
        else if (animId >= 0) {
            Actor.sprites[spriteIndex].frameBoundsAt(box, animId, posX << 4, posY << 4);
        }
        else if (frame >= 0) {
            Actor.sprites[spriteIndex].frameBounds(box, frame, posX << 4, posY << 4, flags, 0, 0);
        }
        box[0] >>= 4;
        box[1] >>= 4;
        box[2] >>= 4;
        box[3] >>= 4;
        return box;
    }
    
    // True when the point lies on the inner side of every edge of the polygon
    private static boolean insidePolygon(final int x, final int y, final int[] rect) {
        // Edges run from each corner to the next, wrapping to the first, and dy * rw - rh * dx
        // must be zero or more for each, so corners go left, top, right, bottom like the regions;
        // points on an edge count as inside. Example: corners (0,0), (66,-33), (110,-11), (44,22)
        // and point (55,0): the first edge gives 0 * 66 - (-33 * 55) = 1815.
        for (int i = 0; i < rect.length; i += 2) {
            final int rx = rect[i];
            final int ry = rect[i + 1];
            final int rw = rect[(i + 2) % rect.length] - rx;
            final int rh = rect[(i + 3) % rect.length] - ry;
            final int dx = x - rx;
            final int dy = y - ry;
            final int lhs = dy * rw;
            final int rhs = rh * dx;
            if (lhs - rhs < 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Values above 32768 are shifted down by 65536, so 65535 becomes -1 and 65500 becomes -36;
     * 32768 itself stays positive.
     */
    private static int toSigned16(final int raw) {
        int v = raw;
        if (v > 32768) {
            v -= 65536;
        }
        return v;
    }
    
    /**
     * Turns toward smaller x (hDir 1) or larger x (0); an equal x keeps the current facing.
     */
    final void faceHorizontal(final int targetX) {
        if (targetX < posX) {
            hDir = 1;
            return;
        }
        if (targetX > posX) {
            hDir = 0;
        }
    }
    
    /**
     * Compares with a point 45 pixels above the actor's feet: lower targets face down (vDir 1),
     * higher ones up, an equal one keeps the facing. NPCs also switch to the matching stand
     * animation.
     */
    final void faceVertical(final int targetY) {
        if (targetY > posY - 720) {
            vDir = 1;
        }
        else if (targetY < posY - 720) {
            vDir = 0;
        }
        if (kind == 4) {
            setAnimation(0 + vDir);
        }
    }
    
    /**
     * Moves by the pixel difference clamped to 6 per axis, keeping whole pixels only: posX 1000
     * toward 1600 gives a difference of 37, clamped to 6, so posX becomes (62 + 6) << 4 = 1088.
     * Facing follows the move and walk animation 2 + vDir plays.
     */
    private void stepToward(final int targetX, final int targetY) {
        int dx = targetX - posX >> 4;
        int dy = targetY - posY >> 4;
        if (Math.abs(dx) > 6) {
            dx = dx / Math.abs(dx) * 6;
        }
        if (Math.abs(dy) > 6) {
            dy = dy / Math.abs(dy) * 6;
        }
        if (dx > 0) {
            hDir = 0;
        }
        else if (dx < 0) {
            hDir = 1;
        }
        if (dy > 0) {
            vDir = 1;
        }
        else if (dy < 0) {
            vDir = 0;
        }
        posX = (posX >> 4) + dx << 4;
        posY = (posY >> 4) + dy << 4;
        setAnimation(2 + vDir);
    }
    
    /**
     * Accepts the point when testX and testY are below rightBound and bottomBound and rx and ry
     * are not negative.
     */
    static boolean inRectangle(final int testX, final int testY, final int rx, final int ry, final int rw, final int rh, final int rightBound, final int bottomBound) {
        if (testX >= rightBound) {
            return false;
        }
        if (rx < 0) {
            return false;
        }
        if (testY >= bottomBound) {
            return false;
        }
        if (ry < 0) {
            return false;
        }
        return true;
    }
    
    /**
     * box holds left, top, right, bottom; points on its edges count as inside.
     */
    static boolean inBox(final int x, final int y, final int[] box) {
        if (x < box[0]) {
            return false;
        }
        if (x > box[2]) {
            return false;
        }
        if (y < box[1]) {
            return false;
        }
        if (y > box[3]) {
            return false;
        }
        return true;
    }
    
    /**
     * True when the actor lies within 64 map units (4 pixels) of the point on both axes.
     */
    private boolean withinRange(final int X, final int Y, final int range) {
        if (Math.abs(posX - X) > 64) {
            return false;
        }
        if (Math.abs(posY - Y) > 64) {
            return false;
        }
        return true;
    }
    
    /**
     * Trigger kinds handle 10 (clear the latch and run the action now), 11 (activate and clear the
     * latch) and 12 (deactivate) and stop there; every other message, for any kind, goes to the
     * common switch below.
     */
    final void onMessage(final int message, final int first, final int second) {
        switch (kind) {
            case 5:
            case 8: {
                switch (message) {
                    case 10: {
                        this.flags &= 0xFFFFBFFF;
                        this.runAction();
                        return;
                    }
                    case 11: {
                        this.flags |= 4096;
                        this.flags &= 0xFFFFBFFF;
                        return;
                    }
                    case 12: {
                        this.flags &= 0xFFFFEFFF;
                        return;
                    }
                }
                break;
            }
        }
        switch (message) {
            case 20: {
                frozen = false;
                return;
            }
            case 21: {
                frozen = true;
                return;
            }
            case 22: {
                suspended = true;
                return;
            }
            case 23: {
                suspended = false;
                return;
            }
            case 24: {
                kind = 0;
                return;
            }
            case 25: {
                attr = (byte)first;
                return;
            }
            case 131: {
                // Sets facing directly: first becomes hDir and second vDir.
                hDir = first;
                vDir = second;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public static void scanNext() {
        if (Actor.scanDone) {
            return;
        }
        if (((Sprite)null).slot != Actor.requestedSlot) {
            if (switchSlot((Sprite)null, Actor.requestedSlot)) {
                GameCanvas.needsRepaint = true;
            }
            return;
        }
        boolean completed = false;
        // Walks slots 0-29 round-robin from scanCursor and moves the first built, enabled sprite
        // into requestedSlot; its loaded flag is false while that sprite reports loading. One
        // sprite moves per call, and the pass ends when the cursor returns to scanEnd.
        while (!completed && (Actor.scanCursor != Actor.scanEnd || !Actor.scanStarted)) {
            if (Actor.sprites[Actor.scanCursor] != null && Actor.enabled[Actor.scanCursor]) {
                switchSlot(Actor.sprites[Actor.scanCursor], Actor.requestedSlot);
                Actor.loaded[Actor.scanCursor] = !Actor.sprites[Actor.scanCursor].loading;
                completed = true;
            }
            ++Actor.scanCursor;
            Actor.scanStarted = true;
            if (Actor.scanCursor == 30) {
                Actor.scanCursor = 0;
            }
        }
        if (Actor.scanCursor == Actor.scanEnd) {
            Actor.scanDone = true;
        }
    }
    
    /**
     * Loads the sprite into the slot only when it sits elsewhere; returns whether a load was
     * started.
     */
    private static boolean switchSlot(final Sprite sprite, final int slot) {
        if (slot != sprite.slot) {
            sprite.loadSlot(slot);
            return true;
        }
        return false;
    }

    final void setPosX(final int x) {
        posX = x;
    }

    final void setPosY(final int y) {
        posY = y;
    }

    final void setFrame(final int f) {
        frame = f;
    }

    /**
     * Copies the ten appearance bytes that start at offset.
     */
    final void loadAppearance(final byte[] src, final int offset) {
        // The array is allocated on first use and reused afterwards; bytes are sign-extended, so
        // 0xFF reads as -1.
        if (appearance == null) {
            appearance = new int[10];
        }
        for (int i = 0; i < 10; ++i) {
            appearance[i] = src[offset + i];
        }
    }

    /**
     * Moves the next actor sprite into the requested slot; setup is done once the pass is over.
     */
    static void updateAll() {
        scanNext();
        // setupDone mirrors scanDone after each call, so it turns true on the call that finishes
        // the pass.
        Actor.setupDone = Actor.scanDone;
    }


    /** The body size of the preview actor, held in its radius. */
    final void setSize(final int size) {
        radius = size;
    }
}
