/*
 * Load list of a launch, bound by Gson from JSON onto this class and its items through their field
 * names.
 */
package com.st.stm32cube.ide.mcu.debug.launch;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.Gson;

/**
 * The list of images that a launch loads, stored as JSON in the launch configuration
 */
public class LoadListInfo {
	private static final String LOAD_LIST = "com.st.stm32cube.ide.mcu.debug.launch.loadList";

	private List<LoadListItem> items;

	public static Optional<LoadListInfo> parseLoadListInfo(Map<String, Object> attributes) {
		try {
			// A missing attribute gives a null string, which Gson turns into null and so an empty
			// Optional. A non-string value or bad JSON throws a RuntimeException, which also maps
			// to empty.
			return Optional.ofNullable(new Gson().fromJson((String) attributes.get(LOAD_LIST), LoadListInfo.class));
		} catch (RuntimeException e) {
			return Optional.empty();
		}
	}

	public List<LoadListItem> getInternalItems() {
		// Gson leaves items null when the JSON has no "items" key.
		return items == null ? List.of() : items;
	}

	public static class LoadListItem {
		/**
		 * Keys absent from the JSON leave both flags false.
		 */
		private boolean fromMainTab;
		private boolean download;

		public boolean isFromMainTab() {
			return fromMainTab;
		}

		public boolean shouldDownload() {
			return download;
		}
	}
}
