/*
 * Upload states, saved by enum name in parcels and database rows.
 */
package ru.symedor.filetonet.domain;

public enum UploadStatus {
	NOT_UPLOADED,
	UPLOADED,
	UPLOADING,
	ERROR_REPEATE,
	ERROR_CANCELED
}
