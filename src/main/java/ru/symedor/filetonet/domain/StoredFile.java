/*
 * A Parcelable record of one file upload: its content Uri, local File, status, timing, retry
 * count, sizes and the link, key and session details filled in later. Identity rests only on id
 * and uri. writeToParcel and CREATOR.createFromParcel must keep the same field order. Both use -1
 * as the marker for an absent id, date or part size.
 */
package ru.symedor.filetonet.domain;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Date;

import ru.prpaha.utilcommons.domain.AbstractDomainObject;

public class StoredFile extends AbstractDomainObject<Integer> implements Parcelable {
	private static final long serialVersionUID = -1477477546825920983L;
	private double uploadProgress;
	private Uri uri;
	private UploadStatus status;
	private Date startDate;
	private int countReps;
	private Date endDate;
	private File file;
	private long uploadedSize;
	private long fileSize;
	private String fileName;
	private String link;
	private String secretKey;
	private String serverUrl;
	private Date expiryDate;
	private String sessionId;
	private Integer partSize;

	/**
	 * Only the base fields are set here, and uploadedSize starts at 0. link, secretKey, serverUrl,
	 * sessionId, partSize and expiryDate stay null until their setters run or a parcel fills them.
	 */
	public StoredFile(Integer id, Uri uri, UploadStatus status, Date startDate,
			Date endDate, int countReps, File file, long fileSize, String fileName) {
		super();
		this.id = id;
		this.uri = uri;
		this.status = status;
		this.startDate = startDate;
		this.endDate = endDate;
		this.countReps = countReps;
		this.uploadedSize = 0;
		this.file = file;
		this.fileSize = fileSize;
		this.fileName = fileName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Two records are equal when their ids match and their uris match, with null equal to null.
	 * Status, sizes and dates are ignored, so a record equals itself before and after an upload
	 * step.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof StoredFile))
			return false;
		StoredFile other = (StoredFile) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (uri == null) {
			if (other.uri != null)
				return false;
		} else if (!uri.equals(other.uri))
			return false;
		return true;
	}

	public int getCountReps() {
		return countReps;
	}

	public Date getEndDate() {
		return endDate;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

	public String getFileName() {
		return fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getLink() {
		return link;
	}

	public Integer getPartSize() {
		return partSize;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getSessionId() {
		return sessionId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public UploadStatus getStatus() {
		return status;
	}

	public long getUploadedSize() {
		return uploadedSize;
	}

	public double getUploadProgress() {
		return uploadProgress;
	}

	public Uri getUri() {
		return uri;
	}

	/**
	 * Mixes the same two fields that equals compares, so equal objects hash alike. Example: id 5
	 * with a null uri gives (5 + 31) * 31 + 0 = 1116.
	 */
	@Override
	public int hashCode() {
		return ((((id == null) ? 0 : id.hashCode()) + 31) * 31)
				+ ((uri != null) ? uri.hashCode() : 0);
	}

	public void setCountReps(int countReps) {
		this.countReps = countReps;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setPartSize(Integer partSize) {
		this.partSize = partSize;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setStatus(UploadStatus status) {
		this.status = status;
	}

	public void setUploadedSize(long uploadedSize) {
		this.uploadedSize = uploadedSize;
	}

	public void setUploadProgress(double uploadProgress) {
		this.uploadProgress = uploadProgress;
	}

	/**
	 * uri, status and file are dereferenced without null checks, so they must be set before
	 * parceling. A null link, key, server url or session id is written as "" and comes back as "",
	 * not null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// -1 marks a missing id, date or part size
		dest.writeInt(id == null ? -1 : id);
		dest.writeString(uri.toString());
		dest.writeString(status.name());
		dest.writeLong(startDate == null ? -1L : startDate.getTime());
		dest.writeLong(endDate == null ? -1L : endDate.getTime());
		dest.writeInt(countReps);
		// Only the absolute path is sent. The File is rebuilt from it on the other side.
		dest.writeString(file.getAbsolutePath());
		dest.writeLong(fileSize);
		dest.writeString(fileName);
		dest.writeString(link == null ? "" : link);
		dest.writeString(secretKey == null ? "" : secretKey);
		dest.writeString(serverUrl == null ? "" : serverUrl);
		// A null part size becomes -1 and stays null after reading.
		dest.writeInt(partSize == null ? -1 : partSize);
		dest.writeString(sessionId == null ? "" : sessionId);
		dest.writeLong(expiryDate == null ? -1L : expiryDate.getTime());
		// Written last, so it must also be read last.
		dest.writeLong(uploadedSize);
	}

	/**
	 * Reads fields in exactly the order writeToParcel wrote them. Any change to one side must be
	 * mirrored on the other.
	 */
	public static final Parcelable.Creator<StoredFile> CREATOR = new Creator<StoredFile>() {

		@Override
		public StoredFile createFromParcel(Parcel source) {
			Integer id = source.readInt();
			// Restores the -1 marker to a null id.
			if(id == -1) id = null;
			Uri uri = Uri.parse(source.readString());
			UploadStatus status = UploadStatus.valueOf(source.readString());
			long startTime = source.readLong();
			long endTime = source.readLong();
			int countReps = source.readInt();
			File file = new File(source.readString());
			long fileSize = source.readLong();
			String fileName = source.readString();
			// A time of -1 becomes a null date. Any other value, including 0, becomes a Date.
			StoredFile sf = new StoredFile(id, uri, status, startTime == -1 ? null : new Date(startTime),
					endTime == -1 ? null : new Date(endTime), countReps, file, fileSize, fileName);
			// Fields past the constructor's arguments are assigned directly in write order.
			sf.link = source.readString();
			sf.secretKey = source.readString();
			sf.serverUrl = source.readString();
			int partSize = source.readInt();
			// Leaves partSize null when the -1 marker was written.
			if(partSize != -1)
				sf.partSize = partSize;
			sf.sessionId = source.readString();
			long expiryTime = source.readLong();
			// Leaves expiryDate null when the -1 marker was written.
			if(expiryTime != -1)
				sf.expiryDate = new Date(expiryTime);
			sf.uploadedSize = source.readLong();
			return sf;
		}

		@Override
		public StoredFile[] newArray(int size) {
			return null;
		}
	};
}
