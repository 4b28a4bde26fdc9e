/*
 * Talks to the upload server over HTTP. It asks for an upload session, posts file parts, checks
 * upload history, and deletes uploaded files. One shared instance owns a single HttpClient, and
 * its synchronized methods run one request at a time. Each request is aborted in finally to
 * release the connection. Network, protocol and JSON failures all become
 * RepeatUploadNetworkException, which tells the caller to retry. Other code updates the network
 * flag through the INetworkObserver callback, and each request checks that flag before it starts.
 */
package ru.symedor.filetonet.service;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.symedor.filetonet.domain.Session;
import ru.symedor.filetonet.domain.StoredFile;
import ru.symedor.filetonet.exception.PartIsAlreadyExistsException;
import ru.symedor.filetonet.exception.RepeatGetSessionException;
import ru.symedor.filetonet.exception.RepeatUploadNetworkException;
import ru.symedor.filetonet.utils.LogUtil;
import ru.symedor.filetonet.utils.ResultUpload;
import ru.symedor.filetonet.utils.UrlHolder;
import ru.prpaha.utilcommons.StringUtils;
import ru.prpaha.utilcommons.network.INetworkObserver;

public class NetworkManagementService implements INetworkObserver {
	
	private static volatile NetworkManagementService networkManagementService;
		
	private HttpClient httpClient;
	
	/**
	 * This flag has three states: null means not yet reported and is treated as available, and
	 * only an explicit false blocks requests.
	 */
	private Boolean networkAvailable = null;
	
	/**
	 * This part size is only offered to the server. The size the server sends back is the one
	 * stored in the Session.
	 */
	private static final int PART_SIZE = 500000;
	
	
	public static NetworkManagementService getNetworkManagementService() {
		if (networkManagementService != null) {
			return networkManagementService;
		}
		
		synchronized (NetworkManagementService.class) {
			if (networkManagementService == null) {
				networkManagementService = new NetworkManagementService();
			}
			return networkManagementService;
		}
	}
	
	private NetworkManagementService() {
		// The connection timeout is 15 seconds and the read timeout is 25 seconds. Both apply to
		// every request made through this client.
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 15000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 25000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		httpClient = new DefaultHttpClient(httpParameters);
	}
	
	public synchronized void deleteFile(StoredFile file, String userId) throws RepeatUploadNetworkException {
		if (networkAvailable != null && !networkAvailable) {
			throw new RepeatUploadNetworkException();
		}
		
		StringBuilder urlBuild = new StringBuilder();
		urlBuild.append(file.getServerUrl());
		urlBuild.append(UrlHolder.DELETE_URL_POSTFIX);
		printDebug(urlBuild.toString());	
		HttpPost post = new HttpPost(urlBuild.toString());
		post.addHeader("X-USER-ID", userId);
		// The session id of the stored file goes in the file-name header, and the secret key from
		// the earlier upload proves the right to delete. The response body is only logged.
		post.addHeader("X-FILE-NAME", file.getSessionId());
		post.addHeader("X-FILE-KEY", file.getSecretKey());
		
		try {
			HttpResponse res = httpClient.execute(post);
			checkCorrectResponse(res);
			String data = StringUtils.getStringFromInputStream(res.getEntity().getContent());
			printDebug(data);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new RepeatUploadNetworkException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RepeatUploadNetworkException();
		} finally {
			post.abort();
		}
	}

	/**
	 * The query reads like part_size=500000&file_size=1200000 for a 1.2 MB file. The reply must
	 * hold server, session_id, part_size and expire. A missing key raises JSONException, which
	 * becomes a retry exception. An empty server or session id returns null instead.
	 */
	public synchronized Session getServerForUpload(long contentLength) throws RepeatUploadNetworkException {
		if (networkAvailable != null && !networkAvailable) {
			throw new RepeatUploadNetworkException();
		}
		
		StringBuilder urlBuild = new StringBuilder(UrlHolder.GET_SERVER_URL);
		
		urlBuild.append("?");
		urlBuild.append("part_size=").append(PART_SIZE);
		urlBuild.append("&file_size=").append(contentLength);

		printDebug(urlBuild.toString());
		HttpGet get = new HttpGet(urlBuild.toString());
		try {
			HttpResponse res = httpClient.execute(get);
			checkCorrectResponse(res);
			String data = StringUtils.getStringFromInputStream(res.getEntity().getContent());

			JSONObject dataObj = new JSONObject(data);

			String server = dataObj.getString("server");
			String sessionId = dataObj.getString("session_id");
			int partSize = dataObj.getInt("part_size");
			int expire = dataObj.getInt("expire");

			if (StringUtils.isEmpty(server) || StringUtils.isEmpty(sessionId)) {
				return null;
			}

			// expire is in seconds. For example, expire 3600 gives a session that ends one hour
			// after this moment.
			Date now = new Date();
			return new Session(server, sessionId, partSize, new Date(now.getTime() + expire * 1000));
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new RepeatUploadNetworkException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RepeatUploadNetworkException();
		} catch (JSONException e) {
			e.printStackTrace();
			throw new RepeatUploadNetworkException();
		} finally {
			get.abort();
		}
	}
	
	public Boolean isNetworkAvailable() {
		return networkAvailable;
	}
	
	@Override
	public void setNetworkAvailable(boolean available) {
		networkAvailable = available;
	}
	
	/**
	 * Unlike the other requests, a known-offline state returns null here instead of throwing. The
	 * HTTP status code is not checked; the reply is judged by its JSON body alone. A reply with a
	 * status means one part was accepted. A reply with link, key and server_url means the whole
	 * file is finished. A session error is passed up as RepeatGetSessionException so the caller
	 * can ask for a new session.
	 */
	public synchronized ResultUpload uploadFile(String url, String userId, String sessionId, String fileName, String contentRange, byte[] content) throws RepeatUploadNetworkException, RepeatGetSessionException {
		if (networkAvailable != null && !networkAvailable) {
			return null;
		}
		
		LogUtil.logDebug("URL: " + url, this);
		
		HttpPost post = new HttpPost(url);
		post.addHeader("Content-Type", "text/html; charset=UTF-8");
		post.addHeader("X-USER-ID", userId);
		try {
			// The UTF-8 bytes are reread as ISO-8859-1, so each byte becomes one header character.
			// For example, a two-byte Cyrillic letter is sent as two Latin-1 characters, which the
			// server can turn back into UTF-8.
			post.addHeader("X-FILE-NAME", new String(fileName.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			post.addHeader("X-FILE-NAME", fileName);
			e.printStackTrace();
		}
		post.addHeader("X-Session-ID", sessionId);
		post.addHeader("X-Content-Range", contentRange);

		post.setEntity(new ByteArrayEntity(content));

		try {
			HttpResponse res = httpClient.execute(post);
			String data = StringUtils.getStringFromInputStream(res.getEntity().getContent());
			printDebug(data);
			checkCorrectResponseForUploadFile(data);

			JSONObject resData = new JSONObject(data).getJSONObject("response");
			
			// By this point the checker has confirmed that any status is "success", so having the
			// key is enough to count it as a finished part.
			if (resData.has("status")) {
				return new ResultUpload(ResultUpload.PART_SUCCESS, null, null, null);
			}

			if (!resData.has("link") || 
					!resData.has("key") ||
					!resData.has("server_url")) {
				throw new RepeatUploadNetworkException();
			}
			
			String link = resData.getString("link");
			String key = resData.getString("key");
			String server = resData.getString("server_url");
			return new ResultUpload(ResultUpload.FILE_SUCCESS, link, key, server);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new RepeatUploadNetworkException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RepeatUploadNetworkException();
		} catch (JSONException e) {
			e.printStackTrace();
			throw new RepeatUploadNetworkException();
		} catch (PartIsAlreadyExistsException e) {
			return new ResultUpload(ResultUpload.PART_SUCCESS, null, null, null);
		} finally {
			post.abort();
		}
	}
	
	/**
	 * The network check comes before the empty-list check, so an offline state throws even for an
	 * empty list. A null or empty list returns null without sending a request.
	 */
	public synchronized List<String> validateFiles(String url, List<StoredFile> files) throws RepeatUploadNetworkException {
		if (networkAvailable != null && !networkAvailable) {
			throw new RepeatUploadNetworkException();
		}

		if (files == null || files.isEmpty()) {
			return null;
		}
		
		StringBuilder urlBuild = new StringBuilder();
		urlBuild.append(url);
		urlBuild.append(UrlHolder.GET_HISTORY_URL_POSTFIX);
		printDebug(urlBuild.toString());
		HttpPost post = new HttpPost(urlBuild.toString());
	
		// The session ids travel as a JSON array in a header, such as ["s1","s2"], and not in the
		// body. The strings from response.files are returned in the server's order.
		JSONArray array = new JSONArray();
		for (StoredFile file : files) {
			array.put(file.getSessionId());
		}
		printDebug(array);
		post.addHeader("X-HISTORY", array.toString());
		
		try {
			HttpResponse res = httpClient.execute(post);
			checkCorrectResponse(res);
			String data = StringUtils.getStringFromInputStream(res.getEntity().getContent());
			printDebug(data);
			JSONObject dataObj = new JSONObject(data);
			JSONArray filesArray = dataObj.getJSONObject("response").getJSONArray("files");
			List<String> result = new ArrayList<String>();
			for (int i = 0; i < filesArray.length(); i++) {
				result.add(filesArray.getString(i));
			}
			return result;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new RepeatUploadNetworkException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RepeatUploadNetworkException();
		} catch (JSONException e) {
			e.printStackTrace();
			throw new RepeatUploadNetworkException();
		} finally {
			post.abort();
		}
	}
	
	private void checkCorrectResponse(HttpResponse res) throws RepeatUploadNetworkException {
		// Only status 200 counts as success; any other code, including other 2xx codes, raises a
		// retry.
		if (res.getStatusLine().getStatusCode() != 200) {
			throw new RepeatUploadNetworkException();
		}
	}
	
	/**
	 * Checks run in this order: first any error_code, then the response object, and anything else
	 * is a retry. Error 16 asks for a new session, error 15 means the part already exists, and
	 * every other code means retry. A response with no status, or with status "success", passes.
	 * Unparsable JSON also becomes a retry.
	 */
	private void checkCorrectResponseForUploadFile(String data) 
			throws RepeatUploadNetworkException, RepeatGetSessionException, PartIsAlreadyExistsException {
		
		try {
			JSONObject dataObj = new JSONObject(data);

			if (dataObj.has("error_code")) {
				int errorCode = dataObj.getInt("error_code");				
				if (errorCode == 16) {					
					throw new RepeatGetSessionException();					
				} else if (errorCode == 15) {
					throw new PartIsAlreadyExistsException();
				}
				throw new RepeatUploadNetworkException();
			}

			if (dataObj.has("response")) {
				JSONObject resData = dataObj.getJSONObject("response");
				if (resData.has("status") && !resData.getString("status").equals("success")) {
					throw new RepeatUploadNetworkException();
				}
				return;
			}
			
			throw new RepeatUploadNetworkException();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw new RepeatUploadNetworkException();
		} catch (JSONException e) {
			e.printStackTrace();
			throw new RepeatUploadNetworkException();
		}
	}
	
	private void printDebug(Object obj) {
		LogUtil.logDebug(obj, this);
	}

}
