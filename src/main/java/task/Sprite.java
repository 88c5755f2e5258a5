package task;

/**
 * A town NPC: position, facing and whether it stands talking to the player.
 */
public final class Sprite {
	public int x, y;
	/* 0 up, 1 right, 2 down, 3 left */
	public byte direction;
	public boolean talking;
	/* 1 walks (_move sheet); 2 (_sleep) and 3 (_sit) are never set */
	public byte state;
}
