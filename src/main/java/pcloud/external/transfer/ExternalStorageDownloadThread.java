/*
 * Downloads one transfer item over HTTP into a temporary file and then moves it to the item's
 * local path. run() brackets the work with session start/end hooks and session cleanup, and
 * reports COMPLETED or STOPPED through reportStatus. performGet() does the actual work: it
 * refreshes the auth key if needed, builds the GET with the item's headers and params, and streams
 * the body into the temp file while counting bytes in sessionTracker. Failed responses and I/O
 * errors are retried by calling performGet() again on the same item, and the item's retry counter
 * bounds how many times this happens. setTransfer() must be called before the thread starts.
 */
package pcloud.external.transfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import asp.agent.AgentClient;
import core.util.ErrorMessages;
import pcloud.common.MimeTypes;
import pcloud.config.NetworkSettings;
import pcloud.external.session.SessionUtils;

/**
 * Download thread for external transfers.
 *
 * <pre>
 * Refreshes the auth key when needed, downloads the target URI into a temporary file
 * and moves it to the local path of the transfer item.
 * </pre>
 *
 * @see TransferThread
 */
@SuppressWarnings("deprecation")
public final class ExternalStorageDownloadThread extends TransferThread {
    /**
     * Item downloaded by run(); stays null until setTransfer() is called, and run() dereferences
     * it without a check.
     */
    private TransferRequest transfer = null;

    /**
     * Sets the item this thread downloads.
     * @param transfer the {@link TransferRequest} to download
     */
    public final void setTransfer(TransferRequest transfer) {
        this.transfer = transfer;
    }

    /**
     * Delegates to the inherited describe(), so the description follows whatever item is currently
     * set.
     */
    public final String getDescription() {
        return describe(this.transfer);
    }

    /**
     * @param name Thread Name
     */
    public ExternalStorageDownloadThread(String name) {
        super(name);
    }

    /**
     * The cancel check comes before any session hook, so a cancelled thread never calls
     * onTransferStart() or onTransferEnd().
     */
    @Override
    public final void run() {
        if (this.cancelled) {
            onCancelled();
            return;
        }
        ExternalStorageLog.info("ExternalStorage transmission starts");
        try {
            SessionUtils.onTransferStart();
            this.sessionTracker.setTransferred(0L);
            // Resets the byte counter and reports 0 before the request, so progress starts from
            // zero even when this thread object runs an item again.
            notifyProgress(0, this.transfer);

            boolean isComplete = performGet(this.transfer);
            // performGet() already reported STOPPED for its failure, so this path only logs; the
            // finally block still releases the session.
            if (!isComplete) {
                ExternalStorageLog.error("Fail to get file");
                return;
            }
            ExternalStorageLog.info("Transmit COMPLETED");
            try {
                JSONObject session = this.sessionTracker.getSession(this.sessionId);
                // A missing or DELETED session returns before reportStatus, so no COMPLETED is
                // sent for it; an exception while updating the session is only logged, and
                // COMPLETED is still sent.
                if (session == null) {
                    return;
                }
                if (session.getString("status").equals("DELETED")) {
                    ExternalStorageLog.error("Already Deleted Session");
                    return;
                }
                session.put("totalBytesSent", session.getString("totalBytesSent"));
                session.put("currentBytesSent", session.getString("currentBytes"));
                session.put("remainingTime", 0);
                this.sessionTracker.save();
            } catch (Exception e) {
                ExternalStorageLog.error(e.getMessage(), e);
            }
            reportStatus("COMPLETED", "", "");
        } catch (Exception e) {
            // A paused thread gets no second report here, because performGet() already reports
            // pauses with its own code.
            if (!paused) {
                reportStatus("STOPPED", "ETC", "-800020");
            }
            ExternalStorageLog.error(e.getMessage(), e);
        } finally {
            SessionCleanup.release(this.sessionTracker, this.sessionId);
            SessionUtils.onTransferEnd();
            ExternalStorageLog.info("ExternalStorage transmission ends and remove thread");
        }
    }

    /**
     * Returns true once the body has been written to the temp file, and false after it has
     * reported a STOPPED status. Retries happen by recursion, and the innermost call's result is
     * passed back up.
     */
    private boolean performGet(TransferRequest transfer) {
        ExternalStorageLog.info("performGET(start)");
        String statusCode = "OK";
        // The auth key is fetched again once the last one is older than five minutes.
        long interval = System.currentTimeMillis() - transfer.getLastAuthTime();
        if (interval > AUTH_INTERVAL) {
            AuthKeyFetcher authKeyFetcher = new AuthKeyFetcher();
            String result = authKeyFetcher.fetchAuthKey(transfer, true);
            if (!result.equals("OK")) {
                ExternalStorageLog.error("Fail to get Authkey:" + result);
                String type;
                // Maps the fetcher's result code to a stop category; any unlisted code counts as
                // NETWORK, e.g. "22720" gives FILEOPERATION and "12345" gives NETWORK.
                if (result.equals("SSF-4000") || result.equals("90010") || result.equals("91030")) {
                    type = "TOKEN_EXPIRED";
                } else if (result.equals("22710")) {
                    type = "STORAGEFULL";
                } else if ((result.equals("22720")) || (result.equals("22810"))) {
                    type = "FILEOPERATION";
                } else {
                    type = "NETWORK";
                }
                reportStatus("STOPPED", type, result);
                statusCode = result;
            }
        }
        if (!statusCode.equals("OK")) {
            return false;
        }
        boolean isCompleted = true;
        File saveFile = null;
        File fileTemp = null;
        InputStream instream = null;
        FileOutputStream fos = null;
        HttpResponse response = null;
        String hostURL = getHostUrl(transfer);

        // A new client is built on every call, including each recursive retry, because the
        // previous one is shut down and nulled before recursing and again in finally.
        this.httpClient = new DefaultHttpClient();
        HttpParams params = this.httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 15000);
        HttpConnectionParams.setSoTimeout(params, 15000);

        String proxyHost = NetworkSettings.getProxyHost();
        int proxyPort = NetworkSettings.getProxyPort();
        // A proxy is used only when the host is non-empty and the port is non-zero.
        if ((proxyHost != null) && (!proxyHost.equals("")) && (proxyPort != 0)) {
            HttpHost proxy = new HttpHost(proxyHost, proxyPort);
            this.httpClient.getParams().setParameter("http.route.default-proxy", proxy);
        }

        ((AbstractHttpClient)this.httpClient).setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
        // This check comes after the client is built but before the try, so its finally does not
        // run; the client stays in this.httpClient until a later call replaces it.
        if (hostURL == null) {
            ExternalStorageLog.error("[performGET] HostURL is null");
            reportStatus("STOPPED", "ETC", "-800013");
            return false;
        }
        try
        {
            if (transfer.getTargetUri() == null) {
                ExternalStorageLog.error("[performGET] TargetURI is null");
                reportStatus("STOPPED", "ETC", "-800013");
                return false;
            }

            // Stored URIs may carry "&amp;"; it is turned back into "&" before parsing. A URI that
            // still fails to parse is reported as -800019.
            String targetUrl = transfer.getTargetUri().replaceAll("&amp;", "&");

            // HttpGet is an inherited field rather than a local, so other code in the thread class
            // can reach the in-flight request.
            httpGet = new HttpGet(new URI(targetUrl));

            httpGet.setHeader("User-Agent", "TransferClient/1.0");
            // Item headers are applied after User-Agent with setHeader, so an item header of the
            // same name replaces the default.
            if (transfer.getHeaders().size() > 0) {
                Set<String> headerKeys = transfer.getHeaders().keySet();
                Object[] headers = headerKeys.toArray();
                for (int i = 0; i < headers.length; i++) {
                    String key = (String)headers[i];
                    String value = (String)transfer.getHeaders().get(key);
                    httpGet.setHeader(key, value);
                }
            }

            // Item params go into a fresh BasicHttpParams that replaces the request's own
            // parameters instead of merging with them.
            if (transfer.getParams().size() > 0) {
                HttpParams httpParams = new BasicHttpParams();

                Set<String> paramKeys = transfer.getParams().keySet();
                Object[] values = paramKeys.toArray();
                for (int i = 0; i < values.length; i++) {
                    String key = (String)values[i];
                    Object value = transfer.getParams().get(key);
                    httpParams.setParameter(key, value);
                }
                httpGet.setParams(httpParams);
            }

            try {
                // Any failure to execute stops at once with -800014; unlike later I/O errors, this
                // path has no retry.
                response = this.httpClient.execute(httpGet);
            } catch (Exception e) {
                ExternalStorageLog.error("External Storage GET Error: " + e.getMessage(), e);

                reportStatus("STOPPED", "NETWORK", "-800014");
                return false;
            }

            HttpEntity entity = response.getEntity();
            int statusCodeInt = response.getStatusLine().getStatusCode();
            // The item decides which status codes count as success; anything outside that set goes
            // through the retry or error-report logic below.
            if (!transfer.getSuccessCodes().contains(Integer.valueOf(statusCodeInt))) {
                // 503 and 500 are retried without touching the item, while 400 below also calls
                // prepareRetry() before retrying. The Retry-After header is logged only and does
                // not change the delay.
                if ((statusCodeInt == Response.Status.SERVICE_UNAVAILABLE.getStatusCode()) || (statusCodeInt == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()))
                {
                    ExternalStorageLog.error("External Storage Error: " + response.toString());

                    Header[] headers = response.getHeaders("Retry-After");
                    if ((headers != null) && (headers.length > 0)) {
                        String retry = headers[0].getValue();
                        ExternalStorageLog.error("Retry-After: " + retry);
                    }
                    // The counter is shared across every retry path for this item, so 500s, 400s
                    // and I/O errors all draw on the same MAX_RETRIES budget.
                    transfer.incrementRetryCount();
                    if (transfer.getRetryCount() <= TransferRequest.MAX_RETRIES)
                    {
                        ExternalStorageLog.error(response.getStatusLine() + ":retry GET:");
                        try {
                            // The response body is consumed and the client shut down before
                            // sleeping, so the retry does not hold this connection.
                            if (entity != null) {
                                EntityUtils.consume(entity);
                            }
                            if (this.httpClient != null) {
                                this.httpClient.getConnectionManager().shutdown();
                            }
                        } catch (Exception e) {}
                        this.httpClient = null;
                        try {
                            // Linear backoff: after the first increment the wait is 2000 ms, after
                            // the third it is 6000 ms.
                            Thread.sleep(transfer.getRetryCount() * 2000);
                        } catch (InterruptedException e) {}
                        return performGet(transfer);
                    }
                }
                else if (statusCodeInt == Response.Status.BAD_REQUEST.getStatusCode())
                {
                    ExternalStorageLog.error("External Storage Error: " + response.toString());
                    transfer.incrementRetryCount();
                    if (transfer.getRetryCount() <= TransferRequest.MAX_RETRIES)
                    {
                        ExternalStorageLog.error(response.getStatusLine() + ":retry GET:");
                        try {
                            if (entity != null) {
                                EntityUtils.consume(entity);
                            }
                            if (this.httpClient != null) {
                                this.httpClient.getConnectionManager().shutdown();
                            }
                        } catch (Exception e) {}
                        this.httpClient = null;
                        try {
                            Thread.sleep(transfer.getRetryCount() * 2000);
                        } catch (InterruptedException e) {}
                        transfer.prepareRetry();
                        return performGet(transfer);
                    }
                }
                else
                {
                    ExternalStorageLog.error("External Storage Error: " + response.toString());
                }
                ExternalStorageLog.error("Request URI " + httpGet.getURI().toString());

                // By default the error code is "926" followed by the HTTP status, e.g. 404 gives
                // "926404". When the item asks for body parsing, the parser's code is used unless
                // it returns null.
                String errorCode = "926" + statusCodeInt;
                String responseBody = null;
                if (entity != null) {
                    responseBody = EntityUtils.toString(entity);
                    if (transfer.isParseErrorBody()) {
                        errorCode = ResponseParser.parseErrorCode(responseBody, transfer);
                        if (errorCode == null) {
                            errorCode = "926" + statusCodeInt;
                        }
                    }
                }
                reportStatus("STOPPED", "NETWORK", errorCode);
                return false;
            }
            instream = entity.getContent();
            // HttpEntity reports a negative length when the size is unknown, and that value is
            // stored as the session total unchanged.
            long contentLength = entity.getContentLength();

            this.sessionTracker.setTotalBytes(contentLength);
            // Only DAA items that have both a session id and a session key write the total size
            // into the stored session; a failure here is logged and the download continues.
            if ((transfer.getTransferType().equals("DAA")) && (transfer.getSessionId() != null) && (transfer.getSessionKey() != null)) {
                try {
                    JSONObject session = this.sessionTracker.getSession(this.sessionId);
                    if (session != null) {
                        if (session.getString("status").equals("DELETED")) {
                            ExternalStorageLog.error("Already Deleted Session");
                        } else {
                            session.put("totalBytes", String.valueOf(contentLength));
                            this.sessionTracker.save();
                        }
                    }
                } catch (Exception e) {
                    ExternalStorageLog.error(e.getMessage(), e);
                }
            }
            // Adding the current time to the local path before digesting gives repeated downloads
            // of the same path different temp names in NetworkSettings.tempDir.
            String filename = ErrorMessages.digest(transfer.getLocalPath() + "_" + System.currentTimeMillis()) +
                    ".tmp";
            ExternalStorageLog.info("DAA_TEMP:" + filename);

            fileTemp = new File(NetworkSettings.tempDir, filename);
            fos = new FileOutputStream(fileTemp);
            byte[] buffer = new byte[524288];

            int length = -1;
            // Each chunk of up to 512 KiB is added to sessionTracker as soon as it is written, so
            // progress tracks bytes on disk, not bytes requested.
            while ((length = instream.read(buffer)) != -1)
            {
                fos.write(buffer, 0, length);
                this.sessionTracker.addTransferred(length);
            }
            // The streams are closed and the entity consumed here, before the move, so the temp
            // file is complete and the connection is released before the file is renamed.
            try {
                fos.flush();
                fos.close();
            } catch (IOException e) {}
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {}
            }
            if (entity != null) {
                EntityUtils.consume(entity);
            }
            try {
                // The MIME type is taken from the local path's name, not from the response, and
                // image types go through processImage(), which may return a different file.
                String type = MimeTypes.getMimeType(transfer.getLocalPath());
                boolean isImage = type.contains("image");
                if (isImage) {
                    fileTemp = processImage(fileTemp, transfer);
                }
                saveFile = new File(transfer.getLocalPath());
                FileUtils.moveFile(fileTemp, saveFile);
                if (transfer.getTransferType().equals("DAA")) {
                    // For DAA items an empty result is deleted and anything else is made
                    // read-only; other types keep the moved file as it is and only log.
                    if (saveFile.length() == 0L) {
                        saveFile.delete();
                    } else {
                        saveFile.setReadOnly();
                    }
                } else {
                    ExternalStorageLog.error("Error: undefined case in DownloadStorageFileThread");
                }
            } catch (Exception e) {
                ExternalStorageLog.error(e.getMessage(), e);
                if (fileTemp != null)
                    fileTemp.delete();
            }
            // Any post action other than NO_ACTION asks the agent to play the saved file. A null
            // result means no agent is running, and a result of "ERROR" triggers a second attempt
            // with MEDIA_PLAY.
            if (!transfer.getPostAction().equals("NO_ACTION")) {
                String filePath = saveFile.getPath();
                try {
                    JSONObject result = AgentClient.execute("FILE_PLAY", filePath);
                    if (result == null) {
                        ExternalStorageLog.error("Cannot execute - no agent running");
                    } else if (result.getString("result").equalsIgnoreCase("ERROR")) {
                        result = AgentClient.execute("MEDIA_PLAY", filePath);
                    }
                } catch (Exception e) {
                    ExternalStorageLog.error("DownloadStorageFileThread Play error");
                }
            }
        } catch (URISyntaxException e) {
            ExternalStorageLog.error("External Storage GET Error: " + e.getMessage(), e);
            isCompleted = false;
            reportStatus("STOPPED", "NETWORK", "-800019");
        } catch (IllegalArgumentException e) {
            ExternalStorageLog.error("External Storage GET Error: " + e.getMessage(), e);
            isCompleted = false;
            reportStatus("STOPPED", "NETWORK", "-80001A");
        }
        catch (IOException e)
        {
            ExternalStorageLog.error("External Storage GET Error: " + e.getMessage(), e);
            // An InterruptedIOException, or any I/O error while paused, is never retried and goes
            // straight to status reporting; other I/O errors retry until the shared counter passes
            // MAX_RETRIES.
            if (((e instanceof InterruptedIOException)) || (this.paused))
            {
                isCompleted = false;
            } else {
                transfer.incrementRetryCount();
                if (transfer.getRetryCount() <= TransferRequest.MAX_RETRIES)
                {
                    ExternalStorageLog.error("IOException retry GET:");
                    // The streams, client and partial temp file are released before recursing,
                    // because this frame's finally only runs after the whole retry chain returns.
                    if (instream != null) {
                        try {
                            instream.close();
                        } catch (IOException e1) {}
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e1) {}
                    }
                    try {
                        if (this.httpClient != null) {
                            this.httpClient.getConnectionManager().shutdown();
                        }
                    } catch (Exception ex) {}
                    this.httpClient = null;
                    if (fileTemp != null) {
                        fileTemp.delete();
                    }
                    try {
                        Thread.sleep(transfer.getRetryCount() * 2000);
                    } catch (InterruptedException e1) {}
                    return performGet(transfer);
                }
                isCompleted = false;
            }
            // saveFile is only set after the body is read, so a failure during the download checks
            // free space on the temp file's volume.
            if (!this.paused) {
                String type = null;
                String code = null;
                // Zero usable space on the target or temp volume is reported as NETWORK -800016;
                // any other I/O failure is reported as FILEOPERATION -800017.
                if (saveFile != null && saveFile.getUsableSpace() == 0L) {
                    type = "NETWORK";
                    code = "-800016";
                } else if (fileTemp != null && fileTemp.getUsableSpace() == 0L) {
                    type = "NETWORK";
                    code = "-800016";
                } else {
                    type = "FILEOPERATION";
                    code = "-800017";
                }
                reportStatus("STOPPED", type, code);
            } else {
                // When paused, the PAUSE code is reported instead, so run() can skip its own
                // STOPPED report.
                reportStatus("STOPPED", "PAUSE", "-800018");
            }
        } catch (Exception e) {
            ExternalStorageLog.error("External Storage GET Error: " + e.getMessage(), e);
            isCompleted = false;
            reportStatus("STOPPED", "ETC", "-80001B");
        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {}
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {}
            }
            try {
                if (this.httpClient != null) {
                    this.httpClient.getConnectionManager().shutdown();
                }
            } catch (Exception ex) {}
            this.httpClient = null;
            // After a successful move the temp file no longer exists, so this delete only removes
            // leftovers from failed or interrupted attempts.
            if (fileTemp != null) {
                fileTemp.delete();
            }
        }
        ExternalStorageLog.debug("performGET(end)");
        return isCompleted;
    }
}
