// Stand-in for the sconnect file library: the content digest that sync entries compare.
package sconnect.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

public final class File
{
	/**
	 * SHA-256 of the file's content, or the path itself when there is no readable file.
	 */
	public static String getHash(String path)
	{
		try(InputStream in = new FileInputStream(path))
		{
			return DigestUtils.sha256Hex(in);
		}
		catch(IOException e)
		{
			return path;
		}
	}
}
