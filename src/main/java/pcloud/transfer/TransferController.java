/*
 * Coordinates uploads between pCloud nodes over HTTP. It forwards upload and resume requests to
 * the source node, reads save-session state from the target node, and records the outcome in
 * SaveSessionStore. Three synchronized maps keyed by session id hold the save, sender and resume
 * threads of running transfers, and callers add and remove those entries themselves. Request
 * handlers first read the auth key from the servlet request. When the key is absent or a remote
 * call fails, they answer 500 with JSON holding an empty sessionId and a coded result.
 */
package pcloud.transfer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import common.error.ErrorMessages;
import pcloud.app.session.SessionUtils;
import pcloud.app.store.SaveSessionStore;
import pcloud.upload.SaveThread;
import pcloud.peer.net.http.PeerHttpClient;
import pcloud.rest.ResponseFactory;

public class TransferController {

	private static Logger log = LoggerFactory.getLogger(TransferController.class);

	// <sessionId, SaveThread>
	private static Map saveThreads = Collections.synchronizedMap(new HashMap());

	// <sessionId, SenderThread>
	private static Map senderThreads = Collections.synchronizedMap(new HashMap());

	// <sessionId, ResumeThread>
	private static Map resumeThreads = Collections.synchronizedMap(new HashMap());

	/**
	 * save thread map 추가
	 *
	 * @param sessionId
	 * @param saveThread
	 */
	public static void addSaveThread(String sessionId, SaveThread saveThread) {
		log.debug("add saveThread : " + sessionId);
		// Replaces any thread already registered under the same session id; the add methods for
		// sender and resume threads behave the same way.
		saveThreads.put(sessionId, saveThread);
	}

	/**
	 * save thread map 삭제
	 *
	 * @param sessionId
	 */
	public static SaveThread removeSaveThread(String sessionId) {
		log.debug("remove saveThread : " + sessionId);
		// Returns null when no thread was registered for the id.
		return (SaveThread) saveThreads.remove(sessionId);
	}

	/**
	 * sender thread map 추가
	 *
	 * @param sessionId
	 * @param senderThread
	 */
	public static void addSenderThread(String sessionId, SenderThread senderThread) {
		log.debug("add senderThread : " + sessionId);
		senderThreads.put(sessionId, senderThread);
	}

	/**
	 * sender thread map 삭제
	 *
	 * @param sessionId
	 */
	public static SenderThread removeSenderThread(String sessionId) {
		log.debug("remove senderThread : " + sessionId);
		return (SenderThread) senderThreads.remove(sessionId);
	}

	/**
	 * resume thread map 추가
	 *
	 * @param sessionId
	 * @param resumeThread
	 */
	public static void addResumeThread(String sessionId, ResumeThread resumeThread) {
		log.debug("add resumeThreadMap : " + sessionId);
		resumeThreads.put(sessionId, resumeThread);
	}

	/**
	 * resume thread map 삭제
	 *
	 * @param sessionId
	 */
	public static ResumeThread removeResumeThread(String sessionId) {
		log.debug("remove resumeThreadMap : " + sessionId);
		return (ResumeThread) resumeThreads.remove(sessionId);
	}

	/**
	 * start upload. source pCloud로 upload 요청을 전달하고 save session을 생성한다.
	 *
	 * @return http Response
	 */
	@SneakyThrows
	public static Response startUpload(String currentTab, String to, String pCloudId, String poolId, String jsonInfo,
			String cName, String sName, String tName, String deleteAfterUpload, String relay, HttpServletRequest request,
			HttpServletResponse response, String cv_status, int maxLimitCount) {
		// errMsg stays empty unless a branch sets a coded message. The generic catch keeps a
		// message set before a throw, so a status-coded text such as -70A313:200 survives to the
		// reply.
		String errMsg = "";
		String cv_url = "";

		String authKey = SessionUtils.getAuthKey(request);
		// A null or blank auth key means the caller is logged off, so the method returns 500 with
		// result -70A315 before any remote call.
		if (authKey == null || authKey.trim().length() == 0) {
			log.error("**ERROR** Log-off Status");

			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("sessionId", "");
				jsonObj.put("result", "-70A315");
			} catch (JSONException e) {
				log.error(e.getMessage(), e);
			}

			setContentLengthHeader(request, response, jsonObj);

			return ResponseFactory.create(Response.Status.INTERNAL_SERVER_ERROR, jsonObj, "application/json").build();
		}

		// The request goes to the source node pCloudId on port 8080. cName, sName and tName go
		// straight to URLEncoder, which throws on null. encodeParam instead passes null through,
		// and concatenation writes it as the text null.
		String url = PeerHttpClient.buildUrl(pCloudId, authKey, ":8080",
				"/api/pCloud/transfer/upload?currentTab=" + encodeParam(currentTab) + "&controllerId=" + encodeParam(to)
						+ "&sourceId=" + encodeParam(pCloudId) + "&targetId=" + encodeParam(poolId) + "&cName="
						+ URLEncoder.encode(cName, "UTF-8") + "&sName=" + URLEncoder.encode(sName, "UTF-8") + "&tName="
						+ URLEncoder.encode(tName, "UTF-8") + "&deleteAfterUpload=" + encodeParam(deleteAfterUpload)
						+ "&relay=" + encodeParam(relay));

		// cv_status is compared with equals, so it must not be null here. For example, VISIBLE
		// with maxLimitCount 10 appends &deviceProgress=VISIBLE&maxLimitCount=10.
		if (cv_status.equals("VISIBLE")) {
			cv_url = "&deviceProgress=VISIBLE" + "&maxLimitCount=" + maxLimitCount;
			url = url + cv_url;
		}

		HttpPost uploadRequest;
		HttpClient client = null;

		HttpResponse res = null;

		try {

			client = new PeerHttpClient();
			uploadRequest = new HttpPost(url);
			uploadRequest.setHeader("Connection", "keep-alive");
			uploadRequest.setEntity(new StringEntity(jsonInfo, "application/json", "UTF-8"));

			res = client.execute(uploadRequest);

			// Only a 200 reply is parsed, and its body must be a JSON object.
			if (res != null && res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = res.getEntity();
				String json = EntityUtils.toString(entity, "UTF-8");
				JSONObject jsonObjInput = new JSONObject(json);
				if (jsonObjInput.isNull("sessionId")) {
					log.error("***ERROR*** Sender session Id is null");
					// Yields, for example, -70A313:200; the generic catch below keeps this message
					// rather than replacing it with -70A31A.
					errMsg = withStatusCode("-70A313", res.getStatusLine().getStatusCode());
					throw new Exception(errMsg);

				} else {
					String sessionId = jsonObjInput.getString("sessionId");
					// Records the save session locally with count 0, keyed by the session id the
					// source returned, before replying.
					SaveSessionStore.createSession(sessionId, to, pCloudId, poolId, cName, sName, tName, 0,
							currentTab, deleteAfterUpload, authKey);
					// ABA upload이면 Save session을 다시 생성해서 저장
					if (to.equalsIgnoreCase(poolId)) {
						try {
							JSONObject saveSession = SaveSessionStore.getSession(sessionId, false, authKey);
							// save session 정보가 없으면 새로 생성 해줌.
							if ( saveSession == null){
								// This second create uses count 2 instead of 0.
								SaveSessionStore.createSession(sessionId, to, pCloudId, poolId, cName, sName, tName, 2,
										currentTab, deleteAfterUpload, authKey);

								saveSession = SaveSessionStore.getSession(sessionId, false, authKey);

								// upload된 totalFileCount를 넣어준다.
								if(saveSession!=null){
									// getInt throws if the reply lacks noOfTotalFiles. The catch
									// below only logs that, so the check thread is not started,
									// yet the upload reply is still returned.
									saveSession.put("noOfTotalFiles", jsonObjInput.getInt("noOfTotalFiles"));

									try {
										SaveSessionStore.saveSession(sessionId, false, authKey);
									} catch (IOException e) {
										log.error(e.getMessage(), e);
									}
								}

								// info 파일이 없었던 경우에는 Upload 상태를 알기 위해 Check thread를 동작시키도록한다.
								Thread uploadCheck = new Thread( new UploadCheckTask(sessionId, authKey));
								// As a daemon at minimum priority, the checker does not keep the
								// JVM from exiting and yields to transfer work.
								uploadCheck.setName("UploadCheckThread");
								uploadCheck.setDaemon(true);
								uploadCheck.setPriority(Thread.MIN_PRIORITY);
								uploadCheck.start();
							}
						} catch (Exception e) {
							log.error("Fail to create ABA Save sessionId" + sessionId, e);
						}
					}
				}


				// Sets Content-Length only when the client sent Connection: close.
				setContentLengthHeader(request, response, jsonObjInput);

				return Response.ok(jsonObjInput, "application/json").build();

			} else if (res == null) {
				// This branch returns nothing, so execution reaches the 500 error JSON at the end,
				// whose result stays empty.
				log.error("Response is null");
				Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
			} else {
				Response errorResponse;

				// Non-200 replies are relayed with the same status and, when the body is
				// non-empty, the source's body typed as JSON. A failure reading the body falls
				// back to the bare status.
				int sts = res.getStatusLine().getStatusCode();
				log.error("Status:" + sts);

				try {
					HttpEntity entity = res.getEntity();
					String json = EntityUtils.toString(entity, "UTF-8");
					ResponseBuilder responseBuilder;
					if (json == null || json.isEmpty()) {
						errorResponse = Response.status(sts).build();
					} else {
						responseBuilder = Response.status(sts);
						responseBuilder.entity(json);
						responseBuilder.type("application/json");
						errorResponse = responseBuilder.build();
					}
				} catch (Exception e) {
					errorResponse = Response.status(sts).build();
				}

				return errorResponse;
			}
		} catch (MalformedURLException e) {
			log.error("***ERROR*** URL error" + url);
			errMsg = ErrorMessages.format("-70A318", e.getMessage(), e.getCause());
		} catch (JSONException e) {
			log.error("***ERROR*** JSONObject error");
			errMsg = ErrorMessages.format("-70A314", e.getMessage(), e.getCause());
		} catch (IOException e) {
			log.error("***ERROR*** IO error" + url);
			errMsg = ErrorMessages.format("-70A319", e.getMessage(), e.getCause());
		} catch (Exception e) {
			log.error("***ERROR*** Exception error");
			if (errMsg.isEmpty()) {
				errMsg = ErrorMessages.format("-70A31A", e.getMessage(), e.getCause());
			}
		} finally {
			if (client != null) {
				// Runs on every path, including the early returns for success and relayed errors.
				client.getConnectionManager().shutdown();
			}
		}

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("sessionId", "");
			jsonObj.put("result", errMsg);
			setContentLengthHeader(request, response, jsonObj);
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
		}

		return ResponseFactory.create(Status.INTERNAL_SERVER_ERROR, jsonObj, "application/json").build();
	}

	/**
	 * Marks a stored save session STOPPED with reason PAUSE and persists it. Returns true whenever
	 * the session exists, even if writing it back fails. Returns false when the session is missing
	 * or the lookup throws.
	 */
	public static boolean pauseUpload(String sessionId, boolean isResume, String authKey) {
		try {
			JSONObject jsonObj = SaveSessionStore.getSession(sessionId, isResume, authKey);
			if (jsonObj != null) {
				jsonObj.put("status", "STOPPED");
				jsonObj.put("stopReason", "PAUSE");
				jsonObj.put("stopReasonCode", "ResErrorCode.E_D2D_PAUSE");

				try {
					SaveSessionStore.saveSession(sessionId, isResume, authKey);
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
				return true;
			} else {
				log.error("Fail to change status of resume upload sessionId :" + sessionId);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return false;
	}

	public static Response forwardResume(String sessionId, String sourceId, String relay, HttpServletRequest request,
			HttpServletResponse response, String cv_status, int maxLimitCount) {

		String authKey = SessionUtils.getAuthKey(request);
		// Logged-off callers get -70A311 before any client is created.
		if (authKey == null || authKey.isEmpty()) {
			log.error("Log-off Status");
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("sessionId", "");
				jsonObj.put("result", "-70A311");
				setContentLengthHeader(request, response, jsonObj);
			} catch (JSONException e) {
				log.error(e.getMessage(), e);
			}
			return ResponseFactory.create(Status.INTERNAL_SERVER_ERROR, jsonObj, "application/json").build();
		}

		HttpClient client = new PeerHttpClient();

		String cv_url = "";

		// The resume goes to the source node on port 8080, with the session id encoded into the
		// path.
		String url = PeerHttpClient.buildUrl(sourceId, authKey, ":8080",
				"/api/pCloud/transfer/upload/sessions/" + encodeParam(sessionId) + "?sourceId=" + encodeParam(sourceId)
						+ "&relay=" + encodeParam(relay));

		// If C&V progress is visible, the progress values are added to the resume URL.
		if ( cv_status.equals("VISIBLE")){
			cv_url = "&deviceProgress=VISIBLE"+"&maxLimitCount="+maxLimitCount;
			url = url + cv_url;
		}

		HttpPost resumeRequest = new HttpPost(url);
		resumeRequest.setHeader("Connection", "keep-alive");

		// Copies each incoming header onto the forwarded request except Content-Length and Host.
		// Headers already set are skipped too, so Connection stays keep-alive.
		Enumeration<String> headers = request.getHeaderNames();
		while (headers.hasMoreElements()) {
			String header = headers.nextElement();
			if (!header.equalsIgnoreCase("Content-Length") && !header.equalsIgnoreCase("Host")
					&& !resumeRequest.containsHeader(header)) {
				resumeRequest.setHeader(header, request.getHeader(header));
			}

		}

		String errMsg = "";

		try {
			HttpResponse resumeResponse = client.execute(resumeRequest);
			if (resumeResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				log.error("Resume Response is Error." + "RespCode:" + resumeResponse.getStatusLine().getStatusCode());

				// For example, a 404 from the source gives -70A343:404, which the generic catch
				// keeps.
				errMsg = withStatusCode("-70A343", resumeResponse.getStatusLine().getStatusCode());
				throw new Exception(errMsg);
			}

			// SENDING 상태로 다시 변경한다.
			try {
				// Once the source accepts, the local save session is set back to SENDING. A
				// missing session is skipped and the caller still gets 200.
				JSONObject saveInfo = SaveSessionStore.getSession(sessionId, false, authKey);

				if (saveInfo != null) {
					saveInfo.put("status", "SENDING");
					saveInfo.put("stopReason", "NULL");
					saveInfo.put("stopReasonCode", "NULL");

					try {
						SaveSessionStore.saveSession(sessionId, false, authKey);
					} catch (IOException e) {
						log.error(e.getMessage(), e);
					}
					setContentLengthHeader(request, response, saveInfo);
				}

			} catch (JSONException e) {
				log.error(e.getMessage(), e);
			}
			return Response.ok().build();

		} catch (ClientProtocolException cpe) {
			log.error("Fail to forwardResume connection.");
			errMsg = ErrorMessages.format("-70A345", cpe.getMessage(), cpe.getCause());
		} catch (IOException ioe) {
			log.error("***ERROR*** IO error" + ioe.getMessage());
			errMsg = ErrorMessages.format("-70A347", ioe.getMessage(), ioe.getCause());
		} catch (Exception e) {
			log.error("***ERROR*** error" + e.getMessage());
			if (errMsg.isEmpty()) {
				errMsg = ErrorMessages.format("-70A348", e.getMessage(), e.getCause());
			}
		} finally {
			// Shuts down the client on every path, including the successful return.
			client.getConnectionManager().shutdown();
		}

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("sessionId", "");
			jsonObj.put("result", errMsg);
			setContentLengthHeader(request, response, jsonObj);
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
		}

		return ResponseFactory.create(Status.INTERNAL_SERVER_ERROR, jsonObj, "application/json").build();

	}

	/**
	 * 전송 중인 수신 pCloud 중 같은 수신 pCloud의 Upload가 4개를 초과할 경우 오버로딩됐다고 판단한다.
	 * -UploadSize계산은 안함.
	 */
	public static boolean isTargetOverloaded(String to, String authKey) {
		// Counts the stored save sessions whose targetId matches to, case-insensitively. Five
		// matches returns true, while four returns false.
		int totalListCount = 0;
		boolean isOverload = false;

		JSONArray sessions;
		try {
			sessions = SaveSessionStore.getSessions(authKey);

			for (int i = 0; i < sessions.length(); i++) {
				JSONObject tempObj = sessions.getJSONObject(i);
				if (to.equalsIgnoreCase(tempObj.getString("targetId"))){
					totalListCount ++;
				}
			}
		} catch (Exception e) {
			// If reading fails part way, the count so far is still used. A failure before the loop
			// leaves it at 0, so the target is reported not overloaded.
			log.error("status Exception : " + e.getMessage());
		}

		if (totalListCount > 4) {
			log.error("Same target transfer is "+totalListCount+":" + to);
			isOverload = true;
		}

		return isOverload;
	}

	/**
	 * If connection header is "Close", set content length.
	 */
	private static void setContentLengthHeader(HttpServletRequest request, HttpServletResponse response,
			JSONObject jsonObj) {
		try {
			if ("close".equalsIgnoreCase(request.getHeader("Connection"))) {
				// The length is taken from toString(2), the form indented by 2. It counts
				// characters, so it equals the byte length only for ASCII text.
				response.setContentLength(jsonObj.toString(2).length());
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

	}

	public static JSONObject getSaveSession(String saveId, String cv_status, String authKey) {
		JSONObject infoJson = null;
		String targetId = SaveSessionStore.getSessionValue(saveId, "targetId", true, authKey);
		// A null or empty cv_status defaults to ON. Only ON adds :8080 to the URL; any other value
		// builds it with no port suffix.
		if (cv_status == null || cv_status.isEmpty())
			cv_status = "ON";

		String url = PeerHttpClient.buildUrl(targetId, authKey, (cv_status.equals("ON") ? ":8080" : ""),
				String.format("/api/pCloud/transfer/save/sessions/%s?realSize=TRUE&forceStop=TRUE", encodeParam(saveId)));

		HttpClient client = new PeerHttpClient();
		HttpGet req = new HttpGet(url);
		req.setHeader("Connection", "keep-alive");

		try {
			HttpResponse resp = client.execute(req);
			// A missing response or any status other than 200 gives null.
			if (resp == null || resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}

			HttpEntity entity = resp.getEntity();
			String json = EntityUtils.toString(entity, "UTF-8");
			infoJson = new JSONObject(json);

			return infoJson;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			client.getConnectionManager().shutdown();
		}

		// Reached only after an exception, and every throwing step comes before infoJson is
		// assigned, so this returns null.
		return infoJson;
	}

	private static String encodeParam(String value) {
		// Null passes through unchanged, and callers concatenate it as the text null.
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every JVM must support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	private static String withStatusCode(String msg, int statusCode) {
		// Appends a colon and the decimal status, so -70A343 with 404 gives -70A343:404.
		msg += ":";
		msg += Integer.toString(statusCode);
		return msg;
	}
}
