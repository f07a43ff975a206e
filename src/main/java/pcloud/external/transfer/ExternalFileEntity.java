package pcloud.external.transfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;
import org.json.JSONException;

/**
 * Offers progress monitoring during uploads for external transfers.
 */
public final class ExternalFileEntity
        extends FileEntity {
    private TransferProgress progress;

    /**
     * Creates the entity for the given file; no content type is passed on.
     *
     * @param file the file to be sent.
     * @param contentType not used.
     */
    public ExternalFileEntity(File file, String contentType) {
        super(file, null);
    }

    /**
     * Sets the {@link TransferProgress} instance responsible for tracking the upload progress.
     * @param progress the transfer progress tracking instance.
     */
    public final void setProgress(TransferProgress progress) {
        this.progress = progress;
    }

    public final void writeTo(OutputStream out) throws IOException
            {
        if (out == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }

        // Opened before the try, so a missing file throws before tracking starts. The unguarded
        // close in finally can also throw.
        InputStream in = new FileInputStream(this.file);
        try
        {
            this.progress.startTracking();
            byte[] b = new byte[524288];

            int l = -1;
            while ((l = in.read(b)) != -1) {
                out.write(b, 0, l);
                this.progress.addTransferred(l);
            }
            out.flush();
        } catch (NullPointerException ex) {
            throw new InterruptedIOException();
        } catch (IOException ex) {
            throw ex;
        } catch (JSONException ex) {
            throw new InterruptedIOException();
        } finally {
            in.close();
        }
    }
}
