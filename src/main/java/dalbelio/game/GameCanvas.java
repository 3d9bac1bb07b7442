/*
 * Runs a side-scrolling adventure on a full-screen MIDP canvas as a loop of per-frame calls to
 * run. Each run call sleeps to keep the configured frame delay, repaints, advances the current
 * state in updateState, acts on at most one pending key in handleInput, and then switches state
 * through changeState when a handler has written a different nextState. Key events only record a
 * keyAction code and a keyPending flag through mapKey, and the loop reads them later. Play centres
 * on the shared triggers table: findTrigger selects the row near the player, menus and runTrigger
 * act on it, and markSeen/clearSeen flip its flag bits. paint composes tiles, objects, the player
 * and three offscreen buffers (title bar, text box and soft-key bar) according to the state.
 */
package dalbelio.game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The first frame runs on the thread that startThread creates. Every later frame is queued by run
 * itself through Display.callSerially, so from then on frames are serialised with key events and
 * paint on the display's event thread.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/** This is the only instance of {@code GameCanvas} */
    public static GameCanvas instance;

	private Thread gameThread;

	/**
	 * Both sizes stay 0 until the first loading step of state 0 reads getWidth/getHeight. Every
	 * buffer size, clamp and layout value is computed from them, so nothing may create buffers or
	 * lay out the screen before that step has run.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;

    /**
     * Set from Assets.hasSave during the first loading step and set to true after each save; when
     * false, the main menu skips its resume row and strikes it through.
     */
    private boolean saveExists = false;

	/**
	 * True while a key mapped to the FIRE game action is held; in play state it turns a left or
	 * right press into a jump to the nearest enabled trigger in that direction.
	 */
	public boolean actionHeld = false;

	/**
	 * Assigned only inside changeState, which run calls when nextState differs after the frame's
	 * update and input have run; handlers never change it directly.
	 */
	private int state = 0; /* current state */
	/**
	 * Written by triggers, menus and loading steps; the switch takes effect at the end of the same
	 * run call, so the next frame's updateState already sees the new state.
	 */
	public int nextState; /* the next state, i.e. state to change */

	/**
	 * Codes set by mapKey: 1 up, 2 right, 3 down, 4 left, 9 fire, 5 for star or the left soft key,
	 * 6 for pound or the right soft key, and 10, 11, 13, 17, 19 for digit keys 0, 1, 3, 7, 9.
	 */
	private int keyAction;
	/**
	 * handleInput clears this before dispatching; play-state handlers set it again so a held key
	 * repeats every frame until keyReleased or changeState clears it.
	 */
	public boolean keyPending;

	/**
	 * Both label ids are only painted when redrawMessages rebuilds the bottom bar buffer, so
	 * changing them shows nothing until that call; changeState schedules it through needsRedraw.
	 */
	private int leftLabelId; /* text of the left soft key label in the bottom bar; -1 = none */
	private int rightLabelId; /* text of the right soft key label */

	private Image softKeyLeft; /* left soft key background */
	private Image softKeyRight; /* right soft key background */

	private Image dotsImage;

	private Image doorImage;
	/**
	 * New game starts it at -0x60; drawWorld adds one per paint while the gate trigger has any
	 * flag bit set, stopping at 32, and draws the door image at this value minus 2.
	 */
	public int doorOffset; /* door animation offset (up to 32) */
	/**
	 * Found in loading step 2 only while stageId is 2; updateWalk and drawWorld read the row only
	 * on stage 2, map 4.
	 */
	private int gateIndex; /* index of trigger 47 in stage 2 */

	/**
	 * Set by a type 7 trigger; changeState picks the ending splash from it, and confirming in
	 * state 17 goes to credits for 5, to the splash for 6 and back to play otherwise.
	 */
	private int endingId; /* ending id*/

	private Image inventoryRect;
	/**
	 * Item icons are 18x18 cells in rows of 8, so item id n is read from column n % 8 and row n /
	 * 8.
	 */
	private Image itemsImage;

	/**
	 * Holds two 5-pixel-wide arrow glyphs side by side: drawing at the clip's x shows the first
	 * (more pages above), drawing 5 pixels further left shows the second (more pages below).
	 */
	private Image arrowsImage;

	/** If TRUE, the inventory picks an item to use on the active trigger */
	private boolean useItemMode = false;

	/**
	 * Created by a type 7... no, by a type 5 trigger; changeState reads its solved flag and
	 * outcome ids when leaving state 6 and then drops it.
	 */
	CodeCracker codeCracker;
        
	/**
	 * Created by a type 6 trigger, updated and painted only in state 7, and dropped by changeState
	 * after its outcome ids are marked.
	 */
	HotdogShooter hotdogShooter; /* minigame state */
	/**
	 * -1 makes the first frame's elapsed time huge, so run never sleeps before the first frame.
	 */
	private long lastFrameTime = -1;

	/** Load progress */
	private int loadStep = 0;
	/**
	 * Both loading states perform one step per frame for steps 0 to 8; paint also divides by
	 * loadStepCount - 1 to place the progress marker.
	 */
	private int loadStepCount = 9;
	
	/**
	 * True after new game or resume so loading reloads player, tile and sprite images; loading
	 * clears it, so a later stage change through a type 8 trigger reloads only the stage-specific
	 * sprite ranges and the background.
	 */
	private boolean loadPending = true;
	private Image loadMarkerImage; /* load bar marker */
	private Image endImage; /* load bar (left end) */
	private Image midImage; /* load bar (center) */

	/**
	 * Shared by the main menu, where it ranges 0 to 4, and the submenus, where it stays within the
	 * current subMenuItems row.
	 */
	private int menuIndex = 0;

	private Image arrowImage;

	/** world index */
	public int stageId = 0;
	/** Current {@code map_id} */
	public int mapId = 0;
	/** Spawn screen index */
	public int spawnMapId = 0;

	/**
	 * Each entry is the 24-bit RGB built from three header bytes in loadMap; drawTiles fills the
	 * whole screen with it before anything else.
	 */
	private int[] mapBackgroundColor;

	/**
	 * Both counts include one extra tile so a partially scrolled row or column is still covered.
	 */
	private int visibleRows; /* visible tile rows */
	private int visibleCols; /* visible tile columns */

	private Image tilesImage;
    private short[][][] tileMaps; /* [map_id][row][col] */

	/**
	 * Overwritten by every loadMap call, so after a stage loads they describe the last map read;
	 * state 18 recomputes mapWidthPx for the map being entered.
	 */
	private int mapWidthTiles = 0;
	private int mapWidthPx;

	private int mapHeightTiles = 0;
	/**
	 * loadMap turns an index i into a Y offset of (i + 1) * 16 pixels, and 255 into -1; drawTiles
	 * draws the stage background image at that offset unless the index is 255.
	 */
	private int[] mapBackgroundIdx; /* per-map background index; 255 = none */
	private int[] mapBackgroundY; /* per-map background Y offset (-1 = none) */

	/**
	 * Pixel X of the screen's left edge inside the current map, kept between 0 and map width minus
	 * screen width by every update that sets it.
	 */
	public int cameraX = 0;

	/**
	 * Only a scratch value while loadMap reads one map's object list.
	 */
	private short objectCount; /* objects count */
	private short[][][] objectMaps; /* [map_id][obj_id][x,y,sprite_id] */

	private short animCount; /* animated object count */
	/**
	 * Entries 0 and 1 are pixel coordinates (objects use 4-pixel units instead), 2 is the sprite
	 * type, 3 the current frame and 4 the ticks already spent in that frame.
	 */
	private short[][][] animatedMaps; /* [map_id][anim_id][x,y,sprite_id,frame,ticks] */
    
	/**
	 * One byte per animation frame giving how many paints that frame stays up; the row length is
	 * also the frame count used to split the sprite strip.
	 */
	private byte[][][] animFrameMaps; /* [map_id][anim_id][frame_list...] */

	/** Object sprites */
    private Image[] sprites;

	/**
	 * Five clouds drift right by one pixel per paint; a cloud gets a new random height whenever
	 * its X wraps to 0.
	 */
	private Image cloudImage;
	private int[] cloudX = { 0, 210, 360, 510, 720 };
	private int[] cloudY = new int[5];

	/**
	 * drawStars reseeds this with 2 on every paint, so the star field is identical each frame.
	 */
	private Random random = new Random();

	/**
	 * Player sprite strips are cut into frames exactly playerWidth pixels wide, and playerY is the
	 * fixed top row of the player on screen.
	 */
	private int playerHeight = 45;
	private int playerWidth = 21;
	private int playerY = 89;

	/**
	 * Start X per stage for stages 0 to 2; index 3 is used instead when stage 0 is entered from
	 * stage 1 with firstVisit set.
	 */
	private static final int[] stageStartX = { 89, 30, 30, 160 };
	public int playerX = 0;
	/**
	 * -1 means no pending position; set by transition triggers and the minigame, and consumed
	 * (reset to -1) by state 18 when it places the player.
	 */
	private int pendingX = -1;

    /** Player's items */
	public Vector inventory;
    
	/**
	 * Pixels moved per walk frame; one 8-frame cycle advances 1 + 4 + 5 + 3 + 1 + 4 + 5 + 3 = 26
	 * pixels.
	 */
	private static final int[] walkSteps = { 1, 4, 5, 3, 1, 4, 5, 3, 0 };

    /** if TRUE, then the player is drawn from behind */
	private boolean backViewFlag = false;
	private boolean frontViewFlag = false; /* if TRUE, then the player is drawn from the front */

	/** Player sprites */
    private Image unitRightImage, unitLeftImage;
	private Image unitStandImage, unitBackImage;

	/**
	 * Kept in 0..7 by updateWalk and used as the frame column in the walking sprite strips.
	 */
	private int walkFrame = 0;
	private int inventoryIndex = 0;
    
	/**
	 * -1 walks left, 0 stands, 1 walks right; multiplied by the walkSteps entry to move the
	 * player.
	 */
	public int walkDirection = 1;
	/**
	 * Facing kept while standing, so drawPlayer can choose the left or right standing frame.
	 */
	private int lastDirection = 0;
	/**
	 * Nonzero while a turn is playing; updateWalk then counts three frames instead of moving, and
	 * drawPlayer shows the front-facing image.
	 */
	private int turnDirection = 0;
	/**
	 * Shared counter for the turn animation and the eight-frame delays of states 13 and 19;
	 * changeState resets it for those states and for play.
	 */
	private int frameCounter = 0;
	/**
	 * A stop request: updateWalk honours it only when walkFrame reaches a multiple of 4, so the
	 * player never halts mid-step.
	 */
	private boolean stopWalkFlag = true;
	/**
	 * Set when a trigger fires on contact; the next updateWalk zeroes walkDirection so the player
	 * stops where the trigger fired.
	 */
	private boolean skipWalkFlag = false;

    // text ids shown with the player standing front
    private int[] frontTextIds =
    {
        0x00,0x19,0x1F,0x26,0x2D,0x2E,0x32,0x52,0x60,0x61,0x62,0x67,0x68,
        0x69,0x6A,0x6B,0x6D,0x72,0x74,0x75,0x77
    };

	// text ids shown with the regular player sprite
    private int[] plainTextIds =
    {
        0x33, 0x76, 0x2C
    };

	// list text box
	int listIndex = 0;
	/**
	 * Highest page index of the shown text, computed as the length of its Assets.lineOffsets entry
	 * minus one; 0 means a single page.
	 */
	int listMax = 9;
	int textId = -1;
	/**
	 * -1 draws no icon; values below 0xB make confirming in the text reader return to the
	 * inventory instead of play.
	 */
	int iconIndex = -1;
    
	/**
	 * Set when resuming a save so loading keeps the current player X and camera instead of the
	 * stage start; cleared when loading ends.
	 */
	private boolean resumed = false;
	/**
	 * Resume clears it so loading step 2 keeps the current triggers array instead of reading the
	 * stage file; the step sets it back to true.
	 */
	private boolean loadTriggersFlag = true;

	/**
	 * Per row: 0 id, 1 map id, 2 X in 4-pixel units, 4 flag byte (0x80 enabled, 0x40 seen, 0x20
	 * fires on contact, 0x10 fires while walking, low nibble a target stage or text variant), 5
	 * type in the low nibble and icon selector in the high nibble, 6 to 8 arguments; argument 255
	 * means none.
	 */
	public short[][] triggers; /* [i][0..8] */
	/** Screen X of the trigger prompt; -1 when no trigger is near */
	private int promptX = -1;
    
	/**
	 * Row index of the trigger in reach, or -1; triggerType and triggerArg copy its type byte and
	 * first argument so paint can label transition prompts.
	 */
	private int activeTrigger = -1;
	private int triggerType = -1;
	private int triggerArg = -1;

	/**
	 * promptPhase shifts the prompt sprite right by 0 to 2 pixels and promptOffset shifts it down
	 * by 0 to 2, each cycling once per findTrigger call.
	 */
	private int promptPhase = 0;
	private int promptOffset = 0;
	private Image triggerImage;

    // indexes of the story triggers the game checks by id
	public static int officeDoorIndex;
	public static int officeColonelIndex;
	public static int barDoorIndex;
	public static int beerCrateIndex;

	/** Set when stage 0 is entered from stage 1 */
	public boolean firstVisit = false;
	/**
	 * Besides the entry side read by state 18, findTrigger reuses it as the frame number of the
	 * prompt sprite: 3 for ordinary triggers and the stored side for transitions.
	 */
	private short entrySide = 1; /* 0 left edge, 1 at pendingX, 2 right edge; also the frame of the trigger mark */

	/**
	 * Row index into subMenuItems, so it selects both the entries shown and the meaning of
	 * menuIndex when confirming.
	 */
	private int subMenu;

	/** If TRUE, then {@code runTrigger} does not clear {@code activeTrigger} */
	private boolean keepTrigger = false;
	/**
	 * Where the text reader returns on confirm: -1 to play, 0 to the action submenu (2), 1 to the
	 * trigger action submenu (3).
	 */
	private short returnFlag = -1;

	/**
	 * Text ids of the entries, one row per submenu; the row length bounds menuIndex and sets how
	 * many rows paint draws.
	 */
	private int[][] subMenuItems =
	{
		{ 0xF4, 0xF5 }, /* Save/quit menu */
		{ 0xF6, 0xF7 }, /* Items submenu (use) */
		{ 0xED, 0xEE, 0xEF }, /* Action submenu */
		{ 0xF0, 0xF1, 0xEF }, /* Trigger action submenu */
		{ 0xF2, 0xF4, 0xF5 }, /* Trigger menu with save/quit */
		{ 0xF3 }, /* Single action */
	};

	/**
	 * run copies frameDelay here each frame, and a negative value disables the sleep.
	 */
	private int frameTime; /* frame delay for the current frame */
	/**
	 * Loading replaces it with the configured delay; a configured value of 9999 is turned back
	 * into 50 ms.
	 */
	private static int frameDelay = 50; /* ms tick (set from config) */

	/**
	 * The three buffers are static and created once: top bar 16 pixels high, text box
	 * Assets.textBoxHeight high, bottom bar 14 high, all screenWidth wide; later games reuse them.
	 */
	private static Image topBarBuffer = null;
	private static Graphics topBarGraphics;

	private static Image sceneBuffer = null;
	private static Graphics sceneGraphics;

	private static Image bottomBarBuffer = null;
	private static Graphics bottomBarGraphics;

	/** if TRUE, then it is time to repaint the screen */
	private boolean drawReady = true;

	/**
	 * needsRedraw makes the next frame rebuild the soft-key bar, and needsHudRedraw makes it clear
	 * the text box interior, both before repainting.
	 */
	private boolean needsRedraw = false;
	private boolean needsHudRedraw = false;

	/**
	 * Index of the credits line currently at the top; lines above it have scrolled off.
	 */
	private int creditsIndex;

	// credits lines: text id and font flag
	private static final int[][] creditsLines =
	{
		{ 0x143, 0x01 }, { 0x144, 0x00 }, { 0x155, 0x00 }, { 0x154, 0x00 }, { 0x155, 0x00 },
		{ 0x145, 0x00 }, { 0x146, 0x00 }, { 0x155, 0x00 }, { 0x154, 0x00 }, { 0x155, 0x00 },
		{ 0x147, 0x01 }, { 0x148, 0x00 }, { 0x155, 0x00 }, { 0x154, 0x00 }, { 0x155, 0x00 },
		{ 0x149, 0x01 }, { 0x14A, 0x00 }, { 0x155, 0x00 }, { 0x154, 0x00 }, { 0x155, 0x00 },
		{ 0x14B, 0x01 }, { 0x14C, 0x00 }, { 0x155, 0x00 }, { 0x154, 0x00 }, { 0x155, 0x00 },
		{ 0x14D, 0x01 }, { 0x14E, 0x00 }, { 0x14F, 0x00 }, { 0x155, 0x00 }, { 0x154, 0x00 },
		{ 0x155, 0x00 }, { 0x152, 0x01 }, { 0x14C, 0x00 }
	};

	// credits scroll positions
	private int creditsY;
	/**
	 * The logo starts at screenHeight + 10, where paint hides it, and only rises once every
	 * credits line has scrolled away.
	 */
	private int logoY;

    /**
     * Reused for the loading logo, the splash, the credits logo, ending pictures and the stage
     * background, so each state that needs it reloads it.
     */
    private Image backgroundImage;

	public GameCanvas()
	{
		super();
		this.setFullScreenMode(true);
		instance = this;

		// These four images are drawn by the state 0 loading screen on its first paint, so they
		// must exist before the loop starts.
		this.backgroundImage = Assets.loadImage("/akella.png");
		this.loadMarkerImage = Assets.loadImage("/bliaha.png");
		this.midImage = Assets.loadImage("/mid.png");
		this.endImage = Assets.loadImage("/end.png");
	}

	/** Starts the game cycle. */
	public final synchronized void startThread()
    {
		// Meant to run once; after the first frame run keeps the loop going by posting itself.
		this.gameThread = new Thread(this);
		this.gameThread.start();
	}
	
	/**
	 * One frame: wait, paint, update, read input, switch state, then queue the next frame. Any
	 * exception is printed and ends the loop, because the next callSerially is then never reached.
	 */
	public final void run()
	{
		try
		{
			// Time since the end of the previous frame's work; on the first frame lastFrameTime is
			// -1, so this is large and no sleep happens.
			long elapsed = System.currentTimeMillis() - this.lastFrameTime; /* ms passed */
			this.frameTime = GameCanvas.frameDelay;
			// Sleeps only for the remainder; with a 50 ms delay and 20 ms elapsed it sleeps 30 ms,
			// and it never sleeps when elapsed already exceeds the delay.
			if ((this.frameTime > -1) && (elapsed < this.frameTime))
			{
				Thread.sleep(this.frameTime - elapsed); /* if too fast, wait */
			}
			if (this.drawReady)
			{
				// Buffers are refreshed before repaint so paint copies up-to-date labels and a
				// cleared text box.
				if (this.needsRedraw)
				{
					this.redrawMessages();
					this.needsRedraw = false;
				}
				if (this.needsHudRedraw)
				{
					this.clearSceneBuffer();
					this.needsHudRedraw = false;
				}
				this.repaint(); // requests a repaint
			}
			// Restored after the check so a cleared flag skips exactly one repaint.
			this.drawReady = true;
			this.updateState(); /* update current state */
			this.handleInput(); /* handle input */
			// The switch runs after input so a state chosen by a key or trigger is active before
			// the next updateState and paint.
			if (this.nextState != this.state)
			{
				this.changeState(this.nextState); /* switching scenes */
			}
			// Queues this frame logic again; lastFrameTime is taken afterwards, so the next
			// frame's wait counts from here.
			Display.getDisplay(Midlet.instance).callSerially(this);
            this.lastFrameTime = System.currentTimeMillis();
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
	}

	/** Runs the effect of trigger {@code triggerIndex}. */
	private final void runTrigger(int triggerIndex)
	{
		// Every caller passes activeTrigger, so triggerIndex and activeTrigger address the same
		// row; the consume calls below read the id through activeTrigger.
		short arg = this.triggers[triggerIndex][6];
		short arg1 = this.triggers[triggerIndex][7];
		short arg2 = this.triggers[triggerIndex][8];
		
		// Only the low nibble picks the effect; the high nibble is kept for the dialogue icon.
		switch (this.triggers[triggerIndex][5] & 0xF)
		{
			// arg is the map, arg1 the entry side and arg2 an X in 4-pixel units. Side 1 goes
			// through the eight-frame delay of state 13 before entering; other sides go straight
			// to state 18.
			case 0: /* Map transition (scripted jump) */
				this.entrySide = arg1;
				// Example: arg 2, arg1 1, arg2 40 sets spawnMapId 2 and pendingX 160, and state 13
				// later enters map 2 with the player at X 160.
				if (arg1 == 1)
				{
					this.pendingX = arg2 * 4;
					this.nextState = 13;
					this.spawnMapId = arg;
				}
				else
				{
					// 255 leaves pendingX unset, so a side 2 entry starts at the right edge
					// instead of a fixed X.
					if (arg2 != 255)
					{
						this.pendingX = arg2 * 4;
					}
					this.nextState = 18;
					this.mapId = arg;
				}
				// The next run call then skips its repaint, so the old map is not drawn between
				// this trigger and the switch to the new map.
				this.drawReady = false; // skip drawing the first frame
				break;

			// arg below 0x40 is an item id; openTextBox shows its pickup text and selects state 16
			// before the item is added.
			case 1: /* Give Item */
				if (arg < 0x40)
				{
					this.openTextBox(); // item found
					this.inventory.addElement(new Integer(arg));
					// Clearing the enabled and seen bits of this id keeps the item from being
					// picked up again, because findTrigger needs both bits.
					this.clearSeen(this.triggers[this.activeTrigger][0]); // consume trigger
				}
				else
				{
					/* no item: show a random default text */
					this.leftLabelId = 0x84;
					this.rightLabelId = -1;
					// One of the texts starting at 0x128, chosen by Assets.randomInt(3).
					this.textId = 0x128 + Assets.randomInt(3);
					this.iconIndex = 0xB;
					this.listIndex = 0;
					// Example: a text with three entries in its lineOffsets row gives listMax 2,
					// so the reader pages through 0, 1 and 2.
					this.listMax = Assets.lineOffsets[this.textId].length - 1;
					this.returnFlag = -1;
					this.nextState = 16;
				}
				break;

			// The dialogue consumes its own id and enables the triggers named by arg1 and arg2, so
			// a conversation can open the next step of the story.
			case 2: /* Text Box Trigger (NPC dialogue) */
				this.textId = arg;
				this.clearSeen(this.triggers[this.activeTrigger][0]);
				this.markSeen(arg1);
				this.markSeen(arg2);
				this.leftLabelId = 0x87;
				this.rightLabelId = -1;
				this.listIndex = 0;
				// The icon is 0x10 plus the type byte's high nibble; a type byte of 0x32 gives
				// dialogue with icon 0x13.
				this.iconIndex = 0x10 + ((0xF0 & this.triggers[this.activeTrigger][5]) / 16);
				this.listMax = Assets.lineOffsets[this.textId].length - 1;
				this.returnFlag = -1;
				this.nextState = 16;

				// Back view is the default; a text in frontTextIds switches to the front view, and
				// plainTextIds is checked last, so it wins and shows the normal sprite. Play state
				// resets both flags every frame, but the reader state does not, so the choice
				// lasts while the text is open.
				this.backViewFlag = true;
				for (int idx = 0; idx < this.frontTextIds.length; idx++)
				{
					if (this.textId == this.frontTextIds[idx])
					{
						this.backViewFlag = false;
						this.frontViewFlag = true;
					}
				}
				for (int idx = 0; idx < this.plainTextIds.length; idx++)
				{
					if (this.textId == this.plainTextIds[idx])
					{
						this.backViewFlag = false;
						this.frontViewFlag = false;
					}
				}
				break;
			
			// Enables up to three trigger ids at once; arguments of 255 are skipped by markSeen.
			case 3: /* Set flag (mark seen) */
				this.clearSeen(this.triggers[this.activeTrigger][0]); // consume trigger
				this.markSeen(arg);
				this.markSeen(arg1);
				this.markSeen(arg2);
				// Returns to play, also when this trigger was run from a submenu or the delayed
				// action state.
				this.nextState = 5;
				break;
				
			// Clears up to three ids without choosing a new state, so the current state stays
			// until something else changes it.
			case 4: /* Clear flag */
				this.clearSeen(this.triggers[this.activeTrigger][0]); // consume trigger
				this.clearSeen(arg);
				this.clearSeen(arg1);
				this.clearSeen(arg2);
				break;
			
			// Its arguments become the ids enabled when changeState leaves the code lock:
			// successId1 and successId2 on success, failureId otherwise.
			case 5: /* Code lock */
				this.leftLabelId = 0x107;
				this.rightLabelId = 0x108;
				this.codeCracker = new CodeCracker();
				this.codeCracker.successId1 = arg;
				this.codeCracker.successId2 = arg1;
				this.codeCracker.failureId = arg2;
				this.nextState = 6; /* code lock */
				break;
				
			// Map 9 is selected for the minigame; leaving state 7 always puts the player back on
			// map 3 at X 216.
			case 6: /* Minigame */
			{
				this.clearSeen(this.triggers[this.activeTrigger][0]);
				this.rightLabelId = 0x84;
				this.leftLabelId = -1;
				this.mapId = 9;
				this.hotdogShooter = new HotdogShooter();
				this.hotdogShooter.successId1 = arg;
				this.hotdogShooter.successId2 = arg1;
				this.hotdogShooter.failureId = arg2;
				this.nextState = 7;
				break;
			}
				
			// Example: arg 5 shows text 0x13D, and confirming that ending in state 17 opens the
			// credits.
			case 7: /* Set ending */
				this.clearSeen(this.triggers[this.activeTrigger][0]); // consume trigger
				this.markSeen(arg1);
				this.markSeen(arg2);
				this.leftLabelId = 0x84;
				this.rightLabelId = -1;
				this.textId = 0x138 + arg;
				this.endingId = arg;
				this.listIndex = 0;
				this.listMax = Assets.lineOffsets[this.textId].length - 1;
				this.iconIndex = -1;
				this.nextState = 17;
				break;
			
			// The target stage is the low nibble of the flag byte and arg the starting map; the
			// whole stage is loaded again through state 3.
			case 8: /* Level change */
				// Leaving stage 1 for stage 0 sets firstVisit, which changes the start X, a few
				// story triggers and the sprite sets during loading.
				if ((this.stageId == 1) && ((this.triggers[triggerIndex][4] & 0xF) == 0))
				{
					this.firstVisit = true;
				}
				this.stageId = 0xF & this.triggers[triggerIndex][4];
				this.entrySide = arg1;
				this.mapId = arg;
				this.nextState = 3; /* loading state */
		}
		// The trigger menu sets keepTrigger so the same trigger stays active when the menu
		// reopens; otherwise the prompt and active row are dropped until findTrigger finds one
		// again.
		if (!this.keepTrigger)
		{
			this.promptX = -1;
			this.activeTrigger = -1;
		}
		// The soft-key labels may have changed above, so the bar buffer is rebuilt right away.
		this.redrawMessages();
		// Checked after every trigger on stage 1: once both cached story triggers have any flag
		// bit set, trigger id 0xC is enabled.
		if (this.stageId == 1)
		{
			// once both triggers are set, enable trigger 12
			if ((this.triggers[GameCanvas.barDoorIndex][4] != 0) && (this.triggers[GameCanvas.beerCrateIndex][4] != 0))
			{
				this.markSeen((short) 0xC);
			}
		}
	}

	/** Sets the seen and enabled bits of the triggers with id {@code triggerId}. */
	private void markSeen(short triggerId)
	{
		// 255 is the "no trigger" argument value, so an empty argument slot changes nothing.
		if (triggerId == 0xFF)
		{
			return;
		}
		// Ids are not unique keys; every row with the id is changed, so one id can enable triggers
		// on several maps.
		for (int idx = 0; idx < this.triggers.length; idx++)
		{
			if (this.triggers[idx][0] == triggerId) // find trigger
			{
				// Example: a flag byte of 0x03 becomes 0xC3; the low nibble and the fire-mode bits
				// are left as they were.
				this.triggers[idx][4] = (short) ((this.triggers[idx][4] | 0x40) | 0x80);
			}
		}
	}

	/** Clears the seen and enabled bits of the triggers with id {@code triggerId}. */
	private void clearSeen(short triggerId)
	{
		// Same 255 rule as markSeen; all rows with the id lose both bits, so findTrigger stops
		// offering them (0xC3 becomes 0x03).
		if (triggerId == 0xFF)
		{
			return;
		}
		for (int idx = 0; idx < this.triggers.length; idx++)
		{
			if (this.triggers[idx][0] == triggerId)
			{
				this.triggers[idx][4] = (short) ((this.triggers[idx][4] & ~0x40) & ~0x80);
			}
		}
	}

	/**
	 * Eases the camera toward centring the player: each frame it moves one fifth of the remaining
	 * distance, then clamps to the map.
	 */
	private final void updateCamera()
	{
		// Example: screen 176, player X 300, width 21 gives target 300 + 10 - 88 = 222; from 172
		// the camera moves (222 - 172) / 5 = 10 to 182. Integer division leaves up to 4 pixels of
		// lag.
		this.cameraX += ((-this.cameraX - (GameCanvas.screenWidth / 2)) + (this.playerX + (this.playerWidth / 2))) / 5;
		if (this.cameraX < 0)
		{
			this.cameraX = 0;
		}
		// Map width in pixels is the row length times 16, so the right clamp keeps the last screen
		// flush with the map edge.
		if (this.cameraX > ((this.tileMaps[this.mapId][0].length * 16) - GameCanvas.screenWidth))
		{
			this.cameraX = (this.tileMaps[this.mapId][0].length * 16) - GameCanvas.screenWidth;
		}
	}

	/**
	 * Advances walking or the turn animation by one frame; called from play and from the overlay
	 * states so movement finishes under menus and text.
	 */
	private final void updateWalk()
	{
		// Consumes the stop request left by a trigger that fired on contact, stopping the player
		// on the following frame.
		if (this.skipWalkFlag)
		{
			this.walkDirection = 0;
			this.skipWalkFlag = false;
		}
		// While a turn is playing, the branch further down counts frames instead of moving.
		if (this.turnDirection == 0)
		{
			// Example: walkFrame 2 while walking right adds walkSteps[2] = 5 pixels; walking left
			// subtracts them.
			this.playerX += GameCanvas.walkSteps[this.walkFrame] * this.walkDirection;
			this.walkFrame++;
			this.walkFrame %= 8;
			if (this.playerX <= 0)
			{
				this.playerX = 0;
				this.stopWalkFlag = true;
			}
			// The right limit is the map width minus the player width, so the sprite never leaves
			// the map.
			if (this.playerX >= ((this.tileMaps[this.mapId][0].length * 16) - this.playerWidth))
			{
				this.playerX = (this.tileMaps[this.mapId][0].length * 16) - this.playerWidth;
				this.stopWalkFlag = true;
			}
			if ((this.stageId == 2) && (this.mapId == 4)) // door at x=272 blocks the way while trigger 47 is set
			{
				// Clamps so the player's right edge stays at X 272 while the gate row has any flag
				// bit set; drawWorld draws the door at the same X.
				if ((this.triggers[this.gateIndex][4] != 0) && (this.playerX >= (272 - this.playerWidth)))
				{
					this.playerX = 272 - this.playerWidth;
					this.stopWalkFlag = true;
				}
			}
			// A stop only happens when walkFrame is 0 or 4; a release at frame 2 keeps walking
			// through frame 3 and halts when walkFrame becomes 4.
			if (!this.stopWalkFlag || ((this.walkFrame % 4) != 0))
         {
            return;
         }
         // The facing is remembered before walkDirection is zeroed so the standing frame faces the
         // way the player walked.
         if (this.walkDirection != 0)
         {
            this.lastDirection = this.walkDirection;
         }
         this.walkDirection = 0;
         this.walkFrame = 0;
         this.stopWalkFlag = false;
         return;
		}
		// A turn lasts three frames, after which the new facing is stored; walkDirection was
		// already set by the key handler, so walking begins next frame.
		this.frameCounter++;
		if (this.frameCounter >= 3)
		{
			this.frameCounter = 0;
			if (this.turnDirection != 0)
			{
				this.lastDirection = this.turnDirection;
			}
			this.walkFrame = 0;
			this.turnDirection = 0;
		}
	}

	/** Loading/update logic; called periodically in {@code run()}. */
	private final void updateState()
	{
		// Per-state logic for one frame; loading states do one step per call so the progress bar
		// can repaint between steps.
		switch (this.state)
		{
			case 0:
			{
				// Startup loading; steps with no case here still take a frame and move the
				// progress bar.
				switch (this.loadStep)
				{
					case 0: // config
                        Midlet.instance.readConfig();
						GameCanvas.frameDelay = Midlet.instance.getFrameDelay();
						// From here on all layout uses these sizes, which is why this step must
						// come first.
						GameCanvas.screenWidth = this.getWidth();
						GameCanvas.screenHeight = this.getHeight();
						// The text box sits directly above the 14-pixel bottom bar; with a
						// 208-pixel screen and a 60-pixel box it starts at Y 134.
						Assets.textBoxY = ((GameCanvas.screenHeight - Assets.textBoxHeight) - 14);
						// A configured delay of 9999 is replaced by 50 ms; isKeyBound reads 9999
						// in the soft-key codes the same way, as "not set".
						if (9999 == Midlet.instance.getFrameDelay())
						{
							GameCanvas.frameDelay = 50 /*ms*/;
						}
						// Read once at startup; saving later sets saveExists directly.
						this.saveExists = Assets.hasSave();
                        // Text data is loaded before the fonts in step 4, and both must be loaded
                        // before any label or text is drawn.
                        Assets.loadData("/string");
						break;
					
					case 1: // panel assets
						// The bottom bar buffer and soft-key images must exist before the first
						// redrawMessages, which the switch to the splash schedules.
						GameCanvas.bottomBarBuffer = Image.createImage(GameCanvas.screenWidth, 14);
						GameCanvas.bottomBarGraphics = GameCanvas.bottomBarBuffer.getGraphics();
						this.softKeyLeft = Assets.loadImage("/soft1.png");
						this.softKeyRight = Assets.loadImage("/soft2.png");
						this.arrowsImage = Assets.loadImage("/arrows.png");
						this.arrowImage = Assets.loadImage("/arrow.png");
						break;
					
					case 2:
						this.dotsImage = Assets.loadImage("/dots.png");
						this.inventoryRect = Assets.loadImage("/inv_rect.png");
						break;
					
					// Fonts are loaded after the text data and before any state that draws text.
					case 4: // text assets
						Assets.fontImage = Assets.loadImage("/font1.png");
						Assets.smallFontImage = Assets.loadImage("/font2.png");
						break;
				}
				
				// After step 8 the splash state is requested and the counter reset for the next
				// loading run.
				this.loadStep++;
				if (this.loadStep >= this.loadStepCount)
				{
					this.nextState = 1; /* splash */
					this.loadStep = 0;
				}
			}
			break;
			
			// Stage loading, nine steps over nine frames; steps 3 to 7 skip most work when
			// loadPending is false, leaving images from earlier loads in place.
			case 3: /* Game loading state */
			{
				int[] counts;
				
				switch (this.loadStep)
				{
					case 0: // level assets
						// The top bar and text box buffers are created on the first stage load and
						// kept for every later one.
						if (GameCanvas.topBarBuffer == null)
						{
							GameCanvas.topBarBuffer = Image.createImage(GameCanvas.screenWidth, 16);
							GameCanvas.topBarGraphics = GameCanvas.topBarBuffer.getGraphics();
						}
						if (GameCanvas.sceneBuffer == null)
						{
							GameCanvas.sceneBuffer = Image.createImage(GameCanvas.screenWidth, Assets.textBoxHeight);
							GameCanvas.sceneGraphics = GameCanvas.sceneBuffer.getGraphics();
						}
						// One extra column and row cover partly visible tiles; loadMap computes
						// the same values again.
						this.visibleCols = (GameCanvas.screenWidth / 16) + 1; /* width in tiles + 1 */
						this.visibleRows = ((GameCanvas.screenHeight - Assets.textBoxHeight) / 16) + 1; /* height in tiles + 1 */
						break;
					
					case 1: // map loading
					{
                        // Maps per stage: 11, 10 and 6; the arrays below get one more slot on
                        // stage 1.
                        counts = new int[] { 11, 10, 6 };
						int mapCount = counts[this.stageId];

						// stage 1 gets one extra, unloaded map slot
						if (this.stageId == 1)
						{
                            mapCount++;
						}

						this.tileMaps = new short[mapCount][][]; /* [map_id][row][col] */
						this.objectMaps = new short[mapCount][][]; /* [map_id][obj_id][x,y,sprite_id] */
						this.animatedMaps = new short[mapCount][][]; /* [map_id][anim_id][x,y,sprite_id,frame,ticks] */
						this.animFrameMaps = new byte[mapCount][][]; /* [map_id][anim_id][frame_list...] */
						this.mapBackgroundColor = new int[mapCount];
						this.mapBackgroundIdx = new int[mapCount];
						this.mapBackgroundY = new int[mapCount];
						
						for (int mapIndex = 0; mapIndex < counts[this.stageId]; mapIndex++)
						{
							// Example: stage 1, map 3 reads "/1/3.map".
							this.loadMap(mapIndex, "/" + this.stageId + "/" + mapIndex + ".map");
						}
						
						// The title uses mapId, which new game, resume or a level-change trigger
						// has already set.
						this.drawLocationTitle(); /* top title (current location name) */
						
						// On resume the player and camera positions in the fields are kept;
						// otherwise the stage start is used and the camera centred on it.
						if (!this.resumed)
						{
							// Stage 0 entered from stage 1 uses stageStartX[3], X 160, instead of
							// 89.
							this.playerX = GameCanvas.stageStartX[this.stageId];
							if (this.firstVisit)
							{
								this.playerX = GameCanvas.stageStartX[3];
							}
							this.walkDirection = 0;
							// Example: player X 89, width 21, screen 176 gives 89 + 10 - 88 = 11,
							// then clamped to the map.
							this.cameraX = (this.playerX + (this.playerWidth / 2)) - (GameCanvas.screenWidth / 2);
							if (this.cameraX < 0)
							{
								this.cameraX = 0;
							}
							if (this.cameraX > ((this.tileMaps[this.mapId][0].length * 16) - GameCanvas.screenWidth))
							{
								this.cameraX = (this.tileMaps[this.mapId][0].length * 16) - GameCanvas.screenWidth;
							}
						}
						// Loading always ends with the player standing, with no turn in progress,
						// facing right.
						this.stopWalkFlag = true;
						this.walkFrame = 0;
						this.frameCounter = 0;
						this.lastDirection = 1;
						this.turnDirection = 0;
					}
					break;
					
					// Triggers come from "/stageId.trig", for example "/0.trig", unless a resume
					// cleared loadTriggersFlag.
					case 2: // triggers (/0.trig, /1.trig ...)
						if (this.loadTriggersFlag)
						{
							this.loadTriggers("/" + this.stageId + ".trig");
						}
						this.loadTriggersFlag = true;
						// Caches the rows of story triggers by id and stage; when an id appears in
						// several rows, the last row found is kept.
						for (int idx = 0; idx < this.triggers.length; idx++)
						{
							// remember indexes of special triggers by stage id
							if ((this.stageId == 0) && (this.triggers[idx][0] == 0x99))
							{
								GameCanvas.officeDoorIndex = idx;
							}
							if ((this.stageId == 0) && (this.triggers[idx][0] == 0xCA))
							{
								GameCanvas.officeColonelIndex = idx;
							}
							if ((this.stageId == 2) && (this.triggers[idx][0] == 0x2F))
							{
								this.gateIndex = idx;
							}
							if ((this.stageId == 1) && (this.triggers[idx][0] == 0x7D))
							{
								GameCanvas.barDoorIndex = idx;
							}
							if ((this.stageId == 1) && (this.triggers[idx][0] == 0x67))
							{
								GameCanvas.beerCrateIndex = idx;
							}
						}
						// Entering stage 0 from stage 1 enables ids 0x41 and 0x02 and disables
						// 0x20 and 0x04 before play starts.
						if (this.firstVisit)
						{
                            this.markSeen((short) 0x41);
                            this.markSeen((short) 0x02);
                            this.clearSeen((short) 0x20);
                            this.clearSeen((short) 0x04);
						}
						break;
					
					case 3: // units
						// Player, item and prompt images are loaded only for a new game or resume
						// and only when missing; the door image is loaded for stage 2 whenever it
						// is missing.
						if (this.loadPending)
						{
							if (this.unitRightImage == null)
							{
								this.unitRightImage = Assets.loadImage("/unitr.png");
							}
							if (this.unitLeftImage == null)
							{
								this.unitLeftImage = Assets.loadImage("/unitl.png");
							}
							if (this.unitStandImage == null)
							{
								this.unitStandImage = Assets.loadImage("/unit_standfr.png");
							}
							if (this.unitBackImage == null)
							{
								this.unitBackImage = Assets.loadImage("/unit_standback.png");
							}
							if (this.itemsImage == null)
							{
								this.itemsImage = Assets.loadImage("/items.png");
							}
							// A new game, or a save with an empty inventory, starts holding item
							// 10.
							if (this.inventory.size() == 0)
							{
                                /* start with item 10 */
								this.inventory.addElement(new Integer(10));
							}
                            if (this.triggerImage == null)
                            {
					        	this.triggerImage = Assets.loadImage("/trigger.png");
                            }
						}
						if ((this.doorImage == null) && (this.stageId == 2))
						{
							this.doorImage = Assets.loadImage("/door.png");
						}
						break;
					
					case 4: // background/tiles
						if (this.loadPending)
						{
							if (this.tilesImage == null)
							{
								this.tilesImage = Assets.loadImage("/tiles.png");
							}
							// Stage 2 draws no background image; its background is the map colour
							// plus stars, so the image is dropped after loading.
							if (this.stageId != 2)
							{
								this.backgroundImage = Assets.loadImage("/background.png");
							}
							if (this.cloudImage == null)
							{
								this.cloudImage = Assets.loadImage("/cloud.png");
							}
						}
						if (this.stageId == 2)
						{
							this.backgroundImage = null;
						}
						// The text box frame is redrawn into the scene buffer and its interior
						// cleared on the next frame.
						this.needsHudRedraw = true;
						this.resetScene();
						break;
					
					case 5:
						if (this.loadPending)
						{
							// The sprite array is sized to the name list; steps 5 to 7 fill
							// indexes 0 to 53 over three frames.
							this.sprites = new Image[Assets.imageNames.length];
							for (int i = 0; i < 15; i++) // load sprites 0..14
							{
								this.sprites[i] =
									Assets.loadImage("/" + Assets.imageNames[i]);
							}
						}
						break;
					
					case 6:
						if (this.loadPending) // load sprites 15..29
						{
							for (int i = 15; i < 30; i++)
							{
								this.sprites[i] =
									Assets.loadImage("/" + Assets.imageNames[i]);
							}
						}
						break;
					
					case 7: // load sprites 30..53
						if (this.loadPending)
						{
							for (int i = 30; i < 46; i++)
							{
								this.sprites[i] =
									Assets.loadImage("/" + Assets.imageNames[i]);
							}
						}
						// Arriving in stage 0 from stage 1 releases indexes 54 to 77 and reloads
						// 46 to 53 even when loadPending is false.
						if (this.firstVisit)
						{
							// release sprites 54..77
							for (int j = 54; j < 78; j++)
							{
								this.sprites[j] = null;
							}
						}
						// Indexes 46 to 53 are loaded for a new game or resume, and again after
						// returning from stage 1.
						if (this.loadPending || this.firstVisit)
						{
							for (int i = 46; i < 54; i++)
							{
								this.sprites[i] =
									Assets.loadImage("/" + Assets.imageNames[i]);
							}
						}
						break;
					
					case 8: // release unused
						// Stage 1 replaces indexes 46 to 53 with 54 to 77; the gc call runs before
						// loading so the released images can be reclaimed first.
						if (this.stageId == 1)
						{
							for (int i = 46; i < 54; i++) // release sprites 46..53
							{
								this.sprites[i] = null;
							}
							Runtime.getRuntime().gc();
							for (int i = 54; i < 78; i++)
							{
								if (this.sprites[i] == null)
								{
									this.sprites[i] =
										Assets.loadImage("/" + Assets.imageNames[i]);
								}
							}
						}
						// Stage 2 keeps 0 to 45 and 64 to 69, releases 46 to 63 and 70 to 77, and
						// loads index 78 onward where missing.
						if (this.stageId == 2)
						{
							for (int i = 46; i < 64; i++) // release 46..63
							{
								this.sprites[i] = null;
							}
							for (int i = 64; i < 70; i++) // load 64..69
							{
								this.sprites[i] =
									Assets.loadImage("/" + Assets.imageNames[i]);
							}
							for (int i = 70; i < 78; i++) // release 70..77
							{
								this.sprites[i] = null;
							}
							Runtime.getRuntime().gc();
							for (int i = 78; i < this.sprites.length; i++) // load remaining sprites
							{
								if (this.sprites[i] == null)
								{
									this.sprites[i] =
										Assets.loadImage("/" + Assets.imageNames[i]);
								}
							}
						}
						// Cleared only after steps 7 and 8 have used it, so the stage 0 sprite set
						// is rebuilt once.
						if (this.firstVisit)
						{
                            this.firstVisit = false;
						}
				}
                
				// After step 8 the stage is ready: play is requested and findTrigger runs at once
				// so a nearby prompt shows on the first play frame.
				this.loadStep++;
				if (this.loadStep >= this.loadStepCount)
				{
					this.loadPending = false;
					this.resumed = false;
					this.nextState = 5; /* play state */
					// A contact trigger at the start position can fire here, before play begins.
					this.findTrigger();
					this.loadStep = 0;
					return;
				}
			}
			break;
			
			case 4: /* credits state */
			{
				// Lines scroll up one pixel per frame; when the top line passes Y -10 it is
				// dropped and the next line moves to the top at the same spacing.
				if (this.creditsIndex < GameCanvas.creditsLines.length)
				{
					this.creditsY--;
					// Example: creditsY -11 becomes 9, the position of the next line, which was 20
					// pixels below.
					if (this.creditsY < -10)
					{
						this.creditsIndex++;
						this.creditsY += 20;
						if (this.creditsIndex >= GameCanvas.creditsLines.length)
						{
							this.creditsY = GameCanvas.screenHeight;
							return;
						}
					}
					break;
				}
				// After the last line, the logo rises one pixel per frame until it is centred
				// vertically.
				if (this.logoY > ((GameCanvas.screenHeight - this.backgroundImage.getHeight()) / 2))
				{
					this.logoY--;
				}
				return;
			}
		
			// Player movement, camera and trigger detection only run here; overlay states move the
			// player but never test triggers.
			case 5: /* play state */
				this.updateWalk();
				// Cleared each play frame so the back or front view chosen for a dialogue lasts
				// only while the text is open.
				this.backViewFlag = false;
				this.frontViewFlag = false;
				this.updateCamera();
				this.findTrigger(); /* detect nearby trigger/zone */
				return;
				
			case 7: /* minigame */
				this.hotdogShooter.update();
				return;
			
            // Waits eight frames, painted with the player's back view, then enters spawnMapId at
            // pendingX through state 18.
            case 13:
               {
                  frameCounter++;
                  if (frameCounter >= 8)
                  {
                     entrySide = 1;
                     mapId = spawnMapId;
                     nextState = 18;
                  }
                  return;
               }
		// Menus, inventory, text and the quit prompt keep the walk and camera easing going, so a
		// stop in progress still finishes.
		case 8: case 12: case 16: case 20: /* overlays drawn over the playing world */
			this.updateWalk();
			this.updateCamera();
			break;
			
		// Runs the active trigger after eight frames shown with the back view; runTrigger then
		// normally chooses the next state and clears activeTrigger.
		case 19: /* Cutscene state with timed progress */
			this.frameCounter++;
			if (this.frameCounter < 8)
			{
				return;
			}
			if (this.activeTrigger != -1)
			{
				this.runTrigger(this.activeTrigger);
				return;
			}
			break;

		case 2: case 9: /* empty setup state */
		case 17: /* End screen state */
		{
			return;
		}
		
		// Places the player on the map just selected, centres the camera and returns to play;
		// drawReady is cleared so this frame is not painted.
		case 18: /* world entry state */
			this.drawReady = false;
			this.drawLocationTitle(); /* update current map title */
			this.mapWidthPx = this.tileMaps[this.mapId][0].length * 16;
			// Side 2 starts at the map width, past the right limit, walking left; a pending X
			// instead puts the player there standing.
			if (this.entrySide == 2) /* spawn at right edge or pending X */
			{
				this.playerX = this.mapWidthPx;
				this.walkDirection = -1;
				if (this.pendingX != -1)
				{
					this.playerX = this.pendingX;
					this.walkDirection = 0;
					this.pendingX = -1;
				}
			}
			else if (this.entrySide == 0) /* spawn at left edge */
			{
				// Starting at -10 walking right lets the next updateWalk clamp to 0; with
				// stopWalkFlag set, the step animation stops when walkFrame next reaches a
				// multiple of 4.
				this.playerX = -10;
				this.walkDirection = 1;
			}
			else if (this.entrySide == 1) /* spawn at pending X */
			{
				// Side 1 relies on pendingX having been set by the trigger that selected this
				// entry.
				this.playerX = this.pendingX;
				this.pendingX = -1;
			}
			this.stopWalkFlag = true; /* force stop at spawn */
			// Same centring and clamping as stage loading, so the first frame of the new map does
			// not pan in.
			this.cameraX = (this.playerX + (this.playerWidth / 2)) - (GameCanvas.screenWidth / 2);
			if (this.cameraX < 0)
			{
				this.cameraX = 0;
			}
			if (this.cameraX > ((this.tileMaps[this.mapId][0].length * 16) - GameCanvas.screenWidth))
			{
				this.cameraX = (this.tileMaps[this.mapId][0].length * 16) - GameCanvas.screenWidth;
			}
			this.needsHudRedraw = true;
			this.nextState = 5;
			this.loadStep = 0;
			return;
			
		default:
			return;
		}
	}
	
	/** Detect nearby triggers; if any, draw prompt/flash triggers sprite. */
	private final void findTrigger()
	{
		// Recomputed from scratch each call; a row that fires on contact returns at once,
		// otherwise the last qualifying row in table order becomes active.
		this.promptX = -1;
		this.activeTrigger = -1;
		this.entrySide = -1;
		for (int idx = 0; idx < this.triggers.length; idx++)
		{
			if (this.triggers[idx][1] == this.mapId) // trigger on current screen?
			{
				// Trigger X is stored in 4-pixel units, so a stored 50 means pixel 200.
				int triggerX = this.triggers[idx][2] * 4; /* trigger X position */
				int centerX;
				short flags;
				
				// Near means the player's centre is strictly within 16 pixels of the trigger X and
				// both the enabled and seen bits are set; example: player X 180 gives centre 190,
				// within 184..216 for a trigger at 200.
				if ((((centerX = this.playerX + (this.playerWidth / 2)) < (triggerX + 16)) && (centerX > (triggerX - 16)))
					&& ((((flags = this.triggers[idx][4]) & 0x80) != 0) && ((flags & 0x40) != 0))) // enabled & seen?
				{
					// Screen X of the 17-pixel prompt sprite, centred 8 pixels left of the
					// trigger.
					this.promptX = (triggerX - this.cameraX) - 8; /* sprite on-screen position X (relative to camera) */
					this.activeTrigger = idx;
					this.triggerType = this.triggers[this.activeTrigger][5];
					this.triggerArg = this.triggers[this.activeTrigger][6];
					this.entrySide = 3;
					// Only type bytes exactly 0 and 8 (transitions) take their frame from argument
					// [7], which also decides the prompt placement below.
					if ((this.triggers[idx][5] == 0) || (this.triggers[idx][5] == 8))
					{
						this.entrySide = this.triggers[idx][7];
					}
					// Side 0 pins the prompt to the right screen edge and side 2 to the left edge,
					// both jittering horizontally; side 1 and ordinary triggers bob vertically or
					// stay still.
					switch (this.entrySide)
					{
						case 0:
							this.promptX = (GameCanvas.screenWidth - 17);
							this.promptPhase++;
							this.promptPhase %= 3;
							this.promptOffset = 0;
							break;
						
						case 1:
							this.promptOffset++;
							this.promptOffset %= 3;
							this.promptPhase = 0;
							break;
														
						case 2:
							this.promptX = 0;
							this.promptPhase++;
							this.promptPhase %= 3;
							this.promptOffset = 0;
							break;
											
						default:
							this.promptOffset = 0;
							this.promptPhase = 0;
							break;
					}
					// Contact triggers fire on the frame the player comes in range; skipWalkFlag
					// then stops the walk.
					if ((flags & 0x20) != 0) /* trigger fires immediately */
					{
						this.skipWalkFlag = true;
						this.runTrigger(this.activeTrigger);
						return;
					}
					// 0x10 triggers fire only while the player is walking, so a player standing in
					// range is not caught by them.
					if (((flags & 0x10) != 0) && (this.walkDirection != 0)) /* fires while walking */
					{
						this.skipWalkFlag = true;
						this.runTrigger(this.activeTrigger);
						return;
					}
				}
			}
		}
	}

	/** Returns TRUE if {@code keyCode} matches the configured soft key on {@code side}. */
	private final boolean isKeyBound(int side, int keyCode)
	{
		// side 0 tests the left soft key, side 1 the right; a configured code of 9999 means
		// compare the key's name with the configured name instead of comparing codes.
		boolean matched = false;
		
		if (side == 0) /* left soft key */
		{
			if (Midlet.instance.getLeftSoftkeyCode() == keyCode)
			{
				matched = true;
			}
			else if ((Midlet.instance.getLeftSoftkeyCode() == 9999) && (this.getKeyName(keyCode).compareTo(Midlet.instance.getLeftSoftkey()) == 0))
			{
                /* Matched when 'left_softkey_code' == 9999 and 'left_softkey' ==(keyName(keyCode)) */
				matched = true;
			}
		}
		else if (side == 1) /* right soft key */
		{
			if (Midlet.instance.getRightSoftkeyCode() == keyCode)
			{
				matched = true;
			}
			else if ((Midlet.instance.getRightSoftkeyCode() == 9999) && (this.getKeyName(keyCode).compareTo(Midlet.instance.getRightSoftkey()) == 0))
			{
                /* Matched when 'right_softkey_code' == 9999 and 'right_softkey' ==(keyName(keyCode)) */
				matched = true;
			}
		}
		return(matched);
	}

    /** Switches to {@code state}, loading and releasing what the old and new states need. */
	private final void changeState(int state)
	{
		// The key that caused the switch is dropped so it does not act again in the new state.
		this.keyAction = 0;
		this.keyPending = false;

		// This switch prepares the new state; the next switch uses this.state, which still holds
		// the old state until the end.
		switch (state)
		{
			case 1: /* splash */
				this.backgroundImage = Assets.loadImage("/splash.png");
                break;
			
			case 2: /* main menu */
				// Stage images are released only on a switch made directly from play; other routes
				// back to the menu keep them loaded.
				if (this.state == 5) /* return from game (play state) */
				{
					this.tilesImage = null; // free tiles image
					// Clears indexes 0 to 77 (0x4E entries); indexes from 78 up keep their images.
					for (int i = 0; i < 0x4E; i++) // free sprites
					{
						this.sprites[i] = null;
					}
					// free main character sprite
					this.unitRightImage = null;
					this.unitLeftImage = null;
					this.itemsImage = null; // free items sprite
					this.unitStandImage = null;
					this.unitBackImage = null;
					System.gc(); /* suggest GC */
				}
				this.menuIndex = 0; // home menu index
				this.backgroundImage = Assets.loadImage("/splash.png");
                break;
				
			case 4: /* credits state */
			{
				// The version numbers are written into the credits text before the credits are
				// shown.
				this.readAppVersion();
				this.backgroundImage = Assets.loadImage("/jlogo.png");
				this.creditsY = GameCanvas.screenHeight;
				this.creditsIndex = 0;
				// Starting below screenHeight + 10 hides the logo until state 4 has scrolled every
				// line.
				this.logoY = GameCanvas.screenHeight + 10;
				this.rightLabelId = 0x84;
				this.leftLabelId = -1;
				this.redrawMessages();
                break;
			}
				
			case 5: /* play state */
				this.drawReady = false;
				this.needsHudRedraw = true;
				this.leftLabelId = 0x81;
				// The right label is shown only when the inventory key would open something,
				// matching the size check in handleInput.
				if (this.inventory.size() > 0)
				{
					this.rightLabelId = 0x86;
				}
				else
				{
					this.rightLabelId = -1;
				}
				// Entering play cancels any turn and requests a stop, so the player stands after
				// menus, text or loading.
				this.frameCounter = 0;
				this.turnDirection = 0;
				this.stopWalkFlag = true;
				break;
				
			case 7: /* minigame */
				this.needsHudRedraw = true;
				this.rightLabelId = 0x84;
                break;
			
			case 8: /* inventory */
				this.needsHudRedraw = true;
				this.inventoryIndex = 0;
				// The bar is rebuilt before the labels below are set; the needsRedraw set at the
				// end rebuilds it again on the next frame with the new labels.
				this.redrawMessages();
				this.leftLabelId = 0x81;
				this.rightLabelId = 0x84;
                break;
			
			case 9: /* info text */
				this.rightLabelId = 0x7F;
				this.leftLabelId = 0x87;
				this.redrawMessages();
				this.listIndex = 0;
				// Text 120 (0x78) is the one paint draws in this state, so its page count sets
				// listMax.
				this.listMax = Assets.lineOffsets[120].length - 1;
                break;
				
			case 12: /* submenu */
				this.needsHudRedraw = true;
				this.redrawMessages();
				this.menuIndex = 0;
				this.leftLabelId = 0x83;
				this.rightLabelId = 0x84;
                break;
				
			case 13: /* stage change delay */
			case 19: /* custscene cycle */
				this.frameCounter = 0;
                break;
				
			case 16: /* text reader */
				// The text page is drawn into the scene buffer now, so the automatic clear of
				// needsHudRedraw must not wipe it on the next frame.
				this.needsHudRedraw = false;
				this.rightLabelId = -1;
				this.clearSceneBuffer();
				// The height passed is the space between the text box top and the bottom bar,
				// which places the down arrow.
				this.drawHud(GameCanvas.sceneGraphics, 0, (GameCanvas.screenHeight - 14) - Assets.textBoxY);
                break;
				
			case 17: /* end sequence */
			{
				// Each ending loads "/splash" plus its id; ending 6 reuses splash1, and text 0x126
				// becomes the top bar title.
				int splashIndex = this.endingId;
				if (this.endingId == 6)
				{
					splashIndex = 1;
				}
				this.backgroundImage = Assets.loadImage("/splash" + splashIndex + ".png");
				this.drawTitle(0x126);
                break;
			}
				
			case 20: /* quit confirmation */
				this.leftLabelId = 0x141;
				this.rightLabelId = 0x142;
				// Text 320 is a single page, so listMax is 0 and no scroll arrows appear.
				this.textId = 320;
				this.iconIndex = 0xB;
				this.listIndex = 0;
				this.listMax = 0;
				this.needsHudRedraw = false;
				this.clearSceneBuffer();
				break;
		}
		
		switch (this.state)
		{
			case 6: /* code lock */
				// The outcome ids set by the code lock trigger are enabled here, when the lock
				// closes, whatever state follows.
				if (this.codeCracker.solved)
				{
					this.markSeen(this.codeCracker.successId1);
					this.markSeen(this.codeCracker.successId2);
				}
				else
				{
					this.markSeen(this.codeCracker.failureId);
				}
				this.codeCracker = null; /* free the code lock */
				break;
				
			case 7: /* minigame */
				// Same outcome rule as the code lock; losing and quitting both enable failureId.
				if (this.hotdogShooter.scoreReached)
				{
					this.markSeen(this.hotdogShooter.successId1);
					this.markSeen(this.hotdogShooter.successId2);
				}
				else /* lost or quit */
				{
					this.markSeen(this.hotdogShooter.failureId);
				}
				// The player always returns to map 3 at X 0x36 * 4 = 216, the map that was
				// replaced by map 9 for the minigame.
				this.mapId = 3;
				this.pendingX = 0x36;
				this.playerX = this.pendingX * 4;
				this.pendingX = -1;
				this.hotdogShooter = null; /* free minigame */
                break;
				
            case 17:
               // Ending splash images replace the stage background, so returning to play reloads
               // it except on stage 2, which has none.
               if ((state == 5) && (this.stageId != 2)) // only back to play
               {
                  this.backgroundImage = Assets.loadImage("/background.png");
               }
               break;
				
         default:
            break;
		}
		// The state is switched last so this method's second switch could still see the old one;
		// needsRedraw refreshes the bar labels on the next frame.
		Runtime.getRuntime().gc(); /* suggest GC */
		this.state = state;
		this.needsRedraw = true;
	}

    /** Handles key down. */
	public final void keyPressed(int keyCode)
    {
      // mapKey runs first so keyAction is ready for the code lock below and for handleInput later
      // in the frame.
      this.mapKey(keyCode);
      if (this.getGameAction(keyCode) == FIRE)
      {
         this.actionHeld = true;
      }
      switch (this.state)
      {
         case 5: /* play state */
            // While FIRE is held, a left or right press moves the player straight to the nearest
            // enabled trigger on this map in that direction.
            if (this.actionHeld)
            {
               switch(this.getGameAction(keyCode))
               {
                  case LEFT: case KEY_NUM4: /* nearest trigger to the left of the player */
                  {
                     int bestDist = 1000;
                     int bestIdx = -1;
                     for (int idx = 0; idx < this.triggers.length; idx++)
                     {
                        // Rows at the same X as the active trigger are skipped, so repeated
                        // presses move past the current one.
                        if ((this.activeTrigger == -1) || (this.triggers[idx][2] != this.triggers[this.activeTrigger][2]))
                        {
                           boolean enabled = (this.triggers[idx][4] & 0x80) != 0;
                           boolean sameMap = this.triggers[idx][1] == this.mapId;

                           if (enabled && sameMap)
                           {
                              int triggerX = this.triggers[idx][2] * 4;
                              // Only triggers strictly to the left and under 1000 pixels away are
                              // considered; the closest wins.
                              if ((this.playerX - triggerX < bestDist) && (this.playerX - triggerX > 0))
                              {
                                 bestDist = this.playerX - triggerX;
                                 bestIdx = idx;
                              }
                           }
                        }
                     }

                     if (bestIdx != -1)
                     {
                        // The player lands 10 pixels left of the trigger X; with width 21 the
                        // centre falls exactly on the trigger, so findTrigger picks it up.
                        this.playerX = (this.triggers[bestIdx][2] * 4) - 10; // move to the trigger
                        return;
                     }
                     break;
                  }
                  case RIGHT: case KEY_NUM6: /* nearest trigger to the right of the player */
                  {
                        int bestDist = 1000;
                        int bestIdx = -1;
                        for (int idx = 0; idx < this.triggers.length; idx++)
                        {
                           if ((this.activeTrigger == -1) || (this.triggers[idx][2] != this.triggers[this.activeTrigger][2]))
                           {
                              boolean enabled = (this.triggers[idx][4] & 0x80) != 0;
                              boolean sameMap = this.triggers[idx][1] == this.mapId;

                              if (enabled && sameMap)
                              {
                                 int triggerX = this.triggers[idx][2] * 4;
                                 // Mirrors the left search: strictly to the right, under 1000
                                 // pixels, closest first.
                                 if ((triggerX - this.playerX < bestDist) && (triggerX - this.playerX > 0))
                                 {
                                    bestDist = triggerX - this.playerX;
                                    bestIdx = idx;
                                 }
                              }
                           }
                        }

                        if (bestIdx != -1)
                        {
                           this.playerX = (this.triggers[bestIdx][2] * 4) - 10;
                        }
                        break;
                  }
               }
            }
            break;

         case 6: /* code lock */
            // The code lock reads raw key codes here instead of going through handleInput.
            this.codeCracker.keyPressed(keyCode, this.keyAction);
            return;
      }
   }
	
	/** Handles key up. */
	public final void keyReleased(int keyCode)
	{
		if (this.getGameAction(keyCode) == FIRE)
		{
			this.actionHeld = false;
		}
		switch (this.state)
		{
			case 5: /* play state */
				// Outside a turn, releasing a key requests a stop at the next step boundary;
				// during a turn, walking is cancelled so the player ends standing.
				if (this.turnDirection == 0)
				{
					this.stopWalkFlag = true;
				}
				else
				{
					this.walkDirection = 0;
					this.walkFrame = 0;
				}
                break;
			
			case 6: /* code lock */
			{
				this.codeCracker.reset(0);
                break;
			}
		}
		// Ends the key repeat that play-state handlers keep alive by setting keyPending again.
		this.keyPending = false;
		this.keyAction = 0;
	}

	/**
	 * Combines item itemId with the trigger whose id is targetId, using give-item rows as recipes:
	 * [6] is the item, [7] the target id and [8] the id enabled on success.
	 */
	private final void useItem(int itemId, int targetId)
	{
		int triggerIdx = -1;
		// When several rows use the same item, the last one in table order is the recipe used.
		for (int idx = 0; idx < this.triggers.length; idx++)
		{
			if ((this.triggers[idx][5] == 1) && (this.triggers[idx][6] == itemId))
			{
				triggerIdx = idx;
			}
		}
		// Both failure paths show text 1 with icon 0x10 and return to play through the reader.
		if (triggerIdx == -1)
		{
			this.leftLabelId = 0x84;
			this.rightLabelId = -1;
			this.textId = 1; // no matching trigger
			this.iconIndex = 0x10;
			this.listIndex = 0;
			this.listMax = Assets.lineOffsets[this.textId].length - 1;
			this.keepTrigger = false;
			this.returnFlag = -1;
			this.nextState = 16; // reader state
			return;
		}
		short arg1 = this.triggers[triggerIdx][7];
		short arg2 = this.triggers[triggerIdx][8];
		// targetId 255, passed when no trigger is active, matches only a recipe whose [7] is 255.
		if (arg1 != targetId)
		{
			this.leftLabelId = 0x84;
			this.rightLabelId = -1;
			this.textId = 1; // error: target mismatch
			this.iconIndex = 0x10;
			this.listIndex = 0;
			this.listMax = Assets.lineOffsets[this.textId].length - 1;
			this.returnFlag = -1;
			this.nextState = 16; // reader state
			return;
		}
		// On success the result id is enabled, matching entries are removed from the inventory,
		// and play resumes without a text.
		this.markSeen(arg2); // mark flag from trigger params
		for (int idx = 0; idx < this.inventory.size(); idx++)
		{
			if (((Integer)this.inventory.elementAt(idx)).intValue() == itemId)
			{
                /* remove the used item */
				this.inventory.removeElementAt(idx);
			}
		}
		this.nextState = 5; /* play state */
	}

	/**
	 * Shows the text for the item named in the active trigger's first argument and selects the
	 * reader state.
	 */
	private final void openTextBox()
	{
		short arg = this.triggers[this.activeTrigger][6];
		int newText = 0;
		// Example: argument 3 gives text 0x12E; arguments of 0x40 and up pick one of the texts
		// from 0x128 on.
		if (arg >= 0x40)
		{
			newText = 0x128 + Assets.randomInt(3);
		}
		else
		{
			newText = 0x12B + arg; // text for the picked-up item
		}
		this.leftLabelId = 0x84;
		this.rightLabelId = -1;
		this.textId = newText;
		this.listIndex = 0;
		this.iconIndex = 0xB;
		this.listMax = Assets.lineOffsets[this.textId].length - 1;
		this.keepTrigger = false;
		this.returnFlag = -1;
		this.nextState = 16; // reader state
        // Picking up item 2 also enables trigger id 0x9F.
        if (arg == 2)
        {
           this.markSeen((short) 0x9F);
        }
	}

	/** Handles the pending key action for the current state. */
	private final void handleInput()
	{
		// At most one key action is handled per frame, and only when mapKey has marked one as
		// pending.
		if (!this.keyPending)
		{
			return;
		}
		// Cleared before dispatch; play-state handlers set it again so held keys repeat each
		// frame.
		this.keyPending = false;
		switch (this.state)
		{
			// Any mapped key leaves the splash for the main menu.
			case 1: /* splash */
				this.nextState = 2; /* main menu */
                return;
			
			case 2: /* main menu */
            {
               switch (this.keyAction)
               {
                  case 9: /* act: confirm/open action */
                  {
                     switch (this.menuIndex)
                     {
                        // A new game resets stage, map, door animation and inventory, and sets
                        // loadPending so loading reloads all images.
                        case 0: /* new game */
                           this.mapId = 0;
                           this.stageId = 0;
                           this.doorOffset = -0x60;
                           this.firstVisit = false;
                           this.nextState = 3; /* loading state */
                           this.inventory = new Vector();
                           this.loadPending = true;
                           return;

                        case 1: /* resume */
                           // Without a save this entry does nothing.
                           if (this.saveExists)
                           {
                              Assets.loadGame();
                              this.resumed = true;
                              this.loadPending = true;
                              this.loadTriggersFlag = false;
                              this.nextState = 3;
                              return;
                           }
                           break;

                        case 2: /* credits state */
                           this.nextState = 4;
                           return;

                        case 3: /* info text */
                           this.nextState = 9;
                           return;

                        case 4:
                           Midlet.exitApp();
                     }
                     return;
                  }

                  case 1: { /* menu: up */
                     // With no save, moving up from entry 2 skips the resume row: 2 becomes 0, and
                     // 0 wraps to 4.
                     if ((this.menuIndex == 2) && !this.saveExists)
                     {
                        this.menuIndex--;
                     }
                     this.menuIndex--;
                     if (this.menuIndex < 0) /* wrap around */
                     {
                        this.menuIndex = 4;
                     }
                     return;
                  }

                  case 3: { /* menu: down */
                     // With no save, moving down from entry 0 skips to 2; 4 wraps to 0.
                     if ((this.menuIndex == 0) && !this.saveExists)
                     {
                        this.menuIndex++;
                     }
                     this.menuIndex++;
                     if (this.menuIndex > 4) /* wrap around */
                     {
                        this.menuIndex = 0;
                     }
                     return;
                  }
               }
            }
            return;
			
			case 3: /* see loading states in updateState() */
				return;

			case 4: /* credits state */
			{
				switch (this.keyAction)
				{
					// Only the right soft key or pound leaves the credits, back to the main menu.
					case 6:
						this.nextState = 2; /* main menu */
                        break;
				}
				return;
			}
			
			case 5: /* play state */
				switch (this.keyAction)
				{
					// Fire or up acts on the trigger in range; keyPending is set again, but
					// changeState clears it once the action switches state.
					case 1: case 9: /* act: confirm/open action */
						this.keyPending = true;
						if (this.activeTrigger != -1)
						{
							// Dialogue (low nibble 2) opens the action submenu, a type byte of
							// exactly 1 opens the item submenu, and any other trigger runs at
							// once.
							if ((0xF & this.triggers[this.activeTrigger][5]) == 2)
							{
								this.subMenu = 2;
								this.nextState = 12; // submenu
								this.keepTrigger = false;
							}
							else if (this.triggers[this.activeTrigger][5] == 1)
							{
								this.subMenu = 3;
								this.nextState = 12; // submenu
								this.keepTrigger = false;
							}
							else
							{
								this.runTrigger(this.activeTrigger);
							}
						}
						return;
					
					// Facing right, a left press first plays a three-frame turn in updateWalk
					// before the player moves.
					case 4: /* left */
						this.keyPending = true;
						if (this.lastDirection == 1)
						{
							this.turnDirection = -1;
						}
						this.walkDirection = -1;
						return;
					
					case 2: /* right */
						this.keyPending = true;
						if (this.lastDirection == -1)
						{
							this.turnDirection = 1;
						}
						this.walkDirection = 1;
						return;
						
					// The left soft key opens save/quit, or the trigger menu with save/quit when a
					// trigger is in range.
					case 5: /* menu */
						this.keyPending = true;
						if (this.activeTrigger == -1)
						{
							this.subMenu = 0;
						}
						else
						{
							this.subMenu = 4;
						}
						this.nextState = 12; // submenu
						return;
						
					// The inventory opens only when it holds something, which also keeps
					// inventoryIndex valid there.
					case 6: /* inventory */
						this.keyPending = true;
						if (this.inventory.size() > 0)
						{
							this.nextState = 8;
							this.keepTrigger = false;
							this.useItemMode = false; // opened to browse, not to use an item on a trigger
						}
						return;
				}
                break;
			
			case 6: /* code lock */
				return;
			
			case 7: /* minigame */
				this.hotdogShooter.handleKey(this.keyAction);
                return;
				
			case 8: /* inventory */
            {
               switch (this.keyAction)
               {
                  // Selection stops at the first and last item instead of wrapping.
                  case 4: /* prev */
                  {
                     if (this.inventory.size() > 0)
                     {
                        this.inventoryIndex--;
                        if (this.inventoryIndex < 0)
                        {
                           this.inventoryIndex = 0;
                        }
                     }
                     break;
                  }

                  case 2:
                  {
                     if (this.inventory.size() > 0)
                     {
                        this.inventoryIndex++;
                        if (this.inventoryIndex >= this.inventory.size())
                        {
                           this.inventoryIndex = this.inventory.size() - 1;
                        }
                     }
                     break;
                  }

                  case 6:
                  {
                     this.nextState = 5; /* play state */
                     break;
                  }

                  // Browsing opens the use/details submenu; in use mode the selected item is
                  // applied to the active trigger's id at once.
                  case 5: case 9: /* act: item action */
                  {
                     if (!this.useItemMode)
                     {
                        this.subMenu = 1; /* use/details */
                        this.nextState = 12; /* submenu */
                     }
                     else /* use selected item on trigger */
                     {
                        // Use mode is left after one attempt; with no active trigger nothing is
                        // used and the inventory stays open.
                        if (this.inventory.size() > 0)
                        {
                           int itemId = ((Integer)this.inventory.elementAt(this.inventoryIndex)).intValue();
                           if (this.activeTrigger != -1)
                           {
                              this.useItem(itemId, this.triggers[this.activeTrigger][0]);
                           }
                           this.useItemMode = false;
                        }
                     }
                     break;
                  }
               }
            }
            return;
			
			case 9: /* info text */
				switch (this.keyAction)
				{
					// Both keys page forward; the left label disappears on the last page because
					// there is nothing further to show.
					case 5: /* next page */
					{
						if (this.listIndex < this.listMax)
						{
							this.listIndex++;
							if (this.listIndex >= this.listMax)
							{
								this.leftLabelId = -1;
							}
							else
							{
								this.leftLabelId = 0x87;
							}
						}
                        break;
					}
					
					case 6:
						this.nextState = 2; /* main menu */
                        break;
					
					case 3: /* down */
					{
						if (this.listIndex < this.listMax)
						{
							this.listIndex++;
						}
						if (this.listIndex == this.listMax)
						{
							this.leftLabelId = -1;
						}
                        break;
					}
					
					// Paging back restores the left label, since there is again a page after the
					// current one.
					case 1: { /* prev/up */
						if (this.listIndex > 0)
						{
							this.listIndex--;
							this.leftLabelId = 0x87;
						}
						if (this.listIndex == this.listMax)
						{
							this.leftLabelId = -1;
						}
						break;
					}
				}
				// Labels may have changed, so the bar buffer is rebuilt each time a key is handled
				// here.
				this.redrawMessages();
                return;
			
			case 12: /* submenu */
            {
               switch (this.keyAction)
               {
                  // Right soft key or pound goes back one level.
                  case 6:
                  {
                     // keepTrigger marks a submenu opened from the trigger menu, so back from
                     // submenus 1, 2, 3 or 5 returns to that menu instead of play.
                     if (!this.keepTrigger)
                     {
                        this.nextState = 5; /* play state */
                     }
                     else
                     {
                        switch (this.subMenu)
                        {
                           case 1: case 5:
                           case 2: case 3:
                              this.subMenu = 4;
                              this.nextState = 12;
                              break;

                           default:
                              this.nextState = 5;
                        }
                     }
                     break;
                  }

                  case 3: { /* down, stops at the last entry */
                     this.menuIndex++;
                     if (this.menuIndex >= this.subMenuItems[this.subMenu].length)
                     {
                        this.menuIndex = this.subMenuItems[this.subMenu].length - 1;
                     }
                     break;
                  }

                  case 1: { /* up, stops at the first entry */
                     this.menuIndex--;
                     if (this.menuIndex < 0)
                     {
                        this.menuIndex = 0;
                     }
                     break;
                  }

                  case 9: case 5: /* act: confirm/open action */
                  {
                     switch (this.subMenu)
                     {
                        // Saving shows the one-page confirmation text 0x13F and then returns to
                        // play.
                        case 0: /* Save/quit menu */
                           switch (this.menuIndex)
                           {
                              case 0:
                                 Assets.saveGame();
                                 this.saveExists = true;
                                 this.iconIndex = 0xB;
                                 this.textId = 0x13F;
                                 this.listMax = 0;
                                 this.listIndex = 0;
                                 this.returnFlag = -1;
                                 this.nextState = 16; // reader state
                                 break;

                              case 1:
                                 this.nextState = 20;
                           }
                           break;

                        case 1: /* Items submenu (use) */
                           switch (this.menuIndex)
                           {
                              // Uses the selected item on the active trigger's id, or on 255 when
                              // no trigger is in range.
                              case 1:
                              {
                                 int itemId = ((Integer)this.inventory.elementAt(this.inventoryIndex)).intValue();
                                 if (this.activeTrigger != -1)
                                 {
                                    this.useItem(itemId, this.triggers[this.activeTrigger][0]);
                                 }
                                 else /* no active trigger: default grant fail */
                                 {
                                    this.useItem(itemId, 255);
                                 }
                                 break;
                              }

                              // Example: item 10 shows text 0xAD with icon 10, and because the
                              // icon is below 0xB, confirming returns to the inventory; item 12
                              // would return to play.
                              case 0: {
                                 int itemId = -1;
                                 int slot = this.inventoryIndex;
                                 if ((this.inventory.size() > slot) && (slot >= 0))
                                 {
                                    itemId = ((Integer)this.inventory.elementAt(slot)).intValue();
                                 }
                                 if (itemId >= 0)
                                 {
                                    this.iconIndex = itemId;
                                    this.textId = 0xA3 + this.iconIndex;
                                    this.listMax = Assets.lineOffsets[this.textId].length - 1;
                                    this.listIndex = 0;
                                    this.returnFlag = -1;
                                    this.nextState = 16; // reader state
                                 }
                              }
                           }
                           break;

                        case 2: /* Action submenu */
                           switch (this.menuIndex)
                           {
                              // The description comes from the low nibble of the trigger's flag
                              // byte: text 0xB0 plus that variant, with the variant also selecting
                              // the icon.
                              case 0: {
                                 this.leftLabelId = 0x84;
                                 this.rightLabelId = -1;
                                 int variant = 0xF & this.triggers[this.activeTrigger][4];
                                 this.textId = 0xB0 + variant;
                                 // Id 0x3A is the single exception, using text 0xBE for variant
                                 // 0xC.
                                 if ((variant == 0xC) && (this.triggers[this.activeTrigger][0] == 0x3A))
                                 {
                                    this.textId = 0xBE;
                                 }
                                 this.iconIndex = 0x10 + variant;
                                 this.listIndex = 0;
                                 this.listMax = Assets.lineOffsets[this.textId].length - 1;
                                 // returnFlag 0 brings the reader back to this action submenu on
                                 // confirm.
                                 this.returnFlag = 0;
                                 this.nextState = 16; // reader state
                                 break;
                              }
                              
                              case 1: /* run the trigger */
                                 this.runTrigger(this.activeTrigger);
                                 break;

                              case 2: /* use an item */
                                 this.useItemMode = true;
                                 if (this.inventory.size() > 0)
                                 {
                                    this.nextState = 8; // inventory
                                 }
                                 break;
                           }
                           break;

                        case 3: /* Trigger action submenu */
                           switch (this.menuIndex)
                           {
                              // The description depends on the item argument: 0x40 and above map
                              // to texts from 0xC0, lower values to texts from 0x96.
                              case 0: {
                                 short arg = this.triggers[this.activeTrigger][6];
                                 int newText = 0;

                                 // Example: argument 0x42 gives text 0xC2, argument 5 gives text
                                 // 0x9B.
                                 if (arg >= 0x40)
                                 {
                                    newText = 0xC0 + (arg - 0x40);
                                 }
                                 else
                                 {
                                    newText = 0x96 + arg;
                                 }
                                 this.leftLabelId = 0x84;
                                 this.rightLabelId = -1;
                                 this.textId = newText;
                                 this.iconIndex = 0xB; // default icon
                                 this.listIndex = 0;
                                 this.listMax = Assets.lineOffsets[newText].length - 1;
                                 // returnFlag 1 brings the reader back to this trigger action
                                 // submenu on confirm.
                                 this.returnFlag = 1;
                                 this.nextState = 16; // reader state
                                 break;
                              }
                              
                              // State 19 waits eight frames with the back view before running the
                              // trigger.
                              case 1: /* run the trigger after a delay */
                                 this.nextState = 19;
                                 break;

                              case 2: /* use an item */
                                 this.useItemMode = true;
                                 if (this.inventory.size() > 0)
                                 {
                                    this.nextState = 8; /* inventory */
                                 }
                                 break;
                           }
                           break;

                        case 4: /* Trigger menu with save/quit */
                           switch (this.menuIndex)
                           {
                              // Opens the submenu matching the trigger type with keepTrigger set,
                              // so the back key returns here; the type tests match the ones used
                              // from play.
                              case 0:
                                 this.keepTrigger = true;
                                 // Dialogue goes to submenu 2, item triggers to 3, everything else
                                 // to the single action submenu 5.
                                 if ((0xF & this.triggers[this.activeTrigger][5]) == 2)
                                 {
                                    this.subMenu = 2;
                                    this.nextState = 12; /* submenu */
                                 }
                                 else if (this.triggers[this.activeTrigger][5] != 1)
                                 {
                                    this.subMenu = 5;
                                    this.nextState = 12; /* submenu */
                                 }
                                 else
                                 {
                                    this.subMenu = 3;
                                    this.nextState = 12; /* submenu */
                                 }
                                 break;

                              case 1:
                                 Assets.saveGame();
                                 this.saveExists = true;
                                 this.iconIndex = 0xB;
                                 this.textId = 0x13F;
                                 this.listMax = 0;
                                 this.listIndex = 0;
                                 this.returnFlag = -1;
                                 this.nextState = 16; // reader state
                                 break;

                              case 2:
                                 this.menuIndex = 0;
                                 this.nextState = 20;
                           }
                           break;

                        case 5: /* Single action */
                           switch (this.menuIndex)
                           {
                              case 0:
                                 this.runTrigger(this.activeTrigger);
                                 this.keepTrigger = false;
                           }
                     }
                     break;
                  }
               }
            }
            return;
			
			case 16: /* text reader */
				switch (this.keyAction)
				{
					// Left soft key or star closes the text.
					case 5: /* confirm */
						// Item detail texts use the item id as icon, so icons below 0xB lead back
						// to the inventory.
						if (this.iconIndex < 0xB)
						{
							this.nextState = 8; /* inventory */
						}
						else /* exiting to submenu */
						{
							this.nextState = 5; /* play state */
							// Any returnFlag other than -1 reopens a submenu; 0 and 1 choose which
							// one.
							if (this.returnFlag != -1)
							{
								this.nextState = 12; /* submenu */
							}
							if (this.returnFlag == 0)
							{
								this.subMenu = 2;
							}
							if (this.returnFlag == 1)
							{
								this.subMenu = 3;
							}
						}
						return;
					
					// Paging redraws the text box right away, because the reader's content lives
					// in the scene buffer.
					case 1: /* prev/up */
						if (this.listIndex > 0)
						{
							this.listIndex--;
							this.clearSceneBuffer();
							this.drawHud(GameCanvas.sceneGraphics, 0, (GameCanvas.screenHeight - 14) - Assets.textBoxY);
						}
                        return;
					
					case 3: { /* down */
						if (this.listIndex < this.listMax)
						{
							this.listIndex++;
							this.clearSceneBuffer();
							this.drawHud(GameCanvas.sceneGraphics, 0, (GameCanvas.screenHeight - 14) - Assets.textBoxY);
						}
					}
				}
                return;
			
			case 17: /* end sequence */
				switch (this.keyAction)
				{
					case 5: /* act: confirm/open action */
						// Ending 5 leads to the credits and ending 6 to the splash; every other
						// ending returns to play.
						switch (this.endingId)
						{
							case 5:
								this.nextState = 4; /* credits */
								return;
							
							case 6:
								this.nextState = 1; /* splash */
								return;
						}
						this.nextState = 5; /* play state */
						break;
					
					case 1: { /* prev/up */
						if (this.listIndex > 0)
						{
							this.listIndex--;
						}
                        break;
					}
					
					case 3: { /* down */
						if (this.listIndex < this.listMax)
						{
							this.listIndex++;
						}
                  }
				}
				return;
			
			case 19: /* custscene cycle */
				return;

			case 20: /* quit confirmation */
			{
				// Left soft key or star confirms the quit to the main menu; right soft key or
				// pound returns to play.
				switch (this.keyAction)
				{
					case 5:
						this.nextState = 2; /* main menu */
                        break;
					
					case 6:
						this.nextState = 5; /* play state */
                        break;
				}
                return;
			}
				
			default:
				return;
		}
	}

	/** Maps a key code to {@code keyAction} and sets {@code keyPending};
	 * unmapped keys are checked against the configured soft keys. */
	private final void mapKey(int key)
	{
		// Raw codes 1, 2, 5, 6 and 8 equal the Canvas game actions UP, LEFT, RIGHT, DOWN and FIRE,
		// and are accepted next to the digit keys 2, 4, 6, 8 and 5.
		switch (key)
		{
			case 1: case KEY_NUM2: /* up */
				this.keyAction = 1;
				this.keyPending = true;
				break;
			
			case 2: case KEY_NUM4: /* left */
				this.keyAction = 4;
				this.keyPending = true;
				break;
			
			case 5: case KEY_NUM6: /* right */
				this.keyAction = 2;
				this.keyPending = true;
				break;
			
			case 6: case KEY_NUM8: /* down */
				this.keyAction = 3;
				this.keyPending = true;
				break;
			
			case 8: case KEY_NUM5: /* fire */
				this.keyAction = 9;
				this.keyPending = true;
				break;
			
			// Pound and star share codes 6 and 5 with the right and left soft keys, so either can
			// stand in for them.
			case KEY_POUND:
				this.keyAction = 6;
				this.keyPending = true;
				break;
			
			case KEY_STAR:
				this.keyAction = 5;
				this.keyPending = true;
				break;
			
			// Digit keys 0, 1, 3, 7 and 9 get their own codes, which none of the handlers here act
			// on.
			case KEY_NUM0:
				this.keyAction = 10;
				this.keyPending = true;
				break;
			
			case KEY_NUM1:
				this.keyAction = 11;
				this.keyPending = true;
				break;
			
			case KEY_NUM3:
				this.keyAction = 13;
				this.keyPending = true;
				break;
			
			case KEY_NUM7:
				this.keyAction = 17;
				this.keyPending = true;
				break;
			
			case KEY_NUM9:
				this.keyAction = 19;
				this.keyPending = true;
				break;
				
			default:
				// getGameAction can throw for an invalid key code; the exception is swallowed and
				// the soft-key check below still runs when no key is pending.
				try
				{
					switch (this.getGameAction(key)) // standard game mapping
					{
						case UP: /* prev/up */
							this.keyAction = 1;
							this.keyPending = true;
							break;
	
						case LEFT: /* left */
							this.keyAction = 4;
							this.keyPending = true;
							break;
	
						case RIGHT: /* right */
							this.keyAction = 2;
							this.keyPending = true;
							break;
						
						case DOWN: /* down */
							this.keyAction = 3;
							this.keyPending = true;
							break;
							
						case FIRE: /* fire */
							this.keyAction = 9;
							this.keyPending = true;
							break;
						
						default:
							this.keyAction = 0;
							this.keyPending = false;
					}
				}
				catch (Exception error)
				{
				}
		}
		
		// Soft keys are checked only when nothing else matched, so a code that also matches a
		// direction or fire acts as that key; the left soft key is tested first.
		if (!this.keyPending)
		{
			if (this.isKeyBound(0, key)) /* left soft key */
			{
				this.keyAction = 5;
				this.keyPending = true;
				return;
			}
			if (this.isKeyBound(1, key)) /* right soft key */
			{
				this.keyAction = 6;
				this.keyPending = true;
			}
		}
	}

	/** Draws the text box contents: optional item icon, text page and scroll arrows. */
	private final void drawHud(Graphics graphics, int baseY, int height)
	{
		// Text begins 9 pixels below baseY; with an icon, a slot is drawn at X 11 and the text
		// moves to X 33.
		int y = baseY + 6;
		y += 3; // text starts 3px lower
		if (this.iconIndex != -1)
		{
			this.drawSlot(graphics, 11, y);
			// Example: icon 0x13 (19) sits in column 3, row 2, so the image is shifted by 54 and
			// 36 pixels under an 18x18 clip.
			int iconCol = this.iconIndex % 8;
			int iconRow = this.iconIndex / 8;
			graphics.setClip(12, y + 1, 18, 18);
			graphics.drawImage(this.itemsImage, 12 - (iconCol * 18), (y + 1) - (iconRow * 18), 0);
			Assets.drawTextLine(graphics, 33, y - 1, this.textId, this.listIndex);
		}
		else
		{
			Assets.drawTextLine(graphics, 11, y - 1, this.textId, this.listIndex);
		}
		// Both arrows sit 16 pixels from the right edge; the down arrow is placed 10 pixels above
		// the end of the height passed in.
		int hudX = (GameCanvas.screenWidth - 14) - 2;
		int arrowY = baseY + 8; // hud arrows shift down 8px
		int arrowSpan = height - 16; // hud arrow range span
		// The up arrow shows when earlier pages exist and the down arrow when later ones do, so a
		// single-page text shows neither.
		if (this.listIndex != 0)
		{
			graphics.setClip(hudX, arrowY, 5, 10);
			graphics.drawImage(this.arrowsImage, hudX, arrowY, 0);
		}
		if (this.listIndex < this.listMax)
		{
			graphics.setClip(hudX, (arrowY + arrowSpan) - 10, 5, 10);
			graphics.drawImage(this.arrowsImage, hudX - 5, (arrowY + arrowSpan) - 10, 0);
		}
	}

	protected final void paint(Graphics graphics)
   {
      // Each state paints the full screen itself; world states compose world, player and the
      // buffered bars.
      switch (this.state)
      {
         case 0: { /* load screen */
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.drawImage(this.backgroundImage, (GameCanvas.screenWidth - this.backgroundImage.getWidth()) / 2, (GameCanvas.screenHeight - this.backgroundImage.getHeight()) / 2, 0);
            // The bar spans up to two thirds of the width minus 10; example: screen 176 gives 166
            // / 3 * 2 = 110, so step 4 of 8 puts the marker at 55.
            int progress = ((GameCanvas.screenWidth - 10) / 3) * 2;
            progress = (progress * this.loadStep) / (this.loadStepCount - 1);
            int textX = 10 + this.endImage.getWidth();
            graphics.drawImage(this.endImage, 10, GameCanvas.screenHeight - 26, 0);
            // Enough middle segments are tiled to reach the marker, with one extra to cover a
            // partial segment.
            for (int seg = 0; seg < (progress / this.midImage.getWidth()) + 1; seg++)
            {
               graphics.drawImage(this.midImage, textX + (seg * this.midImage.getWidth()), GameCanvas.screenHeight - 26, 0);
            }
            graphics.drawImage(this.loadMarkerImage, textX + progress, GameCanvas.screenHeight - 28, 0);
         }
         break;

         case 1: { /* splash */
            graphics.drawImage(this.backgroundImage, 0, 0, 0);
            // Text 0x7A is centred 12 pixels above the bottom edge.
            Assets.drawSmallText(graphics, (GameCanvas.screenWidth - Assets.measureSmallText(0x7A)) / 2, (GameCanvas.screenHeight - 10) - 2, 0x7A);
            return;
         }

         case 2: { /* main menu */
            graphics.drawImage(this.backgroundImage, 0, 0, 0);
            int panelW = 118; // main menu panel width
            int panelH2 = 80; // main menu panel height
            // The menu sits in an 118x80 panel in the bottom-right corner, with an inner panel
            // inset 9 pixels left and 6 down.
            int panelX = (GameCanvas.screenWidth - panelW) + 9;
            int panelY = (GameCanvas.screenHeight - panelH2) + 6;
            int rowTop = (panelY + 5) - 1; // selector row top
            this.drawPanel(graphics, GameCanvas.screenWidth - panelW, GameCanvas.screenHeight - panelH2, panelW, panelH2, true, 6);
            this.drawPanel(graphics, panelX, panelY, 101, 69, false, 0);
            graphics.setColor(0x232E11);
            // Each menu row is 12 pixels high, so the highlight moves 12 pixels per index.
            graphics.fillRect(panelX + 1, rowTop + (this.menuIndex * 12) + 1, 99, 12);
            rowTop += 2; // row Y offset
            graphics.setClip(panelX + 2, rowTop + (this.menuIndex * 12) + 1, 8, 7);
            graphics.drawImage(this.arrowImage, panelX + 2, rowTop + (this.menuIndex * 12) + 1, 0);
            for (int row = 0; row < 5; row++)
            {
               int msgId = 0x7B + row;
               Assets.drawSmallText(graphics, panelX + (((panelW - 16) - Assets.measureSmallText(msgId)) / 2), rowTop + (row * 12), msgId);
               // Without a save, the resume row is struck through with lines on every second pixel
               // row.
               if ((row == 1) && !this.saveExists)
               {
                  graphics.setColor(0x3B4E1C);
                  graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                  for (int line = 1; line < 8; line += 2)
                  {
                     int lineY = rowTop + (row * 12) + line;
                     graphics.drawLine(panelX + 1, lineY, (panelX + (panelW - 16)) - 3, lineY);
                  }
               }
            }
         }
         return;

         case 3: { /* loading state */
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Same bar as the startup loading screen, with caption 0x80 added above it.
            int progress = ((GameCanvas.screenWidth - 10) / 3) * 2;
            progress = (progress * this.loadStep) / (this.loadStepCount - 1);
            int textX = 10 + this.endImage.getWidth();
            graphics.drawImage(this.endImage, 10, GameCanvas.screenHeight - 26, 0);
            for (int seg = 0; seg < (progress / this.midImage.getWidth()) + 1; seg++)
            {
               graphics.drawImage(this.midImage, textX + (seg * this.midImage.getWidth()), GameCanvas.screenHeight - 26, 0);
            }
            graphics.drawImage(this.loadMarkerImage, textX + progress, GameCanvas.screenHeight - 28, 0);
            Assets.drawSmallText(graphics, (GameCanvas.screenWidth - Assets.measureSmallText(0x80)) / 2, GameCanvas.screenHeight - 39 - 10, 0x80);
         }
         return;

         case 4: { /* roll credits */
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Lines are drawn from the current top line downward 20 pixels apart, stopping at the
            // bottom edge; the flag chooses the small font.
            if (this.creditsIndex < GameCanvas.creditsLines.length)
            {
               int lineY = this.creditsY;
               for (int line = this.creditsIndex; line < GameCanvas.creditsLines.length; line++)
               {
                  int lineText = GameCanvas.creditsLines[line][0];
                  if (GameCanvas.creditsLines[line][1] != 0)
                  {
                     Assets.drawSmallText(graphics, (GameCanvas.screenWidth - Assets.measureSmallText(lineText)) / 2, lineY, lineText);
                  }
                  else
                  {
                     Assets.drawText(graphics, (GameCanvas.screenWidth - Assets.measureText(lineText)) / 2, lineY, lineText);
                  }
                  lineY += 20;
                  if (lineY >= GameCanvas.screenHeight)
                  {
                     break;
                  }
               }
            }
            // The logo and text 0x153, drawn 30 pixels above it, appear only once the logo has
            // started rising.
            if (this.logoY < GameCanvas.screenHeight + 10)
            {
               graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               int logoX = (GameCanvas.screenWidth - Assets.measureSmallText(0x153)) / 2;
               graphics.drawImage(this.backgroundImage, (GameCanvas.screenWidth - this.backgroundImage.getWidth()) / 2, this.logoY, 0);
               Assets.drawSmallText(graphics, logoX, this.logoY - 30, 0x153);
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.drawBottomBar(graphics);
         }
         return;

         case 5: /* play state */
            this.drawWorld(graphics);
            this.drawPlayer(graphics);
            this.drawOverlay(graphics);
            if (this.promptX != -1)
            {
               // The clip selects one 17-pixel frame of the prompt sprite: entrySide picks the
               // frame, promptPhase shifts it sideways and promptOffset shifts it down.
               graphics.setClip(this.promptX + this.promptPhase, 50 + this.promptOffset, 17, 17);
               graphics.drawImage(this.triggerImage, (this.promptX - (this.entrySide * 17)) + this.promptPhase, 50 + this.promptOffset, 0);
               // Transition prompts also name the destination map, using the same text id formula
               // as the map title in drawLocationTitle.
               if ((this.triggerType == 0) && (this.triggerArg != 255))
               {
                  int textNum = 0x10A + this.triggerArg + (this.stageId * 11);
                  int measured = Assets.measureText(textNum);
                  int textY = Assets.textBoxY + 10;
                  Assets.drawText(graphics, (GameCanvas.screenWidth - measured) / 2, textY, textNum);
               }
            }
            return;

         case 6: /* code lock */
            this.codeCracker.paint(graphics);
            return;

         case 7: /* minigame */
            this.hotdogShooter.paint(graphics);
            return;

         case 8: { /* inventory */
            this.drawWorld(graphics);
            this.drawPlayer(graphics);
            this.drawOverlay(graphics);
            int slotGap = 25; // inventory slot spacing
            // Five slots 25 pixels apart are centred; the middle slot shows the selected item,
            // with its neighbours on each side.
            int slotX = (((GameCanvas.screenWidth - 125) + 7) / 2) - 1;
            int slotY = Assets.textBoxY + ((Assets.textBoxHeight - 18) / 2) - 6;
            for (int row = 0; row < 5; row++)
            {
               this.drawSlot(graphics, slotX, slotY);
               int itemId = -1;
               // Example: with inventoryIndex 0 the first two slots are empty and item 0 sits in
               // the middle.
               int idx = (this.inventoryIndex + row) - 2;
               if ((this.inventory.size() > idx) && (idx >= 0))
               {
                  itemId = ((Integer)this.inventory.elementAt(idx)).intValue();
               }
               if (itemId >= 0)
               {
                  graphics.setClip(slotX + 1, slotY + 1, 18, 18);
                  graphics.drawImage(this.itemsImage, (slotX + 1) - (itemId % 8 * 18), (slotY + 1) - (itemId / 8 * 18), 0);
               }
               slotX += slotGap;
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // The selection frame is drawn over the middle slot after clipping is reset.
            graphics.drawImage(this.inventoryRect, (GameCanvas.screenWidth - this.inventoryRect.getWidth()) / 2, (Assets.textBoxY + ((Assets.textBoxHeight - this.inventoryRect.getHeight()) / 2)) - 5, 0);
            int selected = -1;
            if (this.inventory.size() > this.inventoryIndex)
            {
               selected = ((Integer)this.inventory.elementAt(this.inventoryIndex)).intValue();
            }
            if (selected >= 0)
            {
               // The selected item's name is text 0x89 plus its id, centred under the slots.
               int textNum = 0x89 + selected;
               int measured = Assets.measureText(textNum);
               Assets.drawText(graphics, (GameCanvas.screenWidth - measured) / 2, slotY + 18 + 2 + 3, textNum);
            }
         }
         return;

         case 9: { /* info text */
            int panelH = GameCanvas.screenHeight - 6;
            panelH -= 10;
            panelH--;
            this.drawBottomBar(graphics);
            this.drawPanel(graphics, 0, 0, GameCanvas.screenWidth, panelH + 3, true, 4);
            this.drawPanel(graphics, 8, 6, 167 - 8, (panelH - 1) - 6, false, 0);
            Assets.drawTextLine(graphics, 15, 15, 0x78, this.listIndex);
            // The page counter uses the width of glyph 32 plus one as its spacing and shows texts
            // 0xF8 + page + 1, 0x127 and 0xF8 + listMax + 1 side by side.
            int textWidth = Assets.glyphWidths[32] + 1;
            int rowY = (GameCanvas.screenHeight - 14) + 2;
            int startX = (GameCanvas.screenWidth - (textWidth * 3)) / 2;
            // Example: page 0 of a text with listMax 2 shows texts 0xF9, 0x127 and 0xFB.
            Assets.drawText(graphics, startX, rowY, 0xF8 + this.listIndex + 1);
            int secondX = startX + (textWidth + 1);
            Assets.drawText(graphics, secondX, rowY, 0x127);
            Assets.drawText(graphics, secondX + textWidth, rowY, 0xF8 + this.listMax + 1);
            int arrowX = (GameCanvas.screenWidth - 14) - 2 - 1;
            int arrowSpan = ((panelH - 1) - 6) - 7 - 8;
            if (this.listIndex != 0)
            {
               graphics.setClip(arrowX, 15, 5, 10);
               graphics.drawImage(this.arrowsImage, arrowX, 15, 0);
            }
            if (this.listIndex < this.listMax)
            {
               graphics.setClip(arrowX, (15 + arrowSpan) - 10, 5, 10);
               graphics.drawImage(this.arrowsImage, arrowX - 5, (15 + arrowSpan) - 10, 0);
            }
         }
         return;

         case 12: { /* submenu */
            this.drawWorld(graphics);
            this.drawPlayer(graphics);
            this.drawOverlay(graphics);
            int length = this.subMenuItems[this.subMenu].length;
            int rowY = (Assets.textBoxY + 10) - 1;
            int panelW = GameCanvas.screenWidth - 18 - 1;
            // The highlight row is 11 pixels high, matching the text row spacing below.
            graphics.setClip(9, (rowY - 1) + (11 * this.menuIndex), panelW, 11);
            graphics.setColor(0x232E11);
            graphics.fillRect(9, (rowY - 1) + (11 * this.menuIndex), panelW, 11);
            graphics.drawImage(this.arrowImage, 11, ((rowY - 1) + (11 * this.menuIndex)) + 2, 0);
            for (int row = 0; row < length; row++)
            {
               Assets.drawText(graphics, 22, rowY - 1, this.subMenuItems[this.subMenu][row]);
               rowY += 11;
            }
         }
         return;

         case 13:
         case 19: {
            this.drawWorld(graphics);
            // Delay states draw the player from behind and show no prompt.
            int spriteX = this.playerX - this.cameraX;
            int spriteY = this.playerY;
            graphics.setClip(spriteX, spriteY, this.playerWidth, this.playerHeight);
            graphics.drawImage(this.unitBackImage, spriteX, spriteY, 0);
            this.drawOverlay(graphics);
         }
         return;

         case 16: { /* text reader */
            this.drawWorld(graphics);
            this.drawPlayer(graphics);
            this.drawOverlay(graphics);
            // drawHud writes into the scene buffer after drawOverlay has already copied it, so
            // what this call draws reaches the screen on the next paint.
            this.drawHud(GameCanvas.sceneGraphics, 0, (GameCanvas.screenHeight - 14) - Assets.textBoxY);
         }
         return;

         case 17: { /* end sequence */
            graphics.drawImage(this.backgroundImage, 0, 16, 0);
            this.drawTopBar(graphics);
            this.drawBottomBar(graphics);
            // The ending picture sits under the 16-pixel top bar, and the text panel fills the
            // space between the picture and the bottom bar.
            int panelTop = 16 + this.backgroundImage.getHeight();
            int panelH = (GameCanvas.screenHeight - 14) - panelTop;
            graphics.setClip(0, panelTop, GameCanvas.screenWidth, panelH);
            this.drawPanel(graphics, 0, panelTop, GameCanvas.screenWidth, panelH, true, 4);
            int panelW = GameCanvas.screenWidth - 16;
            int panelX = 8;
            int panelY = panelTop + 6;
            this.drawPanel(graphics, panelX, panelY, panelW, panelH - 12, false, 0);
            this.drawHud(graphics, panelTop, (GameCanvas.screenHeight - 14) - panelTop);
         }
         return;

         case 20: /* quit confirmation */
            this.drawWorld(graphics);
            this.drawPlayer(graphics);
            this.drawOverlay(graphics);
            // The quit prompt draws its text straight onto the screen over the copied text box,
            // not into the scene buffer.
            this.drawHud(graphics, Assets.textBoxY, (GameCanvas.screenHeight - 14) - Assets.textBoxY);
            return;
      }
	}

	/** Draw the item slot background (frame + fill). without any sprite */
	private final void drawSlot(Graphics graphics, int x, int y)
	{
		// A 20x20 frame with an 18x18 fill, the cell size of one item icon plus its border.
		graphics.setClip(x, y, 20, 20);
		graphics.setColor(0xA5B443);
		graphics.drawRect(x, y, 19, 19);
		graphics.setColor(0x2E3D16);
		graphics.fillRect(x + 1, y + 1, 18, 18);
	}

	/** Draws top title bar, mid scene buffer, and bottom HUD bar. */
	public final void drawOverlay(Graphics graphics)
	{
		// Order matters: the title bar, the text box buffer and the soft-key bar are drawn over
		// the world.
		this.drawTopBar(graphics);
		this.drawSceneBuffer(graphics);
		this.drawBottomBar(graphics);
		// Clipping is reset so anything drawn afterwards, such as the prompt or the inventory,
		// starts from a full-screen clip.
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}
	
	private final void drawSceneBuffer(Graphics graphics)
   {
      // The buffer is copied at Assets.textBoxY, right above the bottom bar.
      graphics.drawImage(GameCanvas.sceneBuffer, 0, Assets.textBoxY, 0);
	}

	/** Draws the empty text box panels into the scene buffer. */
	public final void resetScene()
	{
		GameCanvas.sceneGraphics.setClip(0, 0, GameCanvas.screenWidth, Assets.textBoxHeight);
		// A dotted outer panel with four dots per side, and an inner panel inset 8 pixels
		// horizontally and 6 vertically, the area clearSceneBuffer later refills.
		this.drawPanel(GameCanvas.sceneGraphics, 0, 0, GameCanvas.screenWidth, Assets.textBoxHeight, true, 4);
		int panelW = GameCanvas.screenWidth - 16;
		int panelX = 8;
		int panelY = 6;
		int panelH = Assets.textBoxHeight - 12;
		this.drawPanel(GameCanvas.sceneGraphics, panelX, panelY, panelW, panelH, false, 0);
	}

	/** Clears the middle section of the scene buffer. */
	private final void clearSceneBuffer()
	{
		GameCanvas.sceneGraphics.setClip(0, 0, GameCanvas.screenWidth, Assets.textBoxHeight);
		int panelW = GameCanvas.screenWidth - 16;
		int panelX = 8;
		int panelY = 6;
		int panelH = Assets.textBoxHeight - 12;
		// Only the interior of the inner panel is refilled, so the frames drawn by resetScene
		// survive.
		GameCanvas.sceneGraphics.setColor(0x3B4E1C);
		GameCanvas.sceneGraphics.fillRect(panelX + 1, panelY + 1, panelW - 2, panelH - 2);
	}

	private final void drawTopBar(Graphics graphics)
	{
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// Copies the title buffer that drawTitle or drawLocationTitle last filled.
		graphics.drawImage(GameCanvas.topBarBuffer, 0, 0, 0);
	}

	/** Draws text {@code textNum} as the title in the top bar buffer. */
	public final void drawTitle(int textNum)
	{
		int paddingX = 15;
		int paddingY = 2;
		GameCanvas.topBarGraphics.setClip(0, 0, GameCanvas.screenWidth, 16);
		this.drawPanel(GameCanvas.topBarGraphics, 0, 0, GameCanvas.screenWidth, 16, true, 3);
		int frameW = GameCanvas.screenWidth - 30;
		this.drawPanel(GameCanvas.topBarGraphics, paddingX, paddingY, frameW, 12, false, 0);
		// The title is centred inside a frame inset 15 pixels on each side.
		int textX = paddingX + ((frameW - Assets.measureSmallText(textNum)) / 2);
		int textY = 3;
		Assets.drawSmallText(GameCanvas.topBarGraphics, textX, textY, textNum);
	}

	public final void drawLocationTitle()
	{
		int paddingX = 15;
		int paddingY = 2;
		GameCanvas.topBarGraphics.setClip(0, 0, GameCanvas.screenWidth, 16);
		this.drawPanel(GameCanvas.topBarGraphics, 0, 0, GameCanvas.screenWidth, 16, true, 3);
		int frameW = GameCanvas.screenWidth - 30;
		this.drawPanel(GameCanvas.topBarGraphics, paddingX, paddingY, frameW, 12, false, 0);
		// Example: stage 1, map 3 shows text 0x10A + 3 + 11 = 0x118.
		int textNum = 0x10A + this.mapId + (this.stageId * 11);
		int textX = paddingX + ((frameW - Assets.measureSmallText(textNum)) / 2);
		int textY = 3;
		Assets.drawSmallText(GameCanvas.topBarGraphics, textX, textY, textNum);
	}

	public final void drawBottomBar(Graphics graphics)
	{
		// Copies the bar that redrawMessages last built.
		graphics.drawImage(GameCanvas.bottomBarBuffer, 0, GameCanvas.screenHeight - 14, 0);
	}

	/** Redraws the bottom bar with its striped background and soft key labels. */
	public final void redrawMessages()
	{
		int h = 14;
		int lineY = 0;
		GameCanvas.bottomBarGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// Fifteen lines from Y 14 up to 0 alternate colours, so even rows get 0x3B4E1C and odd
		// rows black.
		for (int row = 0; row <= h; row++)
		{
			if ((row % 2) == 0)
			{
				GameCanvas.bottomBarGraphics.setColor(0x3B4E1C);
			}
			else
			{
				GameCanvas.bottomBarGraphics.setColor(0);
			}
			lineY = h - row;
			GameCanvas.bottomBarGraphics.drawLine(0, lineY, GameCanvas.screenWidth, lineY);
		}
		// A label id of -1 leaves that side of the bar empty.
		if (this.leftLabelId != -1)
		{
			this.drawMessage(true, this.leftLabelId);
		}
		if (this.rightLabelId != -1)
		{
			this.drawMessage(false, this.rightLabelId);
		}
	}

	private final void drawMessage(boolean isLeft, int textNum)
	{
		// The left label starts at X 10 and the right one ends 10 pixels from the right edge, each
		// over a background two pixels wider than the text.
		int textW = Assets.measureText(textNum);
		if (isLeft)
		{
			this.drawMessageBackground(isLeft, textW + 2);
			Assets.drawText(GameCanvas.bottomBarGraphics, 10, 2, textNum);
			return;
		}
		this.drawMessageBackground(isLeft, textW + 2);
		Assets.drawText(GameCanvas.bottomBarGraphics, (GameCanvas.screenWidth - 10) - textW, 2, textNum);
	}

	private final void drawMessageBackground(boolean isLeft, int textW)
	{
		int startX = 10;
		int x = 0;
		int step = 0;
		Image softKeyImage = this.softKeyLeft;
		if (!isLeft)
		{
			softKeyImage = this.softKeyRight;
			startX = (GameCanvas.screenWidth - textW) - 10;
		}
		// The soft-key image is used as three 10-pixel parts: columns 0 to 9 are the left cap, 10
		// to 19 the tiled middle, 20 to 29 the right cap.
		for (x = startX; x <= startX + textW; x += step)
		{
			int segw = 0;
			step = 10;
			// The last piece is clipped to what is left of the width, and its step of 14 ends the
			// loop.
			if ((x + 10) > (startX + textW))
			{
				segw = (startX + textW) - x;
				step = 14;
				GameCanvas.bottomBarGraphics.setClip(x, 0, segw, step);
			}
			else
			{
				step = 10;
				segw = 14;
				GameCanvas.bottomBarGraphics.setClip(x, 0, step, segw);
			}
			GameCanvas.bottomBarGraphics.drawImage(softKeyImage, x - 10, 0, 0);
		}
      // Caps are drawn last, just outside the label area on each side.
      GameCanvas.bottomBarGraphics.setClip(startX - 10, 0, 10, 14);
      GameCanvas.bottomBarGraphics.drawImage(softKeyImage, startX - 10, 0, 0);
      // Shifting the image 20 pixels left shows its third 10-pixel part at the right end.
      GameCanvas.bottomBarGraphics.setClip(startX + textW, 0, 10, 14);
      GameCanvas.bottomBarGraphics.drawImage(softKeyImage, (startX + textW) - 10 - 10, 0, 0);
	}

	/** Draws a filled panel with a frame and, for more than one row, dots along both sides. */
	private final void drawPanel(Graphics graphics, int x, int y, int w, int h, boolean dotted, int dotCount)
	{
		if (dotted)
		{
			graphics.setColor(0x5F6827);
		}
		else
		{
			graphics.setColor(0x3B4E1C);
		}
		graphics.fillRect(x, y, w, h);
		// The frame uses the last pixel offsets, so it lies on the panel's own edge.
		this.drawFrame(graphics, x, y, w - 1, h - 1, dotted);
		if (dotCount > 1)
		{
			// Dots are spread evenly between 2 pixels from the top and 4 from the bottom; example:
			// height 16 with three dots gives a step of 5 and rows at 2, 7 and 12.
			int step = (h - 6) / (dotCount - 1);
			int startY = y + 2;
			for (int row = 0; row < dotCount; row++)
			{
				graphics.drawImage(this.dotsImage, x + 2, startY, 0);
				graphics.drawImage(this.dotsImage, x + w - 4, startY, 0);
				startY += step;
			}
		}
	}

	/** Draws a 1px rectangle frame with colors depending on 3D mode. */
	private final void drawFrame(Graphics graphics, int x, int y, int w, int h, boolean raised)
	{
		if (raised)
		{
			graphics.setColor(0xA5B443);
		}
		else
		{
			graphics.setColor(0);
		}
		// Raised frames are light on the top and left and dark on the bottom and right; sunken
		// frames swap the colours.
		graphics.drawLine(x, y, x + w, y);
		graphics.drawLine(x, y, x, y + h);
		if (raised)
		{
			graphics.setColor(0);
		}
		else
		{
			graphics.setColor(0xA5B443);
		}
		graphics.drawLine(x + w, y, x + w, y + h);
		graphics.drawLine(x, y + h, x + w, y + h);
	}

	public final void drawWorld(Graphics graphics)
	{
		// draw the scene in a specific layer order
		this.drawTiles(graphics); // #1 floor/tiles
		this.drawObjects(graphics); // #2 props/ground objects
		this.drawAnimated(graphics); // #3 animated overlays
		// On stage 2, map 4 the gate door is drawn at X 272, matching the barrier in updateWalk.
		if ((this.stageId == 2) && (this.mapId == 4))
		{
			graphics.setClip(272 - this.cameraX, 30, 16, 112); // fixed door rect
			graphics.drawImage(this.doorImage, 272 - this.cameraX, this.doorOffset - 2, 0);
			// The door moves down one pixel per paint while the gate row has any flag bit set,
			// until doorOffset reaches 32.
			if ((this.triggers[this.gateIndex][4] != 0) && (this.doorOffset < 32))
			{
				this.doorOffset++;
			}
		}
	}

	/** Draws moving cloud sprites on the background. */
	private final void drawClouds(Graphics graphics)
	{
		for (int i = 0; i < this.cloudX.length; i++)
		{
			// A cloud reaching X 0 gets a new height, so each pass across the screen can run at a
			// different height.
			if (this.cloudX[i] == 0)
			{
				this.cloudY[i] = Assets.randomInt(30);
			}
			this.cloudX[i]++;
			// The wrap period covers the screen plus two cloud widths, and the X drawn is shifted
			// one cloud width left; example: screen 176 and cloud width 40 give a period of 256.
			this.cloudX[i] %= (GameCanvas.screenWidth + (this.cloudImage.getWidth() * 2));
			graphics.drawImage(this.cloudImage, this.cloudX[i] - this.cloudImage.getWidth(), this.cloudY[i], 0);
		}
	}

	/** Draws star dots at fixed pseudo-random positions. */
	private final void drawStars(Graphics graphics)
	{
		// Reseeding with 2 makes the 35 stars fall on the same points every paint.
		this.random.setSeed(2L);
		graphics.setColor(255, 255, 240);
		for (int i = 0; i < 0x23; i++)
		{
			int x = 0;
			int starW = 178;
			int starH = 50;
			int y = 0;
			
			// nextInt can be negative, so a negative remainder is shifted into 0..177 (X) and
			// 0..49 (Y).
			x = this.random.nextInt() % starW;
			if (x < 0)
         {
            x += starW;
         }
			y = this.random.nextInt() % starH;
			if (y < 0)
         {
            y += starH;
         }
			graphics.drawLine(x, y, x, y);
		}
	}

	/** Draws tiles for the current map. */
	private final void drawTiles(Graphics graphics)
	{
		int tileSize = 16; // tile size in pixels
		// The map colour is filled first, then the optional background image at its stored Y
		// offset.
		graphics.setColor(this.mapBackgroundColor[this.mapId]);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if ((this.mapBackgroundIdx[this.mapId] != 255) && (this.stageId != 2))
		{
			graphics.drawImage(this.backgroundImage, 0, this.mapBackgroundY[this.mapId], 0);
		}
		// Clouds are drawn everywhere except stage 1, map 9 and the whole of stage 2.
		if (((this.mapId != 9) || (this.stageId != 1)) && (this.stageId != 2))
		{
			this.drawClouds(graphics);
		}
		// Stars are drawn on stage 2 maps other than 3 and 4.
		if ((this.stageId == 2) && (this.mapId != 3) && (this.mapId != 4))
		{
			this.drawStars(graphics);
		}
		// Example: cameraX 37 starts at column 2 with a -5 pixel offset.
		int tileCol = this.cameraX / tileSize;
		// The grid starts 2 pixels above the screen top.
		int tileY = 0 - 2; // start Y scan; minus 2 for partial row
		int offsetX = -(this.cameraX % tileSize); // negative screen offset (camera push)
		for (int row = 0; row < this.visibleRows; row++)
		{
			int tileX = offsetX;
			if ((0 + row) < this.tileMaps[this.mapId].length)
			{
				for (int col = 0; col < this.visibleCols; col++)
				{
					int rowTile = 0 + row;
					short tile = 0;
					if (((tileCol + col) < this.tileMaps[this.mapId][rowTile].length) && ((tileCol + col) >= 0))
					{
						try
						{
							tile = this.tileMaps[this.mapId][rowTile][tileCol + col];
						}
						catch (Exception error)
						{
						}
						// 255 is an empty cell; for ids from 237 up the remap below subtracts 79,
						// or 83 from 302 up, so 260 draws image tile 181 and 310 draws 227.
						if (tile != 255)
						{
							// remap tile ids to the tiles image
							if (tile >= 302)
							{
								tile -= 83;
							}
							else if (tile >= 256)
							{
								tile -= 79;
							}
							else if (tile >= 237)
							{
								tile -= 79;
							}
							graphics.setClip(tileX, tileY, tileSize, tileSize);
							// The tiles image is 8 tiles wide; example: tile 19 is read from pixel
							// (48, 32).
							int srcX = (tile % 8) * tileSize;
							int srcY = (tile / 8) * tileSize;
							graphics.drawImage(this.tilesImage, tileX - srcX, tileY - srcY, 0);
						}
					}
					tileX += tileSize;
				}
			}
			tileY += tileSize;
		}
	}

	/** Draws static objects for the current map. */
	private final void drawObjects(Graphics graphics)
	{
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		for (int i = 0; i < this.objectMaps[this.mapId].length; i++)
		{
			// Sprite index is the type minus 159; types from 298 up subtract another 61, and from
			// 320 up a further 18, so type 300 uses sprite 80 and type 325 sprite 87.
			int spriteIdx = (this.objectMaps[this.mapId][i][2] - (0xA0 /*160*/)) + 1; // map to sprite index
			if (this.objectMaps[this.mapId][i][2] >= 298)
			{
				spriteIdx -= 61;
			}
			if (this.objectMaps[this.mapId][i][2] >= 320)
			{
				spriteIdx -= 18;
			}
			
			// draw sprite bounds
			int bottom = this.sprites[spriteIdx].getHeight();
			// draw sprite visible width
			int sw = this.sprites[spriteIdx].getWidth();
			// draw onscreen X
			int drawx = (this.objectMaps[this.mapId][i][0] * 4) - this.cameraX;
			// draw onscreen Y
			int drawy = (((this.objectMaps[this.mapId][i][1] * 4) - 0) - bottom + 16) - 2;
			// Objects are stored in 4-pixel units and bottom-aligned: the sprite's bottom ends 14
			// pixels below Y * 4. Sprites fully off screen are skipped.
			if ((((drawx + sw) > 0) && (drawx < GameCanvas.screenWidth))
				&& (((drawy + bottom) > 0) && (drawy < GameCanvas.screenHeight)))
			{
				graphics.drawImage(this.sprites[spriteIdx], drawx, drawy, 0);
			}
		}
	}

	private final void drawAnimated(Graphics graphics)
	{
		for (int i = 0; i < this.animatedMaps[this.mapId].length; i++)
		{
			// Animated objects use pixel coordinates, not the 4-pixel units of static objects.
			short frame = this.animatedMaps[this.mapId][i][3];
			
			// resolve sprite index
			int spriteIdx = (this.animatedMaps[this.mapId][i][2] - (0xA0 /*160*/)) + 1;
			// Types past the end of the sprite array are shifted down by 79.
			if (spriteIdx >= this.sprites.length)
         {
			   spriteIdx -= 79;
         }

			// sprite bottom on-screen
			int bottom = this.sprites[spriteIdx].getHeight();

			// total frames for this animated sprite
			int frameCount = this.animFrameMaps[this.mapId][i].length;
			
			// visible width per frame
			int sw = this.sprites[spriteIdx].getWidth() / frameCount;
						
			// draw onscreen X and Y
			int drawx = this.animatedMaps[this.mapId][i][0] - this.cameraX; // screen anchor
			// Each frame is the sprite width divided by the frame count, and the clip below shows
			// only the current frame.
			int drawy = (this.animatedMaps[this.mapId][i][1] - 0 - bottom + 16) - 2; // screen anchor
			if ((this.stageId == 0) && ((((this.triggers[GameCanvas.officeDoorIndex][4] & 0x80) != 0) && (spriteIdx == 47)) || (((this.triggers[GameCanvas.officeColonelIndex][4] & 0x80) != 0) && (spriteIdx == 47))))
			{
				// in stage 0, sprite 47 is neither drawn nor animated once the key or door trigger is enabled
			}
			else
			{
				if ((((drawx + sw) > 0) && (drawx < GameCanvas.screenWidth)) // sprite inside of the screen
					&& (((drawy + bottom) > 0) && (drawy < GameCanvas.screenHeight)))
				{
					graphics.setClip(drawx, drawy, sw, bottom);
					graphics.drawImage(this.sprites[spriteIdx], drawx - (frame * sw), drawy, 0);
				}
				short nextTick;
				// Each paint adds a tick; when it reaches the current frame's duration, the next
				// frame starts. Example: durations {3, 5} show frame 0 for 3 paints and frame 1
				// for 5.
				if ((nextTick = (short)(this.animatedMaps[this.mapId][i][4] + 1)) == this.animFrameMaps[this.mapId][i][frame])
				{
					frame++;
					nextTick = 0;
				}
				this.animatedMaps[this.mapId][i][4] = nextTick; /* advance sub-frame state */
				
				/* write back frame; modulo frame_count */
				short wrapped = (short)(frame % frameCount);
				// The frame index wraps by the frame count, so the sequence loops.
				this.animatedMaps[this.mapId][i][3] = wrapped;
			}
		}
	}

	/** Renders player sprite with direction and animation. */
	private final void drawPlayer(Graphics graphics)
	{
		// Clipping to one 21x45 frame lets whole sprite strips be drawn shifted by the frame
		// column.
		int drawx = this.playerX - this.cameraX;
		int drawy = this.playerY;
		graphics.setClip(drawx, drawy, this.playerWidth, this.playerHeight);
		if (this.backViewFlag) /* if TRUE, then the player is drawn from behind */
		{
			graphics.drawImage(this.unitBackImage, drawx, drawy, 0);
			return;
		}
		// Turning and front-view dialogue both use the standing-front image; only normal play uses
		// the walking strips.
		if ((this.turnDirection == 0) && !this.frontViewFlag) /* loop: move player */
		{
			if (this.walkDirection == -1) /* walking left */
			{
				// The left strip runs mirrored, so walk frame n is read from column 7 - n.
				graphics.drawImage(this.unitLeftImage, drawx - ((7 - this.walkFrame) * this.playerWidth), drawy, 0);
				return;
			}
			if (this.walkDirection == 0) /* standing facing left or right */
			{
				// Standing uses column 8 of either strip; a facing of 0 counts as left.
				if ((this.lastDirection == -1) || (this.lastDirection == 0))
				{
					graphics.drawImage(this.unitLeftImage, drawx - (8 * this.playerWidth), drawy, 0);
				}
				if (this.lastDirection == 1)
				{
					graphics.drawImage(this.unitRightImage, drawx - (8 * this.playerWidth), drawy, 0);
					return;
				}
			}
			else if (this.walkDirection == 1) /* walking right */
			{
				// The right strip reads walk frame n from column n.
				graphics.drawImage(this.unitRightImage, drawx - (this.walkFrame * this.playerWidth), drawy, 0);
				return;
			}
		}
		else /* standing facing front */
		{
			graphics.drawImage(this.unitStandImage, drawx, drawy, 0);
		}
	}

	/** Loads map data into slot {@code index} from resource {@code path}. */
	public final void loadMap(int index, String path)
	{
		DataInputStream stream = null;
		try
		{
			// path.getClass() is String.class, so the absolute resource path is looked up from the
			// root of the application's resources.
			InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
			stream = new DataInputStream(resourceAsStream);
			// The header is one skipped byte, then width, height and background index as unsigned
			// bytes, then three colour bytes.
			stream.read();
			this.mapWidthTiles = 0xFF & stream.read(); // map width in tiles
			this.mapWidthPx = this.mapWidthTiles * 16; // logical width in pixels
			this.mapHeightTiles = 0xFF & stream.read(); // map height in tiles
			this.mapBackgroundIdx[index] = 0xFF & stream.read(); // map background index
			if (this.mapBackgroundIdx[index] != 255)
			{
				// Example: background index 2 gives a Y offset of 48.
				this.mapBackgroundY[index] = (this.mapBackgroundIdx[index] + 1) * 16; // background pixel Y offset
			}
			else
			{
				this.mapBackgroundY[index] = -1; // none
			}
			int color = 0;
			// Example: bytes 0x10, 0x20, 0x30 build colour 0x102030.
			for (int c = 0; c < 3; c++)
			{
				color = (color * 256) + (0xFF & stream.read()); // 24-bit color
			}
			this.mapBackgroundColor[index] = color;
			this.tileMaps[index] = new short[this.mapHeightTiles][];
			for (int row = 0; row < this.tileMaps[index].length; row++)
			{
				this.tileMaps[index][row] = new short[this.mapWidthTiles];
				for (int col = 0; col < this.mapWidthTiles; col++)
				{
					// Tiles are big-endian shorts, row by row.
					this.tileMaps[index][row][col] = stream.readShort();
				}
			}
			this.objectCount = stream.readShort(); // object count
			this.objectMaps[index] = new short[this.objectCount][3]; // xyt
			for (int obj = 0; obj < this.objectMaps[index].length; obj++)
			{
				this.objectMaps[index][obj][0] = (short)(stream.read() & 0xFF); // obj_x
				// Object X is an unsigned byte, Y a signed byte, and the type a short.
				this.objectMaps[index][obj][1] = (short)(byte)stream.read(); // obj_y (signed)
				this.objectMaps[index][obj][2] = stream.readShort(); // obj_t
			}
			this.visibleCols = (GameCanvas.screenWidth / 16) + 1; // columns visible + partial
			this.visibleRows = ((GameCanvas.screenHeight - Assets.textBoxHeight) / 16) + 1; // rows visible + partial
			this.animCount = (short)(stream.read() & 0xFF); // animated object count
			// A count of 255 leaves this slot's animation arrays unset.
			if (this.animCount != 255)
			{
				this.animatedMaps[index] = new short[this.animCount][5]; // x, y, t, f, s
				this.animFrameMaps[index] = new byte[this.animCount][];
				for (int anim = 0; anim < this.animCount; anim++)
				{
					this.animatedMaps[index][anim][0] = stream.readShort();
					this.animatedMaps[index][anim][1] = stream.readShort();
					this.animatedMaps[index][anim][2] = stream.readShort();
					byte frameCount = (byte)stream.read();
					// The frame count byte is followed by one duration byte per frame.
					this.animFrameMaps[index][anim] = new byte[frameCount];
					for (int f = 0; f < frameCount; f++)
					{
						this.animFrameMaps[index][anim][f] = (byte)stream.read();
					}
				}
			}
			stream.close();
		}
		catch (Exception error)
		{
			// An error is only printed; fields filled before it keep their values.
			error.printStackTrace();
		}
	}

	/** Loads triggers from resource {@code path}. */
	public final void loadTriggers(String path)
	{
		try
		{
			InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
			DataInputStream stream = new DataInputStream(resourceAsStream);
			try
			{
				// The first byte is the row count, so a file holds at most 255 triggers, each as
				// nine unsigned bytes.
				int read = stream.read();
				this.triggers = new short[read][9];
				for (int row = 0; row < read; row++) /* trigger width = 9 bytes */
				{
					for (int col = 0; col < 9; col++)
					{
						this.triggers[row][col] = (short)(0xFF & stream.read());
					}
				}
			}
			catch (Exception error)
			{
				error.printStackTrace();
			}
			stream.close();
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
	}

	/** Writes the numbers of the MIDlet version into text 324. */
	final void readAppVersion()
	{
		// Expects a version such as "1.2.3": each dot-separated part is parsed as a decimal
		// number.
		String appProperty = Midlet.instance.getAppProperty("MIDlet-Version");
		int nextIndex = 0;
		int writePos = 7;
		while (true)
		{
			int idx;
			String part;
			// Without another dot the rest of the string is the last part.
			if ((idx = appProperty.indexOf(".", nextIndex)) == -1)
			{
				part = appProperty.substring(nextIndex);
			}
			else
			{
				part = appProperty.substring(nextIndex, idx);
			}
			int number = Integer.parseInt(part);
			nextIndex = idx + 1;
			// Parts go to positions 7, 9 and 11 of text 324 as number plus 0x20; "1.2.3" stores
			// 0x21, 0x22 and 0x23.
			Assets.glyphData[324 /*i_ver*/][writePos] = (byte)(number + 0x20 /*space*/); // store the number as a glyph
			// indexOf returned -1 for the last part, so the increment makes it 0 and ends the
			// loop.
			idx++; // becomes 0 after the last part
			if (idx == 0)
			{
				break;
			}
			writePos += 2; // every second slot
		}
	}
}
