import java.util.Random;

public final class Sprite {

    /**
     * Positions and velocities are 8.8 fixed point: >> 8 gives pixels, and pixels / 18 gives the
     * tile index.
     */
    int posX;
    int posY;
    int timer;
    int velX;
    int velY;
    int accelX;
    int accel;
    SpriteData animData;
    int kind;
    int state;
    int frame;
    int frameTicks;
    int counter;
    int frameCount;
    boolean controlled;
    int countdown2;
    int mode;
    int comboCount;
    int frameCount2;
    int slot;
    short extraFlags;
    short[] behavior;
    public boolean facingLeft;
    public boolean airborne;
    public boolean active;
    public boolean stunned;
    public boolean prevFacingLeft;
    public boolean carrying;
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
    static Sprite heldPiece;
    static boolean bonusFlag;
    static Sprite activeInstance;
    Sprite carrier;
    static int hitCount;
    static int flashTicks;
    static final Random random = new Random();
    private static byte fastFallFlag;
    public static byte animPhase;
    public static byte defaultStyle;
    private static boolean sliding;
    public static int bonusX;
    public static int bonusY;
    private static boolean savedFacing;
    public static byte inputCode;
    public static int bonusCounter;
    public static int bonusA;
    public static Sprite focusSprite;
    public static boolean positionSet;
    public static byte bossPhase;
    public static int bonusB;
    public static int bonusC;
    public static int bonusD;
    public static int swingHeight;
    public static int startX;
    public static int startY;
    public static int checkpointX;
    public static int checkpointY;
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
    static int score;
    static int lastTurn;

    Sprite() {
        // Sized to 10 because readState fills at most this many behavior values.
        this.behavior = new short[10];
    }

    final void setState(int n, boolean forced) {
        // -1 is only reported on stdout, and execution continues with it as the state.
        if (n == -1) {
            System.out.println("Unnnnnnnnnnnnnndefinedddddddddddddd");
        }
        // Re-entering the current state does nothing unless forced is set.
        if (n == this.state && !forced) {
            return;
        }
        // State, counters and control are reset before loadFrame and applyMotionData run, so both
        // calls see the new state with zeroed counters.
        this.countdown2 = 0;
        this.controlled = false;
        this.state = n;
        this.counter = 0;
        this.frameCount = 0;
        this.loadFrame();
        this.applyMotionData();
    }

    private void setFacingLeft(boolean bl) {
        // prevFacingLeft is updated even when the facing does not change.
        this.prevFacingLeft = this.facingLeft;
        if (this.facingLeft == bl) {
            return;
        }
        this.facingLeft = bl;
        // Velocity and acceleration are stored in world direction, so both are negated to keep the
        // same forward motion after turning.
        this.velX = -this.velX;
        this.accelX = -this.accelX;
        this.computeBounds();
        // Kind 0 in mode 18 turns without being snapped to the tile grid.
        if (this.kind != 0 || this.mode != 18) {
            this.snapToTile(false, true);
        }
    }

    private static void startFlash(int n) {
        // Always restarts the flash at 11 ticks, whatever n is.
        flashTicks = 11;
    }

    private void findFocusSprite() {
        // Cleared first so that a scan with no match leaves focusSprite null rather than stale.
        focusSprite = null;
        int n = 0;
        while (n < World.objectsAlive) {
            int n2;
            Sprite sprite;
            // Picks the first kind-9 object, in World.objects order, that is more than 30 px
            // (7680) above in y and is either at exactly the same x or less than 70 px (17920)
            // away on the side being faced. The x == 0 clause matters only when facing right,
            // because the xor already accepts it when facing left. Example: facing right, a sprite
            // 40 px to the right and 35 px higher gives n2 = 10240 and a y gap of 8960, so it is
            // chosen.
            if ((sprite = World.objects[n]).kind == 9 && ((n2 = sprite.posX - this.posX) == 0 || Math.abs(n2) < 17920 && n2 > 0 ^ this.facingLeft) && this.posY - sprite.posY > 7680) {
                focusSprite = sprite;
                return;
            }
            ++n;
        }
    }

    final void markDirty(boolean bl) {
        // The flags are set before World.markDirty is called, so it sees the updated values.
        this.carrying = true;
        this.stunned = false;
        World.markDirty(this, bl);
    }

    // Approximates sqrt(n * n + n2 * n2) with shifts only.
    private static int approxMagnitude(int n, int n2) {
        if (n < 0) {
            n = -n;
        }
        if (n2 < 0) {
            n2 = -n2;
        }
        int n3 = n < n2 ? n : n2;
        // The result is the larger value plus about 3/8 of the smaller one. For example, (300,
        // 400) gives 700 - 150 - 75 + 37 = 512, against the exact 500.
        return n + n2 - (n3 >> 1) - (n3 >> 2) + (n3 >> 3);
    }

    public final void alignToColumn() {
        int n;
        int n2 = this.posY;
        int n3 = this.hitbox[3] << 8;
        while (true) {
            // Probing starts at the hitbox bottom, then steps down one 18-px tile (4608) at a time
            // until a ground tile is hit. The first step uses the hitbox offset and every later
            // step uses a whole tile.
            if (this.isGroundTile(n = World.tileAt(this.posX, n2 += n3))) break;
            n3 = 4608;
        }
        // This drops the fraction and rounds down to the top of the 18-px tile row, then returns
        // to fixed point. Example: 100 px becomes 90 px.
        this.posY = n2 >> 8;
        this.posY = this.posY / 18;
        this.posY *= 18;
        this.posY <<= 8;
        if (Sprite.edgeWidth(n) != 0) {
            // (posX >> 8) % 18 is the pixel column inside the tile, 0 to 17 for non-negative x.
            int n4 = 18 - Sprite.toTileOffset((this.posX >> 8) % 18, n);
            this.posY += n4 << 8;
        }
    }

    private void findGround() {
        int n;
        // Descends in whole tiles from the current y, without adding the hitbox offset, until
        // ground is found.
        while (!this.isGroundTile(n = World.tileAt(this.posX, this.posY))) {
            this.posY += 4608;
        }
        // Once the probe has passed the bottom of the map (mapHeight tiles of 18 px), the sprite
        // goes to state 3 and its position is not snapped.
        if (this.posY >> 8 >= World.mapHeight * 18) {
            this.setState(3, false);
            return;
        }
        this.posY = this.posY >> 8;
        this.posY = this.posY / 18;
        this.posY *= 18;
        this.posY <<= 8;
        // Ground tiles 8 to 13 sit 6 px (1536) lower than tile 1 after snapping.
        if (n >= 8 && n <= 13) {
            this.posY += 1536;
        }
    }

    private boolean tryStepAside(boolean bl) {
        int n;
        short[] sArray;
        if (this.facingLeft) {
            // The leading edge is hitbox[0] when facing left and hitbox[2] when facing right.
            sArray = this.hitbox;
            n = 0;
        } else {
            sArray = this.hitbox;
            n = 2;
        }
        int n22 = sArray[n] << 8;
        // velX is signed in world terms, so negating it when facing left gives the forward speed.
        int n4 = this.facingLeft ? -this.velX : this.velX;
        int n5 = n4 >> 8;
        int n6 = n5 > 9 ? 9 : n5;
        // Samples the leading edge from min(speed, 9) up to the speed in 9-px steps, half a tile,
        // so no 18-px column is skipped. At least one column is always tested, even when the speed
        // is zero or negative. Example: a speed of 25 px tests offsets 9 and 18.
        for (int i = n6; i <= n5; i += 9) {
            int n7;
            int n8;
            if (this.facingLeft) {
                n8 = (this.posX >> 8) + (n22 >> 8) - i;
                // Integer division truncates toward zero, so only quotients below zero are pinned
                // to -1.
                if ((n7 = (n8) / 18) < 0) {
                    n7 = -1;
                }
            } else {
                n8 = (this.posX >> 8) + (n22 >> 8) + i;
                n7 = (n8) / 18;
            }
            // Rows are scanned from 0 to the vertical speed in pixels, also in 9-px steps, and the
            // first ground tile found ends the search.
            for (int j = 0; j <= Math.abs(this.velY >> 8); j += 9) {
                // Probe rows are in pixels and then divided into 18-px tiles. With bl the probe
                // starts 9 px below the hitbox top and moves up by j. Otherwise it starts 9 px
                // below the hitbox bottom and moves down by j.
                int n10 = (bl ? (this.posY >> 8) + this.hitbox[1] + 9 - j : (this.posY >> 8) + this.hitbox[3] + 9 + j) / 18;
                if (!this.isGroundTile(World.mapValue(n7, n10))) continue;
                if (bl) {
                    // Parsed as (j - 9) << 8. A hit at j = 0 moves the sprite 9 px down, and a hit
                    // at j = 18 moves it 9 px up. Only the upward probe changes the position.
                    this.posY -= j - 9 << 8;
                }
                return true;
            }
        }
        return false;
    }

    private static boolean isGroundTile(int n) {
        if (n == 1 || n >= 8 && n <= 13) {
            return true;
        }
        return false;
    }

    private static boolean isEmptyTile(int n) {
        if (n == -1) {
            return true;
        }
        return false;
    }

    private static boolean isFlagged(int n) {
        // Each level record begins at levelOffsets[n]. Bit 0 of its byte +4 is read here, while
        // writeFlag stores into byte +3.
        int n2 = World.levelOffsets[n] + 4;
        byte by = World.levelData[n2];
        if ((by & 1) != 0) {
            return true;
        }
        return false;
    }

    private static int readArgX(int n) {
        int n2 = World.levelOffsets[n] + 4;
        // Big-endian 16-bit pixel value at record byte +6, returned in 8.8 fixed point. readArgY
        // reads byte +8 the same way.
        return World.readBigEndian(World.levelData, n2 += 2, 2) << 8;
    }

    private static int readArgY(int n) {
        int n2 = World.levelOffsets[n] + 4;
        return World.readBigEndian(World.levelData, n2 += 4, 2) << 8;
    }

    private static void writeFlag(int n, int n2) {
        int n3 = World.levelOffsets[n] + 3;
        World.levelData[n3] = (byte) n2;
    }

    private boolean isInDanger() {
        // The timer window is exclusive, 21 to 69 ticks. Kinds 13 and 14 also count as in danger
        // in the states listed, whatever the timer.
        if (this.timer < 70 && this.timer > 20 || this.kind == 14 && (this.state == 8 || this.state == 4) || this.kind == 13 && (this.state == 19 || this.state == 20 || this.state == 22 || this.state == 6)) {
            return true;
        }
        return false;
    }

    private static int randomRange(int n, int n2) {
        // The result lies in n..n2 inclusive, for example (2, 5) gives 2 to 5. n2 must be at least
        // n, and n2 == n - 1 makes the modulus zero and throws.
        return Math.abs(random.nextInt()) % (n2 - n + 1) + n;
    }

    final void setAnimation(int n) {
        this.kind = n;
        this.animData = World.animations[this.kind];
        // The state is set directly rather than through setState, so loadFrame and applyMotionData
        // are not run here.
        this.state = 0;
        this.carrying = false;
        this.stunned = true;
        this.posY = 0;
        this.posX = 0;
    }

    public final void readState(byte[] byArray, int n) {
        // The first two bytes of the record are not read here.
        n += 2;
        this.kind = byArray[n++];
        this.animData = World.animations[this.kind];
        this.state = byArray[n++];
        byte by = byArray[n++];
        // Flag byte bits, from bit 0 to bit 4: facingLeft, airborne, active, stunned, carrying.
        this.facingLeft = (by & 1) != 0;
        this.airborne = (by & 2) != 0;
        this.active = (by & 4) != 0;
        this.stunned = (by & 8) != 0;
        this.carrying = (by & 16) != 0;
        // The count byte is shifted right once to give the number of behavior shorts. A negative
        // byte gives a negative count and nothing is read. The count must not exceed the 10 slots
        // of behavior.
        int n2 = byArray[n++] >> 1;
        this.posX = World.readBigEndian(byArray, n, 2) << 8;
        // The y value is read 2 bytes after x. Both are stored as whole pixels and shifted into
        // 8.8 fixed point.
        this.posY = World.readBigEndian(byArray, n += 2, 2) << 8;
        // This skips past y, and the next line skips 8 more bytes, so the behavior values begin 12
        // bytes after the start of x.
        n += 2;
        n += 8;
        if (n2 > 0) {
            int n3 = 0;
            while (n3 < n2) {
                this.behavior[n3] = (short) World.readBigEndian(byArray, n, 2);
                n += 2;
                ++n3;
            }
        }
    }

}
