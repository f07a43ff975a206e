// Stand-in for the sconnect system library: told when this machine's addresses change.
package sconnect.system;

public interface AddressChangedObserver
{
	void addressChanged();
}
