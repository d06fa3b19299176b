package com.lanretix.cb2editor;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import java.util.prefs.Preferences;

// Provides a wrapper for preferences that still works when the Preferences
// API is unavailable.
public class Prefs {
	// Null when preferences are unavailable.
	private static Preferences s_prefs;

	private static final String KEY_USER_NAME = "UserName";
	private static final String KEY_REG_CODE = "RegCode2";
	private static final String KEY_PRECISION = "Precision";
	private static final String KEY_BASE = "Base";
	private static final String KEY_CHOOSER_DIR = "ChooserDir";

	// Prefix of the recent-file keys; a number follows it.
	private static final String KEY_RECENT_FILE = "RecentFile2";

	public static void init() {
		Prefs prefs = new Prefs();

		// Without the Preferences API, s_prefs stays null: getters return their defaults and
		// setters and remove do nothing.
		try {
			// Check that the Preferences class exists.
			Class.forName("java.util.prefs.Preferences");
		} catch (ClassNotFoundException e) {
			s_prefs = null;
			return;
		} catch (Exception e) {
			s_prefs = null;
			return;
		}

		try {
			Preferences prefs_sample =
					Preferences.userNodeForPackage(prefs.getClass());
			s_prefs = prefs_sample;
		} catch (Exception e) {
			s_prefs = null;
		}
	}

	// Non-static object is empty; it's basically a way to get the current
	// class and the package from within a static method.
	private Prefs() {}

	public static int getInt(String key, int default_) {
		// A stored value that is not an integer makes parseInt throw NumberFormatException.
		int ret_val = Integer.parseInt(getString(key,
				Integer.toString(default_)));
		return ret_val;
	}

	public static String getString(String key, String default_) {
		if (s_prefs == null) {
			return default_;
		}
		return s_prefs.get(key, default_);
	}

	public static void setInt(String key, int value) {
		setString(key, Integer.toString(value));
	}

	public static void setString(String key, String value) {
		if (s_prefs != null) {
			s_prefs.put(key, value);
		}
	}

	public static void remove(String key) {
		if (s_prefs != null) {
			s_prefs.remove(key);
		}
	}

	public static String[] getKeys() {
		String[] keys = new String[0];
		if (s_prefs != null) {
			try {
				keys = s_prefs.keys();
			} catch (Exception e) {}
		}
		// No keys when none could be read, either because preferences are unavailable or because
		// keys() failed.
		return keys;
	}

	public static String getRegCode() {
		return getString(KEY_REG_CODE, "");
	}

	public static String getChooserDir() {
		return getString(KEY_CHOOSER_DIR, "./");
	}

	public static String getUserName() {
		return getString(KEY_USER_NAME, "");
	}

	public static void setUserName(String _userName) {
		setString(KEY_USER_NAME, _userName);
	}

	public static void setRegCode(String _regCode) {
		setString(KEY_REG_CODE, _regCode);
	}

	public static void setChooserDir(String _dir) {
		setString(KEY_CHOOSER_DIR, _dir);
	}

	public static void setPrecision(int precision) {
		setInt(KEY_PRECISION, precision);
	}

	public static int getPrecision() {
		return getInt(KEY_PRECISION, 10);
	}

	public static void addToRecent(File file) {
		String filePath = file.getPath();

		String[] keys = getKeys();

		// Remove any old entries of the same path, and keep track of the
		// latest number used.
		int maxNum = 0;

		for (int i=0; i<keys.length; i++) {
			String key = keys[i];
			if (key.startsWith(KEY_RECENT_FILE)) {
				// A removed duplicate still counts toward maxNum, so re-adding a path gives it a
				// number above all others and moves it to the front.
				if (getString(key, "").equals(filePath)) {
					remove(key);
				}
				// The text after the prefix must be an integer. For example, "RecentFile27" gives
				// 7, and the next key becomes "RecentFile28".
				int currNum =
						Integer.valueOf(key.substring(KEY_RECENT_FILE.length()));
				if (currNum > maxNum) {
					maxNum = currNum;
				}
			}
		}

		// The convention is to keep track of the full path.
		String keyName = KEY_RECENT_FILE + Integer.toString(maxNum + 1);
		setString(keyName, filePath);
	}

	public static String[] getRecentFiles(boolean justName) {
		// Sort the key numbers in decreasing order, so the newest entry
		// comes first.
		String[] keys = getKeys();
		Integer[] keyNumbers = new Integer[keys.length];
		int numRecent = 0;
		for (int i=0; i<keys.length; i++) {
			String key = keys[i];
			// Assume by default this is -1, meaning, not recent.
			keyNumbers[i] = -1;
			if (key.startsWith(KEY_RECENT_FILE)) {
				// Only add it in if it exists and is not empty.
				String preset = getString(key, "");
				if (!preset.isEmpty() && new File(preset).exists()) {
					keyNumbers[i] = Integer.parseInt(
							key.substring(KEY_RECENT_FILE.length()));
					numRecent++;
				}
			}
		}
		// A descending sort puts every -1 placeholder last. For example, [3, -1, 7] becomes [7, 3,
		// -1], so the newest entry comes first.
		Arrays.sort(keyNumbers, Collections.reverseOrder());

		String[] recentFiles = new String[numRecent];
		int curr = 0;
		for (int i=0; i<keys.length; i++) {
			int keyNum = keyNumbers[i];
			if (keyNum == -1) {
				// Skip; not a valid recent value.
				continue;
			}
			// The path is read again by its number, since the sort separated numbers from their
			// original keys.
			String key = KEY_RECENT_FILE + Integer.toString(keyNum);
			String preset = getString(key, "");

			if (justName) {
				// Only '/' is treated as a separator. A path without one is returned whole.
				int index = preset.lastIndexOf('/');
				if (index != -1) {
					preset = preset.substring(index + 1);
				}
				recentFiles[curr] = preset;
			} else {
				recentFiles[curr] = preset;
			}

			curr++;
		}
		return recentFiles;
	}

	/**
	 * Returns the same full paths as getRecentFiles(false).
	 */
	public static String[] getNonEmptyRecentFiles() {
		// Sort the key numbers in decreasing order, so the newest entry
		// comes first.
		String[] keys = getKeys();
		Integer[] keyNumbers = new Integer[keys.length];
		int numRecent = 0;
		for (int i=0; i<keys.length; i++) {
			String key = keys[i];
			// Assume by default this is -1, meaning, not recent.
			keyNumbers[i] = -1;
			if (key.startsWith(KEY_RECENT_FILE)) {
				String preset = getString(key, "");
				if (!preset.isEmpty() && new File(preset).exists()) {
					keyNumbers[i] = Integer.parseInt(
							key.substring(KEY_RECENT_FILE.length()));
					numRecent++;
				}
			}
		}
		Arrays.sort(keyNumbers, Collections.reverseOrder());

		String[] recentFiles = new String[numRecent];
		int curr = 0;
		for (int i=0; i<keys.length; i++) {
			int keyNum = keyNumbers[i];
			if (keyNum == -1) {
				// Skip; not a valid recent value.
				continue;
			}
			String key = KEY_RECENT_FILE + Integer.toString(keyNum);
			String preset = getString(key, "");
			recentFiles[curr] = preset;
			curr++;
		}
		return recentFiles;
	}

	/**
	 * Collects recent keys whose path is empty or no longer exists on disk, for
	 * clearMissingRecent.
	 */
	public static String[] getMissingRecentKeys() {
		Vector missingKeys = new Vector();
		String[] keys = getKeys();
		for (int i=0; i<keys.length; i++) {
			String key = keys[i];
			if (key.startsWith(KEY_RECENT_FILE)) {
				String preset = getString(key, "");
				if (!preset.isEmpty()) {
					if (!(new File(preset)).exists()) {
						missingKeys.add(key);
					}
				} else {
					missingKeys.add(key);
				}
			}
		}

		int numMissing = missingKeys.size();
		String[] missingKeysA = new String[numMissing];
		for (int i=0; i<numMissing; i++) {
			String key = (String)missingKeys.get(i);
			missingKeysA[i] = key;
		}
		return missingKeysA;
	}

	public static void clearRecent() {
		String[] keys = getKeys();
		for (int i=0; i<keys.length; i++) {
			String key = keys[i];
			if (key.startsWith(KEY_RECENT_FILE)) {
				remove(key);
			}
		}
	}

	public static void clearMissingRecent(String[] missingKeys) {
		for (String key: missingKeys) {
			remove(key);
		}
	}
}
