package firm.lay;

public final class PlayerState {
    // status holds the animation state: new records start at STATUS_MOVE and load the _move sheet.
    public static final byte STATUS_MOVE = 1;
    public static final byte STATUS_EAT = 2;
    public static final byte STATUS_SIT = 3;
    public int eatTicks = 0;
    public byte kind;
    public boolean active = false;
    public byte status = 0;
    public int total = 0;
    public int count = 0;

    public PlayerState() {
        // This overrides the field default of 0, so statuses start at 1.
        this.status = STATUS_MOVE;
    }
}
