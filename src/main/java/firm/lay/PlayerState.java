package firm.lay;

public final class PlayerState {
    public int score = 0;
    public byte kind;
    public boolean active = false;
    public byte level = 0;
    public int total = 0;
    public int count = 0;

    public PlayerState() {
        // This overrides the field default of 0, so levels start at 1.
        this.level = (byte) 1;
    }
}
