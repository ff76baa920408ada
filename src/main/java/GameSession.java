/*
 * Runs one level of a two-player isometric game. loadLevelData parses a level resource into static
 * parallel arrays that sceneRanges splits per scene, startLevel resets the session, and enterScene
 * builds the wall tile map and collision rectangles for a scene. Each update clamps the frame time
 * and moves players, actors and sliding blocks unless a message or menu waits; it then checks
 * trigger nodes, runs their scripts command by command and advances whichever command waits on a
 * timer, a mover or a key. paint draws the walls from a wrapping back buffer, then depth-sorted
 * figures, the HUD and any menu built on the shared Menu. Collision, projection and sizing helpers
 * return results through shared fields such as outX, outY, outZ, hitIndex and hitX to hitZ, so a
 * caller must read each result before the next helper call overwrites it. The constructor must run
 * before loadLevelData, and loadLevelData before startLevel.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The instance holds no fields of its own and every piece of state is static, so only one session
 * can be live at a time and the constructor's per-kind tables are shared. The object is the screen
 * that receives keyPressed, keyReleased, update and paint, and the one posted with the pause
 * event.
 */
public final class GameSession extends BaseScreen {
    /**
     * When true, update returns at once. pause sets it, and resume and startLevel clear it.
     * Painting is not affected.
     */
    private static boolean suspended;
    /**
     * Level being played, -1 before the first startLevel. It indexes GameMain.levelScores and
     * levelTargets. Level 7 takes a separate path that loads no level data.
     */
    public static int levelIndex = -1;
    /**
     * Milliseconds accumulated by update since startLevel, after update's clamp. Blinking, hiding
     * and decoration animations divide it by 200, 300 or 2.
     */
    public static int frameCounter;
    public static final short[] levelAssetIds = new short[]{
            1, 2, 3, 4, 6, 5, 7, 8, 9, 10, 16, 14, 15, -4, 13, -5, -6, -7, 19, 12, -2, -3
    };
    /**
     * Camera position in projected screen pixels. Slots 0 and 1 hold the current centre and slots
     * 2 and 3 the previous one. Every figure is drawn at its projected position minus slots 0 and
     * 1, plus 65, 55, the centre of the 130 by 110 play area.
     */
    public static int[] viewOffset = new int[]{0, 0, 0, 0};
    /**
     * Same two-deep history as viewOffset, but in world units, so camera glides can step in world
     * space and then project.
     */
    public static int[] lastViewOffset = new int[]{0, 0, 0, 0};
    // number of shorts each script command occupies, the command itself included
    private static final byte[] commandSizes = new byte[]{
            7, 2, 3, 10, 2, 6, 1, 1, 2, 2, 4, 1, 1, 5, 3, 3, 1, 3, 5, 5, 4, 1, 1, 1, 3, 4, 3, 1, 1, 1, 1
    };
    /**
     * Only nodes with this bit can be triggered. Scripts set or clear it with commands 4, 8 and 9.
     */
    private static int activeBit = 1;
    /**
     * When set, the node loses activeBit once its script finishes or jumps away, so it runs only
     * once.
     */
    private static int completeBit = 2;
    /**
     * An area node with this bit fires when player 0 alone is inside. Without it, player 0 also
     * needs player 1 inside.
     */
    private static int needBitA = 4;
    /**
     * Same rule as needBitA, for player 1.
     */
    private static int needBitB = 8;
    /**
     * An area node with this bit fires once per entry. lockedTargets records it per player until
     * that player leaves the area.
     */
    private static int multiBit = 16;
    /**
     * Text resource for each card type, indexed by the low five bits of a card byte. There are 20
     * entries, so the types run from 0 to 19.
     */
    public static int[] cardTextIds = new int[]{
            39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 58, 57
    };
    private static byte typeMask = 31;
    private static byte answerMask = 32;
    private static byte doneMask = 64;
    /**
     * Same value as answerMask, but it is applied to the setup word of command 3, not to a card
     * byte.
     */
    private static byte strictBit = 32;
    /**
     * Values stored in roundResult once a card round is won or lost.
     */
    private static byte statusDone = 1;
    private static byte statusFailed = 2;
    /**
     * One row per actor kind, 0 to 6. Columns 0 to 7 are attack animations, two variants per
     * direction in direction order 0, 1, 2, 3, picked by the low bits of actorFlags. Columns 8 to
     * 11 are walk animations for directions 0 to 3. The frame count of column 0 also sets how long
     * every attack of that kind lasts.
     */
    private static short[][] actorAnims = new short[][]{
            {62, 62, 61, 61, 63, 63, 64, 64, 65, 60, 66, 75},
            {62, 62, 61, 61, 63, 63, 64, 64, 65, 60, 66, 75},
            {46, 46, 45, 45, 47, 47, 48, 48, 49, 44, 50, 51},
            {2, 2, 1, 1, 3, 3, 4, 4, 5, 0, 6, 7},
            {10, 10, 9, 9, 11, 11, 12, 12, 13, 8, 14, 15},
            {18, 18, 17, 17, 19, 19, 20, 20, 21, 16, 22, 23},
            {54, 54, 53, 53, 55, 55, 56, 56, 57, 52, 58, 59}
    };
    /**
     * Per kind, the single sprite shown while knocked back, indexed by actorStates 0 to 3, which
     * is the direction of travel.
     */
    private static short[][] knockbackSprites = new short[][]{
            {520, 519, 521, 526},
            {520, 519, 521, 526},
            {261, 260, 262, 267},
            {10, 9, 11, 12},
            {425, 424, 426, 431},
            {425, 424, 426, 431},
            {497, 496, 498, 503}
    };
    /**
     * Per kind, the sprite shown while stunned (state 6), indexed by actorDirs.
     */
    private static short[][] stunnedSprites = new short[][]{
            {561, 560, 562, 563},
            {585, 584, 586, 587},
            {285, 284, 286, 287},
            {20, 14, 26, 32},
            {447, 446, 448, 449},
            {475, 474, 476, 477},
            {511, 510, 512, 513}
    };
    /**
     * Push accumulated over several collision checks. An axis holding -666 has no push, the other
     * axis holds the signed overlap, and hitZ holds one extra unit of separation. Callers copy it
     * to and from outX, outY and outZ.
     */
    private static int hitX = 0;
    private static int hitY = 0;
    private static int hitZ = 0;
    /**
     * One byte per scene, handed to GameMain.setSeed when that scene is entered.
     */
    private static byte[] levelBytes;
    /**
     * Music number per scene. A value of -1 keeps the current music.
     */
    private static byte[] sceneMusic;
    /**
     * Cells of the current scene's wall map, mapWidth by mapHeight, row-major. -1 is empty, values
     * up to tileBase are single tile ids, and values above tileBase refer to a two-tile pair in
     * links.
     */
    private static short[] tileMap;
    private static short[] sceneLinks;
    /**
     * Map size in tiles: one more than the largest segment coordinate of the scene.
     */
    private static short mapWidth;
    private static short mapHeight;
    private static short segmentCount;
    private static short sceneCount;
    private static short entityCount;
    private static short spawnCount;
    private static short[] spawnRecords;
    /**
     * Actors listed in the level data plus one. The extra last slot is reserved for the partner
     * actor that moves in place of a player.
     */
    private static short actorCount;
    /**
     * Scene being simulated and drawn. It differs from playerScene after script command 20 shows
     * another scene. Players, spawners, area triggers and floating texts are only updated while
     * the two match.
     */
    public static short currentScene;
    /**
     * Scene the players are in. It is set only when enterScene is called with reset.
     */
    private static short playerScene;
    /**
     * sceneCount + 1 rows of five start indices: column 0 entities, 1 actors, 2 wall segments, 3
     * spawn records, 4 trigger nodes. Scene s owns the indices from row s up to, but not
     * including, row s + 1.
     */
    private static short[][] sceneRanges;
    /**
     * Four shorts per wall segment: start x, start y, end x, end y in world units. World units are
     * tile coordinates shifted left by 9, so 512 units make a tile.
     */
    private static short[] segments;
    /**
     * Tile id of each segment's wall, used by markWall and markCorner to fill tileMap.
     */
    private static short[] segmentFlags;
    /**
     * Up to 50 pairs of tile ids for cells that draw two layers. Pair p occupies slots 2p and 2p +
     * 1, and a cell refers to it with the value tileBase + p + 1.
     */
    private static short[] links = new short[100];
    private static short tilePairCount;
    /**
     * Unshifted copy of the current scene's segments. enterScene restores it when leaving, so the
     * thickening done on entry never accumulates.
     */
    private static short[] savedSegments;
    /**
     * Largest plain tile id found in tileMap after the walls are drawn. Any cell value above it is
     * a pair reference.
     */
    private static short tileBase;
    /**
     * Level resource for each of levels 0 to 6.
     */
    private static final short[] levelResIds = new short[]{28, 29, 30, 31, 32, 33, 34};
    /**
     * Key codes that, typed in a row while no script runs, open the menu of state 31. cheatIndex
     * counts how many have matched so far.
     */
    private static byte[] cheatSequence;
    private static byte cheatIndex = 0;
    public static byte playerLevelUnused;
    /**
     * 0 while a card round is open, then statusDone or statusFailed.
     */
    private static byte roundResult;
    /**
     * Card bytes of the running round, six slots.
     */
    private static byte[] cardIds;
    /**
     * Each card's answer in this round: -1 not answered yet, 0 right, 1 wrong.
     */
    private static byte[] cardFlags;
    /**
     * Card highlighted in the menu. It is menu item cardCursor + 1, because item 0 is the header.
     */
    private static byte cardCursor;
    private static byte matchCount;
    /**
     * 0 while choosing a card, 1 or 2 while choosing one of the two answers.
     */
    private static byte cardSlot;
    /**
     * Matches needed to win the round.
     */
    private static byte matchTotal;
    private static byte strictRound;
    /**
     * Cards still to answer. cardCount counts the non-empty slots.
     */
    private static byte cardsLeft;
    private static byte cardCount;
    /**
     * Set after the card cursor moves, so the next frame ignores input.
     */
    private static boolean cursorMoved;
    /**
     * Trigger nodes of all scenes. For an area node the four arrays hold the rectangle's left
     * (nodeFlags), top (nodeX), right (nodeY) and bottom (nodeTarget) in world units. A node whose
     * nodeFlags is 0 is a counter node instead: nodeY 1 waits for the scene's kill count to equal
     * nodeTarget, and nodeY 0 waits for actor nodeTarget to die.
     */
    private static short[] nodeFlags;
    private static short[] nodeX;
    private static short[] nodeY;
    private static short[] nodeTarget;
    private static byte[] nodeBits;
    /**
     * Per node, element 0 is the number of commands, followed by each command and its arguments.
     */
    private static short[][] nodeScripts;
    private static short nodeCount;
    /**
     * Node to start when a card round is abandoned or failed, or when the second answer of command
     * 19 is picked. With -1 the script simply ends.
     */
    private static short nextScript;
    /**
     * Node whose script runs, -1 when none. 666 marks a message or menu opened outside any node
     * script, so node triggers stay off until it is closed.
     */
    private static int currentNodeId;
    /**
     * Per player, the multiBit node that player is currently inside, -1 for none.
     */
    private static short[] lockedTargets;
    /**
     * Commands of the running script not yet finished. scriptPos is the index of the next short to
     * read.
     */
    private static int scriptLength;
    private static int scriptPos;
    /**
     * -1 when runScript may take the next command. Otherwise it holds the number of the command
     * that is waiting, or 31 and 32 for the secret and quit menus.
     */
    private static byte scriptState;
    /**
     * Milliseconds left in a timed wait. delayTotal keeps the starting value so the indicator can
     * show the fraction left.
     */
    private static int delayTicks;
    private static int delayTotal;
    /**
     * Eight spawner slots. enterScene with reset fills them all with -1, marking them free.
     */
    private static short[] spawners;
    /**
     * Milliseconds since the spawners last ran. They run every 2000.
     */
    private static int spawnTimer;
    /**
     * What command 13 or 15 acts on: 0 an entity, 1 an actor, 5 a player. actionIndex names which
     * one.
     */
    private static byte actionType;
    private static short actionIndex;
    /**
     * Direction of command 13's move. Commands 27 and 28 reuse it for the chosen transition row.
     */
    private static byte actionArg;
    /**
     * World units command 13 still has to travel. actionTargetX keeps the full distance there, so
     * updateEntities can ease a moving block out. For command 14 it holds the camera target.
     */
    private static short actionLeft;
    private static short actionTargetX;
    private static short actionTargetY;
    /**
     * drawHud draws nothing while this is true.
     */
    private static boolean paused;
    /**
     * Node of the last card round started. repeatCount counts failed or abandoned attempts at it,
     * and more attempts lower the reward.
     */
    private static int lastNode;
    private static short repeatCount;
    /**
     * Tutorial progress in level 0's card rounds. Stage 0 shows a message and moves to 3; fire
     * moves 3 to 1, 4 to 2 and 5 to -1 with the card list shown, and stages 1 and 2 each show the
     * next message. On other levels the chain never starts, because only level 0 leaves stage 0.
     */
    private static byte menuStage;
    /**
     * Set when command 11 shows the result. paint then blacks out the screen, and fire finishes
     * the level.
     */
    private static boolean gameOverFlag;
    /**
     * Set when a player dies. Fire then retries or leaves the level.
     */
    private static boolean deathFlag;
    /**
     * Music last requested, so changeMusic posts an event only on a change.
     */
    public static byte lastMusic;
    /**
     * Seven rolling digits, least significant first. Each holds the digit times 1000 plus a
     * fraction from 0 to 999 that drives the rolling animation.
     */
    private static short[] scoreDigits;
    /**
     * Digit the counter is currently rolling.
     */
    private static byte digitPos;
    /**
     * Rolling speed: the largest gain since the counter last caught up, when it is reset to 0.
     */
    private static short scoreRate;
    public static Menu menu;
    /**
     * Score of this level. addScore keeps it at 0 or above.
     */
    private static short score;
    /**
     * Kills per scene, compared by counter nodes.
     */
    private static short[] killCounts;
    /**
     * Actor index read from the level data. That actor gets four times the lives, a quarter more
     * speed, half again the damage and ten times the score. It becomes -1 when that actor dies.
     */
    private static short bossIndex;
    public static int assetMask;
    public static int[] sceneSeeds;
    /**
     * Actors killed by the current sliding block, see updateEntities. It is reset to -1 after a
     * block stops.
     */
    private static byte blockKills;
    /**
     * Waits of command 1 take 750 ms per unit instead of 1000.
     */
    private static boolean hasSpeedup;
    /**
     * Each hit by player 0 costs an actor two lives instead of one.
     */
    private static boolean hasBonus;
    /**
     * Card rounds that need two or more matches start with one.
     */
    private static boolean hasExtraCard;
    /**
     * Blocks all damage to the players. It is toggled from the secret menu.
     */
    private static boolean invincible;
    /**
     * Cleared at the start of each update and set for a player that an attacking actor targets
     * during free play.
     */
    private static boolean[] playerHit;
    /**
     * True while the camera glides toward its target instead of snapping to the player.
     */
    private static boolean scrolling;
    /**
     * Read cursor into the level bytes for readByte, readShort and readInt.
     */
    private static int byteReadPos;
    /**
     * Actor hit by player 0's current attack. The damage lands in updatePlayers once the attack
     * animation has run for 480 ms.
     */
    private static int attackTarget;
    private static byte overlapCount;
    /**
     * Style codes for showMessage. framedStyle sizes the menu from a frame resource; any other
     * value uses the dialog width and colors.
     */
    private static byte framedStyle;
    private static byte dialogStyle;
    /**
     * Scratch outputs shared by project, entitySize, computeFrontBox, computePush, the push
     * helpers, moveActor and alignWithTarget. Each call overwrites them, so a caller must read
     * them before the next such call.
     */
    private static int outX;
    private static int outY;
    private static int outZ;
    /**
     * Index of the last overlapping box found by the push helpers. computeFrontBox also uses it
     * for the bottom edge of its box.
     */
    private static int hitIndex;
    /**
     * -1 after a move check, 0 when checkMoveCollision with actors found a player, entity or actor
     * in the way. updateActors restarts a detour on 0.
     */
    private static int hitMode;
    /**
     * Draw list of at most 50 items per frame. Each item has a kind (0 player 0, 1 entity, 2
     * actor, 3 player 1), a world rectangle used for depth sorting, and the entity or actor index.
     * drawOrder holds the sorted order.
     */
    private static byte[] drawKinds;
    private static short[] rectLeft;
    private static short[] rectRight;
    private static short[] rectTop;
    private static short[] rectBottom;
    private static short[] drawArgs;
    private static short[] drawOrder;
    private static short drawCount;
    /**
     * Six floating texts of five shorts each: milliseconds left (0 or less means the slot is
     * free), world x, world y, the number or text id, and 1 for a number or 0 for a text id.
     */
    private static short[] floatTexts;
    /**
     * Eight transition sequences of six tile ids. Commands 27 and 28 pick one at random and paint
     * steps through it.
     */
    private static int[][] transitionPatterns;
    /**
     * Key bits: 1, 2, 4 and 8 move toward -y, +y, -x and +x, 0x10 is fire and 0x40 switches
     * player. They are cleared whenever free play is off.
     */
    private static int inputBits;
    /**
     * Side of a player's box in world units, half a tile. playerReach is the depth of the attack
     * box in front of the player.
     */
    private static short playerSize;
    private static short playerReach;
    private static short[] playerX;
    private static short[] playerY;
    private static short[] prevPlayerX;
    private static short[] prevPlayerY;
    private static short[] startPlayerX;
    private static short[] startPlayerY;
    /**
     * World units per 32 ms: step = elapsed * speed >> 5, so 33 units in 32 ms.
     */
    private static short[] playerSpeed;
    /**
     * Facing direction: 0 toward -y, 1 toward +x, 2 toward +y, 3 toward -x.
     */
    private static byte[] facing;
    private static short[] playerHealth;
    private static byte[] maxHealth;
    /**
     * 4 means active and 5 removed. Script command 10 can write other values. Only a state-4
     * player moves, attacks or becomes the partner.
     */
    private static byte[] playerState;
    /**
     * Slot 0 counts down player 0's attack in ms. Slot 1 is -1, or for one frame the actor player
     * 1 just stunned, which selects player 1's attack animation.
     */
    private static int[] attackTimers;
    /**
     * Milliseconds of walking or attack animation, 0 while standing.
     */
    private static int[] stepCounters;
    /**
     * Milliseconds left of the hurt flash.
     */
    private static int[] hurtTimers;
    /**
     * Player under key control.
     */
    private static byte activeSide;
    /**
     * Player currently played by the partner actor in the last actor slot, -1 for none.
     */
    private static byte targetSide;
    /**
     * When false, movement keys are ignored and the camera stops snapping to the player. Overhead
     * health bars are also hidden.
     */
    private static boolean freePlay;
    /**
     * Milliseconds of protection after a retry, -1 when none. It blocks damage and makes the
     * players blink.
     */
    private static int graceTimer;
    /**
     * pushedEntity is the block being pushed that fire would pick up; heldEntity is the block
     * carried. Both are -1 for none.
     */
    private static short pushedEntity;
    private static short heldEntity;
    /**
     * True during a frame in which player 0 pushes a block. It selects the pushing sprites.
     */
    private static boolean grabbing;
    private static short[] actorX;
    private static short[] actorY;
    private static byte[] actorKinds;
    private static byte[] actorDirs;
    /**
     * actorStates: 0 to 3 knocked back in that direction, 4 active, 5 gone or free for a spawner,
     * 6 stunned, 7 standing still.
     */
    private static byte[] actorStates;
    /**
     * actorModes for active actors: 0 choose a heading, 1 walk, 2 attack, 3 start a detour, 4
     * detour.
     */
    private static byte[] actorModes;
    /**
     * Per-mode value: ms for walking, attack wind-up and stun, world units left for a knockback,
     * and packed directions during a detour.
     */
    private static int[] actorTimers;
    /**
     * Lives. Each hit removes one.
     */
    private static byte[] actorLives;
    /**
     * Animation clock in ms. 0 means standing.
     */
    private static int[] actorSteps;
    /**
     * The low bit picks the attack animation variant. Bits 4 and 5 hold the victim player plus one
     * for a melee hit that lands when the attack ends.
     */
    private static byte[] actorFlags;
    /**
     * Per-kind lives, damage, speed and score, filled by the constructor.
     */
    private static byte[] actorLivesDef;
    private static byte[] actorDamage;
    private static byte[] actorSpeedDef;
    private static byte[] actorScore;
    /**
     * Side of an actor's box. actorReach is the depth of its melee box.
     */
    private static short actorSize;
    private static short actorReach;
    /**
     * Milliseconds per attack frame.
     */
    private static int animSpeed;
    private static short[] entityX;
    private static short[] entityY;
    private static short[] entityTypes;
    /**
     * entityKinds: 0 to 3 sliding in that direction, 5 gone. Other values above 3 rest and count
     * as solid.
     */
    private static byte[] entityKinds;
    /**
     * Sliding speed of blocks, in the same units as playerSpeed.
     */
    private static int moveSpeed;
    /**
     * Back buffer size, forced even. The half values centre it on the camera.
     */
    private static int bufWidth;
    private static int bufHeight;
    private static int bufHalfW;
    private static int bufHalfH;
    /**
     * Pixel offsets of one tile step along the map's columns (isoX) and rows (isoY). drawTiles
     * assumes the matching -8 and 4 that project uses.
     */
    private static int isoX;
    private static int isoY;
    /**
     * Wrapping image of the static walls. A projected pixel p lands at p modulo the buffer size,
     * so scrolling only redraws the strips the view newly covers.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    /**
     * True while drawTiles runs, so paint skips a frame instead of drawing a half-updated buffer.
     */
    private static boolean renderingBusy;
    /**
     * Edge flags set by keyPressed and cleared at the end of updateScriptState, so menus see each
     * press once.
     */
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean fireHeld;
    public static boolean switchHeld;

    static {
        // Key codes in the order the secret sequence expects.
        cheatSequence = new byte[]{13, 17, 12, 14, 16, 16};
        cardIds = new byte[6];
        cardFlags = new byte[6];
        lockedTargets = new short[2];
        spawners = new short[40];
        scoreDigits = new short[7];
        menu = new Menu();
        playerHit = new boolean[2];
        overlapCount = 0;
        framedStyle = 0;
        dialogStyle = 1;
        drawKinds = new byte[50];
        rectLeft = new short[50];
        rectRight = new short[50];
        rectTop = new short[50];
        rectBottom = new short[50];
        drawArgs = new short[50];
        drawOrder = new short[50];
        floatTexts = new short[30];
        transitionPatterns = new int[][]{{111, 119, 127, 135, 143, 151}, {110, 118, 126, 134, 142, 150},
                {108, 116, 124, 132, 140, 148}, {105, 113, 121, 129, 137, 145}, {109, 117, 125, 133, 141, 149},
                {106, 114, 122, 130, 138, 146}, {107, 115, 123, 131, 139, 147}, {112, 120, 128, 136, 144, 152}};
        // Sizes in world units, where a tile is 512.
        playerSize = 256;
        playerReach = 512;
        playerX = new short[2];
        playerY = new short[2];
        prevPlayerX = new short[2];
        prevPlayerY = new short[2];
        startPlayerX = new short[2];
        startPlayerY = new short[2];
        playerSpeed = new short[2];
        facing = new byte[2];
        playerHealth = new short[2];
        maxHealth = new byte[2];
        playerState = new byte[2];
        attackTimers = new int[2];
        stepCounters = new int[2];
        hurtTimers = new int[2];
        actorSize = 256;
        actorReach = 340;
        moveSpeed = 120;
        renderingBusy = false;
    }

    /**
     * Must run before loadLevelData, which reads actorLivesDef for every actor, and before the
     * first update, which reads actorSpeedDef.
     */
    public GameSession() {
        playerSpeed[0] = 33;
        playerSpeed[1] = 33;
        maxHealth[0] = 100;
        maxHealth[1] = 50;
        animSpeed = 137;
        // Index is actor kind 0 to 6, matching the rows of actorAnims. Speeds use the same units
        // as playerSpeed.
        actorLivesDef = new byte[7];
        actorDamage = new byte[7];
        actorSpeedDef = new byte[7];
        actorScore = new byte[7];
        actorLivesDef[0] = 1;
        actorDamage[0] = 10;
        actorSpeedDef[0] = 27;
        actorScore[0] = 10;
        actorLivesDef[1] = 1;
        actorDamage[1] = 20;
        actorSpeedDef[1] = 27;
        actorScore[1] = 25;
        actorLivesDef[2] = 2;
        actorDamage[2] = 30;
        actorSpeedDef[2] = 33;
        actorScore[2] = 50;
        actorLivesDef[3] = 1;
        actorDamage[3] = 5;
        actorSpeedDef[3] = 33;
        actorScore[3] = 5;
        actorLivesDef[4] = 1;
        actorDamage[4] = 10;
        actorSpeedDef[4] = 27;
        actorScore[4] = 15;
        actorLivesDef[5] = 1;
        actorDamage[5] = 15;
        actorSpeedDef[5] = 21;
        actorScore[5] = 30;
        actorLivesDef[6] = 2;
        actorDamage[6] = 20;
        actorSpeedDef[6] = 27;
        actorScore[6] = 50;
    }

    /**
     * Rebuilds the shared menu as the card list: a header with matches so far out of matches
     * needed, then one line per card. A solved card shows text 67 instead of its own text. Cards
     * already answered this round are disabled so they cannot be picked again, and the cursor
     * returns to the first card.
     */
    private static void showCardMenu() {
        // One line per card, plus the header.
        String[] lines = new String[cardCount + 1];
        lines[0] = text(92) + " " + matchCount + "/" + matchTotal;
        for (int card = 0; card < cardCount; card++) {
            if ((cardIds[card] & doneMask) == 0) {
                lines[card + 1] = text(cardTextIds[cardIds[card] & typeMask]);
            } else {
                lines[card + 1] = text(67);
            }
        }
        showMessage(lines, null, true, dialogStyle);
        for (int card = 0; card < cardCount; card++) {
            if (cardFlags[card] > -1) {
                menu.itemAt(card + 1).enabled = false;
            }
        }
        cardCursor = 0;
    }

    /**
     * Draws the card list's background and border only while a card round waits. The list itself
     * is hidden during the tutorial messages (menuStage above 2), which drawMenu draws instead.
     * The clip covers the whole screen for the frame and then returns to the 130 by 110 play area.
     */
    private static void drawCardMenu(Graphics graphics) {
        if (scriptState == 3) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int left = 65 - (menu.getWidth() >> 1);
            int top = 55 - (menu.getHeight() >> 1);
            GameMain.tileArea(left, top, menu.getWidth(), menu.getHeight(), 170, graphics);
            drawBorder(left, top, menu.getWidth(), menu.getHeight(), graphics);
            if (menuStage <= 2) {
                menu.draw(graphics, left, top);
            }
            graphics.setClip(0, 0, 130, 110);
        }
    }

    /**
     * Makes node the running script, positioned at its first command. runScript executes it on its
     * next call.
     */
    private static void startScript(short node) {
        currentNodeId = node;
        scriptLength = nodeScripts[node][0];
        scriptPos = 1;
    }

    /**
     * Starts at most one node of the current scene, and only while no script runs; only nodes with
     * activeBit count. With counterCheck set, only counter nodes are tested, against the kill
     * count or against value, the actor just killed. Otherwise only area nodes are tested, against
     * each player's box.
     */
    private static void checkTriggers(boolean counterCheck, int value) {
        if (currentNodeId == -1) {
            for (short node = sceneRanges[currentScene][4]; node < sceneRanges[currentScene + 1][4]; node++) {
                int secondInside = 0;
                int firstInside = 0;
                if ((nodeBits[node] & activeBit) != 0) {
                    if (counterCheck) {
                        if (nodeFlags[node] == 0) {
                            if (nodeY[node] == 1 && nodeTarget[node] == killCounts[currentScene]) {
                                startScript(node);
                                return;
                            }
                            if (nodeY[node] == 0 && nodeTarget[node] == value) {
                                startScript(node);
                                return;
                            }
                        }
                    } else if (nodeFlags[node] != 0) {
                        // Uses the prevPlayer positions. updatePlayers sets these to the position
                        // a moving player tried to reach before collision pushed it back.
                        if (rectsOverlap(prevPlayerX[0] - (playerSize >> 1), prevPlayerY[0] - (playerSize >> 1),
                                prevPlayerX[0] + (playerSize >> 1), prevPlayerY[0] + (playerSize >> 1),
                                nodeFlags[node], nodeX[node], nodeY[node], nodeTarget[node])) {
                            firstInside = 1;
                        }
                        if (rectsOverlap(prevPlayerX[1] - (playerSize >> 1), prevPlayerY[1] - (playerSize >> 1),
                                prevPlayerX[1] + (playerSize >> 1), prevPlayerY[1] + (playerSize >> 1),
                                nodeFlags[node], nodeX[node], nodeY[node], nodeTarget[node])) {
                            secondInside = 1;
                        }
                        // Example: nodeBits 5 (activeBit and needBitA) fires as soon as player 0
                        // is inside. nodeBits 1 fires only with both players inside.
                        if ((nodeBits[node] & needBitA) != 0 && firstInside != 0
                                || (nodeBits[node] & needBitB) != 0 && secondInside != 0
                                || firstInside != 0 && secondInside != 0) {
                            // A node without multiBit fires every time the check passes. A
                            // multiBit node fires only if some player inside has not yet locked
                            // it.
                            if (secondInside != 0 && lockedTargets[1] != node || firstInside != 0 && lockedTargets[0] != node
                                    || (nodeBits[node] & multiBit) == 0) {
                                if ((nodeBits[node] & multiBit) != 0) {
                                    if (secondInside != 0) {
                                        lockedTargets[1] = node;
                                    }
                                    if (firstInside != 0) {
                                        lockedTargets[0] = node;
                                    }
                                }
                                startScript(node);
                                return;
                            }
                        } else {
                            // A lock is released only when the firing condition fails and that
                            // player is outside.
                            if (lockedTargets[1] == node && secondInside == 0) {
                                lockedTargets[1] = -1;
                            }
                            if (lockedTargets[0] == node && firstInside == 0) {
                                lockedTargets[0] = -1;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs one command of the current node when no command is waiting. Each case must read exactly
     * commandSizes[command] - 1 arguments, because loading and command 25 step through scripts with
     * that same table. Cases that break go through nextScriptCommand and chain into the next
     * command in the same frame. Cases that return leave scriptState set and wait for
     * updateScriptState or a mover to advance.
     */
    private static void runScript() {
        if (currentNodeId != -1 && scriptState == -1) {
            short[] script = nodeScripts[currentNodeId];
            short command = script[scriptPos++];
            nextScript = -1;
            switch (command) {
                case 0:
                    {
                        // Moves both players into another scene. Like every coordinate from the
                        // level data, script positions get 512 added. The partner actor is
                        // refreshed first so it takes its player's new position.
                        short scene = script[scriptPos++];
                        playerX[0] = (short) (script[scriptPos++] + 512);
                        playerY[0] = (short) (script[scriptPos++] + 512);
                        playerX[1] = (short) (script[scriptPos++] + 512);
                        playerY[1] = (short) (script[scriptPos++] + 512);
                        facing[0] = (byte) script[scriptPos++];
                        facing[1] = facing[0];
                        if (targetSide == 1) {
                            spawnPartnerActor((byte) 1);
                        }
                        if (targetSide == 0) {
                            spawnPartnerActor((byte) 0);
                        }
                        // With reset true, playerScene follows, the spawners clear, and the new
                        // positions become the retry start.
                        enterScene(scene, false, true, playerX[activeSide], playerY[activeSide]);
                        break;
                    }
                case 1:
                    // Example: an argument of 4 waits 4000 ms, or 3000 ms with the speedup.
                    if (hasSpeedup) {
                        delayTicks = script[scriptPos++] * 750;
                    } else {
                        delayTicks = script[scriptPos++] * 1000;
                    }
                    // While it waits, player 1 moving or being hit ends this script through
                    // jumpToNextScript.
                    delayTotal = delayTicks;
                    scriptState = 1;
                    return;
                case 2:
                    {
                        // Changes an entity's type, which is also its sprite id. A negative type
                        // leaves it unchanged.
                        short entity = script[scriptPos++];
                        short type;
                        if ((type = script[scriptPos++]) > -1) {
                            entityTypes[entity] = type;
                        }
                        nextScriptCommand();
                        return;
                    }
                case 3:
                    {
                        // A different node resets repeatCount, so the reduced reward applies only
                        // to retries of the same round.
                        if (lastNode != currentNodeId) {
                            repeatCount = 0;
                        }
                        lastNode = currentNodeId;
                        roundResult = 0;
                        byte doneCount = 0;
                        byte emptyCount = 0;
                        // Layout of each card byte: bits 0–4 pick the text in cardTextIds, bit 5
                        // (answerMask) decides which answer is right, and bit 6 (doneMask)
                        // marks a card already solved. -1 marks an empty slot. Empty slots must
                        // come last, because only the first cardCount cards are listed and
                        // answered.
                        for (byte card = 0; card < 6; card++) {
                            cardIds[card] = (byte) script[scriptPos++];
                            if (cardIds[card] == -1) {
                                emptyCount++;
                            } else if ((cardIds[card] & doneMask) != 0) {
                                doneCount++;
                            }
                            cardFlags[card] = -1;
                        }
                        cardCount = (byte) (6 - emptyCount);
                        cardsLeft = (byte) (cardCount - doneCount);
                        matchCount = 0;
                        short setup = script[scriptPos++];
                        // The low three bits give the number of matches needed, 0 to 7. The 32 bit
                        // (via strictBit, kept in strictRound) makes a single wrong answer fail the
                        // round.
                        matchTotal = (byte) (setup & 7);
                        strictRound = (byte) (setup & strictBit);
                        // Example: a round needing 3 matches with the bonus needs only two more
                        // right answers.
                        if (hasExtraCard && matchTotal > 1) {
                            matchCount = 1;
                        }
                        scriptPos++;
                        // Node started if this round fails or is abandoned.
                        nextScript = script[scriptPos++];
                        cardCursor = 0;
                        cardSlot = 0;
                        inputBits = 0;
                        // Waits in state 3. updateScriptState handles all card input.
                        scriptState = 3;
                        showCardMenu();
                        return;
                    }
                case 4:
                    // Activates another node, given by its index among the level's nodes.
                    nodeBits[script[scriptPos++]] |= activeBit;
                    break;
                case 5:
                    {
                        // actionTargetX and actionTargetY serve here only as scratch for the
                        // spawner position.
                        actionTargetX = script[scriptPos++];
                        actionTargetY = script[scriptPos++];
                        short kind = script[scriptPos++];
                        short direction = script[scriptPos++];
                        short amount = script[scriptPos++];
                        int isNew = 1;
                        // spawners holds eight slots of five shorts each: x, y, actor kind,
                        // direction and spawns left. An x of -1 marks a free slot. A second entry
                        // at the same x, y is dropped, and so is one arriving when every slot is
                        // taken.
                        for (int slot = 0; slot < spawners.length / 5; slot++) {
                            if (spawners[slot * 5] == actionTargetX && spawners[slot * 5 + 1] == actionTargetY) {
                                isNew = 0;
                            }
                        }
                        if (isNew != 0) {
                            for (int slot = 0; slot < spawners.length / 5; slot++) {
                                if (spawners[slot * 5] == -1) {
                                    spawners[slot * 5] = actionTargetX;
                                    spawners[slot * 5 + 1] = actionTargetY;
                                    spawners[slot * 5 + 2] = kind;
                                    spawners[slot * 5 + 3] = direction;
                                    spawners[slot * 5 + 4] = amount;
                                    break;
                                }
                            }
                        }
                        nextScriptCommand();
                        return;
                    }
                case 6:
                    // Ends free play: movement keys are dropped and the camera stops snapping to
                    // the player.
                    freePlay = false;
                    break;
                case 7:
                    // Restores free play. scrolling makes the camera glide back instead of
                    // jumping.
                    scrolling = true;
                    freePlay = true;
                    break;
                case 8:
                    nodeBits[script[scriptPos++]] &= ~activeBit;
                    break;
                case 9:
                    {
                        // Jumps to another node. The current node is dropped, the target is
                        // activated and locked for both players so a multiBit area check does not
                        // start it again at once, and its first command runs immediately.
                        short next = script[scriptPos++];
                        if ((nodeBits[currentNodeId] & completeBit) != 0) {
                            nodeBits[currentNodeId] &= ~activeBit;
                        }
                        scriptState = -1;
                        nodeBits[next] |= activeBit;
                        lockedTargets[0] = next;
                        lockedTargets[1] = next;
                        startScript(next);
                        runScript();
                        return;
                    }
                case 10:
                    {
                        // Sets a state at once: type 0 an entity's kind, 1 an actor's state, 5 a
                        // player's state. Other types only consume the arguments.
                        actionType = (byte) script[scriptPos++];
                        actionIndex = script[scriptPos++];
                        byte value = (byte) script[scriptPos++];
                        switch (actionType) {
                            case 0:
                                entityKinds[actionIndex] = value;
                                break;
                            case 1:
                                actorStates[actionIndex] = value;
                                break;
                            case 5:
                                playerState[actionIndex] = value;
                                break;
                            default:
                                break;
                        }
                        nextScriptCommand();
                        return;
                    }
                case 11:
                    {
                        // Level complete. The node is deactivated, the level's best score is
                        // updated, and a summary shows the score against the level target and the
                        // sum of the best scores of levels 0 to 5.
                        nodeBits[currentNodeId] &= ~activeBit;
                        int total = 0;
                        if (GameMain.levelScores[levelIndex] < score) {
                            GameMain.levelScores[levelIndex] = score;
                        }
                        for (int level = 0; level < 6; level++) {
                            total += GameMain.levelScores[level];
                        }
                        showMessage(new String[]{text(70), " ", text(71),
                                score + "/" + GameMain.levelTargets[levelIndex],
                                " ", text(72), String.valueOf(total)}, null, false,
                                dialogStyle);
                        scriptState = 24;
                        gameOverFlag = true;
                        return;
                    }
                case 12:
                    // Scripted defeat: message 68 is shown, and closing it retries or leaves the
                    // level, as for a death.
                    nodeBits[currentNodeId] &= ~activeBit;
                    inputBits = 0;
                    showMessage(new String[]{text(68)}, null, false, dialogStyle);
                    scriptState = 24;
                    currentNodeId = 666;
                    deathFlag = true;
                    return;
                case 13:
                    // Timed move of actionLeft units in direction actionArg. The mover in
                    // updateEntities, updateActors or updatePlayers calls nextScriptCommand when
                    // the distance is used up.
                    actionType = (byte) script[scriptPos++];
                    actionIndex = script[scriptPos++];
                    actionArg = (byte) script[scriptPos++];
                    actionLeft = script[scriptPos++];
                    actionTargetX = actionLeft;
                    scriptState = 13;
                    switch (actionType) {
                        case 0:
                            entityKinds[actionIndex] = actionArg;
                            break;
                        case 1:
                            // A standing actor (state 7) is made active so that updateActors moves
                            // it.
                            if (actorStates[actionIndex] == 7) {
                                actorStates[actionIndex] = 4;
                            }
                            actorDirs[actionIndex] = actionArg;
                            actorModes[actionIndex] = 1;
                            return;
                        case 5:
                            // Type 5 hands control to that player. updatePlayers turns actionArg
                            // into a key bit.
                            activeSide = (byte) actionIndex;
                            return;
                        default:
                            break;
                    }
                    return;
                case 14:
                    // Camera pan to a point. updatePlayers glides the camera there and advances
                    // the script when the screen offset matches.
                    actionTargetX = (short) (script[scriptPos++] + 512);
                    actionTargetY = (short) (script[scriptPos++] + 512);
                    scrolling = false;
                    scriptState = 14;
                    return;
                case 15:
                    // Scripted attack: the actor attacks once, and updateActors advances the
                    // script when the attack animation ends. Meanwhile the range check that could
                    // cancel mode 2 is skipped for this actor.
                    actionType = (byte) script[scriptPos++];
                    actionIndex = script[scriptPos++];
                    scriptState = 15;
                    switch (actionType) {
                        case 1:
                            if (actorStates[actionIndex] == 7) {
                                actorStates[actionIndex] = 4;
                            }
                            setActorMode(actionIndex, (byte) 2);
                            actorSteps[actionIndex] = 0;
                            return;
                        case 5:
                            activeSide = (byte) actionIndex;
                            break;
                        default:
                            break;
                    }
                    return;
                case 16:
                    // Fixed half-second wait, not shortened by the speedup.
                    delayTicks = 500;
                    scriptState = 16;
                    return;
                case 17:
                    {
                        // Target 6 changes the score, and target 7 heals the controlled player.
                        byte target = (byte) script[scriptPos++];
                        short amount = script[scriptPos++];
                        switch (target) {
                            case 6:
                                // A cost that would take the score below 0 aborts the script with
                                // message 74. Closing it just ends the script, because
                                // currentNodeId becomes 666.
                                if (score + amount >= 0) {
                                    addScore(amount, playerX[activeSide], playerY[activeSide]);
                                    nextScriptCommand();
                                    return;
                                }
                                showMessage(new String[]{text(74)}, null, false, dialogStyle);
                                scriptState = 24;
                                currentNodeId = 666;
                                scriptLength = 1;
                                return;
                            case 7:
                                addHealth(activeSide, amount);
                                nextScriptCommand();
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                case 18:
                    {
                        // Shows one text and waits for fire to advance.
                        inputBits = 0;
                        short textId = script[scriptPos++];
                        scriptPos++;
                        scriptPos++;
                        scriptPos++;
                        showMessage(new String[]{text(textId)}, null, false, dialogStyle);
                        scriptState = 18;
                        return;
                    }
                case 19:
                    {
                        // Question of three lines. Menu item 1 continues this script; the other
                        // item starts nextScript.
                        inputBits = 0;
                        short firstLine = script[scriptPos++];
                        short secondLine = script[scriptPos++];
                        short thirdLine = script[scriptPos++];
                        nextScript = script[scriptPos++];
                        showMessage(new String[]{text(firstLine), text(secondLine), text(thirdLine)}, null, true,
                                dialogStyle);
                        scriptState = 19;
                        return;
                    }
                case 20:
                    // Shows another scene without moving the players. reset is false, so
                    // playerScene keeps its value, and player, spawner and trigger updates pause
                    // until command 21 returns.
                    freePlay = false;
                    enterScene(script[scriptPos++], false, false, (short) (script[scriptPos++] + 512),
                            (short) (script[scriptPos++] + 512));
                    break;
                case 21:
                    enterScene(playerScene, false, false, playerX[activeSide], playerY[activeSide]);
                    break;
                // Commands 22, 23, 29 and 30 take no arguments and just advance.
                case 22:
                    nextScriptCommand();
                    return;
                case 23:
                    break;
                case 24:
                    {
                        // Message with an icon. Fire advances.
                        inputBits = 0;
                        short textId = script[scriptPos++];
                        short icon = script[scriptPos++];
                        showMessage(new String[]{text(textId)}, new short[]{icon}, false, dialogStyle);
                        scriptState = 24;
                        return;
                    }
                case 25:
                    {
                        // Reopens a solved card of another node's card round by clearing the
                        // doneMask bit in that node's script.
                        short node = script[scriptPos++];
                        short skipCount = script[scriptPos++];
                        short cardIndex = script[scriptPos++];
                        short pos = 1;
                        // Walks the target node's script one command at a time using commandSizes. A
                        // skipCount of 2 lands on the third command.
                        for (int skipped = 0; skipped < skipCount; skipped++) {
                            pos += commandSizes[nodeScripts[node][pos]];
                        }
                        // pos is the command word of the card command, so pos + 1 is its first
                        // card byte. Example: a cardIndex of 2 reopens the third card.
                        nodeScripts[node][pos + 1 + cardIndex] &= ~doneMask;
                        break;
                    }
                case 26:
                    {
                        // Message on a black screen, waiting for fire. Free play stays off
                        // afterwards until a script turns it on again.
                        delayTicks = 3000;
                        inputBits = 0;
                        freePlay = false;
                        short textId = script[scriptPos++];
                        short icon = script[scriptPos++];
                        showMessage(new String[]{text(textId) + "\n" + text(79)}, new short[]{icon}, false, dialogStyle);
                        scriptState = 26;
                        return;
                    }
                case 27:
                case 28:
                    do {
                        // Rows with a negative first entry are never chosen. Every row of
                        // transitionPatterns as built qualifies, so the first pick is kept.
                        actionArg = (byte) GameMain.randomInRange(0, transitionPatterns.length - 1, GameMain.random);
                    } while (transitionPatterns[actionArg][0] < 0);
                    // Transition of 800 ms; command 27 also ends free play. paint draws the chosen
                    // pattern's frames over the screen, with 27 and 28 running in opposite orders.
                    delayTicks = 800;
                    if (command == 27) {
                        scriptState = 27;
                        freePlay = false;
                        return;
                    }
                    scriptState = 28;
                    return;
                case 29:
                    nextScriptCommand();
                    return;
                case 30:
                    nextScriptCommand();
                    return;
                default:
                    return;
            }
            // Reached by commands that break. They finish at once, and the next command runs in
            // the same frame.
            nextScriptCommand();
        }
    }

    /**
     * Advances the waiting command. It runs after runScript each update, reads the key edge flags,
     * and clears them at the end whether or not a command used them.
     */
    private static void updateScriptState(int elapsed) {
        if (currentNodeId != -1 && scriptState != -1) {
            switch (scriptState) {
                case 1:
                case 16:
                case 27:
                case 28:
                    // Example: a 1000 ms wait with 40 ms frames advances on the 25th update.
                    delayTicks -= elapsed;
                    if (delayTicks <= 1) {
                        nextScriptCommand();
                    }
                    break;
                case 3:
                    // During the tutorial messages, left and right move through the message items.
                    if (menuStage > 2) {
                        if (leftHeld) {
                            menu.selectPrevious();
                        } else if (rightHeld) {
                            menu.selectNext();
                        }
                    }
                    input: {
                        // Each tutorial stage shows its message once and then waits for fire
                        // below.
                        if (levelIndex == 0 && menuStage == 0) {
                            showMessage(new String[]{text(115)}, null, false, dialogStyle);
                            menuStage = 3;
                        } else if (menuStage == 1) {
                            showMessage(new String[]{text(116)}, null, false, dialogStyle);
                            menuStage = 4;
                        } else if (menuStage == 2) {
                            showMessage(new String[]{text(117)}, null, false, dialogStyle);
                            menuStage = 5;
                        } else {
                            if (roundResult <= 0) {
                                // Skips the frame right after a cursor move.
                                if (cursorMoved) {
                                    cursorMoved = false;
                                    break input;
                                }
                                if (leftHeld) {
                                    if (menuStage <= 2) {
                                        // Example: with four cards, left from card 0 wraps to card
                                        // 3, and menu item 4 is selected.
                                        if (cardSlot == 0) {
                                            cardCursor--;
                                            if (cardCursor < 0) {
                                                cardCursor = (byte) (cardCount - 1);
                                            }
                                            cursorMoved = true;
                                            menu.select(cardCursor + 1);
                                        } else {
                                            // While choosing an answer, the selection toggles
                                            // between items 1 and 2.
                                            cardSlot--;
                                            if (cardSlot < 1) {
                                                cardSlot = 2;
                                            }
                                            menu.select(cardSlot);
                                        }
                                    }
                                    break input;
                                }
                                if (rightHeld) {
                                    if (menuStage <= 2) {
                                        if (cardSlot == 0) {
                                            cardCursor++;
                                            if (cardCursor > cardCount - 1) {
                                                cardCursor = 0;
                                            }
                                            cursorMoved = true;
                                            menu.select(cardCursor + 1);
                                        } else {
                                            cardSlot++;
                                            if (cardSlot > 2) {
                                                cardSlot = 1;
                                            }
                                            menu.select(cardSlot);
                                        }
                                    }
                                    break input;
                                }
                                // Fire does nothing on a solved card.
                                if (fireHeld && (cardIds[cardCursor] & doneMask) == 0) {
                                    if (menuStage == 3) {
                                        menuStage = 1;
                                        break input;
                                    }
                                    if (menuStage == 4) {
                                        menuStage = 2;
                                        break input;
                                    }
                                    if (menuStage == 5) {
                                        showCardMenu();
                                        menuStage = -1;
                                        break input;
                                    }
                                    // An answer is pending, so it is checked against answerMask.
                                    if (cardSlot != 0) {
                                        int failed = 0;
                                        // Right means answerMask set with answer 1, or answerMask
                                        // clear with answer 2.
                                        if ((cardIds[cardCursor] & answerMask) != 0 && cardSlot == 1
                                                || (cardIds[cardCursor] & answerMask) == 0 && cardSlot == 2) {
                                            matchCount++;
                                            if (matchCount == matchTotal) {
                                                roundResult = statusDone;
                                                delayTicks = 1000;
                                            }
                                            cardFlags[cardCursor] = 0;
                                        } else {
                                            // A wrong answer takes back one match, but the count
                                            // never drops below 0.
                                            matchCount--;
                                            if (matchCount < 0) {
                                                matchCount = 0;
                                            }
                                            if (strictRound != 0) {
                                                failed = 1;
                                            }
                                            cardFlags[cardCursor] = 1;
                                        }
                                        cardsLeft--;
                                        // The round fails when every card is answered without
                                        // enough matches. It also fails at once on a wrong answer
                                        // when strictRound is set. A right answer that reaches
                                        // matchTotal sets statusDone and cannot meet either
                                        // failure condition.
                                        if (cardsLeft <= 0 && matchCount < matchTotal || failed != 0) {
                                            roundResult = statusFailed;
                                            delayTicks = 1000;
                                        }
                                        // The menu returns to the card list, with answered cards
                                        // disabled.
                                        cardSlot = 0;
                                        showCardMenu();
                                        break input;
                                    }
                                    // Opens the two answers for a card not yet answered this
                                    // round. cardSlot 1 marks the first answer as current.
                                    if (cardFlags[cardCursor] < 0) {
                                        cardSlot = 1;
                                        showMessage(new String[]{text(93), text(94), text(95)}, null, true, dialogStyle);
                                    }
                                    break input;
                                }
                                // The switch key abandons the round through jumpToNextScript
                                // below. It counts as a repeat only if some card was already
                                // answered.
                                if (!switchHeld || menuStage > 2) {
                                    break input;
                                }
                                int card = 0;
                                while (true) {
                                    if (card >= cardFlags.length) {
                                        break;
                                    }
                                    if (cardFlags[card] != -1) {
                                        repeatCount++;
                                        break;
                                    }
                                    card++;
                                }
                            } else {
                                // Here roundResult holds statusDone or statusFailed. The outcome
                                // waits 1000 ms.
                                delayTicks -= elapsed;
                                if (delayTicks > 0) {
                                    break input;
                                }
                                // Reward is matchTotal * 50 on the first try, half of that on the
                                // second, and nothing later. Example: matchTotal 3 gives 150, then
                                // 75.
                                if (roundResult == statusDone) {
                                    if (repeatCount == 0) {
                                        addScore((short) (matchTotal * 50), playerX[1], playerY[1]);
                                    } else if (repeatCount == 1) {
                                        addScore((short) (matchTotal * 50 >> 1), playerX[1], playerY[1]);
                                    }
                                    repeatCount = 0;
                                    nextScriptCommand();
                                    break input;
                                }
                                // A failed round counts as a repeat and starts nextScript.
                                repeatCount++;
                            }
                            jumpToNextScript();
                        }
                    }
                    inputBits = 0;
                    break;
                case 18:
                case 24:
                    // Fire closes the message, and the flags decide what follows.
                    if (fireHeld) {
                        if (deathFlag) {
                            scriptState = -1;
                            currentNodeId = -1;
                            // After a death on level 6 the level is finished instead of retried.
                            if (levelIndex == 6) {
                                finishLevel();
                            } else {
                                restartOrExit(false);
                            }
                        } else if (gameOverFlag) {
                            finishLevel();
                        } else if (currentNodeId == 666) {
                            scriptState = -1;
                            currentNodeId = -1;
                        } else {
                            nextScriptCommand();
                        }
                    } else if (leftHeld) {
                        menu.selectPrevious();
                    } else if (rightHeld) {
                        menu.selectNext();
                    }
                    inputBits = 0;
                    break;
                case 19:
                    // Item 1 continues; the other item starts nextScript.
                    if (fireHeld) {
                        if (menu.selected == 1) {
                            nextScriptCommand();
                        } else {
                            jumpToNextScript();
                        }
                    } else if (leftHeld || rightHeld) {
                        if (menu.selected == 1) {
                            menu.select(2);
                        } else {
                            menu.select(1);
                        }
                    }
                    inputBits = 0;
                    break;
                case 26:
                    if (fireHeld) {
                        nextScriptCommand();
                    } else if (leftHeld) {
                        menu.selectPrevious();
                    } else if (rightHeld) {
                        menu.selectNext();
                    }
                    inputBits = 0;
                    break;
                case 31:
                case 32:
                    if (fireHeld) {
                        // Secret menu. Item 1 adds 100 points, item 2 toggles invincibility, and
                        // item 3 raises the best scores of levels 0 to 6 to their targets, sets
                        // slot 7 to at least 0, unlocks up to level 5 and saves. Any choice closes
                        // the menu.
                        if (scriptState == 31) {
                            if (menu.selected == 1) {
                                addScore((short) 100, playerX[activeSide], playerY[activeSide]);
                            } else if (menu.selected == 2) {
                                invincible = !invincible;
                            } else if (menu.selected == 3) {
                                for (int level = 0; level < 7; level++) {
                                    if (GameMain.levelScores[level] < GameMain.levelTargets[level]) {
                                        GameMain.levelScores[level] = GameMain.levelTargets[level];
                                    }
                                }
                                if (GameMain.levelScores[7] < 0) {
                                    GameMain.levelScores[7] = 0;
                                }
                                GameMain.unlockedLevel = 5;
                                GameMain.selectedLevel = 5;
                                GameMain.saveData();
                            }
                            currentNodeId = -1;
                            scriptState = -1;
                        } else if (scriptState == 32) {
                            // Quit menu: item 1 leaves the level, and any other item closes the
                            // menu.
                            if (menu.selected == 1) {
                                restartOrExit(true);
                            } else {
                                currentNodeId = -1;
                                scriptState = -1;
                            }
                        }
                    } else if (leftHeld) {
                        int selected;
                        // Item 0 is the header, so the selection wraps over items 1 to size - 1.
                        if ((selected = menu.selected) > 1) {
                            menu.select(selected - 1);
                        } else {
                            menu.select(menu.size() - 1);
                        }
                    } else if (rightHeld) {
                        int selected;
                        if ((selected = menu.selected) < menu.size() - 1) {
                            menu.select(selected + 1);
                        } else {
                            menu.select(1);
                        }
                    }
                    inputBits = 0;
                    break;
                default:
                    break;
            }
        }
        // Edge flags last one update.
        if (fireHeld) {
            fireHeld = false;
        }
        if (switchHeld) {
            switchHeld = false;
        }
        if (leftHeld) {
            leftHeld = false;
        }
        if (rightHeld) {
            rightHeld = false;
        }
    }

    /**
     * Finishes the current command and immediately runs the next one, so commands that need no
     * waiting chain within one call. When the count reaches 0 the script ends, and a node with
     * completeBit is deactivated.
     */
    private static void nextScriptCommand() {
        scriptState = -1;
        scriptLength--;
        if (scriptLength <= 0) {
            if ((nodeBits[currentNodeId] & completeBit) != 0) {
                nodeBits[currentNodeId] &= ~activeBit;
            }
            currentNodeId = -1;
        }
        // With currentNodeId at -1, this call does nothing.
        runScript();
    }

    /**
     * Abandons the current script and, if nextScript is set, makes that node the running script
     * from its first command. It does not run it; runScript picks it up on its next call.
     */
    private static void jumpToNextScript() {
        scriptState = -1;
        currentNodeId = -1;
        if (nextScript > -1) {
            currentNodeId = nextScript;
            scriptLength = nodeScripts[nextScript][0];
            scriptPos = 1;
        }
    }

    /**
     * Every 2000 ms, each spawner with spawns left fills the first free actor slot of the current
     * scene with its kind, direction and full lives. This happens only if the spawn box is clear
     * of walls, players, entities and actors. A spawner whose count reaches 0 is freed, and
     * nothing is spent when no actor slot is free.
     */
    private static void updateSpawners(int elapsed) {
        spawnTimer += elapsed;
        if (spawnTimer >= 2000) {
            spawnTimer = 0;
            // Actors in state 5 are free slots, including actors killed earlier.
            for (int slot = 0; slot < spawners.length / 5; slot++) {
                if (spawners[slot * 5] != -1 && spawners[slot * 5 + 4] > 0) {
                    short x = (short) (spawners[slot * 5] + 512);
                    short y = (short) (spawners[slot * 5 + 1] + 512);
                    if (!checkMoveCollision(x - (actorSize >> 1), y - (actorSize >> 1), x + (actorSize >> 1),
                            y + (actorSize >> 1), (byte) spawners[slot * 5 + 3], (byte) 1, (short) -1, true)) {
                        for (short actor = sceneRanges[currentScene][1]; actor < sceneRanges[currentScene + 1][1]; actor++) {
                            if (actorStates[actor] == 5) {
                                actorX[actor] = x;
                                actorY[actor] = y;
                                actorKinds[actor] = (byte) spawners[slot * 5 + 2];
                                actorDirs[actor] = (byte) spawners[slot * 5 + 3];
                                actorStates[actor] = 4;
                                setActorMode(actor, (byte) 0);
                                actorTimers[actor] = 0;
                                actorFlags[actor] = 0;
                                actorLives[actor] = actorLivesDef[actorKinds[actor]];
                                actorSteps[actor] = 0;
                                spawners[slot * 5 + 4]--;
                                if (spawners[slot * 5 + 4] <= 0) {
                                    spawners[slot * 5] = -1;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private static String text(int id) {
        return Resources.getString(id);
    }

    /**
     * Rebuilds the shared menu with one item per line, replacing whatever it showed. If icons is
     * given it needs one entry per line. With indented set, every line after the first is indented
     * 16 px, so the first line reads as a header.
     */
    private static void showMessage(String[] lines, short[] icons, boolean indented, byte style) {
        menu.clear();
        if (style == framedStyle) {
            short[] frame = Resources.getFrameInfo(-7, 0);
            // Width follows the frame sprite's extent, less an 8 px margin.
            menu.setMetric(12, frame[22] - frame[20] - 8);
            menu.setColor(12, 0);
            menu.setColor(5, 0);
        } else {
            menu.setMetric(12, GameMain.menuWidth);
            menu.setColor(12, 16769284);
            menu.setColor(13, 0);
            menu.setColor(15, 16777215);
            menu.setColor(16, 6579300);
            menu.setColor(17, 9868950);
            menu.setColor(5, GameMain.menuColor);
        }
        for (int line = 0; line < lines.length; line++) {
            short icon = -1;
            if (icons != null) {
                icon = icons[line];
            }
            MenuItem item = new MenuItem(lines[line], icon, menu);
            if (line != 0 && indented) {
                item.indent = 16;
            }
            menu.addItem(item);
        }
        int height;
        // The visible height is capped at 100 px.
        if ((height = menu.getContentHeight()) > 100) {
            height = 100;
        }
        menu.setMetric(13, height);
        menu.layout();
    }

    /**
     * Reads four bytes big-endian and advances byteReadPos by 4. Example: bytes 0, 0, 1, 2 give
     * 258.
     */
    private static int readInt(byte[] data) {
        return unsigned(data[byteReadPos++]) << 24 | unsigned(data[byteReadPos++]) << 16
                | unsigned(data[byteReadPos++]) << 8 | unsigned(data[byteReadPos++]);
    }

    /**
     * Two bytes big-endian, cast to a signed short. Example: bytes 255, 254 give -2.
     */
    private static short readShort(byte[] data) {
        return (short) (unsigned(data[byteReadPos++]) << 8 | unsigned(data[byteReadPos++]));
    }

    /**
     * One signed byte, -128 to 127.
     */
    private static byte readByte(byte[] data) {
        return data[byteReadPos++];
    }

    private static int unsigned(byte value) {
        return value & 0xff;
    }

    // integer square root
    private static int sqrt(int value) {
        // Digit-by-digit method. Each step tries adding bit to root, and subtracting (2 * root +
        // bit) * bit keeps value equal to the original minus root squared. The result is the floor
        // of the root for non-negative input: 10 gives 3.
        int root = 0;
        int bit = 32768;
        int shift = 15;
        do {
            int trial;
            // trial is (2 * root + bit) << shift, which equals (2 * root + bit) * bit because bit
            // is 2 to the power shift. shift is decremented after use.
            if (value >= (trial = (root << 1) + bit << shift--)) {
                root += bit;
                value -= trial;
            }
        } while ((bit >>= 1) != 0);
        return root;
    }

    /**
     * Solves for the two segments' parameters in 8.8 fixed point. They intersect when both
     * parameters lie between 0 and 256, ends included. Parallel or collinear segments give a zero
     * denominator and count as not intersecting. Example: (0,0)-(2,0) against (1,-1)-(1,1) gives
     * denominator -4 and both parameters 128, the midpoints.
     */
    private static boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int denominator;
        if ((denominator = x1 * (y4 - y3) + x2 * (y3 - y4) + x4 * (y2 - y1) + x3 * (y1 - y2)) == 0) {
            return false;
        }
        int first = (x1 * (y4 - y3) + x3 * (y1 - y4) + x4 * (y3 - y1) << 8) / denominator;
        int second = -(x1 * (y3 - y2) + x2 * (y1 - y3) + x3 * (y2 - y1) << 8) / denominator;
        if (0 <= first && first <= 256 && 0 <= second && second <= 256) {
            return true;
        }
        return false;
    }

    /**
     * Rolls the displayed score up one unit at a time, like an odometer. It rebuilds the shown
     * value from the digits' whole parts and, if that differs from score, advances the fraction of
     * digit digitPos. When that digit ticks over the counter returns to the ones; when it wraps
     * from 9 to 0 the carry moves on to the next digit. It only counts upward; addScore rewrites
     * the digits directly on a loss.
     */
    private static void updateScoreCounter(int elapsed) {
        int shown = 0;
        int factor = 1;
        for (int digit = 0; digit < scoreDigits.length; digit++) {
            shown += scoreDigits[digit] / 1000 * factor;
            factor *= 10;
        }
        if (score == shown) {
            digitPos = 0;
            scoreRate = 0;
            return;
        }
        int before = scoreDigits[digitPos] / 1000;
        int step;
        // Example: scoreRate 10 at 40 ms gives (15 * 40) >> 1 = 300 per call, so a digit change
        // takes four calls. The step is capped at one full digit.
        if ((step = (scoreRate + 5) * elapsed >> 1) > 1000) {
            step = 1000;
        }
        scoreDigits[digitPos] += step;
        if (scoreDigits[digitPos] >= 10000) {
            scoreDigits[digitPos] -= 10000;
        }
        int after = scoreDigits[digitPos] / 1000;
        // Example: a ones digit at 9 that rolls past 10000 wraps to 0. The ones rest at 0, and the
        // tens become the rolling digit.
        if (before == 9 && after == 0) {
            scoreDigits[digitPos] = (short) (after * 1000);
            digitPos++;
            return;
        }
        // Any other change ends the step, with the digit snapped to a whole value.
        if (before != after) {
            scoreDigits[digitPos] = (short) (after * 1000);
            digitPos = 0;
        }
    }

    /**
     * Shows a text id at a world point for 1000 ms, in the first free slot. If all six slots are
     * busy the text is dropped.
     */
    private static void addFloatingText(int textId, short x, short y) {
        for (int slot = 0; slot < floatTexts.length / 5; slot++) {
            if (floatTexts[slot * 5] <= 0) {
                floatTexts[slot * 5] = 1000;
                floatTexts[slot * 5 + 1] = x;
                floatTexts[slot * 5 + 2] = y;
                floatTexts[slot * 5 + 3] = (short) textId;
                floatTexts[slot * 5 + 4] = 0;
                return;
            }
        }
    }

    /**
     * Adds points to score and floats the number at (x, y). The float shows the requested amount
     * even when the clamp reduces it. Example: a score of 37 and -100 subtract only 37, leaving 0.
     */
    private static void addScore(short points, short x, short y) {
        int slot = 0;
        while (slot < floatTexts.length / 5) {
            if (floatTexts[slot * 5] > 0) {
                slot++;
                continue;
            }
            floatTexts[slot * 5] = 1000;
            floatTexts[slot * 5 + 1] = x;
            floatTexts[slot * 5 + 2] = y;
            floatTexts[slot * 5 + 3] = points;
            floatTexts[slot * 5 + 4] = 1;
            break;
        }
        if (score + points < 0) {
            points = (short) -score;
        }
        score += points;
        // A bigger gain speeds up the rolling counter.
        if (points > 0) {
            if (scoreRate < points) {
                scoreRate = points;
                return;
            }
        } else if (points < 0) {
            // The counter cannot roll down, so a loss writes the new score into the digits
            // directly. Example: 150 becomes 0, 5000, 1000 and zeros above.
            short remaining = score;
            int digit = 0;
            while (remaining != 0) {
                int value = remaining % 10;
                scoreDigits[digit] = (short) (value * 1000);
                remaining /= 10;
                digit++;
            }
            for (int rest = digit; rest < scoreDigits.length; rest++) {
                scoreDigits[rest] = 0;
            }
        }
    }

    /**
     * Caps health at the player's maxHealth. No lower bound is applied here.
     */
    private static void addHealth(int side, short amount) {
        playerHealth[side] += amount;
        if (playerHealth[side] > maxHealth[side]) {
            playerHealth[side] = maxHealth[side];
        }
    }

    // world coordinates to isometric screen coordinates
    private static void project(int x, int y) {
        // Moving 512 world units along x shifts the screen point 16 right and 4 down; along y, 8
        // left and 8 down. Example: (512, 512) gives (8, 12).
        outX = x * 16 + y * -8 >> 9;
        outY = y * 8 + x * 4 >> 9;
    }

    /**
     * Records the world and screen camera positions, keeping the previous value of each. It
     * returns whether the screen offset changed, which callers use to decide whether the back
     * buffer needs scrolling.
     */
    private static boolean moveCamera(int x, int y) {
        lastViewOffset[2] = lastViewOffset[0];
        lastViewOffset[3] = lastViewOffset[1];
        lastViewOffset[0] = x;
        lastViewOffset[1] = y;
        project(x, y);
        viewOffset[2] = viewOffset[0];
        viewOffset[3] = viewOffset[1];
        viewOffset[0] = outX;
        viewOffset[1] = outY;
        if (viewOffset[0] == viewOffset[2] && viewOffset[1] == viewOffset[3]) {
            return false;
        }
        return true;
    }

    private static void swapDrawOrder(int first, int second) {
        short swap = drawOrder[first];
        drawOrder[first] = drawOrder[second];
        drawOrder[second] = swap;
    }

    /**
     * Sorts drawOrder so that drawDrawList, which walks it backward, paints nearer boxes last.
     * When a later item j extends past item i's left and top edges and i ends before j starts on x
     * or y, j moves ahead of i, and position i is scanned again. The list holds at most 50 items.
     */
    private static void sortDrawList() {
        for (short i = 0; i < drawCount; i++) {
            for (int j = i + 1; j < drawCount; j++) {
                if (rectRight[drawOrder[j]] > rectLeft[drawOrder[i]] && rectBottom[drawOrder[j]] > rectTop[drawOrder[i]]
                        && (rectRight[drawOrder[i]] < rectLeft[drawOrder[j]] || rectBottom[drawOrder[i]] < rectTop[drawOrder[j]])) {
                    swapDrawOrder(i, j);
                    // i-- combined with the loop's i++ retests the same position with the
                    // swapped-in item.
                    i--;
                    break;
                }
            }
        }
    }

    /**
     * True for a screen point within 40 px of the 130 by 110 play area.
     */
    private static boolean isOnScreen(int x, int y) {
        if (x >= -40 && y >= -40 && x <= 170 && y <= 150) {
            return true;
        }
        return false;
    }

    /**
     * Adds one figure with its world box, culled by its projected centre. Items beyond 50 are
     * dropped.
     */
    private static void addDrawItem(byte kind, int left, int top, int right, int bottom, short arg) {
        project(left + right >> 1, top + bottom >> 1);
        if (!isOnScreen(outX - viewOffset[0] + 65, outY - viewOffset[1] + 55)) {
            return;
        }
        short index;
        if ((index = drawCount) == drawKinds.length) {
            return;
        }
        drawKinds[index] = kind;
        rectLeft[index] = (short) left;
        rectTop[index] = (short) top;
        rectRight[index] = (short) right;
        rectBottom[index] = (short) bottom;
        drawArgs[index] = arg;
        drawOrder[index] = index;
        drawCount++;
    }

    /**
     * Walks the sorted order backward, so the first item in drawOrder is painted last.
     */
    private static void drawDrawList(Graphics graphics) {
        for (int item = drawCount - 1; item >= 0; item--) {
            switch (drawKinds[drawOrder[item]]) {
                case 0:
                    drawPlayerOne(graphics);
                    break;
                case 1:
                    drawEntity(drawArgs[drawOrder[item]], graphics);
                    break;
                case 2:
                    drawActor(drawArgs[drawOrder[item]], graphics);
                    break;
                case 3:
                    drawPlayerTwo(graphics);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Pie below player 1 showing how much of the wait is left. The sector in color 0 spans
     * delayTicks / delayTotal of 360 degrees, computed in 16.16 fixed point, so half the wait left
     * draws 180 degrees.
     */
    private static void drawDelayIndicator(Graphics graphics) {
        project(playerX[1], playerY[1]);
        int x = outX - viewOffset[0] + 65 - 5;
        int y = outY - viewOffset[1] + 55 + 3;
        graphics.setColor(8947848);
        graphics.fillArc(x + 1, y + 1, 8, 8, 0, 360);
        graphics.setColor(0);
        graphics.fillArc(x, y, 10, 10, 90, (delayTicks << 16) / delayTotal * 360 >> 16);
        graphics.fillArc(x + 2, y + 2, 5, 5, 0, 360);
    }

    /**
     * Each live text rises as its 1000 ms run out, from 7 px above its point to 40 px above (time
     * / 30 - 40), anchored top centre. With fixed set, all texts are drawn at the centre of the
     * play area.
     */
    private static void drawFloatingTexts(Graphics graphics, boolean fixed) {
        for (int slot = 0; slot < floatTexts.length / 5; slot++) {
            if (floatTexts[slot * 5] > 0) {
                project(floatTexts[slot * 5 + 1], floatTexts[slot * 5 + 2]);
                int x;
                int y;
                if (fixed) {
                    x = 65;
                    y = 55;
                } else {
                    x = outX - viewOffset[0] + 65;
                    y = outY - viewOffset[1] + 55;
                }
                graphics.setColor(16777215);
                if (floatTexts[slot * 5 + 4] == 1) {
                    graphics.drawString(String.valueOf(floatTexts[slot * 5 + 3]), x,
                            y + floatTexts[slot * 5] / 30 - 40, 17);
                } else {
                    graphics.drawString(Resources.getString(floatTexts[slot * 5 + 3]), x,
                            y + floatTexts[slot * 5] / 30 - 40, 17);
                }
            }
        }
    }

    /**
     * Collects the figures that need depth sorting: the players when the players' scene is shown,
     * entities other than gone ones, decorations and floor items, and all present actors. paint
     * draws floor items and decorations separately.
     */
    private static void buildDrawList() {
        drawCount = 0;
        if (currentScene == playerScene) {
            if (playerState[0] != 5) {
                addDrawItem((byte) 0, playerX[0] - (playerSize >> 1), playerY[0] - (playerSize >> 1),
                        playerX[0] + (playerSize >> 1), playerY[0] + (playerSize >> 1), (short) -1);
            }
            if (playerState[1] != 5) {
                addDrawItem((byte) 3, playerX[1] - (playerSize >> 1), playerY[1] - (playerSize >> 1),
                        playerX[1] + (playerSize >> 1), playerY[1] + (playerSize >> 1), (short) -1);
            }
        }
        for (short entity = sceneRanges[currentScene][0]; entity < sceneRanges[currentScene + 1][0]; entity++) {
            if (entityKinds[entity] != 5 && !isDecoration(entityTypes[entity]) && !isFloorItem(entityTypes[entity])) {
                // entitySize fills outX and outY. The arguments are computed before addDrawItem's
                // own project call overwrites them.
                entitySize(entityTypes[entity]);
                addDrawItem((byte) 1, entityX[entity] - (outX >> 1), entityY[entity] - (outY >> 1),
                        entityX[entity] + (outX >> 1), entityY[entity] + (outY >> 1), entity);
            }
        }
        for (short actor = sceneRanges[currentScene][1]; actor < sceneRanges[currentScene + 1][1]; actor++) {
            if (actorStates[actor] != 5) {
                addDrawItem((byte) 2, actorX[actor] - (actorSize >> 1), actorY[actor] - (actorSize >> 1),
                        actorX[actor] + (actorSize >> 1), actorY[actor] + (actorSize >> 1), actor);
            }
        }
    }

    /**
     * Tests a moving box against walls, players, solid entities and, when withActors is set,
     * actors. It returns true, with the push in outX, outY and outZ, when anything overlaps. kind
     * 0 means the box is entity self and kind 1 actor self; self is skipped, and the partner actor
     * also skips the player it plays.
     */
    private static boolean checkMoveCollision(int left, int top, int right, int bottom, byte dir, byte kind, short self,
            boolean withActors) {
        int hit = 0;
        hitMode = -1;
        short skipEntity = -1;
        short skipActor = -1;
        byte skipPlayer = -1;
        if (kind == 0) {
            skipEntity = self;
        } else if (kind == 1) {
            skipActor = self;
            if (self == actorCount - 1) {
                skipPlayer = targetSide;
            }
        }
        if (pushFromWalls(left, top, right, bottom, dir)) {
            hitX = outX;
            hitY = outY;
            hitZ = outZ;
            hit = 1;
        }
        // The || stops at the first group that overlaps, so later groups are not tested once one
        // hits.
        if (pushFromPlayers(left, top, right, bottom, dir, skipPlayer)
                || pushFromEntities(left, top, right, bottom, dir, skipEntity, false)
                || withActors && pushFromActors(left, top, right, bottom, dir, skipActor)) {
            mergePush();
            hit = 1;
            // hitMode 0 tells updateActors that a figure or entity blocked the move, not only a
            // wall.
            if (withActors && hitMode == -1) {
                hitMode = 0;
            }
        }
        if (hit != 0) {
            outX = hitX;
            outY = hitY;
            outZ = hitZ;
            return true;
        }
        return false;
    }

    // keeps the larger push of each axis
    private static void mergePush() {
        if (Math.abs(outX) > Math.abs(hitX)) {
            hitX = outX;
        }
        if (Math.abs(outY) > Math.abs(hitY)) {
            hitY = outY;
        }
        if (Math.abs(outZ) > Math.abs(hitZ)) {
            hitZ = outZ;
        }
    }

    /**
     * Line of sight for ranged actors. Any wall, solid entity or other present actor blocks it.
     */
    private static boolean isLineBlocked(int x1, int y1, int x2, int y2, int skipActor) {
        if (!lineHitsWall(x1, y1, x2, y2) && !lineHitsEntity(x1, y1, x2, y2) && !lineHitsActor(x1, y1, x2, y2, skipActor)) {
            return false;
        }
        return true;
    }

    /**
     * Segments can be stored either way round, so the smaller end is passed first.
     */
    private static boolean lineHitsWall(int x1, int y1, int x2, int y2) {
        for (short segment = sceneRanges[currentScene][2]; segment < sceneRanges[currentScene + 1][2]; segment++) {
            short startX = segments[segment << 2];
            short startY = segments[(segment << 2) + 1];
            short endX = segments[(segment << 2) + 2];
            short endY = segments[(segment << 2) + 3];
            if (startX <= endX && startY <= endY) {
                if (segmentHitsRect(x1, y1, x2, y2, startX, startY, endX, endY)) {
                    return true;
                }
            } else if (segmentHitsRect(x1, y1, x2, y2, endX, endY, startX, startY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only solid entities block: not held, not gone, kind above 3, and not decorations, floor
     * items or pickups.
     */
    private static boolean lineHitsEntity(int x1, int y1, int x2, int y2) {
        for (short entity = sceneRanges[currentScene][0]; entity < sceneRanges[currentScene + 1][0]; entity++) {
            if (entity != heldEntity && entityKinds[entity] != 5 && entityKinds[entity] > 3
                    && !isDecoration(entityTypes[entity]) && !isFloorItem(entityTypes[entity])
                    && !isPickup(entityTypes[entity])) {
                entitySize(entityTypes[entity]);
                if (segmentHitsRect(x1, y1, x2, y2, entityX[entity] - (outX >> 1), entityY[entity] - (outY >> 1),
                        entityX[entity] + (outX >> 1), entityY[entity] + (outY >> 1))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean lineHitsActor(int x1, int y1, int x2, int y2, int skipActor) {
        for (short actor = sceneRanges[currentScene][1]; actor < sceneRanges[currentScene + 1][1]; actor++) {
            if (actor != skipActor && actorStates[actor] != 5
                    && segmentHitsRect(x1, y1, x2, y2, actorX[actor] - (actorSize >> 1), actorY[actor] - (actorSize >> 1),
                    actorX[actor] + (actorSize >> 1), actorY[actor] + (actorSize >> 1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * In normal mode, returns the combined push from all overlapping entities that are not gone,
     * held, decorations or floor items. With pickups set, it ignores everything but pickups and
     * returns true at the first overlap, with that entity in hitIndex and no push computed.
     */
    private static boolean pushFromEntities(int left, int top, int right, int bottom, byte dir, short skip,
            boolean pickups) {
        // overlapCount counts overlaps for pushFromBox: the first one sets the push, later ones merge
        // into it.
        overlapCount = 0;
        for (short entity = sceneRanges[currentScene][0]; entity < sceneRanges[currentScene + 1][0]; entity++) {
            if (entity != skip && entity != heldEntity && entityKinds[entity] != 5 && entityKinds[entity] > 3
                    && !isDecoration(entityTypes[entity]) && (pickups || !isFloorItem(entityTypes[entity]))
                    && (!pickups || isPickup(entityTypes[entity]))) {
                entitySize(entityTypes[entity]);
                if (!pickups) {
                    pushFromBox(left, top, right, bottom, dir, entity, entityX, entityY, outX, outY);
                } else if (rectsOverlap(left, top, right, bottom, entityX[entity] - (outX >> 1),
                        entityY[entity] - (outY >> 1), entityX[entity] + (outX >> 1), entityY[entity] + (outY >> 1))) {
                    hitIndex = entity;
                    return true;
                }
            }
        }
        if (overlapCount > 0) {
            outX = hitX;
            outY = hitY;
            outZ = hitZ;
            return true;
        }
        return false;
    }

    /**
     * Push from all present actors except skip.
     */
    private static boolean pushFromActors(int left, int top, int right, int bottom, byte dir, short skip) {
        overlapCount = 0;
        for (short actor = sceneRanges[currentScene][1]; actor < sceneRanges[currentScene + 1][1]; actor++) {
            if (actor != skip && actorStates[actor] != 5) {
                pushFromBox(left, top, right, bottom, dir, actor, actorX, actorY, actorSize, actorSize);
            }
        }
        if (overlapCount > 0) {
            outX = hitX;
            outY = hitY;
            outZ = hitZ;
            return true;
        }
        return false;
    }

    /**
     * Push from both players except skip, ignoring removed players.
     */
    private static boolean pushFromPlayers(int left, int top, int right, int bottom, byte dir, byte skip) {
        overlapCount = 0;
        for (short side = 0; side < 2; side++) {
            if (side != skip && playerState[side] != 5) {
                pushFromBox(left, top, right, bottom, dir, side, playerX, playerY, playerSize, playerSize);
            }
        }
        if (overlapCount > 0) {
            outX = hitX;
            outY = hitY;
            outZ = hitZ;
            return true;
        }
        return false;
    }

    /**
     * Tests one figure's box, centred on its position. The first overlap of a scan sets hitX to
     * hitZ and later ones merge in; hitIndex ends as the last overlapping index.
     */
    private static boolean pushFromBox(int left, int top, int right, int bottom, byte dir, short index, short[] xs,
            short[] ys, int width, int height) {
        int boxBottom = ys[index] + (height >> 1);
        int boxRight = xs[index] + (width >> 1);
        int boxTop = ys[index] - (height >> 1);
        int boxLeft = xs[index] - (width >> 1);
        if (rectsOverlap(left, top, right, bottom, boxLeft, boxTop, boxRight, boxBottom)) {
            computePush(left, top, right, bottom, boxLeft, boxTop, boxRight, boxBottom, dir);
            hitIndex = index;
            if (overlapCount != 0) {
                mergePush();
                return false;
            }
            hitX = outX;
            hitY = outY;
            hitZ = outZ;
            overlapCount++;
        }
        return true;
    }

    /**
     * Stops at the first overlapping segment and leaves its push in outX to outZ. Segments are the
     * one-tile-thick rectangles built by pass 4 of enterScene.
     */
    private static boolean pushFromWalls(int left, int top, int right, int bottom, byte dir) {
        for (short segment = sceneRanges[currentScene][2]; segment < sceneRanges[currentScene + 1][2]; segment++) {
            short startX = segments[segment << 2];
            short startY = segments[(segment << 2) + 1];
            short endX = segments[(segment << 2) + 2];
            short endY = segments[(segment << 2) + 3];
            if (startX <= endX && startY <= endY) {
                if (rectsOverlap(left, top, right, bottom, startX, startY, endX, endY)) {
                    computePush(left, top, right, bottom, startX, startY, endX, endY, dir);
                    return true;
                }
            } else if (rectsOverlap(left, top, right, bottom, endX, endY, startX, startY)) {
                computePush(left, top, right, bottom, endX, endY, startX, startY, dir);
                return true;
            }
        }
        return false;
    }

    // box in front of a figure facing dir, stored in outX, outY, outZ, hitIndex
    private static void computeFrontBox(int x, int y, byte dir, int size, int reach) {
        // Example: facing 0 at (1000, 1000) with size 256 and reach 512 gives left 744, top 360,
        // right 1256, bottom 872.
        switch (dir) {
            case 0:
                outX = x - (reach >> 1);
                outY = y - (size >> 1) - reach;
                outZ = x + (reach >> 1);
                hitIndex = y - (size >> 1);
                return;
            case 2:
                outX = x - (reach >> 1);
                outY = y + (size >> 1);
                outZ = x + (reach >> 1);
                hitIndex = y + (size >> 1) + reach;
                return;
            case 3:
                outX = x - reach - (size >> 1);
                outY = y - (reach >> 1);
                outZ = x - (size >> 1);
                hitIndex = y + (reach >> 1);
                return;
            default:
                outX = x + (size >> 1);
                outY = y - (reach >> 1);
                outZ = x + (size >> 1) + reach;
                hitIndex = y + (reach >> 1);
                return;
        }
    }

    /**
     * Push that undoes an overlap along the movement axis only; the other axis gets -666, meaning
     * no push. Example: moving in direction 1 with a right edge of 1100 into a box starting at
     * 1050 gives outX -50 and outZ -1, and applying both leaves one unit between the boxes. That
     * unit matters because rectsOverlap counts touching edges. An unknown direction leaves the
     * outputs unchanged.
     */
    private static void computePush(int left, int top, int right, int bottom, int boxLeft, int boxTop, int boxRight,
            int boxBottom, byte dir) {
        switch (dir) {
            case 0:
                outX = -666;
                outY = boxBottom - top;
                outZ = 1;
                return;
            case 1:
                outX = boxLeft - right;
                outY = -666;
                outZ = -1;
                break;
            case 2:
                outX = -666;
                outY = boxTop - bottom;
                outZ = -1;
                return;
            case 3:
                outX = boxRight - left;
                outY = -666;
                outZ = 1;
                return;
            default:
                break;
        }
    }

    /**
     * Inclusive on all edges, so boxes that merely touch count as overlapping.
     */
    private static boolean rectsOverlap(int left, int top, int right, int bottom, int boxLeft, int boxTop, int boxRight,
            int boxBottom) {
        if (bottom >= boxTop && left <= boxRight && top <= boxBottom && right >= boxLeft) {
            return true;
        }
        return false;
    }

    /**
     * First rejects segments lying wholly to one side, then tests the segment against each of the
     * four edges. A segment lying wholly inside the rectangle crosses no edge and returns false.
     */
    private static boolean segmentHitsRect(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom) {
        if (y1 < top && y2 < top || y1 > bottom && y2 > bottom || x1 < left && x2 < left || x1 > right && x2 > right) {
            return false;
        }
        if (!segmentsIntersect(x1, y1, x2, y2, left, top, right, top)
                && !segmentsIntersect(x1, y1, x2, y2, right, top, right, bottom)
                && !segmentsIntersect(x1, y1, x2, y2, left, bottom, right, bottom)
                && !segmentsIntersect(x1, y1, x2, y2, left, top, left, bottom)) {
            return false;
        }
        return true;
    }

    /**
     * Writes tile along a wall segment given in tile coordinates. Segments in directions 0 and 3
     * are drawn one cell toward -y or -x, the same side that pass 4 of enterScene thickens.
     * Example: (2,5)-(6,5) in direction 0 fills row 4, columns 2 to 5.
     */
    private static void markWall(short x1, short y1, short x2, short y2, short tile, byte dir) {
        switch (dir) {
            case 0:
                y1--;
                y2--;
                break;
            case 3:
                x1--;
                x2--;
                break;
            default:
                break;
        }
        if (x1 > x2) {
            short swap = x1;
            x1 = x2;
            x2 = swap;
        }
        if (y1 > y2) {
            short swap = y1;
            y1 = y2;
            y2 = swap;
        }
        // A horizontal segment excludes its end column. Anything else is drawn as a vertical run
        // at column x1.
        if (y1 == y2) {
            for (short x = x1; x < x2; x++) {
                tileMap[y1 * mapWidth + x] = tile;
            }
            return;
        }
        for (short y = y1; y < y2; y++) {
            tileMap[y * mapWidth + x1] = tile;
        }
    }

    /**
     * Where one segment turns into the next by one of four turns (0 to 3, 1 to 0, 2 to 1, 3 to 2),
     * the corner cell gets a two-layer pair: the wall tile and its corner tile from the table.
     * Wall tiles not in the table get no corner.
     */
    private static void markCorner(short x, short y, short tile, byte dir, byte prevDir) {
        int corner = -1;
        switch (tile) {
            case -492:
                corner = -458;
                break;
            case -491:
                corner = -457;
                break;
            case -484:
                corner = -450;
                break;
            case -483:
                corner = -449;
                break;
            case -482:
                corner = -448;
                break;
            case -475:
                corner = -441;
                break;
            case -474:
                corner = -440;
                break;
            case -473:
                corner = -439;
                break;
            case -472:
                corner = -438;
                break;
            case -471:
                corner = -437;
                break;
            case -470:
                corner = -436;
                break;
            case -469:
                corner = -435;
                break;
            case -468:
                corner = -434;
                break;
            case -465:
                corner = -431;
                break;
            case -464:
                corner = -430;
                break;
            case -462:
                corner = -428;
                break;
            case 630:
                corner = 636;
                break;
            case 634:
                corner = 630;
                break;
            case 636:
                corner = 640;
                break;
            case 637:
                corner = 631;
                break;
            case 638:
                corner = 632;
                break;
            case 639:
                corner = 633;
                break;
            case 641:
                corner = 635;
                break;
            default:
                break;
        }
        // setTilePair ignores negative second tiles, so table entries with negative corners write
        // nothing.
        if (corner != -1) {
            if (prevDir == 0 && dir == 3) {
                setTilePair((y - 1) * mapWidth + (x - 1), tile, (short) corner);
                return;
            }
            if (prevDir == 1 && dir == 0) {
                setTilePair((y - 1) * mapWidth + x, tile, (short) corner);
                return;
            }
            if (prevDir == 2 && dir == 1) {
                setTilePair(y * mapWidth + x, tile, (short) corner);
                return;
            }
            if (prevDir == 3 && dir == 2) {
                setTilePair(y * mapWidth + (x - 1), tile, (short) corner);
            }
        }
    }

    /**
     * Stores each pair once and points the cell at it; an identical pair reuses its index.
     * Example: with tileBase 640, the first new pair makes the cell 641. links has room for 50
     * pairs.
     */
    private static void setTilePair(int index, short first, short second) {
        if (second < 0) {
            return;
        }
        for (short pair = 0; pair < tilePairCount; pair++) {
            if (links[pair * 2] == first && links[pair * 2 + 1] == second) {
                tileMap[index] = (short) (tileBase + pair + 1);
                return;
            }
        }
        links[tilePairCount * 2] = first;
        links[tilePairCount * 2 + 1] = second;
        tilePairCount++;
        tileMap[index] = (short) (tileBase + tilePairCount);
    }

    /**
     * Bottom panel below the play area: score, the controlled player's marker, hurt flashes and
     * the two health bars.
     */
    private static void drawHud(Graphics graphics) {
        if (!paused) {
            graphics.setColor(7605760);
            graphics.fillRect(0, 110, 130, 1);
            Resources.drawSprite(33, 130, 179, graphics);
            Resources.drawSprite(130, 130, 184, graphics);
            graphics.setClip(0, 114, 130, 14);
            // Five digits are drawn, ones rightmost at x 111, 10 px apart. A digit whose fraction
            // is under 500 slides down by fraction / 50 px; from 500 the next digit slides in from
            // above, and the clip keeps only the 14 px window.
            for (int digit = 0; digit < scoreDigits.length && digit <= scoreDigits.length - 3; digit++) {
                int value = scoreDigits[digit] / 1000;
                int fraction;
                if ((fraction = scoreDigits[digit] % 1000) >= 500) {
                    value++;
                }
                if (value > 9) {
                    value = 0;
                }
                int sprite = 185 + value;
                if (fraction < 500) {
                    Resources.drawSprite(111 - digit * 10, 117 + fraction / 50, sprite, graphics);
                } else {
                    Resources.drawSprite(111 - digit * 10, 97 + fraction / 50, sprite, graphics);
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            Resources.drawSprite(0, 130, 183, graphics);
            if (activeSide == 0) {
                Resources.drawSprite(0, 130, 196, graphics);
            } else {
                Resources.drawSprite(0, 130, 197, graphics);
            }
            // Hurt flashes blink with a 200 ms period.
            if (hurtTimers[0] > 0 && hurtTimers[0] % 200 > 100) {
                Resources.drawSprite(0, 130, 180, graphics);
            }
            if (hurtTimers[1] > 0 && hurtTimers[1] % 200 > 100) {
                Resources.drawSprite(0, 130, 181, graphics);
            }
            drawHealthBars(true, graphics);
        }
    }

    private static void drawHealthBars(boolean inHud, Graphics graphics) {
        for (int side = 0; side < 2; side++) {
            short health = playerHealth[side];
            byte max = maxHealth[side];
            int color;
            if (health <= max / 3) {
                if (frameCounter / 200 % 2 == 0) {
                    color = 16711680;
                } else {
                    color = 10027008;
                }
            } else if (health <= 2 * max / 3) {
                color = 16776960;
            } else {
                color = 65280;
            }
            if (invincible || graceTimer > -1) {
                color = 255;
            }
            // The bar is up to 20 px, computed in 8.8 fixed point: 30 of 50 health gives 11 px. It
            // blinks red at a third or less, is yellow up to two thirds and green above. It turns
            // blue while invincible or during graceTimer.
            int bar = (health << 8) / max * 20 >> 8;
            // In the HUD the bars stand at x 24 and 54 and grow upward from y 127. Otherwise each
            // active player gets a 4 px high bar up to 20 px long, in a 1 px outline, at its
            // projected position.
            if (inHud) {
                graphics.setColor(color);
                graphics.fillRect(24 + side * 30, 107 + (20 - bar), 4, bar);
            } else if (playerState[side] == 4) {
                project(playerX[side], playerY[side]);
                int x = outX - viewOffset[0] + 65;
                int y = outY - viewOffset[1] + 55;
                graphics.setColor(0);
                graphics.fillRect(x - 10 - 1, y + 4, 22, 6);
                graphics.setColor(color);
                graphics.fillRect(x - 10, y + 5, bar, 4);
            }
        }
    }

    // the last actor slot stands in for the player who is not controlled
    private static void spawnPartnerActor(byte side) {
        // Does nothing unless that player is active. The slot becomes an active kind-2 actor at
        // the player's position and facing. updateActors then moves it and copies its position
        // back into the player arrays.
        if (playerState[side] == 4) {
            actorKinds[actorCount - 1] = 2;
            actorX[actorCount - 1] = playerX[side];
            actorY[actorCount - 1] = playerY[side];
            actorDirs[actorCount - 1] = facing[side];
            actorStates[actorCount - 1] = 4;
            setActorMode(actorCount - 1, (byte) 0);
            actorTimers[actorCount - 1] = 0;
            actorFlags[actorCount - 1] = 0;
            actorSteps[actorCount - 1] = 0;
            targetSide = side;
        }
    }

    /**
     * Per update: applies scripted or key input to the controlled player, resolves collisions,
     * pushing, carrying and pickups, and starts attacks for both players. It then glides or snaps
     * the camera and lands player 0's hit. Player 0's hit lands after a delay and knocks the actor
     * back; player 1 stuns at once.
     */
    private static void updatePlayers(int elapsed) {
        // While freePlay is false, key input is ignored.
        if (!freePlay) {
            inputBits = 0;
        }
        if (scriptState == 13 && actionType == 5) {
            // Scripted player walk: the direction becomes the matching key bit.
            switch (actionArg) {
                case 0:
                    inputBits = 1;
                    break;
                case 1:
                    inputBits = 8;
                    break;
                case 3:
                    inputBits = 4;
                    break;
                default:
                    inputBits = 2;
                    break;
            }
        }
        // graceTimer counts down the protection after a retry; -1 means it is over.
        graceTimer -= elapsed;
        if (graceTimer <= 0) {
            graceTimer = -1;
        }
        attackTimers[0] -= elapsed;
        if (attackTimers[0] <= 0) {
            attackTimers[0] = 0;
        }
        grabbing = false;
        // Reset every frame, and set below only when player 1 hits.
        attackTimers[1] = -1;
        // Control passes to the other player on the switch key if that player is active, or at
        // once if the controlled player is no longer active. If the partner was playing the newly
        // controlled player, it switches to playing the other one.
        if (activeSide == 0 && ((inputBits & 0x40) != 0 && playerState[1] == 4 || playerState[0] != 4)) {
            activeSide = 1;
            scrolling = true;
            inputBits = 0;
            if (targetSide == 1) {
                spawnPartnerActor((byte) 0);
            }
        } else if (activeSide == 1 && ((inputBits & 0x40) != 0 && playerState[0] == 4 || playerState[1] != 4)) {
            activeSide = 0;
            scrolling = true;
            inputBits = 0;
            if (targetSide == 0) {
                spawnPartnerActor((byte) 1);
            }
        }
        for (short side = 0; side < 2; side++) {
            prevPlayerX[side] = playerX[side];
            prevPlayerY[side] = playerY[side];
            hurtTimers[side] -= elapsed;
            if (hurtTimers[side] <= 0) {
                hurtTimers[side] = 0;
            }
            short oldY = 0;
            short oldX = 0;
            short newY = 0;
            short newX = 0;
            int dropped = 0;
            // Player 0 cannot move while attacking.
            if (attackTimers[0] == 0 || side == 1) {
                if (activeSide == side) {
                    oldX = playerX[side];
                    oldY = playerY[side];
                    newX = playerX[side];
                    newY = playerY[side];
                    short step;
                    // Example: 40 ms at speed 33 gives 41 units. Very short frames still move 1
                    // unit.
                    if ((step = (short) (elapsed * playerSpeed[side] >> 5)) <= 0) {
                        step = 1;
                    }
                    if (scriptState == 13 && actionType == 5 && actionIndex == side) {
                        actionLeft -= step;
                        if (actionLeft <= 0) {
                            // Example: 30 units left and a step of 41 end at -11, so the step is
                            // trimmed to 30.
                            step += actionLeft;
                            nextScriptCommand();
                        }
                    }
                    // One axis per frame, checked in the order -x, +x, -y, +y.
                    if ((inputBits & 4) != 0) {
                        newX -= step;
                    } else if ((inputBits & 8) != 0) {
                        newX += step;
                    } else if ((inputBits & 1) != 0) {
                        newY -= step;
                    } else if ((inputBits & 2) != 0) {
                        newY += step;
                    }
                    if (oldX < newX) {
                        facing[side] = 1;
                    } else if (oldX > newX) {
                        facing[side] = 3;
                    } else if (oldY < newY) {
                        facing[side] = 2;
                    } else if (oldY > newY) {
                        facing[side] = 0;
                    }
                    if (newX != oldX || newY != oldY) {
                        // checkTriggers reads these, so trigger areas test the position the player
                        // tried to reach.
                        prevPlayerX[side] = newX;
                        prevPlayerY[side] = newY;
                        if (side == 0) {
                            pushedEntity = -1;
                        }
                        // Player 1 moving cuts a scripted wait short.
                        if (side == 1 && scriptState == 1) {
                            jumpToNextScript();
                        }
                        // blocked: 0 free, 1 pushed back, 2 pushing a block.
                        int blocked = 0;
                        short pushed = -1;
                        if (pushFromWalls(newX - (playerSize >> 1), newY - (playerSize >> 1), newX + (playerSize >> 1),
                                newY + (playerSize >> 1), facing[side])) {
                            hitX = outX;
                            hitY = outY;
                            hitZ = outZ;
                            blocked = 1;
                        }
                        if (pushFromPlayers(newX - (playerSize >> 1), newY - (playerSize >> 1), newX + (playerSize >> 1),
                                newY + (playerSize >> 1), facing[side], (byte) side)
                                || pushFromActors(newX - (playerSize >> 1), newY - (playerSize >> 1),
                                newX + (playerSize >> 1), newY + (playerSize >> 1), facing[side], (short) -1)) {
                            mergePush();
                            blocked = 1;
                        }
                        // Pickups touched are collected before the blocking check below.
                        if (pushFromEntities(newX - (playerSize >> 1), newY - (playerSize >> 1), newX + (playerSize >> 1),
                                newY + (playerSize >> 1), facing[side], (short) -1, true)) {
                            collectPickup(hitIndex);
                        }
                        if (pushFromEntities(newX - (playerSize >> 1), newY - (playerSize >> 1), newX + (playerSize >> 1),
                                newY + (playerSize >> 1), facing[side], (short) -1, false)) {
                            // Player 0 pushes a pushable block only if nothing else already
                            // stopped the move. The block becomes pushedEntity so fire can lift
                            // it. Any other overlapping solid entity blocks the push, and while
                            // player 0 carries a block, pushing just stops the player.
                            if (blocked == 0 && side == 0 && isPushable(entityTypes[hitIndex])) {
                                if (heldEntity == -1) {
                                    pushedEntity = pushed = (short) hitIndex;
                                }
                                hitX = outX;
                                hitY = outY;
                                hitZ = outZ;
                                if (pushFromEntities(newX - (playerSize >> 1), newY - (playerSize >> 1),
                                        newX + (playerSize >> 1), newY + (playerSize >> 1), facing[side], pushed, false)) {
                                    blocked = 1;
                                    pushed = -1;
                                    pushedEntity = -1;
                                } else if (heldEntity == -1) {
                                    blocked = 2;
                                } else {
                                    blocked = 1;
                                }
                            } else {
                                mergePush();
                                blocked = 1;
                            }
                        }
                        if (blocked == 1) {
                            if (hitX != -666) {
                                newX += hitX + hitZ;
                            } else if (hitY != -666) {
                                newY += hitY + hitZ;
                            }
                        } else if (blocked == 2) {
                            grabbing = true;
                            if (hitX != -666) {
                                // Example: moving +x with 20 units of overlap gives hitX -20 and
                                // hitZ -1, so the block moves 22 units ahead and ends 2 units
                                // clear. If the block then hits something, player and block are
                                // pushed back together.
                                entityX[pushed] -= hitX + (hitZ << 1);
                            } else if (hitY != -666) {
                                entityY[pushed] -= hitY + (hitZ << 1);
                            }
                            entitySize(entityTypes[pushed]);
                            if (checkMoveCollision(entityX[pushed] - (outX >> 1), entityY[pushed] - (outY >> 1),
                                    entityX[pushed] + (outX >> 1), entityY[pushed] + (outY >> 1), facing[side], (byte) 0,
                                    pushed, true)) {
                                if (outX != -666) {
                                    newX += outX + outZ;
                                    entityX[pushed] += outX + outZ;
                                } else if (outY != -666) {
                                    newY += outY + outZ;
                                    entityY[pushed] += outY + outZ;
                                }
                            }
                        }
                        playerX[side] = newX;
                        playerY[side] = newY;
                    }
                    int canHandOff = 1;
                    // Fire for player 0 drops the carried block just beyond touching distance in
                    // front, or lifts the block being pushed. A dropped block that fits starts
                    // sliding in the facing direction, since kinds 0 to 3 slide; one that does not
                    // fit is removed.
                    if ((inputBits & 0x10) != 0 && side == 0) {
                        if (heldEntity != -1) {
                            canHandOff = 0;
                            int offsetX = 0;
                            int offsetY = 0;
                            entitySize(entityTypes[heldEntity]);
                            switch (facing[side]) {
                                case 0:
                                    offsetY = -((playerSize >> 1) + (outY >> 1) + 1);
                                    break;
                                case 1:
                                    offsetX = (playerSize >> 1) + (outX >> 1) + 1;
                                    break;
                                case 2:
                                    offsetY = (playerSize >> 1) + (outY >> 1) + 1;
                                    break;
                                case 3:
                                    offsetX = -((playerSize >> 1) + (outX >> 1) + 1);
                                    break;
                                default:
                                    break;
                            }
                            int dropX = playerX[side] + offsetX;
                            int dropY = playerY[side] + offsetY;
                            dropped = 1;
                            entitySize(entityTypes[heldEntity]);
                            if (!checkMoveCollision(dropX - (outX >> 1), dropY - (outY >> 1), dropX + (outX >> 1),
                                    dropY + (outY >> 1), facing[side], (byte) 0, heldEntity, false)) {
                                entityKinds[heldEntity] = facing[side];
                            } else {
                                entityKinds[heldEntity] = 5;
                            }
                            entityX[heldEntity] = (short) dropX;
                            entityY[heldEntity] = (short) dropY;
                            pushedEntity = -1;
                            heldEntity = -1;
                        } else if (pushedEntity != -1 && heldEntity == -1) {
                            heldEntity = pushedEntity;
                            pushedEntity = -1;
                            canHandOff = 0;
                        }
                    }
                    // Otherwise fire toggles the partner. With no partner, the other player
                    // becomes the partner if within 2560 world units; with one, the partner is
                    // dismissed. Example: 2000 and 1500 apart give 2500, close enough.
                    if ((inputBits & 0x10) != 0 && canHandOff != 0) {
                        if (targetSide == -1) {
                            int dx = Math.abs(playerX[0] - playerX[1]);
                            int dy = Math.abs(playerY[0] - playerY[1]);
                            if (sqrt(dx * dx + dy * dy) <= 2560) {
                                if (side == 0) {
                                    spawnPartnerActor((byte) 1);
                                }
                                if (side == 1) {
                                    spawnPartnerActor((byte) 0);
                                }
                            }
                        } else {
                            targetSide = -1;
                        }
                    }
                    // Fire and switch act once per press.
                    inputBits &= ~0x40;
                    inputBits &= ~0x10;
                }
                // Attack check for an active player. It runs when nothing is carried or dropped
                // this frame, or for player 1 outside a timed wait.
                if (playerState[side] == 4 && (heldEntity == -1 && dropped == 0 || side == 1 && scriptState != 1)) {
                    computeFrontBox(playerX[side], playerY[side], facing[side], playerSize, playerReach);
                    if (pushFromActors(outX, outY, outZ, hitIndex, facing[side], (short) -1)
                            && (actorStates[hitIndex] == 4 || actorStates[hitIndex] == 6)) {
                        // Player 0 starts a 500 ms attack, and the hit lands below after 480 ms.
                        if (side == 0) {
                            attackTarget = hitIndex;
                            attackTimers[0] = 500;
                            stepCounters[0] = 1;
                            GameMain.randomInRange(0, 1, GameMain.random);
                        } else {
                            // Player 1 stuns the actor for 1000 ms and turns it to face the
                            // player.
                            actorModes[hitIndex] = 0;
                            actorTimers[hitIndex] = 1000;
                            actorStates[hitIndex] = 6;
                            switch (facing[side]) {
                                case 0:
                                    actorDirs[hitIndex] = 2;
                                    break;
                                case 2:
                                    actorDirs[hitIndex] = 0;
                                    break;
                                case 3:
                                    actorDirs[hitIndex] = 1;
                                    break;
                                default:
                                    actorDirs[hitIndex] = 3;
                                    break;
                            }
                            attackTimers[1] = hitIndex;
                        }
                    }
                }
                // A carried block rides with player 0.
                if (heldEntity != -1 && side == 0) {
                    entityX[heldEntity] = playerX[side];
                    entityY[heldEntity] = playerY[side];
                }
            }
            // Animation clocks for players not played by the partner. Standing still resets the
            // clock to 0 unless an attack is being shown.
            if (side != targetSide) {
                if (newX == oldX && newY == oldY && (side != 0 || attackTimers[side] <= 0 || stepCounters[side] == 0)
                        && (side != 1 || attackTimers[side] == -1)) {
                    stepCounters[side] = 0;
                } else {
                    stepCounters[side] += elapsed;
                }
            }
        }
        // Camera glide toward the command 14 target or toward the controlled player.
        if (scrolling || scriptState == 14) {
            short targetX;
            short targetY;
            if (scriptState == 14) {
                project(actionTargetX, actionTargetY);
                targetX = actionTargetX;
                targetY = actionTargetY;
            } else {
                project(playerX[activeSide], playerY[activeSide]);
                targetX = playerX[activeSide];
                targetY = playerY[activeSide];
            }
            int screenDX = outX - viewOffset[0];
            int screenDY = outY - viewOffset[1];
            int worldDX = targetX - lastViewOffset[0];
            int worldDY = targetY - lastViewOffset[1];
            if (screenDX == 0 && screenDY == 0) {
                scrolling = false;
                if (scriptState == 14) {
                    nextScriptCommand();
                }
            } else {
                int oldScreenX = viewOffset[0];
                int oldScreenY = viewOffset[1];
                // The step is the world distance times elapsed / 128, capped at 500 units on the
                // larger axis, with the other axis scaled by the same ratio. Example: 4000 units
                // at 40 ms gives 1250, capped to 500, so the other axis is scaled by 0.4.
                int stepX = worldDX * elapsed >> 7;
                int stepY = worldDY * elapsed >> 7;
                if (Math.abs(stepX) > Math.abs(stepY)) {
                    if (stepX > 500) {
                        int scale = (stepX << 8) / 500;
                        stepX = 500;
                        stepY = (stepY << 16) / scale >> 8;
                    }
                    if (stepX < -500) {
                        int scale = (stepX << 8) / -500;
                        stepX = -500;
                        stepY = (stepY << 16) / scale >> 8;
                    }
                } else {
                    if (stepY > 500) {
                        int scale = (stepY << 8) / 500;
                        stepY = 500;
                        stepX = (stepX << 16) / scale >> 8;
                    }
                    if (stepY < -500) {
                        int scale = (stepY << 8) / -500;
                        stepY = -500;
                        stepX = (stepX << 16) / scale >> 8;
                    }
                }
                // At least one world unit while the screen offset still differs, so the glide
                // always ends.
                if (stepX == 0) {
                    if (screenDX > 0) {
                        stepX = 1;
                    } else if (screenDX < 0) {
                        stepX = -1;
                    }
                }
                if (stepY == 0) {
                    if (screenDY > 0) {
                        stepY = 1;
                    } else if (screenDY < 0) {
                        stepY = -1;
                    }
                }
                moveCamera(lastViewOffset[0] + stepX, lastViewOffset[1] + stepY);
                // A step past the target snaps onto it.
                if (worldDX > 0 && lastViewOffset[0] > targetX || worldDX < 0 && lastViewOffset[0] < targetX
                        || worldDY > 0 && lastViewOffset[1] > targetY || worldDY < 0 && lastViewOffset[1] < targetY) {
                    moveCamera(targetX, targetY);
                }
                scrollBackBuffer(oldScreenX, oldScreenY, viewOffset[0], viewOffset[1]);
            }
        }
        // In free play without a glide, the camera snaps to the controlled player and scrolls the
        // buffer only if the screen offset changed.
        if (!scrolling && freePlay && moveCamera(playerX[activeSide], playerY[activeSide])) {
            scrollBackBuffer(viewOffset[2], viewOffset[3], viewOffset[0], viewOffset[1]);
        }
        // Player 0's hit knocks the actor in the player's facing direction for 1280 world units
        // and takes one life, or two with the bonus.
        if (attackTimers[0] > 0 && stepCounters[0] >= 480) {
            stepCounters[0] = 0;
            actorModes[attackTarget] = 0;
            actorStates[attackTarget] = facing[0];
            actorTimers[attackTarget] = 1280;
            actorLives[attackTarget]--;
            if (hasBonus) {
                actorLives[attackTarget]--;
            }
        }
    }

    /**
     * Layers player 0: shadow, then either the attack animation or the body (standing sprite or
     * walk frames), then an overlay for carrying, pushing, standing or walking.
     */
    private static void drawPlayerOne(Graphics graphics) {
        int overlay = 0;
        // During graceTimer the player is hidden for 150 ms of every 300.
        if (graceTimer > -1 && frameCounter % 300 < 150) {
            return;
        }
        project(playerX[0], playerY[0]);
        int x = outX - viewOffset[0] + 65;
        int y = outY - viewOffset[1] + 55;
        Resources.drawSprite(x, y, 423, graphics);
        if (attackTimers[0] > 0) {
            // Four attack frames of 120 ms.
            int frame = stepCounters[0] / 120 % 4;
            int anim;
            switch (facing[0]) {
                case 0:
                    anim = 26;
                    break;
                case 1:
                    anim = 25;
                    break;
                case 2:
                    anim = 27;
                    break;
                default:
                    anim = 28;
                    break;
            }
            Resources.drawFrame(x, y, anim, frame, graphics);
            return;
        }
        // Example: speed 33 gives 28800 / 33 / 8 = 109 ms per walk frame, over eight frames.
        int frameTime = 28800 / playerSpeed[0] / 8;
        int frame = stepCounters[0] / frameTime % 8;
        if (stepCounters[0] == 0) {
            int sprite;
            switch (facing[0]) {
                case 0:
                    sprite = 619;
                    break;
                case 1:
                    sprite = 618;
                    break;
                case 2:
                    sprite = 620;
                    break;
                default:
                    sprite = 621;
                    break;
            }
            Resources.drawSprite(x, y, sprite, graphics);
        } else {
            int anim;
            switch (facing[0]) {
                case 0:
                    overlay = 29;
                    anim = 41;
                    break;
                case 1:
                    overlay = 24;
                    anim = 40;
                    break;
                case 2:
                    overlay = 30;
                    anim = 42;
                    break;
                default:
                    overlay = 31;
                    anim = 43;
                    break;
            }
            Resources.drawFrame(x, y, anim, frame, graphics);
        }
        if (heldEntity != -1) {
            int sprite;
            switch (facing[0]) {
                case 0:
                    sprite = 78;
                    break;
                case 1:
                    sprite = 77;
                    break;
                case 2:
                    sprite = 79;
                    break;
                default:
                    sprite = 80;
                    break;
            }
            Resources.drawSprite(x, y, sprite, graphics);
            return;
        }
        if (grabbing) {
            int sprite;
            switch (facing[0]) {
                case 0:
                    sprite = 88;
                    break;
                case 1:
                    sprite = 87;
                    break;
                case 2:
                    sprite = 89;
                    break;
                default:
                    sprite = 90;
                    break;
            }
            Resources.drawSprite(x, y, sprite, graphics);
            return;
        }
        if (stepCounters[0] == 0) {
            int sprite;
            switch (facing[0]) {
                case 0:
                    sprite = 84;
                    break;
                case 1:
                    sprite = 63;
                    break;
                case 2:
                    sprite = 93;
                    break;
                default:
                    sprite = 102;
                    break;
            }
            Resources.drawSprite(x, y, sprite, graphics);
            return;
        }
        Resources.drawFrame(x, y, overlay, frame, graphics);
    }

    /**
     * Player 1 has one layer. It shows the attack animation during the frame of a stun, walk
     * frames of 14400 / speed / 8 ms (54 at speed 33), and a standing sprite whenever its clock is
     * 0.
     */
    private static void drawPlayerTwo(Graphics graphics) {
        if (graceTimer > -1 && frameCounter % 300 < 150) {
            return;
        }
        project(playerX[1], playerY[1]);
        int x = outX - viewOffset[0] + 65;
        int y = outY - viewOffset[1] + 55;
        Resources.drawSprite(x, y, 423, graphics);
        int frames;
        int frameTime;
        int anim;
        if (attackTimers[1] != -1) {
            frames = 4;
            frameTime = 120;
            switch (facing[1]) {
                case 0:
                    anim = 34;
                    break;
                case 1:
                    anim = 33;
                    break;
                case 2:
                    anim = 35;
                    break;
                default:
                    anim = 36;
                    break;
            }
        } else {
            frames = 8;
            frameTime = 14400 / playerSpeed[1] / 8;
            switch (facing[1]) {
                case 0:
                    anim = 37;
                    break;
                case 1:
                    anim = 32;
                    break;
                case 2:
                    anim = 38;
                    break;
                default:
                    anim = 39;
                    break;
            }
        }
        if (stepCounters[1] == 0) {
            int sprite;
            switch (facing[1]) {
                case 0:
                    sprite = 251;
                    break;
                case 1:
                    sprite = 250;
                    break;
                case 2:
                    sprite = 252;
                    break;
                default:
                    sprite = 253;
                    break;
            }
            Resources.drawSprite(x, y, sprite, graphics);
            return;
        }
        Resources.drawFrame(x, y, anim, stepCounters[1] / frameTime % frames, graphics);
    }

    /**
     * Mode 3 saves the current direction in actorTimers as the heading before the detour. Mode 4
     * keeps the timer, and every other mode resets it.
     */
    private static void setActorMode(int actor, byte mode) {
        if (mode == 3) {
            actorTimers[actor] = actorDirs[actor];
        } else if (mode != 4) {
            actorTimers[actor] = 0;
        }
        actorModes[actor] = mode;
    }

    /**
     * Moves the current scene's actors and, in one extra pass, the partner actor. Active actors
     * choose a heading toward a player, walk, detour around obstacles and attack. Knocked-back
     * actors slide and then die or are stunned, and stunned actors recover.
     */
    private static void updateActors(int elapsed) {
        int extra = 0;
        int isPartner = 0;
        if (targetSide != -1 && freePlay && playerState[targetSide] == 4) {
            extra = 1;
        }
        // The extra iteration exists only while the partner is active in free play.
        for (short actor = sceneRanges[currentScene][1]; actor < sceneRanges[currentScene + 1][1] + extra; actor++) {
            if (actor == sceneRanges[currentScene + 1][1]) {
                actor = (short) (actorCount - 1);
                isPartner = 1;
            }
            int startedAttack = 0;
            // Actors move only in the players' scene, except the target of a scripted move or
            // attack.
            if (currentScene == playerScene
                    || (scriptState == 13 || scriptState == 15) && actionType == 1 && actionIndex == actor) {
                if (actorStates[actor] == 4) {
                    int x = actorX[actor];
                    int y = actorY[actor];
                    int startX = x;
                    int startY = y;
                    // Example: speed 33 at 30 ms gives 30 units, and the boss gets 37.
                    short step = (short) (elapsed * actorSpeedDef[actorKinds[actor]] >> 5);
                    if (bossIndex == actor) {
                        step += step / 4;
                    }
                    if (step <= 0) {
                        step = 1;
                    }
                    if (scriptState == 13 && actionType == 1 && actionIndex == actor) {
                        actionLeft -= step;
                        if (actionLeft <= 0) {
                            step += actionLeft;
                            nextScriptCommand();
                        }
                    }
                    // The partner heads for the other player; other actors chase the nearer player
                    // by x plus y distance. Player 0 is chosen when preferred and active, or when
                    // player 1 is not active.
                    int nearSecond = 0;
                    if (isPartner != 0) {
                        if (targetSide == 0) {
                            nearSecond = 1;
                        }
                    } else if (Math.abs(playerX[0] - x) + Math.abs(playerY[0] - y)
                            > Math.abs(playerX[1] - x) + Math.abs(playerY[1] - y)) {
                        nearSecond = 1;
                    }
                    short targetX;
                    short targetY;
                    int target;
                    if (nearSecond == 0 && playerState[0] == 4 || playerState[1] != 4) {
                        targetX = playerX[0];
                        targetY = playerY[0];
                        target = 0;
                    } else {
                        targetX = playerX[1];
                        targetY = playerY[1];
                        target = 1;
                    }
                    switch (actorModes[actor]) {
                        case 0:
                            {
                                // Half the time the actor heads along x toward the target,
                                // otherwise along y.
                                int coin = GameMain.randomInRange(0, 1, GameMain.random);
                                if (actorX[actor] < targetX && coin == 0) {
                                    actorDirs[actor] = 1;
                                } else if (actorX[actor] >= targetX && coin == 0) {
                                    actorDirs[actor] = 3;
                                } else if (actorY[actor] < targetY) {
                                    actorDirs[actor] = 2;
                                } else {
                                    actorDirs[actor] = 0;
                                }
                                setActorMode(actor, (byte) 1);
                                break;
                            }
                        case 1:
                            {
                                // Blocked walking starts a detour, and lining up with the target
                                // turns the actor toward it. Otherwise the heading is chosen again
                                // after 1500 ms.
                                boolean blocked = moveActor(actorDirs[actor], actor, step, x, y);
                                x = outX;
                                y = outY;
                                if (scriptState == 13 && actionType == 1 && actionIndex == actor) {
                                    break;
                                }
                                if (blocked) {
                                    setActorMode(actor, (byte) 3);
                                    break;
                                }
                                if (alignWithTarget(actor, targetX, targetY)) {
                                    actorDirs[actor] = (byte) outX;
                                    actorTimers[actor] = 0;
                                    break;
                                }
                                actorTimers[actor] += elapsed;
                                if (actorTimers[actor] >= 1500) {
                                    actorTimers[actor] = 0;
                                    setActorMode(actor, (byte) 0);
                                }
                                break;
                            }
                        case 2:
                            // The partner deals no damage.
                            if (isPartner == 0) {
                                actorTimers[actor] -= elapsed;
                                if (freePlay) {
                                    playerHit[target] = true;
                                }
                                // Each time the timer runs out, a new attack starts and the timer
                                // restarts at 1000 ms. Melee kinds mark the victim for when the
                                // animation ends; kinds 4, 5 and 6 hit at once.
                                if (actorTimers[actor] <= 0) {
                                    actorTimers[actor] = 1000;
                                    actorSteps[actor] = 1;
                                    actorFlags[actor] = (byte) GameMain.randomInRange(0, 1, GameMain.random);
                                    if (freePlay) {
                                        if (actorKinds[actor] != 4 && actorKinds[actor] != 5 && actorKinds[actor] != 6) {
                                            // Example: target 1 adds (1 + 1) << 4 = 32 to the
                                            // flags.
                                            actorFlags[actor] += target + 1 << 4;
                                        } else if (!invincible && graceTimer == -1) {
                                            playerHealth[target] -= actorDamage[actorKinds[actor]];
                                            hurtTimers[target] = 600;
                                            if (bossIndex == actor) {
                                                // Example: a boss of kind 2 deals 30 + 15 = 45.
                                                playerHealth[target] -= actorDamage[actorKinds[actor]] / 2;
                                            }
                                        }
                                        if (target == 1 && scriptState == 1) {
                                            jumpToNextScript();
                                        }
                                        if (playerHealth[target] <= 0) {
                                            inputBits = 0;
                                            showMessage(new String[]{text(69)}, null, false, dialogStyle);
                                            scriptState = 24;
                                            currentNodeId = 666;
                                            deathFlag = true;
                                        }
                                    }
                                }
                            }
                            break;
                        case 3:
                            // Right after being blocked, actorTimers holds the old heading. A
                            // blocked heading of 0 or 2 turns along x toward the target; otherwise
                            // the actor turns along y.
                            if (actorX[actor] < targetX && (actorTimers[actor] == 0 || actorTimers[actor] == 2)) {
                                actorDirs[actor] = 1;
                            } else if (actorX[actor] >= targetX && (actorTimers[actor] == 0 || actorTimers[actor] == 2)) {
                                actorDirs[actor] = 3;
                            } else if (actorY[actor] < targetY) {
                                actorDirs[actor] = 2;
                            } else {
                                actorDirs[actor] = 0;
                            }
                            // Multiplying by 9 stores the old heading in both fields. Example:
                            // heading 2 gives 18, whose bits 3 and up and bits 0 to 2 both read 2.
                            // Mode 4 then keeps bits 0 to 2 as the original heading and uses bits
                            // 3 and up as the direction it probes.
                            actorTimers[actor] += actorTimers[actor] << 3;
                            setActorMode(actor, (byte) 4);
                            break;
                        case 4:
                            {
                                int probeX = x;
                                int probeY = y;
                                // Probes one step in the stored direction.
                                if (actorTimers[actor] >> 3 == 3) {
                                    probeX -= step;
                                } else if (actorTimers[actor] >> 3 == 1) {
                                    probeX += step;
                                } else if (actorTimers[actor] >> 3 == 0) {
                                    probeY -= step;
                                } else if (actorTimers[actor] >> 3 == 2) {
                                    probeY += step;
                                }
                                if (!checkMoveCollision(probeX - (actorSize >> 1), probeY - (actorSize >> 1),
                                        probeX + (actorSize >> 1), probeY + (actorSize >> 1), actorDirs[actor], (byte) 1,
                                        actor, true)) {
                                    // The probe is free and matches the original heading, so the
                                    // actor resumes walking in it.
                                    if (actorTimers[actor] >> 3 == (actorTimers[actor] & 7)) {
                                        actorDirs[actor] = (byte) (actorTimers[actor] & 7);
                                        setActorMode(actor, (byte) 1);
                                        break;
                                    }
                                    // The probe is free but is not the original heading. The actor
                                    // turns into the probed direction, stores the opposite of the
                                    // direction just walked as the next probe, and takes one step
                                    // in each.
                                    if (actorDirs[actor] == 3) {
                                        actorDirs[actor] = (byte) (actorTimers[actor] >> 3);
                                        actorTimers[actor] = (actorTimers[actor] & 7) + 8;
                                    } else if (actorDirs[actor] == 1) {
                                        actorDirs[actor] = (byte) (actorTimers[actor] >> 3);
                                        actorTimers[actor] = (actorTimers[actor] & 7) + 24;
                                    } else if (actorDirs[actor] == 0) {
                                        actorDirs[actor] = (byte) (actorTimers[actor] >> 3);
                                        actorTimers[actor] = (actorTimers[actor] & 7) + 16;
                                    } else {
                                        actorDirs[actor] = (byte) (actorTimers[actor] >> 3);
                                        actorTimers[actor] = actorTimers[actor] & 7;
                                    }
                                    moveActor(actorDirs[actor], actor, step, x, y);
                                    moveActor((byte) (actorTimers[actor] >> 3), actor, step, outX, outY);
                                    x = outX;
                                    y = outY;
                                    break;
                                }
                                // The probe is blocked, so the actor keeps walking. If that walk
                                // is blocked by a figure or entity it starts over in mode 0.
                                // Against a wall it stores the blocked direction as the probe and
                                // turns perpendicular.
                                boolean blocked = moveActor(actorDirs[actor], actor, step, x, y);
                                x = outX;
                                y = outY;
                                if (blocked) {
                                    if (hitMode == 0) {
                                        setActorMode(actor, (byte) 0);
                                        break;
                                    }
                                    byte oldDir = (byte) (actorTimers[actor] >> 3);
                                    actorTimers[actor] = (actorTimers[actor] & 7) + (actorDirs[actor] << 3);
                                    if (actorDirs[actor] != 3 && actorDirs[actor] != 1) {
                                        if (oldDir == 1) {
                                            actorDirs[actor] = 3;
                                            break;
                                        }
                                        actorDirs[actor] = 1;
                                        break;
                                    }
                                    if (oldDir == 0) {
                                        actorDirs[actor] = 2;
                                        break;
                                    }
                                    actorDirs[actor] = 0;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    // Range check, skipped during a scripted attack so that attack cannot be cut
                    // short.
                    if (scriptState != 15 || actionType != 1 || actionIndex != actor) {
                        if (actorKinds[actor] != 4 && actorKinds[actor] != 5 && actorKinds[actor] != 6) {
                            // The partner gets twice the reach.
                            short extraReach = 0;
                            if (isPartner != 0) {
                                extraReach = actorReach;
                            }
                            computeFrontBox(x, y, actorDirs[actor], actorSize, actorReach + extraReach);
                            // Melee kinds attack while the target's box is inside the front box,
                            // and return to mode 0 when it leaves. A new melee attack starts at
                            // once, since setActorMode clears the timer.
                            if (rectsOverlap(outX, outY, outZ, hitIndex, targetX - (playerSize >> 1),
                                    targetY - (playerSize >> 1), targetX + (playerSize >> 1), targetY + (playerSize >> 1))) {
                                if (actorModes[actor] != 2) {
                                    setActorMode(actor, (byte) 2);
                                    actorSteps[actor] = 0;
                                    startedAttack = 1;
                                }
                            } else if (actorModes[actor] == 2) {
                                setActorMode(actor, (byte) 0);
                            }
                        } else {
                            int inRange = 0;
                            int dx = Math.abs(actorX[actor] - targetX);
                            int dy = Math.abs(actorY[actor] - targetY);
                            // Kinds 4, 5 and 6 attack within 1536 world units, by x plus y and by
                            // straight distance, with a clear line of sight. Their first shot
                            // waits 1000 ms.
                            if (dx + dy <= 1536 && sqrt(dx * dx + dy * dy) <= 1536
                                    && !isLineBlocked(actorX[actor], actorY[actor], targetX, targetY, actor)) {
                                if (actorModes[actor] != 2) {
                                    setActorMode(actor, (byte) 2);
                                    actorSteps[actor] = 0;
                                    actorTimers[actor] = 1000;
                                    startedAttack = 1;
                                }
                                inRange = 1;
                            }
                            if (actorModes[actor] == 2 && inRange == 0) {
                                setActorMode(actor, (byte) 0);
                            }
                        }
                    }
                    actorX[actor] = (short) x;
                    actorY[actor] = (short) y;
                    // The partner's movement is the player's movement.
                    if (isPartner != 0) {
                        playerX[targetSide] = actorX[actor];
                        playerY[targetSide] = actorY[actor];
                        facing[targetSide] = actorDirs[actor];
                        if (x == startX && y == startY
                                && (targetSide != 0 || attackTimers[targetSide] <= 0 || stepCounters[targetSide] == 0)
                                && (targetSide != 1 || attackTimers[targetSide] == -1)) {
                            stepCounters[targetSide] = 0;
                        } else {
                            stepCounters[targetSide] += elapsed;
                            if (targetSide == 1 && scriptState == 1) {
                                jumpToNextScript();
                            }
                        }
                    } else if ((x == startX && y == startY || startedAttack != 0)
                            && (actorModes[actor] != 2 || actorSteps[actor] == 0)) {
                        // The animation clock resets when the actor stood still or just started an
                        // attack, unless an attack is already running.
                        actorSteps[actor] = 0;
                    } else {
                        actorSteps[actor] += elapsed;
                    }
                    // A full attack lasts the frame count of column 0 of actorAnims times
                    // animSpeed: 6 frames take 822 ms.
                    if (isPartner == 0 && actorModes[actor] == 2
                            && actorSteps[actor] >= Resources.frameCount(actorAnims[actorKinds[actor]][0]) * animSpeed) {
                        actorSteps[actor] = 0;
                        // A scripted attack advances the script when it ends.
                        if (scriptState == 15 && actionType == 1 && actionIndex == actor) {
                            nextScriptCommand();
                        } else if ((actorFlags[actor] & 0x30) != 0) {
                            // Otherwise a marked melee hit lands now, unless the player is
                            // protected.
                            int victim = ((actorFlags[actor] & 0x30) >> 4) - 1;
                            if (!invincible && graceTimer == -1) {
                                playerHealth[victim] -= actorDamage[actorKinds[actor]];
                                hurtTimers[victim] = 600;
                                if (bossIndex == actor) {
                                    playerHealth[victim] -= actorDamage[actorKinds[actor]] / 2;
                                }
                                if (victim == 1 && scriptState == 1) {
                                    jumpToNextScript();
                                }
                                if (playerHealth[victim] <= 0) {
                                    inputBits = 0;
                                    showMessage(new String[]{text(69)}, null, false, dialogStyle);
                                    scriptState = 24;
                                    currentNodeId = 666;
                                    deathFlag = true;
                                }
                            }
                        }
                    }
                } else if (actorStates[actor] <= 3) {
                    // Knockback: the actor slides at 120 units per 32 ms in the state's direction
                    // until it hits something or has travelled actorTimers units. Example: 1280
                    // units in 32 ms steps of 120 take 11 updates.
                    int x = actorX[actor];
                    int y = actorY[actor];
                    short step;
                    if ((step = (short) (elapsed * 120 >> 5)) <= 0) {
                        step = 1;
                    }
                    if (actorStates[actor] == 3) {
                        x -= step;
                    } else if (actorStates[actor] == 1) {
                        x += step;
                    } else if (actorStates[actor] == 0) {
                        y -= step;
                    } else if (actorStates[actor] == 2) {
                        y += step;
                    }
                    int stopped = 0;
                    if (checkMoveCollision(x - (actorSize >> 1), y - (actorSize >> 1), x + (actorSize >> 1),
                            y + (actorSize >> 1), actorStates[actor], (byte) 1, actor, true)) {
                        if (outX != -666) {
                            x += outX + outZ;
                        } else if (outY != -666) {
                            y += outY + outZ;
                        }
                        stopped = 1;
                    } else {
                        actorTimers[actor] -= step;
                        if (actorTimers[actor] <= 0) {
                            stopped = 1;
                        }
                    }
                    // At the end the actor dies if it is out of lives; otherwise it is stunned for
                    // 1000 ms.
                    if (stopped != 0) {
                        actorTimers[actor] = 1000;
                        if (actorLives[actor] <= 0) {
                            actorStates[actor] = 5;
                            short points = actorScore[actorKinds[actor]];
                            // The boss scores ten times as much and stops being the boss.
                            if (bossIndex == actor) {
                                points *= 10;
                                bossIndex = -1;
                            }
                            addScore(points, actorX[actor], actorY[actor]);
                            killCounts[currentScene]++;
                            // Counter nodes may fire on this kill.
                            checkTriggers(true, actor);
                        } else {
                            actorStates[actor] = 6;
                        }
                    }
                    actorX[actor] = (short) x;
                    actorY[actor] = (short) y;
                    actorSteps[actor] = 0;
                } else if (actorStates[actor] == 6) {
                    // The stun ends when its timer runs out, and the actor goes back to choosing a
                    // heading.
                    actorTimers[actor] -= elapsed;
                    if (actorTimers[actor] <= 0) {
                        setActorMode(actor, (byte) 0);
                        actorStates[actor] = 4;
                    }
                    actorSteps[actor] = 0;
                } else if (actorStates[actor] == 7) {
                    actorSteps[actor] = 0;
                }
            }
        }
    }

    /**
     * Steps one unit of step in one direction and pushes back on collision. It returns the
     * resulting position in outX and outY, and true when blocked.
     */
    private static boolean moveActor(byte dir, short actor, short step, int x, int y) {
        if (dir == 3) {
            x -= step;
        } else if (dir == 1) {
            x += step;
        } else if (dir == 0) {
            y -= step;
        } else if (dir == 2) {
            y += step;
        }
        if (checkMoveCollision(x - (actorSize >> 1), y - (actorSize >> 1), x + (actorSize >> 1), y + (actorSize >> 1), dir,
                (byte) 1, actor, true)) {
            if (outX != -666) {
                x += outX + outZ;
            } else if (outY != -666) {
                y += outY + outZ;
            }
            outX = x;
            outY = y;
            return true;
        }
        outX = x;
        outY = y;
        return false;
    }

    /**
     * If the target's box and the actor's box share a row band, outX gets 3 or 1, toward the
     * target. Otherwise, if they share a column band, outX gets 0 or 2. Returns false when neither
     * holds.
     */
    private static boolean alignWithTarget(short actor, short targetX, short targetY) {
        int sameRow = 0;
        int sameColumn = 0;
        if (targetY + (playerSize >> 1) >= actorY[actor] - (actorSize >> 1)
                && targetY - (playerSize >> 1) <= actorY[actor] + (actorSize >> 1)) {
            sameRow = 1;
        } else if (targetX + (playerSize >> 1) >= actorX[actor] - (actorSize >> 1)
                && targetX - (playerSize >> 1) <= actorX[actor] + (actorSize >> 1)) {
            sameColumn = 1;
        }
        if (sameRow != 0) {
            if (targetX < actorX[actor]) {
                outX = 3;
            } else if (targetX >= actorX[actor]) {
                outX = 1;
            }
            return true;
        }
        if (sameColumn != 0) {
            if (targetY < actorY[actor]) {
                outX = 0;
            } else if (targetY >= actorY[actor]) {
                outX = 2;
            }
            return true;
        }
        return false;
    }

    /**
     * Picks the animation from mode and direction, then draws the shadow, body and animation
     * layers, with a weapon overlay for kinds 0 and 1 placed at the frame's offset. Knocked-back
     * and stunned actors show a single sprite.
     */
    private static void drawActor(short actor, Graphics graphics) {
        if (actorStates[actor] != 5) {
            int weapon = -1;
            byte kind = actorKinds[actor];
            int frames;
            int frameTime;
            short anim;
            int body;
            if (actorModes[actor] == 2) {
                // Attack frames last animSpeed ms each; walk frames last 28800 / speed / frames
                // ms.
                frames = Resources.frameCount(actorAnims[kind][0]);
                frameTime = animSpeed;
                switch (actorDirs[actor]) {
                    case 0:
                        if ((actorFlags[actor] & 3) == 0) {
                            anim = actorAnims[kind][0];
                        } else {
                            anim = actorAnims[kind][1];
                        }
                        body = 41;
                        if (kind == 0) {
                            weapon = 68;
                        }
                        if (kind != 1) {
                            break;
                        }
                        if ((actorFlags[actor] & 3) == 0) {
                            weapon = 72;
                            break;
                        }
                        weapon = 72;
                        break;
                    case 1:
                        if ((actorFlags[actor] & 3) == 0) {
                            anim = actorAnims[kind][2];
                        } else {
                            anim = actorAnims[kind][3];
                        }
                        body = 40;
                        if (kind == 0) {
                            weapon = 67;
                        }
                        if (kind != 1) {
                            break;
                        }
                        if ((actorFlags[actor] & 3) == 0) {
                            weapon = 71;
                            break;
                        }
                        weapon = 71;
                        break;
                    case 2:
                        if ((actorFlags[actor] & 3) == 0) {
                            anim = actorAnims[kind][4];
                        } else {
                            anim = actorAnims[kind][5];
                        }
                        body = 42;
                        if (kind == 0) {
                            weapon = 69;
                        }
                        if (kind != 1) {
                            break;
                        }
                        if ((actorFlags[actor] & 3) == 0) {
                            weapon = 73;
                            break;
                        }
                        weapon = 73;
                        break;
                    default:
                        if ((actorFlags[actor] & 3) == 0) {
                            anim = actorAnims[kind][6];
                        } else {
                            anim = actorAnims[kind][7];
                        }
                        body = 43;
                        if (kind == 0) {
                            weapon = 70;
                        }
                        if (kind != 1) {
                            break;
                        }
                        if ((actorFlags[actor] & 3) == 0) {
                            weapon = 74;
                            break;
                        }
                        weapon = 74;
                        break;
                }
            } else {
                frames = Resources.frameCount(actorAnims[kind][8]);
                frameTime = 28800 / actorSpeedDef[kind] / frames;
                switch (actorDirs[actor]) {
                    case 0:
                        anim = actorAnims[kind][8];
                        body = 41;
                        if (kind == 0) {
                            weapon = 68;
                        }
                        if (kind != 1) {
                            break;
                        }
                        weapon = 72;
                        break;
                    case 1:
                        anim = actorAnims[kind][9];
                        body = 40;
                        if (kind == 0) {
                            weapon = 67;
                        }
                        if (kind != 1) {
                            break;
                        }
                        weapon = 71;
                        break;
                    case 2:
                        anim = actorAnims[kind][10];
                        body = 42;
                        if (kind == 0) {
                            weapon = 69;
                        }
                        if (kind != 1) {
                            break;
                        }
                        weapon = 73;
                        break;
                    default:
                        anim = actorAnims[kind][11];
                        body = 43;
                        if (kind == 0) {
                            weapon = 70;
                        }
                        if (kind != 1) {
                            break;
                        }
                        weapon = 74;
                        break;
                }
            }
            project(actorX[actor], actorY[actor]);
            int x = outX - viewOffset[0] + 65;
            int y = outY - viewOffset[1] + 55;
            // Attack frames use actorSteps, which each attack restarts from 0.
            int frame = actorSteps[actor] / frameTime % frames;
            Resources.drawSprite(x, y, 423, graphics);
            if (actorStates[actor] <= 3) {
                Resources.drawSprite(x, y, knockbackSprites[kind][actorStates[actor]], graphics);
                return;
            }
            if (actorStates[actor] == 6) {
                Resources.drawSprite(x, y, stunnedSprites[kind][actorDirs[actor]], graphics);
                return;
            }
            if (kind != 3) {
                // Standing frame is 2, or 0 for kinds 0 and 1.
                if (actorSteps[actor] == 0) {
                    frame = 2;
                    if (kind == 0 || kind == 1) {
                        frame = 0;
                    }
                }
                if (actorModes[actor] == 2) {
                    if (kind != 6 && kind != 5) {
                        Resources.drawFrame(x, y, body, 0, graphics);
                    } else {
                        Resources.drawFrame(x, y, body, 4, graphics);
                    }
                } else if (actorSteps[actor] == 0) {
                    switch (actorDirs[actor]) {
                        case 0:
                            Resources.drawSprite(x, y, 619, graphics);
                            break;
                        case 1:
                            Resources.drawSprite(x, y, 618, graphics);
                            break;
                        case 2:
                            Resources.drawSprite(x, y, 620, graphics);
                            break;
                        default:
                            Resources.drawSprite(x, y, 621, graphics);
                            break;
                    }
                } else {
                    Resources.drawFrame(x, y, body, frame, graphics);
                }
                Resources.drawFrame(x, y, anim, frame, graphics);
            } else if (actorSteps[actor] == 0) {
                // Kind 3 has its own standing sprites and no body layer.
                switch (actorDirs[actor]) {
                    case 0:
                        Resources.drawSprite(x, y, 19, graphics);
                        break;
                    case 1:
                        Resources.drawSprite(x, y, 13, graphics);
                        break;
                    case 2:
                        Resources.drawSprite(x, y, 25, graphics);
                        break;
                    default:
                        Resources.drawSprite(x, y, 31, graphics);
                        break;
                }
            } else {
                Resources.drawFrame(x, y, anim, frame, graphics);
            }
            if (kind != 0 && kind != 1) {
                return;
            }
            // The weapon position comes from the frame info of the current animation frame.
            short[] info = Resources.getFrameInfo(anim, frame);
            if (actorModes[actor] == 2) {
                Resources.drawFrame(x + info[0], y + info[1], weapon, frame, graphics);
                return;
            }
            Resources.drawFrame(x + info[0], y + info[1], weapon, 0, graphics);
        }
    }

    // size of an entity type, stored in outX and outY
    private static void entitySize(int type) {
        // Sizes are width along x and depth along y, in world units. A zero side makes a flat box;
        // for example type 319 is a strip 1024 long. Unlisted types get 512 by 0.
        switch (type) {
            case -385:
            case 314:
            case 315:
            case 326:
            case 327:
            case 328:
            case 330:
            case 331:
            case 332:
            case 333:
            case 413:
            case 414:
                outX = 0;
                outY = 512;
                return;
            case 297:
                outX = 500;
                outY = 500;
                return;
            case 302:
            case 388:
                outX = 64;
                outY = 64;
                return;
            case 303:
            case 313:
            case 335:
            case 338:
            case 339:
            case 341:
            case 342:
            case 383:
            case 384:
            case 385:
            case 386:
            case 393:
            case 395:
            case 400:
            case 408:
            case 415:
                outX = 128;
                outY = 128;
                return;
            case 304:
                outX = 512;
                outY = 512;
                return;
            case 305:
                outX = 1280;
                outY = 934;
                return;
            case 306:
            case 307:
            case 308:
            case 309:
                outX = 192;
                outY = 242;
                return;
            case 310:
            case 340:
                outX = 32;
                outY = 32;
                return;
            case 311:
                outX = 406;
                outY = 32;
                return;
            case 312:
            case 398:
            case 399:
                outX = 1024;
                outY = 512;
                return;
            case 319:
                outX = 1024;
                outY = 0;
                return;
            case 329:
                outX = 0;
                outY = 1024;
                return;
            case 334:
                outX = 512;
                outY = 64;
                return;
            case 336:
                outX = 682;
                outY = 302;
                return;
            case 343:
                outX = 342;
                outY = 242;
                return;
            case 344:
                outX = 256;
                outY = 512;
                return;
            case 345:
            case 353:
            case 354:
            case 355:
            case 356:
            case 358:
            case 359:
            case 360:
            case 361:
            case 362:
            case 363:
            case 364:
            case 365:
            case 366:
            case 373:
            case 374:
            case 375:
            case 410:
                outX = 256;
                outY = 256;
                return;
            case 376:
                outX = 512;
                outY = 180;
                return;
            case 387:
                outX = 556;
                outY = 542;
                return;
            case 389:
                outX = 256;
                outY = 128;
                return;
            case 390:
                outX = 982;
                outY = 512;
                return;
            case 391:
            case 392:
                outX = 492;
                outY = 482;
                return;
            case 394:
                outX = 1024;
                outY = 542;
                return;
            case 401:
            case 407:
                outX = 1050;
                outY = 1050;
                return;
            case 402:
            case 403:
            case 404:
            case 405:
                outX = 1110;
                outY = 604;
                return;
            case 406:
                outX = 556;
                outY = 1146;
                return;
            case 411:
                outX = 236;
                outY = 512;
                return;
            default:
                outX = 512;
                outY = 0;
                return;
        }
    }

    /**
     * Types player 0 can push and carry.
     */
    private static boolean isPushable(int type) {
        switch (type) {
            case 297:
            case 302:
            case 304:
            case 306:
            case 307:
            case 308:
            case 309:
            case 383:
            case 387:
            case 388:
            case 390:
            case 394:
            case 401:
            case 402:
            case 406:
            case 410:
                return true;
            default:
                return false;
        }
    }

    /**
     * Drawn before the figures and skipped by the blocking and line-of-sight checks.
     */
    private static boolean isFloorItem(int type) {
        switch (type) {
            case 312:
            case 342:
            case 384:
            case 385:
            case 393:
            case 395:
                return true;
            default:
                return false;
        }
    }

    /**
     * Drawn over the figures by paint, never sorted, and skipped by collision checks.
     */
    private static boolean isDecoration(int type) {
        switch (type) {
            case 293:
            case 294:
            case 295:
            case 296:
            case 298:
            case 396:
                return true;
            default:
                return false;
        }
    }

    /**
     * Types collected on touch by collectPickup.
     */
    private static boolean isPickup(int type) {
        switch (type) {
            case 313:
            case 335:
            case 338:
            case 341:
            case 342:
            case 386:
            case 393:
            case 395:
            case 415:
                return true;
            default:
                return false;
        }
    }

    /**
     * Applies a pickup's effect for the controlled player and removes the pickup.
     */
    private static void collectPickup(int entity) {
        switch (entityTypes[entity]) {
            case 313:
                addScore((short) 10, entityX[entity], entityY[entity]);
                break;
            case 335:
                addScore((short) 50, entityX[entity], entityY[entity]);
                break;
            case 338:
                addScore((short) 100, entityX[entity], entityY[entity]);
                break;
            case 341:
                addFloatingText(78, entityX[entity], entityY[entity]);
                hasSpeedup = true;
                break;
            case 342:
            case 393:
            case 395:
                // Healing pickups are left in place while the controlled player is at full health.
                if (playerHealth[activeSide] == maxHealth[activeSide]) {
                    return;
                }
                addFloatingText(75, entityX[entity], entityY[entity]);
                if (entityTypes[entity] == 342) {
                    addHealth(activeSide, (short) 30);
                }
                if (entityTypes[entity] == 393) {
                    addHealth(activeSide, (short) 20);
                }
                if (entityTypes[entity] == 395) {
                    addHealth(activeSide, (short) 10);
                }
                break;
            case 386:
                addFloatingText(76, entityX[entity], entityY[entity]);
                hasExtraCard = true;
                break;
            case 415:
                addFloatingText(77, entityX[entity], entityY[entity]);
                hasBonus = true;
                break;
            default:
                break;
        }
        entityKinds[entity] = 5;
    }

    /**
     * Slides entities whose kind is 0 to 3, in the players' scene or when a script moves them. A
     * sliding block knocks back every actor it touches, taking a life. It stops on a live actor or
     * any other obstacle, is moved clear and removed, and scores the kill bonus.
     */
    private static void updateEntities(int elapsed) {
        for (short entity = sceneRanges[currentScene][0]; entity < sceneRanges[currentScene + 1][0]; entity++) {
            if ((currentScene == playerScene || scriptState == 13 && actionType == 0 && actionIndex == entity)
                    && entityKinds[entity] <= 3) {
                short newX = entityX[entity];
                short newY = entityY[entity];
                short step;
                if ((step = (short) (elapsed * moveSpeed >> 5)) <= 0) {
                    step = 1;
                }
                if (scriptState == 13 && actionType == 0 && actionIndex == entity) {
                    // Type 305 eases in over its last 2048 units and out over its first 2048.
                    // Example: 1024 units left gives (1104 * 1000 / 2048) = 539, so a step of 120
                    // becomes 64.
                    if (entityTypes[entity] == 305 && actionLeft < 2048) {
                        if ((step = (short) (step * ((actionLeft + 80) * 1000 / 2048) / 1000)) <= 0) {
                            step = 1;
                        }
                    } else if (entityTypes[entity] == 305 && actionTargetX - actionLeft < 2048
                            && (step = (short) (step * ((actionTargetX - actionLeft + 80) * 1000 / 2048) / 1000)) <= 0) {
                        step = 1;
                    }
                    actionLeft -= step;
                    // At the end of a scripted move the entity comes to rest (kind 4) instead of
                    // being removed.
                    if (actionLeft <= 0) {
                        step += actionLeft;
                        entityKinds[entity] = 4;
                        nextScriptCommand();
                    }
                }
                if (entityKinds[entity] == 3) {
                    newX -= step;
                } else if (entityKinds[entity] == 1) {
                    newX += step;
                } else if (entityKinds[entity] == 0) {
                    newY -= step;
                } else if (entityKinds[entity] == 2) {
                    newY += step;
                }
                entitySize(entityTypes[entity]);
                entityX[entity] = newX;
                entityY[entity] = newY;
                int left = newX - (outX >> 1);
                int top = newY - (outY >> 1);
                int right = newX + (outX >> 1);
                int bottom = newY + (outY >> 1);
                int stopped = 0;
                for (short actor = sceneRanges[currentScene][1]; actor < sceneRanges[currentScene + 1][1]; actor++) {
                    if (actorStates[actor] != 5 && actorLives[actor] > 0 && rectsOverlap(left, top, right, bottom,
                            actorX[actor] - (actorSize >> 1), actorY[actor] - (actorSize >> 1),
                            actorX[actor] + (actorSize >> 1), actorY[actor] + (actorSize >> 1))) {
                        // Standing actors (state 7) stop the block but are not knocked back or
                        // hurt.
                        if (actorStates[actor] != 7) {
                            actorStates[actor] = entityKinds[entity];
                            actorTimers[actor] = 1280;
                            actorLives[actor]--;
                        }
                        // Actors out of lives count toward the bonus and let the block pass.
                        if (actorLives[actor] <= 0) {
                            blockKills++;
                        } else {
                            stopped = 1;
                            computePush(left, top, right, bottom, actorX[actor] - (actorSize >> 1),
                                    actorY[actor] - (actorSize >> 1), actorX[actor] + (actorSize >> 1),
                                    actorY[actor] + (actorSize >> 1), entityKinds[entity]);
                            mergePush();
                        }
                    }
                }
                // Walls, players and entities stop it too; actors were handled above.
                if (checkMoveCollision(left, top, right, bottom, entityKinds[entity], (byte) 0, entity, false)) {
                    stopped = 1;
                    mergePush();
                }
                if (stopped != 0) {
                    if (hitX != -666) {
                        entityX[entity] += hitX + hitZ;
                    } else if (hitY != -666) {
                        entityY[entity] += hitY + hitZ;
                    }
                    entityKinds[entity] = 5;
                    if (scriptState == 13 && actionType == 0 && actionIndex == entity) {
                        nextScriptCommand();
                    }
                    // blockKills counts kills from -1, so the bonus 10 + 20 + … starts with the
                    // second kill before a block stops. Three kills give 30.
                    if (blockKills > 0) {
                        short bonus = 0;
                        for (int kill = 0; kill < blockKills; kill++) {
                            bonus += (kill + 1) * 10;
                        }
                        addScore(bonus, playerX[0], playerY[0]);
                    }
                    blockKills = -1;
                }
            }
        }
    }

    // entity 666 stands for the entity currently held by the player
    private static void drawEntity(int entity, Graphics graphics) {
        // The held entity is drawn only through 666, 28 px above player 0, or 20 px for three
        // types. Entities sized 256 by 256 get a shadow. Sliding entities are drawn 16 px up over
        // a shadow unless a script is moving them.
        if (heldEntity != entity && (entity == 666 || entityKinds[entity] != 5)) {
            if (entity == 666) {
                project(entityX[heldEntity], entityY[heldEntity]);
            } else {
                project(entityX[entity], entityY[entity]);
            }
            int x = outX - viewOffset[0] + 65;
            int y = outY - viewOffset[1] + 55;
            if (entity != 666) {
                entitySize(entityTypes[entity]);
                if (outX == 256 && outY == 256) {
                    Resources.drawSprite(x, y, 423, graphics);
                }
            }
            if (entity == 666) {
                if (entityTypes[heldEntity] != 402 && entityTypes[heldEntity] != 406 && entityTypes[heldEntity] != 401) {
                    Resources.drawSprite(x, y - 28, entityTypes[heldEntity], graphics);
                    return;
                }
                Resources.drawSprite(x, y - 20, entityTypes[heldEntity], graphics);
                return;
            }
            if (entityKinds[entity] <= 3 && (scriptState != 13 || actionType != 0 || actionIndex != entity)) {
                Resources.drawSprite(x, y, 423, graphics);
                Resources.drawSprite(x, y - 16, entityTypes[entity], graphics);
                return;
            }
            Resources.drawSprite(x, y, entityTypes[entity], graphics);
        }
    }

    /**
     * Makes the wrapping back buffer with even sides and fills it with color 0. If
     * Image.createImage returns null it retries once after System.gc; if that fails too it leaves
     * backGraphics null, which paint checks.
     */
    private static void createBackBuffer(int width, int height, int tileWidth, int tileHeight) {
        bufWidth = width & ~1;
        bufHeight = height & ~1;
        bufHalfW = bufWidth >> 1;
        bufHalfH = bufHeight >> 1;
        isoX = tileWidth;
        isoY = tileHeight;
        backBuffer = Image.createImage(bufWidth, bufHeight);
        if (backBuffer == null) {
            System.gc();
            backBuffer = Image.createImage(bufWidth, bufHeight);
        }
        if (backBuffer == null) {
            return;
        }
        backGraphics = backBuffer.getGraphics();
        backGraphics.setClip(0, 0, 130, 110);
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, bufWidth, bufHeight);
    }

    // redraws only the strips uncovered by moving the view from (oldX, oldY) to (newX, newY)
    private static void scrollBackBuffer(int oldX, int oldY, int newX, int newY) {
        // For a move along x, the strip is the columns newly inside the view. They are cleared in
        // buffer space, wrapping at the right edge, and redrawn; rows work the same way for y.
        // Adding four buffer sizes before the modulo keeps the index non-negative for coordinates
        // down to four sizes below zero.
        int stripTop = newY - bufHalfH;
        int stripBottom = newY + bufHalfH - 1;
        int stripLeft = newX - bufHalfW;
        int stripRight = oldX - bufHalfW - 1;
        if (newX > oldX) {
            stripLeft = oldX + bufHalfW;
            stripRight = newX + bufHalfW - 1;
        }
        if (newX != oldX) {
            int width = stripRight - stripLeft + 1;
            int bufferX = (stripLeft + (bufWidth << 2)) % bufWidth;
            backGraphics.setClip(0, 0, bufWidth, bufHeight);
            backGraphics.fillRect(bufferX, 0, width, bufHeight);
            if (bufferX + width > bufWidth) {
                backGraphics.fillRect(0, 0, bufferX + width - bufWidth, bufHeight);
            }
            drawTiles(stripLeft, stripTop, stripRight, stripBottom);
        }
        int rowLeft = newX - bufHalfW;
        int rowRight = newX + bufHalfW - 1;
        int rowTop = newY - bufHalfH;
        int rowBottom = oldY - bufHalfH - 1;
        if (newY > oldY) {
            rowTop = oldY + bufHalfH;
            rowBottom = newY + bufHalfH - 1;
        }
        if (newY != oldY) {
            int height = rowBottom - rowTop + 1;
            int bufferY = (rowTop + (bufHeight << 2)) % bufHeight;
            backGraphics.setClip(0, 0, bufWidth, bufHeight);
            backGraphics.fillRect(0, bufferY, bufWidth, height);
            if (bufferY + height > bufHeight) {
                backGraphics.fillRect(0, 0, bufWidth, bufferY + height - bufHeight);
            }
            drawTiles(rowLeft, rowTop, rowRight, rowBottom);
        }
    }

    /**
     * Clears and repaints the whole buffer for a view centred at (x, y), as needed after entering
     * a scene or a retry.
     */
    private static void redrawBackBuffer(int x, int y) {
        int left = x - bufHalfW;
        int right = x + bufHalfW - 1;
        int top = y - bufHalfH;
        int bottom = y + bufHalfH - 1;
        backGraphics.setClip(0, 0, bufWidth, bufHeight);
        backGraphics.fillRect(0, 0, bufWidth, bufHeight);
        drawTiles(left, top, right, bottom);
    }

    // draws the wrapping back buffer in four parts
    private static void drawBackBuffer(Graphics graphics, int x, int y, int dx, int dy) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The view centre wraps into buffer space. Example: bufWidth 130 and x 10 give wrapX 10
        // and left -55, so the view crosses the buffer's left edge, and its leftmost 55 px come
        // from the right side of the buffer.
        int wrapX = (x + (bufWidth << 2)) % bufWidth;
        int wrapY = (y + (bufHeight << 2)) % bufHeight;
        int left = wrapX - bufHalfW;
        int top = wrapY - bufHalfH;
        int right = wrapX + bufHalfW;
        int bottom = wrapY + bufHalfH;
        if (left <= 0 && top <= 0) {
            graphics.setClip(-left + dx, -top + dy, bufWidth + left, bufHeight + top);
            graphics.drawImage(backBuffer, -left + dx, -top + dy, 0);
            graphics.setClip(dx, -top + dy, -left, bufHeight + top);
            graphics.drawImage(backBuffer, -bufWidth - left + dx, -top + dy, 0);
            graphics.setClip(dx, dy, -left, -top);
            graphics.drawImage(backBuffer, -bufWidth - left + dx, -bufHeight - top + dy, 0);
            graphics.setClip(-left + dx, dy, bufWidth + left, -top);
            graphics.drawImage(backBuffer, -left + dx, -bufHeight - top + dy, 0);
        } else if (left <= 0 && bottom >= bufHeight) {
            int overY = bottom - bufHeight;
            graphics.setClip(-left + dx, dy, bufWidth + left, bufHeight - overY);
            graphics.drawImage(backBuffer, -left + dx, -overY + dy, 0);
            graphics.setClip(dx, dy, -left, bufHeight - overY);
            graphics.drawImage(backBuffer, -bufWidth - left + dx, -overY + dy, 0);
            graphics.setClip(dx, bufHeight - overY + dy, -left, overY);
            graphics.drawImage(backBuffer, -bufWidth - left + dx, bufHeight - overY + dy, 0);
            graphics.setClip(-left + dx, bufHeight - overY + dy, bufWidth + left, overY);
            graphics.drawImage(backBuffer, -left + dx, bufHeight - overY + dy, 0);
        } else if (right >= bufWidth && top <= 0) {
            int overX = right - bufWidth;
            graphics.setClip(dx, -top + dy, bufWidth - overX, bufHeight + top);
            graphics.drawImage(backBuffer, -overX + dx, -top + dy, 0);
            graphics.setClip(bufWidth - overX + dx, -top + dy, overX, bufHeight + top);
            graphics.drawImage(backBuffer, bufWidth - overX + dx, -top + dy, 0);
            graphics.setClip(bufWidth - overX + dx, dy, overX, -top);
            graphics.drawImage(backBuffer, bufWidth - overX + dx, -bufHeight - top + dy, 0);
            graphics.setClip(dx, dy, bufWidth - overX, -top);
            graphics.drawImage(backBuffer, -overX + dx, -bufHeight - top + dy, 0);
        } else {
            int overX = right - bufWidth;
            int overY = bottom - bufHeight;
            graphics.setClip(dx, dy, bufWidth - overX, bufHeight - overY);
            graphics.drawImage(backBuffer, -overX + dx, -overY + dy, 0);
            graphics.setClip(bufWidth - overX + dx, dy, overX, bufHeight - overY);
            graphics.drawImage(backBuffer, bufWidth - overX + dx, -overY + dy, 0);
            graphics.setClip(bufWidth - overX + dx, bufHeight - overY + dy, overX, overY);
            graphics.drawImage(backBuffer, bufWidth - overX + dx, bufHeight - overY + dy, 0);
            graphics.setClip(dx, bufHeight - overY + dy, bufWidth - overX, overY);
            graphics.drawImage(backBuffer, -overX + dx, bufHeight - overY + dy, 0);
        }
        // Restores the caller's clip.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Clamps the clip rectangle into the buffer. Negative sizes become 0.
     */
    private static void clipToBuffer(Graphics graphics, int x, int y, int width, int height) {
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (width < 0) {
            width = 0;
        }
        if (height < 0) {
            height = 0;
        }
        if (x > bufWidth) {
            x = bufWidth;
        }
        if (y > bufHeight) {
            y = bufHeight;
        }
        if (x + width > bufWidth) {
            width = bufWidth - x;
        }
        if (y + height > bufHeight) {
            height = bufHeight - y;
        }
        graphics.setClip(x, y, width, height);
    }

    /**
     * Repaints the tiles that can reach the rectangle (left, top, right, bottom), given in
     * projected pixels. The rectangle's four corners are turned back into map columns and rows by
     * inverting the projection, widened by one cell and by four more on the far side, and clamped
     * to the map.
     */
    private static void drawTiles(int left, int top, int right, int bottom) {
        renderingBusy = true;
        Graphics graphics = backGraphics;
        // With isoX 16 and isoY 8 this reduces to col = (x + y) / 20 and row = (4y - x) / 40.
        // Example: pixel (16, 4) is column 1, row 0.
        int col1 = ((top << 8) / isoY - (left << 8) / -8) / (1024 / isoY - (isoX << 8) / -8);
        int row1 = ((left << 8) / isoX - (top << 8) / 4) / (-2048 / isoX - (isoY << 8) / 4);
        int col2 = ((bottom << 8) / isoY - (right << 8) / -8) / (1024 / isoY - (isoX << 8) / -8);
        int row2 = ((right << 8) / isoX - (bottom << 8) / 4) / (-2048 / isoX - (isoY << 8) / 4);
        int minCol;
        int maxCol;
        if (col1 < col2) {
            minCol = col1;
            maxCol = col2;
        } else {
            minCol = col2;
            maxCol = col1;
        }
        int minRow;
        int maxRow;
        if (row1 < row2) {
            minRow = row1;
            maxRow = row2;
        } else {
            minRow = row2;
            maxRow = row1;
        }
        // The other two corners are needed because the grid runs diagonally to the screen.
        int col3 = ((bottom << 8) / isoY - (left << 8) / -8) / (1024 / isoY - (isoX << 8) / -8);
        int row3 = ((left << 8) / isoX - (bottom << 8) / 4) / (-2048 / isoX - (isoY << 8) / 4);
        int col4 = ((top << 8) / isoY - (right << 8) / -8) / (1024 / isoY - (isoX << 8) / -8);
        int row4 = ((right << 8) / isoX - (top << 8) / 4) / (-2048 / isoX - (isoY << 8) / 4);
        int otherMinCol;
        int otherMaxCol;
        if (col3 < col4) {
            otherMinCol = col3;
            otherMaxCol = col4;
        } else {
            otherMinCol = col4;
            otherMaxCol = col3;
        }
        int otherMinRow;
        int otherMaxRow;
        if (row3 < row4) {
            otherMinRow = row3;
            otherMaxRow = row4;
        } else {
            otherMinRow = row4;
            otherMaxRow = row3;
        }
        if (otherMinCol < minCol) {
            minCol = otherMinCol;
        }
        if (otherMinRow < minRow) {
            minRow = otherMinRow;
        }
        if (otherMaxCol > maxCol) {
            maxCol = otherMaxCol;
        }
        if (otherMaxRow > maxRow) {
            maxRow = otherMaxRow;
        }
        minCol--;
        minRow--;
        maxCol++;
        maxRow++;
        maxCol += 4;
        maxRow += 4;
        if (minCol < 0) {
            minCol = 0;
        }
        if (minRow < 0) {
            minRow = 0;
        }
        if (maxCol < 0) {
            maxCol = 0;
        }
        if (maxRow < 0) {
            maxRow = 0;
        }
        if (minCol > mapWidth - 1) {
            minCol = mapWidth - 1;
        }
        if (minRow > mapHeight - 1) {
            minRow = mapHeight - 1;
        }
        if (maxCol > mapWidth - 1) {
            maxCol = mapWidth - 1;
        }
        if (maxRow > mapHeight - 1) {
            maxRow = mapHeight - 1;
        }
        for (int row = minRow; row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {
                int layers = 1;
                int tileCol = col;
                int tileRow = row;
                short tile;
                // Each cell draws one tile, or two for a pair cell, bottom layer first.
                if ((tile = tileMap[tileRow * mapWidth + tileCol]) != -1) {
                    short second = -1;
                    if (tile > tileBase) {
                        second = links[(tile - tileBase - 1 << 1) + 1];
                        tile = links[tile - tileBase - 1 << 1];
                        layers = 2;
                    }
                    for (int layer = 0; layer < layers; layer++) {
                        if (layer == 1) {
                            tile = second;
                        }
                        int anchorX = Resources.spriteInfo(tile, 2);
                        int anchorY = Resources.spriteInfo(tile, 3);
                        int width = Resources.spriteInfo(tile, 0);
                        int height = Resources.spriteInfo(tile, 1);
                        // Tile position comes from the projection, offset by the sprite's anchor.
                        int x = tileCol * isoX + tileRow * -8 - anchorX;
                        int y = tileRow * isoY + tileCol * 4 - anchorY;
                        int clipX;
                        // Only the part of the sprite inside the requested rectangle is drawn.
                        if ((clipX = left - x) < 0) {
                            clipX = 0;
                        }
                        int clipRight;
                        if ((clipRight = right - x + 1) > width) {
                            clipRight = width;
                        }
                        int clipWidth = clipRight - clipX;
                        if (x + clipX + clipWidth >= left && x + clipX <= right) {
                            int clipY;
                            if ((clipY = top - y) < 0) {
                                clipY = 0;
                            }
                            int clipBottom;
                            if ((clipBottom = bottom - y + 1) > height) {
                                clipBottom = height;
                            }
                            int clipHeight = clipBottom - clipY;
                            if (y + clipY + clipHeight >= top && y + clipY <= bottom) {
                                // Wraps the sprite into buffer space. A part crossing the right or
                                // bottom edge is drawn again at the left or top, and a sprite
                                // crossing both also gets the corner copy.
                                while (x < 0) {
                                    x += bufWidth;
                                }
                                int bufferX = (x + bufWidth) % bufWidth;
                                int bufferY = (y + bufHeight) % bufHeight;
                                clipToBuffer(graphics, bufferX + clipX, bufferY + clipY, clipWidth, clipHeight);
                                Resources.drawSprite(bufferX + anchorX, bufferY + anchorY, tile, graphics);
                                byte wraps = 0;
                                if (bufferX + clipX + clipWidth >= bufWidth) {
                                    if (bufferX + clipX < bufWidth) {
                                        clipToBuffer(graphics, 0, bufferY + clipY, bufferX + clipX + clipWidth - bufWidth,
                                                clipHeight);
                                    } else {
                                        clipToBuffer(graphics, bufferX + clipX - bufWidth, bufferY + clipY, clipWidth,
                                                clipHeight);
                                    }
                                    Resources.drawSprite(bufferX - bufWidth + anchorX, bufferY + anchorY, tile, graphics);
                                    wraps = 1;
                                }
                                if (bufferY + clipY + clipHeight >= bufHeight) {
                                    if (bufferY + clipY < bufHeight) {
                                        clipToBuffer(graphics, bufferX + clipX, 0, clipWidth,
                                                bufferY + clipY + clipHeight - bufHeight);
                                    } else {
                                        clipToBuffer(graphics, bufferX + clipX, bufferY + clipY - bufHeight, clipWidth,
                                                clipHeight);
                                    }
                                    Resources.drawSprite(bufferX + anchorX, bufferY - bufHeight + anchorY, tile, graphics);
                                    wraps++;
                                }
                                if (wraps == 2) {
                                    int cornerX;
                                    int cornerWidth;
                                    if (bufferX + clipX < bufWidth) {
                                        cornerX = 0;
                                        cornerWidth = bufferX + clipX + clipWidth - bufWidth;
                                    } else {
                                        cornerX = bufferX + clipX - bufWidth;
                                        cornerWidth = clipWidth;
                                    }
                                    int cornerY;
                                    int cornerHeight;
                                    if (bufferY + clipY < bufHeight) {
                                        cornerY = 0;
                                        cornerHeight = bufferY + clipY + clipHeight - bufHeight;
                                    } else {
                                        cornerY = bufferY + clipY - bufHeight;
                                        cornerHeight = clipHeight;
                                    }
                                    clipToBuffer(graphics, cornerX, cornerY, cornerWidth, cornerHeight);
                                    Resources.drawSprite(bufferX - bufWidth + anchorX, bufferY - bufHeight + anchorY, tile,
                                            graphics);
                                }
                            }
                        }
                    }
                }
            }
        }
        renderingBusy = false;
    }

    /**
     * Tracks the secret sequence, sets key bits and edge flags, and opens the pause or quit menu.
     * At the end it drops the key bits while a cutscene runs.
     */
    public final void keyPressed(int key) {
        // The sequence advances only while idle. A wrong key restarts it, at 1 if that key is the
        // sequence's first.
        if (key == cheatSequence[cheatIndex] && currentNodeId == -1 && scriptState == -1) {
            cheatIndex++;
            if (cheatIndex == cheatSequence.length) {
                cheatIndex = 0;
                showMessage(new String[]{text(62), text(63), text(64), text(65), text(66)}, null, true, dialogStyle);
                scriptState = 31;
                currentNodeId = 666;
            }
        } else if (key == cheatSequence[0]) {
            cheatIndex = 1;
        } else {
            cheatIndex = 0;
        }
        switch (key) {
            case 1:
            case 12:
                leftHeld = true;
                inputBits |= 1;
                break;
            case 2:
            case 18:
                rightHeld = true;
                inputBits |= 2;
                break;
            case 3:
            case 14:
                inputBits |= 4;
                break;
            case 4:
            case 16:
                inputBits |= 8;
                break;
            case 5:
                {
                    // Suspends the session and posts event 8 with this screen.
                    pause();
                    ScreenManager.postEvent(8, this);
                    break;
                }
            case 6:
                // Opens the quit menu, but only while idle.
                if (currentNodeId == -1 && scriptState == -1) {
                    showMessage(new String[]{text(73), text(8), text(9)}, null, true, dialogStyle);
                    scriptState = 32;
                    currentNodeId = 666;
                }
                break;
            case 7:
            case 15:
                fireHeld = true;
                inputBits |= 0x10;
                break;
            case 13:
                switchHeld = true;
                inputBits |= 0x40;
                break;
            default:
                break;
        }
        // Key bits survive only in free play or while a menu or message waits. The edge flags are
        // kept either way.
        if (!freePlay && scriptState != 3 && scriptState != 31 && scriptState != 32 && scriptState != 26
                && scriptState != 18 && scriptState != 24 && scriptState != 19 && scriptState != 22 && scriptState != 23) {
            inputBits = 0;
        }
    }

    /**
     * Only the movement bits are held; fire and switch are cleared after one use.
     */
    public final void keyReleased(int key) {
        switch (key) {
            case 1:
            case 12:
                inputBits &= ~1;
                return;
            case 2:
            case 18:
                inputBits &= ~2;
                return;
            case 3:
            case 14:
                inputBits &= ~4;
                return;
            case 4:
            case 16:
                inputBits &= ~8;
                break;
            default:
                break;
        }
    }

    /**
     * One frame. elapsed is clamped to 1 to 200 ms, so a long pause does not make figures jump
     * far. While a message or menu waits, players, actors and entities freeze. Triggers are
     * checked before runScript so a node that fires starts in the same update, and
     * updateScriptState runs afterward on the command runScript just started.
     */
    public final void update(int elapsed) {
        if (suspended) {
            return;
        }
        if (elapsed > 200) {
            elapsed = 200;
        }
        if (elapsed < 1) {
            elapsed = 1;
        }
        frameCounter += elapsed;
        playerHit[1] = false;
        playerHit[0] = false;
        if (scriptState != 3 && scriptState != 31 && scriptState != 32 && scriptState != 26 && scriptState != 18
                && scriptState != 24 && scriptState != 19 && scriptState != 22 && scriptState != 23) {
            if (currentScene == playerScene) {
                updatePlayers(elapsed);
            }
            updateActors(elapsed);
            updateEntities(elapsed);
        }
        if (currentScene == playerScene) {
            checkTriggers(false, -1);
        }
        runScript();
        updateScriptState(elapsed);
        if (currentScene == playerScene) {
            updateSpawners(elapsed);
        }
        if (currentScene == playerScene) {
            // Floating texts age only in the players' scene.
            for (int slot = 0; slot < floatTexts.length / 5; slot++) {
                if (floatTexts[slot * 5] > 0) {
                    floatTexts[slot * 5] -= elapsed;
                }
            }
        }
        updateScoreCounter(elapsed);
    }

    /**
     * Draws one frame in this order: back buffer, floor items, sorted figures, health bars,
     * decorations, carried block, wait indicator, card frame, floating texts, HUD, menu and
     * transition. It skips drawing while drawTiles is busy, and creates the back buffer on first
     * use.
     */
    public final void paint(Graphics graphics) {
        // Small plain system font (face 0, style 0, size 8).
        graphics.setFont(Font.getFont(0, 0, 8));
        if (renderingBusy) {
            return;
        }
        if (backGraphics == null) {
            createBackBuffer(130, 110, 16, 8);
            if (backGraphics == null) {
                return;
            }
            redrawBackBuffer(viewOffset[0], viewOffset[1]);
        }
        graphics.setClip(0, 0, bufWidth, bufHeight);
        drawBackBuffer(graphics, viewOffset[0], viewOffset[1], 0, 0);
        buildDrawList();
        sortDrawList();
        for (short entity = sceneRanges[currentScene][0]; entity < sceneRanges[currentScene + 1][0]; entity++) {
            if (entityKinds[entity] != 5 && isFloorItem(entityTypes[entity])) {
                project(entityX[entity], entityY[entity]);
                Resources.drawSprite(outX - viewOffset[0] + 65, outY - viewOffset[1] + 55, entityTypes[entity],
                        graphics);
            }
        }
        drawDrawList(graphics);
        // Overhead player bars appear in free play when any actor of the scene is present and not
        // standing still.
        if (freePlay) {
            for (short actor = sceneRanges[currentScene][1]; actor < sceneRanges[currentScene + 1][1]; actor++) {
                if (actorStates[actor] != 5 && actorStates[actor] != 7) {
                    drawHealthBars(false, graphics);
                    break;
                }
            }
        }
        for (short entity = sceneRanges[currentScene][0]; entity < sceneRanges[currentScene + 1][0]; entity++) {
            if (entityKinds[entity] != 5 && isDecoration(entityTypes[entity])) {
                int sprite = entityTypes[entity];
                int animated = 0;
                // Types 293 and 296 sway along x and 294 and 295 along y; 298 cycles seven frames
                // of 200 ms; 396 bobs, with a sprite that depends on the controlled player.
                if (entityTypes[entity] != 293 && entityTypes[entity] != 296) {
                    if (entityTypes[entity] != 294 && entityTypes[entity] != 295) {
                        if (entityTypes[entity] == 298) {
                            project(entityX[entity], entityY[entity]);
                            sprite = frameCounter / 200 % 7;
                            animated = 1;
                        } else {
                            project(entityX[entity], entityY[entity]);
                        }
                    } else {
                        int wave = GameMain.sinTable[frameCounter / 2 % 360] / 3;
                        project(entityX[entity], entityY[entity] + wave);
                    }
                } else {
                    int wave = GameMain.sinTable[frameCounter / 2 % 360] / 3;
                    project(entityX[entity] + wave, entityY[entity]);
                }
                int x = outX - viewOffset[0] + 65;
                int y = outY - viewOffset[1] + 55;
                if (animated != 0) {
                    Resources.drawFrame(x, y, 76, sprite, graphics);
                } else if (entityTypes[entity] == 396) {
                    if (activeSide == 0) {
                        Resources.drawSprite(x, y + GameMain.sinTable[frameCounter / 2 % 360] / 200, 397, graphics);
                    } else {
                        Resources.drawSprite(x, y + GameMain.sinTable[frameCounter / 2 % 360] / 200, sprite, graphics);
                    }
                } else {
                    Resources.drawSprite(x, y, sprite, graphics);
                }
            }
        }
        if (heldEntity != -1) {
            drawEntity(666, graphics);
        }
        if (scriptState == 1) {
            drawDelayIndicator(graphics);
        }
        drawCardMenu(graphics);
        if (currentScene == playerScene) {
            drawFloatingTexts(graphics, false);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawHud(graphics);
        graphics.setColor(16777215);
        if (gameOverFlag) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        drawMenu(graphics);
        if (scriptState == 27 || scriptState == 28) {
            // Example: with 6 frames, delayTicks 800 gives frame 5 and 134 gives frame 0, so state
            // 27 steps from the last frame to the first and state 28 the other way.
            int frame = transitionPatterns[actionArg].length * (delayTicks - 1) / 800;
            if (scriptState != 27) {
                frame = transitionPatterns[actionArg].length - 1 - frame;
            }
            GameMain.tileArea(0, 0, screenWidth, screenHeight, transitionPatterns[actionArg][frame], graphics);
        }
        Resources.drawSprite(2, BaseScreen.screenHeight - 2 - Resources.spriteInfo(257, 1), 257, graphics);
    }

    /**
     * Draws the shared menu centred in the play area for message and menu states and for tutorial
     * stages. In state 26 it sits on a screen filled with color 0 and gets no frame.
     */
    private static void drawMenu(Graphics graphics) {
        if (scriptState == 18 || scriptState == 31 || scriptState == 32 || scriptState == 26 || scriptState == 24
                || menuStage > 2 || scriptState == 19 || scriptState == 22 && playerLevelUnused == 1
                || scriptState == 23 && playerLevelUnused == 1) {
            int left = 65 - (menu.getWidth() >> 1);
            int top = 55 - (menu.getHeight() >> 1);
            if (scriptState == 26) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            if (scriptState == 18 || scriptState == 24 || scriptState == 19 || scriptState == 31 || scriptState == 32
                    || scriptState == 22 && playerLevelUnused == 1 || scriptState == 23 && playerLevelUnused == 1) {
                GameMain.tileArea(left, top, menu.getWidth(), menu.getHeight(), 170, graphics);
                drawBorder(left, top, menu.getWidth(), menu.getHeight(), graphics);
            }
            menu.draw(graphics, left, top);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Border 6 px wide around the rectangle, made of tiled edges with a sprite at each corner.
     */
    private static void drawBorder(int x, int y, int width, int height, Graphics graphics) {
        GameMain.tileArea(x, y - 6, width, 6, 172, graphics);
        GameMain.tileArea(x, y + height, width, 6, 175, graphics);
        GameMain.tileArea(x - 6, y, 6, height, 178, graphics);
        GameMain.tileArea(x + width, y, 6, height, 171, graphics);
        Resources.drawSprite(x - 1, y - 1, 174, graphics);
        Resources.drawSprite(x + width, y - 1, 173, graphics);
        Resources.drawSprite(x - 1, y + height, 177, graphics);
        Resources.drawSprite(x + width, y + height, 176, graphics);
    }

    /**
     * Full health, player 0 in control, no partner and no locks. Power-ups and the carried block
     * are cleared, no script runs, and players get 3000 ms of protection.
     */
    private static void resetPlayers() {
        playerHealth[0] = maxHealth[0];
        playerHealth[1] = maxHealth[1];
        activeSide = 0;
        lockedTargets[0] = -1;
        lockedTargets[1] = -1;
        targetSide = -1;
        hurtTimers[0] = 0;
        hurtTimers[1] = 0;
        stepCounters[0] = 0;
        stepCounters[1] = 0;
        attackTimers[0] = 0;
        attackTimers[1] = -1;
        hasSpeedup = false;
        hasBonus = false;
        invincible = false;
        hasExtraCard = false;
        deathFlag = false;
        currentNodeId = -1;
        pushedEntity = -1;
        heldEntity = -1;
        scriptState = -1;
        graceTimer = 3000;
    }

    /**
     * loadLevelData must already have run for this level. Clears score, digits, floating texts and
     * flags, then enters scene 0 with the players where the level data put them. graceTimer is set
     * to -1 after resetPlayers, so protection follows only retries.
     */
    public static void startLevel(int level) {
        resetPlayers();
        graceTimer = -1;
        lastNode = -1;
        repeatCount = 0;
        menuStage = 0;
        gameOverFlag = false;
        deathFlag = false;
        suspended = false;
        levelIndex = level;
        GameMain.selectedLevel = (byte) levelIndex;
        frameCounter = 0;
        for (short slot = 0; slot < floatTexts.length; slot++) {
            floatTexts[slot] = -1;
        }
        for (short digit = 0; digit < scoreDigits.length; digit++) {
            scoreDigits[digit] = 0;
        }
        digitPos = 0;
        scoreRate = 0;
        lastMusic = -1;
        paused = false;
        blockKills = -1;
        playerState[0] = 4;
        playerState[1] = 4;
        cursorMoved = false;
        scrolling = false;
        freePlay = true;
        score = 0;
        inputBits = 0;
        currentScene = 0;
        for (short link = 0; link < links.length; link++) {
            links[link] = -1;
        }
        // Level 7 loads no scene. It starts with 100 points, already shown by the digits, and
        // waits in state 22 on node 0.
        if (level == 7) {
            playerLevelUnused = 0;
            scriptState = 22;
            score = 100;
            scoreDigits[0] = 0;
            scoreDigits[1] = 0;
            scoreDigits[2] = 1000;
            currentNodeId = 0;
            return;
        }
        enterScene(0, true, true, playerX[activeSide], playerY[activeSide]);
    }

    /**
     * Parses a level resource into the static arrays. The header has the scene count, entity,
     * actor, segment, spawn and node counts, an asset mask and the boss index, then the players'
     * start positions and facing. Each scene then holds its seed, level byte, music and link,
     * followed by its entities, actors, spawn records, wall polyline and trigger nodes, with
     * sceneRanges growing row by row. The resource is unloaded at the end.
     */
    public static void loadLevelData(int level) {
        if (level == 7) {
            return;
        }
        byteReadPos = 0;
        byte[] data = (byte[]) Resources.load(levelResIds[level]);
        sceneCount = readByte(data);
        entityCount = readShort(data);
        // One extra slot for the partner actor.
        actorCount = (short) (readShort(data) + 1);
        segmentCount = readShort(data);
        spawnCount = readByte(data);
        nodeCount = readShort(data);
        assetMask = readInt(data);
        bossIndex = readShort(data);
        killCounts = new short[sceneCount];
        for (int scene = 0; scene < sceneCount; scene++) {
            killCounts[scene] = 0;
        }
        sceneLinks = new short[sceneCount];
        sceneRanges = new short[sceneCount + 1][5];
        sceneRanges[0][0] = 0;
        sceneRanges[0][1] = 0;
        sceneRanges[0][2] = 0;
        sceneRanges[0][3] = 0;
        sceneRanges[0][4] = 0;
        segments = new short[segmentCount << 2];
        segmentFlags = new short[segmentCount];
        levelBytes = new byte[sceneCount];
        sceneSeeds = new int[sceneCount];
        sceneMusic = new byte[sceneCount];
        spawnRecords = new short[spawnCount * 5];
        entityX = new short[entityCount];
        entityY = new short[entityCount];
        entityTypes = new short[entityCount];
        entityKinds = new byte[entityCount];
        actorX = new short[actorCount];
        actorY = new short[actorCount];
        actorKinds = new byte[actorCount];
        actorStates = new byte[actorCount];
        actorDirs = new byte[actorCount];
        actorModes = new byte[actorCount];
        actorTimers = new int[actorCount];
        actorFlags = new byte[actorCount];
        actorLives = new byte[actorCount];
        actorSteps = new int[actorCount];
        nodeFlags = new short[nodeCount];
        nodeX = new short[nodeCount];
        nodeY = new short[nodeCount];
        nodeTarget = new short[nodeCount];
        nodeBits = new byte[nodeCount];
        nodeScripts = new short[nodeCount][];
        playerX[0] = (short) (readShort(data) + 512);
        playerY[0] = (short) (readShort(data) + 512);
        playerX[1] = (short) (readShort(data) + 512);
        playerY[1] = (short) (readShort(data) + 512);
        facing[0] = readByte(data);
        facing[1] = facing[0];
        for (int scene = 0; scene < sceneCount; scene++) {
            sceneSeeds[scene] = readInt(data);
            levelBytes[scene] = readByte(data);
            sceneMusic[scene] = readByte(data);
            sceneLinks[scene] = readShort(data);
            short entityTotal = readShort(data);
            sceneRanges[scene + 1][0] = (short) (sceneRanges[scene][0] + entityTotal);
            short firstEntity = sceneRanges[scene][0];
            short endEntity = sceneRanges[scene + 1][0];
            for (int entity = firstEntity; entity < endEntity; entity++) {
                entityX[entity] = (short) (readShort(data) + 512);
                entityY[entity] = (short) (readShort(data) + 512);
                entityTypes[entity] = readShort(data);
                entityKinds[entity] = readByte(data);
            }
            short actorTotal = readShort(data);
            sceneRanges[scene + 1][1] = (short) (sceneRanges[scene][1] + actorTotal);
            short firstActor = sceneRanges[scene][1];
            short endActor = sceneRanges[scene + 1][1];
            int actor = firstActor;
            while (actor < endActor) {
                actorKinds[actor] = readByte(data);
                // Kind 7 ends the scene's actor list: that slot and every later slot of the scene
                // become kind 7 in state 5, and no more actor records are read.
                if (actorKinds[actor] != 7) {
                    actorX[actor] = (short) (readShort(data) + 512);
                    actorY[actor] = (short) (readShort(data) + 512);
                    actorDirs[actor] = readByte(data);
                    actorStates[actor] = readByte(data);
                    setActorMode(actor, (byte) 0);
                    actorTimers[actor] = 0;
                    actorFlags[actor] = 0;
                    actorLives[actor] = actorLivesDef[actorKinds[actor]];
                    // bossIndex counts from the first actor of the level, so it must equal the
                    // actor's index across all scenes.
                    if (bossIndex == actor) {
                        actorLives[actor] *= 4;
                    }
                    actorSteps[actor] = 0;
                    actor++;
                    continue;
                }
                actorStates[actor] = 5;
                for (int rest = actor + 1; rest < endActor; rest++) {
                    actorKinds[rest] = 7;
                    actorStates[rest] = 5;
                }
                break;
            }
            byte spawnTotal = readByte(data);
            sceneRanges[scene + 1][3] = (short) (sceneRanges[scene][3] + spawnTotal);
            short firstSpawn = sceneRanges[scene][3];
            short endSpawn = sceneRanges[scene + 1][3];
            for (int spawn = firstSpawn; spawn < endSpawn; spawn++) {
                // Each of the four byte fields is stored one less than its value, and the loader
                // adds one.
                spawnRecords[spawn * 5] = (short) (readByte(data) + 1);
                spawnRecords[spawn * 5 + 1] = (short) (readByte(data) + 1);
                spawnRecords[spawn * 5 + 2] = (short) (readByte(data) + 1);
                spawnRecords[spawn * 5 + 3] = (short) (readByte(data) + 1);
                spawnRecords[spawn * 5 + 4] = readShort(data);
            }
            short segmentTotal = readShort(data);
            sceneRanges[scene + 1][2] = (short) (sceneRanges[scene][2] + segmentTotal);
            short firstSegment = sceneRanges[scene][2];
            short endSegment = sceneRanges[scene + 1][2];
            short lastX = 0;
            short lastY = 0;
            for (int segment = firstSegment; segment < endSegment; segment++) {
                short startX;
                short startY;
                // Segments form a polyline. The first record gives a start, and every record gives
                // an end; each byte gets one added and is shifted by 9 into world units. Example:
                // start bytes 1, 2 and end bytes 5, 2 make the segment (1024, 1536) to (3072,
                // 1536).
                if (segment == firstSegment) {
                    startX = (short) (readByte(data) + 1);
                    startY = (short) (readByte(data) + 1);
                } else {
                    startX = lastX;
                    startY = lastY;
                }
                short endX = (short) (readByte(data) + 1);
                short endY = (short) (readByte(data) + 1);
                lastX = endX;
                lastY = endY;
                segments[segment * 4] = (short) (startX << 9);
                segments[segment * 4 + 1] = (short) (startY << 9);
                segments[segment * 4 + 2] = (short) (endX << 9);
                segments[segment * 4 + 3] = (short) (endY << 9);
                segmentFlags[segment] = readShort(data);
            }
            short nodeTotal = readShort(data);
            sceneRanges[scene + 1][4] = (short) (sceneRanges[scene][4] + nodeTotal);
            short firstNode = sceneRanges[scene][4];
            short endNode = sceneRanges[scene + 1][4];
            for (int node = firstNode; node < endNode; node++) {
                short length = 1;
                nodeBits[node] = readByte(data);
                nodeFlags[node] = (short) (readShort(data) + 512);
                nodeX[node] = (short) (readShort(data) + 512);
                nodeY[node] = readShort(data);
                nodeTarget[node] = readShort(data);
                // A nodeFlags of 0 marks a counter node, whose nodeY and nodeTarget are plain
                // numbers. Area nodes get 512 added to all four edges.
                if (nodeFlags[node] != 0) {
                    nodeY[node] += 512;
                    nodeTarget[node] += 512;
                }
                // first pass measures the script, second pass reads it
                int savedPos = byteReadPos;
                byte commandCount = readByte(data);
                for (int index = 0; index < commandCount; index++) {
                    byte command = readByte(data);
                    // Each command is followed by commandSizes - 1 argument shorts of two bytes
                    // each.
                    byteReadPos += commandSizes[command] - 1 << 1;
                    length += commandSizes[command];
                }
                nodeScripts[node] = new short[length];
                byteReadPos = savedPos;
                short[] script = nodeScripts[node];
                short pos = 1;
                // Element 0 is the command count, read again at the start of the second pass.
                script[0] = readByte(data);
                for (int index = 0; index < commandCount; index++) {
                    byte command = readByte(data);
                    short size = commandSizes[command];
                    script[pos++] = command;
                    for (int arg = 0; arg < size - 1; arg++) {
                        script[pos++] = readShort(data);
                    }
                }
            }
        }
        Resources.unload(levelResIds[level]);
    }

    /**
     * Switches the simulated scene. It restores the old scene's segments, optionally resets
     * per-scene play state, rebuilds the tile map from the new scene's walls, thickens its
     * collision segments, moves the camera and clears anything overlapping the players. fresh
     * skips the restore on the first entry, and reset also makes this the players' scene.
     */
    private static void enterScene(int scene, boolean fresh, boolean reset, int cameraX, int cameraY) {
        changeMusic(sceneMusic[scene]);
        tileMap = null;
        if (!fresh) {
            // Undoes the pass-4 thickening of the scene being left.
            for (int index = sceneRanges[currentScene][2] * 4; index < sceneRanges[currentScene + 1][2] * 4; index++) {
                segments[index] = savedSegments[index - sceneRanges[currentScene][2] * 4];
            }
        }
        savedSegments = null;
        System.gc();
        // reset clears the spawners, removes a carried block, and records the players' positions
        // as the retry start.
        if (reset) {
            for (int index = 0; index < spawners.length; index++) {
                spawners[index] = -1;
            }
            spawnTimer = 0;
            pushedEntity = -1;
            if (heldEntity != -1) {
                entityKinds[heldEntity] = 5;
                heldEntity = -1;
            }
            startPlayerX[0] = playerX[0];
            startPlayerY[0] = playerY[0];
            startPlayerX[1] = playerX[1];
            startPlayerY[1] = playerY[1];
        }
        inputBits = 0;
        mapWidth = 0;
        mapHeight = 0;
        tileBase = 0;
        tilePairCount = 0;
        for (short link = 0; link < links.length; link++) {
            links[link] = -1;
        }
        GameMain.setSeed(levelBytes[scene]);
        for (int index = sceneRanges[scene][2] * 4; index < sceneRanges[scene + 1][2] * 4; index++) {
            // Even indices hold x coordinates and odd ones y.
            if (index % 2 == 0) {
                if (segments[index] >> 9 > mapWidth - 1) {
                    mapWidth = (short) ((segments[index] >> 9) + 1);
                }
            } else if (segments[index] >> 9 > mapHeight - 1) {
                mapHeight = (short) ((segments[index] >> 9) + 1);
            }
        }
        savedSegments = new short[(sceneRanges[scene + 1][2] - sceneRanges[scene][2]) * 4];
        tileMap = new short[mapWidth * mapHeight];
        for (short row = 0; row < mapHeight; row++) {
            for (short col = 0; col < mapWidth; col++) {
                tileMap[row * mapWidth + col] = -1;
            }
        }
        int prevDir = -1;
        // Pass 0 draws the walls, pass 3 sets tileBase from the largest tile drawn and adds
        // corners, and pass 4 saves and thickens the collision segments. prevDir carries over
        // between passes, so at the start of pass 3 it holds the last segment's direction, and the
        // turn from the last segment back to the first is also checked.
        for (short pass = 0; pass < 5; pass++) {
            if (pass == 3) {
                for (short row = 0; row < mapHeight; row++) {
                    for (short col = 0; col < mapWidth; col++) {
                        if (tileMap[row * mapWidth + col] > tileBase) {
                            tileBase = tileMap[row * mapWidth + col];
                        }
                    }
                }
            }
            int read = sceneRanges[scene][2] * 4;
            for (int segment = sceneRanges[scene][2]; segment < sceneRanges[scene + 1][2]; segment++) {
                short startX = (short) (segments[read++] >> 9);
                short startY = (short) (segments[read++] >> 9);
                short endX = (short) (segments[read++] >> 9);
                short endY = (short) (segments[read++] >> 9);
                int dir;
                // Direction of the segment's course: 0 +x, 2 -x, 1 +y, 3 -y or no change. These
                // numbers differ from the facing directions of figures.
                if (endX > startX) {
                    dir = 0;
                } else if (endX < startX) {
                    dir = 2;
                } else if (endY > startY) {
                    dir = 1;
                } else {
                    dir = 3;
                }
                if (pass == 0) {
                    markWall(startX, startY, endX, endY, segmentFlags[segment], (byte) dir);
                } else if (pass == 3) {
                    markCorner(startX, startY, segmentFlags[segment], (byte) dir, (byte) prevDir);
                } else if (pass == 4) {
                    // Each line becomes a one-tile-thick rectangle on the side where markWall drew
                    // it. Example: a +x wall at y 5 spans y 4 to 5.
                    switch (dir) {
                        case 0:
                            startY--;
                            break;
                        case 1:
                            endX++;
                            break;
                        case 2:
                            startY++;
                            break;
                        case 3:
                            endX--;
                            break;
                        default:
                            break;
                    }
                    savedSegments[read - 4 - sceneRanges[scene][2] * 4] = segments[read - 4];
                    savedSegments[read - 3 - sceneRanges[scene][2] * 4] = segments[read - 3];
                    savedSegments[read - 2 - sceneRanges[scene][2] * 4] = segments[read - 2];
                    savedSegments[read - 1 - sceneRanges[scene][2] * 4] = segments[read - 1];
                    segments[read - 4] = (short) (startX << 9);
                    segments[read - 3] = (short) (startY << 9);
                    segments[read - 2] = (short) (endX << 9);
                    segments[read - 1] = (short) (endY << 9);
                }
                prevDir = dir;
            }
        }
        currentScene = (short) scene;
        if (reset) {
            playerScene = currentScene;
        }
        moveCamera(cameraX, cameraY);
        if (backGraphics == null) {
            createBackBuffer(130, 110, 16, 8);
            if (backGraphics == null) {
                return;
            }
        }
        redrawBackBuffer(viewOffset[0], viewOffset[1]);
        // Actors and solid entities overlapping a player on entry are removed, one per pass of the
        // loop, until none overlaps.
        while (pushFromActors(playerX[0] - (playerSize >> 1), playerY[0] - (playerSize >> 1), playerX[0] + (playerSize >> 1),
                playerY[0] + (playerSize >> 1), facing[0], (short) -1)) {
            actorStates[hitIndex] = 5;
        }
        while (pushFromActors(playerX[1] - (playerSize >> 1), playerY[1] - (playerSize >> 1), playerX[1] + (playerSize >> 1),
                playerY[1] + (playerSize >> 1), facing[1], (short) -1)) {
            actorStates[hitIndex] = 5;
        }
        while (pushFromEntities(playerX[0] - (playerSize >> 1), playerY[0] - (playerSize >> 1),
                playerX[0] + (playerSize >> 1), playerY[0] + (playerSize >> 1), facing[0], (short) -1, false)) {
            entityKinds[hitIndex] = 5;
        }
        while (pushFromEntities(playerX[1] - (playerSize >> 1), playerY[1] - (playerSize >> 1),
                playerX[1] + (playerSize >> 1), playerY[1] + (playerSize >> 1), facing[1], (short) -1, false)) {
            entityKinds[hitIndex] = 5;
        }
    }

    /**
     * Posts event 18 when the scene's music differs from the last request. A value of -1 keeps the
     * current music.
     */
    private static void changeMusic(byte music) {
        if (music > -1 && music != lastMusic) {
            lastMusic = music;
            ScreenManager.postEvent(18, GameMain.session);
        }
    }

    /**
     * Ends the level: stops updates, unlocks the next level when this was the highest unlocked
     * level below 5, keeps the best score and saves. It then posts event 20 after level 5, or 19
     * otherwise.
     */
    private static void finishLevel() {
        currentNodeId = -1;
        scriptState = -1;
        pause();
        if (levelIndex < 5 && levelIndex == GameMain.unlockedLevel) {
            GameMain.unlockedLevel++;
            GameMain.selectedLevel = GameMain.unlockedLevel;
        }
        if (GameMain.levelScores[levelIndex] < score) {
            GameMain.levelScores[levelIndex] = score;
        }
        GameMain.saveData();
        if (levelIndex == 5) {
            GameMain.sessionStarted = false;
            ScreenManager.postEvent(20, GameMain.session);
            return;
        }
        GameMain.sessionStarted = false;
        ScreenManager.postEvent(19, GameMain.session);
    }

    // a retry costs 100 points; without them, or when quitting, the level is left
    private static void restartOrExit(boolean quit) {
        // A retry puts both players back where the current scene was entered, resets them, charges
        // 100 points and clears overlaps as enterScene does. Actors and entities keep their state.
        // Leaving posts event 15.
        if (score >= 100 && !quit) {
            playerX[0] = startPlayerX[0];
            playerY[0] = startPlayerY[0];
            playerX[1] = startPlayerX[1];
            playerY[1] = startPlayerY[1];
            resetPlayers();
            moveCamera(playerX[activeSide], playerY[activeSide]);
            addScore((short) -100, playerX[activeSide], playerY[activeSide]);
            while (pushFromActors(playerX[0] - (playerSize >> 1), playerY[0] - (playerSize >> 1),
                    playerX[0] + (playerSize >> 1), playerY[0] + (playerSize >> 1), facing[0], (short) -1)) {
                actorStates[hitIndex] = 5;
            }
            while (pushFromActors(playerX[1] - (playerSize >> 1), playerY[1] - (playerSize >> 1),
                    playerX[1] + (playerSize >> 1), playerY[1] + (playerSize >> 1), facing[1], (short) -1)) {
                actorStates[hitIndex] = 5;
            }
            while (pushFromEntities(playerX[0] - (playerSize >> 1), playerY[0] - (playerSize >> 1),
                    playerX[0] + (playerSize >> 1), playerY[0] + (playerSize >> 1), facing[0], (short) -1, false)) {
                entityKinds[hitIndex] = 5;
            }
            while (pushFromEntities(playerX[1] - (playerSize >> 1), playerY[1] - (playerSize >> 1),
                    playerX[1] + (playerSize >> 1), playerY[1] + (playerSize >> 1), facing[1], (short) -1, false)) {
                entityKinds[hitIndex] = 5;
            }
            redrawBackBuffer(viewOffset[0], viewOffset[1]);
            return;
        }
        currentNodeId = -1;
        scriptState = -1;
        pause();
        GameMain.sessionStarted = false;
        ScreenManager.postEvent(15, GameMain.session);
    }

    /**
     * Stops updates and drops held key bits.
     */
    public static void pause() {
        suspended = true;
        inputBits = 0;
    }

    /**
     * Restarts updates with no key bits held.
     */
    public static void resume() {
        suspended = false;
        inputBits = 0;
    }
}
