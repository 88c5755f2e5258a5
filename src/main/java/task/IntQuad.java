/*
 * Mutable holder for four public ints: x, y, width and height.
 */
package task;

public final class IntQuad {

	public int x;
	public int y;
	public int width;
	public int height;

	public IntQuad(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public IntQuad() {
	}
}
