/*
 * Immutable holder for a server, a session id, a part size and an expiry date. The constructor
 * sets all four once, and only getters expose them.
 */
package ru.symedor.filetonet.domain;

import java.util.Date;

public class Session {

    private String server;
    private String sessionId;
    private int partSize;
    private Date expiryDate;

    public Session(String server, String sessionId, int partSize, Date expiryDate) {
        this.server = server;
        this.sessionId = sessionId;
        this.partSize = partSize;
        this.expiryDate = expiryDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public int getPartSize() {
        return partSize;
    }

    public String getServer() {
        return server;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        // Joins all four fields into one readable string. A null server, id or date prints as
        // "null".
        return "Session [server=" + server + ", sessionId=" + sessionId + ", partSize=" + partSize
                + ", expiryDate=" + expiryDate + "]";
    }
}
