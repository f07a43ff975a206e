// Stand-in for an external storage provider's server: auth, upload by PUT or multipart POST, download by id.
package storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: StorageProvider json|xml port folder token[,token...] [quotaBytes] [bytesPerSecond]
 * POST /auth?token=T gives an auth key for an accepted token; PUT /files?name=N and multipart
 * POST /files store files in the folder under their names (the file id) while the quota lasts;
 * GET /files/ID sends one back. File calls need a key in the Authorization or X-Auth-Key header.
 */
public final class StorageProvider
{
	private final boolean xml;
	private final File folder;
	private final Set<String> tokens;
	private final Set<String> keys = new HashSet<String>();
	private final long quota;
	private final long rate;

	private StorageProvider(boolean xml, File folder, Set<String> tokens, long quota, long rate)
	{
		this.xml = xml;
		this.folder = folder;
		this.tokens = tokens;
		this.quota = quota;
		this.rate = rate;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(args[0], Integer.parseInt(args[1]), new File(args[2]),
				new HashSet<String>(Arrays.asList(args[3].split(","))),
				args.length > 4 ? Long.parseLong(args[4]) : Long.MAX_VALUE, args.length > 5 ? Long.parseLong(args[5]) : 0);
		System.out.println("Storage provider (" + args[0] + ") at http://127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(String format, int port, File folder, Set<String> tokens, long quota, long rate) throws IOException
	{
		folder.mkdirs();
		StorageProvider provider = new StorageProvider(format.equals("xml"), folder, tokens, quota, rate);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", provider::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			String query = ex.getRequestURI().getRawQuery();
			if(path.equals("/auth") && method.equals("POST"))
			{
				if(!tokens.contains(param(query, "token")))
				{
					reply(ex, 401, "TOKEN_INVALID", null);
					return;
				}
				String key = UUID.randomUUID().toString();
				synchronized(keys)
				{
					keys.add(key);
				}
				reply(ex, 200, null, xml ? "<AuthKey>" + key + "</AuthKey>" : ",\"authKey\":\"" + key + "\"");
				return;
			}
			String key = ex.getRequestHeaders().getFirst(xml ? "X-Auth-Key" : "Authorization");
			synchronized(keys)
			{
				if(key == null || !keys.contains(key))
				{
					reply(ex, 401, "TOKEN_INVALID", null);
					return;
				}
			}
			if(path.equals("/files") && method.equals("PUT"))
				store(ex, param(query, "name"), ex.getRequestBody());
			else if(path.equals("/files") && method.equals("POST"))
			{
				List<FileItem> items = new FileUpload(new DiskFileItemFactory()).parseRequest(context(ex));
				for(FileItem item : items)
					if(!item.isFormField() && !store(ex, item.getName(), item.getInputStream()))
						return;
				reply(ex, 200, null, "");
			}
			else if(path.startsWith("/files/") && method.equals("GET"))
				send(ex, new File(folder, FilenameUtils.getName(path.substring(7))));
			else
				reply(ex, 404, "NO_SUCH_PATH", null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			reply(ex, 500, "SERVER_ERROR", null);
		}
		finally
		{
			ex.close();
		}
	}

	/**
	 * Stores a file; a PUT is answered here, a multipart POST after its last part. False when refused.
	 */
	private boolean store(HttpExchange ex, String name, InputStream in) throws IOException
	{
		File target = new File(folder, FilenameUtils.getName(name));
		File part = File.createTempFile("upload", ".part", folder.getParentFile());
		FileUtils.copyInputStreamToFile(in, part);
		synchronized(this)
		{
			if(FileUtils.sizeOfDirectory(folder) - (target.exists() ? target.length() : 0) + part.length() > quota)
			{
				part.delete();
				reply(ex, 507, "QUOTA_EXCEEDED", null);
				return false;
			}
			FileUtils.deleteQuietly(target);
			FileUtils.moveFile(part, target);
		}
		System.out.println("Stored " + target.getName() + " (" + target.length() + " bytes)");
		if(ex.getRequestMethod().equals("PUT"))
			reply(ex, 201, null, xml ? "<Id>" + target.getName() + "</Id>" : ",\"id\":\"" + target.getName() + "\"");
		return true;
	}

	private void send(HttpExchange ex, File file) throws IOException, InterruptedException
	{
		if(!file.isFile())
		{
			reply(ex, 404, "NO_SUCH_FILE", null);
			return;
		}
		ex.sendResponseHeaders(200, file.length());
		byte[] buffer = new byte[65536];
		try(InputStream in = Files.newInputStream(file.toPath()); OutputStream out = ex.getResponseBody())
		{
			for(int length; (length = in.read(buffer)) != -1;)
			{
				out.write(buffer, 0, length);
				if(rate > 0)
					Thread.sleep(length * 1000L / rate);
			}
		}
	}

	/**
	 * Answers in the provider's format: success with extra content, or the error code.
	 */
	private void reply(HttpExchange ex, int status, String error, String extra) throws IOException
	{
		String body;
		if(xml)
			body = error == null ? "<Response status=\"ok\">" + extra + "</Response>"
					: "<Response status=\"fail\"><Error><Code>" + error + "</Code></Error></Response>";
		else
			body = error == null ? "{\"result\":{\"code\":\"0\"}" + extra + "}"
					: "{\"result\":{\"code\":\"1\",\"error\":\"" + error + "\"}}";
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", xml ? "application/xml" : "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	private static String param(String query, String name)
	{
		for(String pair : query == null ? new String[0] : query.split("&"))
			if(pair.startsWith(name + "="))
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		return null;
	}

	private static RequestContext context(HttpExchange ex)
	{
		return new RequestContext()
		{
			public String getCharacterEncoding() { return "UTF-8"; }
			public String getContentType() { return ex.getRequestHeaders().getFirst("Content-Type"); }
			public int getContentLength() { return -1; }
			public InputStream getInputStream() { return ex.getRequestBody(); }
		};
	}
}
