/*
 * Map item for one character, created only through of() because the constructor is private. Its
 * equality and hashing extend FloatPoint's with the character.
 */
package com.fenbefen.gps.ui;

public final class CharMapItem extends FloatPoint {
	public final char character;
	
	
	
	private CharMapItem(char chr) {
		super(0.05f, 0.1f);
		this.character = chr;
	}
	
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// The char widens to its code, so 'A' adds 65 to 31 times the superclass hash.
		result = prime * result + character;
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		CharMapItem other = (CharMapItem) obj;
		if (character != other.character)
			return false;
		return true;
	}

	public static CharMapItem of (char chr) {
		return new CharMapItem (chr);
	}
}
