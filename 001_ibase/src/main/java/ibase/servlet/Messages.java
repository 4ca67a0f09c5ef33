package ibase.servlet;

import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of the sign-in, from the bundle ibase.servlet.messages, in the user's language.
 */
public class Messages
{
	/**
	 * langAndCountry is empty (the default language) or [language, country]; a missing key gives !key!.
	 */
	public static String getString(String key, ArrayList<String> langAndCountry)
	{
		// Any list size other than 2, including empty, uses the JVM's default locale.
		Locale locale = langAndCountry.size() == 2 ? new Locale(langAndCountry.get(0), langAndCountry.get(1)) : Locale.getDefault();
		try
		{
			return ResourceBundle.getBundle("ibase.servlet.messages", locale).getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing key or bundle gives the key framed in "!", e.g. "LOGIN" gives "!LOGIN!".
			return '!' + key + '!';
		}
	}
}
