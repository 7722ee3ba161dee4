package pl.bravilor.phonetracker.tmp;

/**
 * A friend request in the confirm list: the asker's name and short id.
 */
public class ConfirmItem {
	private String name;
	private String key;

	public ConfirmItem(String name, String key) {
		this.name = name;
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		// The row text is the name, then " - ", then the key.
		return name + " - " + key;
	}
}
