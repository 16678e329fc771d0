/*
 * Reads and writes Android Bundle and Intent extras, falling back to a default instead of failing
 * on null input. The put methods store ints, longs and booleans as their String form. The int and
 * boolean get and probe methods first try the key as a String and parse it, then fall back to the
 * typed getter, so values written here and values stored natively both read back. Each method
 * checks for a null container or name first and then returns the default, null or a marker text,
 * or does nothing.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Set;

import app.io.StringUtils;

public class ExtrasHelper
{
	/**
	 * Result of a probe call. Only found and the one field that matches the probe type are set.
	 * When the key is absent, that field keeps its initial value here rather than the caller's
	 * default, so probeInt on a missing key leaves intValue at -1.
	 */
	public static class ExtraResult
	{
		public boolean found = false;
		public String value = "";
		public int intValue = -1;
		public boolean flag = false;
		public long timestamp = 0;
	}

	/**
	 * Puts the key into the map only when the bundle holds a non-empty String under it. An absent,
	 * empty or non-String value leaves any existing map entry untouched.
	 */
	public static void copyBundleString(Bundle bundle, HashMap<String, String> map, String key)
	{
		if (bundle == null)
			return;
		if (map == null)
			return;
		if (key == null || key.length() == 0)
			return;
		String value = getStringOrDefault(bundle, key, "");
		if (value.length() > 0)
			map.put(key, value);
	}

	/**
	 * Same rule as copyBundleString, read through getStringExtraOrDefault.
	 */
	public static void copyIntentString(Intent intent, HashMap<String, String> map, String key)
	{
		if (intent == null)
			return;
		if (map == null)
			return;
		if (key == null || key.length() == 0)
			return;
		String value = getStringExtraOrDefault(intent, key, "");
		if (value.length() > 0)
			map.put(key, value);
	}

	/**
	 * Writes one "key=value;" pair per entry using toString. If reading an entry throws, the pairs
	 * built so far are returned.
	 */
	public static String dumpBundle(Bundle bundle)
	{
		if (bundle == null)
			return "(null_intent)";
		StringBuilder sb = new StringBuilder("");
		try
		{
			Set<String> keyset = bundle.keySet();
			if (keyset != null)
				for (String key: keyset)
				{
					Object obj = bundle.get(key);
					sb.append(String.format("%s=%s;", key == null ? "null_key" : key, obj == null ? "null_obj" : obj.toString()));
				}
		}
		catch (Exception e)
		{
		}
		return sb.toString();
	}

	/**
	 * A String value counts only when it is exactly "true" or "false", so "TRUE" or "1" give
	 * defval. Without a readable String, getBoolean reads a value stored natively as a boolean.
	 */
	public static ExtraResult probeBoolean(Bundle bundle, String name, boolean defval)
	{
		if (bundle == null)
			return null;
		if (name == null)
			return null;
		ExtraResult result = new ExtraResult();
		result.found = bundle.containsKey(name);
		if (result.found)
		{
			String strval = null;
			try
			{
				// Wrapped because the stored value may be of another type. A failure leaves strval
				// null, which sends the read to the typed getter.
				strval = bundle.getString(name, null);
			}
			catch (Exception e)
			{
			}
			if (strval == null)
				result.flag = bundle.getBoolean(name, defval);
			else if (strval.equals(String.valueOf(true)))
				result.flag = true;
			else if (strval.equals(String.valueOf(false)))
				result.flag = false;
			else
				result.flag = defval;
		}
		return result;
	}

	/**
	 * Same order as probeBoolean. A value written by putIntValue(bundle, name, 42) is stored as
	 * "42" and comes back through StringUtils.parseInt.
	 */
	public static ExtraResult probeInt(Bundle bundle, String name, int defval)
	{
		if (bundle == null)
			return null;
		if (name == null)
			return null;
		ExtraResult result = new ExtraResult();
		result.found = bundle.containsKey(name);
		if (result.found)
		{
			String strval = null;
			try
			{
				strval = bundle.getString(name, null);
			}
			catch (Exception e)
			{
			}
			if (strval == null)
				result.intValue = bundle.getInt(name, defval);
			else
				result.intValue = StringUtils.parseInt(strval, defval);
		}
		return result;
	}

	/**
	 * found reflects containsKey alone. A key mapped to null or to a non-String value reports
	 * found, with value set to defval by getString.
	 */
	public static ExtraResult probeString(Bundle bundle, String name, String defval)
	{
		if (bundle == null)
			return null;
		if (name == null)
			return null;
		ExtraResult result = new ExtraResult();

		result.found = bundle.containsKey(name);
		if (result.found)
		{
			result.value = bundle.getString(name, defval);
		}
		return result;

	}

	/**
	 * Same dump as dumpBundle over the intent's extras, with its own marker when the intent has
	 * none.
	 */
	public static String dumpIntent(Intent intent)
	{
		if (intent == null)
			return "(null_intent)";
		Bundle bundle = intent.getExtras();
		if (bundle == null)
			return "(null_extras)";
		StringBuilder sb = new StringBuilder("");
		try
		{
			Set<String> keyset = bundle.keySet();
			if (keyset != null)
				for (String key: keyset)
				{
					Object obj = bundle.get(key);
					sb.append(String.format("%s=%s;", key == null ? "null_key" : key, obj == null ? "null_obj" : obj.toString()));
				}
		}
		catch (Exception e)
		{
		}
		return sb.toString();
	}

	/**
	 * Plain-value form of probeInt. The String form wins over a native int, and a missing key
	 * returns def through getInt.
	 */
	public static int getIntOrDefault(Bundle bundle, String name, int def)
	{
		if (bundle == null)
			return def;
		if (name == null)
			return def;
		String strval = null;
		try
		{
			strval = bundle.getString(name, null);
		}
		catch (Exception e)
		{
		}
		if (strval == null)
			return bundle.getInt(name, def);
		else
			return StringUtils.parseInt(strval, def);
	}

	/**
	 * No String-first parsing is needed here. A missing key or a non-String value returns def.
	 */
	public static String getStringOrDefault(Bundle bundle, String name, String def)
	{
		if (bundle == null)
			return def;
		if (name == null)
			return def;
		return bundle.getString(name, def);
	}

	public static boolean getBooleanOrDefault(Bundle bundle, String name, boolean def)
	{
		if (bundle == null)
			return def;
		if (name == null)
			return def;
		String strval = null;
		try
		{
			strval = bundle.getString(name, null);
		}
		catch (Exception e)
		{
		}
		if (strval == null)
			return bundle.getBoolean(name, def);
		else if (strval.equals(String.valueOf(true)))
			return true;
		else if (strval.equals(String.valueOf(false)))
			return false;
		return def;
	}

	/**
	 * getStringExtra gives null for a missing or non-String extra, and only then is getIntExtra
	 * used.
	 */
	public static int getIntExtraOrDefault(Intent intent, String name, int def)
	{
		if (intent == null)
			return def;
		if (name == null)
			return def;
		String strval = null;
		try
		{
			strval = intent.getStringExtra(name);
		}
		catch (Exception e)
		{
		}
		if (strval == null)
			return intent.getIntExtra(name, def);
		else
			return StringUtils.parseInt(strval, def);
	}

	/**
	 * An empty String is returned as is, not replaced by def.
	 */
	public static String getStringExtraOrDefault(Intent intent, String name, String def)
	{
		if (intent == null)
			return def;
		if (name == null)
			return def;
		String str = intent.getStringExtra(name);
		return str == null ? def : str;
	}

	public static boolean getBooleanExtraOrDefault(Intent intent, String name, boolean def)
	{
		if (intent == null)
			return def;
		if (name == null)
			return def;
		String strval = null;
		try
		{
			strval = intent.getStringExtra(name);
		}
		catch (Exception e)
		{
		}
		if (strval == null)
			return intent.getBooleanExtra(name, def);
		else if (strval.equals(String.valueOf(true)))
			return true;
		else if (strval.equals(String.valueOf(false)))
			return false;
		return def;
	}

	/**
	 * 42 is stored as "42", so a native getInt on this key finds no int. Read it back with
	 * getIntOrDefault or probeInt.
	 */
	public static void putIntValue(Bundle bundle, String name, int value)
	{
		if (bundle == null)
			return;
		if (name == null)
			return;
		bundle.putString(name, String.valueOf(value));
	}

	/**
	 * A null value is stored as a null mapping, so containsKey still reports the key.
	 */
	public static void putStringValue(Bundle bundle, String name, String value)
	{
		if (bundle == null)
			return;
		if (name == null)
			return;
		bundle.putString(name, value);
	}

	public static void putBooleanValue(Bundle bundle, String name, boolean value)
	{
		if (bundle == null)
			return;
		if (name == null)
			return;
		// Stored as "true" or "false", the exact texts the boolean readers match.
		bundle.putString(name, String.valueOf(value));
	}

	public static void putIntExtraValue(Intent intent, String name, int value)
	{
		if (intent == null)
			return;
		if (name == null)
			return;
		intent.putExtra(name, String.valueOf(value));
	}

	public static void putLongExtraValue(Intent intent, String name, long value)
	{
		if (intent == null)
			return;
		if (name == null)
			return;
		intent.putExtra(name, String.valueOf(value));
	}

	/**
	 * Unlike putStringValue, a null value is skipped, so an earlier extra under the name remains.
	 */
	public static void putStringExtraValue(Intent intent, String name, String value)
	{
		if (intent == null)
			return;
		if (name == null)
			return;
		if (value == null)
			return;
		intent.putExtra(name, value);
	}

	public static void putBooleanExtraValue(Intent intent, String name, boolean value)
	{
		if (intent == null)
			return;
		if (name == null)
			return;
		intent.putExtra(name, String.valueOf(value));
	}

	// the same values under the short names callers use

	public static String getString(Bundle bundle, String name, String def) { return getStringOrDefault(bundle, name, def); }

	public static String getString(Intent intent, String name, String def) { return getStringExtraOrDefault(intent, name, def); }

	public static int getInt(Bundle bundle, String name, int def) { return getIntOrDefault(bundle, name, def); }

	public static boolean getBoolean(Bundle bundle, String name, boolean def) { return getBooleanOrDefault(bundle, name, def); }

	public static void putString(Bundle bundle, String name, String value) { putStringValue(bundle, name, value); }

	public static void putString(Intent intent, String name, String value) { putStringExtraValue(intent, name, value); }

	public static void putInt(Bundle bundle, String name, int value) { putIntValue(bundle, name, value); }

	public static void putInt(Intent intent, String name, int value) { putIntExtraValue(intent, name, value); }
	
}// ExtrasHelper
