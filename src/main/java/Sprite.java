import java.util.Random;

public final class Sprite {

    /**
     * Positions and velocities are 8.8 fixed point: >> 8 gives pixels, and pixels / 18 gives the
     * tile index.
     */
    int posX;
    int posY;
    int depth;
    int velX;
    int velY;
    int accelX;
    int accelY;
    SpriteData animData;
    int kind;
    int state;
    int frame;
    int frameTicks;
    int groupStep;
    int frameTimer;
    boolean animDone;
    int stateTicks;
    int mode;
    int comboCount;
    int modeTicks;
    int slot;
    short poolIndex;
    short[] behavior;
    public boolean facingLeft;
    public boolean airborne;
    public boolean active;
    public boolean stunned;
    public boolean prevFacingLeft;
    public boolean done;
    /**
     * Pixel offsets from the position: [0] and [2] are the left and right edges, [1] and [3] the
     * top and bottom edges used by the probes.
     */
    short[] hitbox = new short[4]; // hitbox
    short[] boundsB = new short[4]; // bounds
    int actionTimer;
    int targetY;
    int energy = 2;
    byte cycle = 0;
    static Sprite speaker;
    static boolean bonusFlag;
    static Sprite activeInstance;
    Sprite carrier;
    static int score;
    static int chainPopupTicks;
    static final Random random = new Random();
    private static byte fastFallFlag;
    public static byte animPhase;
    public static byte heroIndex;
    private static boolean sliding;
    public static int respawnX;
    public static int respawnY;
    private static boolean respawnFacingLeft;
    public static byte hintKind;
    public static int bonusCounter;
    public static int bonusA;
    public static Sprite focusSprite;
    public static boolean positionSet;
    public static byte bossPhase;
    public static int anchorX;
    public static int anchorY;
    public static int swingWidth;
    public static int swingHeight;
    public static int startX;
    public static int startY;
    public static int swingStepX;
    public static int swingStepY;
    /**
     * Sixteen steps rising as i * i to 16, then mirrored up to 32 at index 8 and back down.
     */
    public static int[] easeTable = {0, 1, 4, 9, 16, 23, 28, 31, 32, 31, 28, 23, 16, 9, 4, 1};
    /**
     * Eight steps rising as 2 * i * i to 32 at index 4, then mirrored.
     */
    public static int[] arcTable = {0, 2, 8, 18, 32, 18, 8, 2};
    public static Sprite bonusSprite = null;
    public static byte deathCount;
    private byte[] animBytes;
    private short[] extraData;
    private short[][] frameSets;
    private short[] frameIndices;
    public int flags;
    public int animX;
    public int animKind;
    public int abilityFlags;
    public boolean active2;
    public static Sprite player;
    public int targetIndex;
    public int alignX;
    public int countdown;
    public int alertLevel;
    public int limit;
    public int maxX;
    public int lastSpeed;
    private int pendingArg;
    private int pendingCommand;
    private int pendingDuration;
    private boolean invincible;
    private int hitsLeft;
    public static final byte[] stateParams = {
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 7,
        (byte) 38,
        (byte) 3,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 7,
        (byte) 4,
        (byte) 11,
        (byte) 5,
        (byte) 16,
        (byte) 6,
        (byte) 22,
        (byte) 16,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 41,
        (byte) 2,
        (byte) 43,
        (byte) 4,
        (byte) 47,
        (byte) 21
    };
    public static final short[] transitionData = {
        (short) -9,
        (short) 0,
        (short) 21,
        (short) 1,
        (short) 33,
        (short) 33,
        (short) 32,
        (short) 2,
        (short) 0,
        (short) 1,
        (short) -11,
        (short) 3,
        (short) 29,
        (short) 1,
        (short) 1,
        (short) 1,
        (short) 0,
        (short) 8196,
        (short) 17,
        (short) 8196,
        (short) -2,
        (short) 12288,
        (short) -3,
        (short) 1,
        (short) -4,
        (short) 5,
        (short) 17,
        (short) 4098,
        (short) 0,
        (short) 12289,
        (short) 2,
        (short) 22,
        (short) 3,
        (short) 7,
        (short) 4,
        (short) 7,
        (short) 23,
        (short) 8,
        (short) 24,
        (short) 7,
        (short) 27,
        (short) 12290,
        (short) 31,
        (short) 6,
        (short) (byte) 5,
        (short) (byte) 7,
        (short) (byte) 7,
        (short) (byte) 7,
        (short) (byte) 12,
        (short) (byte) 9,
        (short) (byte) 11,
        (short) (byte) 10,
        (short) (byte) 6,
        (short) (byte) 9,
        (short) (byte) 8,
        (short) (byte) 11,
        (short) (byte) 9,
        (short) (byte) 10,
        (short) (byte) 10,
        (short) (byte) 26,
        (short) (byte) 13,
        (short) (byte) 12,
        (short) (byte) 14,
        (short) (byte) 13,
        (short) (byte) 15,
        (short) (byte) 7,
        (short) (byte) 18,
        (short) (byte) 14,
        (short) (byte) 19,
        (short) (byte) 13,
        (short) -10,
        (short) (byte) 15,
        (short) -12,
        (short) (byte) 16,
        (short) -13,
        (short) (byte) 17,
        (short) (byte) 5,
        (short) (byte) 16,
        (short) (byte) 16,
        (short) (byte) 18,
        (short) (byte) 20,
        (short) (byte) 18,
        (short) 6400,
        (short) 22,
        (short) 14080,
        (short) 21,
        (short) 3150,
        (short) 7,
        (short) 3150,
        (short) 5,
        (short) 4410,
        (short) 19,
        (short) 1890,
        (short) 20,
        (short) -12,
        (short) 16,
        (short) -18,
        (short) 31,
        (short) -16,
        (short) 26,
        (short) 22,
        (short) 24,
        (short) 41,
        (short) 24,
        (short) 45,
        (short) 24,
        (short) 23,
        (short) 25,
        (short) 27,
        (short) 26,
        (short) 43,
        (short) 27,
        (short) 44,
        (short) 28,
        (short) 47,
        (short) 29,
        (short) 48,
        (short) 30,
        (short) 15,
        (short) 17,
        (short) 30,
        (short) 27,
        (short) 31,
        (short) 27,
        (short) 32,
        (short) 27,
        (short) 40,
        (short) 30,
        (short) 8,
        (short) 32,
        (short) 16,
        (short) 32,
        (short) 34,
        (short) 32,
        (short) -19,
        (short) 27
    };
    public static final short[][] collisionTable = {
        {(short) 19, (short) 4098, (short) -1},
        {(short) 19, (short) 4098, (short) -1},
        {(short) 6, (short) 6, (short) 23},
        {(short) 6, (short) 6, (short) 8215}
    };
    public static final short[] moveData = {
        (short) 2,
        (short) 21,
        (short) 0,
        (short) 6,
        (short) 0,
        (short) 0,
        (short) 2,
        (short) 30,
        (short) 136,
        (short) 2,
        (short) 29,
        (short) 0,
        (short) 6,
        (short) 1,
        (short) 1,
        (short) 7,
        (short) 17,
        (short) 0,
        (short) 776,
        (short) 27,
        (short) 0,
        (short) 7,
        (short) 0,
        (short) 0,
        (short) 8,
        (short) 24,
        (short) 32,
        (short) 9,
        (short) 13,
        (short) 4224,
        (short) 9,
        (short) 12,
        (short) 16520,
        (short) 9,
        (short) 10,
        (short) 4232,
        (short) 9,
        (short) 14,
        (short) 0,
        (short) 9,
        (short) 15,
        (short) 0,
        (short) 9,
        (short) 19,
        (short) 512,
        (short) 9,
        (short) 25,
        (short) 0,
        (short) 3,
        (short) 16,
        (short) 386,
        (short) 3,
        (short) 5,
        (short) 0,
        (short) 4,
        (short) -2,
        (short) 384,
        (short) 7,
        (short) 1,
        (short) 1,
        (short) 7,
        (short) 2,
        (short) 0,
        (short) 8,
        (short) 23,
        (short) 0,
        (short) 8,
        (short) 3,
        (short) 0,
        (short) 8,
        (short) 31,
        (short) 0,
        (short) 265,
        (short) 5,
        (short) 8192,
        (short) 2057,
        (short) 8,
        (short) 136,
        (short) 1289,
        (short) 11,
        (short) 16524,
        (short) 1545,
        (short) 6,
        (short) 128,
        (short) 265,
        (short) 7,
        (short) 8192,
        (short) 1545,
        (short) 9,
        (short) 128,
        (short) 1545,
        (short) 18,
        (short) 16512,
        (short) 3,
        (short) 20,
        (short) 386,
        (short) 265,
        (short) 25,
        (short) 0,
        (short) 6,
        (short) 30,
        (short) 1,
        (short) 2,
        (short) 22,
        (short) 384,
        (short) 2,
        (short) 16,
        (short) 384,
        (short) 2,
        (short) 20,
        (short) 384
    };
    public static final byte[] stateBytes = {
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 1,
        (byte) 1,
        (byte) 4,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 5,
        (byte) 4,
        (byte) 9,
        (byte) 6,
        (byte) 15,
        (byte) 9,
        (byte) 24,
        (byte) 19,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 43,
        (byte) 3,
        (byte) 46,
        (byte) 10,
        (byte) 56,
        (byte) 24
    };
    public static final short[] collisionData = {
        (short) 0,
        (short) 0,
        (short) 24,
        (short) 1,
        (short) 16,
        (short) 1,
        (short) 27,
        (short) 2,
        (short) 31,
        (short) 2,
        (short) -2,
        (short) 3,
        (short) 0,
        (short) 8196,
        (short) 1,
        (short) 8196,
        (short) 2,
        (short) 4096,
        (short) -3,
        (short) 0,
        (short) -4,
        (short) 6,
        (short) 15,
        (short) 7,
        (short) -7,
        (short) 7,
        (short) 1,
        (short) 8,
        (short) 0,
        (short) 8,
        (short) 6,
        (short) 7,
        (short) 3,
        (short) 9,
        (short) -14,
        (short) 8202,
        (short) 5,
        (short) 7,
        (short) 7,
        (short) 11,
        (short) 11,
        (short) 12,
        (short) 12,
        (short) 13,
        (short) 13,
        (short) 14,
        (short) 10,
        (short) 15,
        (short) 16,
        (short) 7,
        (short) 18,
        (short) 7,
        (short) 23,
        (short) 21,
        (short) 22,
        (short) 22,
        (short) 17,
        (short) 21,
        (short) 19,
        (short) 23,
        (short) 20,
        (short) 22,
        (short) 21,
        (short) 33,
        (short) 24,
        (short) 24,
        (short) 25,
        (short) 25,
        (short) 26,
        (short) 7,
        (short) 28,
        (short) 26,
        (short) 30,
        (short) 25,
        (short) -10,
        (short) 27,
        (short) -12,
        (short) 1,
        (short) -13,
        (short) 28,
        (short) -15,
        (short) 29,
        (short) -17,
        (short) 30,
        (short) 29,
        (short) 7,
        (short) 6400,
        (short) 12290,
        (short) 14080,
        (short) 12289,
        (short) 25600,
        (short) 12288,
        (short) 3150,
        (short) 0,
        (short) 3150,
        (short) 5,
        (short) 5040,
        (short) -1,
        (short) 1260,
        (short) 38,
        (short) 5040,
        (short) 39,
        (short) 1260,
        (short) 38,
        (short) 5040,
        (short) -1,
        (short) 1260,
        (short) 40,
        (short) 5040,
        (short) 39,
        (short) 1260,
        (short) 40,
        (short) -12,
        (short) 1,
        (short) -18,
        (short) 29,
        (short) -16,
        (short) 33,
        (short) 22,
        (short) 31,
        (short) 41,
        (short) 31,
        (short) 45,
        (short) 31,
        (short) 23,
        (short) 32,
        (short) 27,
        (short) 33,
        (short) 43,
        (short) 34,
        (short) 44,
        (short) 35,
        (short) 47,
        (short) 36,
        (short) 48,
        (short) 37,
        (short) 15,
        (short) 16387,
        (short) 30,
        (short) 16387,
        (short) 31,
        (short) 16387,
        (short) 32,
        (short) 16387,
        (short) 40,
        (short) 37,
        (short) 8,
        (short) 42,
        (short) 16,
        (short) 42,
        (short) 34,
        (short) 42,
        (short) 3595,
        (short) 1,
        (short) 3599,
        (short) 37,
        (short) 3585,
        (short) 37,
        (short) -19,
        (short) 34
    };
    public static final short[][] transitionDataB = {
        {(short) 4098, (short) 4098, (short) 4100, (short) 37},
        {(short) -1, (short) 4102, (short) 4104, (short) 28}
    };
    public static final short[] moveEntries = {
        (short) 6,
        (short) 0,
        (short) 0,
        (short) 3,
        (short) 27,
        (short) 386,
        (short) 4,
        (short) -2,
        (short) 384,
        (short) 7,
        (short) 2,
        (short) 1,
        (short) 6,
        (short) 2,
        (short) 1,
        (short) 6,
        (short) 1,
        (short) 0,
        (short) 7,
        (short) 1,
        (short) 0,
        (short) 7,
        (short) 0,
        (short) 0,
        (short) 7,
        (short) 2,
        (short) 1,
        (short) 8,
        (short) 4,
        (short) 4097,
        (short) 8,
        (short) 5,
        (short) 256,
        (short) 8,
        (short) 11,
        (short) 2048,
        (short) 8,
        (short) 12,
        (short) 2048,
        (short) 8,
        (short) 13,
        (short) 2048,
        (short) 8,
        (short) 10,
        (short) 2048,
        (short) 7,
        (short) 15,
        (short) 0,
        (short) 8,
        (short) -2,
        (short) 0,
        (short) 8,
        (short) -2,
        (short) 0,
        (short) 8,
        (short) -2,
        (short) 0,
        (short) 8,
        (short) -2,
        (short) 0,
        (short) 7,
        (short) -2,
        (short) 0,
        (short) 9,
        (short) 24,
        (short) 128,
        (short) 9,
        (short) 23,
        (short) 16520,
        (short) 9,
        (short) 21,
        (short) 4232,
        (short) 9,
        (short) 25,
        (short) 0,
        (short) 9,
        (short) 26,
        (short) 0,
        (short) 9,
        (short) 30,
        (short) 512,
        (short) 9,
        (short) 15,
        (short) 0,
        (short) 3,
        (short) 16,
        (short) 0,
        (short) 3,
        (short) 31,
        (short) 386,
        (short) 3,
        (short) 24,
        (short) 4096,
        (short) 265,
        (short) 16,
        (short) 8192,
        (short) 521,
        (short) 19,
        (short) 136,
        (short) 1289,
        (short) 22,
        (short) 16524,
        (short) 1545,
        (short) 17,
        (short) 128,
        (short) 265,
        (short) 18,
        (short) 8192,
        (short) 1545,
        (short) 20,
        (short) 128,
        (short) 1545,
        (short) 28,
        (short) 16512,
        (short) 8,
        (short) 3,
        (short) 0,
        (short) 8,
        (short) 6,
        (short) 0,
        (short) 8,
        (short) 7,
        (short) 0,
        (short) 8,
        (short) -2,
        (short) 0,
        (short) 265,
        (short) 29,
        (short) 0,
        (short) 2,
        (short) 27,
        (short) 384,
        (short) 2,
        (short) 31,
        (short) 384
    };
    public static final byte[] stateParamsC = {
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 3,
        (byte) 40,
        (byte) 1,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 3,
        (byte) 3,
        (byte) 6,
        (byte) 5,
        (byte) 11,
        (byte) 15,
        (byte) 38,
        (byte) 2,
        (byte) 43,
        (byte) 14,
        (byte) 58,
        (byte) 0,
        (byte) 26,
        (byte) 2,
        (byte) 41,
        (byte) 2,
        (byte) 28,
        (byte) 10
    };
    public static final short[] animSequence = {
        (short) 0,
        (short) 0,
        (short) 14,
        (short) 16,
        (short) 15,
        (short) 20,
        (short) 2,
        (short) 0,
        (short) 0,
        (short) 8193,
        (short) -2,
        (short) 12290,
        (short) -3,
        (short) 0,
        (short) -4,
        (short) 12291,
        (short) 0,
        (short) 2,
        (short) -26,
        (short) 42,
        (short) 27,
        (short) 36,
        (short) 5,
        (short) 5,
        (short) 6,
        (short) 6,
        (short) 7,
        (short) 3,
        (short) 2,
        (short) 8224,
        (short) 22,
        (short) 33,
        (short) 23,
        (short) 34,
        (short) 24,
        (short) 33,
        (short) -27,
        (short) 35,
        (short) 25,
        (short) 36,
        (short) -28,
        (short) 39,
        (short) -29,
        (short) 38,
        (short) 31,
        (short) 31,
        (short) 28,
        (short) 40,
        (short) -26,
        (short) 42,
        (short) 32,
        (short) 37,
        (short) 2560,
        (short) 12292,
        (short) 20480,
        (short) 12288,
        (short) 22,
        (short) 9,
        (short) 41,
        (short) 9,
        (short) 45,
        (short) 9,
        (short) 23,
        (short) 9,
        (short) 27,
        (short) 13,
        (short) 43,
        (short) 13,
        (short) 44,
        (short) 9,
        (short) 47,
        (short) 13,
        (short) 48,
        (short) 13,
        (short) -12,
        (short) 10,
        (short) -8,
        (short) 14,
        (short) 4,
        (short) 38,
        (short) 8,
        (short) 11,
        (short) 3150,
        (short) 4,
        (short) 3150,
        (short) 7,
        (short) 9,
        (short) 17,
        (short) 10,
        (short) 18,
        (short) 6,
        (short) 19,
        (short) -20,
        (short) 21,
        (short) -21,
        (short) 22,
        (short) -22,
        (short) 24,
        (short) 16,
        (short) 25,
        (short) 17,
        (short) 12289,
        (short) 18,
        (short) 19,
        (short) -23,
        (short) 27,
        (short) 19,
        (short) 28,
        (short) 21,
        (short) 29,
        (short) 20,
        (short) 12289,
        (short) -24,
        (short) 26
    };
    public static final short[][] transitionDataC = {
        {(short) 4, (short) 26, (short) 2, (short) 3, (short) 4},
        {(short) 7, (short) 21, (short) 2, (short) 3, (short) 7},
        {(short) 4096, (short) -1, (short) 2, (short) 3, (short) 4096},
        {(short) -1, (short) -1, (short) 8223, (short) 40, (short) 41}
    };
    public static final short[] landingTable = {
        (short) 6,
        (short) 0,
        (short) 0,
        (short) 6,
        (short) 2,
        (short) 1,
        (short) 7,
        (short) 2,
        (short) 1,
        (short) 7,
        (short) 0,
        (short) 0,
        (short) 8,
        (short) 5,
        (short) 0,
        (short) 8,
        (short) 6,
        (short) 0,
        (short) 8,
        (short) 7,
        (short) 0,
        (short) 8,
        (short) -1,
        (short) 0,
        (short) 8,
        (short) -1,
        (short) 0,
        (short) 265,
        (short) 4,
        (short) 1024,
        (short) 3,
        (short) 8,
        (short) 384,
        (short) 4,
        (short) -2,
        (short) 389,
        (short) 9,
        (short) -2,
        (short) 261,
        (short) 1545,
        (short) 4,
        (short) 0,
        (short) 9,
        (short) -2,
        (short) 16384,
        (short) 2,
        (short) 14,
        (short) 389,
        (short) 10,
        (short) 9,
        (short) 453,
        (short) 10,
        (short) 10,
        (short) 200,
        (short) 10,
        (short) 6,
        (short) 384,
        (short) 4,
        (short) -4,
        (short) 389,
        (short) 10,
        (short) 11,
        (short) 453,
        (short) 10,
        (short) 13,
        (short) 205,
        (short) 10,
        (short) 12,
        (short) 205,
        (short) 2,
        (short) 15,
        (short) 389,
        (short) 10,
        (short) 16,
        (short) 200,
        (short) 10,
        (short) 17,
        (short) 1240,
        (short) 10,
        (short) 18,
        (short) 384,
        (short) 10,
        (short) 19,
        (short) 453,
        (short) 10,
        (short) 21,
        (short) 200,
        (short) 10,
        (short) 20,
        (short) 1245,
        (short) 11,
        (short) -2,
        (short) 384,
        (short) 8,
        (short) 2,
        (short) 16393,
        (short) 8,
        (short) 22,
        (short) 16384,
        (short) 8,
        (short) 23,
        (short) 16392,
        (short) 8,
        (short) 24,
        (short) 16388,
        (short) 8,
        (short) 25,
        (short) 16392,
        (short) 7,
        (short) 26,
        (short) 16393,
        (short) 8,
        (short) 29,
        (short) 16388,
        (short) 8,
        (short) 30,
        (short) 1024,
        (short) 8,
        (short) 31,
        (short) 16384,
        (short) 7,
        (short) 27,
        (short) 16392,
        (short) 8,
        (short) 28,
        (short) 16392,
        (short) 8,
        (short) 32,
        (short) 16397
    };
    public static final byte[] animTimes = {
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 5,
        (byte) 6,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 18,
        (byte) 6,
        (byte) 11,
        (byte) 7,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 5,
        (byte) 0,
        (byte) 0,
        (byte) 24,
        (byte) 3,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        (byte) 27,
        (byte) 18,
        (byte) 0,
        (byte) 0
    };
    public static final short[] fallTable = {
        (short) 0,
        (short) 12288,
        (short) 1,
        (short) 3,
        (short) 4,
        (short) 4,
        (short) 2,
        (short) 5,
        (short) 5,
        (short) 5,
        (short) 5,
        (short) 6,
        (short) 8,
        (short) 9,
        (short) -7,
        (short) 0,
        (short) -7,
        (short) 0,
        (short) -7,
        (short) 0,
        (short) -7,
        (short) 0,
        (short) 11,
        (short) 11,
        (short) -2,
        (short) 11,
        (short) -3,
        (short) 11,
        (short) 9,
        (short) 13,
        (short) 7,
        (short) 13,
        (short) 10,
        (short) 14,
        (short) 8,
        (short) 9,
        (short) 0,
        (short) 17,
        (short) 1,
        (short) 18,
        (short) 2,
        (short) 19,
        (short) 3,
        (short) 16,
        (short) 4,
        (short) 21,
        (short) 5,
        (short) 22,
        (short) 0,
        (short) 31,
        (short) 4,
        (short) 31,
        (short) 3,
        (short) 5
    };
    public static final short[][] animCounts = {
        {(short) 1},
        {(short) 1},
        {(short) 1},
        {(short) 2}
    };
    public static final short[] attackTable = {
        (short) 8,
        (short) 0,
        (short) 136,
        (short) 8,
        (short) 1,
        (short) 137,
        (short) 8,
        (short) 4,
        (short) 137,
        (short) 8,
        (short) 2,
        (short) 384,
        (short) 8,
        (short) 5,
        (short) 384,
        (short) 4,
        (short) -3,
        (short) 0,
        (short) 2,
        (short) 6,
        (short) 389,
        (short) 2,
        (short) 5,
        (short) 389,
        (short) 2,
        (short) 8,
        (short) 389,
        (short) 6,
        (short) 11,
        (short) 389,
        (short) 6,
        (short) -1,
        (short) 389,
        (short) 6,
        (short) 9,
        (short) 384,
        (short) 6,
        (short) 7,
        (short) 389,
        (short) 6,
        (short) 10,
        (short) 389,
        (short) 6,
        (short) 8,
        (short) 384,
        (short) 2,
        (short) 0,
        (short) 389,
        (short) 5,
        (short) 0,
        (short) 389,
        (short) 5,
        (short) 1,
        (short) 384,
        (short) 5,
        (short) 2,
        (short) 389,
        (short) 5,
        (short) 3,
        (short) 384,
        (short) 5,
        (short) 4,
        (short) 389,
        (short) 5,
        (short) 5,
        (short) 384,
        (short) 5,
        (short) 6,
        (short) 389,
        (short) 2,
        (short) -1,
        (short) 0,
        (short) 2,
        (short) -1,
        (short) 0,
        (short) 10,
        (short) 0,
        (short) 133,
        (short) 10,
        (short) 4,
        (short) 133,
        (short) 10,
        (short) 2,
        (short) 389,
        (short) 10,
        (short) 6,
        (short) 389,
        (short) 10,
        (short) 1,
        (short) 389,
        (short) 10,
        (short) 5,
        (short) 389,
        (short) 10,
        (short) 3,
        (short) 384,
        (short) 2,
        (short) -1,
        (short) 0,
        (short) 2,
        (short) -1,
        (short) 0
    };
    private int hitActor;
    private int deltaX;
    private int deltaY;
    private int collisionFlags;
    private static int[] collisionBox = new int[4];
    private static int[] cellBox = new int[4];
    int baseDist;
    byte hurtCode;
    static int chainLength;
    static int lastChainTick;

    Sprite() {
        // Sized to 10 because readState fills at most this many behavior values.
        this.behavior = new short[10];
    }

    final void setState(int newState, boolean forced) {
        // -1 is only reported on stdout, and execution continues with it as the state.
        if (newState == -1) {
            System.out.println("Unnnnnnnnnnnnnndefinedddddddddddddd");
        }
        // Re-entering the current state does nothing unless forced is set.
        if (newState == this.state && !forced) {
            return;
        }
        // State, counters and control are reset before loadFrame and applyMotionData run, so both
        // calls see the new state with zeroed counters.
        this.stateTicks = 0;
        this.animDone = false;
        this.state = newState;
        this.groupStep = 0;
        this.frameTimer = 0;
        this.loadFrame();
        this.applyMotionData();
    }

    private void setFacingLeft(boolean left) {
        // prevFacingLeft is updated even when the facing does not change.
        this.prevFacingLeft = this.facingLeft;
        if (this.facingLeft == left) {
            return;
        }
        this.facingLeft = left;
        // Velocity and acceleration are stored in world direction, so both are negated to keep the
        // same forward motion after turning.
        this.velX = -this.velX;
        this.accelX = -this.accelX;
        this.computeBounds();
        // Kind 0 in mode 18 turns without being snapped to the tile grid.
        if (this.kind != 0 || this.mode != 18) {
            this.alignToTiles(false, true);
        }
    }

    private static void showChainPopup(int ticks) {
        // Always restarts the popup at 11 ticks, whatever ticks is.
        chainPopupTicks = 11;
    }

    private void findFocusSprite() {
        // Cleared first so that a scan with no match leaves focusSprite null rather than stale.
        focusSprite = null;
        int i = 0;
        while (i < GameCanvas.objectsAlive) {
            int dx;
            Sprite sprite;
            // Picks the first kind-9 object, in GameCanvas.objects order, that is more than 30 px
            // (7680) above in y and is either at exactly the same x or less than 70 px (17920)
            // away on the side being faced. The x == 0 clause matters only when facing right,
            // because the xor already accepts it when facing left. Example: facing right, a sprite
            // 40 px to the right and 35 px higher gives dx = 10240 and a y gap of 8960, so it is
            // chosen.
            if ((sprite = GameCanvas.objects[i]).kind == 9 && ((dx = sprite.posX - this.posX) == 0 || Math.abs(dx) < 17920 && dx > 0 ^ this.facingLeft) && this.posY - sprite.posY > 7680) {
                focusSprite = sprite;
                return;
            }
            ++i;
        }
    }

    final void remove(boolean save) {
        // The flags are set before GameCanvas.removeObject is called, so it sees the updated values.
        this.done = true;
        this.stunned = false;
        GameCanvas.removeObject(this, save);
    }

    // Approximates sqrt(dx * dx + dy * dy) with shifts only.
    private static int approxMagnitude(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int min = dx < dy ? dx : dy;
        // The result is the larger value plus about 3/8 of the smaller one. For example, (300,
        // 400) gives 700 - 150 - 75 + 37 = 512, against the exact 500.
        return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
    }

    public final void dropToGround() {
        int tile;
        int probeY = this.posY;
        int step = this.hitbox[3] << 8;
        while (true) {
            // Probing starts at the hitbox bottom, then steps down one 18-px tile (4608) at a time
            // until a ground tile is hit. The first step uses the hitbox offset and every later
            // step uses a whole tile.
            if (this.isGroundTile(tile = GameCanvas.tileAt(this.posX, probeY += step))) break;
            step = 4608;
        }
        // This drops the fraction and rounds down to the top of the 18-px tile row, then returns
        // to fixed point. Example: 100 px becomes 90 px.
        this.posY = probeY >> 8;
        this.posY = this.posY / 18;
        this.posY *= 18;
        this.posY <<= 8;
        if (Sprite.edgeWidth(tile) != 0) {
            // (posX >> 8) % 18 is the pixel column inside the tile, 0 to 17 for non-negative x.
            int rise = 18 - Sprite.toTileOffset((this.posX >> 8) % 18, tile);
            this.posY += rise << 8;
        }
    }

    private void findGround() {
        int tile;
        // Descends in whole tiles from the current y, without adding the hitbox offset, until
        // ground is found.
        while (!this.isGroundTile(tile = GameCanvas.tileAt(this.posX, this.posY))) {
            this.posY += 4608;
        }
        // Once the probe has passed the bottom of the map (mapHeight tiles of 18 px), the sprite
        // goes to state 3 and its position is not snapped.
        if (this.posY >> 8 >= GameCanvas.mapHeight * 18) {
            this.setState(3, false);
            return;
        }
        this.posY = this.posY >> 8;
        this.posY = this.posY / 18;
        this.posY *= 18;
        this.posY <<= 8;
        // Ground tiles 8 to 13 sit 6 px (1536) lower than tile 1 after snapping.
        if (tile >= 8 && tile <= 13) {
            this.posY += 1536;
        }
    }

    private boolean tryStepAside(boolean up) {
        int edge;
        if (this.facingLeft) {
            // The leading edge is hitbox[0] when facing left and hitbox[2] when facing right.
            edge = 0;
        } else {
            edge = 2;
        }
        int edgeOffset = this.hitbox[edge] << 8;
        // velX is signed in world terms, so negating it when facing left gives the forward speed.
        int forward = this.facingLeft ? -this.velX : this.velX;
        int speed = forward >> 8;
        int first = speed > 9 ? 9 : speed;
        // Samples the leading edge from min(speed, 9) up to the speed in 9-px steps, half a tile,
        // so no 18-px column is skipped. At least one column is always tested, even when the speed
        // is zero or negative. Example: a speed of 25 px tests offsets 9 and 18.
        for (int i = first; i <= speed; i += 9) {
            int column;
            int edgeX;
            if (this.facingLeft) {
                edgeX = (this.posX >> 8) + (edgeOffset >> 8) - i;
                // Integer division truncates toward zero, so only quotients below zero are pinned
                // to -1.
                if ((column = edgeX / 18) < 0) {
                    column = -1;
                }
            } else {
                edgeX = (this.posX >> 8) + (edgeOffset >> 8) + i;
                column = edgeX / 18;
            }
            // Rows are scanned from 0 to the vertical speed in pixels, also in 9-px steps, and the
            // first ground tile found ends the search.
            for (int j = 0; j <= Math.abs(this.velY >> 8); j += 9) {
                // Probe rows are in pixels and then divided into 18-px tiles. With up the probe
                // starts 9 px below the hitbox top and moves up by j. Otherwise it starts 9 px
                // below the hitbox bottom and moves down by j.
                int row = (up ? (this.posY >> 8) + this.hitbox[1] + 9 - j : (this.posY >> 8) + this.hitbox[3] + 9 + j) / 18;
                if (!this.isGroundTile(GameCanvas.mapValue(column, row))) continue;
                if (up) {
                    // Parsed as (j - 9) << 8. A hit at j = 0 moves the sprite 9 px down, and a hit
                    // at j = 18 moves it 9 px up. Only the upward probe changes the position.
                    this.posY -= j - 9 << 8;
                }
                return true;
            }
        }
        return false;
    }

    private static boolean isGroundTile(int tile) {
        if (tile == 1 || tile >= 8 && tile <= 13) {
            return true;
        }
        return false;
    }

    private static boolean isEmptyTile(int tile) {
        if (tile == -1) {
            return true;
        }
        return false;
    }

    private static boolean recordFacesLeft(int slot) {
        // Each level record begins at levelOffsets[slot]. Bit 0 of its byte +4 is read here, while
        // writeRecordState stores into byte +3.
        int offset = GameCanvas.levelOffsets[slot] + 4;
        byte flags = GameCanvas.levelData[offset];
        if ((flags & 1) != 0) {
            return true;
        }
        return false;
    }

    private static int readRecordX(int slot) {
        int offset = GameCanvas.levelOffsets[slot] + 4;
        // Big-endian 16-bit pixel value at record byte +6, returned in 8.8 fixed point. readRecordY
        // reads byte +8 the same way.
        return GameCanvas.readBigEndian(GameCanvas.levelData, offset += 2, 2) << 8;
    }

    private static int readRecordY(int slot) {
        int offset = GameCanvas.levelOffsets[slot] + 4;
        return GameCanvas.readBigEndian(GameCanvas.levelData, offset += 4, 2) << 8;
    }

    private static void writeRecordState(int slot, int value) {
        int offset = GameCanvas.levelOffsets[slot] + 3;
        GameCanvas.levelData[offset] = (byte) value;
    }

    private boolean isLive() {
        // The depth window is exclusive, 21 to 69. Kinds 13 and 14 also count as live
        // in the states listed, whatever the depth.
        if (this.depth < 70 && this.depth > 20 || this.kind == 14 && (this.state == 8 || this.state == 4) || this.kind == 13 && (this.state == 19 || this.state == 20 || this.state == 22 || this.state == 6)) {
            return true;
        }
        return false;
    }

    private static int randomRange(int min, int max) {
        // The result lies in min..max inclusive, for example (2, 5) gives 2 to 5. max must be at
        // least min, and max == min - 1 makes the modulus zero and throws.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    final void setAnimation(int kind) {
        this.kind = kind;
        this.animData = GameCanvas.animations[this.kind];
        // The state is set directly rather than through setState, so loadFrame and applyMotionData
        // are not run here.
        this.state = 0;
        this.done = false;
        this.stunned = true;
        this.posY = 0;
        this.posX = 0;
    }

    public final void readState(byte[] data, int off) {
        // The first two bytes of the record are not read here.
        off += 2;
        this.kind = data[off++];
        this.animData = GameCanvas.animations[this.kind];
        this.state = data[off++];
        byte flags = data[off++];
        // Flag byte bits, from bit 0 to bit 4: facingLeft, airborne, active, stunned, done.
        this.facingLeft = (flags & 1) != 0;
        this.airborne = (flags & 2) != 0;
        this.active = (flags & 4) != 0;
        this.stunned = (flags & 8) != 0;
        this.done = (flags & 16) != 0;
        // The count byte is shifted right once to give the number of behavior shorts. A negative
        // byte gives a negative count and nothing is read. The count must not exceed the 10 slots
        // of behavior.
        int count = data[off++] >> 1;
        this.posX = GameCanvas.readBigEndian(data, off, 2) << 8;
        // The y value is read 2 bytes after x. Both are stored as whole pixels and shifted into
        // 8.8 fixed point.
        this.posY = GameCanvas.readBigEndian(data, off += 2, 2) << 8;
        // This skips past y, and the next line skips 8 more bytes, so the behavior values begin 12
        // bytes after the start of x.
        off += 2;
        off += 8;
        if (count > 0) {
            int i = 0;
            while (i < count) {
                this.behavior[i] = (short) GameCanvas.readBigEndian(data, off, 2);
                off += 2;
                ++i;
            }
        }
    }


    /**
     * Advances the object one tick. The kind-specific step runs first, then velocity is applied
     * and acceleration is added. Acceleration therefore only affects movement from the next tick
     * on.
     */
    public final void update() {

        // Both counters tick even when the kind step returns early.
        stateTicks++;
        modeTicks++;

        // With this flag value the kind step is skipped entirely, but the shared motion below
        // still runs.
        if (abilityFlags == 768) {
            if (animDone && behavior[0] == 1) {
                remove(true);
            }
        } else {
            switch (kind) {
                case 0:
                    updatePlayer();
                    break;
                case 2:
                case 9:
                case 12:
                case 18:
                case 19:
                    updatePlatform();
                    break;
                case 3:
                    if (state < 3) {
                        if (bonusSprite.animDone) {
                            bonusSprite.remove(false);
                            break;
                        }
                    } else {
                        posX = player.posX;
                        posY = player.posY;

                        // 3328 is 13 pixels per tick.
                        if (player.velX >= 3328) {
                            setState(3, false);
                            depth = 61;
                            break;
                        }
                        setState(4, false);
                    }
                    break;
                case 4:
                case 5:
                case 6:
                    updateEnemy();
                    break;
                case 10:
                    if (!animDone || (state & 1) != 1) {
                        break;
                    }
                    setState(state - 1, false);
                    break;
                case 11:
                    Sprite holder;
                    if (state == 2) {
                        if ((holder = GameCanvas.objectAt(behavior[0])) != null) {
                            holder.prevFacingLeft = behavior[1] == 1;
                        }
                        boolean hitBlock = false;

                        // The block is pushed only while the holder is in state 6 and the player,
                        // in mode 19 or 22, is riding that holder.
                        if (holder != null && holder.state == 6 && (player.mode == 19 || player.mode == 22) && player.carrier == holder) {
                            for (int i = 0; i < GameCanvas.objectsAlive; i++) {
                                Sprite other = GameCanvas.objects[i];

                                // Only the first overlapping kind-20 object sets the push. Its
                                // facing picks the direction at 4 pixels per tick (1024). Any
                                // other overlapping object, except this one and the holder, stops
                                // the push.
                                if (!hitBlock && other.kind == 20 && other.state < 6 && other.collidesHitBox(this)) {
                                    velX = other.facingLeft ? 1024 : -1024;
                                    hitBlock = true;
                                } else {
                                    if (other == this || other.kind == 20 || other == holder || !other.collidesHitBox(this)) {
                                        continue;
                                    }
                                    velX = 0;
                                }
                            }
                            posX += velX;
                            // Falls 12 pixels per tick (3072) while the tile at the new position
                            // reads -1.
                            velY = GameCanvas.tileAt(posX, posY) == -1 ? 3072 : 0;
                            posY += velY;
                            // The holder's energy shows whether the block moved this tick: 0 when
                            // still, 9 when moving.
                            holder.energy = velX == 0 && velY == 0 ? 0 : 9;
                            holder.posX = posX;
                            holder.posY = posY;
                            // The position was already advanced by hand above. Zeroing here keeps
                            // the shared motion step from moving it a second time.
                            velY = 0;
                            velX = 0;
                        } else {
                            velX = 0;
                        }
                    } else if (animDone) {
                        if (state == 4) {
                            depth = 10;
                            setState(GameCanvas.levelIndex == 0 ? 0 : 1, true);

                            (holder = GameCanvas.objectAt(behavior[0])).depth = 40;
                            holder.dispatchCommand(-9, holder.animX, true);

                        } else if (state == 0 && (holder = GameCanvas.objectAt(behavior[0])) != null
                                && holder.state == 21) {
                            holder.spawnSubSprite(9);
                            setState(1, true);
                            writeRecordState(slot, 1);
                        }
                    }
                    break;
                case 13:
                    updateKind13();
                    break;
                case 14:
                    if (state > 8) {
                        switch (state) {
                            case 10:
                                if (stateTicks >= behavior[0]) {
                                    setState(11, true);
                                }
                                break;
                            case 11:
                            case 15:
                                // Falls through to the shared break on purpose.
                                applySyncFlags();
                                moveAndCollide(196670);
                            case 12:
                            case 13:
                            case 14:
                            case 17:
                            case 19:
                            case 21:
                            case 23:
                            default:
                                break;

                            case 16:
                                if (animDone) {
                                    remove(true);
                                }
                                break;
                            case 18:
                            case 20:
                            case 22:
                                if (animDone) {
                                    setState(state - 1, false);
                                }
                                break;
                            case 24:
                                if (animDone) {
                                    remove(true);
                                }
                                break;
                        }
                    } else {
                        moveAndCollide2();
                        if (state == 8) {
                            // Probes the leading edge one tick ahead: the right edge when moving
                            // right, otherwise the left edge. State 8 probes at the current row,
                            // while state 5 also looks ahead vertically.
                            if (1 == GameCanvas.tileAt(
                                    posX + velX + (hitbox[velX > 0 ? 2 : 0] << 8),
                                    posY)) {
                                setState(7, false);
                            }
                        } else if (state == 5) {
                            if (1 == GameCanvas.tileAt(
                                    posX + velX + (hitbox[velX > 0 ? 2 : 0] << 8),
                                    posY + velY)) {
                                setState(6, false);
                                if (player.carrier == this) {
                                    player.changeState(3);
                                }
                            }
                        } else if (animDone && (state == 6 || state == 7)) {
                            remove(energy > 0);
                        }
                    }
                    break;
                case 15:
                    if (animDone && (state == 6 || state == 8 || state == 10)) {
                        setState(state == 10 ? 6 : state - 1, false);
                    } else if (state >= 11 && state <= 14) {
                        moveAndCollide2();
                    }
                    break;
                case 16:
                    if (animDone) {
                        if (state == 1) {
                            setState(0, false);
                        } else if (state == 2) {
                            setState(3, false);
                        }
                    }
                    break;
                case 17:
                    // While the player is linked to this object in state 15, the link is cleared
                    // once they stop overlapping.
                    if (hitActor == player.slot && state == 15) {
                        if (!collidesHitBox(player)) {
                            hitActor = -1;

                            if (player.targetIndex != -1
                                    && GameCanvas.objectAt(player.targetIndex).kind == 25) {
                                GameCanvas.objectAt(player.targetIndex).remove(true);
                            }
                            player.hitActor = -1;
                            player.targetIndex = -1;
                        }
                        // This returns before the shared motion and camera clamp, so the object
                        // does not move on this tick.
                        return;
                    }
                    if (animDone) {
                        if (state == 1) {
                            setState(2, true);
                        } else if (state == 2 || state == 19) {
                            if (player.targetIndex == slot) {
                                player.targetIndex = -1;
                            }
                            remove(true);
                        }
                    }
                    break;
                case 21:
                    handleTargeting();
                    break;
                case 25:
                    updateMovement();
                    break;
                case 26:
                    checkTileEntry();
                    break;
                case 27:
                    updatePlacement();
                    break;
                default:
                    break;
            }
        }

        // Position uses the old velocity; the new acceleration applies next tick.
        posX += velX;
        posY += velY;

        velX += accelX;
        velY += accelY;

        // Only downward speed is capped, at 32 pixels per tick. Upward speed is unlimited.
        if (velY > 8192) {
            velY = 8192;
        }

        if (kind == 0) {
            if (GameCanvas.followCam) {
                // Keeps the player inside the 176-pixel view. The shift applies to the whole sum:
                // with camX 100, scrollSpeed 0 and hitbox[0] -8, posX becomes 108 << 8 = 27648.
                if (posX >> 8 < GameCanvas.camX + GameCanvas.scrollSpeed - hitbox[0]) {
                    posX = GameCanvas.camX + GameCanvas.scrollSpeed - hitbox[0] << 8;
                } else if (posX >> 8 > GameCanvas.camX + 176) {
                    posX = GameCanvas.camX + 176 << 8;
                }
                if (posY >> 8 < -hitbox[1]) {
                    posY = -hitbox[1] << 8;
                } else if (posY >> 8 > GameCanvas.maxCamY + 176) {
                    posY = GameCanvas.maxCamY + 176 << 8;
                }
            }
            if (activeInstance != null) {
                updateSpawn();
            }
        }
    }

    /**
     * Also advances the animation frame, so frames step once per draw call.
     */
    public final void draw(int offsetX, int offsetY) {

        int x1;
        int x2;
        int y1;
        int y2;

        if (kind == 0) {
            if (animData.sequence != null) {
                animData.sequence.selectPalette(cycle);
            }
            if (mode == 9) {
                // When focusSprite is null, the line ends at the last stored focus position.
                if (focusSprite != null) {
                    anchorX = focusSprite.posX;
                    anchorY = focusSprite.posY;
                }
                x1 = (posX >> 8) + boundsB[0];
                y1 = (posY >> 8) + boundsB[1];
                x2 = anchorX >> 8;
                y2 = anchorY >> 8;
                if (bossPhase == 1) {
                    // In boss phase 1 the line stops halfway, at the midpoint between the two
                    // ends.
                    x2 = x1 + x2 >> 1;
                    y2 = y1 + y2 >> 1;
                } else if (focusSprite != null) {
                    y2 += focusSprite.hitbox[3];
                }
                x1 -= offsetX;
                x2 -= offsetX;
                y1 -= offsetY;
                y2 -= offsetY;

                GameCanvas.screen.setClip(0, 0, 176, 176);
                GameCanvas.screen.setColor(0xFFFFFF);
                GameCanvas.screen.drawLine(x1, y1, x2, y2);
                // A second line one pixel lower makes the line two pixels thick.
                GameCanvas.screen.drawLine(x1, y1 + 1, x2, y2 + 1);
            } else if (mode == 15 && ((state == 40 && groupStep > 0) || state == 29) && bonusCounter != 0 && bonusA != 0) {
                x1 = (posX >> 8) + boundsB[0];
                y1 = (posY >> 8) + boundsB[1];
                x2 = bonusCounter;
                y2 = bonusA;
                x1 -= offsetX;
                x2 -= offsetX;
                y1 -= offsetY;
                y2 -= offsetY;

                GameCanvas.screen.setClip(0, 0, 176, 176);
                GameCanvas.screen.setColor(state == 40 ? 0xFF0000 : 0xFFFFFF);
                GameCanvas.screen.drawLine(x1, y1, x2, y2);
                // Clearing these makes the line last one frame unless it is set again.
                bonusCounter = 0;
                bonusA = 0;
            }

            // The chain popup slides up one pixel per tick as chainPopupTicks counts down. It shows
            // only the last two digits: 123 appears as "23".
            if (chainPopupTicks > 0) {
                chainPopupTicks--;
                GameCanvas.screen.setClip(0, 0, 176, 176);
                // The popup is hidden on every 11th state tick.
                if (chainLength > 0 && GameCanvas.stateTick % 11 != 0) {
                    GameCanvas.drawGlyph(7, 33, 123, 152 + chainPopupTicks, 3, 2);
                    GameCanvas.drawGlyph(7, chainLength % 100 / 10, 131, 152 + chainPopupTicks, 3, 2);
                    GameCanvas.drawGlyph(7, chainLength % 10, 139, 152 + chainPopupTicks, 3, 2);
                }
            }

            // while blinking, skip drawing on every other tick
            if (limit > 0 && (limit & 1) == 0) {
                // Returning here also skips nextFrame, so the animation pauses on hidden ticks.
                return;
            }
        } else if (kind == 5 && (flags & 0x400) != 0) {
            GameCanvas.screen.setClip(0, 0, 176, 176);
            x1 = (posX >> 8) - offsetX;
            y1 = (posY >> 8) - offsetY;

            if (animKind == 3) {
                x1 -= 12;
                y1 += hitbox[1] * 3 / 2;
                GameCanvas.screen.setColor(0xFFEE00);
                GameCanvas.screen.drawRect(x1, y1, 25, 4);
                GameCanvas.screen.setColor(0xFF5A11);
                // The fill width in pixels equals energy.
                GameCanvas.screen.fillRect(x1 + 1, y1 + 1, energy, 3);
            } else {
                // The beam runs from the facing edge to the screen edge, at 0 or 176.
                if (facingLeft) {
                    x1 += boundsB[2];
                    x2 = 0;
                } else {
                    x1 += boundsB[0];
                    x2 = 176;
                }
                // Five rows are drawn: red at y and y+4, pink at y+1 and y+3, and the lightest
                // colour at y+2 in the middle.
                y1 += boundsB[1];
                GameCanvas.screen.setColor(0xFF0000);
                GameCanvas.screen.drawLine(x1, y1, x2, y1);
                y1 += 4;
                GameCanvas.screen.drawLine(x1, y1, x2, y1);
                GameCanvas.screen.setColor(0xFF9292);
                y1--;
                GameCanvas.screen.drawLine(x1, y1, x2, y1);
                y1 -= 2;
                GameCanvas.screen.drawLine(x1, y1, x2, y1);
                GameCanvas.screen.setColor(0xFFE3E3);
                y1++;
                GameCanvas.screen.drawLine(x1, y1, x2, y1);
            }
        }

        animData.paint(frame, (posX >> 8) - offsetX, (posY >> 8) - offsetY, facingLeft, airborne);

        if (kind == 0) {
            // Cycle 1 paints a second animation over the body.
            if (cycle == 1) {
                GameCanvas.animations[1].paint(frame, (posX >> 8) - offsetX, (posY >> 8) - offsetY, facingLeft, airborne);
            }
        }

        nextFrame();
    }

    private boolean collidesDrawBox(Sprite other) {
        return overlapsBox(other.posX, other.posY, other.boundsB);
    }

    private boolean collidesHitBox(Sprite other) {
        return overlapsBox(other.posX, other.posY, other.hitbox);
    }

    /**
     * Edges are inclusive, so touching boxes count as overlapping. Example: dx 10, box[0] -4 and
     * hitbox[2] 6 gives 6 <= 6, which is a hit. A box with equal left and right never collides.
     */
    private boolean overlapsBox(int x, int y, short[] box) {
        if (box[0] == box[2] || hitbox[0] == hitbox[2]) {
            return false;
        }

        // Shifting the difference rounds toward negative infinity, to whole pixels.
        int dx = (x - posX) >> 8;
        int dy = (y - posY) >> 8;

        return dx + box[0] <= hitbox[2]
                && dy + box[1] <= hitbox[3]
                && dx + box[2] >= hitbox[0]
                && dy + box[3] >= hitbox[1];
    }


    private boolean updateCollisions()
    {
        if (modeTicks < 0)
            return false;
        // The arithmetic shift rounds toward negative infinity, so a small upward velY such as
        // -100 still gives i = -1.
        int i = velY >> 8;
        if (velY != 0)
            hitbox[velY <= 0 ? 1 : 3] += i;

        int stopped = 0;
        if (velY > 6912)
        {
            hitbox[1] -= velY >> 8;
        } else
        if ((comboCount == 7 || comboCount == 3) && mode == 0)
        {
            comboCount = 0;
            hitbox[1] -= 32;
            stopped = 1;
        }

        boolean blockedLeft;
        boolean blockedRight = blockedLeft = false;

        // j limits the push velocity to the first overlapping 1024 object. blockedRight and
        // blockedLeft mark a blocker found on the right or left side. Only objects earlier in the
        // array have set these flags, so array order affects the result.
        int j = 0;
        for (int k = 0; k < GameCanvas.objectsAlive; k++)
        {
            Sprite sprite;
            if ((sprite = GameCanvas.objects[k]).abilityFlags == 1024 && j == 0 && mode == 0 && sprite.collidesHitBox(this))
            {
                if (state != 50)
                {
                    // Objects with abilityFlags 1024 carry their push velocity in energy.
                    velX = sprite.energy;
                    if (baseDist != 0)
                        velX += baseDist;
                    if (blockedRight && velX > 0 || blockedLeft && velX < 0)
                        velX = 0;
                } else
                {
                    velX = 0;
                }
                j = 1;
                prevFacingLeft = facingLeft;
            }
            if (sprite.kind == 13 && sprite.state == 6 && collidesDrawBox(sprite))
            {
                carrier = sprite;
                // bonusFlag is static and shared by every sprite. It is false only when this
                // sprite is level with the carrier and faces toward it.
                if (posY == sprite.posY && (facingLeft && posX > sprite.posX || !facingLeft && posX < sprite.posX))
                    bonusFlag = false;
                else
                {
                    bonusFlag = true;
                    hitActor = -1;
                }
                if (mode != 0 || bonusFlag)
                {
                    if ((mode == 3 || state == 8) && sprite.collidesHitBox(this))
                        changeState(18);
                } else
                {
                    spawnSubSprite(sprite.posX != Sprite.readRecordX(sprite.slot) ? 6 : 9);
                    if (GameCanvas.isPressed(0x100000))
                    {
                        changeState(19);
                        setState(0, false);
                        sprite.setState(7, false);
                    }
                }
            }
            if (sprite.kind == 15 && (sprite.state == 1 || sprite.state == 2 || sprite.state == 4) && collidesDrawBox(sprite))
            {
                if (limit == 0)
                    handleCollision(sprite, 1, -7);
                if (mode != 11 && mode != 23 && mode != 18)
                {
                    if ((mode == 0 || mode == 3 || mode == 1) && sprite.state == 4)
                    {
                        changeState(4);
                    }
                } else
                {
                    // In modes 11, 23 and 18, touching this object restores deltaX and deltaY and
                    // stops all motion.
                    posX = deltaX;
                    posY = deltaY;
                    accelY = 0;
                    velX = 0;
                    velY = 0;
                }
            }
            if (sprite.kind == 16 && sprite.state == 3 && collidesDrawBox(sprite))
            {
                if (GameCanvas.levelIndex == 7)
                    continue;
                velX = 0;
                accelX = 0;
                if (posX > sprite.posX)
                    posX = sprite.posX + (sprite.boundsB[2] - hitbox[0] << 8);
                else
                    posX = sprite.posX + (sprite.boundsB[0] - hitbox[2] << 8);
            }
            // The checks above also run for this sprite itself and for objects that are not live.
            // Everything below needs a live, overlapping other object.
            if (sprite == this || !sprite.isLive() || !sprite.collidesHitBox(this))
                continue;
            if (sprite.abilityFlags == 256 && energy > 0 && velY > 0 && mode != 5)
            {
                // Removes the fall stretch so the landing test uses the real box, then restores
                // the stretch if the real box misses. velY > 0 guarantees that i was added to
                // index 3.
                hitbox[3] -= i;
                if (sprite.collidesHitBox(this))
                {
                    posX = sprite.posX;
                    posY = sprite.posY;
                    // Kind 10 holds the sprite 22 units lower.
                    if (sprite.kind == 10)
                        posY += 5632;
                    behavior[2] = sprite.behavior[2];
                    facingLeft = sprite.behavior[1] < 0;
                    if (sprite.behavior[1] == 0)
                        facingLeft = sprite.facingLeft;
                    if (sprite.behavior[2] <= 0 || state != 56 || (velX <= 0 || sprite.facingLeft) && (velX >= 0 || !sprite.facingLeft))
                        setState(sprite.behavior[0], false);
                    else
                        setState(55, false);
                    sprite.setState(sprite.state + 1, false);
                    changeState(7);
                    GameCanvas.playMusic(4);
                } else
                {
                    hitbox[3] += i;
                }
            } else
            if (sprite.abilityFlags == 512)
            {
                if (mode == 1 && (facingLeft && posX > sprite.posX || !facingLeft && posX < sprite.posX || velY > 0) || mode == 7 || mode == 3 || mode == 9 || stopped != 0)
                {
                    setState(51, false);
                    changeState(7);
                    posX = sprite.posX;
                    if (sprite.kind == 13 && (sprite.state == 13 || sprite.state == 31))
                    {
                        posY = sprite.posY + (sprite.hitbox[1] << 8) + 2560;
                        sprite.facingLeft = facingLeft;
                        sprite.setState(sprite.state + 1, false);
                    } else
                    {
                        posY = sprite.posY + (sprite.hitbox[1] << 8);
                    }
                    if (sprite.kind == 13 && (sprite.state == 9 || sprite.state == 11))
                    {
                        sprite.facingLeft = facingLeft;
                        sprite.setState(sprite.state + 1, false);
                    }
                }
            } else
            if (sprite.abilityFlags == 1280 && sprite.state == sprite.behavior[0])
            {
                carrier = sprite;
                if (mode != 0 && mode != 16)
                {
                    if (velY > 0)
                    {
                        tryAttackTarget(sprite);
                    } else
                    if (mode == 1 && (posY + (hitbox[1] << 8)) - 4608 < sprite.posY + (sprite.hitbox[1] << 8) && (posX > sprite.posX && facingLeft || posX < sprite.posX && !facingLeft))
                    {
                        handleHeadOnCollision(sprite);
                    } else
                    if (mode == 17 && animDone && state == 15)
                        changeState(18);
                } else
                if ((posY - sprite.posY < 4608 && sprite.posY - posY < 4608) && (GameCanvas.isHeld(4) && posX > sprite.posX && facingLeft || GameCanvas.isHeld(8) && posX < sprite.posX && !facingLeft))
                {
                    changeState(16);
                    setState(59, false);
                    if (facingLeft)
                    {
                        // Places this sprite against the object's near edge with 2 units of
                        // overlap, so the overlap test still holds next frame.
                        posX = sprite.posX + ((sprite.hitbox[2] - hitbox[0]) - 2 << 8);
                    } else
                    {
                        posX = sprite.posX + ((sprite.hitbox[0] - hitbox[2]) + 2 << 8);
                    }
                    sprite.facingLeft = facingLeft;
                    sprite.setState(sprite.behavior[0] + 1, false);
                    sprite.velX = velX;
                    sprite.velY = velY;
                    continue;
                }
            } else
            if (sprite.kind == 14 && (sprite.state == 8 || sprite.state == 4) && (velY > 0 || stopped != 0))
            {
                carrier = sprite;
                if (tryAttackTarget(sprite) && sprite.state == 4)
                {
                    sprite.setState(8, false);
                    if (GameCanvas.levelIndex == 4)
                    {
                        // Integer division truncates toward zero: 1000 becomes 750 and -5 becomes
                        // -3.
                        sprite.velX = sprite.velX * 3 / 4;
                    }
                    sprite.depth = 0;

                    posX = sprite.posX;
                }
            }
            // Requires the object's posY to be more than 30 units below this sprite's maximum-y
            // edge.
            if (sprite.canCounter() && sprite.kind != 5 && sprite.posY - posY - (hitbox[3] << 8) > 7680 && state != 27 && sprite.tryEngage(this))
            {
                setState(9, false);
                changeState(7);
                bonusFlag = true;
                continue;
            }
            // In mode 1, standing exactly on the object's top edge does not count as a side block.
            if (mode == 1 && posY == sprite.posY + (sprite.hitbox[1] << 8))
                continue;
            if (sprite.kind == 17)
            {
                onInteract(sprite);
                continue;
            }
            if ((sprite.kind == 13 && sprite.state != 22 && (sprite.state != 9 && sprite.state != 11 || state != 52) && (sprite.state != 24 || mode == 5 || mode == 1 || mode == 3 || mode == 4 || mode == 0) && (sprite.state != 25 || mode == 5) && sprite.state != 13 && sprite.state != 15 && sprite.state != 31 && sprite.state != 33 && (sprite.state != 6 || mode != 18) && sprite.state != 18 || sprite.kind == 6 && sprite.state != 16 && sprite.state != 20 || sprite.kind == 4 && sprite.state != 27 && sprite.state != 31 && sprite.state != 4 && mode != 18 || sprite.kind == 11 && sprite.state != 2 && sprite.state != 3 || sprite.kind == 14 && (sprite.state == 12 || sprite.state == 13 || sprite.state == 15 || sprite.state < 8 && (mode == 0 || mode == 5) || sprite.state == 0) || sprite.kind == 15 && sprite.state == 3 || sprite.kind == 16 && sprite.state != 3 || sprite.kind == 5 || sprite.kind == 18 && sprite.state >= 7 && mode != 18) && (GameCanvas.levelIndex != 7 || sprite.kind != 16) && (velX >= 0 || sprite.posX <= posX) && (velX <= 0 || sprite.posX >= posX) && (carrier != sprite || mode != 4 || comboCount != 18))
            {
                accelX = velX;
                velX = 0;
                if (baseDist != 0 && velX == 0)
                {
                    // velX temporarily holds the old posX while the push-out position is tested
                    velX = posX;
                    if (accelX >= 0 && (accelX != 0 || posX <= sprite.posX))
                        posX = sprite.posX + (sprite.hitbox[0] - hitbox[2] << 8);
                    else
                        posX = sprite.posX + (sprite.hitbox[2] - hitbox[0] << 8);
                    // If the pushed-out position puts the leading edge in tile 1, the old position
                    // is restored. Objects of kind 6 or 4 are moved out of the way instead.
                    if (1 == GameCanvas.tileAt(posX + (hitbox[facingLeft ? 2 : 0] << 8), posY - 512))
                    {
                        posX = velX;
                        if (sprite.kind == 6 || sprite.kind == 4)
                            if (posX > sprite.posX)
                                sprite.posX = posX + (hitbox[0] - sprite.hitbox[2] << 8);
                            else
                                sprite.posX = posX + (hitbox[2] - sprite.hitbox[0] << 8);
                    }
                    velX = 0;
                }
                accelX = 0;
                // Records which side the blocker is on, so a later 1024 object cannot push this
                // sprite into it.
                if (posX < sprite.posX)
                    blockedRight = true;
                else
                    blockedLeft = true;
            }
        }

        // Always returns false, whether or not a collision happened.
        computeBounds();
        return false;
    }

    private boolean tryAttackTarget(Sprite target)
    {
        // Despite the name, width is the target's minimum-x edge in fixed point, and j is its
        // maximum-x edge.
        int width = (target.posX + (target.hitbox[0] << 8));
        int j;
        j = (target.posX + (target.hitbox[2] << 8));
        // Proceeds only if this sprite's top edge was above the target's top edge before this
        // frame's move.
        if (posY + (hitbox[1] << 8) - velY < target.posY + (target.hitbox[1] << 8))
        {
            if (target.abilityFlags == 1280 && (posX < width || posX > j) && posY + (hitbox[1] << 8) + velY + 9216 < target.posY + (target.hitbox[1] << 8))
            {
                return handleHeadOnCollision(target);
            } else
            if (posY + (hitbox[3] << 8) - velY < target.posY + (target.hitbox[1] << 8) && -1 == GameCanvas.tileAt(target.posX, target.posY + (target.hitbox[1] - 54 << 8)) && -1 == GameCanvas.tileAt(target.posX + (target.hitbox[posX < target.posX ? 0 : 2] << 8), target.posY + (target.hitbox[1] - 54 << 8)))
            {
                changeState(18);
                return true;
            } else
            {
                return target.kind != 14 && handleHeadOnCollision(target);
            }
        } else
        {
            return false;
        }
    }

    private boolean handleHeadOnCollision(Sprite target)
    {
        // A target behind the facing direction is never engaged.
        if (facingLeft && posX < target.posX || !facingLeft && posX > target.posX)
            return false;
        // carrier is read here. Every caller assigns carrier before the call, and it must stay
        // non-null.
        if (energy > 0 && (target.posY >> 8) + target.hitbox[1] < (posY >> 8) + hitbox[1] + (velY >> 8))
        {
            changeState(17);
            setState(12, false);
            posY = carrier.posY + (carrier.hitbox[1] - hitbox[1] << 8);
            // Snaps to the target's edge on the side this sprite faces away from.
            posX = target.posX + (target.hitbox[facingLeft ? 2 : 0] << 8);
            return true;
        }
        if (velY > 0 && posY - velY < target.posY + (target.hitbox[1] << 8))
        {
            changeState(18);
            return true;
        } else
        {
            return false;
        }
    }

    private void spawnChild()
    {
        // deathCount is static, so at most 3 children exist across all sprites. It is incremented
        // only when a spawn succeeds and is never lowered here.
        if (deathCount < 3 && energy > 0)
        {
            Sprite obj;
            if ((obj = GameCanvas.addObject(0, false)) != null)
            {
                deathCount++;
                obj.posX = posX;
                obj.posY = posY;
                obj.facingLeft = facingLeft;
                obj.accelY = 0;
                obj.accelX = 0;
                obj.velY = 0;
                obj.velX = 0;
                obj.cycle = 0;
                obj.state = state;
                obj.frame = frame;
                obj.mode = 14;
                obj.depth = 30;
                obj.active = true;
            }
        }
    }

    private void spawnSubSprite(int type)
    {
        // -1 means no linked sub-sprite. The two sprites record each other's slot, so either one
        // can find the other through GameCanvas.objectAt.
        if (targetIndex == -1)
        {
            Sprite obj;
            // If spawning fails, targetIndex stays -1 and the next call tries again.
            if ((obj = GameCanvas.addObject(25, false)) != null)
            {
                targetIndex = obj.slot;
                obj.setState(type, true);
                obj.posX = posX;
                obj.targetIndex = slot;
                // 15360 is 60 units above this sprite.
                obj.posY = posY - 15360;
                if (this == Sprite.player)
                    hitActor = slot;
            }
        } else
        {
            // An existing link is not respawned. Instead, the linked sprite's stateTicks is reset.
            GameCanvas.objectAt(targetIndex).stateTicks = 0;
        }
    }


   // Positions and speeds are fixed point with 8 fractional bits; map tiles are 18 pixels wide.
   private void updatePlayer() {
      // This counts down every tick in every mode, not just the cart mode.
      if(limit > 0) {
         limit--;
      }
      switch(mode) {
      case 0:
         // This applies only to state 0. Both the spot 12 px ahead and the tile one row below it
         // must read -1.
         if(this.state == 0 && GameCanvas.tileAt(posX, posY) == 1 && GameCanvas.tileAt(posX + (facingLeft ? -3072 : 3072), posY) == -1
               && GameCanvas.tileAt(posX + (facingLeft ? -3072 : 3072), posY + 4608) == -1) {
            // This snaps to the 18 px column 12 px ahead, then offsets 15 px when facing left or
            // -9 px when facing right. For example, facing right from x=100 gives (112 / 18) * 18
            // - 9 = 99 px. The final shift applies to the whole sum.
            posX = (posX + (facingLeft ? -3072 : 3072) >> 8) / 18 * 18 + (facingLeft ? 15 : -9) << 8;
            setState(66, false);
            break;
         }
         if(GameCanvas.isHeld(12)) {
            // In state 66 or 67, holding the key opposite the facing plays 68, which flips the
            // facing when finished. Otherwise this turns and runs.
            if(this.state != 66 && this.state != 67 || (!facingLeft || !GameCanvas.isHeld(8)) && (facingLeft || !GameCanvas.isHeld(4))) {
               setFacingLeft(GameCanvas.isHeld(4));
               setState(1, prevFacingLeft ^ facingLeft);
               velX = prevFacingLeft ^ facingLeft ? 0 : baseDist;
               break;
            }
            setState(68, false);
            break;
         }
         if(this.state == 66 && animDone) {
            setState(67, false);
            break;
         }
         if(this.state == 68 && animDone) {
            facingLeft = !facingLeft;
            setState(1, false);
            break;
         }
         if(GameCanvas.isPressed(161)) {
            changeState(1);
            prevFacingLeft = facingLeft;
            break;
         }
         if(GameCanvas.isPressed(1048576)) {
            if(hintKind != 0) {
               if(hintKind == 9) {
                  focusSprite = GameCanvas.objectAt(player.behavior[0]);
                  if(focusSprite != null) {
                     setState(29, true);
                     changeState(9);
                     break;
                  }
                  changeState(5);
                  break;
               }
               changeState(hintKind);
               break;
            }
            if(bonusFlag) {
               changeState(5);
            }
            break;
         }
         if(this.state < 66) {
            setState(0, false);
            velX = 0;
         }
         break;
      case 1:
         if(GameCanvas.isPressed(1048576) && hintKind != 0 && hintKind == 9) {
            findFocusSprite();
            if(focusSprite != null) {
               setState(29, true);
               changeState(9);
            }
         }
         if(this.state == 6) {
            // actionTimer is used as scratch for the old velY, so entering state 7 doubles the vertical
            // speed.
            this.actionTimer = this.velY;
            setState(7, false);
            this.velY += this.actionTimer;
         } else if(this.state == 7 && animDone) {
            setState(8, false);
         }
         velX = animData.groupMotion[this.state];
         // The horizontal speed is the first motion entry of the current animation's group,
         // mirrored when facing left.
         velX = animData.motions[velX << 2];
         if(facingLeft) {
            velX = -velX;
         }
         break;
      case 2:
         if(animDone) {
            if(this.state == 12) {
               setState(isEmptyTile(GameCanvas.mapValue((this.actionTimer >> 8) / 18 + (facingLeft ? -1 : 0), (targetY >> 8) / 18 + 1)) ? 13 : 14, false);
            } else if(this.state == 15) {
               // This lands 1 px past the hitbox box edge on the ledge side, then a further 12 px
               // forward.
               posX = this.actionTimer + ((facingLeft ? this.hitbox[0] - 1 : this.hitbox[2] + 1) << 8);
               posY = targetY;
               posX += facingLeft ? -3072 : 3072;
               changeState(0);
            } else {
               setState(15, false);
            }
         }
         checkInteractions();
         break;
      case 4:
         if(animDone) {
            if(energy > 0) {
               if(comboCount == 18) {
                  changeState(18);
                  break;
               }
               changeState(0);
               moveAndCollide();
               break;
            }
            changeState(6);
         }
         break;
      case 5:
         if(this.state == 27 || this.state == 28 || this.state == 43 || this.state == 47) {
            spawnChild();
         }
         // A second press is buffered only once checkInteractions has reported true. On anims 22 and 44
         // it must land on a frame divisible by 2 or 3.
         if(GameCanvas.isPressed(1048576) && animPhase == 0 && sliding) {
            if(this.state != 22 && this.state != 44) {
               if(this.state == 23 || this.state == 41 || this.state == 45) {
                  animPhase = 2;
               }
            } else if(stateTicks % 2 == 0 || stateTicks % 3 == 0) {
               animPhase = 1;
            }
         }
         if(!sliding) {
            sliding = checkInteractions();
         }
         if(animDone) {
            sliding = false;
            if(animPhase == 1) {
               if(this.state == 22) {
                  if(randomRange(0, 4) < 2) {
                     setState(23, false);
                  } else {
                     setState(41, false);
                  }
               } else if(this.state == 44) {
                  setState(45, false);
               }
            } else if(animPhase == 2) {
               if(this.state == 23) {
                  setState(24, false);
               } else if(this.state == 41) {
                  GameCanvas.setState(31);
                  setState(42, false);
               } else if(this.state == 45) {
                  GameCanvas.setState(31);
                  setState(46, false);
               }
            } else if(this.state >= 24 && this.state < 28) {
               if(this.state == 25) {
                  GameCanvas.setState(31);
               }
               // state is incremented before the call, so 24 to 27 chain through to 28. Anim 28
               // itself falls to the else branch and ends in mode 3.
               setState(++this.state, true);
            } else if(this.state == 42) {
               if(animDone) {
                  setState(43, false);
               }
            } else if(this.state == 46) {
               setState(47, false);
            } else {
               changeState(this.state == 28 ? 3 : 0);
            }
            // accelX is mirrored after the new animation or mode has been set.
            if(facingLeft) {
               accelX = -accelX;
            }
            // This is cleared so each combo step needs its own press.
            animPhase = 0;
         }
         break;
      case 6:
         if(this.state == 21) {
            if(!isGroundTile(GameCanvas.tileAt(posX, posY))) {
               break;
            }
            setState(20, false);
            GameCanvas.fadingIn = true;
            GameCanvas.progress = 0;
         }
         if(!GameCanvas.fadingIn) {
            GameCanvas.fadingIn = true;
            GameCanvas.progress = 0;
         }
         break;
      case 7:
         if(this.state == 51) {
            if(animDone) {
               setState(52, false);
            }
            break;
         }
         if(this.state != 52 && this.state != 9) {
            if(this.state != 53 && this.state != 56 && this.state != 63) {
               if(this.state != 54 && this.state != 55 && this.state != 57 || this.velY < 0) {
                  break;
               }
               setState(57, false);
               break;
            }
            if(GameCanvas.isPressed(1048576)) {
               if(hintKind == 9) {
                  focusSprite = GameCanvas.objectAt(player.behavior[0]);
                  if(focusSprite != null) {
                     setState(29, true);
                     changeState(9);
                  }
               }
               break;
            }
            if(this.velY >= 0) {
               setState(56, false);
            }
            if(GameCanvas.isHeld(8)) {
               setFacingLeft(false);
               if(behavior[2] > 0) {
                  velX = 768;
               }
               break;
            }
            if(GameCanvas.isHeld(4)) {
               setFacingLeft(true);
               if(behavior[2] > 0) {
                  velX = -768;
               }
            }
            break;
         }
         if(animDone) {
            GameCanvas.camMargin = 30;
            setState(8, false);
         }
         break;
      case 8:
         if(this.state == 38) {
            GameCanvas.mapDirty = true;
            setState(35, false);
            // column and row are plain pixels here and are shifted to fixed point only when passed
            // to tileAt.
            int column = (posX >> 8) + this.hitbox[2] - 1;
            boolean found = false;
            // look for a run of five solid tiles ahead of the cart
            for(int row = (posY >> 8) + this.hitbox[1]; row < (posY >> 8) + this.hitbox[3] + 18; row += 18) {
               found = false;
               if(isGroundTile(GameCanvas.tileAt(column << 8, row << 8))) {
                  found = true;
                  for(int step = 1; step < 5; step++) {
                     if(!isGroundTile(GameCanvas.tileAt(column + 18 * step << 8, row << 8))) {
                        found = false;
                        break;
                     }
                  }
                  if(found) {
                     break;
                  }
               }
            }
            if(!found) {
               break;
            }
            boolean searchUp = true;
            int row;
            for(row = (posY >> 8) + this.hitbox[1]; isGroundTile(GameCanvas.tileAt(column << 8, row << 8)) && row < GameCanvas.mapHeight * 18; row += 18) {
            }
            if(row < GameCanvas.mapHeight * 18 && !isGroundTile(GameCanvas.tileAt(column << 8, row << 8))) {
               // This puts the hitbox box top 1 px inside the first free tile found below.
               posY = row - row % 18 + 1 - this.hitbox[1] << 8;
               searchUp = false;
            }
            if(searchUp) {
               int top;
               for(top = (posY >> 8) + this.hitbox[3]; isGroundTile(GameCanvas.tileAt(column << 8, top << 8)) && top >= 0; top -= 18) {
               }
               // This puts the hitbox box bottom on the last pixel of the free tile found above. For
               // example, top 50 gives 36 + 17 = 53.
               posY = top - top % 18 + 18 - 1 - this.hitbox[3] << 8;
            }
            break;
         }
         // The vertical speed and acceleration are saved and put back around setState, so switching
         // between 35, 36 and 37 keeps the current vertical motion.
         if(GameCanvas.isHeld(1)) {
            int oldVelY = this.velY;
            int oldAccelY = this.accelY;
            setState(36, false);
            this.velY = oldVelY;
            this.accelY = oldAccelY;
            if(countdown >= 0) {
               applyMotionData();
            }
         } else if(GameCanvas.isHeld(2)) {
            int oldVelY = this.velY;
            int oldAccelY = this.accelY;
            setState(37, false);
            this.velY = oldVelY;
            this.accelY = oldAccelY;
            if(countdown <= 0) {
               applyMotionData();
            }
         } else if(this.state == 36 || this.state == 37) {
            int oldVelY = this.velY;
            int oldAnim = this.state;
            setState(35, false);
            // countdown latches the direction just released: 1 after 36, -1 after 37. It stays
            // nonzero until the decay below ends.
            countdown = oldAnim == 36 ? 1 : -1;
            this.velY = oldVelY;
         }
         if(countdown != 0) {
            this.accelY = 0;
            // Each tick removes a quarter of velY, with integer division rounding toward zero. For
            // example, -1024 goes to -768, -576, -432, -324, then -243, which is within 1 px, so
            // motion stops.
            this.velY -= this.velY / 4;
            if(countdown > 0 && this.velY >= -256 || countdown < 0 && this.velY <= 256) {
               countdown = 0;
               this.velY = 0;
               if(this.state != 35) {
                  applyMotionData();
               }
            }
         }
         break;
      case 9:
         GameCanvas.mapDirty = true;
         if(bossPhase < 3) {
            if(++bossPhase == 3) {
               int headY = posY - 6400;
               // ratio is 60 px (3932160 is 15360 << 8) divided by the approxMagnitude. The two blends
               // below therefore put the head (25 px above posY) on the line to the target, 60 px
               // from it. When closer than 60 px, ratio exceeds 256 and pushes the head outward.
               // The approxMagnitude must not be zero.
               int ratio = 3932160 / approxMagnitude(anchorX - posX, anchorY - headY);
               posX = posX * ratio + anchorX * (256 - ratio) >> 8;
               int newHeadY = headY * ratio + anchorY * (256 - ratio) >> 8;
               posY = newHeadY + 6400;
               startX = posX;
               startY = posY;
               // The width is twice the horizontal gap, so the swing reaches the mirrored point on
               // the far side of the target. When the sprite starts right of the target, swingStepX
               // begins at 8, where easeTable peaks at 32, so the first frame lands on the right
               // end.
               swingWidth = anchorX - posX << 1;
               if(swingWidth < 0) {
                  swingWidth = -swingWidth;
                  startX -= swingWidth;
                  swingStepX = 8;
               } else {
                  swingStepX = 0;
               }
               swingHeight = anchorY + 15360 - newHeadY >> 1;
               swingStepY = 0;
               bossPhase = 4;
               positionSet = false;
            }
         } else if(bossPhase != 5) {
            if(!GameCanvas.isPressed(1048579)
                  && (this.state == 31 || (!GameCanvas.isPressed(32) || posX >= focusSprite.posX) && (!GameCanvas.isPressed(128) || posX <= focusSprite.posX))) {
               // This runs once per swing: when the ease index first reaches 4, the arc is
               // replaced by a fixed 120 px wide, 5 px high sway.
               if(!positionSet && swingStepX == 4) {
                  startX = anchorX - 15360;
                  startY = anchorY + 12800 + 6400;
                  swingWidth = 30720;
                  swingHeight = 1280;
                  positionSet = true;
               }
               if(swingWidth != 0 || swingHeight != 0) {
                  // The arc is recomputed around the target every tick. x follows easeTable over
                  // 16 steps and y follows arcTable over 8, each as a weight out of 32. For
                  // example, width 30720 at step 4 (weight 16) gives target - 60 px + 60 px =
                  // target.
                  startX = anchorX - (swingWidth >> 1);
                  startY = anchorY + 15360 + 6400 - swingHeight;
                  posX = startX + (swingWidth * easeTable[swingStepX] >> 5);
                  posY = startY + (swingHeight * arcTable[swingStepY] >> 5);
                  if(++swingStepX >= easeTable.length) {
                     swingStepX = 0;
                  }
                  if(++swingStepY >= arcTable.length) {
                     swingStepY = 0;
                  }
               }
               // distX is in pixels. Within 30 px of the target the centred pose 31 is used.
               int distX = posX - anchorX >> 8;
               if(Math.abs(distX) < 30) {
                  setState(31, true);
                  hitActor = -1;
               } else if(distX > 0 ? !facingLeft : facingLeft) {
                  setState(32, true);
                  spawnSubSprite(9);
               } else {
                  setState(30, true);
                  hitActor = -1;
               }
               // While the target reports countdown above alignX, its horizontal speed is added to
               // this sprite's.
               if(focusSprite != null && focusSprite.countdown > focusSprite.alignX) {
                  velX += focusSprite.velX;
               }
            } else {
               hitActor = -1;
               focusSprite.redispatchState();
               if(this.state == 31) {
                  changeState(3);
               } else {
                  findFocusSprite();
                  if(focusSprite != null && this.state == 32) {
                     setState(30, true);
                     changeState(9);
                     break;
                  }
                  if(this.state == 30) {
                     facingLeft = !facingLeft;
                  }
                  changeState(1);
                  setState(7, false);
                  // bossPhase 5 makes both branches of this mode do nothing.
                  bossPhase = 5;
               }
               GameCanvas.mapDirty = true;
            }
         }
         checkInteractions();
         break;
      case 11:
         if(this.state == 33) {
            if(animDone) {
               posY -= 12800;
               setState(34, false);
            }
            break;
         }
         this.accelY = 512;
         accelX = 0;
         if(GameCanvas.isHeld(4)) {
            facingLeft = true;
            accelX = -512;
         } else if(GameCanvas.isHeld(8)) {
            facingLeft = false;
            accelX = 512;
         } else if(GameCanvas.isHeld(1048577)) {
            this.accelY = -512;
            if(this.velY < 0) {
               this.velY = 512;
            }
         }
         // Both speeds are capped at 6 px per tick (1536) in either direction.
         if(Math.abs(velX) > 1536) {
            velX = velX < 0 ? -1536 : 1536;
         }
         if(Math.abs(this.velY) > 1536) {
            this.velY = this.velY < 0 ? -1536 : 1536;
         }
         break;
      case 14:
         if(cycle < 3) {
            cycle = 3;
            break;
         }
         if(cycle == 3) {
            cycle = 4;
            break;
         }
         // The third tick removes the sprite and returns early, skipping frame advance, movement
         // and the deltaX/deltaY update.
         remove(false);
         deathCount--;
         return;
      case 15:
         for(int index = 0; index < GameCanvas.objectsAlive; index++) {
            Sprite other = GameCanvas.objects[index];
            if(((other.kind == 13 && other.state == 16) || (other.kind == 6 && other.state == 0)
                  || (other.kind == 14 && other.state == 13) || (other.kind == 9 && other.state == 4))
                  && GameCanvas.inView(other)
                  && (posX < other.posX && !facingLeft || posX > other.posX && facingLeft)) {
               setState(other.kind == 9 ? 29 : 40, false);
               // Music starts only on frame 1 of state 40.
               if(this.state == 40 && stateTicks == 1) {
                  GameCanvas.playMusic(3);
               }
               if(this.carrier != null) {
                  velX = this.carrier.velX;
               }
               // bonusCounter and bonusA are plain pixels. Only the first matching object in front is
               // used.
               bonusCounter = (other.posX >> 8) + other.boundsB[0];
               bonusA = (other.posY >> 8) + other.boundsB[1];
               if(animDone) {
                  if(other.kind == 13) {
                     other.setState(17, false);
                  } else if(other.kind == 9) {
                     other.redispatchState();
                  } else if(other.kind == 14) {
                     other.setState(15, false);
                  } else if(other.kind == 6) {
                     bonusCounter = (other.posX >> 8) + other.hitbox[facingLeft ? 2 : 0];
                     bonusA = (other.posY >> 8) + other.hitbox[1] + 3;
                     other.tryEngage(this);
                  }
               }
               break;
            }
         }
         if(animDone) {
            changeState(this.carrier == null ? 0 : comboCount);
            if(mode == 18) {
               velX = this.carrier.velX;
            }
         }
         break;
      case 16:
         if(GameCanvas.isHeld(12) && (!GameCanvas.isHeld(4) || facingLeft) && (!GameCanvas.isHeld(8) || !facingLeft)) {
            break;
         }
         this.carrier.setState(this.carrier.kind == 14 ? 0 : this.carrier.behavior[0], false);
         changeState(0);
         break;
      case 17:
         if(animDone) {
            if(this.state == 12) {
               setState(14, false);
               break;
            }
            if(this.state == 14) {
               setState(15, false);
            }
            break;
         }
         if(this.state == 15) {
            int probeY = posY + (this.hitbox[1] << 8);
            int probeX = posX;
            int step = this.hitbox[0] << 8;
            int nextX;
            // The first probe is hitbox[0] px in from posX. Later probes step one tile (18 px) and
            // stop before the hitbox box right edge.
            for(; (nextX = probeX + step) < posX + (this.hitbox[2] << 8); probeX = nextX, step = 4608) {
               if(isGroundTile(GameCanvas.tileAt(nextX, probeY))) {
                  posX = this.carrier.posX + ((facingLeft
                        ? this.carrier.hitbox[2] - this.hitbox[0] + 1
                        : this.carrier.hitbox[0] - this.hitbox[2] - 1) << 8);
                  posY = this.carrier.posY;
                  this.carrier = null;
                  changeState(3);
                  velX = 0;
                  break;
               }
            }
         }
         break;
      case 18:
         prevFacingLeft = facingLeft;
         if(this.carrier.kind == 14 && this.carrier.state == 1 || this.carrier.kind == 15 && this.carrier.state == 12) {
            if(this.carrier.kind == 14 && this.carrier.state == 2) {
               break;
            }
            if(bonusCounter == 0) {
               // The ride offset starts at 2 px, with its sign taken from the parity of stateTick.
               bonusCounter = 512;
               if((GameCanvas.stateTick & 1) == 0) {
                  bonusCounter = -bonusCounter;
               }
            } else if(bonusCounter > 0 && stateTicks > 0) {
               if(GameCanvas.isHeld(4)) {
                  bonusCounter = 0;
                  posX = this.carrier.posX;
                  // A negative stateTicks disables the sideways offset and the vertical bob until
                  // it counts back above zero.
                  stateTicks = -8;
               } else {
                  spawnSubSprite(7);
               }
            } else if(bonusCounter < 0 && stateTicks > 0) {
               if(GameCanvas.isHeld(8)) {
                  bonusCounter = 0;
                  posX = this.carrier.posX;
                  stateTicks = -8;
               } else {
                  spawnSubSprite(8);
               }
            }
            player.velX = this.carrier.velX + (player.stateTicks > 0 ? bonusCounter : 0);
            player.posY = this.carrier.posY + this.carrier.velY + (this.carrier.hitbox[1] << 8);
            if(player.stateTicks > 0) {
               player.posY += player.stateTicks << 8;
            }
            if(GameCanvas.isPressed(161)) {
               changeState(1);
               if(this.carrier.abilityFlags == 1280) {
                  this.carrier.setState(this.carrier.behavior[0], false);
               }
               this.carrier = null;
            }
            break;
         }
         if(this.state == 22 && !animDone) {
            checkInteractions();
            break;
         }
         // Standing at the platform edge with the platform not moving back under the sprite snaps
         // it to that edge and starts state 66.
         if(this.state == 0 && this.carrier.kind != 18 && (facingLeft && posX < this.carrier.posX + (this.carrier.hitbox[0] << 8)
               && this.carrier.velX >= 0 || !facingLeft && posX > this.carrier.posX + (this.carrier.hitbox[2] << 8) && this.carrier.velX <= 0)) {
            posX = this.carrier.posX + this.carrier.velX + (this.carrier.hitbox[facingLeft ? 0 : 2] << 8);
            setState(66, false);
            break;
         }
         if(this.state == 66 && animDone) {
            setState(67, false);
            break;
         }
         if(this.state == 68 && animDone) {
            facingLeft = !facingLeft;
            setState(1, false);
            break;
         }
         if(GameCanvas.isHeld(12)) {
            if(this.state != 66 && this.state != 67 || (!facingLeft || !GameCanvas.isHeld(8)) && (facingLeft || !GameCanvas.isHeld(4))) {
               setFacingLeft(GameCanvas.isHeld(4));
               setState(1, prevFacingLeft ^ facingLeft);
               velX = baseDist;
            } else {
               posX = this.carrier.posX + this.carrier.velX + (this.carrier.hitbox[facingLeft ? 0 : 2] << 8);
               setState(68, false);
            }
            velX += this.carrier.velX;
            break;
         }
         if(GameCanvas.isPressed(161)) {
            changeState(1);
            this.velY += this.carrier.velY;
            velX += this.carrier.velX;
            this.carrier = null;
            break;
         }
         if(GameCanvas.isPressed(1048576)) {
            if(hintKind == 15) {
               changeState(15);
               break;
            }
            if(hintKind == 9) {
               focusSprite = GameCanvas.objectAt(player.behavior[0]);
               if(focusSprite != null) {
                  setState(29, true);
                  changeState(9);
                  break;
               }
               changeState(5);
               break;
            }
            setState(22, false);
            velX = this.carrier.velX;
            break;
         }
         if(this.state < 66) {
            setState(0, false);
            velX = this.carrier.velX;
         }
         break;
      case 19:
         if(player.state == 64) {
            posX = this.carrier.posX;
            posY = this.carrier.posY;
         }
         if(animDone && this.state == 50) {
            setState(64, false);
            this.carrier.setState(8, false);
            break;
         }
         if(this.state == 64 && this.carrier.energy == 0 && stateTicks > 1 && GameCanvas.isPressed(1048577)) {
            this.carrier.setState(7, false);
            this.carrier.energy = 10;
            break;
         }
         if(animDone && this.state == 49) {
            posX = this.carrier.posX + ((posX > this.carrier.posX
                  ? this.carrier.hitbox[2] - this.hitbox[0]
                  : this.carrier.hitbox[0] - this.hitbox[2]) << 8);
            this.carrier.setState(8, false);
            this.carrier = null;
            bonusFlag = true;
            // Back to depth 60, the player's own layer.
            depth = 60;
            changeState(0);
         }
         break;
      case 20:
         if(alignX > 0) {
            setState(alignX, false);
            alignX = 0;
         }
         break;
      case 22:
         // Returning here skips the shared tail: no frame advance, movement or camera clamp.
         return;
      case 23:
         if(this.state == 33) {
            if(animDone) {
               posY -= 12800;
               setState(39, false);
               accelX = facingLeft ? -512 : 512;
            }
            break;
         }
         alignX = velX;
         countdown = this.velY;
         if(GameCanvas.isHeld(4)) {
            prevFacingLeft = true;
            facingLeft = true;
            setState(35, false);
            velX = -1536;
         } else if(GameCanvas.isHeld(8)) {
            prevFacingLeft = false;
            facingLeft = false;
            setState(35, false);
            velX = 1536;
         } else if(GameCanvas.isHeld(1048577)) {
            setState(36, false);
            this.velY = -1536;
         } else if(GameCanvas.isHeld(2)) {
            setState(37, false);
            this.velY = 1536;
         } else {
            setState(39, false);
         }
         // A component left at 0 by the key handling takes the value saved before it.
         if(velX == 0) {
            velX = alignX;
         }
         if(this.velY == 0) {
            this.velY = countdown;
         }
         if(velX < -1536) {
            velX = -1536;
         }
         break;
      default:
         break;
      }
      // fastFallFlag is set once velY reaches 31 px per tick (7936).
      fastFallFlag = this.velY >> 8 > 30 ? (byte) 1 : (byte) 0;
      // hintKind is cleared every tick, so it only counts if it is set again before the next
      // update.
      hintKind = 0;
      updateCollisions();
      boolean inCart = mode == 8;
      // lastSpeed must be recorded before collision can zero velX, because a zero velX afterwards
      // is what signals a crash.
      lastSpeed = velX;
      if(inCart && moveVertically()) {
         this.velY = 0;
      }
      // States 20 and 6 never move through this call, and a crashed cart waits out limit
      // first.
      if((velX != 0 || this.velY != 0) && mode != 20 && mode != 6 && (mode != 8 || limit <= 0)) {
         moveAndCollide();
      }
      if(inCart) {
         if(GameCanvas.levelIndex == 3) {
            // levelWidth * 18 << 7 is half the level width in fixed point. Target speed climbs
            // from 8 at the start to 12 just before the midpoint, then holds at 13. For example,
            // with 1800 px, posX at 450 px gives 5 * 115200 / 230400 + 8 = 10.
            GameCanvas.defaultScrollSpeed = posX >= GameCanvas.mapWidth * 18 << 7 ? 13 : 5 * posX / (GameCanvas.mapWidth * 18 << 7) + 8;
         }
         if(energy <= 0) {
            changeState(6);
         }
         if(velX != 0) {
            // cartSpeed rises by one only every third tick. velX gets the same 1 px so the gap
            // does not grow.
            if(GameCanvas.scrollSpeed < GameCanvas.defaultScrollSpeed && GameCanvas.stateTick % 3 == 0) {
               GameCanvas.scrollSpeed++;
               velX += 256;
            }
            // Within 1 px the speed snaps to cartSpeed; otherwise a fifth of the gap closes per
            // tick.
            if(Math.abs(velX - (GameCanvas.scrollSpeed << 8)) < 256) {
               velX = GameCanvas.scrollSpeed << 8;
            }
            if(velX != GameCanvas.scrollSpeed << 8) {
               velX += ((GameCanvas.scrollSpeed << 8) - velX) / 5;
            }
            // In cart mode, alignX is the farthest the cart may run ahead of the camera. Past
            // it, full speed drops by 1 px per tick.
            if(posX - (GameCanvas.camX << 8) > alignX && velX == GameCanvas.scrollSpeed << 8) {
               velX = GameCanvas.scrollSpeed - 1 << 8;
            }
         } else {
            // the cart hitbox something: slow down and lose one point of energy
            setState(38, false);
            // lastSpeed was taken before moveAndCollide, so the halving uses the speed from before
            // the impact.
            velX = lastSpeed / 2;
            GameCanvas.scrollSpeed /= 2;
            // While limit is positive, the movement call above is skipped.
            limit = 10;
            energy--;
            if(energy <= 0) {
               changeState(6);
            }
         }
      }
      if(this.velY < 0 && tryStepAside(true)) {
         this.velY = 0;
         this.accelY = 0;
      }
      if(GameCanvas.freezeCam) {
         if(posX + velX < GameCanvas.camX << 8) {
            if(mode == 20) {
               GameCanvas.setState(14);
            } else {
               velX = 0;
               posX = GameCanvas.camX << 8;
            }
         } else if(posX + velX >= GameCanvas.camX + 176 << 8) {
            if(mode == 20) {
               GameCanvas.setState(14);
            } else {
               velX = 0;
               posX = GameCanvas.camX + 176 << 8;
            }
         }
      }
      deltaX = posX;
      deltaY = posY;
   }


    /**
     * Levels other than 3 and 7 end standing still in mode 0. Levels 3 and 7 face right and enter
     * mode 8 with looping animation 35. Level 7 also reloads the layout, which needs both arrays
     * to have the same length.
     */
    final void respawn() {
        posX      = respawnX;
        posY      = respawnY;
        energy   = 4;
        facingLeft = respawnFacingLeft;
        prevFacingLeft = facingLeft;
        GameCanvas.focusObject = this;
        if (GameCanvas.levelIndex == 6) {
            GameCanvas.freezeCam = false;
        }
        hintKind      = 0;
        focusSprite = null;
        // Kind 5 objects are deactivated on level 7. On other levels they are refilled to 24
        // energy at their slot.
        for (int i = 0; i < GameCanvas.objectsAlive; ++i) {
            Sprite other;
            if ((other = GameCanvas.objects[i]).kind == 5) {
                if (GameCanvas.levelIndex == 7) {
                    other.remove(false);
                } else {
                    other.energy = 24;
                    other.posX = readRecordX(other.slot);
                    other.posY = readRecordY(other.slot);
                }
            }
        }
        targetIndex     = -1;
        GameCanvas.needRepaint = true;
        GameCanvas.camX = GameCanvas.auxX;
        GameCanvas.camY = GameCanvas.auxY;
        GameCanvas.mapDirty = true;
        if (GameCanvas.levelIndex != 3 && GameCanvas.levelIndex != 7) {
            dropToGround();
            changeState(0);
            return;
        }
        if (GameCanvas.levelIndex == 7) {
            // level 7 restarts from its initial layout
            System.arraycopy(GameCanvas.levelCopy, 0, GameCanvas.levelData, 0, GameCanvas.levelData.length);
        }
        facingLeft = false;
        prevFacingLeft = facingLeft;
        changeState(8);
        setState(35, true);
        GameCanvas.freezeCam = false;
    }

    /**
     * The new mode is stored only after the switch, so every this.mode test inside it sees the
     * mode being left. Cases that call changeState again return early, so the final assignment
     * cannot overwrite the nested mode. While mode is 14, every request is ignored.
     */
    private void changeState(final int newMode) {
        if (this.mode == 14) {
            return;
        }
        if (activeInstance != null) {
            activeInstance.energy = 1;
        }
        prevFacingLeft = facingLeft;
        sliding = false;
        GameCanvas.camMargin = 30;
        switch (newMode) {
            case 0: {
                carrier = null;
                if (this.state != 8 && this.state != 16 && this.state != 56 && this.state != 57) {
                    if (animDone || this.state == 59) {
                        setState(0, false);
                    }
                } else {
                    if (fastFallFlag == 0) {
                        this.setState(10, false);
                    } else if (fastFallFlag == 1) {
                        this.setState(11, false);
                    }
                    fastFallFlag = 0;
                }
                GameCanvas.needRepaint = true;
                if (abilityFlags == 100) {
                    changeState(20);
                    return;
                }
                break;
            }
            case 1: {
                GameCanvas.focusObject = this;
                if (GameCanvas.isPressed(160)) {
                    facingLeft = GameCanvas.isPressed(32);
                }
                this.setState(6, false);
                this.prevFacingLeft = facingLeft;
                break;
            }
            // Hangs from the ledge corner stored by moveToTile, with the head at targetY and the
            // leading edge at actionTimer. If the feet already rest on a solid tile, the sprite
            // stands instead.
            case 2: {
                setState(12, false);
                posY = targetY - (hitbox[1] << 8);
                posX = actionTimer - ((facingLeft ? hitbox[0] : hitbox[2]) << 8);
                if (GameCanvas.tileAt(posX, posY + (hitbox[3] << 8)) == 1) {
                    changeState(0);
                    this.alignToTiles(true, true);
                    return;
                }
                break;
            }
            case 3: {
                GameCanvas.focusObject = this;
                GameCanvas.needRepaint = true;
                if (this.mode == 23) {
                    GameCanvas.centerCam = false;
                }
                this.setState(16, false);
                if (carrier != null && carrier.abilityFlags == 1280) {
                    carrier.setState(carrier.behavior[0], false);
                    break;
                }
                break;
            }
            case 4: {
                if (this.mode == 16) {
                    carrier.setState(carrier.behavior[0], false);
                    carrier = null;
                }
                if (hurtCode == -10) {
                    this.setState(19, false);
                    break;
                }
                this.setState(17, false);
                break;
            }
            case 5: {
                for (int i = 0; i < GameCanvas.objectsAlive; ++i) {
                    Sprite nearby;
                    // Looks for a kind 4 or 6 object within 50 pixels (12800) on both axes that
                    // faces the same way and lies on the side this sprite faces. The break ends
                    // the scan at the first match.
                    if ((((nearby = GameCanvas.objects[i]).kind == 6) || nearby.kind == 4) && !nearby.done && nearby.animX != 2 && nearby.energy > 0
                            && Math.abs(nearby.posX - posX) < 12800 && Math.abs(nearby.posY - posY) < 12800
                            && nearby.facingLeft == facingLeft && facingLeft == nearby.posX - posX < 0) {
                        setState(48, false);
                        break;
                    }
                }
                if (state != 48) {
                    if (randomRange(0, 2) < 2) {
                        this.setState(22, false);
                        break;
                    }
                    this.setState(44, false);
                    break;
                }
                break;
            }
            case 6: {
                if (this.state >= 34 && this.state <= 39) {
                    setState(70, false);
                    GameCanvas.freezeCam = true;
                    break;
                }
                if (velY == 0) {
                    this.setState(20, false);
                    break;
                }
                this.setState(21, false);
                break;
            }
            case 7: {
                if (this.state == 51) {
                    GameCanvas.camMargin >>= 1;
                    break;
                }
                break;
            }
            // focusSprite must be set before entering mode 9, because it is dereferenced without a
            // check.
            case 9: {
                anchorX = focusSprite.posX;
                anchorY = focusSprite.posY;
                focusSprite.redispatchState();
                bossPhase = 1;
                carrier = null;
                break;
            }
            case 23:
            case 11: {
                setState(33, false);
                if (this.mode == 23) {
                    GameCanvas.centerCam = true;
                    break;
                }
                break;
            }
            // Needs a non-null carrier unless state is 21. The 1280 branch also needs
            // activeInstance.
            case 18: {
                if (this.state == 21) {
                    velY = 0;
                    changeState(6);
                    return;
                }
                posY = carrier.posY + (carrier.hitbox[1] << 8);
                if (carrier.kind == 18) {
                    break;
                }
                // Coming from mode 17, the rider keeps its own x plus 12 pixels (3072) in the
                // facing direction instead of taking the carrier's x.
                posX = ((this.mode == 17) ? (posX + (this.facingLeft ? -3072 : 3072)) : carrier.posX);
                if (carrier.abilityFlags == 1280 && carrier.kind != 13) {
                    carrier.facingLeft = false;
                    facingLeft = false;
                    this.setState(65, false);
                    GameCanvas.focusObject = carrier;
                    carrier.setState(carrier.behavior[0] + 1, false);
                    bonusCounter = 0;
                    activeInstance.energy = 0;
                    break;
                }
                // Clamp the rider between the carrier's left and right hitbox edges.
                if (posX > carrier.posX + (carrier.hitbox[2] << 8)) {
                    posX = carrier.posX + (carrier.hitbox[2] << 8);
                } else if (posX < carrier.posX + (carrier.hitbox[0] << 8)) {
                    posX = carrier.posX + (carrier.hitbox[0] << 8);
                }
                this.setState(0, false);
                break;
            }
            case 20: {
                if (alignX > 0) {
                    GameCanvas.addObject(alignX, true);
                    if (this.mode == 8) {
                        alignX = state;
                        accelY = 0;
                        velY = 0;
                        break;
                    }
                    setState(0, false);
                    alignX = 1;
                    break;
                } else if (this.mode == 8) {
                    accelY = 0;
                    velY = 0;
                    break;
                }
                this.setState(1, false);
                break;
            }
        }
        // comboCount keeps the mode being left. moveAndCollide reads it right after forcing a
        // fall.
        comboCount = this.mode;
        this.mode  = newMode;
        modeTicks = 0;
    }

    /**
     * Returns false when there is no vertical speed or the probe row is free. Returns true when
     * the sprite was pushed out of a solid tile, or when the probe left the map, in which case
     * posY is unchanged. velY is never cleared here.
     */
    private boolean moveVertically() {
        if (velY == 0) {
            return false;
        }
        int newY = posY + velY >> 8;
        int probeY;
        if (velY > 0) {
            probeY = newY + hitbox[3] + 2;
        } else {
            probeY = newY + hitbox[1];
        }
        if (probeY >= 0 && probeY < GameCanvas.mapHeight * 18) {
            if (GameCanvas.tileAt(posX, probeY << 8) == 1) {
                // Start at the boundary nearest the sprite: one row below the hit tile when
                // rising, or the last pixel above it when falling. Example, falling with the probe
                // at 100: 100 - 100 % 18 = 90, minus 1 gives 89.
                int edgeY = probeY - probeY % 18;
                if (velY < 0) {
                    edgeY += 18;
                } else {
                    --edgeY;
                }
                // Walk back through stacked solid rows toward where the sprite came from, stopping
                // at the map edges.
                while (edgeY > 0) {
                    if (edgeY >= GameCanvas.mapHeight * 18) {
                        break;
                    }
                    if (GameCanvas.tileAt(posX, edgeY << 8) != 1) {
                        break;
                    }
                    if (velY < 0) {
                        edgeY += 18;
                    } else {
                        edgeY -= 18;
                    }
                }
                int snappedY;
                if (velY < 0) {
                    snappedY = edgeY - hitbox[1];
                } else {
                    snappedY = edgeY - (hitbox[3] + 2);
                }
                posY = snappedY << 8;
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Standing on a type 0 tile outside mode 18 replaces the whole move. A type 14 sprite is
     * spawned, the sprite moves up two tiles (9216) and a fade starts. If the spawn returns null,
     * nothing moves this frame.
     */
    private void moveAndCollide() {
        if (GameCanvas.tileAt(posX, this.posY) == 0 && mode != 18) {
            Sprite sprite;
            if ((sprite = GameCanvas.addObject(14, false)) != null) {
                sprite.posX = posX;
                sprite.posY = this.posY;
                sprite.setState(24, false);
                sprite.depth = 61;
                this.setState(64, false);
                changeState(22);
                this.posY -= 9216;
                GameCanvas.fadingIn = true;
                GameCanvas.progress = 0;
            }
            return;
        }
        if (mode != 18) {
            alignToTiles(false, true);
        }
        int edgeX = 0;
        if (velX != 0) {
            edgeX = this.posX + ((this.velX < 0 ? this.hitbox[0] : this.hitbox[2]) << 8);
        } else {
            edgeX = this.posX + ((this.facingLeft ? this.hitbox[0] : this.hitbox[2]) << 8);
        }
        int feetY = this.posY + (this.hitbox[3] << 8) + 512;
        int aheadX = edgeX + this.velX;
        // at high vertical speed the probe offset is clamped
        int footY;
        // A speed over 18 pixels a frame is replaced by a fixed probe of 9 pixels down (2304) or
        // 18 pixels up (4608).
        if (Math.abs(this.velY >> 8) > 18) {
            footY = feetY + (this.velY > 0 ? 2304 : -4608);
        } else {
            footY = feetY + this.velY;
        }
        if (this.mode == 8 && footY >= GameCanvas.mapHeight * 18 << 8) {
            footY = GameCanvas.mapHeight * 18 - 1 << 8;
        }
        // rows counts whole tiles spanned by the body plus 2 pixels. columnTypes must return rows
        // + 1 entries because the loop is inclusive.
        final int rows = (hitbox[3] + 2 - hitbox[1]) / 18;
        byte[] types = GameCanvas.columnTypes(aheadX, footY, rows);
        for (int row = 0; row <= rows; ++row) {
            if (types[row] == 1 || (types[row] == 14 && mode != 23 && mode != 11)) {
                // The bottom row is skipped when the feet already rest on solid ground or the
                // sprite rides a carrier. Mode 20 ignores these walls entirely.
                if ((row == 0 && (isGroundTile(GameCanvas.tileAt(posX, feetY)) || mode == 18)) || mode == 20) {
                    continue;
                }
                // Snap the leading edge just inside the tile it occupies now. With the left edge
                // at 40, the tile starts at 36 and the edge moves to 37. Moving right from 40, the
                // edge goes to 53, one pixel before the next tile at 54.
                if (velX < 0) {
                    posX = (edgeX >> 8) / 18 * 18 - hitbox[0] + 1 << 8;
                    edgeX = posX + (hitbox[0] << 8);
                } else if (velX > 0) {
                    posX = ((edgeX >> 8) / 18 + 1) * 18 - hitbox[2] - 1 << 8;
                    edgeX = posX + (hitbox[2] << 8);
                }
                velX = 0;
                aheadX = edgeX;
                break;
            } else {
                if (types[row] == 2 && mode == 23) {
                    changeState(3);
                }
            }
        }
        // Grounded modes probe under the feet. A count of 1 yields two entries: the floor tile and
        // the one below it.
        if (mode == 0 || mode == 4 || mode == 16 || (mode == 5 && (this.state < 24 || (this.state >= 41 && this.state <= 47)))) {
            byte[] columnTypes = GameCanvas.columnTypes(posX + velX, this.velY > 0 ? footY : feetY, 1);
            if (columnTypes[0] == 1) {
                // Slope types 8 to 10 turn horizontal speed into a third as much vertical speed.
                // Types 11 to 13 slope the other way.
                if (columnTypes[1] == 8 || columnTypes[1] == 9 || columnTypes[1] == 10) {
                    velY = -velX / 3;
                } else if (columnTypes[1] == 11 || columnTypes[1] == 12 || columnTypes[1] == 13) {
                    velY = velX / 3;
                } else {
                    // Round posY to the nearest tile boundary: 100 pixels gives 109 / 18 * 18 =
                    // 108.
                    this.posY = (this.posY >> 8) + 9;
                    this.posY = this.posY / 18 * 18 << 8;
                    velY = 0;
                }
            } else if (columnTypes[0] == -1 || columnTypes[0] == 0) {
                if (mode == 16 && carrier != null) {
                    if (-1 == GameCanvas.tileAt(carrier.posX, carrier.posY)) {
                        carrier.setState(carrier.behavior[0], true);
                        changeState(0);
                    } else if (-1 == GameCanvas.tileAt(posX + (hitbox[facingLeft ? 2 : 0] << 8), posY)) {
                        posY = carrier.posY;
                    }
                } else {
                    if (mode != 6) {
                        if (velX != 0 && baseDist == 0) {
                            facingLeft = (velX < 0);
                        }
                        if (facingLeft) {
                            posX += velX;
                        }
                        changeState(3);
                    }
                    // After the changeState(3) above, comboCount holds the mode before the fall.
                    // Falling out of mode 4 stops horizontal motion.
                    if (comboCount == 4) {
                        modeTicks = -2;
                        velX = 0;
                    }
                }
            } else if (columnTypes[0] == 8 || columnTypes[0] == 9 || columnTypes[0] == 10) {
                velY = -velX / 3;
            } else if (columnTypes[0] == 11 || columnTypes[0] == 12 || columnTypes[0] == 13) {
                velY = velX / 3;
            }
        } else {
            if (this.velY < 0) {
                int headY = this.posY + (hitbox[1] << 8) + this.velY;
                final int tileColumn = (aheadX >> 8) / 18;
                int step = 1;
                // Scan upward in half-tile steps (2304 is 9 pixels) until the steps cover the rise
                // speed.
                do {
                    int tileRow = ((headY >> 8) + 1) / 18;
                    if (GameCanvas.mapValue(tileColumn, tileRow) == 1) {
                        velY = 0;
                        accelY = 0;
                        // With a tile above or beside it, the head bumps and sits at the bottom of
                        // the hit row (tileRow - -1 is tileRow + 1). Only a block with empty space
                        // there can be grabbed.
                        if (GameCanvas.mapValue(tileColumn, tileRow - 1) != -1) {
                            posY = ((tileRow - -1) * 18 - hitbox[1] << 8);
                            return;
                        }
                        if (GameCanvas.mapValue(tileColumn + (facingLeft ? 1 : -1), tileRow) != -1) {
                            posY = ((tileRow - -1) * 18 - hitbox[1] << 8);
                            return;
                        }
                        tryLandOnTile(tileColumn, tileRow);
                        return;
                    } else {
                        tryLandOnTile(tileColumn + (facingLeft ? -1 : 1), tileRow);
                    }
                    ++step;
                    headY -= 2304;
                } while (step * 18 / 2 < Math.abs(velY >> 8));
                return;
            }
            if (this.velY > 0) {
                int pitY = 0;
                if (velX == 0) {
                    aheadX = posX;
                }
                int probeY = this.posY;
                // clear starts at 1 and drops to 0 once a type 0 tile is crossed. pitY records
                // where that happened.
                int clear = 1;
                do {
                    probeY += 2304;
                    int tile;
                    if (isGroundTile(tile = GameCanvas.tileAt(aheadX, probeY))) {
                        int bodyTile;
                        if ((bodyTile = GameCanvas.tileAt(posX, probeY)) != -1 && (bodyTile != 14 || mode != 11)) {
                            // If a type 0 tile was crossed, the sprite moves there with mode -1
                            // set directly. The repeated moveAndCollide then takes the type 0
                            // branch at its top.
                            if (clear == 0) {
                                posX = aheadX;
                                posY = pitY;
                                velY = 0;
                                velX = 0;
                                mode = -1;
                                moveAndCollide();
                                return;
                            }
                            handleBlockedMove();
                            return;
                        }
                        velX = 0;
                    } else if (tile == 0) {
                        clear = 0;
                        pitY = probeY;
                    }
                } while (probeY < this.posY + velY);
                final int tileColumn2 = (aheadX >> 8) / 18;
                final int lastRow = ((posY >> 8) + hitbox[1] + (velY >> 8)) / 18;
                // Ledge rows run from the head before this frame's acceleration, plus half a tile,
                // to the head after the move.
                for (int row = ((posY >> 8) + hitbox[1] - (velY - accelY >> 8) + 18 / 2) / 18; row <= lastRow; ++row) {
                    if (!tryLandOnTile(tileColumn2, row)) {
                        tryLandOnTile(tileColumn2 + (facingLeft ? -1 : 1), row);
                    }
                }
            }
        }
    }

    /**
     * A grab needs a solid tile with empty space above it and an empty tile on the side the sprite
     * comes from. It never happens in modes 5, 8 or 11, or in state 63.
     */
    private boolean tryLandOnTile(final int column, final int row) {
        if (mode == 11 || mode == 8 || mode == 5 || this.state == 63) {
            return false;
        }
        if (GameCanvas.mapValue(column, row) == 1 && GameCanvas.mapValue(column, row - 1) == -1 && GameCanvas.mapValue(column - (facingLeft ? -1 : 1), row) == -1) {
            moveToTile(column, row);
            return true;
        }
        return false;
    }

    /**
     * Grabs only when the tile three rows down on the approach side is empty. targetY is the
     * tile's top. actionTimer is its left edge, or its right edge when facing left.
     */
    private void moveToTile(final int column, final int row) {
        int tile;
        if ((tile = GameCanvas.mapValue(facingLeft ? (column + 1) : (column - 1), row + 3)) == -1 && tile != 0) {
            targetY = row * 18 << 8;
            actionTimer = column * 18 << 8;
            if (facingLeft) {
                actionTimer += 18 << 8;
            }
            changeState(2);
        }
    }

    /**
     * All three points must be blocking: the center, the edge chosen by left, and a point two
     * thirds of the width back from that edge. For a width of 30 pixels, the third point lies 20
     * pixels inside.
     */
    private boolean canWalkOn(final boolean left) {
        if (!isEmptyTile(GameCanvas.tileAt(posX, posY))) {
            return false;
        }
        final int edgeX;
        if (!isEmptyTile(GameCanvas.tileAt(edgeX = (posX + (hitbox[left ? 0 : 2] << 8)), posY))) {
            return false;
        }
        final int innerX = edgeX + (left ? 1 : -1) * (hitbox[2] - hitbox[0] << 8) * 2 / 3;
        return isEmptyTile(GameCanvas.tileAt(innerX, posY));
    }

    /**
     * Mode 8 ignores the block, and mode 23 only stops vertical motion. Otherwise the remaining
     * velX is applied before stopping. With no energy left, the sprite enters mode 6.
     */
    private void handleBlockedMove()
    {
        if (mode == 8) {
            return;
        }
        if (mode == 23) {
            velY = 0;
            accelY = 0;
            return;
        }
        accelY = 0;
        velY = 0;
        posX += velX;
        velX = 0;
        dropToGround();
        alignToTiles(true, true);
        if (energy > 0)
        {
            changeState(0);
            // Facing right with a solid tile at the left edge 2 pixels above the origin, push 3
            // pixels (768) to the right.
            if (!facingLeft && 1 == GameCanvas.tileAt(posX + (hitbox[0] << 8), posY - 512))
            {
                posX += 768;
            }
        } else
        {
            changeState(6);
        }
    }

    /**
     * Returns true if any object was hit, and keeps scanning after a hit. Hits use the hitbox in
     * mode 9 and the draw box otherwise.
     */
    private boolean checkInteractions()
    {
        boolean result = false;
        for (int i = 0; i < GameCanvas.objectsAlive; ++i)
        {
            Sprite other;
            if ((other = GameCanvas.objects[i]).canCounter() || other.abilityFlags == 768 && other.behavior[0] < 0 || other.kind == 12)
            {
                if (other.canCounter() && (state < 23 || state > 28))
                {
                    other.behavior[9] = 0;
                }
                final boolean bool;
                if (bool = (mode == 9 ? other.collidesHitBox(this) : other.collidesDrawBox(this)))
                {
                    result = true;
                    // Only one bonus sprite is spawned while the static reference is held. It
                    // appears at the target's x and half its top offset, since <<7 is half of <<8.
                    if (bonusSprite == null)
                    {
                        bonusSprite = GameCanvas.addObject(3, false);
                        if (bonusSprite != null)
                        {
                            bonusSprite.depth = 70;
                            if (state == 43 || state == 28 || state == 47) {
                                bonusSprite.setState(1, false);
                            } else if (state == 22 || state == 23 || state == 41 || state == 44 || state == 45 || state == 8 || state == 16 || state == 34 || state == 15) {
                                bonusSprite.setState(2, false);
                            }
                            bonusSprite.posX = other.posX;
                            bonusSprite.posY = other.posY + (other.hitbox[1] << 7);
                        }
                    }
                    // Music 5 plays for states 27, 43 and 47, and music 1 for every other state.
                    GameCanvas.playMusic(state == 22 || state != 27 && state != 43 && state != 47 ? 1 : 5);
                    if (other.abilityFlags == 768)
                    {
                        other.handleCollision(this, 5, -4);
                    } else if (other.kind == 12)
                    {
                        other.redispatchState();
                    } else {
                        other.behavior[9] = 1;
                        other.tryEngage(this);
                    }
                }
            }
        }
        return result;
    }

    private boolean redispatchState()
    {
        return this.dispatchCommand(this.state, this.animX, true);
    }


    /** Executes a dispatched action command: writes new animation state and triggers reactions. */
    private boolean dispatchCommand(int arg, int type, boolean apply) {
        // Cleared first so that when no table row matches, the check below sees -1 and the call
        // returns false.
        this.pendingCommand = -1;
        if (type == 13) {
            this.pickWeighted(arg);
        } else if (type < 12) {
            this.handleTableEntry(arg, type);
        } else if (type == 12) {
            this.transitionIfBelow(arg);
        } else if (type == 14) {
            this.transitionIfEqual(arg);
        }
        if (this.pendingCommand != -1) {
            // pendingArg packs hitsLeft in its high byte and the new animX in its low byte; 0x0302
            // gives hitsLeft 3 and animX 2.
            this.hitsLeft = (short)(this.pendingArg >> 8);
            this.pendingArg = (short)(this.pendingArg & 0xFF);
            if (apply) {
                this.facingLeft = this.invincible;
                this.flags = this.pendingDuration;
                if (this.pendingArg != this.animX) {
                    this.animX = this.pendingArg;
                }
                // Non-negative commands are animation states; -3 and -4 are turned into
                // remove(false) and remove(true) instead.
                if (this.pendingCommand >= 0) {
                    this.setState(this.pendingCommand, true);
                    this.applyStateEffects();
                    // once energy is gone and flag 0x80 is clear, dispatch
                    // reaction -12 or -18 (chosen by flag 0x200) through type 14.
                    if (this.energy <= 0 && (this.flags & 0x80) == 0) {
                        this.dispatchCommand((this.flags & 0x200) == 0 ? -12 : -18, 14, true);
                    }
                } else if (this.pendingCommand == -3) {
                    this.remove(false);
                } else if (this.pendingCommand == -4) {
                    this.remove(true);
                }
            }
            return true;
        }
        return false;
    }

    /** Type &lt;12 command: linear search of the (key, transition) pair table. */
    private void handleTableEntry(int arg, int type) {
        // animBytes holds (start row, row count) pairs per type; start 7 and count 4 scan
        // extraData[14..21], since each row is a (key, transition) pair.
        int idx = type * 2;
        int base = this.animBytes[idx];
        int end = base + this.animBytes[idx + 1];
        base *= 2;
        end *= 2;
        for (int i = base; i < end; i += 2) {
            if (arg == this.extraData[i]) {
                this.applyTransition(this.extraData[i + 1]);
                return;
            }
        }
    }

    /**
     * Type 13: weighted random pick. Rows start at arg + animBytes[26]; a value
     * from randomRange(0, 6300) selects the first pair whose cumulative weight
     * exceeds it.
     */
    private void pickWeighted(int arg) {
        // Weighted rows are offset by animBytes[26]; each row is (weight, transition).
        int idx = (arg += this.animBytes[26]) * 2;
        int total = 0;
        int sel = randomRange(0, 6300);
        // Stops once the running total reaches 6300; if no pair was chosen by then, pendingCommand
        // stays -1.
        while (total < 6300) {
            total += this.extraData[idx];
            if (sel < total) {
                this.applyTransition(this.extraData[idx + 1]);
                return;
            }
            idx += 2;
        }
    }

    /** Type 12: first pair whose threshold exceeds arg → jump to its mapped transition. */
    private void transitionIfBelow(int arg) {
        int end;
        int idx = 0;
        int base = this.animBytes[24];
        idx = base;
        end = base + this.animBytes[25];
        base *= 2;
        end *= 2;
        // Pairs are tried in table order and the first threshold above arg wins; faceTarget passes
        // a distance in 1/256 pixel units here.
        for (idx = base; idx < end; idx += 2) {
            if (arg < this.extraData[idx]) {
                this.applyTransition(this.extraData[idx + 1]);
                return;
            }
        }
    }

    /** Type 14: arg equals a key of the pair table → jump to its mapped transition. */
    private void transitionIfEqual(int arg) {
        int end;
        int idx = 0;
        int base = this.animBytes[28];
        idx = base;
        end = base + this.animBytes[29];
        base *= 2;
        end *= 2;
        for (idx = base; idx < end; idx += 2) {
            if (arg == this.extraData[idx]) {
                this.applyTransition(this.extraData[idx + 1]);
                return;
            }
        }
    }

    /**
     * Decodes a tagged transition table entry.
     * Kinds (bits 12-14):
     *  -1        → no command
     *  0x3000    → follow frameSets[animKind][low]
     *  0x1000    → weighted random pick starting at row low
     *  0x4000    → follow frameSets[facingLeft==player.facingLeft? 0:1][low]
     *  otherwise → direct (arg,command,duration) triple from frameIndices with
     *              invincible = facingLeft XOR (kind==0x2000).
     */
    private void applyTransition(int value) {
        if (value == -1) {
            this.pendingCommand = -1;
            return;
        }
        // Bits 12-14 select the kind and the low 12 bits index a row; 0x2005 gives kind 0x2000 and
        // a triple at frameIndices[15..17].
        int kind = value & 0x7000;
        int low = value & 0xFFF;
        if (kind == 0x3000) {
            // Kinds 0x3000 and 0x4000 re-enter with a value from frameSets, so one lookup may
            // chain through several entries.
            this.applyTransition(this.frameSets[this.animKind][low]);
            return;
        }
        if (kind == 0x1000) {
            this.pickWeighted(low);
            return;
        }
        if (kind == 0x4000) {
            boolean toward = this.facingLeft == player.facingLeft;
            this.applyTransition(this.frameSets[toward ? 0 : 1][low]);
            return;
        }
        int idx = low * 3;
        this.pendingArg = this.frameIndices[idx];
        this.pendingCommand = this.frameIndices[idx + 1];
        this.pendingDuration = this.frameIndices[idx + 2];
        // == binds tighter than ^, so kind 0x2000 flips the current facing; dispatchCommand later
        // copies this into facingLeft.
        this.invincible = this.facingLeft ^ kind == 0x2000;
    }

    /**
     * Scans per-character move table for (state,animIndex); on hit copies
     * pendingDuration and hitsLeft, optionally committing. Falls back to
     * flags=389 when no entry exists and abilityFlags bit 2 is clear.
     */
    private void findMoveEntry(int arg, int type, boolean apply) {
        int len = this.frameIndices.length;
        int i;
        // Entries are triples (hitsLeft << 8 | mode, state, flags); a match needs the low byte
        // equal to type and the second value equal to arg.
        for (i = 0; i < len; i += 3) {
            if ((this.frameIndices[i] & 0xFF) != type || this.frameIndices[i + 1] != arg) continue;
            this.pendingDuration = this.frameIndices[i + 2];
            this.hitsLeft = (short)(this.frameIndices[i] >> 8);
            if (!apply) break;
            this.flags = this.pendingDuration;
            break;
        }
        // i only reaches len when no entry matched, because every match leaves the loop through
        // break.
        if (i >= len && (this.abilityFlags & 2) == 0) {
            this.flags = 389;
        }
    }

    public final void refreshMoveEntry() {
        this.findMoveEntry(this.state, this.animX, true);
    }

    /**
     * Per-kind side effects after a new animation: velocity tweaks, energy drain,
     * and spawning a kind-17 sprite when flag bit 2 is set.
     */
    private void applyStateEffects() {
        if (this.kind == 9) {
            if (this.state == 0 && this.countdown <= this.alignX) {
                this.velX = 0;
            }
        } else if (this.kind == 6) {
            if (this.state == 29) {
                writeRecordState(this.slot, 0);
            }
        } else if (this.kind == 4) {
            if (this.state == 22 || this.state == 23) {
                this.energy -= 100;
            }
        } else if (this.kind == 5) {
            if ((this.flags & 0x40) != 0) {
                this.alignX = this.velX;
                // alignX keeps the velocity from before the scroll speed is added; scrollSpeed is
                // in pixels, so it is shifted into the 8 fractional bits.
                this.velX += GameCanvas.scrollSpeed << 8;
                if (this.state == 17) {
                    if (this.posY < player.posY) {
                        this.velY = -this.velY;
                    }
                } else if (this.state == 20) {
                    // mode is signed; its magnitude goes to modeTicks and a negative sign
                    // reverses velY.
                    this.modeTicks = this.mode;
                    if (this.modeTicks < 0) {
                        this.modeTicks = -this.modeTicks;
                        this.velY = -this.velY;
                    }
                }
            } else if (this.state == 29) {
                this.modeTicks = 0;
                this.mode = 3;
            } else if (this.state == 25) {
                this.modeTicks = 0;
            } else if (this.state == 22) {
                this.mode = 1;
            } else if (this.animX == 8 && this.state == 2 && this.isInStrikeZone()) {
                this.facingLeft = !this.facingLeft;
                this.setState(this.state, true);
            }
        }
        if ((this.flags & 2) != 0) {
            Sprite s = GameCanvas.addObject(17, false);
            s.posX = this.posX + (this.hitbox[0] << 8);
            s.posY = this.posY + (this.hitbox[1] << 8);
            // A spawn left of pixel 0 is placed at 3584, which is pixel 14.
            if (s.posX >> 8 < 0) {
                s.posX = 3584;
            }
            s.setState(player.energy < 4 ? 18 : 0, true);
        }
    }

    /**
     * Per-frame AI update keyed on animX: case 0 sets up the patrol bounds and
     * tables, the other cases check for transitions; afterwards the sprite is
     * moved unless flag 0x100 is set.
     */
    private void updateEnemy() {
        int ret = 0;
        int command = this.state;
        // By default the current state is dispatched again when a sprite whose animation is done
        // has neither flag bit 0 nor bit 2 set.
        if (this.animDone && (this.flags & 5) == 0) {
            ret = 1;
        }
        this.applySyncFlags();
        switch (this.animX) {
            case 0: {
                // Behavior values are pixel offsets from the spawn point; -40 in behavior[0] puts
                // alignX 10240 units, or 40 pixels, to the left.
                this.alignX = this.posX + (this.behavior[0] << 8);
                this.countdown = this.posX + (this.behavior[1] << 8);
                this.alertLevel = this.posX + (this.behavior[2] << 8);
                this.lastSpeed = this.posY + (this.behavior[3] << 8);
                this.limit = this.posX + (this.behavior[4] << 8);
                this.maxX = this.posY + (this.behavior[5] << 8);
                this.animKind = this.behavior[6];
                // Setting abilityFlags to 2 means findMoveEntry below never falls back to flags
                // 389.
                this.abilityFlags = 2;
                this.energy = 6;
                this.targetIndex = -1;
                this.flags = 0;
                this.depth = this.slot + 40;
                this.active2 = false;
                this.selectTables();
                // animX must be 2 before the lookups so that findMoveEntry searches the entries
                // for the mode being entered.
                this.animX = 2;
                this.setState(this.state, true);
                this.findMoveEntry(this.state, this.animX, true);
                if ((this.flags & 0x108) == 0) {
                    this.applyFlags(131204);
                }
                ret = 0;
                break;
            }
            case 2: {
                if (this.kind != 6 || this.state != 34) break;
                Sprite s = null;
                // Kind 13 objects in state 6, and kind 11 and 0 objects overlapping this one, move
                // horizontally by this sprite's velX.
                for (int i = 0; i < GameCanvas.objectsAlive; ++i) {
                    s = GameCanvas.objects[i];
                    boolean hit = s.kind == 13 && s.state == 6 || s.kind == 11 || s.kind == 0;
                    if (!hit || !s.collidesDrawBox(this)) continue;
                    s.posX += this.velX;
                }
                ret = 0;
                break;
            }
            case 4: {
                this.done = true;
                writeRecordState(this.slot, this.state);
                writeState(GameCanvas.levelData, GameCanvas.levelOffsets[this.slot]);
                ret = 0;
                break;
            }
            case 6: {
                // Reaching the right bound while moving right, or the left bound while moving
                // left, triggers a dispatch.
                if (this.posX >= this.countdown && this.velX > 0 || this.posX <= this.alignX && this.velX < 0) {
                    ret = 1;
                } else if (ret != 0 && this.countdown <= this.alignX && this.isWithinRange(this.countdown, 2560)) {
                    this.facingLeft = recordFacesLeft(this.slot);
                    ret = 0;
                }
                // Seeing the player overrides the patrol result with command -2.
                if (!this.isInStrikeZone()) break;
                command = -2;
                ret = 1;
                break;
            }
            case 7: {
                if ((this.flags & 5) != 0) {
                    if (!this.isInStrikeZone()) {
                        command = -4;
                        ret = 1;
                    } else {
                        this.faceTarget();
                    }
                } else if (ret != 0) {
                    // If the player is not ahead, turn around once; if still not seen, restore the
                    // facing and dispatch -3.
                    if (!this.isInStrikeZone()) {
                        this.facingLeft = !this.facingLeft;
                        if (!this.isInStrikeZone()) {
                            this.facingLeft = !this.facingLeft;
                            command = -3;
                        } else {
                            this.faceTarget();
                        }
                    } else {
                        this.faceTarget();
                    }
                }
                if (this.kind != 5 || this.animKind != 3 || this.modeTicks < 30) break;
                ret = 1;
                command = -26;
                break;
            }
            case 8: {
                if (this.tryAttackTarget()) {
                    if (this.kind == 5 && this.state == 29) {
                        this.mode = 0;
                    }
                    if ((this.flags & 0x20) != 0) {
                        ret = 1;
                    }
                }
                if (this.kind == 6 && this.state == 27) {
                    if (this.stateTicks == 4) {
                        this.spawnChild(2);
                    }
                    // Pre-decrement: animation 27 restarts while hitsLeft stays above zero after
                    // the decrement, so hitsLeft 3 plays it twice more.
                    if (this.animDone && --this.hitsLeft > 0) {
                        ret = 0;
                        this.setState(27, true);
                    }
                    break;
                }
                if (this.kind == 4 && this.state == 4) {
                    // More than 5120 units (20 pixels) behind the player, or losing sight of it,
                    // ends the move with -14.
                    if (this.facingLeft && this.posX < player.posX - 5120 || !this.facingLeft && this.posX > player.posX + 5120 || !this.isInStrikeZone()) {
                        ret = 1;
                        command = -14;
                    }
                    break;
                }
                if (this.kind != 5 || this.animKind != 3) break;
                if (this.state == 28 && this.modeTicks >= 30) {
                    ret = 1;
                    command = -26;
                    break;
                }
                if (this.state == 30 && this.modeTicks >= 30) {
                    ret = 1;
                    command = -28;
                    break;
                }
                if (this.state != 32 || this.stateTicks < 8) break;
                ret = 1;
                break;
            }
            case 10: {
                if ((this.flags & 0x40) != 0 && this.state != 10) {
                    this.velX = this.alignX + (GameCanvas.scrollSpeed << 8);
                }
                if (this.state == 9) {
                    if (this.posX >> 8 >= GameCanvas.camX + 10) {
                        ret = 1;
                    }
                    break;
                }
                if (this.state == 10) {
                    this.tryAttackTarget();
                    break;
                }
                if (this.state == 17) {
                    // Stored as a pixel offset from this sprite's x, so the box edge stays at camX
                    // + 176: camX 100 and x 150 give 126.
                    this.boundsB[2] = (short)(GameCanvas.camX - (this.posX >> 8) + 176);
                    this.tryAttackTarget();
                    break;
                }
                if (this.state == 11) {
                    if (this.posX >> 8 >= GameCanvas.camX) {
                        command = this.posY < player.posY ? -20 : -21;
                        ret = 1;
                    }
                    break;
                }
                if (this.state == 19) {
                    // Counts down by 2 per update; on reaching zero the sprite snaps to the
                    // camera's left edge.
                    this.modeTicks -= 2;
                    if (this.modeTicks <= 0) {
                        this.posX = GameCanvas.camX << 8;
                        ret = 1;
                    }
                    break;
                }
                if (this.state == 20) {
                    this.boundsB[2] = (short)(GameCanvas.camX - (this.posX >> 8) + 176);
                    this.tryAttackTarget();
                    this.modeTicks -= 2;
                    if (this.modeTicks <= 0) {
                        this.posX = GameCanvas.camX << 8;
                        ret = 1;
                    }
                    break;
                }
                if (this.state != 12 && this.state != 13) {
                    break;
                }
                // Relational operators bind tighter than ^, so this is true when velY does not
                // point toward the player's y.
                if (player.velY != 0 && (this.posY < player.posY ^ this.velY > 0)) {
                    command = this.velY < 0 ? -20 : -21;
                    ret = 1;
                } else if (this.posY - player.posY > 7680 && this.velY > 0) {
                    command = -21;
                    ret = 1;
                } else if (this.posY - player.posY < -7680 && this.velY < 0) {
                    command = -20;
                    ret = 1;
                }
                // Once more than 30 pixels left of the camera, the pending dispatch is dropped and
                // remove(true) runs instead.
                if (this.posX >> 8 >= GameCanvas.camX - 30) break;
                ret = 0;
                this.remove(true);
                break;
            }
        }
        if (ret != 0) {
            this.dispatchCommand(command, this.animX, true);
        }
        if ((this.flags & 0x100) == 0) {
            int flags = 62;
            // Movement mask: bit 0 is added only when flag 8 is clear, and flag 0x4000 removes the
            // bit with value 8.
            if ((this.flags & 8) == 0) {
                flags = 63;
            }
            if ((this.flags & 0x4000) != 0) {
                flags &= 0xFFFFFFF7;
            }
            if (this.animX == 10) {
                this.moveAndCollide(flags);
            } else {
                flags = (this.flags & 0x800) != 0 ? (flags | 0x8000) : flags;
                this.moveAndCollide(flags | 0x30000);
            }
        }
    }

    /** Chooses the four sprite animation tables and controller mode per character kind. */
    private void selectTables() {
        // Runs after the setup in updateEnemy, so the values set here replace its energy 6 and
        // depth slot + 40.
        switch (this.kind) {
            case 4: {
                this.animBytes = stateBytes;
                this.extraData = collisionData;
                this.frameSets = transitionDataB;
                this.frameIndices = moveEntries;
                break;
            }
            case 5: {
                this.animBytes = stateParamsC;
                this.extraData = animSequence;
                this.frameSets = transitionDataC;
                this.frameIndices = landingTable;
                this.energy = 24;
                // mode starts equal to the full energy of 24.
                this.mode = this.energy;
                // comboCount starts at 1, so tryEngage spawns on the third counted hit.
                this.comboCount = 1;
                break;
            }
            case 6: {
                this.animBytes = stateParams;
                this.extraData = transitionData;
                this.frameSets = collisionTable;
                this.frameIndices = moveData;
                if (this.state == 22) {
                    this.depth = 20;
                }
                if (this.animKind != 2 && this.animKind != 3) break;
                this.active2 = true;
            }
        }
    }

    /** Returns true when posX lies within range of value on either side. */
    private boolean isWithinRange(int value, int range) {
        int d = this.posX - value;
        // Both bounds are exclusive: a distance of exactly range is out.
        if (d >= 0 && d < range || d < 0 && d > -range) {
            return true;
        }
        return false;
    }

    /** True while this AI should be hunting the player rather than patrolling. */
    private boolean isInStrikeZone() {
        if (isOpponentBusy()) {
            return false;
        }
        if (this.kind == 5 && this.animKind == 3 && !GameCanvas.freezeCam) {
            return false;
        }
        // active2 skips both the vertical and the horizontal window.
        if (this.active2) {
            return true;
        }
        // The player must lie vertically between lastSpeed and maxX, and horizontally between posX
        // and the bound on the facing side.
        if (player.posY > this.maxX || player.posY < this.lastSpeed) {
            return false;
        }
        if (this.facingLeft) {
            return player.posX >= this.alertLevel && player.posX <= this.posX;
        }
        return player.posX <= this.limit && player.posX >= this.posX;
    }

    /**
     * Reacts to a hit from other: dispatches the hit reaction and drains energy.
     * Returns true when a transition was found.
     */
    private boolean tryEngage(Sprite other) {
        // With flag 0x4000 the sprite ignores hits, except while the player is in state 27 and
        // this sprite is not kind 5.
        if ((this.flags & 0x4000) != 0 && (player.state != 27 || this.kind == 5)) {
            return false;
        }
        if (this.kind == 5) {
            if (this.animKind == 2) {
                // == binds tighter than ^: with animX 9 only hits from others count, otherwise
                // only the player's.
                if ((this.animX == 9) ^ other == player) {
                    return false;
                }
                if (other == player) {
                    this.comboCount = 0;
                }
            } else {
                if (this.animKind < 2) {
                    return false;
                }
                ++this.comboCount;
                // Reset to 1, not 0, so every third counted hit spawns a kind 17 sprite 20 pixels
                // above the hitbox.
                if (this.comboCount >= 4) {
                    this.comboCount = 1;
                    Sprite s = GameCanvas.addObject(17, false);
                    s.posX = this.posX + ((this.facingLeft ? this.hitbox[0] : this.hitbox[2]) << 8);
                    s.posY = this.posY + (this.hitbox[1] << 8) - 5120;
                    s.setState(player.energy < 4 ? 18 : 0, true);
                }
            }
        }
        // The reaction key packs the attacker's kind in the high byte and its state in the low
        // byte; kind 4 in state 9 gives 1033.
        this.dispatchCommand(other.kind << 8 | other.state, 14, true);
        this.energy -= this.hitsLeft;
        // With flag 0x2000, losing the last energy dispatches reaction -19.
        if (this.energy <= 0 && (this.flags & 0x2000) != 0) {
            this.dispatchCommand(-19, 14, true);
        }
        if (this.pendingCommand != -1) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches a reaction toward the player: -25 when their airborne states
     * differ, otherwise the horizontal distance to them.
     */
    private void faceTarget() {
        // Different airborne states take the fixed reaction -25; otherwise the distance picks a
        // reaction from the type 12 thresholds.
        if (player.airborne != this.airborne) {
            this.dispatchCommand(-25, 11, true);
        } else {
            this.dispatchCommand(Math.abs(this.posX - player.posX), 12, true);
        }
    }

    /** AABB check player vs this actor and deliver the hit; returns true when it landed. */
    private boolean tryAttackTarget() {
        if (this.canActNow() && player.collidesDrawBox(this)) {
            if (this.kind == 4 && this.state >= 9 && this.state <= 13) {
                player.handleCollision(this, 1, -10);
            } else {
                player.handleCollision(this, 1, -1);
            }
            return true;
        }
        return false;
    }

    /** True if player is in an unhittable state or already dead. */
    private static boolean isOpponentBusy() {
        if (player.state == 64 || player.energy <= 0) {
            return true;
        }
        return false;
    }

    /** True if the player is in a state that can take a hit. */
    private static boolean canActNow() {
        if (player.mode == 4 || player.mode == 19 || player.limit != 0) {
            return false;
        }
        return true;
    }

    /** True when abilityFlags bit 2 is set, animX is at least 5 and flag 0x1000 is clear. */
    private boolean canCounter() {
        if ((this.abilityFlags & 2) == 0 || this.animX < 5 || (this.flags & 0x1000) != 0) {
            return false;
        }
        return true;
    }

    /** Spawns a sprite of the given type and links the two through targetIndex. */
    private void spawnChild(int type) {
        Sprite s = GameCanvas.addObject(type, false);
        if (s != null) {
            // Parent and child store each other's slot; animX 0 selects the setup case of
            // updateEnemy.
            this.targetIndex = s.slot;
            s.targetIndex = this.slot;
            s.animX = 0;
            s.update();
        }
    }


    /**
     * Runs one frame of per-kind behaviour. Contacts from the previous move are applied first, and
     * the move for this frame is made last, unless flags has 0x100.
     */
    private void updatePlatform() {
        int effect = 0;
        int differentState = state;
        // effect requests a dispatchCommand with differentState at the end of the frame. A
        // sprite whose animation is done asks for one unless flags has bit 1 or 4.
        if (animDone && (flags & 5) == 0) {
            effect = 1;
        }
        applySyncFlags();
        
        switch (animX) {
            case 2:
                if (this.animKind == 1) {
                    if (this.active2) {
                        if (animDone && this.state == 4) {
                            this.active2 = false;
                            setState(0, true);
                            this.player.changeState(7);
                            this.player.setState(63, true);
                        }
                    }
                    else if (collidesHitBox(player)) {
                        setState(0, true);
                        this.player.changeState(24);
                        this.player.setState(60, true);
                        this.active2 = true;
                    }
                    if (this.active2) {
                        if ((animDone && this.state != 2) 
                            || this.state == 2 && stateTicks > 11) {
                            setState(this.state + 1, true);
                            if (this.state == 2) {
                               this.player.setState(61, true);
                            }
                            else if (this.state == 3) {
                                this.player.setState(62, true);
                            }
                        }
                        // alignX is the hitbox slope scaled by 256, e.g. offsets 9 and 18 give (9
                        // << 8) / 18 = 128. A player 10 px along is then placed 5 px from posY.
                        this.alignX = ((facingLeft ? (this.hitbox[3] << 8) 
                            : (this.hitbox[1] << 8))  / (facingLeft ? this.hitbox[2] 
                            : this.hitbox[0]));
                        
                        this.player.posY = this.posY + ((this.alignX * (this.player.posX 
                            - this.posX)>>8));
                        this.player.posX -= this.player.velX;
                        this.player.velX = 0;
                        this.player.velY = 0;
                        if (this.player.state == 61 && this.player.animDone) {
                            this.player.setState(0, true);
                        }
                        if (this.state == 2 && stateTicks > 2 && this.targetIndex != -1) {
                            // * binds before <<, so this is ((stateTicks - 7) * 10) << 8. It moves
                            // the target up while stateTicks is under 7 and down after that.
                            GameCanvas.objectAt(targetIndex).posY += (stateTicks - 7) * 10 << 8;
                        }
                        else if (this.targetIndex != -1) {
                            GameCanvas.objectAt(targetIndex).posY = this.posY + (facingLeft ? (this.boundsB[3] << 8) : (this.boundsB[1] << 8));
                        }
                    }
                }
                else if (this.animKind == 2) {
                    if (this.state == 5 && this.targetIndex != -1 && this.collidesHitBox(GameCanvas.objectAt(this.targetIndex))) {
                        effect = 1;
                        Sprite hud;
                        if ((hud = GameCanvas.objectAt(this.behavior[1])) != null) {
                            hud.setState(20, true);
                        }
                        writeRecordState(slot, 6);
                    }
                }
                break;
            case 10:
                if (this.animKind < 2) {
                    if (done) {
                        spawnChild(12);
                        remove(true);
                    }
                }
                else if (this.animKind < 4 && modeTicks % 40 == 0) {
                    spawnChild(12);
                }
                break;
            case 6:
                // Keeps posY between lastSpeed and maxX, the limits set in initState. Reaching
                // either limit raises the effect.
                if (this.velY > 0 && this.posY + this.velY > this.maxX) {
                    this.velY = this.maxX - this.posY;
                    effect = 1;
                }
                else if (this.velY < 0 && this.posY + this.velY < this.lastSpeed) {
                    this.velY = this.lastSpeed - this.posY;
                    effect = 1;
                }
                else if (this.state == 7 && this.player.collidesDrawBox(this) && this.player.state == 0) {
                    effect = 1;
                }
                if (this.state == 11 && effect != 0) {
                    if (this.targetIndex != -1) {
                        Sprite target;
                        if (!(target = GameCanvas.objectAt(this.targetIndex)).isInStrikeZone() && this.player.state == 64) {
                            target.setState(33, true);
                            differentState = -3;
                            Sprite hud;
                            if ((hud = GameCanvas.objectAt(this.behavior[1])) != null) {
                                hud.setState(20, true);
                            }
                            this.targetIndex = -1;
                        }
                        else {
                            target.setState(32, true);
                            differentState = -2;
                        }
                    }
                }
                else if (this.state == 9 && this.targetIndex == -1) {
                    effect = (this.player.collidesDrawBox(this) && this.player.state == 0) ? 1 : 0;
                }
                if (this.player.collidesDrawBox(this) 
                    && this.player.posY < this.posY && this.player.state != 6 
                    && (this.player.mode != 1 || this.player.velY >= 0)) {
                    this.player.carrier = this;
                    if (this.player.mode != 18) {
                        this.player.changeState(18);
                    }
                    // The player rides on top of this sprite, and is pushed back 2 px inside the
                    // hitbox edges when it walks past them.
                    this.player.posY = this.posY + this.velY + (this.hitbox[1] << 8);
                    this.player.updateSpawn();
                    if (this.player.state != 1) {
                        if (this.posX > this.player.posX && this.posX + (this.hitbox[0] << 8) > this.player.posX) {
                            this.player.posX = this.posX + ((this.hitbox[0] - 2) << 8);
                        }
                        else if (this.posX < this.player.posX && this.posX + (this.hitbox[2] << 8) < this.player.posX) {
                            this.player.posX = this.posX + ((this.hitbox[2] + 2) << 8);
                        }
                    }
                }
                else if (this.player.carrier == this) {
                    this.player.changeState(3);
                    this.player.carrier = null;
                }
                if (this.player.collidesHitBox(this) 
                    && this.player.posX < this.posX + (this.hitbox[2] << 8) 
                    && this.player.posY > this.posY + 18 * 256) {
                    this.player.handleCollision(this, 10, -1);
                }
                if (this.targetIndex != -1) {
                    if (GameCanvas.objectAt(this.targetIndex).collidesDrawBox(this)) {
                        GameCanvas.objectAt(this.targetIndex).posY = this.posY + this.velY + (this.hitbox[1] << 8);
                    }
                }
                break;
            case 5:  
                if (done) {
                    remove(true);
                }
                break;
            case 0:
                initState();
                findMoveEntry(this.state, animX, true);
                // A freshly initialised sprite never dispatches on the same frame.
                effect = 0;
                break;
        }
        
        if (effect != 0) {
            dispatchCommand(differentState, animX, true);
        }

        if (((this.flags & 0x100) == 0)) {
            int flags;
            if (kind == 12) {
                flags = 0x0003003F;
            }
            else if ((this.flags & 0x08) != 0) {
                flags = 0x0007003E;
            }
            else {
                flags = 0x00000001;
            }
            moveAndCollide(flags);
        }
    }

    /**
     * Sets per-kind fields from behavior and the linked objects. For kinds 12 and 2 the object at
     * targetIndex must exist.
     */
    private void initState() {
        this.abilityFlags = 4;
        this.animBytes = animTimes;
        this.extraData = fallTable;
        this.frameSets = animCounts;
        this.frameIndices = attackTable;
        Sprite s;
        switch (kind) {
            case 18:
            case 19:
                this.targetIndex = (s = GameCanvas.objectAt(behavior[0])) != null ? s.slot : -1;
                if (state == 8) {
                    this.animKind = 0;
                    this.lastSpeed = this.posY;
                    applyFlags(0x84);
                    this.maxX = this.posY + (deltaY << 8);
                    this.depth = 33;
                }
                else {
                    this.depth = 20;
                    if (state >= 0 && state <= 4) {
                        this.animKind = 1;
                        if ((s = GameCanvas.objectAt(this.targetIndex)) != null) {
                            s.posX = this.posX + (facingLeft ? (this.boundsB[2] << 8) : (this.boundsB[0] << 8));
                            s.posY = this.posY + (facingLeft ? (this.boundsB[3] << 8) : (this.boundsB[1] << 8));
                        }
                        this.active2 = false;
                    }
                    else if (state == 5 || state == 6) {
                        this.animKind = 2;
                    }
                }
                this.animX = state == 8 ? 6 : 2;
                break;
            case 12:
                // Slots from 250 up are spawned copies. The parity of the parent's animKind picks
                // the direction, even being left, and behavior[0] is the speed in pixels, shifted
                // into fixed point.
                if (this.slot >= 250) {
                    s = GameCanvas.objectAt(this.targetIndex);
                    this.posX = s.posX;
                    this.posY = s.posY;
                    this.behavior[0] = s.behavior[0];
                    this.active = true;
                    if (s.animKind % 2 == 0) {
                        setState(0, true);
                        this.velX = -this.behavior[0];
                        this.animKind = 4;
                    }
                    else {
                        setState(4, true);
                        this.velX = this.behavior[0];
                        this.animKind = 5;
                    }
                    this.velX <<= 8;
                   
                    this.targetIndex = -1;
                }
                else {
                    this.animKind = (this.state == 2) ? 0 : ((this.state == 6) ? 1 : ((this.state == 1) ? 2 : 3));
                }
                this.animX = 10;
                this.depth = 25;
                break;
            
            case 9:
                this.alignX = behavior[0];
                this.countdown = behavior[1];
                if ((s = GameCanvas.objectAt(behavior[2])) != null) {
                    this.targetIndex = s.slot;
                }
                this.animX = 5;
                if (this.state == 7) {
                    this.depth = 30;
                }
                else {
                    this.depth = 20;
                }
                break;
            case 2:
                s = GameCanvas.objectAt(this.targetIndex);
                this.facingLeft = s.facingLeft;
                this.posX = s.posX + (facingLeft ? (s.boundsB[0] << 8) : (s.boundsB[2] << 8));
                this.posY = s.posY + (s.boundsB[1] << 8);
                this.animKind = s.animKind;
                this.targetIndex = -1;
                this.animX = 8;
                setState(0, true);
                this.depth = 41;
                break;
        }   
    }

    private void applySyncFlags()
    {
        // Each set of contact bits is handled once and then cleared. Bits 0x30 stop the vertical
        // speed.
        if (collisionFlags != 0) {
            if ((collisionFlags & 0x30) != 0) {
                velY = 0;
            }
            if ((collisionFlags & 0x100000) != 0) {
                redispatchState();
            }
            else {
                resolveEvents();
            }
            collisionFlags = 0;
        }
    }

    private void resolveEvents() {
        Sprite s;
        int targetAction;
        if ((abilityFlags & 2) != 0) {
            // Probe bit 1 with a downward move of at least 0x1400 (20 px) means no ground was
            // found under the sprite.
            if ((collisionFlags & 1) != 0 && velY >= 0x1400) {
                int prevSpeed = velX;
                if (dispatchCommand(-16, 14, true)) {
                    if (prevSpeed > 0) {
                        facingLeft = true;
                        targetAction = state;
                        (s = this).setState(targetAction, true);
                    }
                }
                return;
            }
            else if (animX == 10) {
                if (hitActor != -1) {
                    int newVel;
                    // behavior[0] of the touched actor selects the command: -1 and -2 are fixed,
                    // and a positive value is a target x in pixels.
                    if ((newVel = (s = GameCanvas.objectAt(hitActor)).behavior[0]) == -1) {
                        dispatchCommand(-24, 10, true);
                    }
                    else if (newVel == -2) {
                        dispatchCommand(-22, 10, true);
                    }
                    else if (newVel > 0) {
                        dispatchCommand(-23, 10, true);
                        // The frame count to reach the target x sets velY, so both axes arrive
                        // together. From x 50 to 100 at 2 px a frame (512) this is 12800 / 512 =
                        // 25 frames.
                        modeTicks = ((newVel << 8) - posX) / velX;
                        velY = (modeTicks == 0) ? 0 : (((s.behavior[1] << 8) - posY) / modeTicks);
                        mode = s.behavior[2];
                    }
                    s.done = true;
                }
            }
            else {
                if ((collisionFlags & 1) != 0) {
                    // -1029 is ~1028, which drops the tile and actor vertical contacts (4 and
                    // 1024) while the probe is unlanded.
                    collisionFlags &= -1029;
                }
                if ((collisionFlags & 1542) != 0 && (collisionFlags & 0x30) == 0) {
                    targetAction = state;
                    if (kind == 4) {
                        if (state == 4) {
                            targetAction = -14;
                        }
                    }
                    else if (kind == 5) {
                        if (state == 29) {
                            targetAction = (mode > 0) ? -29 : -28;
                        }
                        else if (state == 24 && --mode == 0) {
                            targetAction = -27;
                        }
                    }
                    // 1028 covers vertical contact with a tile or an actor.
                    if ((collisionFlags & 1028) != 0 || velY == 0) {
                        dispatchCommand(targetAction, animX, true);
                    }
                }
                return;
            }
        }
        else if (kind == 2) {
            targetAction = state;
            dispatchCommand(targetAction, animX, true);
            return;
        }
        else if (kind == 12) {
            if (hitActor == -1) {
                if ((collisionFlags & 1) != 0 && velY >= 0x1400) {
                    // The bounce turns horizontal speed into upward-free vertical speed, with
                    // accelY at half of it.
                    velY = Math.abs(velX);
                    accelY = velY >> 1;
                    return;
                }
                else if (accelY > 0 && (collisionFlags & 0x00080004) != 0) {
                    accelY = 0;
                    animKind++;
                    // Same direction rule as spawning: even goes left and odd goes right, at 4 px
                    // a frame.
                    if (animKind % 2 == 0) {
                        (s = this).setState(0, true);
                        velX = -4;
                        s.animKind = 4;
                        velX <<= 8;
                    }
                    else {
                        (s = this).setState(4, true);
                        velX = 4;
                        s.animKind = 5;
                        velX <<= 8;
                    }
                }
                else if ((collisionFlags & 2) != 0) {
                    targetAction = state;
                    dispatchCommand(targetAction, animX, true);
                }
            }
            return;
        }
        else if (kind != 14) {
            return;
        }
        // Only kind 14 gets here without ability bit 2.
        if (state == 11) {
            setState(12, true);
            writeRecordState(slot, 12);
            writeState(GameCanvas.levelData, GameCanvas.levelOffsets[slot]);
            abilityFlags = 512;
        }
        else {
            targetAction = 16;
            (s = this).setState(targetAction, true);
        }
    }
     

    /**
     * rect holds left, top, right and bottom in pixels. A zero-width rect never overlaps, and the
     * strict comparisons mean edges that only touch do not overlap.
     */
    private boolean overlapsRect(int[] rect) {
        if (rect[0] == rect[2]) {
            return false;
        }
        int x = posX>>8;
        int y = posY>>8;
        return x + hitbox[0] < rect[2] && y + hitbox[1] < rect[3] && x + hitbox[2] > rect[0] && y + hitbox[3] > rect[1];
    }

    /**
     * Moves this sprite by its velocity through the 18-pixel tile grid and the live actors,
     * writing contact bits to collisionFlags and the actor hit to hitActor. Positions and
     * velocities are fixed point with 8 fraction bits, while hitbox holds left, top, right and
     * bottom pixel offsets.
     */
    private void moveAndCollide(int flags) {
        int i;
        collisionFlags = 0;
        hitActor = -1;
        // A hitbox with zero width or height cannot collide, so the sprite is left where it is.
        if (hitbox[0] == hitbox[2] || hitbox[1] == hitbox[3]) {
            return;
        }
        if (velY == 0) {
            if ((flags & 1) != 0) {
                collisionFlags |= 1;
                // With no vertical speed, bit 1 sends a 20-pixel probe (5120 = 20 << 8) downward,
                // or upward when airborne, to find ground. Collision bit 1 stays set unless a
                // slope is found.
                velY = 5120;
                if (airborne) {
                    velY = -velY;
                }
                // Clears 0x40000 so the proportional cut-back is never applied to the probe.
                flags &= -262145;
            }
            else if (velX == 0) {
                return;
            }
        }
        boolean k;
        int a;
        boolean isSlope = (a = edgeWidth(GameCanvas.tileAt(posX, posY - 256))) != 0;
        if (isSlope) {
            // Snaps to the tile row boundary, e.g. 40 px becomes 40 - 40 % 18 = 36 px. The sticky
            // case then skips the horizontal wall clamp.
            posY -= posY % (18 * 256);
            k = true;
        }
        else {
            k = false;
        }
        boolean sticky = k;
 
        int x = posX >> 8;
        int y = posY >> 8;
        int vx = velX >> 8;
        int vy = velY >> 8;
        
        // sx and sy pick the leading edge: right (2) or left (0), bottom (3) or top (1). The
        // opposite edge is 2 - sx or 4 - sy.
        int sx = vx >= 0 ? 2 : 0;
        int sy = vy >= 0 ? 3 : 1;
        
        cellBox[sx] = x + hitbox[sx];
        cellBox[sy] = y + hitbox[sy]; 
        cellBox[2 - sx] = x + hitbox[2 - sx]; 
        cellBox[4 - sy] = y + hitbox[4 - sy]; 
        System.arraycopy(cellBox, 0, collisionBox, 0, 4);
        
        collisionBox[sx] += vx;
        collisionBox[sy] += vy;
        // Right and bottom edges are exclusive, so one pixel is taken off before the tile lookup.
        // A right edge at 36 px lies in tile (36 - 1) / 18 = 1, not tile 2.
        int startX = (cellBox[sx] - (sx >> 1)) / 18;
        int startY = (cellBox[sy] - (sy >> 1)) / 18;
        int gridX = (collisionBox[2 - sx] - ((2 - sx) >> 1)) / 18;
        int gridY = (collisionBox[4 - sy] - ((4 - sy) >> 1)) / 18;
        int limitX = (collisionBox[sx] - (sx >> 1)) / 18;
        int limitY = (collisionBox[sy] - (sy >> 1)) / 18;
        int clampedX = -1;
        int clampedY = -1;
        // dx and dy are always +1 or -1, so both loops step toward the leading edge and stop one
        // tile past it.
        int dx = sx - 1;
        int dy = sy - 2;
        int edgeX = limitX + dx;
        int edgeY = limitY + dy;

        // scan the tiles swept by the move for solid cells (1 or 14)
        do {    
            int y2 = gridY;
            do {
                if ((i = GameCanvas.mapValue(gridX, y2)) == 1 || i == 14) {
                    if (clampedX < 0) {
                        if (((gridX - startX) * dx) > 0) {
                            if (((y2 - startY) * dy) <= 0) {
                                // A rightward move clamps to the tile's left side (gridX * 18) and
                                // a leftward move to its right side ((gridX + 1) * 18). Only the
                                // first hit is kept.
                                clampedX = (gridX + ((2 - sx) >> 1)) * 18;
                            }
                        }
                    }
                    if (((y2 - startY) * dy) > 0) {
                        // Same rule on the vertical axis. Setting edgeY and breaking stops this
                        // column and every later column from scanning past the first solid row.
                        clampedY = (y2 + ((4 - sy) >> 1)) * 18;
                        edgeY = y2;
                        break;
                    }
                }
                y2 += dy;
            } while(y2 != edgeY);
            gridX += dx;
        } while(gridX != edgeX);
        
        if (clampedX >= 0 && (flags & 2) != 0 && !sticky) {
            collisionFlags |= 2;
            collisionBox[sx] = clampedX;
        }
        
        if (clampedY > 0 && (flags & 4) != 0) {
            collisionFlags |= 4;
            collisionBox[sy] = clampedY;
        }
        
        if ((flags & 8) != 0) {
            int edgeX2 = collisionBox[sx];
            int edgeY2 = collisionBox[sy];
            int originX = cellBox[sx];
            int originY = cellBox[sy];
            
            for (i = 0; i < GameCanvas.objectsAlive; i++) {
                Sprite other;
                int cFlags;
                if ((cFlags = combatBonus(other = GameCanvas.objects[i])) != 0) {
                    if (other.overlapsRect(collisionBox)) {
                        int otherEdgeX = other.hitbox[2 - sx] + (other.posX >> 8);
                        int otherEdgeY = other.hitbox[4 - sy] + (other.posY >> 8);
                        // XOR with dx (+1 or -1) tests that the difference has the sign of the
                        // move. The other actor's near edge must lie between where the leading
                        // edge started and how far it has got so far, so the nearest actor wins.
                        if (((edgeX2 - otherEdgeX) ^ dx) >= 0 && ((otherEdgeX - originX) ^ dx) >= 0) {
                            if ((cFlags & 512) != 0 || tryInteract(other)) {
                                 edgeX2 = otherEdgeX;
                                 hitActor = other.slot;
                                 collisionFlags |= 512;
                            }
                        }
                        
                        if (((edgeY2 - otherEdgeY) ^ dy) >= 0 && ((otherEdgeY - originY) ^ dy) >= 0) {
                            if ((cFlags & 1024) != 0 || tryInteract(other)) {
                                 edgeY2 = otherEdgeY;
                                 hitActor = other.slot;
                                 collisionFlags |= 1024;
                            }
                        }
                        
                        // Bit 2048 reports an actor that already overlaps the box before moving,
                        // and only when no edge contact with it was recorded.
                        if (hitActor != other.slot) {
                            if ((cFlags & 2048) != 0) {
                                if (other.overlapsRect(cellBox)) {
                                    if ((cFlags & 1536) != 0 || tryInteract(other)) {
                                        hitActor = other.slot;
                                        collisionFlags |= 1536;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (hitActor != -1) {
                collisionBox[sx] = edgeX2;
                collisionBox[sy] = edgeY2;
            }
        }
        // Shrinks both axes to the same fraction of the move so a blocked diagonal keeps its
        // direction. With vx = vy = 10 and room for 5 and 8, ratioX = 512 and ratioY = 320, so
        // deltaY becomes 2560 / 512 = 5. A ratio under 256 cancels the move.
        if ((flags & 0x40000) != 0 && (collisionFlags & 1542) != 0) {
            int deltaX = collisionBox[sx] - cellBox[sx];
            int deltaY = collisionBox[sy] - cellBox[sy];
            if (deltaX == 0) {
                deltaY = 0;
            }
            else if (deltaY == 0) {
                deltaX = 0;
            }
            else {
                int vx2 = vx << 8;
                int vy2 = vy << 8;
                int ratioX = vx2/deltaX;
                int ratioY = vy2/deltaY;
                if (ratioX >= 256 && ratioY >= 256) {
                    if (ratioX < ratioY) {
                        deltaX = (vx2/ratioY);
                    }
                    else if (ratioX > ratioY) {
                        deltaY = (vy2  / ratioX);
                    }
                }
                else {
                    deltaY = 0;
                    deltaX = 0;
                }
            }
            collisionBox[sx] = deltaX + cellBox[sx];
            collisionBox[sy] = deltaY + cellBox[sy];
        }
        
        int bx = collisionBox[sx] - hitbox[sx];
        // One pixel above the origin is tested for a slope tile. If the leading vertical edge sits
        // exactly on a row boundary, the row below is tested instead.
        int by = collisionBox[sy] - hitbox[sy] - 1;
        
        int checkX = bx / 18;
        int checkY = by / 18;
        
        int b2;
        if ((a = edgeWidth(b2 = GameCanvas.mapValue(checkX, checkY))) == 0 &&
            collisionBox[sy] % 18 == 0) {
            checkY++;
            a = edgeWidth(b2 = GameCanvas.mapValue(checkX, checkY));
        }
        
        if (a != 0) {
            // Rests the edge on the slope surface at this pixel column, clears the probe bit
            // because ground was found, and records the slope edge value.
            collisionBox[sy] = ((checkY + 1) * 18 - toTileOffset((bx % 18), b2) + hitbox[sy]);
            collisionFlags &= -2;
            collisionFlags |= a;
            if ((a == 32) ^ (velX < 0)) {
                if (velX != 0) {
                    collisionFlags |= 0x00080000;
                }
            }
        }
        
        deltaX = collisionBox[sx] - cellBox[sx];
        deltaY = collisionBox[sy] - cellBox[sy];
        
        // With 0x8000, a probe that found no ground after a drop of at least 20 pixels cancels the
        // whole move.
        if (((flags & 0x00008000) != 0) && ((collisionFlags & 1) != 0) && 
            (deltaY >= 20)) {
            deltaX = deltaY = 0;
            collisionFlags &= -2;
            collisionFlags |= 0x00008000;
        }
        
        // Velocity is replaced by the distance actually travelled, back in fixed point. initState
        // later reads the deltaY field for a lift's range.
        if ((flags & 0x00010000) != 0) {
            velX = (deltaX << 8);
        }
        if ((flags & 0x00020000) != 0) {
            velY = (deltaY << 8);
        }
    }


	private int combatBonus(Sprite other)
	{
		// Self, done and dead targets never score.
		if (other == this || other.done || !other.isLive())
			return 0;

		// Ability bit 2 takes priority over any kind rule.
		if ((abilityFlags & 2) != 0)
		{
			if (other.canCounter()
					|| other.kind == 18
					|| (other.kind == 9 && other.state == 7)
					|| (other.kind == 13 && (other.state == 19 || other.state == 24)))
			{
				return 1536;
			}
		}
		else if (kind == 2 || kind == 12)
		{
			if (other.kind == 0 || other.kind == 13)
				return 6144;
		}
		else if (kind == 14 && (other.kind == 0 || other.canCounter()))
		{
			return 4096;
		}
		return 0;
	}

	private boolean tryInteract(Sprite other)
	{
		// Only kinds 2 and 12 report true. Kind 14 returns false even after engaging.
		if (kind == 2 || kind == 12)
		{
			if (other == player)
			{
				if (kind == 12 && (player.mode == 3 || player.state == 8 || player.state == 10))
				{
					player.posX = posX;
					player.posY = posY + (hitbox[1] << 8);
					player.setState(51, false);
					player.changeState(7);
				}
				else
				{
					player.handleCollision(this, 1, -1);
				}
			}
			collisionFlags |= 0x100000;
			return true;
		}
		else if (kind == 14)
		{
			if (other == player)
			{
				player.handleCollision(this, 1, -1);
			}
			else
			{
				other.tryEngage(this);
			}
		}
		return false;
	}

	/**
	 * Java masks the shift count to its low 5 bits, so shift 40 acts as 8. Shifts 8..10 count up
	 * from the left (shift 9, base 6 gives (18+6)/3 = 8). Any other shift counts down from 14
	 * (shift 12, base 6 gives (2*18-6)/3 = 10).
	 */
	private static int toTileOffset(int base, int shift)
	{
		int offset;
		int bit;
		int result;
		if (((bit = (1 << shift)) & 0x700) != 0)
			result = (offset = (shift - 8) * 18 + base) / 3;
		else
			result = (offset = (13 - shift + 1) * 18 - base) / 3;
		return result;
	}

	/**
	 * Only values 8..13 give a width. 8, 9 and 10 fall in mask 0x7c0 and give 32, while 11, 12 and
	 * 13 give 16. The range test runs before the shift, so shift wrapping never applies here.
	 */
	private static int edgeWidth(int value)
	{
		int width;
		if (value <= 7 || value >= 14)
		{
			width = 0;
		}
		else
		{
			int bit;
			width = (((bit = 1 << value) & 0x7c0) != 0 ? 32 : 16);
		}
		return width;
	}
	
	private void applyFlags(int flagBits)
	{
//	    Figure out vertical movement
		int savedVelY = this.velY;
		Sprite target;
		int newVel;
		if ((flagBits & 0x80) != 0)
		{
			target = this;
			newVel = 256000;
			target.velY = newVel;
		}
		else if ((flagBits & 0x40) != 0)
		{
			target = this;
			newVel = -256000;
			target.velY = newVel;
		}
		moveAndCollide(flagBits);
		if ((flagBits & 0x20000) != 0)
		{
			// deltaY is in pixels and is scaled by 256 to match posY.
			posY += deltaY << 8;
		}
		this.velY = savedVelY;
	}

	private void updatePlacement()
	{
//      Fire the linked objects once the listed conditions hold
		if (facingLeft)
		{
			// When grounded, every non-zero id in behavior[1..3] must already be flagged or have
			// its occupant in the listed state. One failure returns before anything fires, and the
			// first zero id ends the list.
			int ok = 1;
			Sprite target;
			if (!airborne)
			{
				int idx = 1;
				while (true)
				{
					int behaviorId;
					if (idx > 3 || (behaviorId = (behavior[idx] & 255)) == 0)
					{
						break;
					}
					if (GameCanvas.recordDone(behaviorId))
					{
						idx++;
						continue;
					}
					Sprite occupant;
					if ((occupant = GameCanvas.objectAt(behaviorId)) == null)
					{
						ok = 0;
					}
					else if (occupant.kind == 6)
					{
						if (GameCanvas.recordDone(behaviorId) || occupant.state == 33)
						{
							idx++;
							continue;
						}
						ok = 0;
					}
					else if (occupant.kind == 9)
					{
						if (occupant.state == 6)
						{
							idx++;
							continue;
						}
						ok = 0;
					}
					else if (occupant.kind == 11)
					{
						if (player.mode == 19 && player.state == 64)
						{
							idx++;
							continue;
						}
						ok = 0;
					}
					else if (occupant.kind != 13)
					{
						ok = 0;
					}
					else
					{
						if (occupant.state == 19 || GameCanvas.recordDone(behaviorId))
						{
							idx++;
							continue;
						}
						ok = 0;
					}
					break;
				}
				if (ok != 0)
				{
					// Fires up to three ids from behavior[4..6] and stops at the first zero.
					for (int tileIdx = 4; tileIdx <= 6; tileIdx++)
					{
						if (behavior[tileIdx] == 0)
							break;
						triggerTile(behavior[tileIdx] & 0xFF);
					}
					target = this;
				}
				else
				{
					return;
				}
			}
			else
			{
				// In the air the only condition is overlap with the player.
				if (!collidesHitBox(player))
					ok = 0;
				if (ok == 0)
					return;
				for (int idx = 4; idx <= 6; idx++)
				{
					if (behavior[idx] == 0)
						break;
					triggerTile(behavior[idx] & 0xFF);
				}
				target = this;
			}
			target.remove(true);
			return;
		}

		if (collidesHitBox(player))
		{
			// Energy 1 records a return point: this position, the camera and the player's facing.
			if (energy == 1)
			{
				respawnX = posX;
				respawnY = posY;
				GameCanvas.auxX = GameCanvas.camX;
				GameCanvas.auxY = GameCanvas.camY;
				respawnFacingLeft = player.facingLeft;
				remove(true);
				return;
			}
			if (energy == 0)
			{
				// behavior[0] of 0 does nothing, 1 toggles centerCam, and any other value only
				// stops.
				if (behavior[0] == 0)
					return;
				else if (behavior[0] == 1)
					GameCanvas.centerCam = !GameCanvas.centerCam;
				remove(true);
			}
		}
	}

	private static Sprite triggerTile(int id)
	{
		Sprite target;
		if ((target = GameCanvas.objectAt(id)) == null)
		{
//	        Not present yet: spawn it
			if ((target = GameCanvas.addObject(id, true)).kind == 26)
			{
				target.behavior[1] = 1;
			}
			else if (target.kind == 0)
			{
				// This works out to (player.cycle + 1) mod 3, so player cycle 2 gives 6 % 3 = 0.
				target.cycle = (byte) ((player.cycle + 1) + 3);
				target.cycle %= 3;
				target.mode = 22;
			}
		}
		else if (target.kind == 6)
		{
			if (target.state == 28)
				target.dispatchCommand(-11, target.animX, true);
			else
				target.dispatchCommand(-8, target.animX, true);
		}
		else if (target.kind == 11)
		{
			target.setState(4, true);
			int slotIdx;
			int side;
			// Level 0 sets side 0 and every other level sets side 1. The object linked by
			// behavior[0] then always has its slot reset to 0.
			if (GameCanvas.levelIndex == 0)
			{
				slotIdx = target.slot;
				side = 0;
			}
			else
			{
				slotIdx = target.slot;
				side = 1;
			}
			writeRecordState(slotIdx, side);
			Sprite other;
			writeRecordState((other = GameCanvas.objectAt(target.behavior[0])).slot, 0);
		}
		else if (target.kind == 13)
		{
			if (target.state == 22)
			{
				target.setState(21, true);
			}
			else if (target.state == 19)
			{
				target.setState(20, true);
			}
			else if (target.state == 28)
			{
				target.setState(29, true);
			}
		}
		else if (target.kind == 14)
		{
			if (target.state == 9)
				target.setState(10, true);
		}
		else if (target.kind == 12 || target.kind == 25 || target.kind == 26)
		{
			target.done = true;
		}
		else
		{
			if (target.kind != 18 || target.state != 8)
			{
				if (target.kind == 5)
					target.redispatchState();
				else if (target.kind == 16)
				{
					if (target.state == 0)
						target.setState(2, false);
					else if (target.state == 3)
						target.setState(1, false);
				}
			}
			else
			{
				target.dispatchCommand(target.state, target.animX, true);
			}
		}
		return target;
	}

	private void updateKind13()
	{
		Sprite other;
		int newState;
		boolean flag;
		// Cases that break share the setState call at the end. Every other case returns on its own.
		switch (state)
		{
			case 5:
				if (player.carrier == this)
				{
					if (player.state == 0)
					{
						player.posX = posX;
						player.setState(50, false);
						player.depth = 10;
						return;
					}
					else if (energy == 10)
					{
						player.setFacingLeft(prevFacingLeft);
						player.posX = posX + ((prevFacingLeft ? -18 : 18) << 8);
						player.posY = posY;
						player.setState(49, false);
						energy = 0;
					}
				}
				return;
			case 6:
				if (player.carrier != this)
					return;
				{
					if (player.mode == 18 && !collidesHitBox(player))
					{
						player.changeState(3);
						player.carrier = null;
					}
					else if (player.mode == 0 && !player.collidesDrawBox(this))
					{
						bonusFlag = true;
						player.carrier = null;
					}
				}
				return;
			case 17:
				if (animDone)
				{
					setState(18, true);
					writeRecordState(slot, 18);
					GameCanvas.markTiles(this, 1);
				}

				return;
			case 7:
				if (animDone)
				{
					other = this;
					newState = 5;
					flag = false;
					break;
				}

				return;
			case 8:
				if (animDone)
				{
					other = this;
					newState = 6;
					flag = false;
					break;
				}

				return;
			case 29:
				if (animDone)
				{
					setState(30, true);
					writeRecordState(slot, state);
				}

				return;
			case 10:
			case 12:
				if (animDone)
				{
					other = this;
					// 10 becomes 9 and 12 becomes 11.
					newState = state - 1;
					flag = false;
					break;
				}

				return;
			case 14:
			case 32:
				if (animDone)
				{
					// The three pieces sit 55, 82 and 109 px ahead horizontally and 2, 12 and 22
					// px up (512 and 2560 are 2 and 10 px).
					int dx = (facingLeft ? -27 : 27) << 8;
					int dy = (facingLeft ? -55 : 55) << 8;
					for (int idx = 0; idx < 3; idx++)
					{
						Sprite spawned;
						if ((spawned = GameCanvas.addObject(17, false)) != null)
						{
							spawned.setState(1, true);
							spawned.depth = 30;
							spawned.posX = posX + (dx * idx) + dy;
							spawned.posY = posY + (-2560 * idx) - 512;
						}
					}

					// Gives 15 from 14 and 33 from 32.
					setState(state + 1, true);
					writeRecordState(slot, state);
				}

				return;
			case 21:
				if (animDone)
				{
					other = this;
					newState = 19;
					flag = true;
					break;
				}

				return;
			case 20:
				if (animDone)
				{
					setState(22, true);
					writeRecordState(slot, state);
				}

				return;
			case 24:
			case 25:
			case 26:
				moveAndCollide2();
				return;
			default:
				return;
		}

		other.setState(newState, flag);
	}
	
	
	private void moveAndCollide2()
	{
		if (kind == 14 && state == 1)
		{
			for (int idx = 0; idx < GameCanvas.objectsAlive; idx++)
			{
				Sprite other;
				if ((other = GameCanvas.objects[idx]).canCounter() && other.collidesHitBox(this) && ((other.flags & 0x4000)) == 0)
				{
					other.tryEngage(this);
				}
			}
		}
		else if (kind == 15)
		{
			if (player.energy > energy)
			{
				remove(false);
				return;
			}
			else
			{
				energy = player.energy;
			}
		}

		if (kind == 14 && state == 2 || kind == 13 && state == 26)
		{
			if (Sprite.isGroundTile(GameCanvas.tileAt(posX, posY)))
			{
				this.alignToTiles(false, true);
				if (kind == 14 && player.mode == 18)
				{
					setState(1, false);
					return;
				}

				setState(state - 2, false);
				if (kind == 13)
				{
					writeState(GameCanvas.levelData, GameCanvas.levelOffsets[slot]);
				}
			}
			else if (player.mode == 18 && player.carrier == this)
			{
				if (kind == 14 && state <= 2)
				{
					player.posY = posY + (hitbox[1] << 8) + velY;
				}
			}
			return;
		}

		if (animDone && kind == 14 && state == 3)
			remove(true);

		// While the player pushes (mode 16), this sprite takes the player's horizontal speed.
		if (player.carrier == this && player.mode == 16)
			velX = player.velX;

		int tile;
		// Only tiles 8..13 keep vertical motion; every other tile zeroes velY.
		if ((tile = GameCanvas.tileAt(posX, posY)) < 8 || tile > 13)
		{
			this.velY = 0;
		}
		else if (kind == 14)
		{
			if (state <= 1)
				velX = baseDist * 3 / 2;
			else if (state == 8)
			{
				player.posX = posX;
				setState(5, false);
			}
		}

		if (player.carrier != this && velX == 0 && this.velY == 0)
			return;

		targetY = posY;
		alignToTiles(false, true);

		// Moves the rider by the same vertical correction the snap just applied, so it stays on
		// top.
		if (player.carrier == this && player.mode == 18)
			player.posY += posY - targetY;

		if (tile >= 8 && tile <= 13)
		{
			// On slope tiles the rise is a third of velX: velX 768 gives 256, negated on tiles
			// 8..10.
			this.velY = velX / 3;
			if (tile < 11)
				this.velY = -this.velY;
		}

		if (canWalkOn(velX < 0))
		{
			// Shift binds looser than minus, so the hitbox edge is taken off in pixels before
			// scaling back by 256. Pixel x 100 moving right gives column 5, then 90 - hitbox[0].
			// Moving left snaps to column 6 instead (108 - hitbox[2]).
			posX = ((posX >> 8) / 18 + (velX >= 0 ? 0 : 1)) * 18 - hitbox[facingLeft ? 2 : 0] << 8;
			if (kind == 14 && state >= 5)
			{
				if (player.carrier == this)
				{
					player.changeState(3);
					player.velX = velX;
				}

				remove(false);
			}
			else
			{
				setState(behavior[0] + 2, false);
			}

			alignToTiles(true, false);
			if (player.mode == 16)
			{
				player.carrier = null;
				player.changeState(0);
			}
		}

		// 9 << 9 equals 18 << 8, so this probes the tile one row (18 px) above, at the leading
		// hitbox edge after this frame's step.
		if (velX > 0 && 1 == GameCanvas.tileAt(posX + velX + (hitbox[2] << 8), posY + this.velY - (9 << 9))
				|| velX < 0 && 1 == GameCanvas.tileAt(posX + velX + (hitbox[0] << 8), posY + this.velY - (9 << 9)))
		{
			if (kind == 15)
			{
				this.velX = 0;
				setState(behavior[0], false);

				if (player.carrier == this && player.mode == 18)
				{
					player.setState(0, false);
					player.posY = posY + (hitbox[1] << 8);
					bonusCounter = 0;
				}
			}
			if (kind == 14 && state >= 5)
				return;

			if (player.carrier == this && player.mode == 16)
			{
				if (velX != 0)
				{
					player.velX = 0;
					player.velY = 0;
				}
			}

			velX = 0;
			this.velY = 0;
			if (kind == 14 && state == 1)
			{
				setState(3, false);

				if (player.carrier == this)
				{
					player.carrier = null;
					player.changeState(player.mode == 16 ? 0 : 3);
					return;
				}
			}
			else if (kind == 13 && state == 25)
			{
				setState(24, false);
			}
		}

		if (player.carrier == this && player.mode == 18)
		{
			if (!collidesHitBox(player))
			{
				player.changeState(3);
				player.carrier = null;
				player.velX += velX;
				if (behavior[1] == 1)
				{
					player.modeTicks = -20;
					if (kind == 15)
					{
						// Puts the player just outside whichever hitbox edge faces them.
						player.posX = posX + (hitbox[posX > player.posX ? 0 : 2] << 8) - (player.hitbox[posX > player.posX ? 2 : 0] << 8);
						player.velX = 0;
						setState(behavior[0], false);
						return;
					}
				}
			}
			else if (kind == 14)
			{
				if (state == 8 || state == 5)
					player.posY += velY;
			}
			else if (kind == 15 && velX == 0)
				player.posY = posY + (hitbox[1] << 8) + Math.abs(posX - player.posX) / 2;

		}
		else if (player.carrier == this && !collidesHitBox(player))
		{
			player.carrier = null;
			if (player.mode == 16)
			{
				player.changeState(0);
				setState(behavior[0], false);
			}

			if (player.mode == 15)
				player.changeState(3);
		}
	}
	
	

	private void handleTargeting()
	{
		if (alertLevel >= 1)
		{
			if (done)
			{
				remove(true);
				return;
			}
			if (behavior[1] == 1)
			{
				if (player.mode == 0 || player.mode == 5 || player.mode == 4 || player.mode == 19)
					behavior[1] = 0;
				return;
			}
			if (GameCanvas.scriptObject == null)
			{
				GameCanvas.camX = posX >> 8;
				GameCanvas.camY = posY >> 8;
				GameCanvas.scriptObject = this;
				GameCanvas.gameState = 20;
				if (Sprite.player.velX != 0 || Sprite.player.velY != 0)
					Sprite.player.setState(0, true);
				Sprite.player.changeState(22);
			}
		}
		else
		{
			// When facing left the view starts 176 px before the sprite.
			GameCanvas.camX = (facingLeft ? (posX >> 8) - 176 : posX >> 8);
			GameCanvas.camY = posY >> 8;
			Sprite.player.targetIndex = slot;
			GameCanvas.freezeCam = true;

			if (done)
			{
				Sprite.player.targetIndex = -1;
				GameCanvas.freezeCam = false;
				remove(true);
			}
		}
	}
	
	

	private void updateMovement()
	{
		if (targetIndex != -1)
		{
			Sprite target = GameCanvas.objectAt(targetIndex);
			posX = target.posX;
			// 15360 is 60 px, so this rides 60 px above the target. The state switch below is
			// skipped until released.
			posY = target.posY - 15360;
			Sprite other;
			if (state == 7)
			{
				if (GameCanvas.isPressed(4) || player.mode != 18)
				{
					other = target;
					other.targetIndex = -1;
					remove(false);
				}
			}
			else if (state == 8)
			{
				if (GameCanvas.isPressed(8) || player.mode != 18)
				{
					other = target;
					other.targetIndex = -1;
					remove(false);
				}
			}
			else if (state == 9)
			{
				if (GameCanvas.isPressed(1048576)
						|| player.hitActor == -1 && targetIndex == player.slot
						|| stateTicks > 20)
				{
					other = target;
					other.targetIndex = -1;
					remove(false);
				}
			}
			if (state == 6 && GameCanvas.isPressed(161))
			{
				target.targetIndex = -1;
				remove(false);
			}

			return;
		}
		// State 11 waits for player overlap, then switches animation and continues into the
		// switch.
		if (state == 11)
			if (!collidesHitBox(player))
			{
				return;
			}
			else
			{
				setState(alertLevel, false);
			}
		Sprite other;
		boolean flag;
		switch (state)
		{
			case 16:
			case 17:
			{
				int yPos;
				if (state == 17)
					yPos = GameCanvas.camY - hitbox[1];
				else
					yPos = GameCanvas.camY + 176 + hitbox[1];
				posY = yPos << 8;
				posX = (GameCanvas.camX + 132 + GameCanvas.scrollSpeed) << 8;
				if (stateTicks > behavior[0])
				{
					other = this;
					flag = false;
					break;
				}
				return;
			}
			case 0:
			case 3:
			case 4:
			case 5:
			case 13:
			{
				posX = (GameCanvas.camX + 132 + GameCanvas.scrollSpeed) << 8;
				int yPos;
				if (airborne)
				{
					yPos = GameCanvas.camY - hitbox[1];
				}
				else
				{
					yPos = GameCanvas.camY + 176 + hitbox[1];
				}
				posY = yPos << 8;
				if (state != 13 && state != 0)
				{
					// stateTicks is parked in maxX across setState, so the count carries on
					// unchanged.
					maxX = stateTicks;
					posY = (GameCanvas.camY + 88) << 8;
					int newAnim;
					// 12800 is 50 px. Anim 5 is used when the player is 50+ px above limit, 4
					// when 50+ px below, and 3 otherwise.
					if (limit - player.posY >= 12800)
						newAnim = 5;
					else if (player.posY - limit >= 12800)
					{
						newAnim = 4;
					}
					else
					{
						newAnim = 3;
					}
					setState(newAnim, false);
					stateTicks = maxX;
				}
				if (stateTicks > behavior[0])
				{
					other = this;
					flag = false;
				}
				else
				{
					return;
				}
				break;
			}

			case 1:
			case 2:
				posX = (GameCanvas.camX + 88) << 8;
				// Minus binds tighter than shift, so this is (camY + 165) << 8.
				posY = GameCanvas.camY + 176 - 11 << 8;
				if (state == 2)
				{
					// The push happens once, on the first tick, before the countdown reaches
					// behavior[0].
					if (stateTicks == 0)
					{
						player.posX += behavior[0] << 8;
						player.velX += behavior[0] << 8;
						GameCanvas.scrollSpeed += behavior[0];
						GameCanvas.defaultScrollSpeed += behavior[0];
					}
					if (stateTicks >= behavior[0])
					{
						other = this;
						flag = false;
						break;
					}
					return;
				}
				return;

			case 6:
				if (GameCanvas.isPressed(1) || done)
				{
					other = this;
					flag = true;
					break;
				}
				return;
			case 8:
			case 15:
				if (GameCanvas.isPressed(8))
				{
					other = this;
					flag = true;
					break;
				}
				return;
			case 7:
			case 14:
				if (GameCanvas.isPressed(4))
				{
					other = this;
					flag = true;
					break;
				}
				return;
			case 10:
				if (!collidesHitBox(player))
					setState(12, false);
			// Case 10 falls through into case 9 so the button check also applies after the
			// animation switch.
			case 9:
				if (GameCanvas.isPressed(1048576))
				{
					other = this;
					flag = true;
					break;
				}
				return;
			case 12:
				if (collidesHitBox(player))
					setState(10, false);
				return;
			default:
				if (!GameCanvas.recordDone(slot) && animDone)
				{
					other = this;
					flag = true;
					break;
				}
				return;
		}

		other.remove(flag);
	}

	private void checkTileEntry()
	{
		switch (state)
		{
			case 0:
			{
				int index;
				// Samples the cell under pixel (x-2, y+2): x 38 gives column 36/18 = 2.
				if ((index = GameCanvas.mapValue(((posX >> 8) - 2) / 18, ((posY >> 8) + 2) / 18)) == -1)
				{
					setState(1, true);
					GameCanvas.markTiles(this, -1);
				}
				break;
			}
			case 1:
			{
				int index;
				if ((index = GameCanvas.mapValue(((posX >> 8) - 2) / 18, ((posY >> 8) + 2) / 18)) == 1)
				{
					setState(0, true);
					GameCanvas.markTiles(this, 1);
					writeState(GameCanvas.levelData, GameCanvas.levelOffsets[slot]);
				}
				break;
			}
		}
	}


    /**
     * Keeps activeInstance on the player and picks its animation from this sprite's state. Energy
     * 0 forces animation 3 and skips the rest.
     */
    private void updateSpawn() {
        activeInstance.posX = player.posX;
        activeInstance.posY = player.posY;
        if (activeInstance.energy == 0) {
            activeInstance.setState(3, false);
            return;
        }
        Sprite target;
        int anim;
        switch (this.state) {
            case 7: case 8: case 9:
            case 16:
            case 25:
            case 26:
            case 27:
            case 30: case 31: case 32: case 33: case 34: case 35: case 36: case 37:
                target = activeInstance;
                anim = 1;
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                target = activeInstance;
                anim = 1;
                break;
            case 64:
                target = activeInstance;
                anim = 3;
                break;
            case 66:
                activeInstance.facingLeft = this.facingLeft;
                target = activeInstance;
                anim = 4;
                break;
            case 67:
            case 68:
                activeInstance.facingLeft = this.facingLeft;
                target = activeInstance;
                anim = 4;
                break;
            default:
                target = activeInstance;
                anim = 0;
                break;
        }
        target.setState(anim, false);
        // Modes 0 and 18 skip the owner sync.
        if (this.mode != 0 && this.mode != 18) {
            activeInstance.findGround();
        }
    }

    /**
     * Starts the current state: restarts its animation and sets per-kind timers, behavior slots
     * and abilityFlags. abilityFlags 768 marks tiles at the end, and handleCollision unmarks them.
     */
    public final void init() {
        this.depth = 20;
        setState(this.state, true);
        this.actionTimer = 50;
        Sprite target;
        int next;
        switch (this.kind) {
            case 0:
                if (this.state == 35) {
                    changeState(8);
                    GameCanvas.followCam = true;
                    this.velX = GameCanvas.scrollSpeed << 8;
                } else {
                    changeState(0);
                }
                // The first kind-0 sprite to start becomes the player and camera target. It also
                // creates the companion activeInstance.
                if (player == null) {
                    player = this;
                    GameCanvas.focusObject = this;
                    if (this.facingLeft) {
                        GameCanvas.camX = (this.posX >> 8) - 117;
                    } else {
                        GameCanvas.camX = (this.posX >> 8) - 58;
                    }
                    // Levels 3 and 7 override the facing-based camera offset because they are
                    // assigned afterwards.
                    if (GameCanvas.levelIndex == 3) {
                        GameCanvas.camX = (this.posX >> 8) - 58;
                    }
                    if (GameCanvas.levelIndex == 7) {
                        GameCanvas.camX = (this.posX >> 8) - 80;
                    }
                    if (this.state == 35) {
                        // Stores the player's offset from the camera's left edge in fixed point.
                        this.alignX = this.posX - (GameCanvas.camX << 8);
                    }
                    GameCanvas.camY = (this.posY >> 8) - 132;
                    GameCanvas.auxX = GameCanvas.camX;
                    GameCanvas.auxY = GameCanvas.camY;
                    this.depth = 60;
                    respawnX = this.posX;
                    respawnY = this.posY;
                    this.energy = 4;
                    this.cycle = heroIndex;
                    activeInstance = GameCanvas.addObject(29, false);
                    activeInstance.energy = 1;
                    activeInstance.active = true;
                    target = activeInstance;
                    next = 59;
                    target.depth = next;
                }
                break;
            case 4: case 5: case 6:
            case 9: case 12:
            case 18: case 19:
                this.actionTimer = 130;
                this.animX = 0;
                break;
            case 20: case 23:

                this.depth = 5;
                this.actionTimer = 130;
                if (this.kind == 20 && this.state < 6) {
                    this.abilityFlags = 1024;
                    // For kind 20, energy holds a signed direction: -1024 facing right, 1024
                    // facing left.
                    this.energy = this.facingLeft ? 1024 : -1024;
                }

                break;
            case 10: case 17:

                this.actionTimer = 30;
                if (this.state == 0 || this.state == 18) {
                    this.depth = 41;
                } else {
                    this.depth = 30;
                }
                // Kind 17 takes only the timers. The behavior setup below is for kind 10.
                if (this.kind != 10) {

                    break;
                }
                this.abilityFlags = 256;
                if (this.state == 0) {
                    this.behavior[0] = 54;
                    this.behavior[1] = -1;
                } else if (this.state == 2) {
                    this.behavior[0] = 54;
                    this.behavior[1] = 1;
                } else if (this.state == 4 || this.state == 6) {
                    this.behavior[0] = 53;
                    this.behavior[1] = 0;
                    if (this.state == 4) {
                        this.behavior[2] = 55;
                    }
                }
                break;
            case 11:

                this.actionTimer = 130;
                if (this.state == 2) {
                    dropToGround();
                    target = this;
                    next = 11;
                } else if (this.behavior[0] != -1) {
                    target = this;
                    next = 30;
                } else {
                    target = this;
                    next = 10;
                }
                target.depth = next;
                break;
            case 13:
                if (this.state == 0 || this.state == 16 || this.state == 9 || this.state == 11 || this.state == 2 || this.state == 24 || this.state == 13 || this.state == 31 || this.state == 28) {
                    this.actionTimer = 130;
                    this.depth = 30;
                } else if (this.state == 4 || this.state == 6) {
                    this.actionTimer = 130;
                    this.depth = 9;
                } else if (this.state == 18 || this.state >= 19 && this.state <= 22) {
                    this.actionTimer = 130;
                    this.depth = 9;
                }
                if (this.state == 24) {
                    dropToGround();
                    this.behavior[0] = 24;
                    this.abilityFlags = 1280;
                }
                if (this.state == 6) {
                    dropToGround();
                }
                if (this.state == 2 || this.state == 0) {
                    this.abilityFlags = 768;
                } else if (this.state == 9 || this.state == 11 || this.state == 13 || this.state == 31) {
                    this.abilityFlags = 512;
                }
                break;
            case 14:
                this.actionTimer = 130;
                if (this.state == 0) {
                    dropToGround();
                    alignToTiles(false, true);
                    this.behavior[0] = 0;
                    this.behavior[1] = 1;
                    this.abilityFlags = 1280;
                } else if (this.state == 17) {
                    this.abilityFlags = 256;
                    this.behavior[0] = 53;
                    this.behavior[1] = 0;
                } else if (this.state == 19) {
                    this.abilityFlags = 256;
                    this.behavior[0] = 54;
                    this.behavior[1] = -1;
                } else if (this.state == 21) {
                    this.abilityFlags = 256;
                    this.behavior[0] = 54;
                    this.behavior[1] = 1;
                } else if (this.state == 4) {
                    // Drops one tile row (4608, which is 18 pixels) at a time while the tile is
                    // -1. The loop needs a non-(-1) tile somewhere below to end.
                    while (-1 == GameCanvas.tileAt(this.posX, this.posY)) {
                        this.posY += 4608;
                    }
                    alignToTiles(false, true);
                    if (player.collidesDrawBox(this)) {
                        player.changeState(3);
                        // Shift binds looser than minus, so this is posY + ((hitbox[1]-1) << 8).
                        player.posY = this.posY + (this.hitbox[1] - 1 << 8);
                    }
                } else if (this.state == 12) {
                    this.abilityFlags = 512;
                }
                this.depth = 30;
                if (this.state == 14) {
                    this.depth = 29;
                } else if (this.state == 23) {
                    this.depth = 31;
                }

                break;
            case 15:

                this.actionTimer = 130;
                this.depth = 30;
                // States 11 and 3 get 31 ticks instead of 30.
                if (this.state == 11 || this.state == 3) {
                    this.depth++;
                }
                if (this.state == 11) {
                    dropToGround();
                    this.behavior[0] = (short) this.state;
                    this.behavior[1] = 1;
                    this.abilityFlags = 1280;
                    this.energy = player.energy;
                    break;
                } else if (this.state >= 5 && this.state < 10) {
                    this.abilityFlags = 256;
                    if (this.state == 5) {
                        this.behavior[0] = 53;
                    } else {
                        this.behavior[0] = 54;
                    }
                    if (this.state == 7) {
                        this.behavior[1] = -1;
                    } else {
                        this.behavior[1] = 0;
                    }
                    break;
                } else if (this.state == 7) {
                    this.abilityFlags = 256;
                    this.behavior[0] = 54;
                    this.behavior[1] = -1;
                    break;
                } else if (this.state == 9) {
                    this.abilityFlags = 256;
                    this.behavior[0] = 54;
                    this.behavior[1] = 0;
                    break;
                } else if (this.state == 16) {
                    this.abilityFlags = 768;
                    break;
                } else if (this.state == 3) {
                    this.abilityFlags = 512;
                    break;
                } else {
                    break;
                }
            case 16:

                target = this;
                next = 30;
                target.depth = next;
                break;
            case 21:

                this.alertLevel = this.behavior[0];
                if (this.state == 7) {
                    this.depth = 25;
                } else {
                    this.depth = 31;
                }
                if (this.state == 0) {
                    GameCanvas.markTiles(this, 1);
                }
                break;
            case 22:

                setState(40, true);
                speaker = this;
                this.alertLevel = this.behavior[0];
                this.limit = this.behavior[1];
                this.lastSpeed = 2;
                GameCanvas.counter = -1;
                if (!this.facingLeft) {
                    GameCanvas.setState(19);
                }
                break;
            case 24: default:


                break;
            case 25:

                this.alertLevel = this.state;
                this.limit = this.posY;
                this.setState(this.state == 10 ? 12 : 11, true);
                this.depth = 32;
                break;
            case 27:

                if (this.state == 0 || this.state == 3) {
                    this.energy = 1;
                } else if (this.state == 1) {
                    this.energy = 0;
                }
                if (this.state == 3) {
                    setState(4, true);
                } else {
                    setState(2, true);
                }
                break;
            case 26:

                this.actionTimer = 130;
                this.alertLevel = this.state;
                setState(12, true);
                break;
        }
        // Pairs with markTiles(this, -1) in handleCollision.
        if (this.abilityFlags == 768) {
            GameCanvas.markTiles(this, 1);
        }
    }

    /**
     * Writes a 10-byte record starting at off. Bytes off..off+2 and off+5 are skipped and left as
     * the caller set them. State goes at off+3, flags at off+4, then big-endian 16-bit pixel X at
     * off+6..7 and Y at off+8..9.
     */
    public final void writeState(byte[] buf, int off) {
        off += 3;
        buf[off++] = (byte) this.state;
        // flag bits: 1 facing left, 4 active, 8 stunned, 16 done
        byte flags = 0;
        // Each bit is added at most once, so += works the same as OR here.
        if (this.facingLeft) flags = 1;
        if (this.active) flags += 4;
        if (this.stunned) flags += 8;
        if (this.done) flags += 16;
        buf[off++] = flags;
        off++;
        // Positions are fixed point with 8 fraction bits. Only the whole-pixel part is sent, cut
        // to 16 bits. For example, posX 0x012345 is pixel 0x0123, which gives bytes 0x01 and 0x23.
        int x = this.posX >> 8;
        buf[off++] = (byte) (x >> 8);
        buf[off++] = (byte) x;
        int y = this.posY >> 8;
        buf[off++] = (byte) (y >> 8);
        buf[off] = (byte) y;
    }

    /**
     * Moves the animation on by one tick and returns the frame to draw. A negative frameTimer is
     * never incremented, so the current frame holds while frameTimer stays below frameTicks.
     */
    public final int nextFrame() {
        if (this.frameTimer >= 0) {
            this.frameTimer++;
        }
        if (this.frameTimer < this.frameTicks) {
            return this.frame;
        }
        this.groupStep++;
        // When the group wraps, animDone is set to mark that the current animation group has
        // played through once.
        if (this.groupStep >= this.animData.groupSizes[this.state]) {
            this.groupStep = 0;
            this.animDone = true;
        }
        this.frameTimer = 0;
        loadFrame();
        return this.frame;
    }

    /**
     * groupData holds [frame, ticks] pairs per group, so entry groupStep sits at index 2*groupStep.
     */
    private void loadFrame() {
        this.frame = this.animData.groupData[this.state][this.groupStep << 1];
        // Frames are stored as signed bytes. Adding 256 maps them to 0..255, so stored -1 becomes
        // frame 255.
        if (this.frame < 0) this.frame += 256;
        this.frameTicks = this.animData.groupData[this.state][(this.groupStep << 1) + 1];
        computeBounds();
    }

    /**
     * cellMasks holds 8 entries per frame: four for hitbox, then four for boundsB, each in the
     * order [left, top, right, bottom]. Airborne flips the box vertically and facingLeft mirrors
     * it horizontally, swapping the low and high edges. For example, a box with left -4 and right
     * 6 becomes left -6 and right 4 when facing left.
     */
    private void computeBounds() {
        if (this.frame < 0 || this.animData.cellMasks == null) return;
        int i = this.frame << 3;
        if (this.airborne) {
            this.hitbox[1] = (byte) (-this.animData.cellMasks[i + 3]);
            this.hitbox[3] = (byte) (-this.animData.cellMasks[i + 1]);
            this.boundsB[1] = (byte) (-this.animData.cellMasks[i + 3 + 4]);
            this.boundsB[3] = (byte) (-this.animData.cellMasks[i + 1 + 4]);
        } else {
            this.hitbox[1] = this.animData.cellMasks[i + 1];
            this.hitbox[3] = this.animData.cellMasks[i + 3];
            this.boundsB[1] = this.animData.cellMasks[i + 1 + 4];
            this.boundsB[3] = this.animData.cellMasks[i + 3 + 4];
        }
        if (this.facingLeft) {
            this.hitbox[0] = (byte) (-this.animData.cellMasks[i + 2]);
            this.hitbox[2] = (byte) (-this.animData.cellMasks[i + 0]);
            this.boundsB[0] = (byte) (-this.animData.cellMasks[i + 2 + 4]);
            this.boundsB[2] = (byte) (-this.animData.cellMasks[i + 0 + 4]);
        } else {
            this.hitbox[0] = this.animData.cellMasks[i + 0];
            this.hitbox[2] = this.animData.cellMasks[i + 2];
            this.boundsB[0] = this.animData.cellMasks[i + 0 + 4];
            this.boundsB[2] = this.animData.cellMasks[i + 2 + 4];
        }
    }

    /**
     * Applies damage from other and returns true when the hit counted. It returns false when the
     * player is immune (mode 4 or state 38) or when the target is breakable (abilityFlags 768). In
     * the breakable case it takes no damage and moves on to its next animation.
     */
    private boolean handleCollision(Sprite other, int damage, int dir) {
        if (this.kind == 0 && (this.mode == 4 || this.state == 38)) {
            return false;
        }
        if (this.abilityFlags == 768) {
            // Undoes the markTiles(this, 1) done in init when abilityFlags became 768.
            GameCanvas.markTiles(this, -1);
            setState(this.state + 1, false);
            this.behavior[0] = 1;
            return false;
        }
        this.energy -= damage;
        if (this.kind == 0) {
            // Only the player's energy is clamped at zero. Other kinds may go negative.
            if (this.energy < 0) this.energy = 0;
            // At most one bonus sprite exists at a time. reset() clears bonusSprite so another can
            // spawn later.
            if (this.energy > 0 && other.canCounter() && (this.flags & 0x10) == 0 && bonusSprite == null) {
                bonusSprite = GameCanvas.addObject(3, false);
                if (bonusSprite != null) {
                    bonusSprite.depth = 70;
                    bonusSprite.setState(2, true);
                    bonusSprite.posX = this.posX;
                    // Placed halfway between the feet and the hitbox's top offset.
                    bonusSprite.posY = this.posY + (this.hitbox[1] << 8) / 2;
                }
            }
            this.hurtCode = (byte) dir;
            GameCanvas.needRepaint = true;
            if (this.mode == 8) {
                setState(38, false);
                this.velX += 2560;
                this.limit = 10;
            } else {
                if (this.energy == 0) {
                    changeState(6);
                } else {
                    // dir -7 damages the player but leaves facing and state unchanged.
                    if (dir == -7) {
                        this.limit = 10;
                        return true;
                    }
                    this.facingLeft = other.velX > 0;
                    if (other.velX == 0) this.facingLeft = this.posX > other.posX;
                    changeState(4);
                }
            }
        }
        return true;
    }

    private void alignToTiles(boolean flag, boolean checkTile) {
        int tile;
        // tiles 8..13 are slopes: place the sprite on the slope surface
        if (checkTile && (tile = GameCanvas.tileAt(this.posX, this.posY)) >= 8 && tile <= 13) {
            int col = (this.posX >> 8) % 18;
            if (tile < 11) {
                this.posY = ((this.posY >> 8) / 18 * 18 + 18 - ((tile - 8) * 18 + col) / 3) << 8;
            } else {
                this.posY = ((this.posY >> 8) / 18 * 18 + ((tile - 11) * 18 + col) / 3) << 8;
            }
        }

        if (flag) {
            // Tests the leading edge 2 pixels (512) above the feet. If it is inside solid tile 1,
            // the sprite is snapped so that edge sits just outside the tile boundary.
            int x = this.posX + (this.hitbox[this.facingLeft ? 0 : 2] << 8);
            int y = this.posY - 512;
            if (1 == GameCanvas.tileAt(x, y)) {
                if (this.facingLeft) {
                    int x2 = ((x >> 8) / 18 * 18 - this.hitbox[0] + 1) << 8;
                    // 4608 is one 18-pixel tile in fixed point. The snap is kept from pulling the
                    // sprite backwards past its current position.
                    this.posX = (x2 < this.posX) ? (x2 + 4608) : x2;
                } else {
                    int x2 = (((x >> 8) / 18 + 1) * 18 - this.hitbox[2] - 1) << 8;
                    this.posX = (x2 > this.posX) ? (x2 - 4608) : x2;
                }
            }
            int x2 = this.posX + (this.hitbox[this.facingLeft ? 2 : 0] << 8);
            // Checks the trailing edge against tiles 1 and 14 while the centre column is empty
            // (-1), then pushes the sprite clear of that tile.
            if ((1 == GameCanvas.tileAt(x2, y) || 14 == GameCanvas.tileAt(x2, y)) && -1 == GameCanvas.tileAt(this.posX, y)) {
                if (this.facingLeft) this.posX = (((x2 >> 8) / 18 * 18 - this.hitbox[2] - 1) << 8);
                else this.posX = (((x2 >> 8) / 18 * 18 - this.hitbox[0] + 18 + 1) << 8);
            }
        }
    }

    private void onInteract(Sprite other) {
        int val;
        if (other.state == 0 || other.state == 1) {
            GameCanvas.pendingMenu = true;
            // Hits within 13 ticks of the previous one extend the chain. A longer gap restarts it
            // at 1.
            if (GameCanvas.stateTick - lastChainTick <= 13) {
                chainLength++;
            } else {
                chainLength = 1;
            }
            lastChainTick = GameCanvas.stateTick;
            showChainPopup(24);
            // score stops at 999.
            if (score < 999) {
                score++;
            }
            other.setState(2, true);
            other.active = true;
            GameCanvas.needRepaint = true;
            return;
        }
        if (other.state == 3) {
            // freezeCam is checked and then set, so only the first state-3 contact is handled
            // until something clears it.
            if (!GameCanvas.freezeCam && (this.mode == 0 || this.mode == 8 || this.mode == 1)) {
                GameCanvas.freezeCam = true;
                if (this.state == 1) {
                    this.velX = this.baseDist;
                    setFacingLeft(other.facingLeft);
                }
                this.alignX = other.behavior[1];
                if (this.mode == 1 || this.mode == 7) {
                    this.abilityFlags = 100;
                } else {
                    changeState(20);
                }
            }
            return;
        }
        if (other.state == 15 || other.state == 16) {
            this.behavior[0] = other.behavior[1];
            if ((val = other.behavior[0]) >= 3) {
                if (this.mode == 0) {
                    hintKind = 11;
                    if (val == 4) hintKind = 23;
                    spawnSubSprite(9);
                    other.hitActor = player.slot;
                }
            } else {
                Sprite sprite = GameCanvas.objectAt(this.behavior[0]);
                if (sprite != null) {
                    // Clears the link when sprite is not ahead of this one in its facing direction
                    // (equal X counts as not ahead), or in modes 1 and 3. Otherwise it records the
                    // player as the hitter.
                    if (!(this.facingLeft && this.posX > sprite.posX) && !(!this.facingLeft && this.posX < sprite.posX) || this.mode == 1 || this.mode == 3) {
                        other.hitActor = -1;
                        this.hitActor = -1;
                    } else {
                        this.prevFacingLeft = this.facingLeft;
                        other.hitActor = player.slot;
                        if (val == 0) {
                            if ((sprite.kind == 13 && sprite.state == 16) || (sprite.kind == 6 && sprite.state == 0) || (sprite.kind == 14 && sprite.state == 13)) {
                                hintKind = 15;
                                spawnSubSprite(9);
                            }
                        } else if (val == 1) {
                            if (this.mode != 9) {
                                hintKind = 9;
                                spawnSubSprite(9);
                            }
                        } else if (val == 2 && sprite.state == 4) {
                            hintKind = 15;
                            spawnSubSprite(9);
                        }
                    }
                }
            }
            GameCanvas.needRepaint = true;
        } else if (other.state == 18) {
            // Player energy is capped at 4, the value init gives the first player.
            if (player.energy < 4) {
                player.energy++;
                GameCanvas.playMusic(2);
            }
            other.setState(19, true);
            GameCanvas.needRepaint = true;
        }
    }

    final void reset() {
        this.facingLeft = false;
        this.airborne = false;
        this.stunned = false;
        this.active = false;
        this.done = false;
        // behavior must hold at least 10 entries.
        for (int i = 0; i < 10; i++) this.behavior[i] = -1;
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.modeTicks = 0;
        this.state = -1;
        this.stateTicks = 0;
        this.poolIndex = -1;
        this.mode = -1;
        this.comboCount = -1;
        this.carrier = null;
        this.targetIndex = -1;
        this.animData = null;
        this.energy = 0;
        this.cycle = 0;
        this.animKind = 0;
        this.abilityFlags = 0;
        this.alertLevel = 0;
        this.limit = 0;
        this.collisionFlags = 0;
        if (this == bonusSprite) bonusSprite = null;
    }

    /**
     * motions holds 4 entries per motion group: velX, velY, accelX, accelY. The horizontal pair is
     * negated when facing left.
     */
    private void applyMotionData() {
        byte motion = this.animData.groupMotion[this.state];
        this.accelY = 0;
        this.accelX = 0;
        this.velY = 0;
        // In mode 8 the player keeps its current horizontal speed, seeded from scrollSpeed only
        // when it is zero.
        if (this.kind == 0 && this.mode == 8) {
            if (this.velX == 0) this.velX = GameCanvas.scrollSpeed << 8;
        } else {
            this.velX = this.animData.motions[motion << 2];
            if (this.facingLeft) this.velX = -this.velX;
        }
        // baseDist keeps the direction-adjusted starting velX. onInteract restores velX from it.
        this.baseDist = this.velX;
        this.velY = this.animData.motions[(motion << 2) + 1];
        this.accelX = this.animData.motions[(motion << 2) + 2];
        this.accelY = this.animData.motions[(motion << 2) + 3];
        if (this.facingLeft) this.accelX = -this.accelX;
    }
}
