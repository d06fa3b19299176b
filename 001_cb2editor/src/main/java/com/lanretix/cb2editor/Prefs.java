/*
 * Stores user settings in the java.util.prefs node for this class's package, through static
 * helpers. If the Preferences class or the node is unavailable, s_prefs stays null. Every get then
 * returns its default, and every set is silently dropped. Recent files live in numbered keys
 * starting at 1, and the first empty or absent slot ends the list.
 */
package com.lanretix.cb2editor;

import java.io.File;
import java.util.Vector;
import java.util.prefs.Preferences;

public class Prefs {
	private static Preferences s_prefs;
	private static final String KEY_USER_NAME = "UserName";
	private static final String KEY_REG_CODE = "RegCode2";
	private static final String KEY_PRECISION = "Precision";
	private static final String KEY_BASE = "Base";
	private static final String KEY_CHOOSER_DIR = "ChooserDir";
	private static final String KEY_RECENT_FILE = "RecentFile2";

	public static void init() {
		Prefs prefs = new Prefs();

		try {
			// Checks that the Preferences class can be loaded before it is used, and falls back to
			// no storage if it cannot.
			Class.forName("java.util.prefs.Preferences");
		} catch (ClassNotFoundException e) {
			s_prefs = null;
			return;
		} catch (Exception e) {
			s_prefs = null;
			return;
		}

		try {
			// The temporary instance exists only to supply a class whose package names the node.
			s_prefs = Preferences.userNodeForPackage(prefs.getClass());
		} catch (Exception e) {
			s_prefs = null;
		}
	}

	private Prefs(){
	}

	/**
	 * Throws NumberFormatException if the stored text is not an integer.
	 */
	public static int getInt(
			String key,
			int defaultValue) {
		String s = (getString(key, Integer.toString(defaultValue)));
		return Integer.parseInt(s);
	}

	public static String getString(
			String key,
			String defaultValue) {
		if (s_prefs == null) {
			return defaultValue;
		}
		return s_prefs.get(key, defaultValue);
	}

	public static void setInt(
			String key,
			int value) {
		setString(key, Integer.toString(value));
	}

	public static void setString(
			String key,
			String value) {
		if (s_prefs != null) {
			s_prefs.put(key, value);
		}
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

	public static void setUserName(String s) {
		setString(KEY_USER_NAME, s);
	}

	public static void setRegCode(String s) {
		setString(KEY_REG_CODE, s);
	}

	public static void setChooserDir(String s) {
		setString(KEY_CHOOSER_DIR, s);
	}

	public static void setPrecision(int digits) {
		setInt(KEY_PRECISION, digits);
	}

	public static int getPrecision() {
		return getInt(KEY_PRECISION, 10);
	}

	/**
	 * Slot keys are the prefix plus the index, so the first slot is "RecentFile21". A path already
	 * present leaves the list unchanged. A new path goes into the first empty slot, which is the
	 * end of the list.
	 */
	public static void addToRecent(File f) {
		int i;
		String key;
		for(i=1;true;++i) {
			key = KEY_RECENT_FILE + Integer.toString(i);
			String s = getString(key, "");
			if (s.isEmpty()) {
				break;
			}
			if (s.equals(f.getPath())) {
				// already registered
				return;
			}
		}
		System.out.println(String.format("key = %s", key));
		System.out.println(String.format("Saving file %d to %s", i, f.getPath()));
		setString(key, f.getPath());
	}

	/**
	 * The first pass counts the filled slots. For example, if slots 1 and 2 are filled and slot 3
	 * is empty, the loop stops at i = 3, giving two files.
	 */
	public static String[] getRecentFiles() {
		int i;
		int numFiles;
		for(i=1;true;++i) {
			String key = KEY_RECENT_FILE + Integer.toString(i);
			String s = getString(key, "");
			if (s.isEmpty()) {
				break;
			}
		}
		numFiles = i - 1;
		String files[] = new String[numFiles];
		for (i=1;i <= numFiles; ++i) {
			String key = KEY_RECENT_FILE + Integer.toString(i);
			String s = getString(key, "");
			files[i-1] = s;
		}
		return files;
	}

	/**
	 * Keeps list order but leaves out paths that no longer exist on disk. Scanning still stops at
	 * the first empty slot.
	 */
	public static String[] getNonEmptyRecentFiles() {
		Vector<String> v = new Vector<String>();
		int i;
		int numFiles = 0;
		for(i=1;true;++i) {
			String key = KEY_RECENT_FILE + Integer.toString(i);
			String s = getString(key, "");
			if (s.isEmpty()) {
				break;
			}
			File f = new File(s);
			if (f.exists()) {
				v.add(s);
				numFiles++;
			}
		}
		String files[] = new String[numFiles];
		for (i=0;i < numFiles; ++i) {
			files[i] = v.get(i);
		}
		return files;
	}

	/**
	 * Writes empty strings rather than removing keys. Because slot 1 then reads as empty, later
	 * scans treat the list as empty.
	 */
	public static void clearRecent() {
		for(int i=1;true;++i) {
			String key = KEY_RECENT_FILE + Integer.toString(i);
			String s = getString(key, "");
			if (s.isEmpty()) {
				break;
			}
			setString(key, "");
		}
	}
}
