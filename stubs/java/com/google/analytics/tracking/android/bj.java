/*
 * Stand-in for the Google Analytics v2 SDK in its obfuscated form (com.google.analytics.tracking.android):
 * a transaction (holds its items).
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class bj {

	private final String fields;
	private final List<bm> items = new ArrayList<bm>();

	bj(String fields) {
		this.fields = fields;
	}

	public void a(bm item) {
		items.add(item);
	}

	@Override
	public String toString() {
		return fields + "|" + items;
	}
}
