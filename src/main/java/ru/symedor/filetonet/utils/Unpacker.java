/*
 * Brings stored app data up to date from a given earlier program version; GetContentActivity
 * passes the stored version when it differs from the installed build. A value of -1 is treated as
 * a fresh install: a new user id is stored and the column step is skipped. Versions 7000 to 7003
 * add size and name columns and fill them for every stored file. Every listed version ends by
 * resetting the rate date, and a version not listed does nothing.
 */
package ru.symedor.filetonet.utils;

import android.content.Context;

import java.io.File;
import java.util.Date;
import java.util.List;

import ru.symedor.filetonet.domain.StoredFile;
import ru.symedor.filetonet.service.FileManagementService;
import ru.symedor.filetonet.service.LocalContext;
import ru.prpaha.utilcommons.filesystem.FileOperations;

public class Unpacker {
	private Context							context;
	private int									oldVersion;
	private FileManagementService	fileManagementService;
	private LocalContext					lContext;
	
	public Unpacker(final Context context, final int oldVersion) {
		super();
		this.context = context;
		this.oldVersion = oldVersion;
		this.fileManagementService = FileManagementService.getFileManagementService(context);
		this.lContext = LocalContext.getInstance(context);
	}
	
	public void unpack() {
		boolean updating = true;
		// cases fall through so that an older version gets every later migration step
		switch (oldVersion) {
			case -1:
				LogUtil.logDebug("Install", this);
				String userId = RandomGenerator.generateUserId();
				lContext.setUserId(userId);
				updating = false;
			case 7000:
			case 7001:
			case 7002:
			case 7003:
				// Any exception from the column step is ignored, so control still falls through to
				// the rate-date step.
				if (updating)
					try {
						addFileSizeAndFileNameColumn();
						LogUtil.logDebug("Add FileSize and FileName columns", this);
					} catch (Exception e) {
					}
			case 7004:
			case 7005:
			case 7006:
				lContext.setRateDate(new Date());
		}
	}
	
	private void addFileSizeAndFileNameColumn() {
		fileManagementService.addFileSizeColumn();
		fileManagementService.addFileNameColumn();
		List<StoredFile> files = fileManagementService.getFiles();
		for (StoredFile file : files) {
			File prFile = FileOperations.getFileFromUri(context, file.getUri());
			// A file missing on disk gets size 0 and the name Error, so one lost file does not
			// stop the loop.
			file.setFileSize(prFile.exists() ? prFile.length() : 0l);
			file.setFileName(prFile.exists() ? prFile.getName() : "Error");
			fileManagementService.merge(file);
		}
	}
}
