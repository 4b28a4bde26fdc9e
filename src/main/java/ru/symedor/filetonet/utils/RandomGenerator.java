/*
 * Builds random identifiers with the inherited doGenerate: a user id, and an archive name that
 * ends with the current time formatted by the shared pattern.
 */
package ru.symedor.filetonet.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.prpaha.utilcommons.AbstractGenerator;

public class RandomGenerator extends AbstractGenerator {
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat	dateFormat	= new SimpleDateFormat("HHmm_ddMMyy");
	
	public static String generateArchName() {
		return doGenerate(6, 0) + "_" + dateFormat.format(new Date());
	}
	
	public static String generateUserId() {
		return doGenerate(16, 0);
	}
	
}
