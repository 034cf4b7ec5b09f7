package ch.bellarel.inyan;

// The game's C++ side (libcocos2dcpp) implements these.
public class NativeInterface {

	/**
	 * Takes the game's numeric product id, such as 100123, not the store's id.
	 */
	public static native void onProductPurchased(int productId);
}
