/*
 * Stores user settings and a numbered recent-file list in the user Preferences node for this
 * package. init must run first to set the shared static node; before that, or if it fails,
 * single-key getters return their defaults and setters and remove do nothing. Typed getters and
 * setters go through getString and setString, with integers stored as decimal text. Recent files
 * sit under keys made of a base key plus a number, and the list methods scan all keys, filter by
 * that prefix and order the entries by number.
 */
package com.lanretix.cb2editor;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import java.util.prefs.Preferences;

/** Class to hold preferences state.
  */
public class Prefs
{
/**
 * Shared by every method; null means no store is available.
 */
private static Preferences s_prefs;

private static final String KEY_USER_NAME = "UserName";
private static final String KEY_USER_ID = "UserId";
private static final String KEY_REG_CODE = "RegCode2";
private static final String KEY_PRECISION = "Precision";
private static final String KEY_BASE = "Base";
private static final String KEY_CHOOSER_DIR = "ChooserDir";
private static final String KEY_RECENT_FILE = "RecentFile2";

/**
 * Leaves s_prefs null if the Preferences class cannot be loaded or the package node cannot be
 * opened, so the class then runs in default-only mode.
 */
public static void
init()
{
	try{
		// Set s_prefs to null if no prefs backing store found
		Class.forName("java.util.prefs.Preferences");
	}catch(ClassNotFoundException e){
		s_prefs = null;
		return;
	}catch(Exception e){
		s_prefs = null;
		return;
	}

	try{
		s_prefs = Preferences.userNodeForPackage(Prefs.class);
	}catch(Exception e){
		// Set s_prefs to null if getting backing store not allowed.
		s_prefs = null;
	}
}

private Prefs()
{
}

/**
 * The stored text is parsed back to an int; with no store the default round-trips through text, so
 * getInt(k, 10) returns 10.
 */
public static int
getInt(String key, int default_value)
{
	return Integer.parseInt(getString(key, Integer.toString(default_value)));
}

public static String
getString(String key, String default_value)
{
	if(s_prefs == null)
		return default_value;
	return s_prefs.get(key, default_value);
}

public static void
setInt(String key, int value)
{
	setString(key, Integer.toString(value));
}

public static void
setString(String key, String value)
{
	if(s_prefs != null)
		s_prefs.put(key, value);
}

public static void
remove(String key)
{
	if(s_prefs != null)
		s_prefs.remove(key);
}

/**
 * Lists the key names of this node only, which the recent-file methods then filter by prefix.
 */
public static String[]
getKeys()
{
	try{
		if(s_prefs != null)
			return s_prefs.keys();
		// No keys both when there is no store and when listing the keys fails.
		return new String[0];
	}catch(Exception e){
		return new String[0];
	}
}

public static String
getRegCode()
{
	return getString(KEY_REG_CODE, "");
}

public static String
getChooserDir()
{
	return getString(KEY_CHOOSER_DIR, "./");
}

public static String
getUserName()
{
	return getString(KEY_USER_NAME, "");
}

public static String
getUserId()
{
	return getString(KEY_USER_ID, "");
}

public static void
setUserName(String value)
{
	setString(KEY_USER_NAME, value);
}

public static void
setUserId(String value)
{
	setString(KEY_USER_ID, value);
}

public static void
setRegCode(String value)
{
	setString(KEY_REG_CODE, value);
}

public static void
setChooserDir(String value)
{
	setString(KEY_CHOOSER_DIR, value);
}

public static void
setPrecision(int value)
{
	setInt(KEY_PRECISION, value);
}

public static int
getPrecision()
{
	return getInt(KEY_PRECISION, 10);
}

/**
 * The new entry's key ends in one more than the highest number among the recent keys, so with keys
 * ending 1, 2 and 5 it ends 6. An earlier entry with the same path is removed first, but its
 * number still counts toward that maximum, so list numbers keep rising.
 */
public static void
addToRecent(File file)
{
	String fname = file.getPath();
	String[] keys = getKeys();

	// Determine if fname has already been recorded in preferences
	// If it has, delete it
	int last_key = 0;
	for(int i = 0; i < keys.length; i++){
		String key = keys[i];
		if(key.startsWith(KEY_RECENT_FILE)){
			if(getString(key,"").equals(fname))
				remove(key);
			int cur_key = Integer.parseInt(key.substring(KEY_RECENT_FILE.length()));
			if (cur_key > last_key) last_key = cur_key;
		}
	}

	// Add fname to recent list. The key thing doesn't matter,
	// so to keep it simple, add the list number to base key name.
	setString(KEY_RECENT_FILE + Integer.toString(last_key + 1), fname);
}

/**
 * Returns the list newest first. Keys whose path is blank or missing on disk keep -1, and the rest
 * record their number. A descending sort puts the valid numbers first and the -1 slots last, so
 * the second loop fills exactly num_entries slots. With name_only, only the text after the last
 * separator is kept.
 */
public static String[]
getRecentFiles(boolean name_only)
{
	String[] keys = getKeys();
	Integer[] keysIndex = new Integer[keys.length];
	int num_entries = 0;
	for(int i = 0; i < keys.length; i++){
		String key = keys[i];
		keysIndex[i] = -1;
		if(key.startsWith(KEY_RECENT_FILE)){
			// skip empty or non-existent file paths
			String value = getString(key,"");
			if (value.isEmpty() || !new File(value).exists())
			{
				continue;
			}
				
			keysIndex[i] = Integer.parseInt(key.substring(KEY_RECENT_FILE.length()));
			num_entries++;
		}
	}
	Arrays.sort(keysIndex, Collections.reverseOrder());
	String[] recent_files = new String[num_entries];
	num_entries = 0;
	for(int i = 0; i < keys.length; i++){
		int index = keysIndex[i];
		if(index != -1){
			String key = KEY_RECENT_FILE + Integer.toString(index);
			String fname = getString(key,"");
			if(name_only){
				int ind = fname.lastIndexOf(File.separator);
				if(ind != -1) fname = fname.substring(ind + 1);
				recent_files[num_entries] = fname;
			}else{
				recent_files[num_entries] = fname;
			}
			num_entries++;
		}
	}
	return recent_files;
}
/**
 * Uses the same filtering and ordering as getRecentFiles but always returns full paths.
 */
public static String[]
getNonEmptyRecentFiles(){
    String[] keys = getKeys();
    Integer[] keysIndex = new Integer[keys.length];
    int num_entries = 0;
    for(int i = 0; i < keys.length; i++){
        String key = keys[i];
        keysIndex[i] = -1;
        if(key.startsWith(KEY_RECENT_FILE)){
            // skip empty or non-existent file paths
            String value = getString(key,"");
            if (value.isEmpty() || !new File(value).exists())
                continue;
                
			keysIndex[i] = Integer.parseInt(key.substring(KEY_RECENT_FILE.length()));
            num_entries++;
        }
    }
    Arrays.sort(keysIndex, Collections.reverseOrder());
    String[] recent_files = new String[num_entries];
    num_entries = 0;
    for(int i = 0; i < keys.length; i++){
        int index = keysIndex[i];
        if(index != -1){
            String key = KEY_RECENT_FILE + Integer.toString(index);
                String fname = getString(key,"");
                recent_files[num_entries] = fname;
            num_entries++;
        }
    }
    return recent_files;
}
/**
 * Collects the recent keys whose stored path is empty or does not exist on disk, so
 * clearMissingRecent can remove them later.
 */
public static String[]
getMissingRecentKeys()
{
	Vector<String> v = new Vector<>();
	String[] keys = getKeys();
	for(int i = 0; i < keys.length; i++){
		String key = keys[i];
		if(key.startsWith(KEY_RECENT_FILE)){
			String fname = getString(key,"");
			if (!fname.isEmpty())
			{
				if (!new File(fname).exists())
				{
					v.add(key);
				}
			}
			else
			{
				v.add(key);
			}
		}
	}

	int num_entries = v.size();
	String[] missing_keys = new String[num_entries];
	for(int i = 0; i < num_entries; i++)
		missing_keys[i] = v.elementAt(i);
	return missing_keys;
}

/**
 * Removes every recent entry, whether or not its file exists.
 */
public static void
clearRecent()
{
	String[] keys = getKeys();
	for(int i = 0; i < keys.length; i++){
		String key = keys[i];
		if(key.startsWith(KEY_RECENT_FILE))
			remove(key);
	}
}

/**
 * Removes each given key, whatever its prefix; with no store this does nothing.
 */
public static void
clearMissingRecent(String [] keys)
{
	for(int i = 0; i < keys.length; i++)
		remove(keys[i]);
}

}
