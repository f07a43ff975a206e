// Plain stand-in for the desktop agent program: runs the program named by pcloud.agentCommand.
package asp.agent;

import org.json.JSONObject;

import pcloud.config.NetworkSettings;

public final class AgentClient
{
	/**
	 * Runs "agentCommand command path": {"result": "OK"} when it exits with 0, else "ERROR";
	 * null when no agent is set or it can't be started.
	 */
	public static JSONObject execute(String command, String path)
	{
		String agent = NetworkSettings.getAgentCommand();
		if(agent.isEmpty())
			return null;
		try
		{
			Process process = new ProcessBuilder(agent, command, path).inheritIO().start();
			return new JSONObject().put("result", process.waitFor() == 0 ? "OK" : "ERROR");
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
