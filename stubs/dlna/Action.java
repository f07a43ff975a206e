// Stand-in for the DLNA control-point library: a UPnP action request or response.
package dlna;

import java.util.ArrayList;

public class Action
{
	private final String name;
	final ArrayList arguments;

	public Action(String name, ArrayList arguments)
	{
		this.name = name;
		this.arguments = arguments;
	}

	public String getName()
	{
		return name;
	}

	/** Null when the action has no such argument. */
	public Argument getArgument(String name)
	{
		for(Object argument : arguments)
			if(((Argument)argument).name.equals(name))
				return (Argument)argument;
		return null;
	}
}
