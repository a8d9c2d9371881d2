package unnamed;

/**
 * Rectangle given as offsets from its owner's position (a sprite's centre or a tile's top-left
 * corner), edges included.
 */
public final class CollisionBox {
	/**
	 * Each offset is a signed byte, so it stays within -128..127 of the owner.
	 */
	public byte left;

	public byte top;

	public byte right;

	public byte bottom;

	public CollisionBox(byte left, byte top, byte right, byte bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
