/*
 * Expands a path pattern whose components may contain '*' and '?' into a sorted array of matching
 * paths. The pattern is split into components, and collectFiles matches one component per
 * directory level, recursing into each match.
 */
package ca.selmetor.ict.nlp.structpred.Common.IO;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DirWalker {

	public static String[] listGlob(String sPattern) {
		List<String> lsParts = new ArrayList<String>();
		String sPath = sPattern;
		String sRoot = ".";
		while (sPath != null) {
			File f = new File(sPath);
			if (f.isAbsolute() && f.getParent() == null) {
				sRoot = sPath;
				break;
			}
			lsParts.add(f.getName());
			sPath = f.getParent();
		}
		Collections.reverse(lsParts);
		List<String> lsFiles = new ArrayList<String>();
		if (lsParts.isEmpty()) {
			lsFiles.add(sRoot);
		} else {
			collectFiles(sRoot,lsParts,lsFiles);
		}
		String[] toRet = lsFiles.toArray(new String[0]);
		Arrays.sort(toRet);
		return toRet;
	}
	private static void collectFiles(final String sFilePrefix, final List<String> lsParts, List<String> lsFiles) {
		final String glob = lsParts.get(0);
		String dir = sFilePrefix;
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.matches(DirWalker.globToRegex(glob));
			}
		};
		String[] rgsMatches = new File(dir).list(filter);
		// File.list never returns "." or "..", so such components are kept literally whenever the
		// directory could be listed.
		if (rgsMatches != null && (glob.equals(".") || glob.equals(".."))) {
			rgsMatches = new String[] { glob };
		}
		if (rgsMatches == null) {
			// dir is not a directory, nothing can match below it
			return;
		}
		if (lsParts.size() > 1) {
			for (String toExtend : rgsMatches) {
				collectFiles(new File(dir, toExtend).getPath(), lsParts.subList(1,lsParts.size()),lsFiles);
			}
		} else {
			for (String file : rgsMatches) {
				lsFiles.add(new File(dir,file).getPath());
			}
		}
	}

	/**
	 * Only '*', '?', '.' and '\' are translated, and other characters pass through unchanged:
	 * "a*.txt" becomes "^a.*\.txt$".
	 */
	public static String globToRegex(String glob) {
		String out = "^";
		for(int i = 0; i < glob.length(); ++i) {
			final char c = glob.charAt(i);
			switch(c) {
			case '*': out += ".*"; break;
			case '?': out += '.'; break;
			case '.': out += "\\."; break;
			case '\\': out += "\\\\"; break;
			default: out += c;
			}
		}
		out += '$';
		return(out);
	}
}
