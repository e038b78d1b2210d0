/*
 * Runs a 2D game inside an applet: a slot table of images with a free list, parallel sprite arrays
 * kept on a depth-sorted doubly linked draw list, audio clips, key states, an on-screen log and
 * frame timing, all shared as fields of one object. The constructor sets each part up in turn, and
 * the back buffer claims the first image slot. Callers queue images and sounds, then loadAssets
 * loads them with a MediaTracker while updateAndRender draws the loading screen and its progress
 * bar. Next, loadAssets cuts sprite sheets into cells and converts the images. In the game loop,
 * each updateAndRender advances sprite animations, draws the background, the sprites, the overlays
 * and the log into the back buffer, then presentFrame copies it to the applet. destroy releases
 * every part, and the engine can't be used after it.
 */
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.ColorModel;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class GfxEngine {
	/**
	 * Pixel buffers drawn by type 7 sprites, centred on the sprite position and drawn with the
	 * applet as observer.
	 */
	private PixelBuffer[] imageSprites;
	private Rectangle[] spriteBounds;
	/**
	 * Frame sequence per sprite slot; type 6 sprites draw all of its glyphs, and animated sprites
	 * take their image index from its glyphIndices.
	 */
	private TextSprite[] frameSequences;
	/**
	 * Fractional frame position per sprite; floor(spriteFrame) selects the frame and spriteSpeed
	 * is added on each update.
	 */
	private float[] spriteFrame;
	private float[] spriteSpeed;
	private float[] spriteAngle;
	private float[] spriteScale;
	private Color[] spriteColors;
	private boolean[] spriteHittable;
	private boolean[] spriteUpdate;
	/**
	 * Copied from the sequence's hasPositions; when set, every animation step also moves the
	 * sprite to the position stored for that frame.
	 */
	private boolean[] spriteHasPositions;
	private boolean[] spriteWraps;
	private boolean[] spriteQueued;
	private boolean[] spriteRemoveOnEnd;
	private boolean[] spriteFinished;
	/**
	 * Digit strings used for animation when a sprite has no sequence: three digits per frame give
	 * the image index, or nine digits per frame give image, x and y when positions are on.
	 */
	private String[] spriteFrameCodes;
	private int[] spriteFrameCount;
	/**
	 * Head of the free sprite slot list; -1 means all slots are in use.
	 */
	private int freeSprite;
	/**
	 * Next free slot after each free slot, ending in -1, so allocSprite pops from freeSprite and
	 * removeSpriteRange pushes back onto it.
	 */
	private int[] nextFree;
	/**
	 * The draw list runs from drawTail, the largest depth, through drawNext to drawHead, the
	 * smallest depth. Rendering starts at drawHead and follows drawPrev, so sprites with larger
	 * depth are drawn later and end up on top.
	 */
	private int drawTail;
	private int drawHead;
	private int[] drawPrev;
	private int[] drawNext;
	/**
	 * Shared point store for vector sprites as x, y pairs. Type 4 sprites read pairs directly from
	 * polyStart, and type 2 sprites reach them through point numbers in polyIndices.
	 */
	private int[] polyPoints;
	private int[] lineBuffer;
	/**
	 * Pairs of point numbers, one pair per line of a type 2 sprite, starting at that sprite's
	 * polyStart.
	 */
	private int[] polyIndices;
	private int lineCursor;
	private int indexCursor;
	/**
	 * Per sprite, the number of lines (type 2) or points (type 4) to draw.
	 */
	private int[] polyLengths;
	private int[] polyStart;
	/**
	 * Sprite kind: 0 centred image, 1 centred text, 2 rotated lines, 4 rotated points, 5 scaled or
	 * mirrored image, 6 sequence glyphs, 7 pixel buffer.
	 */
	private int[] spriteType;
	private int[] spriteImage;
	/**
	 * Draw order key from 0 to 100000; new sprites start at 50000 and larger values are drawn
	 * later.
	 */
	private int[] spriteDepth;
	private int[] spriteX;
	private int[] spriteY;
	private int[] spriteFlip;
	private String[] spriteTexts;
	private String[] spriteNames;
	private int spriteCount;

	/*------------------------
		Public DATA
	------------------------*/
	public int hitSprite;
	/**
	 * Set by pickSprite together with pickedSprite; nothing in this class clears it.
	 */
	public boolean pickPending;
	public int mouseX;
	public int mouseY;
	public int pickedSprite;
	private boolean hitTestingEnabled = true;

	/*------------------------
		LOG Variables
	------------------------*/
	private String[] logLines;
	/**
	 * Ring position where the next log line is written; the newest line sits just before it.
	 */
	private int logHead;
	private String fontName = "Helvetica";
	private Font logFont = null;
	private Color logColor = Color.white;
	private int logFontStyle = Font.BOLD;
	private int logFontSize = 12;
	private FontMetrics logMetrics = null;
	private boolean frameTimesEnabled = false;
	private boolean logEnabled = false;
	private boolean debugMode = false;
	/**
	 * EXTERNAL_TIMING paces frames against wall-clock time since startTime, while INTERNAL_TIMING
	 * spreads updates with a 1/256 accumulator measured over SAMPLES draws.
	 */
	private int timingMode = EXTERNAL_TIMING;
	private final static int EXTERNAL_TIMING = 0;
	private final static int INTERNAL_TIMING = 1;
	/**
	 * Size of the log ring; drawLogLines shows at most this many lines.
	 */
	private final static int MAX_LOG_LINES = 96;
	/**
	 * Log text is split into pieces of this many characters, and each piece takes one ring entry.
	 */
	private final static int LINE_WRAP = 64;

	/*------------------------
		TimerThread Variables
	------------------------*/
	private long frameMillis;
	private boolean skipSleep = false;
	/**
	 * Times of the last SAMPLES draws in internal timing, used as a ring through sampleIndex.
	 */
	private long[] sampleTimes = new long[SAMPLES];
	private final static int SAMPLES = 10;
	private int sampleIndex;
	/**
	 * Update credit added per update in units of 1/256; 256 means one update for each draw.
	 */
	private int frameStep;
	/**
	 * Credit in 1/256 units; updates run while it is below 256, and the draw keeps only the low 8
	 * bits.
	 */
	private int accumulator;
	private TimerThread ticker = null;

	/*------------------------
		FPS Variables
	------------------------*/
	private int peakFps;
	/**
	 * Durations of the last 50 frames in milliseconds, filled in a ring through timingIndex while
	 * frame timing is on.
	 */
	private long[] frameTimes;
	private int timingIndex;
	private long fpsStartTime;
	/**
	 * Kept between 1 and 200 by the constructor.
	 */
	public long targetFps;
	private boolean showFps;
	private boolean verbose;

	/*------------------------
		OTHER PRIVATE DATA
	------------------------*/
	public JegConsoleApplet applet;
	private String mainTitle = null;
	private String infoMessage = null;
	private String loadingText;
	private String appName;
	private Thread mainThread = null;
	private int originX;
	private int originY;
	private int width;
	private int height;
	private int progress;
	/**
	 * Last cursor passed to the frame; it starts at 0, the value of Frame.DEFAULT_CURSOR.
	 */
	private int cursorType;
	private Frame frame = null;

	/*------------------------
		TIMER Variables
	------------------------*/
	private boolean timed = false;
	/**
	 * Count of updates run since resetTimer; external timing compares it with the frames due.
	 */
	public long framesDone;
	private long startTime;
	/**
	 * Moment of pausing, used by togglePause to move startTime forward on resume.
	 */
	private long lastFrameTime;
	/**
	 * Updates run since the last draw in external timing; a draw is forced once it reaches
	 * targetFps / 2.
	 */
	private int framesRun;
	private boolean wasTimed;
	public boolean paused = false;
	public boolean loading = false;
	/**
	 * presentFrame does nothing until the constructor has finished setting every part up.
	 */
	private boolean readyToRun = false;
	/**
	 * Set while updateAndRender draws into the back buffer, so presentFrame skips copying a
	 * half-drawn frame.
	 */
	private boolean rendering = false;
	private boolean licensed = true;

	/*------------------------
		IMAGE Variables
	------------------------*/
	private String tickerDots;
	private String tickTitle;
	public int blinkIndex;
	private String loadingTitle = "LOADING";
	private String preparingTitle = "PREPARING";
	private Color loadBackground = Color.black;

	/*------------------------
		GFX Variables
	------------------------*/
	private Image backBuffer;
	/**
	 * Graphics of the back buffer; all frame drawing and UI text goes through it.
	 */
	public Graphics drawGraphics;
	public Image[] images;
	public String[] imageNames;
	public int[] imageWidths;
	public int[] imageHeights;
	/**
	 * Marks a slot holding a sprite sheet that loadAssets cuts into chopWidths by chopHeights
	 * cells once it has loaded.
	 */
	public boolean[] sheetFlags;
	public int[] chopWidths;
	public int[] chopHeights;
	public Graphics appGraphics;
	private Graphics[] graphics;
	/**
	 * Head of the free image slot list; popFreeGfx takes from it and releaseGfx pushes onto it, so
	 * the slot freed last is reused first.
	 */
	private int freeHead;
	public int[] freeLinks;
	/**
	 * Slot name of the back buffer image.
	 */
	public String backBufferKey = "__gfx_b__";
	private String loadBarKey = "__gfx_lb__";

	/**
	 * Slot of the gradient progress bar image, or -1 when no bar is drawn.
	 */
	private int progressImage;
	/**
	 * One of the negative fill constants or an image slot used as the background.
	 */
	private int bgType;
	/**
	 * How an image background is placed: GFX_CENTER, GFX_SCALE, GFX_TILE, or anything else for the
	 * top-left corner.
	 */
	private int bgMode;
	private int bgWidth;
	private int bgHeight;
	private Color bgColor;
	private int loadX;
	private int loadY;
	private boolean fixedPosition;
	/**
	 * Maximum screen shake in pixels; presentFrame moves the picture by up to half of it in each
	 * direction.
	 */
	private int shakePower;
	private int queuedGfx;
	/**
	 * Next MediaTracker id; loadGfx gives each image the current value and then increments it.
	 */
	public int loadIndex;
	/**
	 * Image names waiting to load, each inserted at index 0 in front of a "#" marker, so the
	 * marker's index is the number of pending entries.
	 */
	private Vector fileQueue;
	/**
	 * Set once a slot has been converted by convertImage, so a slot is not converted twice.
	 */
	private boolean[] convertFlags;
	/**
	 * One flag per image of a loading batch, which holds at most three images.
	 */
	private boolean[] loadedFlags;
	/**
	 * When set, sheet cells are cut with a CropImageFilter instead of by copying pixels.
	 */
	private boolean filterEnabled;
	private int maxGfx;
	public String loadingImageName = "loading.gif";
	private int loadImageW;
	private int loadImageH;
	private int barWidth = 200;
	private int barHeight = 16;
	private int textSize = 12;
	public String loadingSoundName = "loading.au";
	private MediaTracker tracker = null;
	/**
	 * Units of work in the current loading phase; progress is progressDone as a percentage of it.
	 */
	public int progressMax;
	public int progressDone;
	private boolean spritesEnabled = true;
	public boolean gfxLoaded = false;
	/**
	 * Negative background codes; values from 0 upward are image slots.
	 */
	private final static int FILL_COLOR = -3;
	private final static int KEEP_SCREEN = -2;
	private final static int CLEAR_SCREEN = -1;
	private final static int GFX_CENTER = 1;
	private final static int GFX_SCALE = 2;
	private final static int GFX_TILE = 3;

	/*------------------------
		SOUND Variables
	------------------------*/

	private AudioClip[] clips;
	/**
	 * Clip slots share their index across clips, clipNames, clipPlaying and clipSuspended.
	 */
	private String[] clipNames;
	/**
	 * True only for clips started as loops; one-shot plays are not tracked.
	 */
	private boolean[] clipPlaying;
	/**
	 * Remembers the clips that were looping when effects were switched off, so switching effects
	 * back on restarts them.
	 */
	private boolean[] clipSuspended;
	private int soundCount;
	private boolean soundEnabled;
	private boolean sfxOn;
	private boolean musicOn;
	private boolean soundKeysEnabled;
	/**
	 * Name of the looping music clip; the empty string means none.
	 */
	private String currentMusic;
	/**
	 * Sound names waiting to load, using the same "#" marker scheme as fileQueue.
	 */
	private Vector soundQueue;
	private String sfxLabel = "SOUND EFFECTS";
	private String musicLabel = "MUSIC";
	private String onLabel = "ON";
	private String offLabel = "OFF";
	/**
	 * Time until which the sound status box is drawn.
	 */
	private long soundStatusUntil;
	private String soundStatus;
	/**
	 * Codes of the keys that toggle effects and music; both upper and lower case are accepted.
	 */
	private int sfxKeyUpper = KeyEvent.VK_S;
	private int sfxKeyLower = 's';
	private int musicKeyUpper = KeyEvent.VK_M;
	private int musicKeyLower = 'm';

	/*------------------------
		IMAGE SPRITE Variables
	------------------------*/
	private Vector imageSpriteList = null;

	/*------------------------
		KEY Variables
	------------------------*/
	private Hashtable keyStates;

	/*------------------------
		FRAME SEQUENCE Variables
	------------------------*/
	private Vector sequences = null;

	/*------------------------
		OVERLAY Variables
	------------------------*/
	private Vector overlays = null;
	private HighScoreTable overlay;
	public boolean overlayBackdrop;
	public boolean overlayFront;

	/*------------------------
		FONT Variables
	------------------------*/
	private String uiFontName = "Helvetica";
	private String[] fontList;
	private int uiFontSize = 25;
	private int uiFontStyle = Font.BOLD;
	private Color uiColor = Color.white;
	private Font uiFont = null;
	private FontMetrics uiMetrics = null;

	// Constructor
	public GfxEngine(JegConsoleApplet applet, int maxGfx, int maxSprites, int maxSounds, String appName, long targetFps, Thread mainThread, Rectangle bounds) {
		this.rendering = false;
		this.readyToRun = false;
		// At least one slot is needed, because the back buffer takes a slot in initImages.
		this.maxGfx = (maxGfx < 1) ? 1 : maxGfx;
		this.spriteCount = maxSprites;
		this.soundCount = maxSounds;

		this.applet = applet;
		this.appName = appName;
		this.mainThread = mainThread;

		this.pickPending = false;
		this.mouseX = 0;
		this.mouseY = 0;
		this.framesRun = 0;

		// The frame rate is kept between 1 and 200, which keeps 1000 / targetFps from dividing by
		// zero.
		if(targetFps < 1) targetFps = 1;
		if(targetFps > 200) targetFps = 200;
		this.targetFps = targetFps;

		// A progress of -1 makes the loading screen show the title instead of the bar and ticker.
		this.progress = -1;
		this.loadImageW = 0;
		this.loadImageH = 0;

		this.overlayBackdrop = false;
		this.fixedPosition = false;

		// With no bounds the engine covers the whole applet. Otherwise the back buffer has the
		// given size and presentFrame copies it to bounds.x, bounds.y.
		if(bounds == null) {
			Rectangle box = this.applet.bounds();
			this.originX = 0;
			this.originY = 0;
			this.width = box.width;
			this.height = box.height;
		}
		else {
			this.originX = bounds.x;
			this.originY = bounds.y;
			this.width = bounds.width;
			this.height = bounds.height;
		}

		// The enclosing Frame is searched for so the cursor can be changed; if there is none,
		// frame stays null and setCursorType does nothing.
		Component parent = this.applet.getParent();

		while(parent != null) {
			if(parent instanceof Frame) break;
			parent = parent.getParent();
		}

		frame = (Frame)parent;

		// The bar is kept at least 4 pixels inside each side of the view.
		this.barWidth = MathUtil.clampInt(this.barWidth, 1, width - 8);

		this.applet.requestFocus();

		// Order matters: the log comes first so later steps can log, initImages creates the back
		// buffer whose Graphics setUiFont writes to, and loadFontList creates the UI font that
		// startLoadingMessage uses.
		initKeyStates();
		initLog();
		initImages();
		initSpriteArrays();
		initSounds();
		loadFontList();
		initFrameSequences();
		initOverlays();
		initImageSprites();

		this.startLoadingMessage();
		this.setCursorType(Frame.DEFAULT_CURSOR);

		// From here on presentFrame may copy the back buffer to the screen.
		this.readyToRun = true;
	}

	// Log and Fps related 
    public final void setLogEnabled(boolean yes) { this.logEnabled = yes; }
	/**
	 * The log font is separate from the UI font, so changing UI text sizes leaves the log layout
	 * unchanged.
	 */
	private final void createLogFont() {
		this.logFont = new Font(this.fontName, this.logFontStyle, this.logFontSize);
		this.logMetrics = this.applet.getFontMetrics(this.logFont);
	}
	public final void setShowFps(boolean yes) { this.showFps = yes; }
	/**
	 * With frame timing on, the result is 1000 divided by the average of the last 50 frame times.
	 * For example, fifty 20 ms frames give 50 fps. Otherwise the time since fpsStartTime is
	 * divided by framesDone. The peak is updated on the way out.
	 */
	public final long computeFps() {
		long fps = 0;

		if(this.framesDone > 0) {
			float msecs;

			if(this.frameTimesEnabled) {
				long total = 0;
				for(int idx = 0; idx < 50; idx++) total += this.frameTimes[idx];
				// startTiming seeds every entry with 10000 ms, so the result stays 0 until real
				// frame times have replaced most of the seeds.
				msecs = total / 50L;
			}
			else{
				long delta = uiUptime() - this.fpsStartTime;
				if(delta < 0) delta = 0;

				msecs = (float)delta / this.framesDone;
			}

			// A zero average would divide by zero, so it is reported as 0 fps.
			fps = (int)(msecs == 0 ? 0 : 1000.0F / msecs);
		}

		if(fps > this.peakFps) this.peakFps = (int)fps;

		return(fps);
	}
	public final boolean isDebugMode() { return(this.debugMode); }
	/**
	 * Only in debug mode. Text longer than LINE_WRAP takes several ring entries, and each entry
	 * except the last ends in " _". For example, 150 characters give pieces of 64, 64 and 22.
	 */
	public final void logMessage(String text) {
		if(this.debugMode) {
			int idx = 0;
			int remaining;
			int amount;

			for(remaining = text.length(); remaining > 0; remaining -= amount) {
				if(remaining > LINE_WRAP) amount = LINE_WRAP;
				else amount = remaining;

				this.logLines[this.logHead] = text.substring(idx, idx+amount) + ((remaining > LINE_WRAP) ? " _" : "");
				// The ring overwrites its oldest entry once it has wrapped past MAX_LOG_LINES.
				this.logHead = (this.logHead + 1) % MAX_LOG_LINES;
				idx += LINE_WRAP;
			}

			// The whole unsplit text goes to the console, and only when logging is enabled.
			if(this.logEnabled) printToConsole(text);

			return;
		}
	}
	/**
	 * Shows as many of the newest log entries as fit the view, oldest at the top.
	 */
	private final void drawLogLines(Graphics g) {
		if(this.debugMode) {
			int line = 0;
			int height = this.logMetrics.getHeight();
			// For example, a 480 pixel view with 15 pixel lines shows 32 lines; with logHead at 10
			// the first entry shown is (10 - 32 + 96) % 96 = 74.
			int lines = (this.height / height);
			lines = lines < 1 ? 1 : lines;
			lines = lines > MAX_LOG_LINES ? MAX_LOG_LINES : lines;
			int idx = (this.logHead - lines + MAX_LOG_LINES) % MAX_LOG_LINES;
			// Starting at minus the descent puts the baseline of line n at n line heights less the
			// descent, so no descender falls below that row.
			int y = -this.logMetrics.getMaxDescent();

			g.setColor(this.logColor);
			g.setFont(this.logFont);

			while(line < lines) {
				g.drawString(this.logLines[idx], 16, y + (line+1) * height);
				idx = (idx + 1) % MAX_LOG_LINES;
				line++;
			}

			return;
		}
	}
	public final void printToConsole(String text)  { System.out.println(text); }
	public final void logVerbose(String text) { if(this.debugMode && this.verbose) logMessage(text); }
	public final void logAndRender(String text) { if(this.debugMode) { logMessage(text); updateAndRender(); } }
	public final void resetPeakFps() { this.peakFps = 0; }
	/**
	 * Going back to the whole-run average, computeFps then measures from startTime.
	 */
	public final void stopTiming() {
		if(this.frameTimesEnabled) {
			this.frameTimesEnabled = false;
			this.frameTimes = null;
			this.fpsStartTime = this.startTime;
		}
	}
	/**
	 * Seeding 50 slots with 10000 ms keeps computeFps low until real frame times come in.
	 */
	public final void startTiming() {
		if(!this.frameTimesEnabled) {
			int idx = 0;
		
			this.frameTimesEnabled = true;
			this.frameTimes = new long[50];
			this.fpsStartTime = uiUptime();
			this.timingIndex = 0;

			while(idx < 50) this.frameTimes[idx++] = 10 * 1000;
		}
	}
	public final void setDebugMode(boolean yes) { this.debugMode = yes; }
	public final void setVerbose(boolean yes) { this.verbose = yes; }
	private final void releaseLogFont() {
		this.logLines = null;
		this.logFont = null; 
	}
	private final void initLog() {
		// Each entry starts as an empty string, so drawLogLines can draw any entry before it has
		// been written.
		this.logLines = new String[MAX_LOG_LINES];
		this.logHead = 0;
		this.frameTimesEnabled = false;
		this.frameTimes = null;
		this.peakFps = 0;
		this.verbose = true;
		this.showFps = true;
		int idx = 0;

		while(idx < MAX_LOG_LINES) this.logLines[idx++] = "";

		createLogFont();
		// Frame timing and the fps display start on by default.
		startTiming();
	}

	/*---------------------------------------------------
		This method walks the bottom row of the named
		image and cuts a new image at every change of
		colour, naming each one newSpriteName plus the
		next character of 'result'. The source image is
		released afterwards.
	---------------------------------------------------*/
	public final void traceImageOutline(String gfxName, String newSpriteName, String result) {
		Point size = getGfxSize(gfxName);
		int pixels[] = grabPixelsByName(gfxName, 0, 0, size.x, size.y);

		if(size !=null) {
			int	idx = 0;
			int	runStart = 0;
			int	count = 0;
			// Index of the first pixel of the bottom row, which marks where each cell ends.
			int	rowStart = size.x * (size.y - 1);
			int	max = result.length();
			int runColor = pixels[rowStart];
			int color;

			while(true) {
				// The loop runs one step past the last column so the final run is closed, and it
				// stops early once each character of result has named a cell.
				if(idx > size.x || count >= max) break;

				// At the right edge the run colour is negated, which differs from it for any
				// nonzero colour and so closes the last run. For example, a bottom row A A A B B C
				// C C C C with result "xyz" gives cells x (columns 0-2), y (3-4) and z (5-9).
				color = (idx == size.x) ? -runColor : pixels[idx + rowStart];

				if(runColor != color) {
					String name = newSpriteName + result.substring(count, count+1);
					// Each run becomes columns runStart to idx - 1 at full height without the marker
					// row. It is named with the next character of result, and cutting stops when
					// result runs out.
					storePixelGfx(name, pixels, runStart, 0, idx - runStart, size.y - 1, size.x);
					runColor = color;
					count++;
					runStart = idx;
				}

				idx++;
			}
		}

		// The source image slot goes back on the free list once its cells are stored.
		releaseGfxByName(gfxName);
	}

	// Font
	private final void createUiFont() {
		this.uiFont = new Font(this.uiFontName, this.uiFontStyle, this.uiFontSize);
		this.uiMetrics = this.applet.getFontMetrics(this.uiFont);
	}
	/**
	 * These measure with the current UI font, so they follow the last setUiFont call.
	 */
	public final int getAscent() { return(this.uiMetrics.getMaxAscent()); }
	public final int getLineHeight() { return(this.uiMetrics.getHeight()); }
	public final int getTextWidth(String text) {
		return(this.uiMetrics.stringWidth(text));
	}
	public final void setUiColor(Color color) {	setUiFont(this.uiFontName, this.uiFontSize, this.uiFontStyle, color); }
	public final void setUiFontSize(int size) {	setUiFont(this.uiFontName, size, this.uiFontStyle, this.uiColor); }
	public final void setUiFontStyle(int style) {setUiFont(this.uiFontName, this.uiFontSize, style, this.uiColor); }
	/**
	 * Besides storing the settings, this applies the new font and colour to the back buffer
	 * Graphics, so any following drawString on it uses them.
	 */
	public final void setUiFont(String fontName, int size, int style, Color color) {
		this.uiFontName = fontName;
		this.uiFontSize = size;
		this.uiFontStyle = style;
		this.uiColor = color;

		createUiFont();

		this.drawGraphics.setFont(this.uiFont);
		this.drawGraphics.setColor(this.uiColor);
	}
	private final void releaseUiFont() {
		this.uiFont = null;
		this.uiMetrics = null;
	}
	/**
	 * An exact "Helvetica" match ends the search. Failing that, the last "SansSerif" entry found
	 * is used, and otherwise the default name is kept. The UI font is created even when the list
	 * can't be read.
	 */
	private final void loadFontList() {
		int idx = 0;

		try {
			this.fontList = Toolkit.getDefaultToolkit().getFontList();

			while(idx < this.fontList.length) {
				if(this.fontList[idx].equalsIgnoreCase("Helvetica")) {
					this.uiFontName = this.fontList[idx];
					break;
				}
				else if(this.fontList[idx].equalsIgnoreCase("SansSerif")) this.uiFontName = this.fontList[idx];
				idx++;
			}
		}
		catch(Exception e) { if(this.debugMode) logMessage("FONT_systemOpen() : Unable to getFontList()"); }
		createUiFont();
	}

	// Drawing
	// Resets the clip rectangle of the image to its full size
	public final void drawGfx(int idx) {
		// Indexes outside the table and empty slots are ignored.
		if(idx >= 0 && idx < this.maxGfx) {
			if(this.images[idx] != null) setClipRect(idx, 0, 0, this.imageWidths[idx], this.imageHeights[idx]);
		}
	}
	public final void drawGfxByName(String name) { drawGfx(findGfx(name)); }

	/*---------------------------------------------------
		Frees an image; unless keepSlot is set the slot
		goes back on the free list as well.
	---------------------------------------------------*/
	public final void releaseGfx(int idx, boolean keepSlot) {
		// An empty slot is left alone, so releasing it a second time doesn't push it onto the free
		// list again.
		if(this.images[idx] != null) {
			this.images[idx].flush();
			this.images[idx] = null;

			// With keepSlot the name and Graphics stay, so setGfxPixels can swap the pixels while
			// lookups by name still find the slot.
			if(!keepSlot) {
				this.imageNames[idx] = null;

				if(this.graphics[idx] != null) {
					this.graphics[idx].dispose();
					this.graphics[idx] = null;
				}

				this.freeLinks[idx] = this.freeHead;
				this.freeHead = idx;
			}
		}
	}
	/**
	 * Only the first slot with the name is released.
	 */
	public final void releaseGfxByName(String name) {
		for(int idx = 0; idx < this.maxGfx; idx++) {
			if(this.images[idx] != null && this.imageNames[idx].equals(name)) {
				releaseGfx(idx, false);
				return;
			}
		}
	}
	public final int createGfx(String name, int w, int h) { return(createGfxFilled(name, w, h, Color.black)); }
	/**
	 * Returns the new slot, or -1 with nothing created when no slot is free.
	 */
	public final int createGfxFilled(String name, int w, int h, Color color) {
		int idx = allocGfx(name, w, h);

		if(idx >= 0) {
			fillImage(this.images[idx], color);
			return(idx);
		}

		if(this.debugMode) logMessage("Can't create GFX : " + name + "(" + w + "," + h + ")");

		return(-1);
	}
	/**
	 * Off-screen images from the applet allow drawing, so each slot made here also keeps a
	 * Graphics for drawIntoGfx and setClipRect.
	 */
	private final int allocGfx(String name, int w, int h) {
		int idx = popFreeGfx();

		if(idx >= 0) {
			this.images[idx] = this.applet.createImage(w, h);
			this.imageNames[idx] = name;
			this.imageWidths[idx] = w;
			this.imageHeights[idx] = h;
			this.sheetFlags[idx] = false;
			this.graphics[idx] = this.images[idx].getGraphics();
		}

		return(idx);
	}
	/**
	 * Copies the region into an int array and wraps it in a new memory image. Returns null when
	 * the grab fails or is interrupted.
	 */
	public final Image cropImage(Image source, int x, int y, int w, int h) {
		int[] pixels = new int[w * h];
		PixelGrabber grabber = new PixelGrabber(source, x, y, w, h, pixels, 0, w);

		try {
			if(grabber.grabPixels()) return(this.applet.createImage(new MemoryImageSource(w, h, pixels, 0, w)));
		}
		catch(InterruptedException e) { if(this.debugMode) logMessage("GFX_createImageFrom : " + e.toString()); }

		return(null);
	}
	public final Image createImageFromPixels(int[] pixels, int x, int y, int w, int h, int scan) {
		// The offset points at pixel (x, y) and each row starts scan ints after the previous one.
		// For example, x 3, y 2 in a 10 wide array starts at 23.
		int offset = y * scan + x;
		Image image = null;

		try { image = this.applet.createImage(new MemoryImageSource(w, h, pixels, offset, scan)); }
		catch(Exception e) { if(this.debugMode) logAndRender("GFX_createImageFrom : " + e.toString()); }

		return(image);
	}
	/**
	 * Unlike allocGfx, this stores no Graphics for the slot. The image is built straight from the
	 * pixel array, and when no slot is free nothing is stored.
	 */
	private final void storePixelGfx(String name, int[] pixels, int x, int y, int w, int h, int scan) {
		int idx = popFreeGfx();

		if(idx >= 0) {
			this.images[idx] = createImageFromPixels(pixels, x, y, w, h, scan);
			this.imageNames[idx] = name;
			this.imageWidths[idx] = w;
			this.imageHeights[idx] = h;
			this.sheetFlags[idx] = false;
			return;
		}

		if(this.debugMode) logMessage("Can't create : " + name);
	}

	// Draws the image and waits for it if it wasn't complete yet
	public final void drawImageSafe(Graphics g, Image image, int x, int y) {
		ImageLoadWaiter observer = new ImageLoadWaiter();
		if(g.drawImage(image, x, y, observer)) return;
		observer.acquire();
	}
	private final void drawImageScaled(Graphics g, Image image, int x, int y, int w, int h) {
		ImageLoadWaiter observer = new ImageLoadWaiter();
		if(g.drawImage(image, x, y, w, h, observer)) return;
		observer.acquire();
	}
	private final void drawImageRegion(Graphics g, Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2) {
		ImageLoadWaiter observer = new ImageLoadWaiter();
		if(g.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer)) return;
		observer.acquire();
	}
	public final void drawImageWithApplet(Graphics g, Image image, int x, int y, JegConsoleApplet applet) {
		g.drawImage(image, x, y, applet);
	}
	/**
	 * A temporary Graphics is used and disposed. Any exception, for instance from an image that
	 * can't give a Graphics, is swallowed, so the fill is skipped.
	 */
	private final void fillImageRect(Image image, Color color, int x, int y, int w, int h) {
		try {
			Graphics g = image.getGraphics();
			g.setColor(color);
			g.setPaintMode();
			g.fillRect(x, y, w, h);
			g.dispose();
		}
		catch(Exception e) {}
	}

	// Returns the image index, 0 if there's no image with that name
	public final int findGfx(String name) {
		// First match wins. Slot 0 holds the back buffer, which initImages allocates first, so an
		// unknown name resolves to the back buffer slot.
		for(int idx = 0; idx < this.maxGfx; idx++) {
			if(this.images[idx] != null && this.imageNames[idx].equals(name)) return(idx);
		}

		if(this.debugMode) logMessage("Can't find GFX : " + name);

		return(0);
	}
	/**
	 * Pops the head of the free list, or returns -1 when the list is empty.
	 */
	public final int popFreeGfx() {
		if(this.freeHead == -1) return(-1);

		int idx = this.freeHead;
		this.freeHead = this.freeLinks[this.freeHead];

		return(idx);
	}
	public final int[] grabPixels(Image image, int x, int y, int w, int h) {
		int[] pixels = new int[w * h];
		PixelGrabber grabber = new PixelGrabber(image.getSource(), x, y, w, h, pixels, 0, w);
		// The default RGB model makes every int an ARGB value, whatever the source format.
		grabber.setColorModel(ColorModel.getRGBdefault());

		try {
			if(grabber.grabPixels()) return(pixels);
		}
		catch(InterruptedException e) { if(this.debugMode) logMessage(e.toString()); }

		return(null);
	}
	public final int[] grabPixelsByName(String name, int x, int y, int w, int h) { return(grabPixels(this.images[findGfx(name)], x, y, w, h)); }
	/**
	 * getGfxSize returns the width in x and the height in y, taken from the stored sizes.
	 */
	public final Point getGfxSize(String name) {
		int idx = findGfx(name);

		if(idx != -1) return(new Point(this.imageWidths[idx], this.imageHeights[idx]));

		if(this.debugMode) logMessage("Unknown GFX : " + name);

		return(null);
	}

	/*---------------------------------------------------
		Draws a text (starting with '@') or an image
		horizontally centered into the target image.
	---------------------------------------------------*/
	public final void drawIntoGfxCentered(String target, String source, int y) {
		int idx = findGfx(target);
		Graphics g = this.graphics[idx];

		if(source.charAt(0) == '@') {
			g.setColor(this.uiColor);
			g.setFont(this.uiFont);
			// Centring uses half the target width minus half the text width. For example, a 200
			// wide target with 60 pixel text starts at x 70. The y value is the text baseline here
			// but the image top in the other branch.
			g.drawString(source.substring(1), this.imageWidths[idx] / 2 - this.uiMetrics.stringWidth(source.substring(1)) / 2, y);
		}
		else drawImageSafe(g, this.images[findGfx(source)], (this.imageWidths[idx] - this.imageWidths[findGfx(source)]) / 2, y);
	}

	/*---------------------------------------------------
		Draws a text (starting with '@') or an image
		into the target image at x, y.
	---------------------------------------------------*/
	public final void drawIntoGfx(String target, String source, int x, int y) {
		int idx = findGfx(target);
		Graphics g = this.graphics[idx];

		if(source.charAt(0) == '@') {
			g.setColor(this.uiColor);
			g.setFont(this.uiFont);
			// Adding the ascent makes y the top of the text rather than its baseline.
			g.drawString(source.substring(1), x, y + getAscent());
		}
		else drawImageSafe(g, this.images[findGfx(source)], x, y);
	}
	/**
	 * The colour is a packed RGB int; an outline covers width + 1 by height + 1 pixels.
	 */
	public final void drawBox(Graphics g, int x, int y, int width, int height, int color, boolean fill) {
		g.setColor(new Color(color));

		if(fill) g.fillRect(x, y, width, height);
		else g.drawRect(x, y, width, height);
	}
	public final synchronized void renderNow() { presentFrame(false); }
	/**
	 * Copies the back buffer to the applet, optionally shaking it first. It is skipped before
	 * setup has finished and while updateAndRender is drawing.
	 */
	public final synchronized void presentFrame(boolean allowShake) {
		if(this.readyToRun == false) return;
		if(this.rendering) return;

		// The shake moves the back buffer itself by a random offset of up to shakePower / 2 in
		// each direction and fills the strips it uncovers with black.
		if(this.shakePower != 0 && allowShake && this.paused == false) {
			int shakeMove = this.shakePower / 2;
			int moveX = MathUtil.randomRange(-shakeMove, shakeMove);
			int moveY = MathUtil.randomRange(-shakeMove, shakeMove);

			// Never shake by zero
			if(moveX == 0) moveX++;
			if(moveY == 0) moveY++;

			this.drawGraphics.setColor(Color.black);
			this.drawGraphics.setPaintMode();

			if(moveX < 0) {
				if(moveY < 0) {
					// For example, moveX -3 and moveY -2 copy the picture 3 left and 2 up, then
					// blacken the 3 right columns and the 2 bottom rows.
					this.drawGraphics.copyArea(-moveX, -moveY, this.width + moveX, this.height + moveY, moveX, moveY);
					this.drawGraphics.fillRect(this.width + moveX, 0, -moveX, this.height + moveY);
					this.drawGraphics.fillRect(0, this.height + moveY, this.width, -moveY);
				}
				else if(moveY > 0) {
					this.drawGraphics.copyArea(-moveX, 0, this.width + moveX, this.height + moveY, moveX, moveY);
					this.drawGraphics.fillRect(0, 0, this.width, moveY);
					this.drawGraphics.fillRect(this.width + moveX, moveY, -moveX, this.height - moveY);
				}
			}
			else if(moveX > 0) {
				if(moveY < 0) {
					this.drawGraphics.copyArea(0, -moveY, this.width - moveX, this.height + moveY, moveX, moveY);
					this.drawGraphics.fillRect(0, 0, moveX, this.height);
					this.drawGraphics.fillRect(moveX, this.height + moveY, this.width, -moveY);
				}
				else if(moveY > 0) {
					this.drawGraphics.copyArea(0, 0, this.width - moveX, this.height - moveY, moveX, moveY);
					this.drawGraphics.fillRect(0, 0, this.width, moveY);
					this.drawGraphics.fillRect(0, moveY, moveX, this.height - moveY);
				}
			}
		}

		// The back buffer is copied to the applet at the origin set in the constructor.
		drawImageSafe(this.appGraphics, this.backBuffer, this.originX, this.originY);
	}
	/**
	 * Runs one step of the game loop. It returns false when only an update ran, or when a
	 * TimerThread is attached, and true after a frame has been drawn and presented.
	 */
	public final boolean updateAndRender() {
		/*---------------------------------------
			Updating
		---------------------------------------*/
		long ranAt = 0;
		long framesDue = 0;

		// While a TimerThread is attached, this call neither updates nor draws.
		if(this.ticker != null) return(false);

		if(!this.paused) {
			if(this.timed) {
				switch(this.timingMode) {
				case EXTERNAL_TIMING:
					ranAt = uiUptime();
					// framesDue counts whole frame lengths since startTime; a clock that has gone
					// backwards gives 0.
					framesDue = (ranAt - this.startTime) / this.frameMillis;
					if(framesDue < 0) framesDue = 0;

					if(this.framesDone <= framesDue) advanceFrame();

					// framesDue is the number of frames that should have run since startTime,
					// and each call runs one update. While the frame count is still behind, the
					// call returns without drawing, but a draw is forced once targetFps / 2
					// updates have run since the last one. For example, at 50 fps (20 ms) and 1000
					// ms, 50 frames are due. With framesDone at 45 the update brings it to 46, and
					// drawing is skipped unless 25 updates have piled up.
					if(this.framesDone < framesDue && framesRun < this.targetFps / 2) return(false);
					framesRun = 0;
					break;

				// Each call below 256 credit runs one update, adds frameStep and returns without
				// drawing. At 256 or more, the remainder is kept and a frame is drawn. For
				// example, with frameStep 128 two updates run before each draw.
				case INTERNAL_TIMING:
					if(this.accumulator < 256) {
						advanceFrame();
						this.accumulator += this.frameStep;
						return(false);
					}
					this.accumulator &= 0xFF;
					break;
				}
			}
			else advanceFrame();
		}

		/*---------------------------------------
			Drawing to GFX
		---------------------------------------*/
		this.rendering = true;

		// Without a licence, a text screen naming the application replaces the frame.
		if(!this.licensed) {
			int textPosition = (this.height - this.uiMetrics.getHeight()) / 2 - 50;

			fillImage(this.backBuffer, Color.black);

			setUiFontSize(25);
			this.drawGraphics.setColor(this.uiColor);
			this.drawGraphics.setFont(this.uiFont);
			drawCenteredText("This is an unlicensed", textPosition);
			drawCenteredText("installation of", textPosition + 25);
			drawCenteredText("'" + this.appName + "'", textPosition + 50);

			setUiFontSize(15);
			this.drawGraphics.setFont(this.uiFont);
			drawCenteredText("Please contact : ", textPosition + 80);
			drawCenteredText("licensing@games.example", textPosition + 100);
		}
		else {
			// While sprites are disabled, the loading screen is drawn instead with flags -1, which
			// sets every bit, so all parts are drawn.
			if(this.spritesEnabled) {
				int idx = this.drawHead;
				int maxY;
				int maxX;

				// A negative bgType selects a fill; anything else is an image index.
				// FILL_COLOR fills with bgColor, KEEP_SCREEN keeps the previous frame's
				// pixels, and CLEAR_SCREEN fills black.
				switch(this.bgType) {
				case FILL_COLOR:
					fillImage(this.backBuffer, this.bgColor);
					break;

				case KEEP_SCREEN:
					break;

				case CLEAR_SCREEN:
					fillImage(this.backBuffer, Color.black);
					break;

				default:
					switch(this.bgMode) {
					// For example, a 400x300 image in a 640x480 view sits at 120, 90, and bands of
					// bgColor fill the 90 rows above and below and the 120 columns on each side.
					case GFX_CENTER:
						maxX = (this.width - this.bgWidth) / 2;
						maxY = (this.height - this.bgHeight) / 2;

						if(maxY > 0) {
							fillImageRect(this.backBuffer, this.bgColor, 0, 0, this.width, maxY);
							fillImageRect(this.backBuffer, this.bgColor, 0, maxY + this.bgHeight, this.width, maxY);
						}
						if(maxX > 0) {
							fillImageRect(this.backBuffer, this.bgColor, 0, maxY, maxX, this.bgHeight);
							fillImageRect(this.backBuffer, this.bgColor, maxX + this.bgWidth, maxY, maxX, this.bgHeight);
						}

						drawImageSafe(this.drawGraphics, this.images[this.bgType], maxX, maxY);
						break;

					// The image is stretched to the whole view.
					case GFX_SCALE:
						drawImageScaled(this.drawGraphics, this.images[this.bgType], 0, 0, this.width, this.height);
						break;

					// Tiles start at the top-left corner and repeat by the stored image size until
					// the view is covered.
					case GFX_TILE:
						maxY = 0;

						while(maxY < this.height) {
							maxX = 0; 

							while(maxX < this.width) {
								drawImageSafe(this.drawGraphics, this.images[this.bgType], maxX, maxY);
								maxX += this.bgWidth;
							}

							maxY += this.bgHeight;
						}
						break;

					// The image sits at the top-left, and the area to its right and below it is
					// filled with bgColor.
					default:
						maxX = this.width - this.bgWidth;
						maxY = this.height - this.bgHeight;

						if(maxX > 0) fillImageRect(this.backBuffer, this.bgColor, this.bgWidth, 0, maxX, this.bgHeight);
						if(maxY > 0) fillImageRect(this.backBuffer, this.bgColor, 0, this.bgHeight, this.width, maxY);

						drawImageSafe(this.drawGraphics, this.images[this.bgType], 0, 0);
						break;
					}
					break;
				}

				// Type 1 sprites below measure their text with uiMetrics, so the UI font is set
				// again before they draw.
				this.drawGraphics.setFont(this.uiFont);

				// Walks from drawHead through drawPrev, so smaller depths are drawn first and the
				// largest depth ends on top.
				while(idx != -1) {
					int gfxIdx;

					switch(this.spriteType[idx]) {
					case 0: 
						gfxIdx = this.spriteImage[idx];
						// Images are centred on the sprite position.
						drawImageSafe(this.drawGraphics, this.images[gfxIdx], this.spriteX[idx] - this.imageWidths[gfxIdx] / 2, this.spriteY[idx] - this.imageHeights[gfxIdx] / 2);
						break;

					case 1: 
						this.drawGraphics.setColor(this.uiColor);
						// The text is centred on the position: the baseline lies half a line
						// height above it plus the ascent.
						this.drawGraphics.drawString(this.spriteTexts[idx], this.spriteX[idx] - getTextWidth(this.spriteTexts[idx])/2, this.spriteY[idx] - this.uiMetrics.getHeight()/2 + getAscent());
						break;

					case 2:
						this.drawGraphics.setColor(this.spriteColors[idx]);
						// Each line takes two point numbers from polyIndices. Its points are
						// rotated by spriteAngle degrees, scaled and moved to the sprite position.
						// For example, point (10, 0) at 90 degrees, scale 2 and position (100,
						// 100) lands at about (100, 120).
						int pointer = this.polyStart[idx];
						double radians = this.spriteAngle[idx] * Math.PI / 180.0d;
						double sin = Math.sin(radians);
						double cos = Math.cos(radians);
						double scale = this.spriteScale[idx];
						int linePointer = 0;

						while(linePointer < this.polyLengths[idx]) {
							int beginPoint = this.polyIndices[pointer++];
							int endPoint = this.polyIndices[pointer++];
							double beginX = this.polyPoints[beginPoint * 2];
							double beginY = this.polyPoints[beginPoint * 2 + 1];
							double endX = this.polyPoints[endPoint * 2];
							double endY = this.polyPoints[endPoint * 2 + 1];
							double x1 = beginX * cos * scale - beginY * sin * scale + this.spriteX[idx];
							double y1 = beginY * cos * scale + beginX * sin * scale + this.spriteY[idx];
							double x2 = endX * cos * scale - endY * sin * scale + this.spriteX[idx];
							double y2 = endY * cos * scale + endX * sin * scale + this.spriteY[idx];

							this.drawGraphics.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
							linePointer++;
						}
						break;

					// Points are read as pairs straight from polyPoints, starting at polyStart,
					// and each is drawn as a one-pixel line.
					case 4:
						this.drawGraphics.setColor(this.spriteColors[idx]);
						pointer = this.polyStart[idx];
						radians = this.spriteAngle[idx] * Math.PI / 180.0d;
						sin = Math.sin(radians);
						cos = Math.cos(radians);
						scale = this.spriteScale[idx];
						linePointer = 0;

						while(linePointer < this.polyLengths[idx]) {
							double pointX = this.polyPoints[pointer++];
							double pointY = this.polyPoints[pointer++];

							double x1 = pointX * cos * scale - pointY * sin * scale + this.spriteX[idx];
							double y1 = pointY * cos * scale + pointX * sin * scale + this.spriteY[idx];

							this.drawGraphics.drawLine((int)x1, (int)y1, (int)x1, (int)y1);
							linePointer++;
						}
						break;

					case 5:
						// Flag 1 scales the drawn size by spriteScale, flag 2 swaps the source x
						// edges to mirror horizontally, and flag 4 swaps the y edges to mirror
						// vertically.
						int flipFlags = this.spriteFlip[idx];
						gfxIdx = this.spriteImage[idx];
						int width = this.imageWidths[gfxIdx];
						int height = this.imageHeights[gfxIdx];
						int sx1 = 0;
						int sy1 = 0;
						int sx2 = this.imageWidths[gfxIdx];
						int sy2 = this.imageHeights[gfxIdx];

						if(MathUtil.hasFlag(flipFlags, 1)) {
							float scaleFactor = this.spriteScale[idx];
							width = (int)(width * scaleFactor);
							height = (int)(height * scaleFactor);
						}
						if(MathUtil.hasFlag(flipFlags, 2)) {
							sx1 ^= sx2; // These 3 steps swap the 2 ints around
							sx2 ^= sx1;
							sx1 ^= sx2;
						}
						if(MathUtil.hasFlag(flipFlags, 4)) {
							sy1 ^= sy2;
							sy2 ^= sy1;
							sy1 ^= sy2;
						}

						// The destination spans width / 2 on each side of the centre, so an odd
						// size loses one pixel; a 33 pixel width draws 32.
						drawImageRegion(this.drawGraphics, this.images[gfxIdx], this.spriteX[idx] - width / 2, this.spriteY[idx] - height / 2, this.spriteX[idx] + width / 2, this.spriteY[idx] + height / 2, sx1, sy1, sx2, sy2);
						break;

					case 6:
						// Each glyph that isn't a space is drawn at its own stored position; the
						// sprite's x and y are not used.
						TextSprite frames = this.frameSequences[idx];
						int frameCount = frames.charCount;

						for(int f = 0; f < frameCount; f++) {
							if(frames.spaces[f] == false) drawImageSafe(this.drawGraphics, this.images[frames.glyphIndices[f]], frames.xPositions[f], frames.yPositions[f]);
						}
						break;

					case 7:
						PixelBuffer image = this.imageSprites[idx];
						// The image is drawn with the applet as observer, so the call returns at
						// once even when the image isn't complete.
						drawImageWithApplet(this.drawGraphics, image.image, this.spriteX[idx] - image.width / 2, this.spriteY[idx] - image.height / 2, this.applet);
						break;

					default:
						if(this.debugMode) logMessage("GFX_render() : Unsupported sprite type : " + this.spriteType[idx]);
						break;
					}

					// drawPrev leads from head toward tail, the next sprite to draw.
					idx = this.drawPrev[idx];
				}
			}
			else drawLoadingScreen(-1);

			// For two seconds after showSoundStatus, a blue box near the bottom centre shows the
			// status. It leaves the UI font at textSize.
			if(uiUptime() < this.soundStatusUntil) {
				setUiFontSize(this.textSize);
				this.drawGraphics.setFont(this.uiFont);
				this.drawGraphics.setColor(this.uiColor);

				int width = getTextWidth(this.soundStatus) + 4;
				int height = getLineHeight() + 4;
				int boxX = (this.width - width) / 2;
				int boxY = this.height - height - 8;

				fillImageRect(this.backBuffer, Color.blue, boxX, boxY, width, height);

				// drawBox takes the packed RGB value. drawRect covers width + 1 pixels, so the
				// outlines sit 1 and 2 pixels outside the filled box.
				drawBox(this.drawGraphics, boxX - 1, boxY - 1, width + 1, height + 1, Color.white.getRGB(), false);
				drawBox(this.drawGraphics, boxX - 2, boxY - 2, width + 3, height + 3, Color.white.getRGB(), false);

				drawCenteredText(this.soundStatus, boxY + this.uiMetrics.getHeight());
			}

			// The backdrop form draws the table, while the front form draws the editor, which also
			// receives key releases.
			if(this.overlayBackdrop) this.overlay.drawTable(this.drawGraphics, this.width, this.height);
			if(this.overlayFront) this.overlay.drawEditor(this.drawGraphics, this.width, this.height);

			drawLogLines(this.drawGraphics);

			// A green-framed box in the bottom right shows the current fps and the peak.
			if(this.debugMode && this.showFps) {
				String fpsText = computeFps() + " / " + peakFps + " [" + 2 + "." + 7 + "." + 23 + "]";
				int textWidth = this.logMetrics.stringWidth(fpsText);
				int textHeight = this.logMetrics.getHeight();
				int frameX = this.width - textWidth - 8;
				int frameY = this.height - textHeight - 8;

				fillImageRect(this.backBuffer, Color.green, frameX, frameY, textWidth + 8, textHeight + 8);
				fillImageRect(this.backBuffer, Color.black, frameX + 2, frameY + 2, textWidth + 4, textHeight + 4);
				this.drawGraphics.setColor(Color.green);
				this.drawGraphics.drawString(fpsText, frameX + 4, frameY + 4 + this.logMetrics.getMaxAscent());
			}
		}

		this.rendering = false;

		/*---------------------------------------
			Synchronising
		---------------------------------------*/
		if(this.timingMode == EXTERNAL_TIMING) {
			if(this.timed) {
				// This sleeps until the next frame boundary. With startTime 0, frameMillis 20 and
				// ranAt 1005, framesDue is 50 and the delay is 1020 - 1005 = 15 ms.
				long delay = (this.startTime + this.frameMillis * (framesDue + 1)) - ranAt;
				throttle(MathUtil.clampLong(delay, 0, Long.MAX_VALUE));
			}
		}

		// Do a safe flush of our backbuffer to applet

		presentFrame(true);

		// The time stored covers the whole loop since the last frame, including any sleep and the
		// copy to screen.
		if(this.debugMode && this.frameTimesEnabled) {
			long now = uiUptime();

			this.frameTimes[this.timingIndex] = now - this.fpsStartTime;
			this.fpsStartTime = now;
			this.timingIndex = (this.timingIndex + 1) % 50;
		}

		// Yielding gives other threads, such as the one delivering key events, a chance to run
		// between frames.
		Thread.yield();

		// Internal timing measures this draw against the samples and may sleep before the next
		// call.
		if(this.timingMode == INTERNAL_TIMING && this.timed) updateFrameStep();
		return(true);
	}
	/**
	 * Calls updateAndRender the given number of times; zero or less does nothing.
	 */
	public final void runFrames(int framesToRun) {
		int idx = framesToRun;
		while(--idx >= 0) updateAndRender();
	}
	/**
	 * Flag bits: 1 erases the back buffer, 2 draws the loading image, 4 draws the progress bar
	 * with the ticker or title, and 8 draws the info lines.
	 */
	public final synchronized void drawLoadingScreen(int flags) {
		// Unless fixedPosition is set, the loading image is centred in the view. With it set,
		// loadX and loadY are used as given.
		int left = this.fixedPosition ? this.loadX : (this.width-this.loadImageW) / 2;
		int top = this.fixedPosition ? this.loadY : (this.height-this.loadImageH) / 2;
		// With the image centred, height - top is about top + image height, so the text lands a
		// line below the image. For example, a 200 pixel image in a 480 view has top 140 and the
		// text at 348 plus a line height. With top 0 the text sits two lines above the bottom.
		int topText = (top == 0) ? this.height - this.uiMetrics.getHeight() * 2 : this.height - top + this.uiMetrics.getHeight() + 8;

		setUiFontSize(this.textSize);
		this.drawGraphics.setFont(this.uiFont);
		this.drawGraphics.setColor(this.uiColor);

		if(this.fixedPosition) topText = this.loadY + this.loadImageH + this.uiMetrics.getHeight() * 2;

		boolean eraseAll = MathUtil.hasFlag(flags, 0x01);
		
		if(this.gfxLoaded == true) {
			for(int idx = 0; idx < this.maxGfx; idx++) {
				if(this.images[idx] != null && this.imageNames[idx] != null) {
					if(this.imageNames[idx].equalsIgnoreCase(this.loadingImageName)) {
						// The view is only erased when the loading image doesn't reach the edges,
						// as the image covers the rest.
						if(left > 0 || top > 0) {
							if(eraseAll) fillImage(this.backBuffer, this.loadBackground);
						}

						if(MathUtil.hasFlag(flags, 0x02)) drawImageSafe(this.drawGraphics, this.images[idx], left, top);
					}
				}
			}
		}
		else if(eraseAll) fillImage(this.backBuffer, this.loadBackground);
		
		if(MathUtil.hasFlag(flags, 0x04)) {
			if(this.progressImage != -1 && this.progress >= 0) {
				int barX = (this.width - this.barWidth) / 2;
				int barY = topText - 12;
				// The gradient is drawn whole and the unfilled part is then covered in black. For
				// example, a 200 pixel bar at 30% keeps 60 pixels of gradient and blackens 140.
				int fillPixels = this.progress * this.barWidth / 100;
				int bgPixels = this.barWidth - fillPixels;

				drawImageSafe(this.drawGraphics, this.images[this.progressImage], barX, barY);

				if(bgPixels > 0) fillImageRect(this.backBuffer, Color.black, barX + fillPixels, barY, bgPixels, this.barHeight);

				drawBox(this.drawGraphics, barX - 1, barY - 1, this.barWidth + 1, this.barHeight + 1, Color.white.getRGB(), false);
				drawBox(this.drawGraphics, barX - 2, barY - 2, this.barWidth + 3, this.barHeight + 3, Color.white.getRGB(), false);
			}

			if(this.progress >= 0) {
				// Each call shows one more colon and wraps round. With "::::" the ticker shows
				// ":", "::", ":::", "::::" and then ":" again.
				String loadText = this.tickerDots.substring(0, this.blinkIndex + 1);
				this.blinkIndex = (this.blinkIndex + 1) % this.tickerDots.length();
				drawCenteredText(loadText + " " + this.tickTitle + " " + loadText, topText);
			}
			else drawCenteredText(this.mainTitle, topText);
		}

		if(this.infoMessage != null && MathUtil.hasFlag(flags, 0x08)) {
			int lineCount = 0;
			// Info lines are split at '|' and drawn centred in 10 point text, 11 pixels apart,
			// below the title.
			StringTokenizer tokens = new StringTokenizer(this.infoMessage, "|");
			int numTokens = tokens.countTokens();

			setUiFontSize(10);
			this.drawGraphics.setFont(this.uiFont);

			while(lineCount < numTokens) {
				String tokenLine = tokens.nextToken();
				int lineY = topText + this.uiMetrics.getHeight() + (lineCount * 11);
				drawCenteredText(tokenLine, lineY);
				lineCount++;
			}
		}
	}
	/**
	 * Makes every frame start by filling the back buffer with the given colour.
	 */
	public final void setProgressColor(Color color) {
		this.bgType = FILL_COLOR;
		this.bgColor = color;
	}
	/**
	 * "BLACK" clears each frame and "NONE" keeps the last frame's pixels. Any other value names an
	 * image whose size is stored for the centre, tile and corner layouts.
	 */
	public final void setBackgroundColor(String tile) {
		if(tile.equalsIgnoreCase("BLACK")) this.bgType = CLEAR_SCREEN;
		else if(tile.equalsIgnoreCase("NONE")) this.bgType = KEEP_SCREEN;
		else {
			this.bgType = findGfx(tile);
			this.bgWidth = this.imageWidths[this.bgType];
			this.bgHeight = this.imageHeights[this.bgType];
		}
	}
	public final void setClipRect(int idx, int x, int y, int w, int h) {
		// Any failure, including a slot with no Graphics, is only logged in debug mode.
		try { this.graphics[idx].setClip(x, y, w, h); }
		catch(Exception e) { if(this.debugMode) logMessage("GFX_setClipRect() failed : " + e.toString()); }
	}
	public final void setClipRectByName(String gfxName, int x, int y, int w, int h) { setClipRect(findGfx(gfxName), x, y, w, h); }
	/**
	 * The slot keeps its name, so lookups by name find the new pixels.
	 */
	public final void setGfxPixels(int idx, int pixels[], int width, int height) {
		releaseGfx(idx, true);
		this.images[idx] = this.applet.createImage(new MemoryImageSource(width, height, pixels, 0, width));
		this.imageWidths[idx] = width;
		this.imageHeights[idx] = height;
	}
	
	// Image loading
	private final void releaseImages() {
		// Every slot is released first, then the tables are dropped, so no image call works after
		// this.
		for(int t = 0; t < this.maxGfx; t++) releaseGfx(t, false);
	
		this.loadedFlags = null;
		this.images = null;
		this.imageNames = null;
		this.imageWidths = null;
		this.imageHeights = null;
		this.sheetFlags = null;
		this.chopWidths = null;
		this.chopHeights = null;
		this.freeLinks = null;
		this.graphics = null;
		this.convertFlags = null;

		this.fileQueue.removeAllElements();
		this.fileQueue = null;
	}
	private final void initImages() {
		// Three flags, matching the batch size in loadAssets.
		this.loadedFlags = new boolean[3];
		this.images = new Image[this.maxGfx];
		this.imageNames = new String[this.maxGfx];
		this.imageWidths = new int[this.maxGfx];
		this.imageHeights = new int[this.maxGfx];
		this.sheetFlags = new boolean[this.maxGfx];
		this.chopWidths = new int[this.maxGfx];
		this.chopHeights = new int[this.maxGfx];
		this.bgType = CLEAR_SCREEN;
		this.queuedGfx = 0;
		this.appGraphics = this.applet.getGraphics();
		this.freeHead = 0;
		this.freeLinks = new int[this.maxGfx];
		this.bgMode = 0;
		this.bgColor = Color.black;
		this.progressImage = -1;
		this.shakePower = 0;
		this.graphics = new Graphics[this.maxGfx];
		this.filterEnabled = false;

		this.convertFlags = new boolean[this.maxGfx];

		// The free list starts as 0, 1, 2, ... with -1 after the last slot.
		for(int t = 0; t < this.maxGfx; t++) {
			this.images[t] = null;
			this.imageNames[t] = null;
			this.sheetFlags[t] = false;
			this.freeLinks[t] = t + 1;
		}

		if(this.maxGfx>0) this.freeLinks[this.maxGfx - 1] = -1;

		this.fileQueue = new Vector<Object>(this.maxGfx);
		// The "#" marker makes the queue's first index of "#" equal to the number of pending
		// files.
		this.fileQueue.insertElementAt("#", 0);

		// Slot 0 is free first, so the back buffer takes slot 0, and its Graphics becomes the
		// drawing target of the whole engine.
		int backIdx = allocGfx(this.backBufferKey, this.width, this.height);
		this.backBuffer = this.images[backIdx];
		this.drawGraphics = this.graphics[backIdx];
	}
	/**
	 * Off-screen images know their size, so getWidth(null) and getHeight(null) give the full area.
	 */
	private final void fillImage(Image buffer, Color tint) {
		if(buffer != null) fillImageRect(buffer, tint, 0, 0, buffer.getWidth(null), buffer.getHeight(null));
	}

	/*---------------------------------------------------
		This method creates and registers a new frame
		SEQUENCE.
	---------------------------------------------------*/
	public final TextSprite createFrameSequence(String gfxPrefix, String frames) { return(registerFrameSequence(gfxPrefix, frames, false)); }

	public final TextSprite createFrameSequenceAt(String gfxPrefix, String frameCodes, int x, int y, boolean glyphs) {
		// frameCodes needs at least one character. The sequence is built from the first frame code
		// and then given the whole string, and is laid out at x, y when glyphs is set.
		String singleFrame = frameCodes.substring(0, 1);

		// Create a baseline for a sequence
		TextSprite sequence = registerFrameSequence(gfxPrefix, singleFrame, false);

		// Set sequence
		sequence.setText(frameCodes);

		// Lay it out
		if(glyphs) sequence.layout(x, y);

		return(sequence);
	}
	/**
	 * Every sequence is kept in sequences so destroy can clear it.
	 */
	public final TextSprite registerFrameSequence(String gfxPrefix, String frames, boolean withPositions) {
		TextSprite sequence = new TextSprite(this, gfxPrefix, frames, withPositions);
		this.sequences.addElement(sequence);
		return(sequence);
	}

	/*---------------------------------------------------
		Release all sequences at once
	---------------------------------------------------*/
	private final void releaseFrameSequences() {
		Enumeration e = this.sequences.elements();

		while(e.hasMoreElements()) ((TextSprite)e.nextElement()).clear();

		this.sequences.removeAllElements();
		this.sequences = null;
	}
	private final void initFrameSequences() { this.sequences = new Vector<Object>(0, 1); }

	/*---------------------------------------------------
		Release all image sprites at once
	---------------------------------------------------*/
	private final void releaseImageSprites() {
		Enumeration e = this.imageSpriteList.elements();
		while(e.hasMoreElements()) ((PixelBuffer)e.nextElement()).dispose();
		this.imageSpriteList.removeAllElements();
		this.imageSpriteList = null;
	}
	private final void initImageSprites() { this.imageSpriteList = new Vector<Object>(0, 1); }

	/*---------------------------------------------------
		This method should be called once for every key
		event that occurs.
	---------------------------------------------------*/
	private final void setKeyState(int keyCode, boolean pressed) {
		// The first event for a key creates its entry in the given state. A press is ignored while
		// the key is blocked, and a release clears both pressed and blocked.
		if(this.keyStates != null) {
			synchronized(this.keyStates) {
				String keyText = keyName(keyCode);

				if(this.keyStates.containsKey(keyText)) {
					LoadFlags data = (LoadFlags)this.keyStates.get(keyText);

					if(pressed) {
						if(data.blocked == false) data.pressed = true;
					}
					else {
						data.pressed = false;
						data.blocked = false;
					}
				}
				else this.keyStates.put(keyText, new LoadFlags(pressed));
			}
		}
	}

	/*---------------------------------------------------
		This method marks the key as pressed
	---------------------------------------------------*/
	public final void pressKey(int keyCode) { 	setKeyState(keyCode, true); }
	/**
	 * Lower-case letters are mapped to their upper-case codes, so 'a' (97) and 'A' (65) share the
	 * key "65", as KeyEvent.VK_A does.
	 */
	private final String keyName(int keyCode) {
		String keyText = null;

		if(keyCode >= 'a' && keyCode <= 'z') keyText = String.valueOf(keyCode - 32);
		else keyText = String.valueOf(keyCode);

		return(keyText);
	}

	/*---------------------------------------------------
		This method returns true if the key is pressed
	---------------------------------------------------*/
	public final boolean isKeyPressed(int key) {	return(consumeKey(key, true)); }

	/*---------------------------------------------------
		This method returns true if any of the passed
		keys were hit
	---------------------------------------------------*/
	public final boolean anyKeyPressed(String keys) {
		int len = keys.length();
		int key;

		for(int idx = 0; idx < len; idx++) {
			key = keys.charAt(idx);
			if(consumeKey(key, true)) return(true);
		}

		return(false);
	}

	/*---------------------------------------------------
		This method checks the state of a key. Keys set
		to single press are cleared when read and stay
		off until they have been released.
	---------------------------------------------------*/
	private final boolean consumeKey(int keyCode, boolean consume) {
		if(this.keyStates != null) {
			synchronized(this.keyStates) {
				String keyText = keyName(keyCode);

				if(!this.keyStates.containsKey(keyText)) return(false);

				LoadFlags data = (LoadFlags)this.keyStates.get(keyText);

				if(!consume) return(data.pressed != true);
				else{
					if(data.pressed != true) return(false);
					else{
						// Single press key ?
						if(data.singlePress == true) {
							data.pressed = false;
							data.blocked = true;
						}

						return(true);
					}
				}
			}
		}

		return(false);
	}

	/*---------------------------------------------------
		This method sets whether a key is reported only
		once per press
	---------------------------------------------------*/
	public final void setKeyAllowed(int keyCode, boolean value) {
		if(this.keyStates != null) {
			synchronized(this.keyStates) {
				String keyText = keyName(keyCode);

				if(this.keyStates.containsKey(keyText)) {
					LoadFlags data = (LoadFlags)this.keyStates.get(keyText);

					data.singlePress = value;

					if(value == false) data.blocked = false;
				}
				else {
					LoadFlags data = new LoadFlags(false);

					data.singlePress = value;

					this.keyStates.put(keyText, data);
				}
			}
		}
	}

	/*---------------------------------------------------
		This method sets many keys at once.
	---------------------------------------------------*/
	public final void setKeysAllowed(String keys, boolean value) {
		// Each character of keys is one key code, and letters of either case end up on the same
		// entry through keyName.
		int idx = keys.length();
		int key;

		while(--idx >= 0) {
			key = keys.charAt(idx);
			setKeyAllowed(key, value);
		}
	}
	private final void releaseKeyStates() {
		if(this.keyStates != null) {
			this.keyStates.clear();
			this.keyStates = null;
		}
	}
	private final void initKeyStates() {
		this.keyStates = new Hashtable<Object, Object>(32, 0.5f);
	}
	/**
	 * The release is always recorded. An overlay in front then takes the key, and the sound
	 * toggles are skipped.
	 */
	public final void onKeyReleased(int keyCode) {
		setKeyState(keyCode, false);

		if(this.overlayFront) {
			this.overlay.handleKey(keyCode);
			return;
		}

		if(!this.soundKeysEnabled) return;

		if(keyCode == this.sfxKeyLower || keyCode == this.sfxKeyUpper) {
			this.sfxOn = !this.sfxOn;

			if(!this.sfxOn) {
				// The looping state is read before stopSoundIndex, since that call clears both
				// clipPlaying and clipSuspended. It is then stored as suspended so switching
				// effects back on restarts the loops. Music is not touched.
				for(int idx = 0; idx < this.soundCount; idx++) {
					if(this.clips[idx] != null && !this.clipNames[idx].equals(this.currentMusic)) {
						boolean state = this.clipPlaying[idx];
						stopSoundIndex(idx);
						this.clipSuspended[idx] = state;
					}
				}
			}
			else{
				for(int idx = 0; idx < this.soundCount; idx++) {
					if(this.clips[idx] != null && !this.clipNames[idx].equals(this.currentMusic) && this.clipSuspended[idx] == true) {
						// Suspended clips restart as loops, since only loops were marked as
						// playing.
						playSound(idx, true);
						this.clipSuspended[idx] = false;
					}
				}
			}

			showSoundStatus(this.sfxLabel, this.sfxOn);
		}
		else if(keyCode == this.musicKeyLower || keyCode == this.musicKeyUpper) {
			this.musicOn = !this.musicOn;

			// Music off stops the current music; music on starts it again through resumeMusic.
			if(!this.musicOn) stopSound(this.currentMusic);
			else resumeMusic();

			showSoundStatus(this.musicLabel, this.musicOn);
		}
	}
	/**
	 * With sprites disabled, updateAndRender draws the loading screen, and progress -1 shows the
	 * title in place of the bar.
	 */
	public final void hideAndClearProgress() {
		this.spritesEnabled = false;
		this.progress = -1;
		this.infoMessage = null;
	}

	/*---------------------------------------------------
		Interpolation
	---------------------------------------------------*/
	private final void updateFrameStep() {
		long delay = 1;
		long time = uiUptime();

		this.frameStep = 300;

		// 2560 is 256 credit times SAMPLES draws. When the last ten draws took exactly ten frame
		// lengths, the step is 256, one update per draw. For example, at 50 fps (20 ms), ten draws
		// taking 400 ms give 2560 * 20 / 400 = 128, so two updates are run per draw to catch up.
		if(time > this.sampleTimes[this.sampleIndex]) this.frameStep = (int)(2560L * (1000L / this.targetFps) / (time - this.sampleTimes[this.sampleIndex]));
		// The floor of 25 caps catching up at about ten updates per draw.
		if(this.frameStep < 25) this.frameStep = 25;
		if(this.frameStep > 256) {
			this.frameStep = 256;
			// When running fast, the step stays at one update per draw and the loop sleeps for the
			// rest of the frame. For example, 20 ms minus 150 / 10 = 15 ms gives 5 ms. No elapsed
			// time at all gives 300, so a whole frame is slept.
			delay = 1000L / this.targetFps - (time - this.sampleTimes[this.sampleIndex]) / SAMPLES;
			if(delay < 1) delay = 1;
		}

		throttle(delay);

		this.sampleTimes[this.sampleIndex] = time;
		this.sampleIndex = (this.sampleIndex + 1) % SAMPLES;

		if(delay > 1) {
			// Moving every sample by the sleep keeps the sleep out of the next measurement.
			for(int x = 0; x < SAMPLES; x++) this.sampleTimes[x] += delay;
		}
	}

	/*---------------------------------------------------
		Licensing
	---------------------------------------------------*/
	public final void checkPageAllowed(String domains) { matchPageUrl(this.applet.getDocumentBase(), domains); }
	/**
	 * The page is licensed only when its lowercased address contains one of the comma-separated
	 * entries; an empty list leaves it unlicensed.
	 */
	private final void matchPageUrl(URL pageUrl, String list) {
		this.licensed = false;

		String path = pageUrl.toString().toLowerCase();
		java.util.StringTokenizer tokens = new java.util.StringTokenizer(list, ",");

		while(tokens.hasMoreTokens()) {
			if(path.indexOf(tokens.nextToken()) >= 0) {
				this.licensed = true;
				return;
			}
		}
	}

	/*---------------------------------------------------
		This method enables sprite drawing and clears
		the info lines
	---------------------------------------------------*/
	public final void showSprites() {
		this.spritesEnabled = true;
		this.infoMessage = null;
	}
	public final int getHeight2() { return(this.height); }
	public final int getWidth2() { return(this.width); }
	/**
	 * Tokens are counted from 0; a missing token gives 0, and text that isn't a number throws. For
	 * example, "10,20,30" split at "," with index 1 gives 20.
	 */
	public final int getIntParam(String param, String token, int index) {
		String retVal = getParamToken(param, token, index);
		if(retVal != null) return(Integer.parseInt(retVal));
		else return(0);
	}
	public final long getLongParam(String param, String token, int index) {
		String retVal = getParamToken(param, token, index);
		if(retVal != null) return(Long.parseLong(retVal));
		else return(0);
	}
	public final String getParamToken(String param, String token, int index) {
		String tokenVal = null;
		StringTokenizer tokens = new StringTokenizer(param, token);

		// A negative index or an index past the last token returns null.
		if(index < tokens.countTokens()) for(int idx = 0; idx <= index; idx++) tokenVal = tokens.nextToken();

		return(tokenVal);
	}
	public final int countTokens2(String text, String token) {
		StringTokenizer tokens = new StringTokenizer(text, token);
		return(tokens.countTokens());
	}
	public final String getParameter(String name) {	return(this.applet.getParameter(name)); }

	public final String getBanner() {
		String banner = this.appName + " is powered by JEG V" + 2 + "." + 7 + "." + 23 + "\r\n";
		banner += "JEG is (c) 2000 Sam Example & :) Example Games Ltd \r\n";
		banner += "contact@games.example \\ www.games.example\r\n";

		return(banner);
	}
	/**
	 * A missing parameter counts as not equal.
	 */
	public final boolean parameterEquals(String name, String value) {
		String param;

		if((param = getParameter(name)) != null) {
			if(param.equals(value)) return(true);
		}

		return(false);
	}
	/**
	 * Pausing first catches up on the updates that are due, then stops timing. Resuming moves
	 * startTime on by the length of the pause so it adds no due frames. For example, startTime
	 * 1000, paused at 5000 and resumed at 8000 gives startTime 4000. Returns the new paused state.
	 */
	public final boolean togglePause() {
		if(this.paused) {
			if(this.wasTimed) {
				this.startTime += MathUtil.clampLong(uiUptime() - this.lastFrameTime, 0, Long.MAX_VALUE);
		
				// New samples keep the pause out of the next frame-step measurement.
				if(this.timingMode == INTERNAL_TIMING) resetTimingSamples();		
			}
	
			this.timed = this.wasTimed;
			this.fpsStartTime = this.startTime;
			this.framesRun = 0;
			this.paused = false;
		}
		else {
			this.wasTimed = this.timed;
			if(this.timed) {
				long time;
	
				switch(this.timingMode) {
				case EXTERNAL_TIMING:
					time = (uiUptime() - this.startTime) / this.frameMillis;
					if(time < 0) time = 0;
	
					while(this.framesDone <= time) advanceFrame();
					break;
	
				case INTERNAL_TIMING:
					while(this.accumulator < 256) {
						advanceFrame();
						this.accumulator += this.frameStep;
					}
		
					this.accumulator &= 0xFF;
					break;
				}
	
				this.lastFrameTime = uiUptime();
				this.timed = false;
			}
			this.paused = true;
		}
	
		return(this.paused);
	}

	/*---------------------------------------------------
		Drawing a line of text with the current graphics
		at a certain 'y' position
	---------------------------------------------------*/
	public final void drawCenteredText(String line, int yPosition) { this.drawGraphics.drawString(line, (this.width - this.uiMetrics.stringWidth(line)) / 2, yPosition); }
	/**
	 * framesRun counts updates since the last draw in external timing, where updateAndRender
	 * resets it.
	 */
	private final void advanceFrame() {
		updateSpriteFrames();
		this.framesDone++;
		this.framesRun++;
	}

	/*---------------------------------------------------
		This method shows a message on the loading
		screen
	---------------------------------------------------*/
	public final void showMessage(String loadingText) {
		setLoadingMessage(loadingText);
		hideAndClearProgress();
		updateAndRender();
	}

	public final void setLoadingMessage(String text) {
		this.mainTitle = text;
		this.loadingText = text;

		// This also resets the UI font to 25 point bold white, replacing any font chosen earlier.
		setUiFont("Helvetica", 25, Font.BOLD, Color.white);
	}

	/*---------------------------------------------------
		This method changes the cursor of the frame if
		it differs from the current one.
	---------------------------------------------------*/
	public final void setCursorType(int type) {
		// cursorType starts at 0, the value of Frame.DEFAULT_CURSOR, so a first request for the
		// default cursor changes nothing.
		if(this.cursorType != type && this.frame != null) {
			this.frame.setCursor(type);
			this.cursorType = type;
		}
	}

	/*---------------------------------------------------
		This method stores the '|' separated info lines
		shown on the loading screen.
	---------------------------------------------------*/
	public final void setInfoLines(String text) { this.infoMessage = text; }

	/*---------------------------------------------------
		This method sets the loading message to the
		name of the application
	---------------------------------------------------*/
	public final void startLoadingMessage() {	setLoadingMessage("Loading " + this.appName); }

	/*---------------------------------------------------
		This method sets the name and size of the
		loading image used for the intro screen.
	---------------------------------------------------*/
	public final void setLoadingImage(String imageName, int width, int height) {
		this.loadingImageName = imageName;
		this.loadImageW = width;
		this.loadImageH = height;
	}

	/*---------------------------------------------------
		This method sets whether the loading image uses
		a fixed x and y position
	---------------------------------------------------*/
	public final void setLoadBarPosition(boolean fixed, int x, int y) {
		this.fixedPosition = fixed;
		this.loadX = x;
		this.loadY = y;
	}

	/*---------------------------------------------------
		This method sets the way in which timings are
		calculated for the current game run.
	---------------------------------------------------*/
	public final void setTimingMode(int mode) { this.timingMode = mode; }

	/*---------------------------------------------------
		Our slowing down method
	---------------------------------------------------*/
	public final void throttle(long howLong) {
		// Sleeps the calling thread, but not when skipSleep is set, the time isn't positive, or no
		// main thread was given.
		if(this.skipSleep) return;

		if(howLong > 0 && this.mainThread != null) {
			try { Thread.sleep(howLong); }
			catch(Exception e) { if(this.debugMode) logMessage(e.toString()); }
		}
	}
	/**
	 * Setting all samples to now makes the immediate updateFrameStep see no elapsed time. It
	 * sets frameStep to 256 and sleeps one full frame.
	 */
	private final void resetTimingSamples() {
		long time = uiUptime();
		for(int i = 0; i < SAMPLES; i++) this.sampleTimes[i] = time;

		this.sampleIndex = 0;
		this.accumulator = 0;

		updateFrameStep();
	}

	// Timing methods
	public final long uiUptime() { return(System.currentTimeMillis()); }
	
	/*---------------------------------------------------
		This method setups the timer, basically storing
		the time at which the game started and resetting
		the frame counters.
	---------------------------------------------------*/
	public final void resetTimer(boolean timed) {
		this.frameMillis = 1000L / this.targetFps;
		this.startTime = uiUptime();
		this.framesDone = 0;
		this.timed = timed;
		this.fpsStartTime = this.startTime;
		this.framesRun = 0;

		if(this.timingMode == INTERNAL_TIMING) resetTimingSamples();
	}
	/**
	 * The image is fetched from the images folder of the code base and added to the tracker under
	 * the next loadIndex. Sprites stay off so the loading screen is drawn. Returns -1 when no slot
	 * is free.
	 */
	private final int loadGfx(String imageName) {
		try {
			int idx = popFreeGfx();

			if(idx >= 0) {
				this.images[idx] = this.applet.getImage(this.applet.getCodeBase(), "images/" + imageName);
				this.sheetFlags[idx] = false;
				this.imageNames[idx] = imageName;
				this.spritesEnabled = false; // Disable sprites during loading
				this.tracker.addImage(this.images[idx], this.loadIndex++);
	
				return(idx);
			}	
		}
		catch(Exception e) {
			if(this.debugMode) logMessage(e.toString());
			return(-1);
		}

		if(this.debugMode) logMessage("Unable to load GFX : " + imageName);

		return(-1);
	}
	/**
	 * The cell size is stored so loadAssets can cut the sheet into cells after loading.
	 */
	private final int loadChoppedGfx(String imageName, int w, int h) {
		int idx = loadGfx(imageName);

		if(idx != -1) {
			this.sheetFlags[idx] = true;
			this.chopWidths[idx] = w;
			this.chopHeights[idx] = h;
		}

		return(idx);
	}
	
	/*---------------------------------------------------
		Loads the sound from the sounds directory of
		the code base.
	---------------------------------------------------*/
	private final int loadSound(String soundFile) {
		// The first empty clip slot is used. If the clip can't be fetched, the slot still holds
		// null and stays open for the next load.
		for(int idx = 0; idx < this.soundCount; idx++) {
			if(this.clips[idx] == null) {
				this.clips[idx] = this.applet.getAudioClip(this.applet.getCodeBase(), "sounds/" + soundFile);
				
				if(this.clips[idx] != null) {
					this.clips[idx].play();
					this.clips[idx].stop();
				}
	
				this.clipNames[idx] = soundFile;
				this.clipPlaying[idx] = false;
	
				return(idx);
			}
		}
	
		if(this.debugMode) logMessage("Unable to load SOUND : " + soundFile);
		return(-1);
	}
	private final void buildDotsText(String text) {
		this.tickerDots = ":";
		this.tickTitle = text;
		this.blinkIndex = 0;

		// Colons are added until the line reaches the bar width, with at least one, which the
		// ticker needs, and at most ten. The ticker starts again, as the new text may be shorter.
		while(getTextWidth(this.tickerDots + " " + text + " " + this.tickerDots) < this.barWidth) {
			if(this.tickerDots.length() >= 10) break;
			this.tickerDots += ":";
		}
	}
	/**
	 * The change goes into progressDone and the bar is redrawn at once; a negative amount takes
	 * progress back. The percentage is kept between 0 and 100.
	 */
	private final void addProgress(int amount) {
		this.progressDone += amount;
		this.progress = MathUtil.percent(this.progressDone, this.progressMax);
		this.progress = MathUtil.clampInt(this.progress, 0, 100);

		updateAndRender();
	}
	/**
	 * The applet draws into the back buffer with the current progress, then the result is shown.
	 */
	public final synchronized void paintToApplet() {
		this.applet.render(this, this.drawGraphics, this.progress);
		presentFrame(true);
	}

	/*---------------------------------------------------
		This method queues a comma delimited list of
		images for loading
	---------------------------------------------------*/
	public final void queueGfxNames(String filenames) { // Will be loaded in reverse
		// Each name is inserted at index 0, so "a.gif,b.gif" gives [b.gif, a.gif, #] and loading
		// runs in reverse order.
		StringTokenizer listGfx = new StringTokenizer(filenames, ",");

		while(listGfx.hasMoreTokens()) this.fileQueue.insertElementAt(listGfx.nextToken(), 0);
	}
	public final void queueGfxSpec(String filename, int w, int h) { // Will be loaded in reverse
		this.queuedGfx++;
		// The "name|w|h" form marks a sheet to be cut into w by h cells.
		this.fileQueue.insertElementAt(filename + "|" + w + "|" + h, 0);
	}
	/**
	 * Polls tracker ids 0 to count - 1 until all have completed, redrawing between polls. Each
	 * image counts once, through loadedFlags, and adds one step of progress. count can't exceed
	 * the three loadedFlags entries.
	 */
	private final int waitForImages(int count) {
		int loaded = 0;
		boolean failed = false;

		for(int idx = 0; idx < count; idx++) this.loadedFlags[idx] = false;

		while(loaded != count) {
			boolean pending = false;

			for(int idx = 0; idx < count; idx++) {
				// Passing true starts loading any image the tracker hasn't started yet.
				int trackerState = this.tracker.statusID(idx, true);

				if(MathUtil.hasFlag(trackerState, MediaTracker.LOADING)) pending = true;
				// An id that no image got, as loadGfx found no free slot, reports 0 and fails too.
				if(MathUtil.hasFlag(trackerState, MediaTracker.ABORTED) || MathUtil.hasFlag(trackerState, MediaTracker.ERRORED) || trackerState == 0) {
					failed = true;
				}
				else if(MathUtil.hasFlag(trackerState, MediaTracker.COMPLETE)) {
					if(MathUtil.hasFlag(trackerState, MediaTracker.LOADING) == false && this.loadedFlags[idx] != true) {
						this.loadedFlags[idx] = true;
						loaded++;
						addProgress(1);
					}
				}
			}

			// On any error the count is returned once no id of the batch is still loading, and the
			// caller compares it with the number requested.
			if((this.tracker.isErrorAny() || failed) && pending == false) return(loaded);

			updateAndRender();
		}
		
		return(loaded);
	}

	/*---------------------------------------------------
		This method loads all queued sounds and images
		while showing the loading screen, then cuts the
		sprite sheets and converts the images.
	---------------------------------------------------*/
	public final void loadAssets() { loadAssets(false); }
	public final void loadAssets(boolean withTicker) {
		String gfxName;
		int triesLeft;
		boolean plainImage;
		int cellW, cellH;
		int loop;
		String sheetName;
		int idx = 0;

		this.blinkIndex = 0;
		this.spritesEnabled = false;
		this.gfxLoaded = false;
		// Images and sounds queued before their markers together make up the first phase of
		// progress.
		this.progressMax = this.fileQueue.indexOf("#") + this.soundQueue.indexOf("#");
		this.progressDone = 0;
		this.progress = 0;

		// The progress bar is a slot of its own, released at the end of loading.
		this.progressImage = createGfx(this.loadBarKey, this.barWidth, this.barHeight);
		this.loading = true;

		this.tracker = null;

		setCursorType(Frame.WAIT_CURSOR);
		// Loading runs untimed, so each updateAndRender updates and draws once.
		resetTimer(false);

		if(withTicker) {
			this.ticker = new TimerThread(this, 1000L/this.targetFps);
			this.ticker.start();
		}

		int w = 0;
		while(w < this.barWidth) {
			int amt = MathUtil.percent(w, this.barWidth);
			// Two-pixel columns run from blue to green. For example, halfway along a 200 pixel bar
			// the colour is (0, 127, 128).
			fillImageRect(this.images[this.progressImage], new Color(0, 255*amt/100, 255-255*amt/100), w, 0, 2, this.barHeight);
			w += 2;
		}

		buildDotsText(this.loadingTitle);

		this.tracker = new MediaTracker(this.applet);

		// Load loadingImageName ok ?
		idx = findGfx(this.loadingImageName);

		if(this.images[idx] != null && isEmpty(this.imageNames[idx]) == false) {
			if(this.imageNames[idx].equalsIgnoreCase(this.loadingImageName)) {
				this.gfxLoaded = true;

				if(this.fileQueue.contains(this.loadingImageName)) {
					addProgress(1);
					this.fileQueue.removeElement(this.loadingImageName);
				}
			}
		}

		// The loading image loads first and alone, with tracker id 0, so the loading screen can
		// show it while the rest load.
		if(this.fileQueue.contains(this.loadingImageName)) {
			this.loadIndex = 0;
			loadGfx(this.loadingImageName);
			if(waitForImages(1) == 1) this.gfxLoaded = true;
			this.fileQueue.removeElement(this.loadingImageName);
		}

		// Load loadingSoundName ok ?
		if(findSound(this.loadingSoundName) >= 0) {
			setMusic(this.loadingSoundName);

			if(this.soundQueue.contains(this.loadingSoundName)) {
				addProgress(1);
				this.soundQueue.removeElement(this.loadingSoundName);
			}
		}

		// Load loadingSoundName if necessary
		if(this.soundQueue.contains(this.loadingSoundName)) {
			if(loadSound(this.loadingSoundName) != -1) setMusic(this.loadingSoundName);
			addProgress(1);
			this.soundQueue.removeElement(this.loadingSoundName);
		}

		// The remaining sounds load one by one in queue order, and a sound that fails to load
		// still counts toward progress.
		while(this.soundQueue.indexOf("#") > 0) {
			loadSound(this.soundQueue.elementAt(0).toString());
			addProgress(1);
			this.soundQueue.removeElementAt(0);
		}

		this.spritesEnabled = true;

		// Images load in batches while entries remain in front of the marker, and each batch gets
		// three tries.
		while(this.fileQueue.indexOf("#") > 0) {
			triesLeft = 3;
			int num = 0;
			String[] fileName = new String[3];
			String[] baseName = new String[3];
			int[] gfxPtr = new int[3];

			this.spritesEnabled = false;

			while(this.spritesEnabled == false && triesLeft > 0) {
				this.loadIndex = 0;
				this.tracker = new MediaTracker(this.applet);
				// Images load in batches of up to three. loadedFlags has exactly three entries to
				// match, and tracker ids restart at 0 on every try, in a new tracker that holds
				// neither the loading image nor an earlier try.
				num = (this.fileQueue.indexOf("#")  > 3 ) ? 3 : this.fileQueue.indexOf("#");

				for(int v = 0; v < num; v++) {
					gfxName = this.fileQueue.elementAt(v).toString();

					StringTokenizer listGfx = new StringTokenizer(gfxName, "|");
					// One token is a plain image name; three tokens are a sheet name with its cell
					// width and height.
					plainImage = listGfx.countTokens() == 1;

					if(plainImage) {
						fileName[v] = gfxName;
						baseName[v] = gfxName;
						gfxPtr[v] = loadGfx(gfxName);
					}
					else{
						sheetName = listGfx.nextToken();
						baseName[v] = sheetName;
						cellW = Integer.parseInt(listGfx.nextToken());
						cellH = Integer.parseInt(listGfx.nextToken());
						fileName[v] = null;
						gfxPtr[v] = loadChoppedGfx(sheetName, cellW, cellH);
					}
				}

				// Only a batch that fully loaded is removed from the front of the queue.
				if(waitForImages(num) == num) {
					for(loop = 0; loop < num; loop++) this.fileQueue.removeElementAt(0);
					this.spritesEnabled = true;
				}
				else{
					// On failure the whole batch is released and the progress of those that did
					// load is taken back before the next try. A file that got no slot has nothing
					// to release.
					for(loop = 0; loop < num; loop++) {
						if(gfxPtr[loop] == -1) continue;
						this.convertFlags[gfxPtr[loop]] = false;
						// A slot without an image would be skipped by releaseGfx, so a small
						// placeholder is put there first to make the slot go back on the free
						// list.
						if(this.images[gfxPtr[loop]] == null) this.images[gfxPtr[loop]] = this.applet.createImage(8, 8);
						releaseGfx(gfxPtr[loop], false);
						if(this.loadedFlags[loop]) addProgress(-1);
					}
				}

				triesLeft--;
			}

			// After three failed tries an error screen lists the files not loaded, the applet is
			// stopped, and loading ends there even when the caller is not the thread it halts.
			if(this.spritesEnabled == false) {
				String errorText = "Files :";
				this.progress = -1;
				setLoadingMessage("GFX loading error !");

				for(int x = 0; x < num; x++) {
					if(this.loadedFlags[x] == false) {
						if(fileName[x] != null) errorText += " " + fileName[x];
						else errorText += " " + baseName[x];
					}
				}

				setInfoLines(errorText);
				stopTicker();
				updateAndRender();
				this.applet.stop();
				return;
			}
		}

		// The second phase cuts sheets and converts images, under the preparing title.
		buildDotsText(this.preparingTitle);
		// Sizes are read from the loaded images, and conversion flags are cleared so every image
		// is converted once more below.
		for(idx = 0; idx < this.maxGfx; idx++) refreshImageSize(idx);

		this.progressMax = 0;
		for(idx = 0; idx < this.maxGfx; idx++) {
			if(this.images[idx] != null) {
				// Second-phase progress counts the cells of all sheets. For example, a 256x64
				// sheet of 32x32 cells adds 8 * 2 = 16.
				if(this.sheetFlags[idx]) this.progressMax += (this.imageWidths[idx] / this.chopWidths[idx]) * (this.imageHeights[idx] / this.chopHeights[idx]);
			}
		}

		this.progressDone = 0;
		this.queuedGfx = 0;
		this.spritesEnabled = false;

		for(idx = 0; idx < this.maxGfx; idx++) {
			if(this.images[idx] != null) {
				if(this.sheetFlags[idx]) {
					// A cell larger than the sheet is only logged; cutting still runs.
					if(this.chopWidths[idx] > this.imageWidths[idx]) {
						if(isDebugMode()) logMessage("ERROR ! Chop width too great for : " + this.imageNames[idx]);
					}
					else{
						if(this.chopHeights[idx] > this.imageHeights[idx]) {
							if(isDebugMode()) logMessage("ERROR ! Chop height too great for : " + this.imageNames[idx]);
						}
					}

					// Cells are cut left to right, then top to bottom, and named with the sheet
					// name plus a running number. For example, a 96x64 sheet of 32x32 cells gives
					// six cells, ship.gif0 to ship.gif5.
					int posX = 0;
					int posY = 0;
					int cnt = 0;
					boolean add = true;

					while(add) {
						// Cells can take slots the outer loop has not reached yet. Their
						// sheetFlags is false and convertImage has already marked them, so they
						// are neither cut nor converted again.
						int gfxNumber = popFreeGfx();

						if(gfxNumber != -1) {
							boolean errors = false;

							if(this.filterEnabled) {
								CropImageFilter imageFilter = new CropImageFilter(posX, posY, this.chopWidths[idx], this.chopHeights[idx]);
								FilteredImageSource source = new FilteredImageSource(this.images[idx].getSource(), imageFilter);
								this.images[gfxNumber] = Toolkit.getDefaultToolkit().createImage(source);

								this.tracker = new MediaTracker(this.applet);
								// Each filtered cell waits on a tracker of its own; if the wait is
								// interrupted the cell is copied by pixels instead.
								this.tracker.addImage(this.images[gfxNumber], 0);

								try { this.tracker.waitForAll(); }
								catch(Exception e) { errors = true; }
							}

							if(this.filterEnabled == false || errors) this.images[gfxNumber] = cropImage(this.images[idx], posX, posY, this.chopWidths[idx], this.chopHeights[idx]);

							this.imageNames[gfxNumber] = this.imageNames[idx] + Integer.toString(cnt++);
							this.imageWidths[gfxNumber] = this.chopWidths[idx];
							this.imageHeights[gfxNumber] = this.chopHeights[idx];
							this.sheetFlags[gfxNumber] = false;

							// The cell keeps the sheet's file extension in its name, so it is
							// converted the same way as the sheet.
							convertImage(gfxNumber);
							addProgress(1);

							posX += this.chopWidths[idx];

							// A row ends when another full cell won't fit across, and cutting ends
							// when another full row won't fit down, so partial cells at the edges
							// are dropped.
							if((posX + this.chopWidths[idx]) > this.imageWidths[idx]) {
								posX = 0;
								posY += this.chopHeights[idx];
								if((posY + this.chopHeights[idx]) > this.imageHeights[idx]) add = false;
							}
						}
						else{
							if(this.debugMode) logMessage("Unable to create GFX sheet : " + this.imageNames[idx]);
							break;
						}
					}

					// Clear original, and return its slot to the free list
					releaseGfx(idx, false);
					this.sheetFlags[idx] = false;
				}
				else convertImage(idx);
			}
		}

		this.spritesEnabled = true;
		this.tracker = null;
		this.loading = false;

		setCursorType(Frame.DEFAULT_CURSOR);
		// The progress bar's slot is freed once loading is over.
		releaseGfx(this.progressImage, false);
	}

	/*---------------------------------------------------
		Queues a comma delimited list of sounds
	---------------------------------------------------*/
	public final void queueSounds(String filenames) {
		// Sounds are inserted at the front like images, so they load in reverse order.
		StringTokenizer listGfx = new StringTokenizer(filenames, ",");

		while(listGfx.hasMoreTokens()) this.soundQueue.insertElementAt(listGfx.nextToken(), 0);
	}
	/**
	 * JPEG names are redrawn into an off-screen image whose Graphics the slot keeps. GIF names are
	 * rebuilt from grabbed ARGB pixels. Other names are left as loaded. The names are lowercased
	 * first, so the test ignores case.
	 */
	private final void convertImage(int gfxIdx) {
		if(!this.convertFlags[gfxIdx]) {
			String name = this.imageNames[gfxIdx].toLowerCase();

			if(name.indexOf(".jpg") >= 0) {
				Image bufferImage = this.applet.createImage(this.imageWidths[gfxIdx], this.imageHeights[gfxIdx]);
				this.graphics[gfxIdx] = bufferImage.getGraphics();
				drawImageSafe(this.graphics[gfxIdx], this.images[gfxIdx], 0, 0);
				this.images[gfxIdx].flush();
				this.images[gfxIdx] = bufferImage;
			}
			else if(name.indexOf(".gif") >= 0) {
				int[] pixels = grabPixels(this.images[gfxIdx], 0, 0, this.imageWidths[gfxIdx], this.imageHeights[gfxIdx]);
				setGfxPixels(gfxIdx, pixels, this.imageWidths[gfxIdx], this.imageHeights[gfxIdx]);
			}

			this.convertFlags[gfxIdx] = true;
		}
	}
	/**
	 * getWidth(null) and getHeight(null) give the real size here, since the tracker has finished
	 * the image.
	 */
	private final void refreshImageSize(int gfxIdx) {
		if(this.images[gfxIdx] != null) {
			this.convertFlags[gfxIdx] = false;
			this.imageWidths[gfxIdx] = this.images[gfxIdx].getWidth(null);
			this.imageHeights[gfxIdx] = this.images[gfxIdx].getHeight(null);
		}
	}
	public final void setLoadingTitles(String loading, String preparing) {
		this.loadingTitle = loading;
		this.preparingTitle = preparing;
	}
	// Synchronized like paintToApplet, so the ticker is never halted in the middle of a draw.
	public final synchronized void stopTicker() { if(this.ticker != null) this.ticker.stop();
		this.ticker = null;
	}

	/*---------------------------------------------------
		This method sends a GET request to port 80 of
		the specified HOST and returns true if a line
		could be read back.
	---------------------------------------------------*/
	public final boolean pingHost(String hostName, String pingUrl) {
		// The socket is closed, with its streams, when writing or reading throws as well.
		try(Socket s = new Socket(hostName, 80)) {
			// The request is sent as one "GET" line, and the first line of the reply is read and
			// discarded.
			OutputStream out = s.getOutputStream();
			DataOutputStream dataOut = new DataOutputStream(out);

			InputStream in = s.getInputStream();
			DataInputStream dataIn = new DataInputStream(in);

			dataOut.writeBytes("GET " + pingUrl + "\n");
			dataOut.flush();

			dataIn.readLine();

			dataOut.close();
			dataIn.close();
			out.close();
			in.close();
			s.close();

			return(true);
		}
		catch(Exception e) { 
			return(false);
		}
	}

	/*---------------------------------------------------
		This method returns the passed host name, or
		else the HI_HOST parameter, or else the host of
		the document base.
	---------------------------------------------------*/
	public final String resolveHost(String hostName) {
		// An empty or missing name falls back to the HI_HOST parameter, then to the host of the
		// page.
		if(isEmpty(hostName)) {
			hostName = getParameter("HI_HOST");

			if(isEmpty(hostName)) {
				// The host, with its port if one is given, whatever the length of the scheme.
				hostName = this.applet.getDocumentBase().getAuthority();
			}
		}

		return(hostName);
	}
	public final void clearOverlays() {
		this.overlayBackdrop = false;
		this.overlayFront = false;
	}

	/*---------------------------------------------------
		This method creates and registers a new high
		score table.
	---------------------------------------------------*/
	public final HighScoreTable createOverlay(int entries, boolean descending, int maxNameLength, String initialValues) {
		HighScoreTable overlay = new HighScoreTable(this, entries, descending, maxNameLength, initialValues);
		this.overlays.addElement(overlay);
		return(overlay);
	}
	/**
	 * Front mode draws the editor and routes key releases to it instead of the sound toggles.
	 */
	public final void showOverlay(HighScoreTable newOverlay) {
		this.overlay = newOverlay;
		this.overlayBackdrop = false;
		this.overlayFront = true;
	}
	/**
	 * Backdrop mode draws the table only and leaves keys to the sound toggles.
	 */
	public final void showOverlayScaled(HighScoreTable newOverlay, int newCursorType) {
		this.overlay = newOverlay;
		this.overlayBackdrop = true;
		this.overlayFront = false;

		newOverlay.setCursor(newCursorType);
	}
	private final void releaseOverlays() {
		Enumeration e = this.overlays.elements();
		while(e.hasMoreElements()) ((HighScoreTable)e.nextElement()).clearData();
		this.overlays.removeAllElements();
		this.overlays = null;
	}
	private final void initOverlays() {
		this.overlays = new Vector<Object>(0, 1);
		this.overlayBackdrop = false;
		this.overlayFront = false;
	}
	/**
	 * Returns the first loaded clip with the name, or -1.
	 */
	public final int findSound(String soundName) {
		for(int idx = 0; idx < this.soundCount; idx++) {
			if(this.clips[idx] != null && this.clipNames[idx].equals(soundName)) return(idx);
		}

		return(-1);
	}
	/**
	 * With effects off, only the current music may play. A loop is not started again while its
	 * clip is marked playing, and clipPlaying records only whether the last start was a loop.
	 */
	public final void playSound(int soundIdx, boolean loop) {
		if(this.soundEnabled && soundIdx >= 0 && soundIdx < this.soundCount) {
			if(!this.clipNames[soundIdx].equals(this.currentMusic) && !this.sfxOn) return;

			if(this.clips[soundIdx] != null) {
				if(loop) {
					if(!this.clipPlaying[soundIdx]) this.clips[soundIdx].loop();
				}
				else this.clips[soundIdx].play();

				this.clipPlaying[soundIdx] = loop;
			}
		}
	}
	public final void playSoundOnce(String soundName) {	playSoundNamed(soundName, false); }
	public final void playSoundNamed(String soundName, boolean loop) { playSound(findSound(soundName), loop); }
	/**
	 * Nothing happens while no music is set.
	 */
	private final void resumeMusic() {
		if(this.currentMusic.equals("") == false) playSoundNamed(this.currentMusic, true);
	}
	/**
	 * The message stays up for 2000 ms and is drawn at once.
	 */
	public final void showSoundStatus(String eventName, boolean state) {
		this.soundStatus = eventName + " : " + ((state) ? this.onLabel : this.offLabel);
		this.soundStatusUntil = uiUptime() + 2000;

		updateAndRender();
	}
	public final void setMusic(String musicName) {
		// An empty name stops the current music. A different name stops the old music first, so
		// only one music clip loops at a time.
		if(musicName.equals("")) stopSound(this.currentMusic);
		else{
			if(isEmpty(this.currentMusic) == false && !musicName.equals(this.currentMusic)) stopSound(this.currentMusic);
		}

		// The name is recorded even while music is off, so switching music on later starts it. It
		// is recorded before playing, so playSound lets the new music through while effects are
		// off. An empty name stops the current music and finds no clip to play.
		this.currentMusic = musicName;
		if(this.musicOn) playSoundNamed(musicName, true);
	}
	public final void setSoundKeysEnabled(boolean onOff) { this.soundKeysEnabled = onOff; }
	/**
	 * Stopping also clears the suspended mark, so the clip won't restart when effects are switched
	 * back on.
	 */
	public final void stopSoundIndex(int soundIdx) {
		if(soundIdx >= 0 && soundIdx < this.soundCount) {
			if(this.clips[soundIdx] != null) {
				this.clips[soundIdx].stop();
				this.clipPlaying[soundIdx] = false;
				this.clipSuspended[soundIdx] = false;
			}
		}
	}
	public final void stopSound(String soundName) { stopSoundIndex(findSound(soundName)); }
	public final void stopAllSounds() {
		for(int idx = 0; idx < this.soundCount; idx++) stopSoundIndex(idx);
	}
	/**
	 * Only clips started as loops are stopped; one-shots play to their end.
	 */
	public final void stopPlayingSounds() {
		for(int idx = 0; idx < this.soundCount; idx++) if(this.clips[idx] != null && this.clipPlaying[idx]) stopSoundIndex(idx);
	}
	private final void releaseSounds() {
		for(int idx = 0; idx < this.soundCount; idx++) {
			stopSoundIndex(idx);
			this.clips[idx] = null;
			this.clipNames[idx] = null;
		}

		this.clips = null;
		this.clipNames = null;
		this.clipPlaying = null;
		this.clipSuspended = null;

		this.soundQueue.removeAllElements();
		this.soundQueue = null;
	}
	/**
	 * Effects and music start on and the sound toggle keys start off; the "#" marker begins the
	 * load queue.
	 */
	private final void initSounds() {
		this.clips = new AudioClip[this.soundCount];
		this.clipNames = new String[this.soundCount];
		this.clipPlaying = new boolean[this.soundCount];
		this.clipSuspended = new boolean[this.soundCount];
		this.soundQueue = new Vector<Object>(this.soundCount);

		this.soundEnabled = true;
		this.sfxOn = true;
		this.musicOn = true;
		this.soundKeysEnabled = false;
		this.currentMusic = "";
		this.soundStatusUntil = 0;

		this.soundQueue.insertElementAt("#", 0);

		for(int idx = 0; idx < this.soundCount; idx++) {
			this.clips[idx] = null;
			this.clipNames[idx] = null;
			this.clipPlaying[idx] = false;
		}
	}
	/**
	 * New sprites go in at depth 50000. The walk from drawTail skips sprites that are deeper, and
	 * the new one goes in just headward of them. For example, with depths 70000, 60000 and 40000
	 * from the tail, it lands between 60000 and 40000, so it is drawn after 40000 and before
	 * 60000.
	 */
	private final void insertSpriteSorted(int spriteIdx) {
		if(spriteIdx < 0 || spriteIdx >= this.spriteCount) return;

		if(this.spriteNames[spriteIdx] != null) {
			// A sprite already in the list is not inserted twice.
			if(!this.spriteQueued[spriteIdx]) {
				this.spriteDepth[spriteIdx] = 50000;
				this.spriteQueued[spriteIdx] = true;

				// List empty ?
				if(this.drawHead == -1) {
					this.drawPrev[spriteIdx] = -1;
					this.drawNext[spriteIdx] = -1;
					this.drawHead = spriteIdx;
					this.drawTail = spriteIdx;
				}
				else{
					int current = this.drawTail;
					int past = -1;

					while(current != -1 ) {
						if(this.spriteDepth[current] > 50000) {
							past = current;
							current = this.drawNext[current];
						}
						else break;
					}

					// Insert at head
					if(this.drawHead == past) {
						// Every sprite is deeper than 50000, so the new one becomes the head and
						// is drawn first.
						this.drawPrev[spriteIdx] = this.drawHead;
						this.drawNext[spriteIdx] = -1;
						this.drawNext[this.drawHead] = spriteIdx;
						this.drawHead = spriteIdx;
					}
					else{
						if(past == -1) {
							// The tail is not deeper than 50000, so the new sprite becomes the
							// tail and is drawn last, in front.
							this.drawPrev[spriteIdx] = -1;
							this.drawNext[spriteIdx] = this.drawTail;
							this.drawPrev[this.drawTail] = spriteIdx;
							this.drawTail = spriteIdx;
						}
						else{
							this.drawPrev[spriteIdx] = past;
							this.drawNext[spriteIdx] = this.drawNext[past];
							this.drawPrev[this.drawNext[past]] = spriteIdx;
							this.drawNext[past] = spriteIdx;
						}
					}
				}
			}
		}
	}
	public final boolean isSpriteFinished(int spriteIdx) {
		// An index out of range counts as finished.
		if(spriteIdx < 0 || spriteIdx >= this.spriteCount) return(true);
		else return(this.spriteFinished[spriteIdx]);
	}
	/**
	 * Stores the point and the sprite found there for the caller to handle later, and returns that
	 * sprite or -1.
	 */
	public final int pickSprite(int x, int y) {
		this.mouseX = x;
		this.mouseY = y;
		this.pickedSprite = findSpriteAt(x, y);
		this.pickPending = true;

		return(this.pickedSprite);
	}
	/**
	 * Walks from drawTail, the sprite drawn last, so the topmost hittable sprite wins. Only types
	 * 0 and 1 have a size; for other types only their exact position hits. A hit switches to the
	 * hand cursor.
	 */
	public final int findSpriteAt(int x, int y) {
		this.mouseX = x;
		this.mouseY = y;
		this.hitSprite = -1;

		if(this.hitTestingEnabled && this.spritesEnabled) {
			if(this.spritesEnabled) {
				int idx = this.drawTail;

				while(idx != -1) {
					if(this.spriteHittable[idx]) {
						int width = 0;
						int height = 0;
						int image = 0;

						switch(this.spriteType[idx]) {
						case 0:
							image = this.spriteImage[idx];

							width = this.imageWidths[image] / 2;
							height = this.imageHeights[image] / 2;
							break;
	
						case 1:
							width = this.uiMetrics.stringWidth(this.spriteTexts[idx]) / 2;
							height = this.uiMetrics.getHeight() / 2;
							break;
						}

						// Bounds include both edges, so a 32 pixel wide image at x 100 is hit from
						// 84 to 116.
						if(x >= this.spriteX[idx] - width && x <= this.spriteX[idx] + width && y >= this.spriteY[idx] - height && y <= this.spriteY[idx] + height) {
							setCursorType(Frame.HAND_CURSOR);
							this.hitSprite = idx;
							return(idx);
						}
					}

					idx = this.drawNext[idx];
				}
			}
		}

		// Nothing hit
		clearHitSprite();
		return(this.hitSprite);
	}
	public final void clearHitSprite() {
		this.hitSprite = -1;

		// The wait cursor is left alone while loading shows it.
		if(this.cursorType != Frame.WAIT_CURSOR) setCursorType(Frame.DEFAULT_CURSOR);
	}

	/*---------------------------------------------------
		Removes the specified sprite from the sprite
		list
	---------------------------------------------------*/
	public final void removeSprite(int spriteIdx) { 	removeSpriteRange(spriteIdx, spriteIdx); }
	/**
	 * Only live sprites go back on the free list and leave the draw list, so removing a slot twice
	 * doesn't push it twice. The name is cleared after unlinkSprite, because unlinkSprite checks
	 * it.
	 */
	public final void removeSpriteRange(int start, int end) {
		if(start < 0 || end < start || end >= this.spriteCount) return;

		for(int x = start; x <= end; x++) {
			if(this.spriteNames[x] != null) {
				this.nextFree[x] = this.freeSprite;
				this.freeSprite = x;

				unlinkSprite(x);
			}

			this.spriteNames[x] = null;
			this.spriteTexts[x] = null;
			this.frameSequences[x] = null;
			// Clearing the update flag stops updateSpriteFrames from animating the freed slot.
			this.spriteUpdate[x] = false;
		}
	}
	public final void removeSpriteNamed(String spriteName) {
		int spriteIdx = findSprite(spriteName);

		if(spriteIdx != -1) removeSpriteRange(spriteIdx, spriteIdx);
	}
	public final void removeAllSprites() { removeSpriteRange(0, this.spriteCount - 1); }
	/**
	 * The first character picks the type: '@' text, '#' points, '$' lines, '~' sequence, '*'
	 * scaled or mirrored image, and anything else the name of an image. An empty frameCode throws.
	 */
	public final int createSpriteFromCode(String spriteName, int spriteX, int spriteY, String frameCode, boolean hittable) { 	
		logVerbose("SPRITE_create() is deprecated in this form !");

		switch(frameCode.charAt(0)) {
			case '@': return(createSpriteTyped(spriteName, spriteX, spriteY, frameCode, hittable, 1));
			case '#': return(createSpriteTyped(spriteName, spriteX, spriteY, frameCode, hittable, 4));
			case '$': return(createSpriteTyped(spriteName, spriteX, spriteY, frameCode, hittable, 2));
			case '~': return(createSpriteTyped(spriteName, spriteX, spriteY, frameCode, hittable, 6));
			case '*': return(createSpriteTyped(spriteName, spriteX, spriteY, frameCode, hittable, 5));
			default: return(createSpriteTyped(spriteName, spriteX, spriteY, frameCode, hittable, 0));
		}
	}

	/*---------------------------------------------------
		This method creates a new sprite of the given
		type at the given co-ordinates; frameCode names
		its image or holds its text after the first
		character.
	---------------------------------------------------*/
	public final int createSpriteTyped(String spriteName, int spriteX, int spriteY, String frameCode, boolean hittable, int type) {
		int spriteIdx = allocSprite(spriteName, spriteX, spriteY, hittable, type);

		if(spriteIdx >= 0) {
			switch(type) {
				case 5:
					this.spriteImage[spriteIdx] = findGfx(frameCode.substring(1));
					this.spriteScale[spriteIdx] = 1.0f;
					this.spriteFlip[spriteIdx] = 0;
					break;

				case 2:
				case 4:
					this.spriteAngle[spriteIdx] = 0.0f;
					this.spriteColors[spriteIdx] = Color.white;
					this.spriteScale[spriteIdx] = 1.0f;
					break;

				case 1:
					this.spriteTexts[spriteIdx] = frameCode.substring(1);
					break;

				case 6:
				case 7:
					break;

				default:
					// Plain image sprites use the whole frameCode as the image name.
					this.spriteImage[spriteIdx] = findGfx(frameCode);
					break;
			}

			return(spriteIdx);
		}

		return(-1);
	}
	/**
	 * Sequence sprites aren't hittable, and findSpriteAt gives them no size.
	 */
	public final int createSequenceSprite(String spriteName, TextSprite sequence, int depth) {
		int spriteIdx = allocSprite(spriteName, 0, 0, false, 6);
		if(spriteIdx >= 0) {
			this.frameSequences[spriteIdx] = sequence;
			setSpriteDepth(spriteIdx, depth);
		}

		return(spriteIdx);
	}

	/*---------------------------------------------------
		This method creates a new image sprite at the
		given co-ordinates that plays the passed
		sequence at the given depth.
	---------------------------------------------------*/
	public final int createSequenceSpriteAt(String spriteName, TextSprite sequence, int spriteX, int spriteY, int depth) {
		int spriteIdx = allocSprite(spriteName, spriteX, spriteY, false, 0);

		if(spriteIdx >= 0) {
			// wrap is set, so the sequence repeats.
			setSpriteSequence(spriteIdx, sequence, true);
			setSpriteDepth(spriteIdx, depth);
		}

		return(spriteIdx);
	}
	/**
	 * Takes the head of the free slot list, resets position, hit flag, type and animation flags,
	 * and queues the sprite at depth 50000. The type-specific fields are filled in by the caller.
	 */
	private final int allocSprite(String spriteName, int spriteX, int spriteY, boolean hittable, int type) {
		int spriteIdx = this.freeSprite;

		if(spriteIdx >= 0) {
			this.freeSprite = this.nextFree[this.freeSprite];
			this.spriteNames[spriteIdx] = spriteName;
			this.spriteX[spriteIdx] = spriteX;
			this.spriteY[spriteIdx] = spriteY;
			this.spriteHittable[spriteIdx] = hittable;
			this.spriteType[spriteIdx] = type;
			this.spriteUpdate[spriteIdx] = false;
			// Clearing the queued flag lets insertSpriteSorted link the reused slot again.
			this.spriteQueued[spriteIdx] = false;

			insertSpriteSorted(spriteIdx);
		}
		else{
			if(this.debugMode) logMessage("Unable to create SPRITE : " + spriteName);
		}

		return(spriteIdx);
	}

	/*---------------------------------------------------
		If called, this method disables hit testing
	---------------------------------------------------*/
	public final void disableHitTest() { this.hitTestingEnabled = false; }

	/*---------------------------------------------------
		This method attempts to locate the specified
		sprite and return a valid id to it
	---------------------------------------------------*/
	public final int findSprite(String spriteName) {
		// Sprites can share a name; the lowest index wins.
		for(int idx = 0; idx < this.spriteCount; idx++) {
			if(this.spriteNames[idx] != null && this.spriteNames[idx].equals(spriteName)) return(idx);
		}

		return(-1);
	}

	/*---------------------------------------------------
		This method moves a sprite to a new set of xy
	---------------------------------------------------*/
	public final void setSpritePosition(int spriteIdx, int newX, int newY) {
		if(spriteIdx >= 0 && spriteIdx < this.spriteCount) {
			this.spriteX[spriteIdx] = newX;
			this.spriteY[spriteIdx] = newY;
		}
	}

	/*---------------------------------------------------
		This method moves a sprite to a new set of xy
	---------------------------------------------------*/
	public final void setSpritePositionByName(String spriteName, int newX, int newY) { setSpritePosition(findSprite(spriteName), newX, newY); }

	/*---------------------------------------------------
		This method updates all the sprites with update
		set to TRUE
	---------------------------------------------------*/
	private final void updateSpriteFrames() {
		// Walks the draw list from head to tail. Removing a sprite during the walk leaves its
		// drawPrev link intact, so the walk goes on to the next sprite.
		int idx = this.drawHead;

		while(idx != -1) {
			if(this.spriteUpdate[idx]) {
				float frame = this.spriteFrame[idx];
				int num = (int)Math.floor(frame);

				// spriteHasPositions is copied from sequence.hasPositions; when it is set, each frame
				// also moves the sprite to that frame's stored x and y.
				if(this.spriteHasPositions[idx]) {
					if(this.frameSequences[idx] != null) {
						this.spriteImage[idx] = this.frameSequences[idx].glyphIndices[num];
						this.spriteX[idx] = this.frameSequences[idx].xPositions[num];
						this.spriteY[idx] = this.frameSequences[idx].yPositions[num];
					}
					else {
						// Nine digits per frame hold image, x and y, three digits each. For
						// example, "012100050" shows image 12 at (100, 50).
						int ofs = num * 3 * 3;
	
						this.spriteImage[idx] = Integer.parseInt(this.spriteFrameCodes[idx].substring(ofs, ofs+3));
						this.spriteX[idx] = Integer.parseInt(this.spriteFrameCodes[idx].substring(ofs+3, ofs+6));
						this.spriteY[idx] = Integer.parseInt(this.spriteFrameCodes[idx].substring(ofs+6, ofs+9));
					}
				}
				else {
					if(this.frameSequences[idx] != null) {
						this.spriteImage[idx] = this.frameSequences[idx].glyphIndices[num];
					}
					else this.spriteImage[idx] = Integer.parseInt(this.spriteFrameCodes[idx].substring(num * 3, (num + 1) * 3));
				}

				frame += this.spriteSpeed[idx];

				// frame is fractional and the image shown is floor(frame), so a speed of 0.5 holds
				// each image for two updates. On reaching spriteFrameCount the sprite is removed,
				// wrapped when spriteWraps is set, or else held on its last frame. For example,
				// with 4 frames, frame 3.5 and speed 1, frame becomes 4.5; wrapping gives 0.5,
				// otherwise 3. spriteFinished is set in all three cases and never cleared here.
				if(frame >= this.spriteFrameCount[idx]) {
					if(this.spriteRemoveOnEnd[idx]) removeSpriteRange(idx, idx);
					else{
						if(this.spriteWraps[idx]) { while(frame >= this.spriteFrameCount[idx]) frame -= this.spriteFrameCount[idx]; }
						else frame = this.spriteFrameCount[idx] - 1;
					}
					this.spriteFinished[idx] = true;
				}

				this.spriteFrame[idx] = frame;
			}

			idx = this.drawPrev[idx];
		}
	}

	/*---------------------------------------------------
		This method removes a sprite from the linked
		queue structure
	---------------------------------------------------*/
	private final void unlinkSprite(int idx) {
		// A sprite that isn't queued is left alone, so unlinking twice does nothing.
		if(idx < 0 || idx >= this.spriteCount) return;

		if(this.spriteNames[idx] != null) {
			// drawPrev of -1 means the sprite is the tail and drawNext of -1 means it is the head;
			// each end case moves drawTail or drawHead.
			if(this.spriteQueued[idx]) {
				// Remove from DRAW_* queue
				if(this.drawPrev[idx] == -1) {
					// Removing the last sprite empties the list: drawHead and drawTail are both -1.
					if(this.drawNext[idx] == -1) this.drawHead = this.drawTail = -1;
					else{
						this.drawPrev[this.drawNext[idx]] = -1;
						this.drawTail = this.drawNext[idx];
					}
				}
				else{
					if(this.drawNext[idx] == -1) {
						this.drawHead = this.drawPrev[idx];
						this.drawNext[this.drawHead] = -1;
					}
					else{
						this.drawNext[this.drawPrev[idx]] = this.drawNext[idx];
						this.drawPrev[this.drawNext[idx]] = this.drawPrev[idx];
					}
				}

				this.spriteQueued[idx] = false;
			}
		}
	}

	/*---------------------------------------------------
		Sets the frame of the sprite to the specified
		index
	---------------------------------------------------*/
	public final void setSpriteFrameIndex(int idx, TextSprite sequence, int frameIdx) {
		// The frame must lie within the sprite's frame count, and the image comes from the
		// sprite's current sequence.
		if(idx >= 0 && idx < this.spriteCount && frameIdx >= 0 && frameIdx < this.spriteFrameCount[idx]) this.spriteImage[idx] = this.frameSequences[idx].glyphIndices[frameIdx];
	}

	/*---------------------------------------------------
		Sets the frame of the sprite to the specified
		index
	---------------------------------------------------*/
	public final void setSpriteFrameIndexByName(String idxName, TextSprite sequence, int frameIdx) { setSpriteFrameIndex(findSprite(idxName), sequence, frameIdx); }

	/*---------------------------------------------------
		This method sets the speed for the given sprite
	---------------------------------------------------*/
	public final void setSpriteSpeed(int idx, float newSpeed) {
		// The speed is kept between 0 and the frame count, so one update can't skip more than the
		// whole sequence.
		if(idx >= 0 && idx < this.spriteCount) this.spriteSpeed[idx] = MathUtil.clampFloat(newSpeed, 0.0f, this.spriteFrameCount[idx]);
	}

	/*---------------------------------------------------
		This method sets the speed for the given sprite
	---------------------------------------------------*/
	public final void setSpriteSpeedByName(String idxName, float newSpeed) { setSpriteSpeed(findSprite(idxName), newSpeed); }

	/*---------------------------------------------------
		This method changes a sprites sequence and
		starts it from its beginning.
	---------------------------------------------------*/
	public final void setSpriteSequence(int idx, TextSprite sequence, boolean wrap) {
		if(idx >= 0 && idx < this.spriteCount) {
			// Setting the same sequence again keeps the animation where it is instead of
			// restarting it.
			if(sequence == this.frameSequences[idx]) return;

			this.frameSequences[idx] = sequence;
			this.spriteWraps[idx] = wrap;
			this.spriteUpdate[idx] = true;
			this.spriteFrame[idx] = 0.0f;
			this.spriteSpeed[idx] = 1.0f;
			this.spriteFrameCount[idx] = sequence.charCount;
			this.spriteHasPositions[idx] = sequence.hasPositions;
			this.spriteFinished[idx] = false;
			this.spriteRemoveOnEnd[idx] = false;
			this.spriteImage[idx] = sequence.glyphIndices[0];
		}
	}

	/*---------------------------------------------------
		This method sets the sequence of the sprite
		specified without starting a frame update
	---------------------------------------------------*/
	public final void setSpriteSequenceByName(String idxName, TextSprite sequence) {
		int idx = findSprite(idxName);
		if(idx >= 0 && idx < this.spriteCount) {
			// The early return inside setSpriteSequence for the same sequence still leaves the
			// update flag cleared here, which stops that animation.
			setSpriteSequence(idx, sequence, false);
			this.spriteUpdate[idx] = false;
		}
	}

	/*---------------------------------------------------
		This method changes the depth of a queued sprite
		and moves it to its new place in the draw queue
	---------------------------------------------------*/
	public final void setSpriteDepth(int spriteIdx, int rawDepth) {
		int spriteDepth = 0;

		if(spriteIdx < 0 || spriteIdx >= this.spriteCount) return;

		// Queued ok ?
		if(this.spriteQueued[spriteIdx]) {
			spriteDepth = MathUtil.clampInt(rawDepth, 0, 100000);

			// Same depth as current ?
			if(spriteDepth == this.spriteDepth[spriteIdx]) return;
			else{
				this.spriteDepth[spriteIdx] = spriteDepth;

				// Only sprite in the list ?
				if(this.drawHead == spriteIdx && this.drawTail == spriteIdx) return;
				else{
					int current = spriteIdx;
					int next = this.drawNext[spriteIdx];
					int past = this.drawPrev[spriteIdx];

					// Search for new position
					while(next != -1) {
						if(this.spriteDepth[next] > spriteDepth) {
							current = next;
							next = this.drawNext[current];
						}
						else break;
					}

					// Move towards the head
					if(current != spriteIdx) {
						unlinkSprite(spriteIdx);

						// Insert at head ?
						if(this.drawHead == current) {
							this.drawPrev[spriteIdx] = this.drawHead;
							this.drawNext[spriteIdx] = -1;
							this.drawNext[this.drawHead] = spriteIdx;
							this.drawHead = spriteIdx;
						}
						else{
							this.drawPrev[spriteIdx] = current;
							this.drawNext[spriteIdx] = this.drawNext[current];
							this.drawPrev[this.drawNext[current]] = spriteIdx;
							this.drawNext[current] = spriteIdx;
						}

						this.spriteQueued[spriteIdx] = true;
						return;
					}

					current = spriteIdx;

					// Search in the other direction
					while(past != -1) {
						if(this.spriteDepth[past] < spriteDepth) {
							current = past;
							past = this.drawPrev[current];
						}
						else break;
					}

					// Move towards the tail
					if(current != spriteIdx) {
						unlinkSprite(spriteIdx);
						// Insert at tail ?
						if(this.drawTail == current) {
							this.drawPrev[spriteIdx] = -1;
							this.drawNext[spriteIdx] = this.drawTail;
							this.drawPrev[this.drawTail] = spriteIdx;
							this.drawTail = spriteIdx;
						}
						else{
							this.drawPrev[spriteIdx] = this.drawPrev[current];
							this.drawNext[spriteIdx] = current;
							this.drawNext[this.drawPrev[current]] = spriteIdx;
							this.drawPrev[current] = spriteIdx;
						}

						this.spriteQueued[spriteIdx] = true;
					}
				}
			}
		}
	}

	/*---------------------------------------------------
		Enable sprite updating by index for a sprite
	---------------------------------------------------*/
	public final void enableSpriteUpdate(int spriteIdx) {
		if(spriteIdx >= 0 && spriteIdx < this.spriteCount) this.spriteUpdate[spriteIdx] = true;
	}

	/*---------------------------------------------------
		Enable sprite updating by name for a sprite
	---------------------------------------------------*/
	public final void enableSpriteUpdateByName(String spriteName) { enableSpriteUpdate(findSprite(spriteName)); }

	/*---------------------------------------------------
		Disable sprite updating by index for a sprite
	---------------------------------------------------*/
	public final void disableSpriteUpdate(int spriteIdx) {
		if(spriteIdx >= 0 && spriteIdx < this.spriteCount) this.spriteUpdate[spriteIdx] = false;
	}

	/*---------------------------------------------------
		Disable sprite updating by name for a sprite
	---------------------------------------------------*/
	public final void disableSpriteUpdateByName(String name) { disableSpriteUpdate(findSprite(name)); }

	/*---------------------------------------------------
		Releases the sprite arrays
	---------------------------------------------------*/
	private final void releaseSpriteArrays() {
		this.spriteNames = null;
		this.spriteTexts = null;
		this.spriteX = null;
		this.spriteY = null;
		this.spriteType = null;
		this.spriteImage = null;
		this.spriteAngle = null;
		this.spriteHittable = null;
		this.spriteFrameCodes = null;
		this.spriteWraps = null;
		this.spriteFrame = null;
		this.spriteSpeed = null;
		this.spriteUpdate = null;
		this.spriteFrameCount = null;
		this.spriteFinished = null;
		this.spriteHasPositions = null;
		this.spriteRemoveOnEnd = null;
		this.drawPrev = null;
		this.drawNext = null;
		this.polyPoints = null;
		this.lineBuffer = null;
		this.polyIndices = null;
		this.polyLengths = null;
		this.polyStart = null;
		this.spriteColors = null;
		this.spriteScale = null;
		this.spriteDepth = null;
		this.spriteQueued = null;
		this.spriteFlip = null;
		this.nextFree = null;
		this.frameSequences = null;
		this.spriteBounds = null;
		this.imageSprites = null;
	}

	/*---------------------------------------------------
		Initialises the sprite arrays
	---------------------------------------------------*/
	private final void initSpriteArrays() {
		this.spriteNames = new String[this.spriteCount];
		this.spriteTexts = new String[this.spriteCount];
		this.spriteX = new int[this.spriteCount];
		this.spriteY = new int[this.spriteCount];
		this.spriteType = new int[this.spriteCount];
		this.spriteImage = new int[this.spriteCount];
		this.spriteAngle = new float[this.spriteCount];
		this.spriteHittable = new boolean[this.spriteCount];
		this.spriteFrameCodes = new String[this.spriteCount];
		this.spriteWraps = new boolean[this.spriteCount];
		this.spriteFrame = new float[this.spriteCount];
		this.spriteSpeed = new float[this.spriteCount];
		this.spriteUpdate = new boolean[this.spriteCount];
		this.spriteFrameCount = new int[this.spriteCount];
		this.spriteFinished = new boolean[this.spriteCount];
		this.spriteHasPositions = new boolean[this.spriteCount];
		this.spriteRemoveOnEnd = new boolean[this.spriteCount];
		this.spriteDepth = new int[this.spriteCount];
		this.spriteQueued = new boolean[this.spriteCount];
		this.hitSprite = -1;
		this.pickedSprite = -1;
		this.drawHead = -1;
		this.drawTail = -1;
		this.drawPrev = new int[this.spriteCount];
		this.drawNext = new int[this.spriteCount];
		// Vector sprites share these fixed stores: 256 ints hold 128 points and 128 ints hold 64
		// lines.
		this.polyPoints = new int[256];
		this.lineBuffer = new int[256];
		this.polyIndices = new int[128];
		this.lineCursor = 0;
		this.indexCursor = 0;
		this.polyLengths = new int[this.spriteCount];
		this.polyStart = new int[this.spriteCount];
		this.spriteColors = new Color[this.spriteCount];
		this.spriteScale = new float[this.spriteCount];
		this.spriteFlip = new int[this.spriteCount];
		this.freeSprite = 0;
		this.nextFree = new int[this.spriteCount];
		this.frameSequences = new TextSprite[this.spriteCount];
		this.spriteBounds = new Rectangle[this.spriteCount];
		this.imageSprites = new PixelBuffer[this.spriteCount];

		for(int idx = 0; idx < this.spriteCount; idx++) {
			this.spriteNames[idx] = null;
			this.spriteTexts[idx] = null;
			this.frameSequences[idx] = null;
			this.spriteBounds[idx] = null;
			this.spriteQueued[idx] = false;
			// The free list starts as 0, 1, 2, ... with -1 after the last slot.
			this.nextFree[idx] = idx + 1;
		}

		if(this.spriteCount>0) this.nextFree[this.spriteCount - 1] = -1;
	}

	/*---------------------------------------------------
		This method turns the passed str back into
		plain text, replacing c0000 codes with their
		characters
	---------------------------------------------------*/
	public final String decodeText(String str) {
		String newStr = "";

		if(isEmpty(str) == false) {
			int len = str.length();
			char next;

			for(int idx = 0; idx < len; idx++) {
				next = str.charAt(idx);
				if(next=='c') {
					newStr += (char)Integer.parseInt(str.substring(idx + 1, idx + 5));
					idx += 4;
				}
				else newStr += next;
			}
		}

		return(newStr);
	}
	public final boolean isEmpty(String str) {
		if(str == null) return(true);
		if(str.equals("")) return(true);
		return(false);
	}

	/*---------------------------------------------------
		This method turns the passed str into a
		new string, replacing not letter chars with
		c0000 etc
	---------------------------------------------------*/
	public final String encodeText(String str) {
		String newStr = "";

		if(isEmpty(str) == false) {
			int len = str.length();
			char next;

			for(int idx = 0; idx < len; idx++) {
				next = str.charAt(idx);
				// A 'c' and any character that isn't a letter or digit become 'c' plus its
				// four-digit decimal code; for example, a space becomes "c0032".
				if( (next == 'c') || !Character.isLetterOrDigit(next) ) { newStr += "c" + padLeft(next, 4,"0"); }
				else newStr += next;
			}
		}

		return(newStr);
	}

	/*---------------------------------------------------
		This method just returns a string made up of
		a repeatedly stated value.
	---------------------------------------------------*/
	public final String repeatString(int count, String value) {
		// Builds the string in one buffer sized for the result.
		if(count == 0) return("");

		int idx = 0;
		StringBuffer str = new StringBuffer(count * value.length());

		while(idx < count) {
			str.append(value);
			idx++;
		}

		return(str.toString());
	}

	/*---------------------------------------------------
		Pads the left side of the number to the given
		number of characters
	---------------------------------------------------*/
	public final String padLeft(long number, int numbers, String padChar) {
		// The padding is put in front of the number and the rightmost digits are kept, so
		// padLeft(32, 4, "0") gives "0032" and padLeft(12345, 4, "0") gives "2345".
		String baseString = repeatString(numbers, padChar);
		baseString += number;
		return(baseString.substring(baseString.length()-numbers));
	}

	/*---------------------------------------------------
		This method destroys all of the user created
		elements and generally causes a clear up of
		all memory.
	---------------------------------------------------*/
	public final void destroy() {
		// The ticker is stopped first so no other thread draws while the parts are released.
		stopTicker();
		releaseImageSprites();
		releaseOverlays();
		releaseFrameSequences();
		releaseSounds();
		releaseImages();
		releaseSpriteArrays();
		releaseUiFont();
		releaseKeyStates();
		releaseLogFont();
		
		System.gc();
	}
}
