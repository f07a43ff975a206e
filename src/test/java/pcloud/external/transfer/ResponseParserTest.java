/*
 * Checks how ResponseParser reads a provider's reply. A JSON or XML reply becomes "OK" on success,
 * a mapped numeric or SSF code for known error names, the provider's own error text for unknown
 * names, or null. The provider is chosen by the SPName of the TransferRequest passed with each
 * call.
 */
package pcloud.external.transfer;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ResponseParserTest
{
	/**
	 * Each test needs only a request for group "g" whose provider name is set, so the helper sets
	 * nothing else.
	 */
	static TransferRequest provider(String sp)
	{
		TransferRequest r = new TransferRequest("g");
		r.setSpName(sp);
		return r;
	}

	@Test
	void jsonReplies()
	{
		TransferRequest r = provider("JsonDrive");
		assertEquals("OK", ResponseParser.checkJsonResponse("{\"result\":{\"code\":\"0\"}}", r));
		// QUOTA_EXCEEDED maps to "22710", while an error name with no mapping ("OTHER") is
		// returned unchanged.
		assertEquals("22710", ResponseParser.checkJsonResponse("{\"result\":{\"code\":\"1\",\"error\":\"QUOTA_EXCEEDED\"}}", r));
		assertEquals("OTHER", ResponseParser.checkJsonResponse("{\"result\":{\"code\":\"1\",\"error\":\"OTHER\"}}", r));
		// A failed reply with no error field gives null, and so does input that is not JSON at
		// all, instead of an exception.
		assertNull(ResponseParser.checkJsonResponse("{\"result\":{\"code\":\"1\"}}", r));
		assertNull(ResponseParser.checkJsonResponse("<html/>", r));
		assertEquals("22720", ResponseParser.parseErrorCode("{\"result\":{\"code\":\"1\",\"error\":\"NO_SUCH_FILE\"}}", r));
		// parseErrorCode gives null for a success reply, so it reports errors only.
		assertNull(ResponseParser.parseErrorCode("{\"result\":{\"code\":\"0\"}}", r));
	}

	@Test
	void xmlRepliesTakeAttributeForSuccessAndTextForError()
	{
		TransferRequest r = provider("XmlBox");
		// For XML, success is read from the status attribute of Response, but the error code comes
		// from the text of Error/Code.
		assertEquals("OK", ResponseParser.checkXmlResponse("<Response status=\"ok\"><Id>1</Id></Response>", r));
		String error = "<Response status=\"fail\"><Error><Code>TOKEN_INVALID</Code></Error></Response>";
		assertEquals("SSF-4000", ResponseParser.checkXmlResponse(error, r));
		assertEquals("SSF-4000", ResponseParser.parseErrorCode(error, r));
		// A "fail" status with no Code element, an empty string and plain text all give null.
		assertNull(ResponseParser.checkXmlResponse("<Response status=\"fail\"/>", r));
		assertNull(ResponseParser.checkXmlResponse("", r));
		assertNull(ResponseParser.checkXmlResponse("not xml", r));
	}

	@Test
	void extractXmlCodeReadsThePathBelowTheRoot()
	{
		TransferRequest r = provider("XmlBox");
		// extractXmlCode looks for Response below the root element, so a status under Envelope
		// maps "NO_SUCH_FILE" to "22810". checkXmlResponse gives null for the same wrapped input.
		String wrapped = "<Envelope><Response status=\"NO_SUCH_FILE\"/></Envelope>";
		assertEquals("22810", ResponseParser.extractXmlCode(wrapped, r));
		assertNull(ResponseParser.checkXmlResponse(wrapped, r));
		// "ok" is not an error, and a Response with no status attribute has nothing to map, so
		// both give null.
		assertNull(ResponseParser.extractXmlCode("<Response status=\"ok\"/>", r));
		assertNull(ResponseParser.extractXmlCode("<Envelope><Response/></Envelope>", r));
	}
}
