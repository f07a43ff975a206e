/*
 * Turns a transfer command's JSON body into a list of TransferRequest objects for upload, download
 * or DAA transfers, and returns "OK" or an error code string. parseRequests picks a parser by
 * command. Each parser checks the mandatory keys, normalizes the "Files" value to an array or
 * gathers file entries, enforces a count limit, then hands off to an add method that fills the
 * shared requests list. Each add method replaces that list with a new one before filling it, so
 * getRequests returns only what the most recent add call built. A parse that fails before reaching
 * an add method leaves the previous list in place.
 */
package pcloud.external.transfer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;

import net.htmlparser.jericho.NumericCharacterReference;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.core.model.FileEntry;
import pcloud.external.session.SessionUtils;
import pcloud.external.files.DepthListParser;
import pcloud.external.content.ContentParser;
import pcloud.config.NetworkSettings;

/**
 * FileRequestBuilder.java<br>
 * <br>
 * Description : Parsing JSON body, build Requests for ContentsTransfer Feature
 * 
 */
public class FileRequestBuilder
{

	/**
	 * Null until the first add call. After a failure partway through the loop, it keeps the
	 * requests added before the failing item.
	 */
	private ArrayList requests = null;
	private static Logger logger = LoggerFactory.getLogger(FileRequestBuilder.class);
	
	/*
	 * Parsing command protocol
	 * for upload/ download,
	 * 
	 * @param JSONObject
	 * @param command
	 * @return result code
	 */
	public final String parseRequests(JSONObject jobject, String command, String rootPath)
	{
		// Returns "OK" or an error code string.
		String topCode = "";

		// Command names are matched case-sensitively, and command must not be null since equals is
		// called on it. Any other name returns -80B305 without touching requests.
		if(command.equals("Upload"))
		{
			topCode = parseUploadRequests(jobject,command,rootPath);
		}
		else if(command.equals("Download"))
		{
			topCode = parseDownloadRequests(jobject,command);
		}
		else if(command.equals("DAA"))
		{
			topCode = parseDaaRequests(jobject,command);
		}
		else
		{
			logger.error("Command is invalidate.."+command);
			return "-80B305";
		}
		return topCode;
	}
	
	/*
	 * DAA Protocol
	 * 
	 */
	private String parseDaaRequests(JSONObject jobject, String command)
	{
		JSONArray  jarray = null;
		JSONObject file = null;

		// Both keys must be present and non-null. A missing token rejects the whole command here,
		// although addDaaItems itself copies the token only when present.
		if(jobject.isNull("Files") || jobject.isNull("token"))
		{
			logger.error("**Error** Mandatory daa parameter(Files or token) is null...");
			return "-80B310";
		}

		try
		{
			// Files may be an array or a single object. A single object is wrapped in a
			// one-element array, so addDaaItems receives an array either way.
			try
			{
				jarray = jobject.getJSONArray("Files");
			}
			catch(Exception e)
			{
				logger.error(e.getMessage(), e);
				try
				{
					file = jobject.getJSONObject("Files");
					jarray = new JSONArray();
					jarray.put(file);
				}
				catch(Exception e1)
				{
					logger.error(e.getMessage(), e1);
					return "-80B311";
				}
			}

			if(jarray.length() == 0)
			{
				logger.error("No Files...");
				return "-80B311";
			}
			else{
				// Runtime errors inside addDaaItems other than JSONException, such as a cast or
				// index error, reach the outer catch and return -80B315.
				return addDaaItems(jobject,command,jarray);
			}

		}
		catch (Exception e)
		{
			logger.error(e.getMessage(),e);
			return "-80B315";
		}
	}
	
	/*
	 * Download Protocol
	 * 
	 */	
	private String parseDownloadRequests(JSONObject jobject, String command)
	{
		JSONArray  jarray = null;
		JSONObject file = null;

		try
		{
			// Files is the only key checked up front. GroupID, SPName, UserID and CurrentTab are
			// checked per item in addDownloadItems.
			if(jobject.isNull("Files"))
			{
				logger.error("**Error** Mandatory download parameter(Files) is null...");
				return "-80B310";
			}
			else
			{
				try
				{
					// A JSONException here means Files is not an array, so it is retried as a
					// single object. Any other exception returns -80B311.
					jarray = jobject.getJSONArray("Files");
	            }
				catch(JSONException e)
				{
					try
					{
						file = jobject.getJSONObject("Files");
						jarray = new JSONArray();
						jarray.put(file);
					}
					catch(Exception e1)
					{
						logger.error(e.getMessage(), e1);
						return "-80B311";
					}
				}
				catch(Exception e)
				{
					logger.error(e.getMessage(), e);
					return "-80B311";
				}

				if(jarray == null || jarray.length() == 0)
				{
					logger.error("No Files...");
					return "-80B311";
				}
				else if(jarray.length() > 2000)
				{
					return "22230";
				}
				return addDownloadItems(jobject,command,jarray);
			}
		}
		catch(Exception e)
		{
			logger.error(e.getMessage(), e);
		}
		return "-80B315";
	}
	
	/*
	 * Upload Protocol
	 * 
	 */
	@SuppressWarnings("unchecked")
	private String parseUploadRequests(JSONObject jobject, String command, String rootPath)
	{

		try
		{
			// CurrentTab is required, plus at least one of Contents or Files. When both are
			// present, Contents wins and Files is ignored.
			if(jobject.isNull("CurrentTab") || (jobject.isNull("Contents") && jobject.isNull("Files")) )
			{
				logger.error("**Error** Mandatory Upload parameters are null...(CurrentTab, Contents, Files)");
				return "-80B306";
			}
			else
			{
				if(!jobject.isNull("Contents"))
				{
					JSONObject contents = (JSONObject) jobject.get("Contents");
					ArrayList metaDataList;
					// A null or empty list from parseContents returns -80B307. More than 4000
					// entries returns -80B31B, checked before any request is built.
					if((metaDataList = ContentParser.parseContents(contents,rootPath))!=null && metaDataList.size()!=0)
					{
						if(metaDataList.size() > 4000)
						{
							return "-80B31B";
						}
						if(!addRequestsFromEntries(jobject,command,metaDataList))
						{
							return "-80B308";
						}
						else
						{
							return "OK";
						}
					}
					else
					{
						return "-80B307";
					}
				}
				else if(!jobject.isNull("Files") && !jobject.getJSONObject("Files").isNull("depth1"))
				{
					JSONObject depth1 = (JSONObject) jobject.getJSONObject("Files").get("depth1");
					ArrayList files;
					if((files = DepthListParser.listFiles(depth1)).size()==0)
					{
						return "-80B307";
					}
					if(files.size() > 4000)
					{
						return "-80B31B";
					}
					
					// Unlike the Contents branch, this returns addRequestsFromFiles' own code,
					// which can also be -80B307 when a listed file does not exist.
					return addRequestsFromFiles(jobject,command,files);
				}
				else
				{
					logger.error(" **Error** Mandatory Upload parameter is error (Contents,Files");
					return "-80B30D";
				}
			}
		}
		catch (JSONException e)
		{
			// JSON errors and encoding errors raised while parsing both map to -80B30C.
			logger.error(e.getMessage(), e);
			return "-80B30C";
		}
		catch(UnsupportedEncodingException e)
		{
			logger.error(e.getMessage(), e);
			return "-80B30C";
		}
			
	}
	
	/*
	 * Add file infos
	 * 
	 */
	private String addDownloadItems(JSONObject request, String command, JSONArray files)
    {
		try
		{
			TransferRequest transmitRequest; 
			// The request-wide keys CurrentTab, GroupID, SPName and UserID are re-read for every
			// item. A missing GroupID, SPName or UserID throws JSONException, which ends the batch
			// with -80B30E.
			this.requests = new ArrayList();
			String currentTab;

			for(int i = 0; i < files.length(); i++) 
			{
				JSONObject item = files.getJSONObject(i);
				if(request.has("CurrentTab"))
				{
	    			currentTab	= request.getString("CurrentTab");
	    			String groupId 		= request.getString("GroupID");
	    			transmitRequest = new TransferRequest(groupId);

					transmitRequest.setSpName(request.getString("SPName"));
					transmitRequest.setUserId(request.getString("UserID"));
					transmitRequest.setCommandType(command);

					if(item.has("Name"))
					{
						String itemname = item.getString("Name");
						
						// The local path is built from the decoded name. The stored file name
						// keeps the name as received, with numeric character references such as
						// &#65; still encoded.
						String downloadPath = SessionUtils.getDownloadPath(currentTab,groupId);
						String downloadDir = downloadPath;
						String itemnameAfterDecode = NumericCharacterReference.decode(itemname);
						
						transmitRequest.setFileName(itemname);
						
						downloadPath+=File.separator;
						String extension = FilenameUtils.getExtension(itemnameAfterDecode);
						String baseName = FilenameUtils.getBaseName(itemnameAfterDecode);
						// nameLen counts the separator already appended to downloadPath plus one
						// for the dot. Example: a 200-character path including separator, a
						// 60-character base name and a 3-character extension give 264, so the base
						// name is cut to 250-200-3-1-1 = 45 characters and the final path is 249
						// characters.
						int nameLen = downloadPath.length() + baseName.length() + extension.length() +1;

						if(nameLen> 250){
							baseName = baseName.substring(0,250-downloadPath.length()  - extension.length() -1 - 1);
						}
						
						// When the name has no extension, getExtension gives an empty string and
						// the path ends with a dot.
						downloadPath = String.format("%s%s.%s", downloadPath,baseName,extension);			
						// Rejects a decoded name that, after normalization, resolves outside
						// downloadDir or to downloadDir itself. The whole batch then fails with
						// -80B312.
						if(!isInsideFolder(downloadDir, downloadPath))
						{
							logger.error("***ERROR***  Download path is outside the download folder: " + downloadPath);
							return "-80B312";
						}
						transmitRequest.setFilePath(downloadPath);
						logger.info("File Name:" + downloadPath);		
						logger.info("Length:" + downloadPath.length());
					}
					else
					{
						logger.error("***ERROR***  Mandatory download parameter are null...");
						return "-80B312";
					}
					
					// ID and Size are mandatory per item. Size must be readable as a long;
					// otherwise getLong throws and the method returns -80B30E.
					if(item.has("ID"))
						transmitRequest.setFileId(item.getString("ID"));	    			
					else
					{
						logger.error("***ERROR***  Mandatory download parameter are null...");
						return "-80B312";
					}
					
					if(item.has("Size"))
						transmitRequest.setFileSize(item.getLong("Size"));
					else
					{
						logger.error("***ERROR***  Mandatory download parameter are null...");
						return "-80B312";
					}

					// Among the optional fields, action defaults to NO_ACTION. The others stay
					// unset when the key is missing or JSON null.
					if(!request.isNull("action"))
				    {
						transmitRequest.setAction(request.getString("action"));
				    }
				    else
				    {								
						transmitRequest.setAction("NO_ACTION");
				    }
				    
					if(!request.isNull("Message"))
				    {								
						transmitRequest.setMessage(request.getString("Message"));
				    }
					
				    if(!request.isNull("SPAlbumname"))
				    {
				    	transmitRequest.setAlbumName(request.getString("SPAlbumname"));
				    }
				    
				    if(!request.isNull("SPAlbumid"))
				    {	    
				    	transmitRequest.setAlbumId(request.getString("SPAlbumid"));
				    }
				    
				    if(!request.isNull("Visible"))
				    {								
				    	transmitRequest.setVisible(request.getString("Visible"));
				    }
				    
				    if(!request.isNull("CurrentTab"))
				    {								
				    	transmitRequest.setCurrentTab(request.getString("CurrentTab"));
				    }
				    
				    if(!request.isNull("token"))
				    {
				    	transmitRequest.setToken(request.getString("token"));
				    }
				    
				    // A request is added only after all mandatory item fields pass, so a failing
				    // item never enters the list.
				    this.requests.add(transmitRequest);
				}
				else
				{
					logger.error("**Error ** Mandatory Items are null....(CurrentTab)");
					return "-80B30E";
				}	
			  
			}
			// An empty files array would return OK with an empty list, but parseDownloadRequests
			// rejects empty arrays before calling this.
			return "OK";
		}
		catch(JSONException e)
		{
			logger.error(e.getMessage(), e);
		}
		return "-80B30E";
    }

	/*
	 * Add file infos for download
	 * 
	 */
	private String addDaaItems(JSONObject request, String command, JSONArray files)
    {
		try
		{
			TransferRequest transmitRequest;
			// Unlike the download path, each file lands in NetworkSettings.downloadDir under a
			// hash-suffixed name, and CurrentTab is optional.
			this.requests = new ArrayList();
			
			for(int i = 0; i < files.length(); i++) 
			{
				JSONObject item = files.getJSONObject(i);
				String groupId	= request.getString("GroupID");
				transmitRequest = new TransferRequest(groupId);
				
				if(item.has("ID"))
					transmitRequest.setFileId(item.getString("ID"));
				else
				{
					logger.error("***ERROR***  Mandatory download parameter are null...");
					return "-80B312";
				}

				if(item.has("Size"))
					transmitRequest.setFileSize(item.getLong("Size"));
				else
				{
					logger.error("***ERROR***  Mandatory download parameter are null...");
					return "-80B312";
				}
				if(item.has("Name"))
				{
					String fileNameBeforeTransform = item.getString("Name");
					
					String itemNameWithoutExtension = FilenameUtils.getBaseName(fileNameBeforeTransform);
					String itemNameExtension = FilenameUtils.getExtension(fileNameBeforeTransform);
					
					// The hash input joins ID, original name, size and extension, so the same name
					// with a different ID or size gets a different stored name.
					String toHash = item.getString("ID") + fileNameBeforeTransform +Long.toString(item.getLong("Size")) + itemNameExtension;
					String hashedNameWithoutExtension = ContentParser.hash(toHash);
					// The 3 extra characters are the separator, the dash and the dot. Example: if
					// base 100, hash 40, extension 3 and directory 120 characters give 266, the
					// base name is cut by 16 to 84, making the full path exactly 250.
					int fullLen = itemNameWithoutExtension.length() + hashedNameWithoutExtension.length() + itemNameExtension.length() + NetworkSettings.downloadDir.length() + 3;
					if(fullLen > 250){
						itemNameWithoutExtension = itemNameWithoutExtension.substring(0, itemNameWithoutExtension.length() - fullLen + 250);
					}
					String fileNameAfterTransform = String.format("%s-%s.%s", itemNameWithoutExtension,hashedNameWithoutExtension,itemNameExtension);
					
					transmitRequest.setFileName(fileNameAfterTransform);
					transmitRequest.setFilePath(NetworkSettings.downloadDir + File.separator+ fileNameAfterTransform);
					logger.info("FileNameLength=" + transmitRequest.getFilePath().length());
				}
				else
				{
					logger.error("***ERROR***  Mandatory download parameter are null...");
					return "-80B312";
				}
			
				// SPName and UserID, like GroupID above, must be present as strings. Otherwise
				// JSONException ends the batch with -80B30E.
				transmitRequest.setSpName(request.getString("SPName"));
				transmitRequest.setUserId(request.getString("UserID"));
				transmitRequest.setCommandType(command);
			   	
				if(!request.isNull("action"))
			    {
					transmitRequest.setAction(request.getString("action"));
			    }
			    else
			    {								
					transmitRequest.setAction("NO_ACTION");
			    }
			    
				if(!request.isNull("Message"))
			    {								
					transmitRequest.setMessage(request.getString("Message"));
			    }
				
			    if(!request.isNull("SPAlbumname"))
			    {
			    	transmitRequest.setAlbumName(request.getString("SPAlbumname"));
			    }
			    
			    if(!request.isNull("SPAlbumid"))
			    {	    
			    	transmitRequest.setAlbumId(request.getString("SPAlbumid"));
			    }
			    
			    if(!request.isNull("Visible"))
			    {								
			    	transmitRequest.setVisible(request.getString("Visible"));
			    }
			    
			    if(!request.isNull("CurrentTab"))
			    {								
			    	transmitRequest.setCurrentTab(request.getString("CurrentTab"));
			    }
			    
			    if(!request.isNull("token"))
			    {
			    	transmitRequest.setToken(request.getString("token"));
			    }
			    
			    this.requests.add(transmitRequest);
			}
			  
			return "OK";
		}	
			
		catch(JSONException e)
		{
			logger.error(e.getMessage(), e);
		}
		return "-80B30E";
    }

	
	/*
	 * Add file infos
	 * 
	 */
    private boolean addRequestsFromEntries(JSONObject jobject, String command, ArrayList fileEntries)
    {
		try
		{
			
        	TransferRequest transmitRequest;
			// Each FileEntry becomes one request. A JSON failure returns false, which
			// parseUploadRequests turns into -80B308.
			this.requests = new ArrayList();
			
			for(int i = 0; i < fileEntries.size(); i++) 
			{
				String groupId = jobject.getString("GroupID");
				transmitRequest = new TransferRequest(groupId);

				/**
				 * Initialize request
				 * 1. SPName
				 * 2. UserID
				 * 3. type
				 */
				transmitRequest.setSpName(jobject.getString("SPName"));
				transmitRequest.setUserId(jobject.getString("UserID"));
				transmitRequest.setCommandType(command);

				if(!jobject.isNull("action"))
			    {
					transmitRequest.setAction(jobject.getString("action"));
			    }
			    else
			    {
					transmitRequest.setAction("NO_ACTION");
			    }
			    
				if(!jobject.isNull("Message"))
			    {								
					transmitRequest.setMessage(jobject.getString("Message"));
			    }
				
			    if(!jobject.isNull("SPAlbumname"))
			    {
			    	transmitRequest.setAlbumName(jobject.getString("SPAlbumname"));
			    }
			    
			    if(!jobject.isNull("SPAlbumid"))
			    {	    
			    	transmitRequest.setAlbumId(jobject.getString("SPAlbumid"));
			    }
			    
			    if(!jobject.isNull("Visible"))
			    {								
			    	transmitRequest.setVisible(jobject.getString("Visible"));
			    }
			    
			    if(!jobject.isNull("CurrentTab"))
			    {								
			    	transmitRequest.setCurrentTab(jobject.getString("CurrentTab"));
			    	// For the music tab (matched ignoring case), the album name comes from each
			    	// entry, overriding any SPAlbumname set above. This override must stay after
			    	// that assignment.
			    	if(transmitRequest.getCurrentTab().equalsIgnoreCase("music"))
			    	{
			    		transmitRequest.setAlbumName(((FileEntry)fileEntries.get(i)).getAlbum());
			    	}
			    } 

			    if(!jobject.isNull("token"))
			    {
			    	transmitRequest.setToken(jobject.getString("token"));
			    }
	    		
				
			    // The file name is rebuilt from the entry's name and extension joined by a dot.
			    // Path and size are taken straight from the entry.
			    transmitRequest.setFileName(((FileEntry)fileEntries.get(i)).getName() + "."+ ((FileEntry)fileEntries.get(i)).getExtension());
	    		transmitRequest.setFilePath(((FileEntry)fileEntries.get(i)).getPath());
				transmitRequest.setFileSize(((FileEntry)fileEntries.get(i)).getSize());
				
				logger.debug("File Path :"+ transmitRequest.getFilePath());
				logger.debug("File Name :"+ transmitRequest.getFileName());
				logger.debug("File size is "+String.valueOf(transmitRequest.getFileSize()));
				
				this.requests.add(transmitRequest);
			}
		} 
        catch (JSONException e) 
        {
			logger.error(e.getMessage(), e);
			return false;
		}
        return true;
    }

    /*
     * Add requests for the listed files
     * 
     */
    private String addRequestsFromFiles(JSONObject jobject, String command, ArrayList fileEntries)
	{
    	try
		{
			TransferRequest transmitRequest;
			this.requests = new ArrayList();

			// Items are File objects from DepthListParser. The first one that does not exist stops
			// the loop with -80B307, leaving the earlier requests in the list.
			Iterator iterator = fileEntries.iterator();
			File tempFile = null;

			while(iterator.hasNext())
			{
				tempFile = (File)iterator.next();
				if(!tempFile.exists())
				{
					return "-80B307";
				}

				String groupId = jobject.getString("GroupID");
				transmitRequest = new TransferRequest(groupId);

				transmitRequest.setSpName(jobject.getString("SPName"));
				transmitRequest.setUserId(jobject.getString("UserID"));
				transmitRequest.setCommandType(command);

				// Optional keys here are tested with has rather than isNull. A key present with
				// JSON null is therefore read with getString instead of being skipped as in the
				// other add methods.
				if(jobject.has("action"))
			    {
					transmitRequest.setAction(jobject.getString("action"));
			    }
			    else
			    {
					transmitRequest.setAction("NO_ACTION");
			    }

				if(jobject.has("Message"))
			    {
					transmitRequest.setMessage(jobject.getString("Message"));
			    }

			    if(jobject.has("SPAlbumname"))
			    {
			    	transmitRequest.setAlbumName(jobject.getString("SPAlbumname"));
			    }

			    if(jobject.has("SPAlbumid"))
			    {
			    	transmitRequest.setAlbumId(jobject.getString("SPAlbumid"));
			    }

			    if(jobject.has("Visible"))
			    {
			    	transmitRequest.setVisible(jobject.getString("Visible"));
			    }

			    if(jobject.has("CurrentTab"))
			    {
			    	transmitRequest.setCurrentTab(jobject.getString("CurrentTab"));
			    }

			    if(jobject.has("token"))
			    {
			    	transmitRequest.setToken(jobject.getString("token"));
			    }

			    // Name, absolute path and size are read from the local file system at build time,
			    // not from the request JSON.
			    transmitRequest.setFileName(tempFile.getName());
				transmitRequest.setFilePath(tempFile.getAbsolutePath());
	    		transmitRequest.setFileSize(tempFile.length());

		    	this.requests.add(transmitRequest);
			}
		}

    	catch (JSONException e)
    	{
			logger.error(e.getMessage(), e);
			return "-80B308";
		}

    	return "OK";
    }

	/*
	 * Checks that filePath names an entry inside folder
	 */
	private static boolean isInsideFolder(String folder, String filePath)
	{
		try
		{
			// Both paths are made absolute and normalized lexically, so .. segments are resolved
			// but symbolic links are not. Example: folder /d with file /d/../x normalizes to /x
			// and is rejected. Path.startsWith compares whole name elements, so /dx is not inside
			// /d, and the folder itself does not count.
			Path base = Paths.get(folder).toAbsolutePath().normalize();
			Path target = Paths.get(filePath).toAbsolutePath().normalize();
			return target.startsWith(base) && !target.equals(base);
		}
		catch(InvalidPathException e)
		{
			// A path string the platform cannot parse counts as outside.
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * 
	 * @return requests
	 */
	  public final ArrayList getRequests() {
		 // Returns the list built by the last add call, or null if none ran. It returns the field
		 // itself, not a copy.
		 return requests;
	  }
	
}
