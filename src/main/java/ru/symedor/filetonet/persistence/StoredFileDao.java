/*
 * Stores StoredFile records in a SQLite table. create inserts a new upload, update rewrites a row
 * by _id, and getFileById and getFiles turn rows back into objects. Each database call runs inside
 * synchronized(this), but cursors are read and closed outside the lock. Absent dates and part
 * sizes are kept as 0, -1 or NULL, and all three read back as null. The two add-column methods
 * extend an existing table with the file name and size columns.
 */
package ru.symedor.filetonet.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.symedor.filetonet.domain.StoredFile;
import ru.symedor.filetonet.domain.UploadStatus;
import ru.prpaha.utilcommons.filesystem.FileOperations;

public class StoredFileDao extends BaseDao<StoredFile> {
	
	/**
	 * Used when rebuilding rows to turn each stored Uri back into a File.
	 */
	private Context context;

	public StoredFileDao(Context context) {
		super(context, STORED_FILE_TABLE_NAME);
		this.context = context;
	}
	
	/**
	 * SQLite rejects adding a column whose name already exists, so this must only run against a
	 * table that lacks file_name.
	 */
	public void addFileNameColumn() {
		StringBuilder query = new StringBuilder();
		query.append("ALTER TABLE ").append(TABLE_NAME);
		query.append(" ADD COLUMN ").append(FILE_NAME)
				.append(" VARCHAR(255)");
		// The lock serializes this DAO's statements with its other database calls.
		synchronized (this) {
			super.executeSQL(query.toString());
		}
	}
	
	/**
	 * Same rule as addFileNameColumn: fails if file_size is already present.
	 */
	public void addFileSizeColumn() {
		StringBuilder query = new StringBuilder();
		query.append("ALTER TABLE ").append(TABLE_NAME);
		query.append(" ADD COLUMN ").append(FILE_SIZE)
				.append(" NUMERIC");
		synchronized (this) {
			super.executeSQL(query.toString());
		}
	}

	/**
	 * Inserts only the base columns and always sets uploadedSize to 0. Link, key, server, session,
	 * expiry and part size stay NULL until update runs. uri, startDate and status must be non-null
	 * because they are dereferenced.
	 */
	public long create(final StoredFile file) {
		ContentValues cv = new ContentValues();
		cv.put(URI, file.getUri().toString());
		cv.put(COUNT_REPS, file.getCountReps());
		// A null end date is left out, so the column stays NULL and reads back as 0, which the
		// loaders treat as no date.
		if (file.getEndDate() != null)
			cv.put(END_DATE, file.getEndDate().getTime());
		cv.put(START_DATE, file.getStartDate().getTime());
		cv.put(STATUS, file.getStatus().name());
		cv.put(UPLOADED_SIZE, 0);
		cv.put(FILE_SIZE, file.getFileSize());
		cv.put(FILE_NAME, file.getFileName());
		synchronized (this) {
			return save(cv);
		}
	}

	/**
	 * Returns the first row with this _id, or null when none matches. The id is concatenated into
	 * the where clause, so a null id yields "_id=null", which matches no row.
	 */
	public StoredFile getFileById(final Integer id) {
		Cursor c;
		synchronized (this) {
			// Only fetching the cursor is locked. Reading and closing it happen afterwards.
			c = getCursor(null, "_id=" + id, null);
		}
		StoredFile file;
		try {
			if (c.moveToFirst()) {
				int uriIdx = c.getColumnIndex(URI);
				int fileSizeIdx = c.getColumnIndex(FILE_SIZE);
				int fileNameIdx = c.getColumnIndex(FILE_NAME);
				int statusIdx = c.getColumnIndex(STATUS);
				int startDateIdx = c.getColumnIndex(START_DATE);
				int endDateIdx = c.getColumnIndex(END_DATE);
				int countRepsIdx = c.getColumnIndex(COUNT_REPS);
				int linkIdx = c.getColumnIndex(LINK);
				int secretKeyIdx = c.getColumnIndex(SECRET_KEY);
				int serverUrlIdx = c.getColumnIndex(SERVER_URL);
				int sessionIdIdx = c.getColumnIndex(SESSION_ID);
				int partSizeIdx = c.getColumnIndex(PART_SIZE);
				int expiryIdx = c.getColumnIndex(EXPIRY_DATE);
				int uploadedSizeIdx = c.getColumnIndex(UPLOADED_SIZE);
				// The loop returns on its first pass, so at most one row is turned into an object.
				while (!c.isAfterLast()) {
					Uri uri = Uri.parse(c.getString(uriIdx));
					UploadStatus status = UploadStatus.valueOf(c
							.getString(statusIdx));
					long startTime = c.getLong(startDateIdx);
					long endTime = c.getLong(endDateIdx);
					int countReps = c.getInt(countRepsIdx);
					File prFile = FileOperations.getFileFromUri(context, uri);
					long fileSize = c.getLong(fileSizeIdx);
					String fileName = c.getString(fileNameIdx);
					// The start time is always wrapped, even 0. An end time of 0 (NULL) or -1
					// becomes null.
					file = new StoredFile(id, uri, status,
							new Date(startTime), endTime == 0 || endTime == -1 ? null : new Date(
									endTime), countReps, prFile, fileSize, fileName);
					String link = c.getString(linkIdx);
					file.setLink(link);
					String secretKey = c.getString(secretKeyIdx);
					file.setSecretKey(secretKey);
					String serverUrl = c.getString(serverUrlIdx);
					file.setServerUrl(serverUrl);
					String sessionId = c.getString(sessionIdIdx);
					file.setSessionId(sessionId);
					long expiryTime = c.getLong(expiryIdx);
					// update writes 0 for a missing expiry, and -1 is the parcel marker; both mean
					// no date.
					if (expiryTime != 0 && expiryTime != -1)
						file.setExpiryDate(new Date(expiryTime));
					int partSize = c.getInt(partSizeIdx);
					// A NULL part size reads as 0, so 0 and -1 both leave it null.
					if (partSize != 0 && partSize != -1)
						file.setPartSize(partSize);
					long uploadedSize = c.getLong(uploadedSizeIdx);
					// Negative uploaded sizes are clamped to 0 before use.
					if (uploadedSize < 0)
						uploadedSize = 0;
					file.setUploadedSize(uploadedSize);
					return file;
				}
			}
		} finally {
			// Closes the cursor on every path, including the early return above.
			c.close();
		}
		return null;
	}

	/**
	 * filter is passed as the raw where clause. Rows come newest start date first, and the result
	 * is an empty list when nothing matches.
	 */
	public List<StoredFile> getFiles(String filter) {
		Cursor c;
		synchronized (this) {
			c = getCursor(null, filter, START_DATE + " DESC");
		}
		List<StoredFile> result = new ArrayList<>();
		try {
			if (c.moveToFirst()) {
				int idIdx = c.getColumnIndex("_id");
				int uriIdx = c.getColumnIndex(URI);
				int fileSizeIdx = c.getColumnIndex(FILE_SIZE);
				int fileNameIdx = c.getColumnIndex(FILE_NAME);
				int statusIdx = c.getColumnIndex(STATUS);
				int startDateIdx = c.getColumnIndex(START_DATE);
				int endDateIdx = c.getColumnIndex(END_DATE);
				int countRepsIdx = c.getColumnIndex(COUNT_REPS);
				int linkIdx = c.getColumnIndex(LINK);
				int secretKeyIdx = c.getColumnIndex(SECRET_KEY);
				int serverUrlIdx = c.getColumnIndex(SERVER_URL);
				int sessionIdIdx = c.getColumnIndex(SESSION_ID);
				int partSizeIdx = c.getColumnIndex(PART_SIZE);
				int expiryIdx = c.getColumnIndex(EXPIRY_DATE);
				int uploadedSizeIdx = c.getColumnIndex(UPLOADED_SIZE);
				while (!c.isAfterLast()) {
					// The id comes from the row here, unlike getFileById, which reuses its
					// argument.
					int id = c.getInt(idIdx);
					Uri uri = Uri.parse(c.getString(uriIdx));
					UploadStatus status = UploadStatus.valueOf(c
							.getString(statusIdx));
					long startTime = c.getLong(startDateIdx);
					long endTime = c.getLong(endDateIdx);
					int countReps = c.getInt(countRepsIdx);
					File prFile = FileOperations.getFileFromUri(context, uri);
					long fileSize = c.getLong(fileSizeIdx);
					String fileName = c.getString(fileNameIdx);
					StoredFile file = new StoredFile(id, uri, status,
							new Date(startTime), endTime == 0 || endTime == -1 ? null : new Date(
									endTime), countReps, prFile, fileSize, fileName);
					String link = c.getString(linkIdx);
					file.setLink(link);
					String secretKey = c.getString(secretKeyIdx);
					file.setSecretKey(secretKey);
					String serverUrl = c.getString(serverUrlIdx);
					file.setServerUrl(serverUrl);
					String sessionId = c.getString(sessionIdIdx);
					file.setSessionId(sessionId);
					long expiryTime = c.getLong(expiryIdx);
					if (expiryTime != 0 && expiryTime != -1)
						file.setExpiryDate(new Date(expiryTime));
					int partSize = c.getInt(partSizeIdx);
					if (partSize != 0 && partSize != -1)
						file.setPartSize(partSize);
					long uploadedSize = c.getLong(uploadedSizeIdx);
					if (uploadedSize < 0)
						uploadedSize = 0;
					file.setUploadedSize(uploadedSize);
					result.add(file);
					// Advancing is required; without it isAfterLast never turns true and the loop
					// never ends.
					c.moveToNext();
				}
				return result;
			}
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Rewrites every stored column of the row with this object's _id. uploadProgress has no column
	 * and is not written.
	 */
	public void update(StoredFile file) {
		ContentValues cv = new ContentValues();
		cv.put(URI, file.getUri().toString());
		cv.put(COUNT_REPS, file.getCountReps());
		// When endDate is null the column is not touched, so any end time already stored is kept.
		if (file.getEndDate() != null)
			cv.put(END_DATE, file.getEndDate().getTime());
		cv.put(START_DATE, file.getStartDate().getTime());
		cv.put(STATUS, file.getStatus().name());
		cv.put(LINK, file.getLink());
		cv.put(SECRET_KEY, file.getSecretKey());
		cv.put(SERVER_URL, file.getServerUrl());
		cv.put(SESSION_ID, file.getSessionId());
		// A missing expiry is stored as 0, which the loaders read back as null.
		if (file.getExpiryDate() == null)
			cv.put(EXPIRY_DATE, 0);
		else
			cv.put(EXPIRY_DATE, file.getExpiryDate().getTime());
		// A null part size is stored as NULL and reads back as 0, which the loaders treat as
		// unset.
		cv.put(PART_SIZE, file.getPartSize());
		cv.put(UPLOADED_SIZE, file.getUploadedSize());
		cv.put(FILE_SIZE, file.getFileSize());
		cv.put(FILE_NAME, file.getFileName());
		synchronized (this) {
			update(cv, "_id=" + String.valueOf(file.getId()));
		}
	}

	/**
	 * Creates the table only if it is absent, already with file_name and file_size. On a table
	 * made here, the add-column methods would hit duplicate columns.
	 */
	@Override
	protected void setUp() {
		StringBuilder query = new StringBuilder();
		query.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME);
		query.append(" (");
		// Supplies the integer ids that the loaders read and that update uses in its where clause.
		query.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		query.append(", ").append(URI).append(" VARCHAR(255)");
		query.append(", ").append(FILE_SIZE)
				.append(" NUMERIC");
		query.append(", ").append(FILE_NAME)
				.append(" VARCHAR(255)");
		query.append(", ").append(STATUS).append(" VARCHAR(25)");
		query.append(", ").append(START_DATE).append(" NUMERIC");
		query.append(", ").append(END_DATE).append(" NUMERIC");
		query.append(", ").append(COUNT_REPS).append(" INTEGER");
		query.append(", ").append(LINK).append(" VARCHAR(255)");
		query.append(", ").append(SECRET_KEY).append(" VARCHAR(255)");
		query.append(", ").append(SERVER_URL).append(" VARCHAR(255)");
		query.append(", ").append(SESSION_ID).append(" VARCHAR(255)");
		query.append(", ").append(EXPIRY_DATE).append(" NUMERIC");
		query.append(", ").append(PART_SIZE).append(" INTEGER");
		query.append(", ").append(UPLOADED_SIZE).append(" NUMERIC");
		query.append(")");
		synchronized (this) {
			super.executeSQL(query.toString());
		}
	}
}
