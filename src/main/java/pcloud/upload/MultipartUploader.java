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
		ServletRequestContext context = new ServletRequestContext(req);
		// -1 when the length is unknown, as for a chunked body: the size is then not limited.
		long length = req.getContentLengthLong();
		return parse(context, length, path, errfile);
	}
}
