// Stand-in for the DLNA control-point library: UPnP argument data types.
package dlna;

public enum DataType
{
	INTEGER, STRING
}
