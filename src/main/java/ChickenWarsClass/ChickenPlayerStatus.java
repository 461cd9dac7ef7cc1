package ChickenWarsClass;

/**
 * One player's grid of nine boxes with the player's role ("P1"/"P2"), position
 * ("Attack"/"Defense"), chickens alive and shields left.
 */
public class ChickenPlayerStatus {
	private String playerName, playerRole, playerPosition;
	private int chickenLive, chickenProtection;
	private ChickenBox chickenBox[] = new ChickenBox[9];

	public ChickenPlayerStatus(String name, String position, int chickenLive, int chickenProtection) {
		this.playerName = name;
		this.playerPosition = position;
		this.chickenLive = chickenLive;
		this.chickenProtection = chickenProtection;
		for (int i = 0; i < 9; i++) {
			chickenBox[i] = new ChickenBox();
		}
	}

	public String getPlayerRole() {
		return playerRole;
	}

	public void setPlayerRole(String playerRole) {
		this.playerRole = playerRole;
	}

	public String getPlayerPosition() {
		return playerPosition;
	}

	public void setPlayerPosition(String playerPosition) {
		this.playerPosition = playerPosition;
	}

	public int getChickenLive() {
		return chickenLive;
	}

	public void setChickenLive(int chickenLive) {
		this.chickenLive = chickenLive;
	}

	public int getChickenProtection() {
		return chickenProtection;
	}

	public void setChickenProtection(int chickenProtection) {
		this.chickenProtection = chickenProtection;
	}

	public ChickenBox getChickenBox(int index) {
		return chickenBox[index];
	}

	/**
	 * The defender taps a box with army chickens still to place. Returns the army left, -1 for a
	 * crater, -3 when no chicken is left to place; a box holding a chicken gives it back.
	 */
	public int setChickenBox(int index, int army) {
		if (!chickenBox[index].isAvailable())
			return -1;
		if (!chickenBox[index].isEmpty()) {
			chickenBox[index].setEmpty(true);
			return army + 1;
		}
		if (army == 0)
			return -3;
		chickenBox[index].setEmpty(false);
		return army - 1;
	}

	/**
	 * Resolves the turn: each targeted box that is not shielded becomes a crater and its chicken
	 * dies. The empty and targeted flags stay for the reveal.
	 */
	public void checkChickenPlaced() {
		for (int i = 0; i < 9; i++) {
			if (chickenBox[i].isTargeted() && !chickenBox[i].isProtection()) {
				chickenBox[i].setAvailable(false);
				if (!chickenBox[i].isEmpty())
					chickenLive--;
			}
		}
	}

	// A new turn on this grid: every box empty, not targeted, not shielded; craters stay.
	public void setAllChickenBoxPicture() {
		for (int i = 0; i < 9; i++) {
			chickenBox[i].setEmpty(true);
			chickenBox[i].setTargeted(false);
			chickenBox[i].setProtection(false);
		}
	}

	// Indexes of the boxes holding a chicken, one digit each in ascending order ("048").
	public String getPlacedIndex() {
		String index = "";
		for (int i = 0; i < 9; i++) {
			if (!chickenBox[i].isEmpty())
				index += i;
		}
		return index;
	}

	public String getTargetedIndex() {
		String index = "";
		for (int i = 0; i < 9; i++) {
			if (chickenBox[i].isTargeted())
				index += i;
		}
		return index;
	}

	public String getProtectedIndex() {
		String index = "";
		for (int i = 0; i < 9; i++) {
			if (chickenBox[i].isProtection())
				index += i;
		}
		return index;
	}
}
