package ru.symedor.filetonet.utils;

public class UrlHolder {
	/**
	 * The two postfixes are appended to a server address, not to SERVER_URL. The system property
	 * filetonet.server points the app at another host.
	 */
	public static final String SERVER_URL = System.getProperty("filetonet.server", "https://uploads.example");
	public static final String GET_SERVER_URL = SERVER_URL + "/api/getserver/";
	public static final String GET_HISTORY_URL_POSTFIX = "/api/history/";
	public static final String DELETE_URL_POSTFIX = "/api/delete/";
}
