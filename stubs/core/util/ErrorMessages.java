// Stand-in for the core utility library: the digest used for temp file names.
package core.util;

import org.apache.commons.codec.digest.DigestUtils;

public final class ErrorMessages
{
	/** SHA-1 of the text, in hex. */
	public static String digest(String text)
	{
		return DigestUtils.sha1Hex(text);
	}
}
