/**
 * Holds the shared state of a game actor as public fields and has no behaviour of its own:
 * position, size and reach, life and energy with their maxima, attack and damage, facing and
 * direction, a byte state, timers, level and experience, and patrol data. Only layer (6) and index
 * (0) are given starting values here; every other field starts at Java's zero or false default
 * until something assigns it.
 */
public abstract class Sprite {
    public int layer = 6; public static final byte KIND_0 = 0; public static final byte KIND_1 = 1; public static final byte KIND_2 = 2; public static final byte KIND_3 = 3;
    public int swimDirection; public int drawX; public int drawY; public int backReach; public int frontReach; public int damage;
    public static final byte MODE_0 = 0; public static final byte MODE_1 = 1; public static final byte MODE_2 = 2; public static final byte MODE_3 = 3; public static final byte MODE_4 = 4; public static final byte MODE_5 = 5; public static final byte MODE_6 = 6; public static final byte MODE_7 = 7; public static final byte MODE_8 = 8; public static final byte MODE_9 = 9;
    /**
     * The STATE codes form two separate groups, 40 to 44 and 100 to 105, and 41 and 102 have no
     * name here.
     */
    public static final byte STATE_100 = 100; public static final byte STATE_HURT = 101; public static final byte STATE_DYING = 103; public static final byte STATE_DEAD = 104; public static final byte STATE_KNOCKBACK = 40; public static final byte STATE_PAUSE = 42; public static final byte STATE_WIND_UP = 43; public static final byte STATE_44 = 44; public static final byte STATE_REMOVED = 105;
    /**
     * spawnX and patrolWidth are short while spawnY is int. Storing an int into the short fields takes a
     * cast that keeps only the low 16 bits.
     */
    public int stateTime; public int rightEdge; public int y; public int life; public int maxLife; public int x; public int energy; public int maxEnergy; public int attack; public boolean facingLeft; public int direction; public int width; public int height; public byte patrolStep; public int flags; public int stateTicks; public byte actorType; public int maxHp; public int animFrame; public int cooldown; public int index = 0; public int level; public int experience; public int levelUpExperience; public byte state; public short spawnX; public int spawnY; public short patrolWidth;
}
