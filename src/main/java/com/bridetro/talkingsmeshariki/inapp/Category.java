/*
 * Maps the category strings found in the product XML to enum constants used to group and look up
 * products.
 */
package com.bridetro.talkingsmeshariki.inapp;

public enum Category {
	VOICE("voice"),
	ANIMATIONS("animations"),
	SKINS("skins"),
	UTENSIL("utensil");
	
	private String value;
	
	Category (String value) {
		this.value = value;
	}
	
	/**
	 * Matching is exact and case-sensitive, so null or any unknown text throws.
	 */
	public static final Category fromValue (String value) {
		Category[] values = Category.values();
		for (Category category : values) {
			if (category.value.equals(value)) {
				return category;
			}
		}
		throw new IllegalArgumentException("unknown value " + value);
	}
}
