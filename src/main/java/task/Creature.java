package task;

/**
 * A creature in the summon room. lives and coins are its x and y, kind its facing (and sheet row),
 * eatTicks the ticks spent eating.
 */
public final class Creature {
    public static final byte moving = 0;
    public static final byte eating = 1;
    public static final byte sleeping = 2;

    public int lives, coins, kind, eatTicks;
    // Sheets are loaded by phase before anything sets it, so a new creature starts out moving.
    public byte phase = moving;
}
