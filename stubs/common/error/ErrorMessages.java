// Stand-in for the common error library: the "result" string of a failed call.
package common.error;

public final class ErrorMessages
{
	/** "code:message", or the code alone when there is no message. */
	public static String format(String code, String message, Throwable cause)
	{
		return message == null ? code : code + ":" + message;
	}
}
