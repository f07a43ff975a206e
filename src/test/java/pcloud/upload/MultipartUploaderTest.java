/*
 * Runs MultipartUploader.parseRequest on mocked servlet requests whose body is hand-built
 * multipart text. File parts are expected to be written into the target folder under their base
 * names. A request that is not multipart, or whose body is longer than the declared length, writes
 * the error file instead. A body with no declared length is still parsed.
 */
package pcloud.upload;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultipartUploaderTest
{
	@TempDir
	Path dir;

	static HttpServletRequest request(String contentType, String body, String length) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getContentType()).thenReturn(contentType);
		// The Content-length header and getContentLengthLong both report the declared length,
		// while getContentLength reports the real byte count, so a test can declare a length that
		// differs from the body. A null length gives -1.
		when(req.getHeader("Content-length")).thenReturn(length);
		when(req.getContentLength()).thenReturn(bytes.length);
		when(req.getContentLengthLong()).thenReturn(length == null ? -1L : Long.parseLong(length));
		// The stream reads from the byte array and is finished once nothing is left. The read
		// listener is ignored because every read here blocks.
		when(req.getInputStream()).thenReturn(new ServletInputStream() {
			public int read() { return in.read(); }
			public int read(byte[] b, int off, int len) { return in.read(b, off, len); }
			public boolean isFinished() { return in.available() == 0; }
			public boolean isReady() { return true; }
			public void setReadListener(ReadListener l) { }
		});
		return req;
	}

	static String part(String name, String file, String content)
	{
		// Each part opens with the --XB boundary, and file parts add a filename and a
		// Content-Type. The tests append the closing --XB--.
		return "--XB\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ (file == null ? "" : "; filename=\"" + file + "\"\r\nContent-Type: text/plain") + "\r\n\r\n" + content + "\r\n";
	}

	@Test
	void storesEachUploadedFileInFolder() throws Exception
	{
		// The second name holds a backslash path, yet only two.txt is expected in the folder. The
		// plain "note" field still counts among the three items returned.
		String body = part("a", "one.txt", "first") + part("b", "dir\\two.txt", "second") + part("note", null, "hi") + "--XB--\r\n";
		// The body is ASCII, so its char length equals its byte length.
		HttpServletRequest req = request("multipart/form-data; boundary=XB", body, String.valueOf(body.length()));
		Path err = dir.resolve("err.txt");
		List items = new MultipartUploader(new DiskFileItemFactory()).parseRequest(req, dir.toString(), err.toString());
		assertEquals(3, items.size());
		assertEquals("first", Files.readString(dir.resolve("one.txt")));
		assertEquals("second", Files.readString(dir.resolve("two.txt")));
		// A successful parse must not create the error file.
		assertFalse(Files.exists(err));
	}

	@Test
	void notMultipartWritesErrorFile() throws Exception
	{
		HttpServletRequest req = request("text/plain", "plain", "5");
		Path err = dir.resolve("err.txt");
		List items = new MultipartUploader(new DiskFileItemFactory()).parseRequest(req, dir.toString(), err.toString());
		assertTrue(items.isEmpty());
		assertTrue(Files.readString(err).contains("multipart"));
	}

	@Test
	void bodyLongerThanDeclaredLengthIsRefused() throws Exception
	{
		String body = part("a", "one.txt", "first") + "--XB--\r\n";
		// The header declares 10 bytes for a much longer body, so nothing may be stored and the
		// error file must appear.
		HttpServletRequest req = request("multipart/form-data; boundary=XB", body, "10");
		Path err = dir.resolve("err.txt");
		new MultipartUploader(new DiskFileItemFactory()).parseRequest(req, dir.toString(), err.toString());
		assertFalse(Files.exists(dir.resolve("one.txt")));
		assertTrue(Files.exists(err));
	}

	@Test
	void unknownLengthIsParsed() throws Exception
	{
		// A null length leaves the header null and getContentLengthLong at -1.
		HttpServletRequest req = request("multipart/form-data; boundary=XB", part("a", "one.txt", "first") + "--XB--\r\n", null);
		new MultipartUploader(new DiskFileItemFactory()).parseRequest(req, dir.toString(), dir.resolve("err.txt").toString());
		assertEquals("first", Files.readString(dir.resolve("one.txt")));
	}
}
