// Stand-in for the DLNA control-point library: a failed UPnP call, with its error code.
package dlna;

public class TransferItem extends RuntimeException
{
	private final int errorCode;

	public TransferItem(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	/** A SOAP fault: its UPnP error code and description. */
	public TransferItem(String faultCode, String detail)
	{
		this(Integer.parseInt(faultCode.trim()), detail);
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
