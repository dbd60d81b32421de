package services.crossweb.util;

/**
 * A boolean that can be changed inside a Runnable (for syncExec) and read afterwards.
 */
public class pBoolean {
	/**
	 * Held in an object so a Runnable can change it through a final reference.
	 */
	private boolean value;

	public pBoolean(boolean value) {
		this.value = value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}

	public boolean isTrue() {
		return value;
	}
}
