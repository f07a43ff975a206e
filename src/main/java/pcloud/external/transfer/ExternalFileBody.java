package pcloud.external.transfer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;

/**
 * Offers progress monitoring during uploads for external transfer.
 */
public final class ExternalFileBody
        extends FileBody {
    private TransferProgress progress;

    /**
     * @param file the file to include.
     * @param mimetype the mime type of the file.
     * @param mimesubtype the mime subtype
     * @param filename the name of the file
     */
    public ExternalFileBody(File file, String mimetype, String mimesubtype, String filename) {
        super(file, filename, mimetype + "/" + mimesubtype, null);
    }

    /**
     * Sets a the {@link TransferProgress} instance that is responsible for getting the file write progress.
     *
     * @param progress the transfer progress tracker
     */
    public final void setProgress(TransferProgress progress) {
        this.progress = progress;
    }

    @Override
    public final void writeTo(OutputStream out) throws IOException
            {
        if (out == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        InputStream in = super.getInputStream();
        try {
            // progress must be set first. Without it, the NullPointerException is rethrown below
            // as an InterruptedIOException.
            this.progress.startTracking();
            byte[] b = new byte[524288];
            int l;
            while ((l = in.read(b)) != -1) {
                out.write(b, 0, l);
                this.progress.addTransferred(l);
            }
            out.flush();
            return;
        } catch (IOException ex) {
            throw ex;
        } catch (NullPointerException ex) {
            throw new InterruptedIOException();
        } catch (JSONException ex) {
            throw new InterruptedIOException();
        } finally {
            try {
                in.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * The body goes out as raw bytes, with no content transfer encoding applied.
     */
    public final String getTransferEncoding() {
        return "binary";
    }

    @Override
    public final String getCharset() {
        return super.getCharset();
    }

    @Override
    public final String getFilename() {
        return super.getFilename();
    }
}
