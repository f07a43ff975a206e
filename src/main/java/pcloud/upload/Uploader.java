package pcloud.upload;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses a multipart body and stores its uploaded files in a folder.
 */
public class Uploader
{
	private static Logger log = LoggerFactory.getLogger(Uploader.class);

	private FileItemFactory factory;

	public Uploader(FileItemFactory factory)
	{
		this.factory = factory;
	}

	/**
	 * Returns the parsed items; each file item is written into folder path under its own name.
	 * What goes wrong is written into errfile, and the items stored so far are returned.
	 */
	protected final List parse(RequestContext context, long length, String path, String errfile)
	{
		List stored = new ArrayList();
		try
		{
			FileUpload upload = new FileUpload(factory);
			// A body longer than its declared length is refused.
			upload.setSizeMax(length);
			List items = upload.parseRequest(context);
			for(Iterator it = items.iterator(); it.hasNext();)
			{
				FileItem item = (FileItem)it.next();
				if(!item.isFormField())
				{
					File target = new File(path, FilenameUtils.getName(item.getName()));
					item.write(target);
					log.info("Stored upload " + target.getPath());
				}
				stored.add(item);
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
			try
			{
				FileUtils.writeStringToFile(new File(errfile), e.toString(), "UTF-8");
			}
			catch(IOException e1)
			{
				log.error(e1.getMessage(), e1);
			}
		}
		return stored;
	}
}
