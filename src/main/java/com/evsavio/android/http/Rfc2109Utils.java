package com.evsavio.android.http;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Utilities for RFC 2109-formatted cookies.
 */
public class Rfc2109Utils
{
	/**
	 * Character sets used by the parser. endChars and valueEndChars are built on top of
	 * separatorChars by the static blocks below, so their order of declaration matters.
	 */
	private static final Set<Character> spaceChars = new HashSet<Character>(Arrays.asList((char)0x20));
	private static final Set<Character> quoteChars = new HashSet<Character>(Arrays.asList((char)0x22));
	private static final Set<Character> separatorChars = new HashSet<Character>(Arrays.asList((char)0x3b));
	private static final Set<Character> endChars = new HashSet<Character>(separatorChars);
	static
	{
		// DONE is the iterator's end marker, so reaching the end of the string counts as the end
		// of a cookie.
		endChars.add(CharacterIterator.DONE);
	}
	private static final Set<Character> valueEndChars = new HashSet<Character>(endChars);
	static
	{
		// An unquoted value also stops at a space; trailing text after it is consumed separately
		// in readValue.
		valueEndChars.add((char)0x20);
	}
	private static final Set<Character> tokenChars = new HashSet<Character>
		(Arrays.asList((char)0x21, (char)0x2a, (char)0x2b, (char)0x2d, (char)0x2e, (char)0x7c, (char)0x7e));
	static
	{
		// token chars map
		char[][] tokenCharsArraysFromTo =
			// Add '#' to '\'' and '0' to '9' characters
		{ {(char)0x23, (char)0x27}, {(char)0x30, (char)0x39},
			// Add 'A' to 'Z' and '^' to 'z' characters
			{(char)0x41, (char)0x5a}, {(char)0x5e, (char)0x7a} };
		// Each pair is an inclusive range; for example the first pair adds the five characters
		// from 0x23 through 0x27.
		for (char[] charsRange : tokenCharsArraysFromTo)
		{
			char max = charsRange[1];
			for (char c = charsRange[0]; c <= max; c++)
			{
				tokenChars.add(c);
			}
		}
	}

	/**
	 * Parse the value of a cookie header of format "Cookie: <VALUE_HERE>"
	 *
	 * @param	headerValue	The value of the Cookie header.
	 *
	 * @return	A list containing parsed cookies.
	 *
	 * @throws	NullPointerException	Thrown if the argument is null.
	 * @throws	IllegalArgumentException	Thrown if the argument does not conform to RFC 2109 specifications.
	 */
	public static List<Cookie> parseCookieHeaderValue(String headerValue)
	{
		List<Cookie> parsedCookies = new LinkedList<Cookie>();

		// Parse the cookies
		int headerLength = headerValue.length();
		CharacterIterator charIter = new StringCharacterIterator(headerValue);
		// Each pass reads one name and optional value. readValue consumes the trailing separator,
		// so the next pass starts at the next cookie.
		while (charIter.getIndex() < headerLength)
		{
			String cookieName = readName(charIter, headerValue);
			// A null name means no token character could be read here, so parsing stops and the
			// cookies read so far are returned.
			if (cookieName == null) break;

			String cookieValue = readValue(charIter, headerValue);

			// Ignore cookie attributes
			if (!cookieName.startsWith("$"))
			{
				parsedCookies.add(new BasicClientCookie(cookieName, cookieValue));
			}
		}

		return parsedCookies;
	}

	/**
	 * Reads the cookie name, excluding the equal sign and the cookie value.
	 *
	 * @param	charIter	The character iterator.
	 *
	 * @param	headerValue	The string that was used to create the character iterator.
	 * 							This is needed for the implementation, since the iterator
	 * 							does not implement String substring.
	 *
	 * @return	The name of the cookie, or null if it could not be read.
	 */
	private static String readName(CharacterIterator charIter, String headerValue)
	{
		// Skip leading white space
		skipSpaces(charIter);

		// Read cookie name
		String name = readWhileInSet(charIter, tokenChars, headerValue);
		// An empty name is reported as null so the caller can stop.
		if (name.equals("")) name = null;

		return name;
	}

	/**
	 * Reads "=value" plus the following separator. A name followed directly by a separator or the
	 * end of the string gets an empty value.
	 */
	private static String readValue(CharacterIterator charIter, String headerValue)
	{
		// Skip leading white space
		skipSpaces(charIter);

		char currentChar = charIter.current();
		String value = "";
		if (endChars.contains(currentChar))
		{
			// Step over the separator, but never advance past DONE.
			if (currentChar != CharacterIterator.DONE) charIter.next();
		}
		else
		{
			// Skip over the equals sign
			if (currentChar != '=')
			{
				throw new IllegalArgumentException("Unexpected character at index [" + charIter.getIndex()
					+ "]: Expected [=], got [" + currentChar + "]");
			}
			charIter.next();

			// Skip leading white space
			skipSpaces(charIter);

			if (charIter.current() == '\"')
			{
				// We have a quoted string (possibly with white space), read up to the closing quote
				charIter.next();
				// An unterminated quote makes readSpan reach DONE and throw
				// IndexOutOfBoundsException rather than IllegalArgumentException.
				value = readUntilInSet(charIter, quoteChars, headerValue);
				// Skips the closing quote.
				charIter.next();
				skipSpaces(charIter);
			}
			else
			{
				// We have a non-quoted string. Might contain spaces at the end, which we have to read properly
				value = readUntilInSet(charIter, valueEndChars, headerValue);
				if (charIter.current() == ' ')
				{
					// Text after the first space, up to the separator, is consumed and discarded;
					// "a=b c;" yields the value "b".
					readUntilInSet(charIter, endChars, headerValue);
				}
			}

			currentChar = charIter.current();
			// Only a separator or the end of the string may follow a value; anything else is
			// rejected.
			if (separatorChars.contains(currentChar))
			{
				charIter.next();
			}
			else if (currentChar != CharacterIterator.DONE)
			{
				throw new IllegalArgumentException("Unexpected character at index [" + charIter.getIndex()
					+ "]: Expected end of string or separator, got [" + currentChar + "]");
			}
		}

		return value;
	}

	private static String readUntilInSet(CharacterIterator charIter, Set<Character> charSet, String headerValue)
	{
		return readSpan(charIter, charSet, false, headerValue);
	}

	private static String readWhileInSet(CharacterIterator charIter, Set<Character> charSet, String headerValue)
	{
		return readSpan(charIter, charSet, true, headerValue);
	}

	private static void skipSpaces(CharacterIterator charIter)
	{
		readWhileInSet(charIter, spaceChars, null);
	}

	/**
	 * Advances while the current character's membership in charSet equals matchInSet. Reaching
	 * DONE while still matching throws, so every stop set used with matchInSet false must contain
	 * DONE to end cleanly at the string's end. A null headerValue skips building the substring.
	 */
	private static String readSpan(CharacterIterator charIter, Set<Character> charSet, boolean matchInSet, String headerValue)
	{
		// Save index so that we can do a substring
		int startIndex = charIter.getIndex();

		// Skip over characters that match/don't match the given set.
		char currentChar = charIter.current();
		while (charSet.contains(currentChar) == matchInSet)
		{
			if (currentChar == CharacterIterator.DONE)
			{
				throw new IndexOutOfBoundsException("Read past the end of the string");
			}
			currentChar = charIter.next();
		}

		return (headerValue == null) ? null : headerValue.substring(startIndex, charIter.getIndex());
	}
}
