/*
 * Unchecked wrapper that lets I/O failures escape Iterator methods, which cannot throw
 * IOException.
 */
package ca.selmetor.ict.nlp.structpred.Common.IO;

import java.io.IOException;

public class FileEnumException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public FileEnumException(Exception e) { super(e); }
	public FileEnumException(String string, IOException e) {
		super(string,e);
	}
}
