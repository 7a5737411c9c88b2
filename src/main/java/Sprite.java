/**
 * Shared state for game objects. Every field is public and read or written directly, and no
 * accessor guards any range.
 */
public abstract class Sprite {
    /**
     * layer starts at 6 for every instance.
     */
    public int layer = 6; public static final byte KIND_0 = 0; public static final byte KIND_1 = 1; public static final byte KIND_2 = 2; public static final byte KIND_3 = 3;
    public int speed; public int hp; public int frame; public int state; public int timer; public int damage;
    public static final byte MODE_0 = 0; public static final byte MODE_1 = 1; public static final byte MODE_2 = 2; public static final byte MODE_3 = 3; public static final byte MODE_4 = 4; public static final byte MODE_5 = 5; public static final byte MODE_6 = 6; public static final byte MODE_7 = 7; public static final byte MODE_8 = 8; public static final byte MODE_9 = 9;
    public static final byte STATE_100 = 100; public static final byte STATE_101 = 101; public static final byte STATE_103 = 103; public static final byte STATE_104 = 104; public static final byte STATE_40 = 40; public static final byte STATE_42 = 42; public static final byte STATE_43 = 43; public static final byte STATE_44 = 44; public static final byte STATE_105 = 105;
    /**
     * tileX and tileZ are short while tileY is int. Storing an int into the short fields takes a
     * cast that keeps only the low 16 bits.
     */
    public int stateTime; public int score; public int posX; public int targetX; public int targetY; public int posY; public int attackDelay; public int radius; public int rotation; public boolean visible; public int direction; public int width; public int height; public byte group; public int flags; public int lifetime; public byte dirType; public int maxHp; public int animFrame; public int cooldown; public int index = 0; public int level; public int startX; public int startY; public byte kind; public short tileX; public int tileY; public short tileZ;
}
