package pcloud.upload;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

public class MultipartUploader extends Uploader
{

	public MultipartUploader(FileItemFactory factory)
	{
		super(factory);
	}

	public final List parseRequest(HttpServletRequest req, String path, String errfile)
	{
		ServletRequestContext servletcnt = new ServletRequestContext(req);
		// Needs a numeric Content-length header; Long.parseLong throws NumberFormatException when
		// it is absent or malformed.
		long length = Long.parseLong(req.getHeader("Content-length"));
		return parse(servletcnt, length, path, errfile);
	}
}
