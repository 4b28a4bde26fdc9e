/*
 * Keeps a single shared service that turns file-level requests into calls on one StoredFileDao, so
 * the rest of the app never builds that DAO itself. Several methods first build an SQL filter
 * string from the DAO's column constants and upload-status names, then pass it to the DAO's delete
 * or query method. merge chooses between insert and update by whether the file already has an id.
 */
package ru.symedor.filetonet.service;

import android.content.Context;

import java.util.List;

import ru.symedor.filetonet.domain.StoredFile;
import ru.symedor.filetonet.domain.UploadStatus;
import ru.symedor.filetonet.persistence.StoredFileDao;

public class FileManagementService {
	
	private static volatile FileManagementService fileManagementService;
	
	private StoredFileDao storedFileDao;
	
	/**
	 * Double-checked locking: the unsynchronized read serves the common case, and the second null
	 * check inside the lock stops two threads from both building an instance. The volatile field
	 * is what makes a published instance visible to other threads.
	 */
	public static FileManagementService getFileManagementService(Context context) {
		if (fileManagementService != null) {
			return fileManagementService;
		}
		
		synchronized (FileManagementService.class) {
			if (fileManagementService == null) {
				fileManagementService = new FileManagementService(context);
			}
			return fileManagementService;
		}
	}
	
	private FileManagementService(Context context) {
		storedFileDao = new StoredFileDao(context);
	}
	
	public void addFileNameColumn() {
		storedFileDao.addFileNameColumn();
	}
	
	public void addFileSizeColumn() {
		storedFileDao.addFileSizeColumn();
	}
	
	public void delete(StoredFile file) {
		storedFileDao.delete(file);
	}
	
	/**
	 * Null or empty input returns before any filter is built, so the DAO is never called with an
	 * empty "in ()" list.
	 */
	public void deleteAllBySessions(List<String> sessions) {
		if (sessions == null || sessions.isEmpty()) {
			return;
		}
		
		// For sessions ["a","b"] the filter becomes SESSION_ID in ('a','b'), using the DAO's
		// column name. A null entry is written as 'null'.
		StringBuilder filter = new StringBuilder();
		filter.append(StoredFileDao.SESSION_ID).append(" in (");
		int i = 0;
		for (String s : sessions) {
			if (i > 0) {
				filter.append(",");
			}
			// quotes are doubled so a value cannot break out of the SQL literal
			filter.append("'").append(s == null ? null : s.replace("'", "''")).append("'");
			i ++;
		}
		filter.append(")");
		
		storedFileDao.delete(filter.toString());
	}
	
	public StoredFile getFileById(Integer id) {
		return storedFileDao.getFileById(id);
	}
	
	public List<StoredFile> getFiles() {
		return storedFileDao.getFiles(null);
	}
	
	/**
	 * idFilter is pasted into the SQL as it is, so it must already be a parenthesised list such as
	 * (3,7). A null or empty value drops the id clause.
	 */
	public List<StoredFile> getFilesForUpload(String idFilter) {
		// (status not in ('UPLOADED', 'ERROR_CANCELED')) and (_id in idFilter)
		
		StringBuilder filter = new StringBuilder();
		filter.append(StoredFileDao.STATUS).append(" not in ")
			.append("('").append(UploadStatus.UPLOADED.name()).append("', '")
			.append(UploadStatus.ERROR_CANCELED.name()).append("')");
		if (idFilter != null && idFilter.length() > 0) {
			filter.append(" and ").append("_id").append(" in ").append(idFilter);
		}
		return storedFileDao.getFiles(filter.toString());
	}
	
	public List<StoredFile> getUploadedFiles() {
		StringBuilder filter = new StringBuilder();
		// The pattern holds no wildcard, so only rows whose status matches the UPLOADED name are
		// returned.
		filter.append(StoredFileDao.STATUS).append(" like ")
			.append("'").append(UploadStatus.UPLOADED.name()).append("'");
		return storedFileDao.getFiles(filter.toString());
	}

	/**
	 * A new row's generated id is written back into the same object, which is narrowed from long
	 * to int. The object is returned so callers can chain on it.
	 */
	public StoredFile merge(StoredFile file) {
		if (file.getId() == null) {
			Long id = storedFileDao.create(file);
			file.setId(id.intValue());
		} else {
			storedFileDao.update(file);
		}
		
		return file;
	}

}
