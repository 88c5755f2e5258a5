package task;

public final class IntQuad {

	public int first;
	public int second;
	public int third;
	public int fourth;

	/**
	 * Arguments are assigned as third, fourth, second, first, not in field order.
	 */
	public IntQuad(int third, int fourth, int second, int first) {
		this.third = third;
		this.fourth = fourth;
		this.second = second;
		this.first = first;
	}

	public IntQuad() {
	}
}
