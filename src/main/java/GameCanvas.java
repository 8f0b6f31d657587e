/*
 * Runs the whole game on one full-screen canvas: run() repaints roughly every 80 ms, and each
 * paint() updates the key masks, then switches on gameState to draw and advance the splash,
 * loading, menus, scenes, dialogue, scripted camera paths and gameplay. setState records the
 * previous state, zeroes stateTick and runs the setup the new state needs, while stepBuild and
 * stepLoad spread resource and level loading over successive frames keyed by stateTick. Packed
 * resources are decompressed by an LZMA range decoder into lzOut, and while fromMemory is set the
 * read helpers take bytes from there instead of from a stream. Gameplay keeps a 32-entry Sprite
 * pool mapped to level records through objectSlots, a three-layer tile map drawn into a wrapping
 * back buffer, and a camera that follows focusObject; all of this is static state shared with
 * Sprite and other classes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extends the full-screen canvas from the platform UI library, which reports the soft keys as key
 * codes, and implements Runnable so a thread can drive run().
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Back and front tile kit images for the current level group; drawTiles paints layer 0 from
     * entry 0 and layer 1 from entry 1 onto the same tile.
     */
    static Image[] tileImages;
    /**
     * Tiles per row in each tileImages entry, used to turn a tile frame number into a source
     * position.
     */
    static byte[] tileCols = new byte[2];
    /**
     * Working copy of the level's three layers, each mapWidth*mapHeight bytes in row order; layers
     * 0 and 1 are drawn, and layer 2 holds the per-tile values read by mapValue and columnTypes
     * and written by markTiles.
     */
    public static byte[][] tileMap;
    /**
     * Map width and height in 18-pixel tiles, taken from the first layer of the current level.
     */
    static int mapWidth;
    static int mapHeight;
    public static int levelIndex;
    /**
     * Editable copy of the current level's object records; addObject reads sprite states from it
     * and removeObject writes them back, so changes last until the next load copies stageData
     * again.
     */
    static byte[] levelData;
    /**
     * Extra copy of levelData made only when level 7 loads.
     */
    static byte[] levelCopy;
    /**
     * Start offset of each object record inside levelData, filled by buildLevelOffsets.
     */
    static int[] levelOffsets;
    /**
     * Set by setState so the hero selection screen repaints its full background once, then cleared
     * there.
     */
    static boolean needsRedraw = true;
    static boolean soundOn;
    /**
     * Current row of whichever menu is active; menuNav keeps it within 0 and count-1.
     */
    static int menuSel;
    /**
     * Main-menu row remembered each frame so that re-entering state 5 restores the cursor.
     */
    static int lastMenuSel;
    /**
     * Shared counter whose meaning depends on the state: loading percent, fade-bar steps, page
     * ticks in state 6, banner wobble, or the portrait frame in dialogue.
     */
    public static int progress;
    /**
     * Highest level index unlocked; it bounds the level-select list and is stored in the record
     * store.
     */
    public static int bestLevel;
    /**
     * Index into keyMasks of the next key expected on the main menu; any other key resets it to 0.
     */
    public static int cheatStep;
    // Key sequence on the main menu that unlocks every level
    public static final int[] keyMasks = {32, 8192, 2048, 128};
    /**
     * 198 by 198 image holding the tiles around the view; drawTiles writes it with wrap-around and
     * drawMap copies the visible 176 by 176 part to the screen.
     */
    public static Image backBuffer;
    public static int bufferW;
    public static int bufferH;
    public static Graphics backGraphics;
    static Sprite cursorSprite;
    static Sprite bonusSprite;
    static Sprite fxSprite;
    /**
     * How many of the three falling figures in state 16 have already landed.
     */
    static int spawnCount;
    /**
     * Pool indices sorted by depth before each draw pass.
     */
    static byte[] drawOrder;
    /**
     * Current state; paint switches on it and setState changes it.
     */
    static int gameState;
    static int prevState;
    /**
     * Frames spent in the current state; paint adds one at the end of a frame only when the state
     * did not change during it.
     */
    static int stateTick;
    /**
     * stateTick saved by hideNotify for resuming after an interruption.
     */
    static int savedTick;
    public static Graphics screen;
    public static DirectGraphics directScreen;
    /**
     * Graphics for the 18 by 18 scratch image that each tile is copied through so that it can be
     * mirrored.
     */
    private static DirectGraphics directTmp;
    private static Graphics tmpGraphics;
    private static Image tmpImage;
    /**
     * True while a path script is being fast-forwarded; drawTextLine draws nothing and stepPath
     * skips the map while it is set.
     */
    public static boolean busy;
    /**
     * Hero chosen on the selection screen, restored into Sprite.heroIndex when the level loads and
     * used to pick dialogue portraits.
     */
    static byte savedSel;
    /**
     * Text index shown by the confirmation screen (state 29); its value also decides what an
     * accepted answer does.
     */
    static int pendingMsg;
    /**
     * Requests a full redraw of the list menus; drawStatus clears it after redrawing.
     */
    private static boolean redrawMenu;
    /**
     * While set, gameplay draws the closing black bars and holds the player before respawn.
     */
    static boolean fadingIn;
    public static Image logoImage;
    static TextMenu textMenu = null;
    /**
     * Resource names of the frame sequences, in the same order as frameSequences; entries 7 and 8
     * are the small and big fonts used by drawTextLine.
     */
    static final String[] resourceNames = {"/spy.lz", "/hair.lz", "/combo.lz", "/weapon.lz", "/mummy.lz", "/ninja.lz",
            "/spider.lz", "/font_s.lz", "/font_b.lz"};
    static FrameSequence[] frameSequences = new FrameSequence[9];
    /**
     * Animation records loaded from /a.lz; drawTextLine reads glyph widths from entries 7 and 8.
     */
    static SpriteData[] animations;
    /**
     * End offset of each string in textData: string i spans textOffsets[i-1] up to textOffsets[i],
     * and string 0 starts at 0.
     */
    public static short[] textOffsets;
    public static byte[] textData;
    /**
     * Strings with an index below this value use the small font 7, the rest the big font 8.
     */
    public static int smallTextCount;
    public static Image miscImage;
    public static Image itemImage;
    public static Image interfaceImage;
    public static Image shadowImage;
    public static Image treeImage;
    public static Image coverImage;
    public static Image sandImage;
    public static Image snowImage;
    public static Image ringImage;
    public static Image helpImage;
    public static Image backactorImage;
    public static Image spaceImage;
    public static Image doorImage;
    public static Image shelfImage;
    /**
     * Per-level layer tables indexed [level][layer] for eight levels, filled by loadTileLayers.
     */
    public static int[] layerCounts;
    public static int[][] layerIds;
    public static int[][] layerW;
    public static int[][] layerH;
    public static byte[][] layerFlagA;
    public static byte[][] layerFlagB;
    public static byte[][][] layerData;
    /**
     * Tile kit images per group of three levels, [group][0 back, 1 front], with tileKitSizes
     * holding the tiles per row of each.
     */
    static Image[][] tileKits;
    static byte[][] tileKitSizes;
    /**
     * Unchanged level records per level; stepLoad copies one into levelData at each load.
     */
    static byte[][] stageData;
    static short scriptCount;
    /**
     * Unchanged path scripts; stepLoad copies them into pathData because running a script rewrites
     * its bytes.
     */
    static byte[][] scriptData;
    /**
     * Range decoder state: compressed input, its size and read position, the 32-bit range and code
     * held in longs so they stay unsigned, the output buffer, and the adaptive probabilities.
     */
    static byte[] lzInput;
    static int lzSize;
    static long rcRange;
    static long rcCode;
    static byte[] lzOut;
    static int lzPos;
    private static short[] probs;
    /**
     * Cleared to end run(), which then destroys the MIDlet.
     */
    static boolean running = true;
    /**
     * Start time of the current frame, used by run() to hold each frame to at least 80 ms.
     */
    public static long frameStart = 0L;
    public static long lastFrameTime = 0L;
    /**
     * Landing x positions in pixels of the three falling figures in drawIntroAlt.
     */
    static final int[] spawnX = {38, 88, 138};
    /**
     * Key bitmasks built from keyToMask values: keysDown follows the key events, keysHeld is last
     * frame's keysDown, keysPressed holds keys that went down since last frame, and keysDouble
     * holds a mask pressed twice in quick succession.
     */
    public static int keysDown;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysQueued;
    public static int keysDouble;
    /**
     * Last pressed mask and the frames since it, for double-press detection in updateKeys.
     */
    private static int lastPressed;
    private static int pressTimer;
    static int lastKey;
    /**
     * Index table of the open archive: one 4-byte big-endian end offset per entry.
     */
    static byte[] indexTable;
    static int entryCount;
    /**
     * Archive stream currently open for sequential entry reads; null means the next openEntry
     * reopens the file.
     */
    static DataInputStream curStream;
    /**
     * Set when the last entry of the open archive has been requested, so closeIfDone releases it.
     */
    static boolean streamDone;
    static byte[] fileBytes;
    static DataInputStream fileStream;
    static int lzReadPos;
    /**
     * True while the read helpers take bytes from lzOut at lzReadPos instead of from a stream.
     */
    static boolean fromMemory;
    static String menuText = null;
    static int menuTextLen = -1;
    static String menuTitle = null;
    static String menuSubtitle = null;
    static String[] menuItems = null;
    static final String[] menuCodes = {"NYN", "BBRK", "MNBO"};
    static Image splash;
    static Sprite menuSprite;
    static Sprite hintSprite;
    /**
     * Requests a full HUD repaint on the next drawHud call.
     */
    static boolean needRepaint;
    /**
     * Makes drawHud start the hero-specific menuSprite animation instead of the mode-based one.
     */
    public static boolean pendingMenu;
    /**
     * Frame counter drawDialogue uses to delay enabling key presses and the speaker's release.
     */
    public static int counter;
    /**
     * Text paging state: textStart is the byte position where the current page begins, textResume
     * is where the next page begins or -1 when the text ended, and textFlags chooses the paging
     * mode of drawTextLine.
     */
    public static int textStart;
    public static int textResume;
    static int textFlags;
    /**
     * Set when the dialogue box must be redrawn, by a state change or a new page.
     */
    static boolean stateChanged;
    public static Image loadingA;
    public static Image loadingB;
    // Two-byte escape that marks a special character in the text table
    public static final int[] textMarker;
    public static final int markerLen;
    /**
     * Camera top-left in map pixels; -1 until resetCamera runs at level load.
     */
    public static int camX;
    public static int camY;
    public static int auxX;
    public static int auxY;
    /**
     * Object the camera follows; null aims it at the map origin.
     */
    static Sprite focusObject;
    /**
     * Largest camera x and y for which the 176-pixel view stays on the map.
     */
    static int maxCamX;
    static int maxCamY;
    /**
     * followCam auto-scrolls x by scrollSpeed, freezeCam stops the camera, and centerCam centres
     * the focus horizontally.
     */
    static boolean followCam;
    static boolean freezeCam;
    static boolean centerCam;
    public static int scrollSpeed;
    public static int defaultScrollSpeed;
    /**
     * Largest distance the camera moves per frame on each axis.
     */
    static int camMargin;
    /**
     * Activation rectangle per object record, four shorts x1, y1, x2, y2 at index slot*4, read
     * from record bytes 10 to 17.
     */
    static short[] colliders;
    /**
     * Pool of 32 sprites; the first objectsAlive entries are live and each knows its own pool
     * index.
     */
    static Sprite[] objects;
    /**
     * Number of object records in levelData.
     */
    static int shapeCount;
    /**
     * Maps a slot to the pool index of its live sprite or -1; slots below 250 are level records,
     * 250 to 279 are sprites spawned at run time.
     */
    static short[] objectSlots;
    /**
     * Live sprites in the pool, and a flag removeObject sets so the update loop revisits the index
     * it just moved a sprite into.
     */
    public static short objectsAlive;
    public static boolean objectsRemoved;
    /**
     * Reused result of columnTypes; its 10 entries allow a count of up to 9.
     */
    public static byte[] columnBuf;
    /**
     * One-byte buffer for the saved bestLevel record.
     */
    public static byte[] saveBuf;
    /**
     * Current music player, the sound entries kept in memory, and the id now playing.
     */
    static Player music;
    static ByteArrayInputStream[] sounds;
    static int soundIndex;
    static int musicId;
    /**
     * State and previous state saved by hideNotify so the pause menu can resume them.
     */
    static int savedState;
    static int savedPrevState;
    /**
     * Sprite whose alertLevel selects the running path script; removeObject follows it when it
     * moves inside the pool.
     */
    public static Sprite scriptObject;
    /**
     * Editable copies of the path scripts, the script being run, and the index of its first
     * pending step.
     */
    private static byte[][] pathData;
    private static byte[] pathSteps;
    private static int pathIdx;
    /**
     * Current camera pan of a path script: target, per-frame step and frames left.
     */
    static int targetX;
    static int targetY;
    static int stepX;
    static int stepY;
    static int stepLeft;
    /**
     * Tile range already drawn into the back buffer, compared with the new view by drawMap.
     */
    private static int drawMinX;
    private static int drawMinY;
    private static int drawMaxX;
    private static int drawMaxY;
    /**
     * Forces drawMap to redraw every visible tile into the back buffer on its next call.
     */
    static boolean mapDirty;

    static {
        needRepaint = false;
        pendingMenu = false;
        textMarker = new int[]{58, 58};
        markerLen = textMarker.length;
        camX = -1;
        camY = -1;
        columnBuf = new byte[10];
        saveBuf = new byte[1];
        music = null;
        sounds = null;
        soundIndex = -1;
        musicId = -1;
        mapDirty = true;
    }

    /**
     * Allocates the sprite pool and helper sprites once. The back buffer is 198 pixels square
     * because a 176-pixel view can touch 11 tile columns or rows, for example x = 10 spans tiles 0
     * to 10, and 11 * 18 = 198, so drawTiles does not overwrite tiles still on screen.
     */
    public GameCanvas() {
        objectSlots = new short[280];
        objects = new Sprite[32];
        drawOrder = new byte[32];
        for (int index = 0; index < 32; index++) {
            objects[index] = new Sprite();
        }
        menuSprite = new Sprite();
        hintSprite = new Sprite();
        cursorSprite = new Sprite();
        bonusSprite = new Sprite();
        fxSprite = new Sprite();
        bufferW = 198;
        bufferH = 198;
        backBuffer = Image.createImage(bufferW, bufferH);
        backGraphics = backBuffer.getGraphics();
        tmpImage = Image.createImage(18, 18);
        tmpGraphics = tmpImage.getGraphics();
        directTmp = DirectUtils.getDirectGraphics(tmpGraphics);
    }

    /**
     * Shows the yes/no screen (state 29) for text msg; its handler in paint acts on msg.
     */
    private static void setPendingMsg(int msg) {
        pendingMsg = msg;
        setState(29);
    }

    /**
     * Drops per-level references so the next load rebuilds the map copy, offsets and colliders;
     * prepareStage copies layers only while tileMap is null.
     */
    private static void clearLevel() {
        colliders = null;
        levelOffsets = null;
        focusObject = null;
        busy = false;
        Sprite.hintKind = 0;
        Sprite.player = null;
        scriptObject = null;
        pathSteps = null;
        tileMap = null;
    }

    /**
     * Runs one stage of stepLoad per frame in state 10 and draws the bar. At 100 percent it picks
     * music by level group, 8 for levels 0 to 2, 9 for 3 to 5 and 10 for 6 and 7, and enters
     * gameplay. The level name drawn is text 83 plus levelIndex.
     */
    private static void runLoadingStep() {
        progress = stepLoad();
        if (progress == 100) {
            playMusic(levelIndex < 3 ? 8 : levelIndex < 6 ? 9 : 10);
            setState(11);
        }
        fillSky();
        drawLoadingBar();
        drawTextLine(83 + levelIndex, 0, 50, 176, 2);
    }

    /**
     * Creates and loads a frame sequence only on first use; later calls keep the loaded one.
     */
    private static void loadFrameSequence(byte index) {
        if (frameSequences[index] == null) {
            frameSequences[index] = new FrameSequence();
            frameSequences[index].load(resourceNames[index]);
        }
    }

    /**
     * Sets the map size from the level's first layer and copies three layers into tileMap, so play
     * can change tiles without touching layerData. Each level needs at least three layers at least
     * as large as layer 0, since all three are copied with layer 0's size.
     */
    private static void prepareStage() {
        mapWidth = layerW[levelIndex][0];
        mapHeight = layerH[levelIndex][0];
        if (tileMap == null) {
            tileMap = new byte[3][];
            for (int layer = 0; layer < 3; layer++) {
                tileMap[layer] = new byte[mapWidth * mapHeight];
                System.arraycopy(layerData[levelIndex][layer], 0, tileMap[layer], 0, mapWidth * mapHeight);
            }
        }
    }

    /**
     * Reads /a.lz: a u16 record count, then per record a u16 that is skipped and the SpriteData
     * body. closeLzStream then frees the decoded buffer; an error leaves animations partly filled.
     */
    private static void loadAnimations() {
        try {
            DataInputStream stream;
            int animCount;
            animations = new SpriteData[animCount = readU16(stream = openLzFile("/a.lz"))];
            for (int index = 0; index < animCount; index++) {
                readU16(stream);
                SpriteData data = new SpriteData();
                animations[index] = data;
                data.read(stream);
            }
            if (!fromMemory) {
                stream.close();
            }
            closeLzStream();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the uncompressed /s text table: after 2 skipped bytes come the small-text count, the
     * string count as an unsigned byte, one 16-bit end offset per string, and the text bytes,
     * whose total length is the last offset. It then writes the MIDlet-Version property into
     * string 0, just before its -3 byte, from the last character backwards.
     */
    private static void loadStageTable() {
        try {
            DataInputStream stream;
            (stream = new DataInputStream("/s".getClass().getResourceAsStream("/s"))).skip(2L);
            smallTextCount = stream.readByte();
            int count;
            textOffsets = new short[count = stream.readByte() & 0xff];
            for (int index = 0; index < count; index++) {
                textOffsets[index] = readShort(stream);
            }
            textData = new byte[textOffsets[count - 1]];
            readBytes(stream, textData, 0, textData.length);
            stream.close();
            short limit = textOffsets[0];
            for (int index = 0; index < limit; index++) {
                // The MIDlet version is written into the text right before the -3 marker
                if (textData[index] == -3) {
                    // Each character lands at index minus its distance from the end: for version
                    // "1.2" the 2 goes to index-1 as value 2, the dot to index-2 as a fixed code,
                    // and the 1 to index-3. Only the first -3 is used.
                    String version;
                    for (int digit = (version = ((MIDlet) GloftTOSP.instance).getAppProperty("MIDlet-Version")).length() - 1; digit >= 0; digit--) {
                        byte[] target;
                        int pos;
                        byte value;
                        if (version.charAt(digit) == '.') {
                            target = textData;
                            pos = index - (version.length() - digit);
                            value = 49;
                        } else {
                            target = textData;
                            pos = index - (version.length() - digit);
                            value = (byte) (version.charAt(digit) - 48);
                        }
                        target[pos] = value;
                    }
                    return;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Walks the records in levelData: a u16 count, then records that each start with a u16 length
     * not counting itself. For example a record at offset 2 with length 30 is followed by one at
     * offset 34. Bytes 10 to 17 of each record, counted from its start, give its collider
     * rectangle.
     */
    private static void buildLevelOffsets() {
        shapeCount = readBigEndian(levelData, 0, 2);
        levelOffsets = new int[shapeCount];
        int pos = 2;
        colliders = new short[shapeCount * 4];
        for (int index = 0; index < shapeCount; index++) {
            levelOffsets[index] = pos;
            colliders[index * 4] = (short) readBigEndian(levelData, pos + 10, 2);
            colliders[index * 4 + 1] = (short) readBigEndian(levelData, pos + 12, 2);
            colliders[index * 4 + 2] = (short) readBigEndian(levelData, pos + 14, 2);
            colliders[index * 4 + 3] = (short) readBigEndian(levelData, pos + 16, 2);
            pos += 2 + readBigEndian(levelData, pos, 2);
        }
    }

    /**
     * Final load step: sets palettes, prepares animations, resets the camera and clears the camera
     * and bonus flags. Sequence 0 takes the hero's palette, the other loaded sequences palette 0,
     * and the fonts 7 and 8 are left as they are. scrollSpeed is set here only for levels 3 and 7,
     * and defaultScrollSpeed records the value in force at level start.
     */
    private static void finishLevel() {
        try {
            frameSequences[0].forcePalette(Sprite.heroIndex);
            for (int index = 1; index < 9; index++) {
                if (index != 7 && index != 8 && frameSequences[index] != null) {
                    if (levelIndex == 7 && index == 6) {
                    }
                    frameSequences[index].forcePalette(0);
                }
            }
            for (int index = 0; index < animations.length; index++) {
                if (animations[index] != null) {
                    animations[index].prepare();
                }
            }
            resetCamera();
            needRepaint = true;
            followCam = false;
            freezeCam = false;
            centerCam = false;
            if (levelIndex == 3) {
                scrollSpeed = 8;
            }
            if (levelIndex == 7) {
                scrollSpeed = 10;
            }
            defaultScrollSpeed = scrollSpeed;
            mapDirty = true;
            Sprite.bonusFlag = true;
            Sprite.chainPopupTicks = 0;
            fadingIn = false;
        } catch (Exception ex) {
        }
    }

    /**
     * Draws a w by h part of image at the destination, clipped so nothing reaches below y 176 into
     * the HUD strip. Transform bit 2 mirrors horizontally and bit 1 vertically through
     * DirectGraphics flip flags; when mirrored, the source offset is measured from the far edge,
     * so for a 90-pixel-wide image, srcX 18 and w 18, the image is drawn at dstX - 54.
     */
    static void drawTile(DirectGraphics dg, Image image, int srcX, int srcY, int w, int h, int dstX, int dstY, int transform) {
        Graphics target;
        int clipX;
        int clipY;
        int clipW;
        int clipH;
        if (dstY < 176 && dstY + h > 176) {
            screen.setClip(dstX, dstY, w, 176 - dstY);
            target = screen;
            clipX = dstX;
            clipY = dstY;
            clipW = w;
            clipH = 176 - dstY;
        } else {
            screen.setClip(dstX, dstY, w, h);
            target = screen;
            clipX = dstX;
            clipY = dstY;
            clipW = w;
            clipH = h;
        }
        target.clipRect(clipX, clipY, clipW, clipH);
        int flipH = (transform & 2) != 0 ? 1 : 0;
        int flipV = (transform & 1) != 0 ? 1 : 0;
        int mode;
        int rotate;
        int ox;
        int oy;
        if (((rotate = (mode = 0 | (flipH != 0 ? 8192 : 0)) | (flipV != 0 ? 16384 : 0)) & 0x2000) == 0 && rotate != 180) {
            ox = dstX;
            oy = srcX;
        } else {
            ox = dstX;
            oy = image.getWidth() - srcX - w;
        }
        int drawX = ox - oy;
        int ry;
        int rx;
        if ((rotate & 0x4000) == 0 && rotate != 180) {
            ry = dstY;
            rx = srcY;
        } else {
            ry = dstY;
            rx = image.getHeight() - srcY - h;
        }
        int drawY = ry - rx;
        if (rotate == 0) {
            screen.drawImage(image, drawX, drawY, 20);
            return;
        }
        dg.drawImage(image, drawX, drawY, 20, rotate);
    }

    /**
     * Loads a level over four frames keyed by stateTick and returns the percent done; tick 0
     * empties the pool and falls through to the 0 result. Tick 1 picks the tile kit by levelIndex
     * / 3, so level 4 uses group 1 and levels 6 and 7 group 2, and copies the level records. Tick
     * 2 copies the path scripts and tick 3 finishes the level. Working on copies keeps stageData
     * and scriptData unchanged, so a later load starts from the original bytes.
     */
    private static int stepLoad() {
        int result;
        switch (stateTick) {
            case 0:
                resetObjectPool();
                clearLevel();
            default:
                result = 0;
                break;
            case 1: {
                prepareStage();
                int half = levelIndex / 3;
                tileImages = tileKits[half];
                tileCols = tileKitSizes[half];
                int length = stageData[levelIndex].length;
                levelData = null;
                levelData = new byte[length];
                System.arraycopy(stageData[levelIndex], 0, levelData, 0, length);
                if (levelIndex == 7) {
                    levelCopy = null;
                    levelCopy = new byte[length];
                    System.arraycopy(levelData, 0, levelCopy, 0, length);
                }
                buildLevelOffsets();
                result = 50;
                break;
            }
            case 2: {
                int length = scriptData.length;
                pathData = null;
                pathData = new byte[length][];
                for (int index = 0; index < length; index++) {
                    int size = scriptData[index].length;
                    pathData[index] = new byte[size];
                    System.arraycopy(scriptData[index], 0, pathData[index], 0, size);
                }
                result = 99;
                break;
            }
            case 3:
                finishLevel();
                result = 100;
                break;
        }
        return result;
    }

    /**
     * Builds the shared resources over five frames keyed by stateTick, returning 0, 25, 50, 75 and
     * 100; tick 0 reads the save and falls through to the 0 result. Tick 3 reads /c.lz entries 0
     * to 7 before entry 8 because they come from one sequential stream. Tick 4 binds the helper
     * sprites to their animations.
     */
    private static int stepBuild() {
        int result;
        switch (stateTick) {
            case 0:
                loadSaveRecord();
            default:
                result = 0;
                break;
            case 1:
                loadImages(1);
                result = 25;
                break;
            case 2:
                loadImages(2);
                result = 50;
                break;
            case 3:
                loadTileLayers();
                loadTileKits();
                loadStageData();
                loadPathScripts();
                result = 75;
                break;
            case 4: {
                menuSprite.setAnimation(22);
                hintSprite.setAnimation(17);
                cursorSprite.setAnimation(3);
                bonusSprite.setAnimation(25);
                fxSprite.setAnimation(0);
                animations[22].prepare();
                animations[17].prepare();
                animations[3].prepare();
                result = 100;
                break;
            }
        }
        return result;
    }

    /**
     * Stage 1 loads the nine frame sequences, stage 2 the standalone images. One failing image
     * stops the rest of that stage, because a single catch surrounds all of them.
     */
    private static void loadImages(int stage) {
        try {
            if (stage == 1) {
                for (byte i = 0; i < 9; i++) {
                    loadFrameSequence(i);
                }
            }
            if (stage == 2) {
                interfaceImage = Image.createImage("/interface.png");
                backactorImage = Image.createImage("/backactor.png");
                shadowImage = Image.createImage("/shadow.png");
                miscImage = Image.createImage("/misc.png");
                spaceImage = Image.createImage("/space.png");
                itemImage = Image.createImage("/item.png");
                snowImage = Image.createImage("/snow.png");
                treeImage = Image.createImage("/tree.png");
                coverImage = Image.createImage("/cover.png");
                ringImage = Image.createImage("/ring.png");
                helpImage = Image.createImage("/help.png");
                sandImage = Image.createImage("/sand.png");
                shelfImage = Image.createImage("/shelf.png");
                doorImage = Image.createImage("/door.png");
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads one /p.lz entry per level, in order 0 to 7, from one decoded stream: a layer count
     * byte, then per layer a u16 width and height, two flag bytes and width*height tile bytes.
     * closeIfDone releases the stream after the last entry.
     */
    private static void loadTileLayers() {
        try {
            layerCounts = new int[8];
            layerIds = new int[8][];
            layerW = new int[8][];
            layerH = new int[8][];
            layerFlagA = new byte[8][];
            layerFlagB = new byte[8][];
            layerData = new byte[8][][];
            for (int index = 0; index < 8; index++) {
                DataInputStream stream;
                byte count = readByte(stream = openEntry("/p.lz", index));
                layerCounts[index] = count;
                layerIds[index] = new int[count];
                layerW[index] = new int[count];
                layerH[index] = new int[count];
                layerFlagA[index] = new byte[count];
                layerFlagB[index] = new byte[count];
                layerData[index] = new byte[count][];
                for (int inner = 0; inner < count; inner++) {
                    int w = readU16(stream);
                    layerW[index][inner] = w;
                    int h = readU16(stream);
                    layerH[index][inner] = h;
                    layerFlagA[index][inner] = readByte(stream);
                    layerFlagB[index][inner] = readByte(stream);
                    int size = w * h;
                    layerData[index][inner] = new byte[size];
                    readBytes(stream, layerData[index][inner], 0, size);
                }
                closeIfDone();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Loads the back (_b) and front (_f) kits for the three level groups; tiles per row is image
     * width / 18, so a 180-pixel-wide kit holds 10 per row.
     */
    private static void loadTileKits() {
        try {
            tileKits = new Image[3][];
            tileKitSizes = new byte[3][];
            for (int index = 0; index < 3; index++) {
                tileKits[index] = new Image[2];
                tileKitSizes[index] = new byte[2];
                tileKits[index][0] = Image.createImage(new StringBuffer().append("/tilekit").append(index + 1).append("_b.png").toString());
                tileKits[index][1] = Image.createImage(new StringBuffer().append("/tilekit").append(index + 1).append("_f.png").toString());
                tileKitSizes[index][0] = (byte) (tileKits[index][0].getWidth() / 18);
                tileKitSizes[index][1] = (byte) (tileKits[index][1].getWidth() / 18);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the eight level records from /c.lz; each length is the difference of two adjacent
     * index offsets.
     */
    private static void loadStageData() {
        try {
            stageData = new byte[8][];
            for (int index = 0; index < 8; index++) {
                DataInputStream stream = openEntry("/c.lz", index);
                int size = readEntryLen(index);
                stageData[index] = new byte[size];
                readBytes(stream, stageData[index], 0, size);
                closeIfDone();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the path scripts from /c.lz entry 8: a signed count, then each script as a signed
     * length and its bytes. openEntry reuses curStream while it is still open, so this read
     * continues where loadStageData stopped.
     */
    private static void loadPathScripts() {
        try {
            DataInputStream stream;
            short count;
            scriptCount = count = readShort(stream = openEntry("/c.lz", 8));
            scriptData = new byte[count][];
            for (int index = 0; index < count; index++) {
                short size = readShort(stream);
                scriptData[index] = new byte[size];
                readBytes(stream, scriptData[index], 0, size);
            }
            closeIfDone();
        } catch (Exception ex) {
        }
    }

    // Range decoder for the LZMA-packed resources
    private static int readLzByte() {
        // At the end of input the decoder is fed 255 instead of failing.
        if (lzPos == lzSize) {
            return 255;
        }
        return lzInput[lzPos++] & 0xff;
    }

    /**
     * Starts the range decoder: the range is the full 32-bit value and the code takes the first
     * five input bytes.
     */
    private static void lzInit(byte[] input, int size) {
        lzInput = input;
        lzSize = size;
        lzPos = 0;
        rcCode = 0L;
        rcRange = 4294967295L;
        for (int index = 0; index < 5; index++) {
            rcCode = rcCode << 8 | readLzByte();
        }
    }

    /**
     * Decodes one bit with an 11-bit probability, where 2048 means a certain zero. The bound
     * splits the range in proportion to probs[index]; the probability then moves 1/32 of the way
     * toward the seen bit, and the range is renormalised with a new byte whenever it drops below
     * 2^24. A fresh probability of 1024 splits the range in half.
     */
    private static int lzDecodeBit(int index) {
        long bound = (rcRange >> 11) * probs[index];
        if (rcCode < bound) {
            rcRange = bound;
            probs[index] += 2048 - probs[index] >> 5;
            if (rcRange < 16777216L) {
                rcCode = rcCode << 8 | readLzByte();
                rcRange <<= 8;
            }
            return 0;
        }
        rcRange -= bound;
        rcCode -= bound;
        probs[index] -= probs[index] >> 5;
        if (rcRange < 16777216L) {
            rcCode = rcCode << 8 | readLzByte();
            rcRange <<= 8;
        }
        return 1;
    }

    /**
     * Decodes a literal right after a match, guided by the byte at distance rep0. While decoded
     * bits equal the match byte's bits it uses the probability sets at offsets 256 or 512; at the
     * first mismatch it finishes with the plain tree. The result is 256 plus the byte.
     */
    private static int lzDecodeByte(int baseIndex, byte value) {
        int symbol = 1;
        do {
            int matchBit = value >> 7 & 1;
            value <<= 1;
            int bit = lzDecodeBit(baseIndex + (1 + matchBit << 8) + symbol);
            symbol = symbol << 1 | bit;
            if (matchBit != bit) {
                for (; symbol < 256; symbol = symbol << 1 | lzDecodeBit(baseIndex + symbol)) {
                }
                return symbol;
            }
        } while (symbol < 256);
        return symbol;
    }

    /**
     * Decodes 8 bits through a binary tree of probabilities starting at node 1; the result is 256
     * plus the byte, so callers mask with 0xff.
     */
    private static int lzDecodeTree(int baseIndex) {
        int symbol = 1;
        while ((symbol = symbol << 1 | lzDecodeBit(baseIndex + symbol)) < 256) {
        }
        return symbol;
    }

    /**
     * Decodes a count-bit number through a bit tree, most significant bit first, and removes the
     * leading 1: count 3 yields 0 to 7.
     */
    private static int lzDecodeBits(int baseIndex, int count) {
        int symbol = 1;
        for (int step = count; step > 0; step--) {
            symbol = (symbol << 1) + lzDecodeBit(baseIndex + symbol);
        }
        return symbol - (1 << count);
    }

    /**
     * Decodes a match length minus 2. One choice bit selects lengths 0-7, a second selects 8-15,
     * and otherwise 8 bits give 16-271. Low and mid trees are kept per posState, 8 entries each.
     */
    private static int lzDecodeLength(int baseIndex, int state) {
        if (lzDecodeBit(baseIndex + 0) == 0) {
            return lzDecodeBits(baseIndex + 2 + (state << 3), 3);
        }
        if (lzDecodeBit(baseIndex + 1) == 0) {
            return 8 + lzDecodeBits(baseIndex + 130 + (state << 3), 3);
        }
        return 16 + lzDecodeBits(baseIndex + 258, 8);
    }

    /**
     * Decodes count bits through a bit tree with the least significant bit first, as the distance
     * and align fields need.
     */
    private static int lzDecodeDirect(int baseIndex, int count) {
        int symbol = 1;
        int result = 0;
        for (int step = 0; step < count; step++) {
            int bit = lzDecodeBit(baseIndex + symbol);
            symbol = (symbol << 1) + bit;
            result |= bit << step;
        }
        return result;
    }

    /**
     * Decodes count bits of equal probability by halving the range, without touching probs.
     */
    private static int lzDecodeDirectBits(int count) {
        long range = rcRange;
        long code = rcCode;
        int result = 0;
        for (int step = count; step > 0; step--) {
            range >>= 1;
            result <<= 1;
            if (code >= range) {
                code -= range;
                result |= 1;
            }
            if (range < 16777216L) {
                range <<= 8;
                code = code << 8 | readLzByte();
            }
        }
        rcRange = range;
        rcCode = code;
        return result;
    }

    /**
     * Decodes outLen bytes of an LZMA stream into lzOut. Probabilities follow the usual layout:
     * is-match at 0, rep flags at 192 to 240, position slots at 432, distance bits at 688, align
     * bits at 802, match and rep lengths at 818 and 1332, and literals from 1846. state tracks the
     * recent mix of literals and matches, and rep0 to rep3 hold the last four distances plus one.
     */
    private static void lzDecode(int size, int lc, int lp, int pb, byte[] props, int outLen) {
        int length = props.length;
        int literalBase = 1846 + (768 << lc + lp);
        short[] probabilities = probs;
        int state = 0;
        int prevMatch = 0;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        int posMask = (1 << pb) - 1;
        int lpMask = (1 << lp) - 1;
        if (size < literalBase * 2) {
            return;
        }
        // Every probability starts at 1024, an even split.
        for (int index = 0; index < literalBase; index++) {
            probabilities[index] = 1024;
        }
        lzInit(props, length);
        while (outPos < outLen) {
            int posState = outPos & posMask;
            if (lzDecodeBit(0 + (state << 4) + posState) == 0) {
                // The literal context joins lp low bits of the position with the top lc bits of
                // the previous byte; with lc 3 and lp 0, a previous byte of 0xE0 selects set 7, at
                // 1846 + 768 * 7.
                int litBase = 1846 + 768 * (((outPos & lpMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
                // After a literal the state falls back toward 0: states 0 to 3 become 0, 4 to 9
                // drop by 3, and 10 and 11 drop by 6.
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }
                // The first literal after a match is decoded against the byte at the last
                // distance.
                if (prevMatch != 0) {
                    prevByte = lzDecodeByte(litBase, lzOut[outPos - rep0]) & 0xff;
                    prevMatch = 0;
                } else {
                    prevByte = lzDecodeTree(litBase) & 0xff;
                }
                lzOut[outPos++] = (byte) prevByte;
                continue;
            }
            prevMatch = 1;
            int len;
            if (lzDecodeBit(192 + state) == 1) {
                if (lzDecodeBit(204 + state) == 0) {
                    // A zero here is a short rep: one byte copied from distance rep0 with no
                    // length field.
                    if (lzDecodeBit(240 + (state << 4) + posState) == 0) {
                        state = state < 7 ? 9 : 11;
                        prevByte = lzOut[outPos - rep0] & 0xff;
                        lzOut[outPos++] = (byte) prevByte;
                        continue;
                    }
                } else {
                    // The chosen older distance moves to the front and the ones before it shift
                    // down, keeping the four distances ordered by recency.
                    int repValue;
                    if (lzDecodeBit(216 + state) == 0) {
                        repValue = rep1;
                    } else {
                        if (lzDecodeBit(228 + state) == 0) {
                            repValue = rep2;
                        } else {
                            repValue = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = repValue;
                }
                len = lzDecodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
            } else {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;
                len = lzDecodeLength(818, posState);
                int slot;
                int dist;
                // The slot tree depends on the match length, capped at 3. Slots 0 to 3 are the
                // distance itself; higher slots give a top of 2 or 3 followed by slot/2 - 1 bits,
                // so slot 6 covers 8 to 11 and slot 7 covers 12 to 15. Slots from 14 take their
                // middle bits as direct bits and the low 4 through the align tree.
                if ((slot = lzDecodeBits(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
                    int numDirect = (slot >> 1) - 1;
                    int baseDist = (2 | slot & 1) << numDirect;
                    dist = slot < 14 ? baseDist + lzDecodeDirect(688 + baseDist - slot - 1, numDirect)
                            : baseDist + (lzDecodeDirectBits(numDirect - 4) << 4) + lzDecodeDirect(802, 4);
                } else {
                    dist = slot;
                }
                // rep0 stores the distance plus one so the copy below reads lzOut[outPos - rep0].
                rep0 = dist;
                rep0++;
            }
            // Lengths are coded minus 2; the copy stops early if it would pass outLen.
            len += 2;
            do {
                prevByte = lzOut[outPos - rep0] & 0xff;
                lzOut[outPos++] = (byte) prevByte;
            } while (--len > 0 && outPos < outLen);
        }
    }

    /**
     * Splits the 13-byte header from the compressed body. Byte 0 packs pb, lp and lc as pb*45 +
     * lp*9 + lc, so 93 gives pb 2, lp 0, lc 3 and 1846 + (768 << 3) = 7990 probabilities; bytes 5
     * to 8 give the output size little-endian. The probabilities and input are released after
     * decoding, while lzOut stays until closeLzStream or the next decode.
     */
    private static void lzDecodeAll(byte[] data) throws Exception {
        byte[] header = new byte[13];
        byte[] body = new byte[data.length - 13];
        System.arraycopy(data, 0, header, 0, 13);
        System.arraycopy(data, 13, body, 0, body.length);
        int[] fields = new int[5];
        for (int index = 0; index < 5; index++) {
            fields[index] = header[index] & 0xff;
        }
        int outSize = 0;
        for (int index = 0; index < 4; index++) {
            outSize += (header[index + 5] & 0xff) << (index << 3);
        }
        int propsByte;
        int pbVal = (propsByte = fields[0]) / 45;
        int rest;
        int lpVal = (rest = propsByte % 45) / 9;
        int lcVal = rest % 9;
        int probCount = 1846 + (768 << lcVal + lpVal);
        lzOut = new byte[outSize];
        probs = new short[probCount];
        lzDecode(probCount * 2, lcVal, lpVal, pbVal, body, outSize);
        probs = null;
        lzInput = null;
    }

    /**
     * The read helpers take from lzOut at lzReadPos while fromMemory is set, otherwise from the
     * stream; multi-byte values are big-endian.
     */
    static byte readByte(DataInputStream stream) throws Exception {
        return fromMemory ? lzOut[lzReadPos++] : stream.readByte();
    }

    static byte readUByte(DataInputStream stream) throws Exception {
        return (byte) ((fromMemory ? lzOut[lzReadPos++] : stream.readByte()) & 0xff);
    }

    /**
     * Unsigned 16-bit value, 0 to 65535.
     */
    static int readU16(DataInputStream stream) throws Exception {
        int high;
        byte low;
        if (fromMemory) {
            high = (lzOut[lzReadPos++] & 0xff) << 8;
            low = lzOut[lzReadPos++];
        } else {
            high = (stream.readByte() & 0xff) << 8;
            low = stream.readByte();
        }
        return high | low & 0xff;
    }

    /**
     * Signed 16-bit value: a high byte of 0xFF gives a negative result.
     */
    static short readShort(DataInputStream stream) throws Exception {
        int high;
        byte low;
        if (fromMemory) {
            high = lzOut[lzReadPos++] << 8;
            low = lzOut[lzReadPos++];
        } else {
            high = stream.readByte() << 8;
            low = stream.readByte();
        }
        return (short) (high | low & 0xff);
    }

    /**
     * 32-bit big-endian value.
     */
    static int readInt32(DataInputStream stream) throws Exception {
        int value;
        byte low;
        if (fromMemory) {
            value = (lzOut[lzReadPos++] & 0xff) << 24 | (lzOut[lzReadPos++] & 0xff) << 16 | (lzOut[lzReadPos++] & 0xff) << 8;
            low = lzOut[lzReadPos++];
        } else {
            value = (stream.readByte() & 0xff) << 24 | (stream.readByte() & 0xff) << 16 | (stream.readByte() & 0xff) << 8;
            low = stream.readByte();
        }
        return value | low & 0xff;
    }

    /**
     * Fills buffer from offset for count bytes and returns count, or -1 when the buffer is null or
     * too small, or when a read fails part-way, leaving the bytes read so far in place.
     */
    static int readBytes(DataInputStream stream, byte[] buffer, int offset, int count) throws Exception {
        if (buffer == null) {
            return -1;
        }
        if (offset + count > buffer.length) {
            return -1;
        }
        int index;
        for (index = 0; index < count; index++) {
            try {
                if (fromMemory) {
                    buffer[offset + index] = lzOut[lzReadPos++];
                } else {
                    buffer[offset + index] = stream.readByte();
                }
            } catch (Exception ex) {
                return -1;
            }
        }
        return index;
    }

    /**
     * Frame loop: each pass repaints synchronously, then yields until 80 ms have passed since the
     * frame started, or until the clock reads earlier than the start. Clearing running ends the
     * loop and destroys the MIDlet.
     */
    public final void run() {
        while (running) {
            frameStart = System.currentTimeMillis();
            // lastFrameTime is pulled up to now when it falls more than 1.5 s behind.
            if (lastFrameTime + 1500L < frameStart) {
                lastFrameTime = frameStart;
            }
            repaint();
            serviceRepaints();
            do {
                Thread.yield();
            } while (System.currentTimeMillis() < frameStart + 80L && System.currentTimeMillis() >= frameStart);
        }
        GloftTOSP.instance.destroyApp(true);
    }

    /**
     * One frame: takes the Graphics given by the system, updates the key masks, then runs the
     * handler of gameState. If the handler did not change the state, stateTick is advanced and the
     * soft-key labels are drawn at the end.
     */
    public final void paint(Graphics g) {
        screen = g;
        directScreen = DirectUtils.getDirectGraphics(g);
        updateKeys();
        int oldState = gameState;
        switch (gameState) {
            // The splash returns early, skipping the common tail, so only drawSplash advances
            // stateTick and the logo stays for 22 frames.
            case 0:
                if (drawSplash(stateTick)) {
                    logoImage = null;
                    setState(1);
                }
                return;
            case 1:
                fillSky();
                drawHalo(1, 0, 20, 40, 136, 3, 4, 2);
                // Shows text 1 for five frames, then asks the sound question (message 25).
                if (stateTick >= 5) {
                    setPendingMsg(25);
                }
                break;
            case 2:
                fillSky();
                if (stateTick == 0) {
                    progress = 0;
                }
                // stepBuild's result doubles as the bar percent; at 100 the main menu opens.
                progress = stepBuild();
                if (progress == 100) {
                    setState(5);
                }
                drawLoadingBar();
                break;
            case 3:
                // Left and right move the hero cursor; adding 3 before % 3 wraps it, so -1 becomes
                // 2 and 3 becomes 0.
                if (isPressed(4)) {
                    Sprite.heroIndex--;
                    needsRedraw = true;
                } else if (isPressed(8)) {
                    Sprite.heroIndex++;
                    needsRedraw = true;
                } else {
                    // 1179648 is the fire mask plus the left soft key, and either confirms. The
                    // right soft key (65536) goes back to level select when that was the previous
                    // state, else to the main menu.
                    if (isPressed(1179648)) {
                        savedSel = Sprite.heroIndex;
                        playMusic(7);
                        setState(10);
                    } else if (isPressed(65536)) {
                        setState(prevState == 17 ? prevState : 5);
                    }
                }
                Sprite.heroIndex += 3;
                Sprite.heroIndex %= 3;
                // The full background and all three hero entries are drawn once after entering;
                // later frames only redraw the highlighted one.
                if (needsRedraw) {
                    fillSky();
                    drawHalo(33, 0, 0, 50, 176, 3, 4, 2);
                    menuSprite.setState(4, true);
                    menuSprite.draw(-20, -130);
                    menuSprite.setState(5, true);
                    menuSprite.draw(-70, -130);
                    menuSprite.setState(6, true);
                    menuSprite.draw(-120, -130);
                    drawHalo(30, -7, 25, 136, 50, 3, 4, 2);
                    drawHalo(31, -9, 75, 136, 50, 3, 4, 2);
                    drawHalo(32, -9, 125, 136, 50, 3, 4, 2);
                    menuSprite.setState(1, true);
                    menuSprite.draw(-25, -130);
                    menuSprite.setState(2, true);
                    menuSprite.draw(-74, -130);
                    menuSprite.setState(3, true);
                    menuSprite.draw(-120, -130);
                    needsRedraw = false;
                } else {
                    menuSprite.setState(7 + Sprite.heroIndex, false);
                    menuSprite.draw(-20 - Sprite.heroIndex * 50, -130);
                }
                screen.setClip(0, 0, 176, 208);
                screen.setColor(16777215);
                screen.drawRect(20 + Sprite.heroIndex * 50 - 5, 90, 49, 40);
                break;
            case 5:
                try {
                    drawStatus(36, 7, 95, 80);
                } catch (Exception ex) {
                    System.out.println("error in DisplayMenu");
                }
                // Each matching key moves cheatStep on; after the fourth match cheatStep restarts
                // and bestLevel becomes 8.
                if (isPressed(keyMasks[cheatStep])) {
                    if (++cheatStep >= 4) {
                        cheatStep = 0;
                        bestLevel = 8;
                    }
                } else if (isAnyPressed()) {
                    cheatStep = 0;
                }
                // Selecting stops the music; row 0 starts a new game, asking first (message 26)
                // when a level is unlocked, row 1 opens level select, row 2 toggles sound, row 3
                // opens the text menu, row 4 state 15, row 5 the state 6 pages and row 6 the exit
                // question (message 27).
                if (isPressed(1179648)) {
                    stopMusic();
                    switch (menuSel) {
                        case 0:
                            if (bestLevel > 0) {
                                setPendingMsg(26);
                                break;
                            }
                            setState(18);
                            break;
                        case 1:
                            setState(17);
                            break;
                        case 2:
                            soundOn = !soundOn;
                            if (!soundOn) {
                                stopMusic();
                            }
                            break;
                        case 3:
                            setState(40);
                            break;
                        case 4:
                            setState(15);
                            break;
                        case 5:
                            setState(6);
                            progress = 0;
                            break;
                        case 6:
                            setPendingMsg(27);
                            break;
                        default:
                            break;
                    }
                    // The sound row keeps its selection and resumes the menu music; other rows
                    // reset the cursor, and all but row 5 start music 7, since state 6 starts
                    // music 6 itself.
                    if (menuSel != 2) {
                        if (menuSel != 5) {
                            playMusic(7);
                        }
                        menuSel = 0;
                        break;
                    }
                    playMusic(6);
                    break;
                }
                menuNav(7);
                lastMenuSel = menuSel;
                break;
            case 6: {
                // Pages for state 6: after the increment, progress 1, 26 and 27 use font mode 1, 2
                // to 25 use mode 0, 28 and 29 draw nothing, and at 30 the next page starts.
                // drawTextLine stops at byte 39 and stores where the next page begins.
                if (progress == 0 && savedTick == 0) {
                    playMusic(6);
                }
                screen.setClip(0, 0, 176, 208);
                screen.setColor(0);
                screen.fillRect(0, 0, 176, 208);
                progress++;
                if (progress >= 30) {
                    // textResume -1 means the last page was shown, so the state returns to the
                    // main menu.
                    textStart = textResume;
                    if (textStart == -1) {
                        setState(5);
                        savedTick = 0;
                        textResume = 0;
                        textStart = 0;
                    }
                    progress = 0;
                    break;
                }
                int fontMode;
                if (progress > 1) {
                    if (progress <= 25) {
                        fontMode = 0;
                    } else {
                        if (progress > 27) {
                            break;
                        }
                        fontMode = 1;
                    }
                } else {
                    fontMode = 1;
                }
                setFontMode(fontMode);
                screen.setClip(0, 50, 176, 208);
                textFlags = 256;
                drawTextLine(0, 0, 50 - savedTick, 176, 2);
                textFlags = 0;
                if (isPressed(65536)) {
                    setState(5);
                    textResume = 0;
                    textStart = 0;
                    savedTick = 0;
                }
                break;
            }
            case 10:
                setFontMode(0);
                Sprite.heroIndex = savedSel;
                try {
                    runLoadingStep();
                    break;
                } catch (Exception ex) {
                    System.out.println("error in loadinglevel");
                    break;
                }
            case 11:
                // The pause key only counts after the first two frames; savedState 0 tells the
                // pause menu to resume by entering gameplay afresh.
                if (stateTick > 1 && isPressed(131072)) {
                    savedState = 0;
                    setState(12);
                }
                // Objects update first so the camera follows their new positions; then map,
                // objects and HUD draw in back-to-front order.
                updateObjects();
                updateCamera();
                drawMap(screen, camX, camY);
                resetObjects();
                drawHud();
                if (fadingIn) {
                    Sprite.player.stateTicks = 0;
                    screen.setColor(0);
                    screen.setClip(0, 0, 176, 208);
                    screen.fillRect(0, 0, 176, 9 * progress);
                    screen.fillRect(0, 208 - 9 * progress, 176, 9 * progress);
                    // The black bars close in 9 pixels per frame until they reach 38 pixels, so 5
                    // frames. The player is then held for 68 frames before respawn() lets it
                    // move.
                    if (9 * progress < 38) {
                        progress++;
                        stateTick = 0;
                        break;
                    }
                    stateTick++;
                    if (stateTick > 20) {
                        progress++;
                        if (stateTick > 38) {
                            drawTextLine(94, 0, 88, 176, 2);
                        }
                        if (stateTick > 68) {
                            fadingIn = false;
                            Sprite.player.respawn();
                        }
                    }
                }
                break;
            case 12:
                drawStatus(50, 6, 17, 176);
                // The right soft key selects row 0 by faking a fire press, so the block below
                // resumes the game in this same frame.
                if (isPressed(65536)) {
                    menuSel = 0;
                    keysPressed = 1048576;
                }
                if (isPressed(1179648)) {
                    if (menuSel == 0) {
                        // After an interruption hideNotify saved the state, which is restored
                        // directly with its stateTick so that setState's setup is not run again.
                        if (savedState != 0) {
                            stateTick = savedTick;
                            prevState = savedPrevState;
                            gameState = savedState;
                            savedState = 0;
                        } else {
                            setState(11);
                        }
                        needRepaint = true;
                    } else if (menuSel == 1) {
                        soundOn = !soundOn;
                        redrawMenu = true;
                    } else if (menuSel == 2) {
                        setState(15);
                    } else {
                        if (menuSel == 3) {
                            prevState = gameState;
                            setPendingMsg(28);
                        } else if (menuSel == 4) {
                            setPendingMsg(29);
                        } else if (menuSel == 5) {
                            setPendingMsg(27);
                        }
                    }
                    playMusic(7);
                    if (menuSel != 1) {
                        menuSel = 0;
                    }
                    break;
                }
                menuNav(6);
                break;
            case 14: {
                drawMap(screen, camX, camY);
                resetObjects();
                drawHud();
                screen.setClip(0, 0, 176, 208);
                screen.setColor(15654635);
                screen.fillRect(0, 71, 176, 66);
                screen.setColor(10510770);
                screen.fillRect(0, 73, 176, 62);
                // The two banner lines slide in from opposite sides 12 pixels per frame starting
                // 100 pixels off, reach the centre on frame 9, then shake by one pixel on
                // alternate frames for seven frames while progress is at most 6.
                int offX = stateTick * 12 - 100;
                int wobble = 0;
                if (offX >= 0) {
                    offX = 0;
                    wobble = stateTick % 2;
                    if (progress++ > 6) {
                        wobble = 0;
                    }
                }
                drawTextLine(92, offX + wobble, 82, 176, 2);
                drawTextLine(93, -offX - wobble, 104, 176, 2);
                // After frame 26 the next level loads; past the last level (index 7) state 16
                // starts, and a newly reached level is saved.
                if (stateTick > 26) {
                    clearLevel();
                    levelIndex++;
                    if (levelIndex >= 8) {
                        setState(16);
                        break;
                    }
                    if (bestLevel < levelIndex) {
                        bestLevel = levelIndex;
                        saveRecord();
                    }
                    setState(10);
                    menuSel++;
                }
                break;
            }
            case 15:
                fillSky();
                setFontMode(0);
                screen.setClip(0, 55, 176, 99);
                drawHalo(3, 0, 0, 55, 176, 3, 4, 2);
                if (isPressed(65536)) {
                    setState(prevState);
                }
                break;
            case 16: {
                // The falling figures start from pixel (88, 58); positions are 8.8 fixed point, so
                // 22528 is 88 << 8.
                if (stateTick == 0) {
                    fxSprite.posX = 22528;
                    fxSprite.posY = 14848;
                }
                drawIntroAlt();
                if (isPressed(65536)) {
                    Sprite.speaker = null;
                    if (prevState == 14) {
                        setState(18);
                        menuSel = 0;
                        break;
                    }
                    setState(3);
                    break;
                }
                // drawIntroAlt sets stateTick to -1 when a figure lands; while texts 34 to 36 are
                // shown, that landing advances to the next text as if a key were pressed.
                if (stateTick == -1 && Sprite.speaker.alertLevel < 37 && Sprite.speaker.alertLevel >= 34) {
                    Sprite.speaker.alertLevel++;
                    textStart = textResume = 0;
                    stateChanged = true;
                } else if (isAnyPressed()) {
                    if (textResume == -1) {
                        Sprite.speaker.alertLevel++;
                        textResume = 0;
                        textStart = 0;
                    }
                    textStart = textResume;
                    stateChanged = true;
                }
                // Past the last text (limit) the scene ends: when entered after level completion
                // (state 14) it goes to state 18, otherwise to hero selection.
                if (Sprite.speaker.alertLevel > Sprite.speaker.limit) {
                    Sprite.speaker = null;
                    if (prevState == 14) {
                        setState(18);
                        menuSel = 0;
                        break;
                    }
                    setState(3);
                }
                break;
            }
            case 17:
                // Level select lists bestLevel+1 rows, capped at 8, from y 50.
                drawStatus(50, bestLevel + (bestLevel < 8 ? 1 : 0), 4, 176);
                if (isPressed(65536)) {
                    setState(5);
                    break;
                }
                if (isPressed(1179648)) {
                    setState(3);
                    // The chosen row becomes the level index; hero selection comes next.
                    levelIndex = menuSel;
                    playMusic(7);
                    fillSky();
                    break;
                }
                menuNav(bestLevel + (bestLevel < 8 ? 1 : 0));
                break;
            case 18: {
                drawIntro();
                // Once past frame 8, texts 77 to 79 advance by themselves through the stateTick -1
                // check below.
                if (stateTick > 8 && Sprite.speaker.alertLevel < 80 && Sprite.speaker.alertLevel > 76) {
                    stateTick = -1;
                }
                if (isPressed(65536)) {
                    Sprite.speaker = null;
                    if (prevState == 16) {
                        setState(6);
                        menuSel = 0;
                        break;
                    }
                    setState(16);
                    break;
                }
                if (stateTick == -1) {
                    Sprite.speaker.alertLevel++;
                    textStart = textResume = 0;
                    stateChanged = true;
                } else if (isAnyPressed()) {
                    if (textResume == -1) {
                        Sprite.speaker.alertLevel++;
                        textResume = 0;
                        textStart = 0;
                    }
                    textStart = textResume;
                    stateChanged = true;
                }
                if (Sprite.speaker.alertLevel > Sprite.speaker.limit) {
                    Sprite.speaker = null;
                    if (prevState == 16) {
                        setState(6);
                        menuSel = 0;
                        break;
                    }
                    setState(16);
                }
                break;
            }
            case 19:
                setFontMode(3);
                if (isPressed(65536)) {
                    progress = 4;
                    setState(prevState);
                    Sprite.speaker.remove(true);
                    Sprite.speaker = null;
                    needRepaint = true;
                    break;
                }
                // drawDialogue sets lastSpeed to 3 once its counter reaches 5, which delays key
                // advancing after the box opens.
                if (Sprite.speaker.lastSpeed == 3 && isAnyPressed()) {
                    if (textResume == -1) {
                        Sprite.speaker.alertLevel++;
                        textResume = 0;
                        textStart = 0;
                    }
                    stateChanged = true;
                    textStart = textResume;
                }
                if (Sprite.speaker.alertLevel > Sprite.speaker.limit) {
                    progress = 4;
                    setState(prevState);
                    Sprite.speaker.remove(true);
                    Sprite.speaker = null;
                    needRepaint = true;
                    break;
                }
                drawDialogue();
                break;
            case 20:
                if (isPressed(65536)) {
                    // Back sets busy, so the loop below runs stepPath repeatedly in this frame
                    // until the script ends and stepPath clears busy.
                    busy = true;
                }
                do {
                    stepPath();
                } while (busy);
                needRepaint = true;
                break;
            case 29: {
                fillSky();
                setFontMode(0);
                drawHalo(pendingMsg, 0, 0, 69, 176, 3, 4, 2);
                // 196608 is both soft keys; the left soft key (131072) accepts and the right one
                // declines.
                if (!isPressed(196608)) {
                    break;
                }
                boolean accepted = isPressed(131072);
                // The sound question counts either answer: the choice sets soundOn and loading
                // begins.
                if (pendingMsg == 25) {
                    fillSky();
                    setState(2);
                    soundOn = accepted;
                    break;
                }
                if (!accepted) {
                    setState(prevState);
                    needRepaint = true;
                    break;
                }
                // Accepting resets the score; 26 starts a new game at level 0 through state 18, 28
                // goes to hero selection, 29 to the main menu and 27 ends run().
                Sprite.score = 0;
                if (pendingMsg == 26) {
                    levelIndex = 0;
                    setState(18);
                    break;
                }
                if (pendingMsg == 28) {
                    setState(3);
                    break;
                }
                if (pendingMsg == 29) {
                    setState(5);
                    break;
                }
                if (pendingMsg == 27) {
                    running = false;
                }
                break;
            }
            case 31: {
                screen.setClip(0, 0, 176, 208);
                screen.setColor(0);
                screen.fillRect(0, 0, 176, 208);
                // Draws on black only kind-0 sprites and kinds 4, 5 and 6 whose behavior[9] is 1,
                // marks the player with cursorSprite, and returns to gameplay once stateTick
                // passes 8.
                for (byte i = 0; i < objectsAlive; i++) {
                    drawOrder[i] = i;
                }
                sortObjects(0, objectsAlive - 1, drawOrder);
                for (int index = 0; index < objectsAlive; index++) {
                    Sprite sprite;
                    if ((sprite = objects[drawOrder[index]]).kind == 0 || (sprite.kind == 6 || sprite.kind == 4 || sprite.kind == 5) && sprite.behavior[9] == 1) {
                        sprite.animData.paint(sprite.frame, (sprite.posX >> 8) - camX, (sprite.posY >> 8) - camY, sprite.facingLeft, sprite.airborne);
                    }
                }
                if (Sprite.player.cycle == 1) {
                    animations[1].paint(Sprite.player.frame, (Sprite.player.posX >> 8) - camX, (Sprite.player.posY >> 8) - camY, Sprite.player.facingLeft, Sprite.player.airborne);
                }
                cursorSprite.posX = Sprite.player.posX;
                cursorSprite.posY = Sprite.player.posY;
                cursorSprite.setState(0, false);
                cursorSprite.draw(camX, camY);
                if (stateTick > 8) {
                    setState(11);
                }
                needRepaint = true;
                drawHud();
                break;
            }
            case 40: {
                // Key masks are turned into the codes TextMenu.update takes: 1 select, 2 back, 3
                // left, 4 right, 5 up, 6 down. When update returns true the main menu is set
                // directly, without setState's setup.
                int key = 0;
                if (isPressed(1179648)) {
                    key = 1;
                } else if (isPressed(65536)) {
                    key = 2;
                } else if (isPressed(4)) {
                    key = 3;
                } else if (isPressed(8)) {
                    key = 4;
                } else if (isPressed(1)) {
                    key = 5;
                } else if (isPressed(2)) {
                    key = 6;
                }
                if (textMenu.update(screen, key)) {
                    gameState = 5;
                    playMusic(6);
                }
                break;
            }
            default:
                break;
        }
        // A handler that changed state leaves stateTick at 0, so the new state's first own frame
        // sees tick 0.
        if (oldState == gameState) {
            stateTick++;
            setFontMode(0);
            updateBars();
        }
    }

    /**
     * Scene for state 18: frame 1 of animation 28 behind the dialogue, with black bands above and
     * below the picture area.
     */
    private static void drawIntro() {
        animations[28].prepare();
        animations[28].paint(1, 88, 88, false, false);
        screen.setClip(0, 0, 176, 208);
        screen.setColor(0);
        screen.fillRect(0, 0, 176, 40);
        screen.fillRect(0, 130, 176, 26);
        setFontMode(3);
        drawDialogue();
    }

    /**
     * Scene for state 16: landed figures stand at spawnX, and the next one falls from (88, 58)
     * toward its landing x. With stateTick t, y is 58 + 100*t/8, reaching 158 at t = 8; stateTick
     * then becomes -1, which case 16 reacts to before paint's tail returns it to 0.
     */
    private static void drawIntroAlt() {
        animations[28].prepare();
        animations[28].paint(0, 88, 88, false, false);
        for (byte i = 0; i < spawnCount; i++) {
            fxSprite.posX = spawnX[i] << 8;
            fxSprite.posY = 40448;
            fxSprite.cycle = i;
            fxSprite.facingLeft = false;
            fxSprite.setState(69, false);
            fxSprite.draw(0, 2);
        }
        if (spawnCount < 3) {
            // x moves by (spawnX - 88) * t / 8, so the first figure drifts 50 pixels left over 8
            // frames; the shift by 8 converts pixels to fixed point.
            fxSprite.posX = 22528 + ((spawnX[spawnCount] - 88) * stateTick / 8 << 8);
            fxSprite.posY = 14848 + (100 * stateTick / 8 << 8);
            fxSprite.cycle = (byte) spawnCount;
            fxSprite.setState(8, false);
            fxSprite.draw(0, 2);
            if (fxSprite.posY >> 8 >= 158) {
                stateTick = -1;
                spawnCount++;
            }
        }
        screen.setClip(0, 0, 176, 208);
        screen.setColor(0);
        screen.fillRect(0, 0, 176, 40);
        screen.fillRect(0, 130, 176, 26);
        setFontMode(3);
        drawDialogue();
    }

    /**
     * Derives per-frame masks from keysDown: keysPressed is keys down now but not last frame. A
     * mask pressed again within 6 frames of the same press is reported in keysDouble, and
     * lastPressed is cleared so a third press starts a new pair.
     */
    private static void updateKeys() {
        keysPressed = ~keysHeld & keysDown;
        keysQueued &= ~keysDown;
        keysPressed |= keysDown & keysQueued;
        keysHeld = keysDown;
        pressTimer++;
        if (keysPressed != 0) {
            if (lastPressed != 0 && pressTimer < 6 && lastPressed == keysPressed) {
                keysDouble = keysPressed;
                lastPressed = 0;
                return;
            }
            pressTimer = 0;
            keysDouble = 0;
            lastPressed = keysPressed;
            return;
        }
        if (keysDouble != 0) {
            keysDouble = 0;
        }
    }

    /**
     * Key callbacks only change keysDown; paint turns it into pressed and held masks once per
     * frame.
     */
    protected final void keyPressed(int keyCode) {
        keysDown |= keyToMask(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        keysDown |= keyToMask(keyCode);
    }

    /**
     * Releasing clears that key's bit; lastKey keeps the raw code.
     */
    protected final void keyReleased(int keyCode) {
        lastKey = keyCode;
        keysDown &= ~keyToMask(lastKey);
    }

    private static boolean isAnyPressed() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    static boolean isHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    static boolean isPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Forgets all key state so a key held across a state change or interruption is not seen as a
     * new press.
     */
    private static void clearInput() {
        pressTimer = 0;
        lastPressed = 0;
        keysDouble = 0;
        keysQueued = 0;
        keysPressed = 0;
        keysDown = 0;
        keysHeld = 0;
    }

    // Maps device key codes to the game's action bits
    private static int keyToMask(int keyCode) {
        // Negative codes are the platform's arrow and soft keys (-1 to -4 arrows, -5 centre, -6
        // left soft, -7 right soft); 48 to 57 are the digit keys, with 2, 4, 6 and 8 acting as
        // arrows and 5 as fire. Unknown codes give 0.
        switch (keyCode) {
            case -7:
            case 22:
                return 65536;
            case -6:
            case 21:
                return 131072;
            case -5:
            case 20:
            case 53:
                return 1048576;
            case -4:
            case 5:
            case 54:
                return 8;
            case -3:
            case 2:
            case 52:
                return 4;
            case -2:
            case 6:
            case 56:
                return 2;
            case -1:
            case 1:
            case 50:
                return 1;
            case 23:
                return 262144;
            case 35:
                return 32768;
            case 42:
                return 16384;
            case 48:
                return 16;
            case 49:
                return 32;
            case 51:
                return 128;
            case 55:
                return 2048;
            case 57:
                return 8192;
            default:
                return 0;
        }
    }

    /**
     * Moves the cursor up with mask 5 (up or left) and down with 10 (down or right), then wraps
     * into 0 to count-1: at count 7, -1 becomes 6 and 7 becomes 0. On the main menu with nothing
     * unlocked, row 1 is skipped in the direction of travel.
     */
    private static void menuNav(int count) {
        int delta = -1;
        if (isPressed(5)) {
            menuSel--;
            redrawMenu = true;
        } else if (isPressed(10)) {
            menuSel++;
            delta = 1;
            redrawMenu = true;
        }
        if (gameState == 5 && bestLevel == 0 && menuSel == 1) {
            menuSel += delta;
        }
        menuSel += count;
        menuSel %= count;
    }

    /**
     * Opens an archive on first use: a u16 entry count and a table of 4-byte end offsets, read
     * from the decoded buffer for .lz names. Later calls reuse curStream, so entries must be read
     * in order; requesting the last index marks the archive for closing.
     */
    private static DataInputStream openEntry(String name, int index) throws Exception {
        if (curStream == null) {
            if (name.endsWith("lz")) {
                openLzFile(name);
            } else {
                curStream = new DataInputStream(name.getClass().getResourceAsStream(name));
            }
            entryCount = readU16(curStream);
            indexTable = new byte[entryCount * 4];
            readBytes(curStream, indexTable, 0, entryCount * 4);
        }
        if (index == entryCount - 1) {
            streamDone = true;
        }
        return curStream;
    }

    /**
     * Reads up to 20000 bytes of the file, decodes them into lzOut and switches the read helpers
     * to memory. A shorter file ends readFully with an exception that is caught, leaving the rest
     * of the buffer zero. The returned stream is already closed and serves only as a handle.
     */
    static DataInputStream openLzFile(String name) throws Exception {
        fileStream = new DataInputStream(name.getClass().getResourceAsStream(name));
        fileBytes = new byte[20000];
        try {
            fileStream.readFully(fileBytes);
        } catch (Exception ex) {
        }
        fileStream.close();
        curStream = fileStream;
        fileStream = null;
        lzDecodeAll(fileBytes);
        fileBytes = null;
        lzReadPos = 0;
        fromMemory = true;
        return curStream;
    }

    /**
     * Switches reads back to streams and drops the decoded buffer.
     */
    static void closeLzStream() throws Exception {
        curStream = null;
        lzOut = null;
        fromMemory = false;
    }

    /**
     * Entry length from cumulative end offsets: with offsets 100 and 250, entry 0 is 100 bytes and
     * entry 1 is 150.
     */
    private static int readEntryLen(int index) {
        int previous = 0;
        if (index > 0) {
            previous = readBigEndian(indexTable, (index - 1) * 4, 4);
        }
        return readBigEndian(indexTable, index * 4, 4) - previous;
    }

    /**
     * Releases the archive only after its last entry was opened, closing a real stream but not the
     * in-memory one.
     */
    private static void closeIfDone() throws Exception {
        if (streamDone) {
            if (!fromMemory) {
                curStream.close();
            }
            curStream = null;
            streamDone = false;
            indexTable = null;
            closeLzStream();
        }
    }

    /**
     * Forces the open archive closed even when entries remain.
     */
    private static void finishStream(DataInputStream stream) throws Exception {
        streamDone = true;
        closeIfDone();
    }

    /**
     * Big-endian read of count bytes; with count 4 a top byte of 0x80 or more gives a negative
     * int.
     */
    static int readBigEndian(byte[] buffer, int offset, int count) {
        int result = 0;
        for (int index = 0; index < count; index++) {
            result = result << 8 | buffer[offset + index] & 0xff;
        }
        return result;
    }

    /**
     * Enters newState: remembers the old state in prevState, zeroes stateTick, flags menus,
     * dialogue and the hero screen for redraw, and runs the setup the new state needs before its
     * first paint.
     */
    public static void setState(int newState) {
        redrawMenu = true;
        prevState = gameState;
        gameState = newState;
        Sprite.lastChainTick = stateTick - Sprite.lastChainTick;
        stateTick = 0;
        stateChanged = true;
        needsRedraw = true;
        switch (gameState) {
            case 1:
                // Start-up: text table, both fonts with palette 0, and the animation table, which
                // later states rely on.
                loadStageTable();
                loadFrameSequence((byte) 7);
                frameSequences[7].forcePalette(0);
                loadFrameSequence((byte) 8);
                frameSequences[8].forcePalette(0);
                loadAnimations();
                return;
            case 3:
                Sprite.heroIndex = 0;
                return;
            case 5:
                clearLevel();
                stopMusic();
                playMusic(6);
                menuSel = lastMenuSel;
                animations[22].prepare();
                try {
                    if (splash == null) {
                        splash = Image.createImage("/splash.png");
                    }
                    return;
                } catch (Exception ex) {
                    System.out.println("create splash image error");
                    return;
                }
            case 6:
                progress = 0;
                savedTick = 0;
                textResume = 0;
                textStart = 0;
                return;
            case 11:
                clearInput();
                break;
            case 12:
                menuSel = 0;
                return;
            case 14:
                Sprite.player.setState(64, false);
                progress = 0;
                playMusic(11);
                return;
            case 16:
                try {
                    Sprite.speaker = menuSprite;
                    animations[22].prepare();
                    animations[0].prepare();
                    animations[1].prepare();
                    frameSequences[0].forcePalette(0);
                    frameSequences[1].forcePalette(0);
                    spawnCount = 0;
                    Sprite target;
                    int bound;
                    // State 16 shows texts 70 to 71 after level completion and 34 to 42 otherwise;
                    // alertLevel is the current text and limit the last.
                    if (prevState == 14) {
                        menuSprite.alertLevel = 70;
                        target = menuSprite;
                        bound = 71;
                    } else {
                        menuSprite.alertLevel = 34;
                        target = menuSprite;
                        bound = 42;
                    }
                    target.limit = bound;
                    // textStart -1 is clamped to 0 by drawTextLine, and lastSpeed 2 lets
                    // drawDialogue's counter raise it to 3 before keys advance the text.
                    textResume = -1;
                    textStart = -1;
                    menuSprite.lastSpeed = 2;
                    if (logoImage == null) {
                        logoImage = Image.createImage("/woohp.png");
                    }
                    return;
                } catch (Exception ex) {
                    return;
                }
            case 18:
                try {
                    Sprite.speaker = menuSprite;
                    animations[22].prepare();
                    Sprite target;
                    int bound;
                    // State 18 shows texts 77 to 82 when entered from state 16 and 74 to 76
                    // otherwise.
                    if (prevState == 16) {
                        menuSprite.alertLevel = 77;
                        target = menuSprite;
                        bound = 82;
                    } else {
                        menuSprite.alertLevel = 74;
                        target = menuSprite;
                        bound = 76;
                    }
                    target.limit = bound;
                    textResume = -1;
                    textStart = -1;
                    menuSprite.lastSpeed = 2;
                    if (logoImage == null) {
                        logoImage = Image.createImage("/woohp.png");
                    }
                    return;
                } catch (Exception ex) {
                    return;
                }
            case 19:
                Sprite.speaker.stunned = true;
                textResume = -1;
                textStart = -1;
                return;
            default:
                break;
        }
    }

    /**
     * Draws the live sprites back to front by depth.
     */
    private static void resetObjects() {
        for (int index = 0; index < objectsAlive; index++) {
            drawOrder[index] = (byte) index;
        }
        sortObjects(0, objectsAlive - 1, drawOrder);
        for (int index = 0; index < objectsAlive; index++) {
            objects[drawOrder[index]].draw(camX, camY);
        }
    }

    /**
     * Quicksort of pool indices by ascending depth with the last element as pivot; the j != lo
     * test keeps the left-moving scan inside the range. Each call shrinks the range, so with 32
     * entries recursion is at most 32 deep.
     */
    private static void sortObjects(int lo, int hi, byte[] order) {
        if (hi <= lo) {
            return;
        }
        int i = lo - 1;
        int j = hi;
        int pivot = objects[order[hi]].depth;
        while (true) {
            Sprite[] list = objects;
            i++;
            if (list[order[i]].depth < pivot) {
                continue;
            }
            Sprite[] list2;
            do {
                list2 = objects;
                j--;
            } while (pivot < list2[order[j]].depth && j != lo);
            if (i >= j) {
                byte tmp = order[i];
                order[i] = order[hi];
                order[hi] = tmp;
                sortObjects(lo, i - 1, order);
                sortObjects(i + 1, hi, order);
                return;
            }
            byte swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /**
     * Draws a menu. On the main menu only the selected row is shown at y 183 between two arrow
     * glyphs that shift 4 pixels on alternate frames, and row 3 also sets up the text menu. Other
     * states redraw the whole list only when redrawMenu is set, 12 pixels per row, with the
     * selected row in font mode 0 and the others in mode 3.
     */
    private static void drawStatus(int y, int itemCount, int textBase, int width) {
        if (gameState == 5) {
            fillSky();
            if (splash != null) {
                screen.drawImage(splash, 0, 0, 0);
            }
            int wrap = 0;
            if (menuSel == 3) {
                if (menuText == null) {
                    menuText = decodeString(98);
                }
                menuTextLen = menuText.length();
                // Texts longer than 12 characters take two lines, so the layout moves up.
                wrap = menuTextLen > 12 ? 1 : 0;
                if (textMenu == null) {
                    menuItems = new String[4];
                    menuItems[0] = decodeString(109);
                    menuItems[1] = decodeString(110);
                    menuItems[2] = decodeString(111);
                    menuItems[3] = decodeString(108);
                    // Any '$' in the four item labels becomes a double quote.
                    for (int index = 0; index < menuItems.length; index++) {
                        int dollar;
                        if ((dollar = menuItems[index].indexOf(36)) >= 0) {
                            String rebuilt = "";
                            for (int pos = 0; pos < menuItems[index].length(); pos++) {
                                char ch;
                                rebuilt = ((ch = menuItems[index].charAt(pos)) == '$' ? new StringBuffer().append(rebuilt).append("\"")
                                        : new StringBuffer().append(rebuilt).append(ch)).toString();
                            }
                            menuItems[index] = rebuilt;
                        }
                    }
                    menuTitle = decodeString(104);
                    menuSubtitle = decodeString(105);
                    textMenu = new TextMenu(176, 208, GloftTOSP.instance, GloftTOSP.canvas, 3, true, "TSOP", menuCodes, menuItems, menuTitle, menuSubtitle);
                    TextMenu.setup("TSOP", true, false, false, false);
                }
                int menuY = wrap != 0 ? 150 : 166;
                TextMenu.draw(screen, 72, menuY);
            }
            setFontMode(0);
            int scroll;
            int offset = (scroll = stateTick % 2 == 0 ? -2 : 0) * 2;
            // Row width is estimated as 8 pixels per text byte around the centre at 88: a 10-byte
            // row puts the left arrow near x 8 and the right one near x 168.
            int rowSize = textOffsets[textBase + menuSel] - textOffsets[textBase + menuSel - 1];
            int soundOnSize = textOffsets[textBase + 7] - textOffsets[textBase + 7 - 1];
            int soundOffSize = textOffsets[textBase + 8] - textOffsets[textBase + 8 - 1];
            int sizeSel = soundOn ? soundOnSize : soundOffSize;
            if (menuSel == 2) {
                // Replace the sound item's label with the on/off text
                int maxSize;
                // Fills the last maxSize bytes of the sound row with -2, which drawTextLine treats
                // as a blank break point, then copies the on or off text (rows textBase+7 or +8)
                // into its end. With sizes 2 and 3, three bytes are blanked and two refilled. This
                // rewrites textData itself, so the row holds the chosen text afterwards.
                for (int k = (maxSize = soundOnSize > soundOffSize ? soundOnSize : soundOffSize) - 1; k >= 0; k--) {
                    textData[textOffsets[textBase + menuSel] - (maxSize - k)] = -2;
                }
                int srcRow = soundOn ? 7 : 8;
                for (int k = sizeSel - 1; k >= 0; k--) {
                    textData[textOffsets[textBase + menuSel] - k - 1] = textData[textOffsets[textBase + srcRow] - k - 1];
                }
            }
            if (menuSel != 3) {
                int fontIdx;
                int glyph;
                int glyphX;
                int shift;
                if (menuSel == 2) {
                    drawGlyph(8, 37, 88 - rowSize * 8 + offset - 2 + 4, 183, 0, 1);
                    fontIdx = 8;
                    glyph = 38;
                    glyphX = 88 + rowSize * 8 - offset;
                    shift = 4;
                } else {
                    drawGlyph(8, 37, 88 - rowSize * 8 + offset - 2, 183, 0, 1);
                    fontIdx = 8;
                    glyph = 38;
                    glyphX = 88 + rowSize * 8 - offset;
                    shift = 0;
                }
                drawGlyph(fontIdx, glyph, glyphX - shift, 183, 0, 1);
            }
            if (menuSel == 2) {
                drawTextLine(textBase + menuSel, 22, 183, 136, 2);
                return;
            }
            if (menuSel == 3) {
                int rowY = wrap != 0 ? 166 : 183;
                int textW = drawTextLine(textBase + menuSel, 12, rowY, 156, 2);
                int glyphY = wrap != 0 ? 175 : 183;
                // The arrows sit 8 pixels outside the width drawTextLine returned.
                drawGlyph(8, 37, (176 - textW) / 2 - 8 + offset, glyphY, 2, 3);
                drawGlyph(8, 38, (176 + textW) / 2 + 8 - offset - 2, glyphY, 2, 3);
                return;
            }
            drawTextLine(textBase + menuSel, 22, 183, 136, 2);
            return;
        }
        if (redrawMenu) {
            redrawMenu = false;
            fillSky();
            for (int index = 0; index < itemCount; index++) {
                int itemMode;
                if (index == menuSel) {
                    setFontMode(0);
                    itemMode = 0;
                } else {
                    setFontMode(3);
                    itemMode = 3;
                }
                drawMenuItem(y + index * 12, textBase, index, width, itemMode, 4);
            }
        }
    }

    /**
     * Level select draws the level number (glyph item+1) and text 4 on each row. In the pause menu
     * row 1 gets the same on/off rewrite as the main menu, from texts 5 and 6. Returns 0.
     */
    private static int drawMenuItem(int y, int textBase, int item, int width, int mode, int outline) {
        if (gameState == 17) {
            drawGlyph(7, item + 1, 114, y, mode, outline);
            drawHalo(4, 0, 64, y, width, mode, outline, 1);
            return 0;
        }
        int textIndex = item + textBase;
        if (gameState == 12 && item == 1) {
            int soundOnSize = textOffsets[5] - textOffsets[4];
            int soundOffSize = textOffsets[6] - textOffsets[5];
            int sizeSel = soundOn ? soundOnSize : soundOffSize;
            int srcRow = soundOn ? 5 : 6;
            int maxSize;
            for (int k = (maxSize = soundOnSize > soundOffSize ? soundOnSize : soundOffSize) - 1; k >= 0; k--) {
                textData[textOffsets[textIndex] - (maxSize - k)] = -2;
            }
            for (int k = sizeSel - 1; k >= 0; k--) {
                textData[textOffsets[textIndex] - k - 1] = textData[textOffsets[srcRow] - k - 1];
            }
        }
        drawHalo(textIndex, 0, 0, y, width, mode, outline, 2);
        return 0;
    }

    /**
     * The small font's palette sets the colour of all later small text.
     */
    private static void setFontMode(int mode) {
        frameSequences[7].selectPalette(mode);
    }

    /**
     * Draws a yes/no box with texts 106 and 107 and an arrow at the selected line; a second text
     * over 12 characters moves the lower arrow position to y 117.
     */
    public static void drawConfirm(Graphics graphics, boolean firstSelected) {
        String text;
        int length;
        int wrap = (length = (text = decodeString(107)).length()) > 12 ? 1 : 0;
        graphics.setClip(0, 0, 176, 208);
        screen.setClip(0, 0, 176, 218);
        screen.setColor(207, 89, 225);
        int boxH = wrap != 0 ? 77 : 60;
        screen.fillRect(0, 74, 176, boxH);
        screen.setColor(255, 255, 255);
        screen.drawRect(0, 74, 175, boxH);
        drawTextLine(106, 0, 84, 176, 2);
        drawTextLine(107, 0, 109, 176, 2);
        menuSel = firstSelected ? 0 : 1;
        int secondY = wrap != 0 ? 117 : 109;
        drawGlyph(8, 38, 6, menuSel % 2 == 0 ? 84 : secondY, 0, 1);
        menuNav(2);
    }

    /**
     * Draws soft-key labels in the bottom strip: the left text left-aligned and the right text
     * right-aligned; a negative index skips that side.
     */
    private static void drawBottomBars(int rightText, int leftText) {
        screen.setClip(0, 197, 176, 11);
        if (leftText >= 0) {
            drawHalo(leftText, 0, 0, 199, 176, 3, 4, 1);
        }
        if (rightText >= 0) {
            drawHalo(rightText, 0, 0, 199, 176, 3, 4, 3);
        }
    }

    /**
     * Picks the soft-key labels for the state; gameplay and unlisted states draw none.
     */
    private static void updateBars() {
        int right;
        int left;
        switch (gameState) {
            case 3:
            case 12:
            case 17:
                right = 9;
                left = 10;
                break;
            case 5:
                right = -2;
                left = 10;
                break;
            case 6:
            case 15:
                right = 11;
                left = -2;
                break;
            case 9:
            case 29:
                right = 7;
                left = 8;
                break;
            case 11:
                return;
            case 13:
                right = 15;
                left = 16;
                break;
            case 20:
                right = 13;
                left = -2;
                break;
            default:
                return;
        }
        drawBottomBars(right, left);
    }

    /**
     * Black screen with the logo centred; returns true once the tick passed in exceeds 20.
     */
    private static boolean drawSplash(int tick) {
        screen.setClip(0, 0, 176, 208);
        screen.setColor(0);
        screen.fillRect(0, 0, 176, 208);
        if (logoImage == null) {
            try {
                logoImage = Image.createImage("/gameloft.png");
            } catch (Exception ex) {
            }
        }
        if (logoImage != null) {
            screen.drawImage(logoImage, 88, 104, 3);
        }
        stateTick++;
        if (tick > 20) {
            return true;
        }
        return false;
    }

    /**
     * Draws the 32-pixel HUD below the view by translating to y 176. The background, three score
     * digits, energy icons 14 pixels apart and the hint icon are drawn only when needRepaint is
     * set, while the menuSprite animation is drawn every frame. A score of 457 shows 4, 5 and 7.
     */
    private static void drawHud() {
        screen.translate(0, 176);
        screen.setClip(0, 0, 176, 32);
        if (needRepaint) {
            screen.setColor(16711833);
            screen.fillRect(0, 0, 176, 32);
            menuSprite.setState(0, true);
            menuSprite.draw(-88, -32);
            menuSprite.setState(41, false);
            menuSprite.draw(-108, -10);
            screen.setClip(0, 0, 176, 208);
            setFontMode(0);
            frameSequences[7].draw(screen, Sprite.score / 100, 123, 12, 0);
            frameSequences[7].draw(screen, Sprite.score % 100 / 10, 131, 12, 0);
            frameSequences[7].draw(screen, Sprite.score % 100 % 10, 139, 12, 0);
            if (Sprite.player.energy > 0) {
                menuSprite.setState(37, false);
                for (int index = 0; index < Sprite.player.energy; index++) {
                    menuSprite.draw(-48 - index * 14, -12);
                }
            }
            if (Sprite.hintKind != 0) {
                Sprite hint;
                int hintAnim;
                switch (Sprite.hintKind) {
                    case 9:
                        hint = hintSprite;
                        hintAnim = 10;
                        hint.setState(hintAnim, false);
                        break;
                    case 11:
                    case 23:
                        hint = hintSprite;
                        hintAnim = 8;
                        hint.setState(hintAnim, false);
                        break;
                    case 15:
                        hint = hintSprite;
                        hintAnim = 6;
                        hint.setState(hintAnim, false);
                        break;
                    default:
                        break;
                }
                hintSprite.draw(-154, -23);
            }
        }
        // When the current menuSprite animation ends, the next is chosen from the player's mode
        // and offset by heroIndex (0 to 2).
        if (pendingMenu) {
            menuSprite.setState(34 + Sprite.heroIndex, true);
            pendingMenu = false;
        } else if (menuSprite.animDone) {
            Sprite target;
            int anim;
            switch (Sprite.player.mode) {
                case 4:
                    target = menuSprite;
                    anim = 19;
                    break;
                case 5:
                    target = menuSprite;
                    anim = 31;
                    break;
                case 6:
                    target = menuSprite;
                    anim = 28;
                    break;
                case 8:
                    if (Sprite.player.limit > 0) {
                        target = menuSprite;
                        anim = 19;
                        break;
                    }
                    target = menuSprite;
                    anim = 10;
                    break;
                default:
                    target = menuSprite;
                    anim = 10;
                    break;
            }
            target.setState(anim + Sprite.heroIndex, true);
        }
        Sprite offsetTarget;
        int offsetX;
        if (Sprite.heroIndex == 1) {
            offsetTarget = menuSprite;
            offsetX = -11;
        } else {
            offsetTarget = menuSprite;
            offsetX = -5;
        }
        offsetTarget.draw(offsetX, -32);
        screen.translate(0, -176);
        needRepaint = false;
    }

    /**
     * Dialogue box at y 156. On a state change coming from gameplay or a script, the map and
     * sprites are redrawn once behind it. The text is drawn four times offset by a pixel in mode 4
     * and once in mode 3 for an outline, three lines per page; the portrait frame stays in
     * progress between frames.
     */
    private static void drawDialogue() {
        if ((prevState == 20 || prevState == 11) && stateChanged) {
            drawMap(screen, camX, camY);
            for (byte i = 0; i < objectsAlive; i++) {
                drawOrder[i] = i;
            }
            sortObjects(0, objectsAlive - 1, drawOrder);
            for (int index = 0; index < objectsAlive; index++) {
                Sprite sprite;
                if ((sprite = objects[drawOrder[index]]).animData.sequence != null && sprite.kind == 0) {
                    sprite.animData.sequence.selectPalette(sprite.cycle);
                }
                sprite.animData.paint(sprite.frame, (sprite.posX >> 8) - camX, (sprite.posY >> 8) - camY, sprite.facingLeft, sprite.airborne);
            }
            if (Sprite.player.cycle == 1) {
                animations[1].paint(Sprite.player.frame, (Sprite.player.posX >> 8) - camX, (Sprite.player.posY >> 8) - camY, Sprite.player.facingLeft, Sprite.player.airborne);
            }
        }
        screen.translate(0, 156);
        if (stateChanged) {
            stateChanged = false;
            menuSprite.setState(39, true);
            menuSprite.draw(-88, -52);
            // Pick the speaker's portrait from the first two bytes of the message
            if (textStart == textResume) {
                // For example a first byte of 28 gives frame 1 and a second byte of 17 adds 13, so
                // frame 14 is shown; a first byte of 19 uses frame 38 with no addition.
                if (textData[textOffsets[Sprite.speaker.alertLevel - 1]] == 19) {
                    progress = 38;
                } else if (textData[textOffsets[Sprite.speaker.alertLevel - 1]] != 12) {
                    if (textData[textOffsets[Sprite.speaker.alertLevel - 1]] == 28) {
                        progress = 1;
                    } else if (textData[textOffsets[Sprite.speaker.alertLevel - 1]] == 10) {
                        progress = 2;
                    } else if (textData[textOffsets[Sprite.speaker.alertLevel - 1]] == 23) {
                        progress = savedSel;
                    } else if (textData[textOffsets[Sprite.speaker.alertLevel - 1]] == 27) {
                        if (savedSel != 2) {
                            progress = savedSel + 1;
                        } else {
                            progress = 0;
                        }
                    }
                } else {
                    progress = 0;
                }
                if (progress != 38) {
                    if (textData[textOffsets[Sprite.speaker.alertLevel - 1] + 1] == 17) {
                        progress += 13;
                    } else if (textData[textOffsets[Sprite.speaker.alertLevel - 1] + 1] == 28) {
                        progress += 16;
                    } else if (textData[textOffsets[Sprite.speaker.alertLevel - 1] + 1] == 29) {
                        progress += 22;
                    } else if (textData[textOffsets[Sprite.speaker.alertLevel - 1] + 1] == 14) {
                        progress += 25;
                    } else if (textData[textOffsets[Sprite.speaker.alertLevel - 1] + 1] == 21) {
                        progress += 28;
                    } else if (textData[textOffsets[Sprite.speaker.alertLevel - 1] + 1] == 10) {
                        progress += 31;
                    } else if (textData[textOffsets[Sprite.speaker.alertLevel - 1] + 1] == 15) {
                        progress += 43;
                    }
                }
            }
            screen.setClip(0, 0, 176, 208);
            textFlags = 16;
            setFontMode(4);
            drawTextLine(Sprite.speaker.alertLevel, 51, 10, 115, 20);
            drawTextLine(Sprite.speaker.alertLevel, 49, 10, 115, 20);
            drawTextLine(Sprite.speaker.alertLevel, 50, 11, 115, 20);
            drawTextLine(Sprite.speaker.alertLevel, 50, 9, 115, 20);
            textFlags = 1;
            setFontMode(3);
            drawTextLine(Sprite.speaker.alertLevel, 50, 10, 115, 20);
            textFlags = 0;
        }
        menuSprite.setState(progress, false);
        menuSprite.draw(-4, -44);
        screen.translate(0, -156);
        // Five frames after opening, lastSpeed becomes 3, which state 19 needs before keys advance
        // the text.
        if (Sprite.speaker.lastSpeed <= 2) {
            if (counter == 5) {
                Sprite.speaker.lastSpeed = 3;
            }
            counter++;
        }
        if (Sprite.speaker.lastSpeed == 4) {
            if (counter == 0) {
                Sprite.speaker.stunned = false;
            }
            counter--;
        }
        screen.setClip(0, 199, 176, 9);
        screen.setColor(5915292);
        screen.fillRect(0, 199, 176, 9);
        setFontMode(0);
        int barRight;
        int barLeft;
        // On the last page of the last text the left label is text 10 instead of 14.
        if (textResume == -1 && Sprite.speaker.alertLevel == Sprite.speaker.limit) {
            barRight = 13;
            barLeft = 10;
        } else {
            barRight = 13;
            barLeft = 14;
        }
        drawBottomBars(barRight, barLeft);
    }

    /**
     * Fills the screen with a vertical gradient row by row from the bottom, colours in 8.8 fixed
     * point: the bottom row is (167, 0, 157), each row adds 108, 107 and 108 in 256ths, and the
     * top row reaches about (254, 86, 244).
     */
    private static void fillSky() {
        screen.setClip(0, 0, 176, 208);
        int r = 42752;
        int g = 0;
        int b = 40192;
        int y = 208;
        while (true) {
            int current = y;
            y = current - 1;
            if (current <= 0) {
                return;
            }
            screen.setColor(r >> 8, g >> 8, b >> 8);
            screen.fillRect(0, y, 176, 1);
            r += 108;
            g += 107;
            b += 108;
        }
    }

    private static void drawLoadingBar() {
        int r = 42752;
        int g = 0;
        int b = 40192;
        int y = 208;
        while (true) {
            int current = y;
            y = current - 1;
            if (current <= 0) {
                break;
            }
            screen.setColor(r >> 8, g >> 8, b >> 8);
            screen.fillRect(0, y, 176, 1);
            r += 108;
            g += 107;
            b += 108;
        }
        // Loads the bar images on first use and frees them at 100 percent. The filled width is
        // progress*136/100, so 50 percent fills 68 pixels and centres the marker at x 88.
        if (loadingB == null) {
            try {
                loadingA = Image.createImage("/loading_1.png");
                loadingB = Image.createImage("/loading_2.png");
            } catch (Exception ex) {
            }
        }
        screen.drawImage(loadingB, 20, 178, 20);
        screen.setColor(16765696);
        screen.fillRect(24, 181, progress * 136 / 100, 3);
        screen.drawImage(loadingA, 20 + progress * 136 / 100, 178, 3);
        if (progress == 100) {
            loadingA = null;
            loadingB = null;
        }
    }

    /**
     * Rebuilds string index as Java text: each byte plus 55 is a character code, so byte 10 gives
     * code 65, and a two-byte marker is followed by an index into the inline table of extra
     * characters.
     */
    private static String decodeString(int index) {
        String result = "";
        int count;
        short start;
        if (index == 0) {
            count = textOffsets[index];
            start = 0;
        } else {
            count = textOffsets[index] - textOffsets[index - 1];
            start = textOffsets[index - 1];
        }
        short offset = start;
        for (int pos = 0; pos < count; pos++) {
            int matched = 1;
            for (int k = 0; k < markerLen; k++) {
                matched = matched != 0 && textData[pos + offset + k] == textMarker[k] ? 1 : 0;
            }
            if (matched != 0) {
                result = new StringBuffer().append(result)
                        .append(" !$5/.10^8:,\u00e0\u00e1\u00a1\u00e7\u00e9\u00fc-"
                        .charAt((char) (55 + textData[pos + offset + markerLen]) - 55)).toString();
                pos += markerLen;
            } else {
                result = new StringBuffer().append(result).append((char) (55 + textData[pos + offset])).toString();
            }
        }
        return result;
    }

    /**
     * Lays out string index with word wrap in maxW pixels and draws each line at x, centred for
     * align 2 or right-aligned for 3; returns the widest line. Glyph widths come from the font's
     * palette table plus 1; a -2 byte is a break point and -1 forces a line end. When a glyph
     * would pass maxW the line breaks at the last break point, or keeps growing if there is none
     * yet. Lines are 9 pixels apart, or 17 on the main and text menus.
     */
    private static int drawTextLine(int index, int x, int y, int maxW, int align) {
        int best = 0;
        if (index < 0 || busy) {
            return 0;
        }
        SpriteData[] data;
        int fontIdx;
        if (index < smallTextCount) {
            data = animations;
            fontIdx = 7;
        } else {
            data = animations;
            fontIdx = 8;
        }
        SpriteData font = data[fontIdx];
        int lines = 0;
        int count;
        short start;
        if (index == 0) {
            count = textOffsets[index];
            start = 0;
        } else {
            count = textOffsets[index] - textOffsets[index - 1];
            start = textOffsets[index - 1];
        }
        int pos = start;
        int lineStart = 0;
        int lineEnd = 0;
        int lineX = 0;
        // With paging flags 1 or 16 the first 3 bytes are a header read by drawDialogue and are
        // not printed, and layout resumes at textStart. Flag 256 pages without a header.
        if (textFlags != 0) {
            if (textFlags != 256) {
                pos += 3;
                count -= 3;
            }
            if ((lineStart = textStart) < 0) {
                lineStart = 0;
            }
            lineEnd = lineStart;
            lines = 0;
        }
        while (lineStart < count) {
            lineX = 0;
            int cand = -1;
            int candW = 0;
            while (lineEnd < count) {
                int code = textData[lineEnd + pos];
                int isMarker = 1;
                for (int k = 0; k < markerLen; k++) {
                    isMarker = isMarker != 0 && textData[lineEnd + pos + k] == textMarker[k] ? 1 : 0;
                }
                if (isMarker != 0) {
                    // A marker turns the next byte into glyph 64 plus its value, or 46 for 13, and
                    // the colour codes 64 and 66 take no width in paged text.
                    code = textData[lineEnd + pos + markerLen] == 13 ? 46 : 64 + textData[lineEnd + pos + markerLen];
                    lineEnd += markerLen;
                }
                // Doubled bytes 30, 91 and 34 are merged into the single glyphs 93, 92 and 47.
                if (lineEnd + pos + 1 < textData.length) {
                    if (code == 30 && textData[lineEnd + pos + 1] == 30) {
                        code = 93;
                        lineEnd++;
                    }
                    if (code == 91 && textData[lineEnd + pos + 1] == 91) {
                        code = 92;
                        lineEnd++;
                    }
                    if (code == 34 && textData[lineEnd + pos + 1] == 34) {
                        code = 47;
                        lineEnd++;
                    }
                }
                if (code == -1) {
                    lineEnd++;
                    break;
                }
                int glyphW = textFlags != 0 && (code == 66 || code == 64) ? 0
                        : (code > 0 ? font.palette[code << 1] : index < smallTextCount ? 3 : 5) + 1;
                // With maxW 100, lineX 96 and a 6-pixel glyph, the line ends at the last -2 and
                // the next line resumes just after it.
                if (lineX + glyphW <= maxW || cand < 0) {
                    lineX += glyphW;
                    if (code == -2) {
                        cand = lineEnd;
                        candW = lineX;
                    }
                    lineEnd++;
                    continue;
                }
                lineEnd = cand;
                if (cand > 0) {
                    lineEnd++;
                }
                lineX = candW;
                break;
            }
            // Lines far above or below the screen are measured but not drawn.
            if (y >= -9 && y <= 217) {
                int drawX = x;
                int offX;
                int dummyX;
                if (align == 3) {
                    offX = drawX;
                    dummyX = maxW - lineX;
                    drawX = offX + dummyX;
                } else if (align == 2) {
                    offX = drawX;
                    dummyX = (maxW - lineX) / 2;
                    drawX = offX + dummyX;
                }
                for (int sp = lineStart; sp < lineEnd; sp++) {
                    int glyph = textData[sp + pos];
                    int isMark = 1;
                    for (int k = 0; k < markerLen; k++) {
                        isMark = isMark != 0 && textData[sp + pos + k] == textMarker[k] ? 1 : 0;
                    }
                    if (isMark != 0) {
                        glyph = textData[sp + pos + markerLen] == 13 ? 46 : 64 + textData[sp + pos + markerLen];
                        sp += markerLen;
                    }
                    if (sp + pos + 1 < textData.length) {
                        if (glyph == 30 && textData[sp + pos + 1] == 30) {
                            glyph = 93;
                            sp++;
                        }
                        if (glyph == 91 && textData[sp + pos + 1] == 91) {
                            glyph = 92;
                            sp++;
                        }
                        if (glyph == 34 && textData[sp + pos + 1] == 34) {
                            glyph = 47;
                            sp++;
                        }
                    }
                    int nextX;
                    advance: {
                        if (glyph < 128) {
                            if (glyph == -1) {
                                break;
                            }
                            // Bytes outside 0 to 93, such as the -2 break, draw nothing but
                            // advance 4 pixels in the small font and 6 in the big one.
                            if (glyph < 0 || glyph > 93) {
                                nextX = drawX + (index < smallTextCount ? 4 : 6);
                                break advance;
                            }
                        }
                        if (index < smallTextCount) {
                            // Glyphs 64 and 66 switch the colour instead of being drawn
                            if (glyph == 64) {
                                if (textFlags == 1) {
                                    setFontMode(3);
                                    continue;
                                }
                                if (textFlags == 16) {
                                    setFontMode(2);
                                }
                                continue;
                            }
                            if (glyph == 66) {
                                if (textFlags == 1) {
                                    setFontMode(3);
                                    continue;
                                }
                                if (textFlags == 16) {
                                    setFontMode(4);
                                }
                                continue;
                            }
                            // In state 6 byte 39 ends the page; textResume points just past it.
                            if (gameState == 6 && glyph == 39) {
                                textResume = sp + 1;
                                if (lineX > best) {
                                    return lineX;
                                }
                                return best;
                            }
                            // Small-font glyphs above 71, except 74, are raised one pixel.
                            int yShift = glyph > 71 && glyph != 74 ? -1 : 0;
                            frameSequences[7].draw(screen, glyph, drawX, y + yShift, 0);
                        } else {
                            int glyphMode;
                            int glyphExtra;
                            // The big font gets palettes by state: 1 for the level banner, 2 with
                            // outline 3 for text 98 on the main menu, otherwise 0 with outline 1.
                            if (gameState == 14) {
                                glyphMode = 1;
                                glyphExtra = 0;
                            } else if (gameState == 5 && index == 98) {
                                glyphMode = 2;
                                glyphExtra = 3;
                            } else {
                                glyphMode = 0;
                                glyphExtra = 1;
                            }
                            drawGlyph(8, glyph, drawX, y, glyphMode, glyphExtra);
                        }
                        nextX = drawX + (FrameSequence.frameWidth + 1);
                    }
                    drawX = nextX;
                }
            }
            lineStart = lineEnd;
            if (lineEnd < count) {
                lines++;
            }
            // In dialogue modes a page holds three lines; textResume then points at the next line
            // for the next page.
            if (lines >= 3 && (textFlags & 0x11) != 0) {
                textResume = lineStart;
                if (lineX > best) {
                    return lineX;
                }
                return best;
            }
            if (gameState != 5 && gameState != 40) {
                y += 9;
            } else {
                y += 17;
            }
            best = best < lineX ? lineX : best;
        }
        // Reaching the end of the text in a paging mode sets textResume to -1.
        if (textFlags != 0) {
            textResume = -1;
        }
        if (lineX > best) {
            return lineX;
        }
        return best;
    }

    /**
     * Sets the scroll limits: a map 40 tiles wide gives maxCamX 40*18-176 = 544. The camera starts
     * at the origin.
     */
    private static void resetCamera() {
        maxCamX = mapWidth * 18 - 176;
        maxCamY = mapHeight * 18 - 176;
        camX = 0;
        camY = 0;
    }

    /**
     * Chooses a camera target from focusObject, limits the change from the current position to
     * camMargin per frame, then keeps the view on the map; with camMargin 8 and camX 100, a target
     * of 130 gives 108. Horizontally the player sits 58 pixels from the left when facing right and
     * 117 when facing left, and x holds still while facingLeft differs from prevFacingLeft.
     */
    private static void updateCamera() {
        if (freezeCam) {
            return;
        }
        int maxX = camX + camMargin;
        int minX = camX - camMargin;
        int maxY = camY + camMargin;
        int minY = camY - camMargin;
        int targetCamX;
        int targetCamY;
        if (focusObject == null) {
            targetCamX = 0;
            targetCamY = 0;
        } else if (focusObject.kind == 0) {
            if (focusObject.mode == 11) {
                targetCamX = (focusObject.posX >> 8) - 88;
                targetCamY = (focusObject.posY >> 8) - 117;
            } else {
                targetCamX = centerCam ? (focusObject.posX >> 8) - 88
                        : focusObject.prevFacingLeft == focusObject.facingLeft ? focusObject.facingLeft ? (focusObject.posX >> 8) - 117 : (focusObject.posX >> 8) - 58 : camX;
                // The player is placed 150 pixels from the top on levels 6 and 7 and 114 on
                // earlier ones; mode 2 puts it at 176, the bottom of the view.
                targetCamY = focusObject.mode == 2 ? (focusObject.posY >> 8) - 176 : levelIndex >= 6 ? (focusObject.posY >> 8) - 132 - 18 : (focusObject.posY >> 8) - 132 + 18;
            }
            if (focusObject.mode == 24) {
                targetCamX += focusObject.facingLeft ? -30 : 30;
            }
        } else {
            targetCamX = (focusObject.posX >> 8) - 58;
            targetCamY = (focusObject.posY >> 8) - 132 - 18;
        }
        if (targetCamX > maxX) {
            targetCamX = maxX;
        } else if (targetCamX < minX) {
            targetCamX = minX;
        }
        if (targetCamY > maxY) {
            targetCamY = maxY;
        } else if (targetCamY < minY) {
            targetCamY = minY;
        }
        if (targetCamX < 0) {
            targetCamX = 0;
        } else if (targetCamX > maxCamX) {
            targetCamX = maxCamX;
        }
        if (targetCamY < 0) {
            targetCamY = 0;
        } else if (targetCamY > maxCamY) {
            targetCamY = maxCamY;
        }
        // While auto-scrolling, x advances by scrollSpeed except during the fade; y still follows
        // the target.
        if (followCam) {
            if (!fadingIn) {
                camX += scrollSpeed;
            }
        } else {
            camX = targetCamX;
        }
        camY = targetCamY;
    }

    /**
     * Spawns the records that may appear and have no live sprite, then updates each live sprite,
     * except that an inactive one outside the view is removed with remove(false).
     */
    private static void updateObjects() {
        for (int index = 0; index < shapeCount; index++) {
            if (objectSlots[index] == -1 && isVisibleObj(levelData[levelOffsets[index] + 4], index << 2)) {
                addObject(index, true);
            }
        }
        // The loop bound is re-read every pass because update or remove may add or remove
        // objects. After a removal the same index holds a different object and is processed again.
        for (int index = 0; index < objectsAlive; index++) {
            Sprite sprite;
            if (!(sprite = objects[index]).active && !inView(sprite)) {
                sprite.remove(false);
            } else {
                sprite.update();
            }
            if (objectsRemoved) {
                index--;
                objectsRemoved = false;
            }
        }
    }

    /**
     * Decides whether an object record may spawn: its flag byte needs bit 8; bit 4 spawns it
     * anywhere, otherwise a focus object must exist and the view rectangle must overlap the
     * record's collider rectangle.
     */
    private static boolean isVisibleObj(int flags, int offset) {
        if ((flags & 8) != 0 && (flags & 0x10) != 1) {
            if ((flags & 4) != 0) {
                return true;
            }
            if (focusObject == null) {
                return false;
            }
            short x1 = colliders[offset++];
            short y1 = colliders[offset++];
            if (camX + 176 >= x1 && camY + 176 >= y1) {
                short x2 = colliders[offset++];
                short y2 = colliders[offset];
                if (camX <= x2 && camY <= y2) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Checks the sprite's pixel position against the view widened on every side by actionTimer;
     * with actionTimer 20 and camX 0, x from -20 to 195 counts.
     */
    static boolean inView(Sprite sprite) {
        int x = sprite.posX >> 8;
        int y = sprite.posY >> 8;
        int radius = sprite.actionTimer;
        if (y < camY + 176 + radius && y >= camY - radius && x < camX + 176 + radius && x >= camX - radius) {
            return true;
        }
        return false;
    }

    /**
     * Takes the next free pool entry. For a level record (placed) the slot is the record index,
     * its state is read from levelData and flag bit 8 is set in the record. Otherwise slot is an
     * animation id and the sprite takes the first free run-time slot from 250 to 279. Returns null
     * when all 32 are live.
     */
    public static Sprite addObject(int slot, boolean placed) {
        if (objectsAlive < 32) {
            Sprite sprite;
            (sprite = objects[objectsAlive]).poolIndex = objectsAlive;
            if (!placed) {
                for (int index = 250; index < 280; index++) {
                    if (objectSlots[index] == -1) {
                        sprite.slot = index;
                        objectSlots[index] = objectsAlive;
                        break;
                    }
                }
                sprite.setAnimation(slot);
            } else {
                sprite.slot = slot;
                objectSlots[slot] = objectsAlive;
                sprite.readState(levelData, levelOffsets[slot]);
                levelData[levelOffsets[slot] + 4] |= 8;
            }
            objectsAlive++;
            sprite.init();
            return sprite;
        }
        return null;
    }

    /**
     * Removes a sprite by moving the last live sprite into its pool entry, so live ones stay in 0
     * to objectsAlive-1. With 5 live and pool index 1 removed, the sprite at 4 moves to 1 and its
     * slot mapping and scriptObject follow it. With save, a level record's state is written back
     * so a later spawn reads it.
     */
    public static void removeObject(Sprite sprite, boolean save) {
        int slot = sprite.slot;
        objectSlots[slot] = -1;
        if (save && slot < 250) {
            sprite.writeState(levelData, levelOffsets[slot]);
        }
        objectsAlive--;
        if (sprite.poolIndex != objectsAlive) {
            objectsRemoved = true;
            short oldIndex = sprite.poolIndex;
            if (objects[objectsAlive].slot >= 0) {
                objectSlots[objects[objectsAlive].slot] = oldIndex;
            }
            if (scriptObject == sprite) {
                scriptObject = objects[objectsAlive];
            }
            objects[oldIndex] = objects[objectsAlive];
            objects[oldIndex].poolIndex = oldIndex;
            objects[objectsAlive] = sprite;
        }
        sprite.reset();
    }

    /**
     * Empties the pool and every slot mapping before a level loads.
     */
    private static void resetObjectPool() {
        for (int index = 0; index < 32; index++) {
            objects[index].reset();
        }
        for (int index = 0; index < 280; index++) {
            objectSlots[index] = -1;
        }
        objectsAlive = 0;
    }

    /**
     * Live sprite for a slot, or null when the slot is negative or has no sprite.
     */
    static Sprite objectAt(int slot) {
        if (slot >= 0 && objectSlots[slot] >= 0) {
            return objects[objectSlots[slot]];
        }
        return null;
    }

    /**
     * Tests bit 0x10 of a record's flag byte.
     */
    static boolean recordDone(int slot) {
        if ((levelData[levelOffsets[slot] + 4] & 0x10) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Layer-2 value at tile (x, y); a tile outside the map gives 1.
     */
    public static int mapValue(int x, int y) {
        int index;
        if ((index = tileIndex(x, y)) < 0) {
            return 1;
        }
        byte value;
        if ((value = tileMap[2][index]) == -1) {
            return -1;
        }
        return value;
    }

    /**
     * Writes value into layer 2 for every tile the sprite's hitbox covers, skipping tiles outside
     * the map; a sprite at x 40 with hitbox x from 0 to 20 covers columns 2 and 3.
     */
    public static void markTiles(Sprite sprite, int value) {
        int left = ((sprite.posX >> 8) + sprite.hitbox[0]) / 18;
        int right = ((sprite.posX >> 8) + sprite.hitbox[2]) / 18;
        int top = ((sprite.posY >> 8) + sprite.hitbox[1]) / 18;
        int bottom = ((sprite.posY >> 8) + sprite.hitbox[3]) / 18;
        for (int tx = left; tx <= right; tx++) {
            for (int ty = top; ty <= bottom; ty++) {
                int index;
                if ((index = tileIndex(tx, ty)) >= 0) {
                    tileMap[2][index] = (byte) value;
                }
            }
        }
    }

    /**
     * Reads layer 2 upward from the tile holding fixed-point point (x, y): entry 0 is that tile
     * and entry n the tile n rows above, up to count; off-map tiles read as 1. The same buffer is
     * returned on each call, so a later call overwrites earlier results.
     */
    public static byte[] columnTypes(int x, int y, int count) {
        int col = x < 0 ? -1 : (x >> 8) / 18;
        int row = y < 0 ? -1 : (y >> 8) / 18;
        for (int step = 0; step <= count; step++) {
            columnBuf[step] = -1;
            int index;
            byte[] out;
            int outIdx;
            byte outVal;
            if ((index = tileIndex(col, row - step)) >= 0) {
                byte value = tileMap[2][index];
                out = columnBuf;
                outIdx = step;
                outVal = value;
            } else {
                out = columnBuf;
                outIdx = step;
                outVal = 1;
            }
            out[outIdx] = outVal;
        }
        return columnBuf;
    }

    /**
     * Layer-2 value at a fixed-point position: x 9216 is pixel 36 and tile column 2.
     */
    public static int tileAt(int x, int y) {
        return mapValue((x >> 8) / 18, (y >> 8) / 18);
    }

    /**
     * Row-major index, or -1 off the map.
     */
    private static int tileIndex(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            return y * mapWidth + x;
        }
        return -1;
    }

    private static void loadSaveRecord() {
        try {
            RecordStore store;
            // One record in store "TS" holds bestLevel as a single byte. With no record yet the
            // value stays 0.
            if ((store = RecordStore.openRecordStore("TS", true)).getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }
            store.getRecord(1, saveBuf, 0);
            bestLevel = saveBuf[0];
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Stores bestLevel as one byte in record 1, adding the record on the first save; errors are
     * ignored.
     */
    private static void saveRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("TS", true);
            saveBuf[0] = (byte) bestLevel;
            if (store.getNumRecords() == 0) {
                store.addRecord(saveBuf, 0, 1);
            } else {
                store.setRecord(1, saveBuf, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Loads the 12 entries of /sound.bin into memory streams in order, then closes the file
     * whatever index was asked for.
     */
    private static void loadSounds(int soundFile) {
        try {
            DataInputStream stream = openEntry("/sound.bin", soundFile);
            if (sounds == null) {
                sounds = new ByteArrayInputStream[12];
            }
            for (int index = 0; index < 12; index++) {
                try {
                    byte[] buf = new byte[readEntryLen(index)];
                    readBytes(stream, buf, 0, buf.length);
                    sounds[index] = new ByteArrayInputStream(buf);
                } catch (Exception ex) {
                }
            }
            finishStream(stream);
        } catch (Exception ex) {
        }
    }

    /**
     * Does nothing with sound off or for ids 0 to 5. Loads the sound entries on first need, leaves
     * a tune that is already playing (state 400 is STARTED), and otherwise replaces the player
     * with a MIDI player on the rewound entry at volume 50.
     */
    static void playMusic(int id) {
        if (!soundOn) {
            return;
        }
        if (id != 0 && id != 1 && id != 2 && id != 3 && id != 4 && id != 5) {
            if (sounds == null || sounds != null && sounds[id] == null) {
                loadSounds(0);
            }
            if (music != null && id == musicId && music.getState() == 400) {
                return;
            }
            stopMusic();
            musicId = id;
            try {
                sounds[id].reset();
                music = Manager.createPlayer(sounds[id], "audio/midi");
                music.realize();
                music.prefetch();
                ((VolumeControl) ((Controllable) music).getControl("VolumeControl")).setLevel(50);
                music.start();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Closes the player; with none, the exception is caught and ignored.
     */
    private static void stopMusic() {
        try {
            music.close();
            music = null;
        } catch (Exception ex) {
        }
    }

    /**
     * On return to the screen, key state is cleared and every redraw flag set, because the display
     * may have been covered.
     */
    public final void showNotify() {
        if (gameState == 5) {
            playMusic(6);
        }
        clearInput();
        redrawMenu = true;
        if (gameState == 12) {
            menuSel = 0;
        }
        stateChanged = true;
        needsRedraw = true;
        needRepaint = true;
    }

    /**
     * On interruption music stops, and gameplay, dialogue, scripts and state 31 are saved and
     * replaced by the pause menu, which can restore them.
     */
    public final void hideNotify() {
        clearInput();
        stopMusic();
        if (gameState == 11 || gameState == 31 || gameState == 20 || gameState == 19) {
            savedTick = stateTick;
            savedPrevState = prevState;
            savedState = gameState;
            setState(12);
        }
    }

    /**
     * Runs one frame of the path script chosen by scriptObject.alertLevel - 1; paint calls it in
     * state 20. Steps are 8 bytes and a step is pending while its duration byte is above 0. When
     * none remain the script ends: control may pass to another kind-0 sprite, the player lands,
     * state 11 is set directly and scriptObject is released.
     */
    private static void stepPath() {
        clearInput();
        if (pathSteps == null) {
            if (pathData == null || scriptObject == null) {
                return;
            }
            pathSteps = pathData[scriptObject.alertLevel - 1];
            pathIdx = 0;
            progress = 0;
        }
        int pos;
        // Finished steps are skipped and pathIdx moves past them, so the next frame starts at the
        // first pending step.
        for (pos = pathIdx * 8; pos < pathSteps.length && pathSteps[pos + 2] == 0; pos += 8) {
            pathIdx++;
        }
        if (pos >= pathSteps.length) {
            busy = false;
            pathSteps = null;
            // When the script object faces left, the player is replaced by the first other kind-0
            // sprite, given energy 4 and depth 60, and made the camera focus.
            if (scriptObject.facingLeft) {
                for (int index = 0; index < objectsAlive; index++) {
                    Sprite sprite;
                    if ((sprite = objects[index]).kind == 0 && sprite != Sprite.player) {
                        Sprite.player.remove(true);
                        Sprite.player = sprite;
                        focusObject = sprite;
                        Sprite.player.depth = 60;
                        Sprite.player.energy = 4;
                        objectsRemoved = false;
                        Sprite.heroIndex = sprite.cycle;
                        break;
                    }
                }
            }
            gameState = 11;
            Sprite.player.dropToGround();
            Sprite sub;
            int newState;
            // comboCount 19 puts the carrier in state 7 with energy 10 and the player in mode 19;
            // otherwise the player returns to mode 0.
            if (Sprite.player.comboCount == 19) {
                Sprite.player.carrier.setState(7, false);
                Sprite.player.carrier.energy = 10;
                sub = Sprite.player;
                newState = 19;
            } else {
                sub = Sprite.player;
                newState = 0;
            }
            sub.mode = newState;
            mapDirty = true;
            focusObject.prevFacingLeft = focusObject.facingLeft;
            scriptObject.stunned = false;
            scriptObject.done = true;
            scriptObject = null;
            return;
        }
        // Each path step is 8 bytes: kind, group, duration, target/slot, anim or y, flip
        for (int step = 0; pos < pathSteps.length && (pathSteps[pos + 1] == step || pathSteps[pos + 1] <= -1) && 9 * progress >= 38; step = -1, pos += 8) {
            // Steps run only after the bars have closed (9*progress >= 38). The first pending step
            // runs if its group byte is 0 or negative, and later ones join the same frame while
            // their group is negative. A run step has its duration cut by one and its group set to
            // -2, so later frames keep counting it down while the sprite change below, which needs
            // a group above -2, is not repeated.
            if (pathSteps[pos] == 0) {
                if (pathSteps[pos + 3] == -1) {
                    stepX = 0;
                    stepY = 0;
                } else {
                    // Camera targets are in 16-pixel units. The step is recomputed from the
                    // current camera each time, so 32 pixels over 4 frames moves 8 per frame.
                    targetX = (pathSteps[pos + 3] & 0xff) * 16;
                    targetY = (pathSteps[pos + 4] & 0xff) * 16;
                    int dy;
                    if (pathSteps[pos + 2] != 0) {
                        stepX = (targetX - camX) / pathSteps[pos + 2];
                        dy = (targetY - camY) / pathSteps[pos + 2];
                    } else {
                        stepX = targetX - camX;
                        dy = targetY - camY;
                    }
                    stepY = dy;
                    stepLeft = pathSteps[pos + 2];
                }
            } else {
                // Sprite steps set the slot's facing, state and animation; a kind-22 sprite turned
                // to face left opens dialogue (state 19).
                byte slot = pathSteps[pos + 3];
                if (pathSteps[pos + 1] > -2 && objectSlots[slot] != -1) {
                    if (pathSteps[pos + 5] == 1) {
                        objects[objectSlots[slot]].facingLeft = true;
                        if (objects[objectSlots[slot]].kind == 22) {
                            setState(19);
                        }
                    } else {
                        objects[objectSlots[slot]].facingLeft = false;
                    }
                    objects[objectSlots[slot]].setState(pathSteps[pos + 4], true);
                    if (objects[objectSlots[slot]].kind == 22) {
                        objects[objectSlots[slot]].setState(40, true);
                    }
                    if ((objects[objectSlots[slot]].abilityFlags & 6) != 0) {
                        objects[objectSlots[slot]].refreshMoveEntry();
                    }
                    objects[objectSlots[slot]].frameTimer--;
                }
            }
            pathSteps[pos + 2]--;
            pathSteps[pos + 1] = -2;
        }
        // Sprites keep updating during the script; the camera then moves one pan step.
        updateObjects();
        if (stepX == 0 && stepY == 0 || stepLeft <= 0) {
            if (stepLeft <= 0) {
                stepX = 0;
                stepY = 0;
            }
        } else {
            camX += stepX;
            camY += stepY;
            stepLeft--;
        }
        // While fast-forwarding nothing is drawn, but every live sprite advances a frame.
        if (!busy) {
            drawMap(screen, camX, camY);
            resetObjects();
        } else {
            for (int index = 0; index < objectsAlive; index++) {
                objects[index].nextFrame();
            }
        }
        drawHud();
        screen.setColor(0);
        screen.setClip(0, 0, 176, 208);
        screen.fillRect(0, 0, 176, 9 * progress);
        screen.fillRect(0, 208 - 9 * progress, 176, 9 * progress);
        updateBars();
        // Bars close 9 pixels per frame; until they reach 38 pixels, pathIdx is reset each frame.
        if (9 * progress < 38) {
            progress++;
            pathIdx = 0;
        }
    }

    /**
     * Brings the back buffer up to date for a view at (x, y) and copies the view to the screen. A
     * full redraw happens only when mapDirty is set; otherwise only the newly uncovered tile
     * columns or rows are drawn.
     */
    private static void drawMap(Graphics graphics, int x, int y) {
        int tx0 = x / 18;
        int tx1 = (x + 176) / 18;
        int ty0 = y / 18;
        int ty1 = (y + 176) / 18;
        if (mapDirty) {
            mapDirty = false;
            drawTiles(tx0, ty0, tx1, ty1);
            drawMinX = tx0;
            drawMinY = ty0;
            drawMaxX = tx1;
            drawMaxY = ty1;
        }
        if (tx0 != drawMinX || tx1 != drawMaxX) {
            if (tx1 > drawMaxX) {
                drawTiles(drawMaxX + 1, ty0, tx1, ty1);
            } else if (tx0 < drawMinX) {
                drawTiles(tx0, ty0, drawMinX - 1, ty1);
            }
            drawMinX = tx0;
            drawMaxX = tx1;
        }
        if (ty0 != drawMinY || ty1 != drawMaxY) {
            if (ty1 > drawMaxY) {
                drawTiles(tx0, drawMaxY + 1, tx1, ty1);
            } else if (ty0 < drawMinY) {
                drawTiles(tx0, ty0, tx1, drawMinY - 1);
            }
            drawMinY = ty0;
            drawMaxY = ty1;
        }
        // The back buffer wraps around, so the view may need up to four blits
        int px0 = x % bufferW;
        // For x 190, px0 is 190 and px1 is 366 % 198 = 168, so the buffer strip from 190 to 198
        // goes to screen x 0 and the strip from 0 to 168 to screen x 8.
        int py0 = y % bufferH;
        int px1 = (x + 176) % bufferW;
        int py1 = (y + 176) % bufferH;
        Graphics g1;
        int sx;
        int sy;
        int sw;
        int sh;
        int dx;
        int dy;
        if (px1 > px0) {
            if (py1 > py0) {
                g1 = graphics;
                sx = px0;
                sy = py0;
                sw = 176;
                sh = 176;
                dx = 0;
                dy = 0;
            } else {
                drawBlitRegion(graphics, px0, py0, 176, 176 - py1, 0, 0);
                g1 = graphics;
                sx = px0;
                sy = 0;
                sw = 176;
                sh = py1;
                dx = 0;
                dy = 176 - py1;
            }
        } else if (py1 > py0) {
            drawBlitRegion(graphics, px0, py0, 176 - px1, 176, 0, 0);
            g1 = graphics;
            sx = 0;
            sy = py0;
            sw = px1;
            sh = 176;
            dx = 176 - px1;
            dy = 0;
        } else {
            drawBlitRegion(graphics, px0, py0, 176 - px1, 176 - py1, 0, 0);
            drawBlitRegion(graphics, px0, 0, 176 - px1, py1, 0, 176 - py1);
            drawBlitRegion(graphics, 0, py0, px1, 176 - py1, 176 - px1, 0);
            g1 = graphics;
            sx = 0;
            sy = 0;
            sw = px1;
            sh = py1;
            dx = 176 - px1;
            dy = 176 - py1;
        }
        drawBlitRegion(g1, sx, sy, sw, sh, dx, dy);
    }

    /**
     * Draws the tiles in the given range into the back buffer at positions wrapped modulo 198.
     * Each tile's layers are drawn into the 18 by 18 scratch image, layer 1 over layer 0, and that
     * image is copied to the buffer; a value of 255 is empty. The low 7 bits pick the frame: with
     * 10 tiles per row, frame 23 comes from x 54, y 36.
     */
    private static void drawTiles(int tx0, int ty0, int tx1, int ty1) {
        int startX = tx0 * 18 % bufferW;
        int curY = ty0 * 18 % bufferH;
        for (int ty = ty0; ty <= ty1; ty++) {
            int curX = startX;
            for (int tx = tx0; tx <= tx1; tx++) {
                for (int layer = 0; layer < 2; layer++) {
                    int index;
                    int value;
                    if ((index = tileIndex(tx, ty)) >= 0 && (value = tileMap[layer][index] & 0xff) != 255) {
                        int frame = value & 0x7f;
                        byte cols = tileCols[layer];
                        int srcY = frame / cols * 18;
                        int srcX = frame % cols * 18;
                        int mode = 0;
                        // High bit marks a horizontally mirrored tile
                        if ((tileMap[layer][index] & 0x80) != 0) {
                            // Mirroring flips the whole kit, so the source x is measured from the
                            // far edge.
                            mode = 8192;
                            srcX = tileImages[layer].getWidth() - srcX - 18;
                        }
                        if (mode == 0) {
                            tmpGraphics.drawImage(tileImages[layer], -srcX, -srcY, 20);
                        } else {
                            directTmp.drawImage(tileImages[layer], -srcX, -srcY, 20, mode);
                        }
                        backGraphics.drawImage(tmpImage, curX, curY, 20);
                    }
                }
                curX += 18;
                if (curX >= bufferW) {
                    curX -= bufferW;
                }
            }
            curY += 18;
            if (curY >= bufferH) {
                curY -= bufferH;
            }
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer shifted so that (srcX, srcY)
     * lands at (dstX, dstY).
     */
    private static void drawBlitRegion(Graphics graphics, int srcX, int srcY, int w, int h, int dstX, int dstY) {
        graphics.setClip(dstX, dstY, w, h);
        graphics.drawImage(backBuffer, dstX - srcX, dstY - srcY, 20);
    }

    /**
     * Draws a glyph with a one-pixel outline: four offset copies in palette extra, then the glyph
     * itself in palette mode. Some glyph ranges are shifted up 4 pixels and glyph 63 down 4.
     */
    public static void drawGlyph(int fontIdx, int glyph, int x, int y, int mode, int extra) {
        int yOff = glyph > 41 && glyph < 45 || glyph > 45 && glyph < 62 ? -4 : glyph == 63 ? 4 : 0;
        if (fontIdx == 7) {
            setFontMode(extra);
        } else {
            frameSequences[8].selectPalette(extra);
        }
        frameSequences[fontIdx].draw(screen, glyph, x + 1, y + yOff, 0);
        frameSequences[fontIdx].draw(screen, glyph, x - 1, y + yOff, 0);
        frameSequences[fontIdx].draw(screen, glyph, x, y - 1 + yOff, 0);
        frameSequences[fontIdx].draw(screen, glyph, x, y + 1 + yOff, 0);
        if (fontIdx == 7) {
            setFontMode(mode);
        } else {
            frameSequences[8].selectPalette(mode);
        }
        frameSequences[fontIdx].draw(screen, glyph, x, y + yOff, 0);
    }

    /**
     * Same outline for a whole text: four offset copies in palette outline, then the text in
     * palette mode.
     */
    private static void drawHalo(int textIndex, int dx, int x, int y, int width, int mode, int outline, int align) {
        screen.setClip(0, 0, 176, 208);
        setFontMode(outline);
        drawTextLine(textIndex, x - 1 + dx, y, width, align);
        drawTextLine(textIndex, x + 1 + dx, y, width, align);
        drawTextLine(textIndex, x + dx, y + 1, width, align);
        drawTextLine(textIndex, x + dx, y - 1, width, align);
        setFontMode(mode);
        drawTextLine(textIndex, x + dx, y, width, align);
    }
}
