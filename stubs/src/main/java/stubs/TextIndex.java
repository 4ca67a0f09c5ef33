package stubs;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The texts that the AI stand-ins were taught, each under an id; a query finds the text that shares
 * the most words with it.
 */
public class TextIndex
{
	private final Map<String, String> texts = new LinkedHashMap<String, String>();

	public synchronized void put(String id, String text)
	{
		texts.put(id, text);
	}

	/**
	 * The id of the nearest text, or null when none shares a word with the query.
	 */
	public synchronized String nearest(String query)
	{
		String bestId = null;
		long bestScore = 0;
		Set<String> queryWords = words(query);
		for (Map.Entry<String, String> text : texts.entrySet())
		{
			long score = words(text.getValue()).stream().filter(word -> !word.isEmpty() && queryWords.contains(word)).count();
			if (score > bestScore)
			{
				bestId = text.getKey();
				bestScore = score;
			}
		}
		return bestId;
	}

	public synchronized String text(String id)
	{
		return texts.get(id);
	}

	public synchronized int size()
	{
		return texts.size();
	}

	private static Set<String> words(String text)
	{
		return new HashSet<String>(Arrays.asList(String.valueOf(text).toUpperCase().split("[^A-Z0-9.]+")));
	}
}
