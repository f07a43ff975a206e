/*
 * Checks a storage provider's reply to a transfer command, in JSON or XML, and turns it into "OK",
 * a mapped error code or null. Each TransferRequest supplies a colon-separated path to the success
 * value, the expected success code, a path to the error value and, for XML, optional attribute
 * names. The path is walked key by key or element by element, and an unmatched success value sends
 * the error value through request.toErrorCode. Any parse or lookup failure is logged and ends in
 * null rather than an exception.
 */
package pcloud.external.transfer;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/*
 * ExternalStorage Cmd Response Parser
 */
public final class ResponseParser
{
    /**
     * Log entries from this class are written under the ExternalStorageLog logger name, not under
     * ResponseParser.
     */
    private static Logger 	logger = LoggerFactory.getLogger(ExternalStorageLog.class);
    
    /**
     * Json Response Parsing
     * 
     * @param rawResponse
     * 			ExternalStorage response
     * @param request
     *          request configuration
     * 
     */
    public static String checkJsonResponse(String rawResponse, TransferRequest request)
    {
    	try
		{
			// create JSON Object
			JSONObject jobject = new JSONObject(rawResponse);
			
			// An empty success path leaves the name list empty, so findJsonValue returns its
			// default "OK". The reply then counts as success only when the success code is itself
			// "OK".
			String[] successnames 	= new String[0];
			
			if(!request.getSuccessPath().isEmpty()) successnames = request.getSuccessPath().split(":");
			
			String succCode = request.getSuccessCode();
			// Example: the path "result:code" reads jobject.result.code as a string. A missing key
			// gives null, which never matches the success code.
			String realCode = findJsonValue(jobject,successnames);
			if(realCode != null && realCode.equals(succCode))
			{
				return "OK";
			}
			else
			{
				String[] errornames   	= new String[0];
				if(!request.getErrorPath().isEmpty()) errornames = request.getErrorPath().split(":");
				
				// toErrorCode may receive null when the error path is absent from the reply.
				String eCode = request.toErrorCode(findJsonValue(jobject,errornames));
				logger.info("ERROR_CODE:"+eCode);
				return eCode;
			}
		} 
		catch(Exception e)
		{
			// Malformed JSON or a null path from the request ends here and returns null.
			logger.error(e.getMessage(), e);
			return null;
		}
    }
    
    /**
     * The mapped error code in an error reply, in the provider's format; null when the body
     * holds none.
     */
    public static String parseErrorCode(String rawResponse, TransferRequest request)
    {
    	// checkResponse also returns null on a parse failure, so null here covers both a
    	// successful reply and one that could not be read.
    	String code = checkResponse(rawResponse, request);
    	return "OK".equals(code) ? null : code;
    }

    /**
     * checkXmlResponse or checkJsonResponse, by the provider's format.
     */
    public static String checkResponse(String rawResponse, TransferRequest request)
    {
    	// The format check is case-sensitive. Only "xml" selects XML; any other value, including
    	// "XML", is parsed as JSON, and a null format throws.
    	return request.getResponseFormat().equals("xml") ? checkXmlResponse(rawResponse, request)
    			: checkJsonResponse(rawResponse, request);
    }

    /*
     * Get Node Values ---> for json format
     */
    private static String findJsonValue(JSONObject jObject, String[] list)
	{
		// Walks every name but the last as a nested object and reads the last as a string. With no
		// names, the loop is skipped and "OK" is returned.
		String 		retVal 	= "OK";
		JSONObject  jObj = jObject;
		
		try
		{
			for(int idx=0; idx<list.length;idx++)
			{
				if(idx==list.length-1)
				{
					retVal = jObj.getString(list[idx]);
				}
				else
				{
					jObj = jObj.getJSONObject(list[idx]);
				}
			}
			return retVal;
	
		}
		catch(Exception e)
		{
			logger.error(e.getMessage(), e);
		}
		return null;
	}
    
    /**
     * XML Response Parsing
     * 
     * @param rawResponse
     * 			ExternalStorage response
     * @param request
     *          request configuration
     * 
     */
    public static String checkXmlResponse(String rawResponse, TransferRequest request)
    {
    	try
    	{
    		if(rawResponse == null || rawResponse.isEmpty()){
    			logger.error("Response message is null");
    			return null;
    		}
    		
	    	String 	succNames 	= request.getSuccessPath();
			
			// An empty path splits into one empty name, which matches no element. The success
			// lookup then gives null and the error path is tried.
			String[] successnames 	= succNames.split(":");
			
			String succCode = request.getSuccessCode();
			String succReal = null;
			
			String succType = request.getSuccessAttribute();
			
			DocumentBuilderFactory 	docBuilderFactory  = newSafeFactory();
			DocumentBuilder 		docBuilder = docBuilderFactory.newDocumentBuilder();
			
			InputSource is = new InputSource(new StringReader(rawResponse));
			Document doc = docBuilder.parse(is);
			
			doc.getDocumentElement().normalize();
			
			// The search starts at the document's children, so the first path name must be the
			// root element itself.
			NodeList nodeList = doc.getChildNodes();
			
			succReal = findXmlNode(nodeList, successnames,0,succType);
			logger.info("SUCC_CODE:"+succCode+"/"+succReal);
			if(succReal != null && succReal.equals(succCode))
			{
				return "OK";
			}
			else
			{
				String 	errNames 	= request.getErrorPath();
				String[] errornames = errNames.split(":");
				String errType  = request.getErrorAttribute();
				
				String eCode = request.toErrorCode(findXmlNode(nodeList, errornames,0,errType));
				logger.info("ERROR_CODE:"+eCode);
				return eCode;
			}
    	}	
    	catch (Exception e)
    	{
			logger.error(e.getMessage(), e);
			return null;
		}

    }
    
    /**
     * Extracts the code from an XML response and maps it to an error code
     * 
     * @param rawResponse
     * 			ExternalStorage response
     * @param request
     *          XML Request
     * @return
     */
    public static String extractXmlCode(String rawResponse, TransferRequest request)
   	{
    	String retVal = "";
    	String code=null;

		try
		{
    		if(rawResponse == null || rawResponse.isEmpty()){
    			logger.error("Response message is null");
    			return null;
    		}
			
			String succNames 	= 	request.getSuccessPath();
			String[] successnames 	= succNames.split(":");
			String succType = request.getSuccessAttribute();
			
			DocumentBuilderFactory 	docBuilderFactory  = newSafeFactory();
			DocumentBuilder 		docBuilder = docBuilderFactory.newDocumentBuilder();
			
			InputSource is = new InputSource(new StringReader(rawResponse));
			Document doc = docBuilder.parse(is);
			
			doc.getDocumentElement().normalize();
			// Unlike checkXmlResponse, the search starts below the root element, so the path must
			// not include the root's name.
			NodeList nodeList = doc.getDocumentElement().getChildNodes();
			code = findXmlNode(nodeList, successnames,0,succType);
			
			logger.info("CODE:"+code);
			
			// A missing node or empty value returns null. With an attribute name set, an absent
			// attribute also returns null, since getAttribute gives an empty string.
			if(code == null || code.isEmpty())
			{
				return null;
			}
			retVal = request.toErrorCode(code);
			logger.info("ERROR_CODE:"+retVal);
			return retVal;
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			return null;
		}
	}

    /*
     * Factory that does not load external entities or DTDs
     */
    private static DocumentBuilderFactory newSafeFactory()
    {
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	try
    	{
    		// If the parser rejects one feature, the exception skips the features after it, and
    		// the factory is returned with whatever was already set.
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	}
    	catch (ParserConfigurationException e)
    	{
    		// parser does not support these features; keep its defaults
    	}
    	return factory;
    }

    /*
     * Xml Parser
     */
    private static  String findXmlNode(NodeList nodes, String[] names, int idx, String nodeType)        
	{
		try
		{
			Node 	nNode;
			Element fnElement;
			
			for(int sidx = 0; sidx< nodes.getLength(); sidx++)
			{
				nNode = nodes.item(sidx);
	
				if (nNode.getNodeType() == Node.ELEMENT_NODE) 
				{
					// Only the first element with the wanted name at each level is followed. If it
					// lacks the rest of the path, later siblings with the same name are not
					// searched and null is returned.
					if(nNode.getNodeName().equals(names[idx]))
					{
						if(idx == names.length-1) // last node
						{
							if(nodeType==null || nodeType.isEmpty())
							{
								// Without an attribute name, the element's whole text content is
								// returned, including the text of its descendants.
								return nNode.getTextContent();
							}
							else
							{
								fnElement = (Element) nNode;
								return fnElement.getAttribute(nodeType);
							}
						}
						else if( idx < names.length-1)
						{
							return findXmlNode(nNode.getChildNodes(), names,idx+1,nodeType);
						}
						else
							return null;
					}
				}
	
			}
	
			return null;	
		}
		catch(Exception e)
		{
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
}
