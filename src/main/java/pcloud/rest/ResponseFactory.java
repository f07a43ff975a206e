/*
 * Builds a JAX-RS response with the given status and media type, whose body is the JSON text
 * indented by two spaces.
 */
package pcloud.rest;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

import org.json.JSONObject;

/**
 * REST responses with a JSON body.
 */
public final class ResponseFactory
{
	public static ResponseBuilder create(Status status, JSONObject json, String type)
	{
		return Response.status(status).entity(json.toString(2)).type(type);
	}
}
