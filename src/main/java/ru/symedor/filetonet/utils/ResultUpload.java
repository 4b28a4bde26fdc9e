/*
 * Holds the outcome of one upload: a status code and link, key and server strings. All four are
 * set once in the constructor and are only read afterwards.
 */
package ru.symedor.filetonet.utils;

public class ResultUpload {
	public static final int	PART_SUCCESS	= 0;
	public static final int	FILE_SUCCESS	= 1;
	
	private int							status;
	private String					link;
	private String					key;
	private String					server;
	
	public ResultUpload(final int status, final String link, final String key, final String server) {
		super();
		this.status = status;
		this.link = link;
		this.key = key;
		this.server = server;
	}

	public String getKey() {
		return key;
	}

	public String getLink() {
		return link;
	}

	public String getServer() {
		return server;
	}

	public int getStatus() {
		return status;
	}
	
	@Override
	public String toString() {
		// String concatenation prints any null field as the word null, so this is safe to log for
		// partial results.
		return "ResultUpload [status=" + status + ", link=" + link + ", key=" + key + ", server=" + server + "]";
	}
	
}
