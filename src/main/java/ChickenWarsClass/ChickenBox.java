package ChickenWarsClass;

/**
 * One of the nine boxes of a player's grid.
 */
public class ChickenBox {
	private boolean available = true; // false once the box is a crater
	private boolean empty = true; // no chicken in the box
	private boolean targeted = false; // a rocket aims at the box
	private boolean protection = false; // the box is shielded

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public boolean isEmpty() {
		return empty;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

	public boolean isTargeted() {
		return targeted;
	}

	public void setTargeted(boolean targeted) {
		this.targeted = targeted;
	}

	public boolean isProtection() {
		return protection;
	}

	public void setProtection(boolean protection) {
		this.protection = protection;
	}
}
