package com.garvarex.tools;

/**
 * String helpers for commands typed by a user and sent as raw bytes to a device.
 */
public class zStrUtils {

	/**
	 * Turns the C escapes \r \n \t \0 \\ \" \' \a \b \f \v and \xHH into their characters, one byte
	 * per char; an unknown escape is kept as written.
	 */
	public static String unescapeCString(String str)
	{
		StringBuilder sb = new StringBuilder();

		// Walk the input, replacing each escape
		int i = 0;
		while (i < str.length())
		{
			char c = str.charAt(i);
			if (c == '\\' && i + 1 < str.length())
			{
				char e = str.charAt(i + 1);
				i += 2;
				switch (e)
				{
				case 'r': sb.append('\r'); break;
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case '0': sb.append('\0'); break;
				case 'a': sb.append('\007'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'v': sb.append('\013'); break;
				case '\\': sb.append('\\'); break;
				case '"': sb.append('"'); break;
				case '\'': sb.append('\''); break;
				case 'x':
					// One or two hex digits give one byte
					int end = i;
					while (end < str.length() && end < i + 2 && Character.digit(str.charAt(end), 16) >= 0) end++;
					if (end > i)
					{
						sb.append((char) Integer.parseInt(str.substring(i, end), 16));
						i = end;
					}
					else
					{
						sb.append("\\x");
					}
					break;
				default:
					sb.append('\\').append(e);
				}
			}
			else
			{
				sb.append(c);
				i++;
			}
		}

		return sb.toString();
	}
}
