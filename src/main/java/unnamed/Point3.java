/*
 * A 2D point with a depth that tests nearness and averages with another point.
 */
package unnamed;

public final class Point3 extends BasePoint {
	public final float depth;

	public Point3(float x, float y, float depth) {
		super(x, y);
		this.depth = depth;
	}

	/**
	 * Inside a box of half-width size, this passes when |size − depth| is at most 1 or at most
	 * depth. For example, size 2 and depth 5 give 3, which is true.
	 */
	public boolean isNear(float size, float y, float x) {
		if (Math.abs(y - this.getY()) <= size && Math.abs(x - this.getX()) <= size) {
			y = Math.abs(size - this.depth);
			return y <= 1.0F || y <= this.depth;
		} else {
			return false;
		}
	}

	public Point3 midpoint(float y, float x, float otherDepth) {
		return new Point3((this.getX() + x) / 2.0F, (this.getY() + y) / 2.0F, (this.depth + otherDepth) / 2.0F);
	}
}
