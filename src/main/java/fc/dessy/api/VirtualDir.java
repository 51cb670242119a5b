package fc.dessy.api;

import fc.dessy.Translations;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.StringUtil;
import fc.util.log.Log;
import fc.util.midp.io.File;

/**
 * Checks on files and names of the virtual directory hierarchy.
 *
 */
public class VirtualDir {

	/**
	 * Checks if a nonexistent file is a virtual file: its name is lowercase and is
	 * either a virtual directory name or a name ending in ':'.
	 * @param f The given SyxawFile.
	 */
	public static boolean isVirtualFile(SyxawFile f) {
		if (f == null)
			return false;

		// An existing file is never virtual.
		if (f.exists())
			return false;

		final SyxawFile p = f.getParentFile();
		final String fname = f.getName();

		if (fname == null) {
			Log.log("asking about a null file in ispv: parent="+p+" fname="+fname, Log.WARNING);
			return false;
		}

		if (p == null)
			return false;

		// Recurses upward until an existing ancestor is reached. Below a virtual parent, that
		// parent must be "virtual:" or "metadata:", and the child must not be either name.
		// Example: "docs/virtual:/author:" passes, while "docs/author:/x:" fails.
		if (isVirtualFile(p)) {
			if (!isVirtualName(p.getName())) {
				return false;
			}
			if (isVirtualName(fname)) {
				return false;
			}
		}

		// Only lowercase names qualify.
		if (!fname.toLowerCase().equals(fname))
			return false;

		if (!isVirtualName(fname)) {
			if (fname.length()==0)
				return false;
			else if (fname.charAt(fname.length()-1) != ':')
				return false;
			else {
				// The name body may hold only letters, digits and '-', so "last-modified:" passes.
				// A bare ":" also passes, since its body is empty.
				char[] body = fname.substring(0,fname.length()-1).toCharArray();
				for (int i=0; i<body.length; i++) {
					if (!StringUtil.isAlphanumeric(body[i]) && body[i]!='-') {
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Applies the same rules as isVirtualFile to local files. The colon check comes after the body
	 * scan.
	 */
	public static boolean isVirtualFileLocal(File f) {
		if (f == null)
			return false;

		if (f.exists())
			return false;

		File p = f.getParentFile();
		String fname = f.getName();

		if (fname == null) {
			Log.log("asking about a null file in ispv: parent="+p+" fname="+fname, Log.WARNING);
			return false;
		}

		if (p == null)
			return false;

		if (isVirtualFileLocal(p)) {
			if (!isVirtualName(p.getName())) {
				return false;
			}
			if (isVirtualName(fname)) {
				return false;
			}
		}

		if (!fname.toLowerCase().equals(fname))
			return false;

		if (!isVirtualName(fname)) {
			if (fname.length()==0)
				return false;
			char[] body = fname.substring(0,fname.length()-1).toCharArray();
			for (int i=0; i<body.length; i++) {
				if (!StringUtil.isAlphanumeric(body[i]) && body[i]!='-') {
					return false;
				}
			}
			if (fname.charAt(fname.length()-1) != ':') {
				return false;
			}
		}

		return true;
	}

	/**
	 * An orphan is a nonexistent, non-section name directly under a virtual section directory.
	 * Example: "docs/author:/smith".
	 */
	public static boolean isOrphanFile(SyxawFile f) {
		if (f == null) {
			Log.log("asking about a null file in isvv: file="+f, Log.WARNING);
			return false;
		}

		if (f.exists())
			return false;

		final SyxawFile p = f.getParentFile();
		final String fname = f.getName();

		if (fname == null) {
			// A null name falls through to false.
			Log.log("asking about a null file in isvv: parent="+p+" fname="+fname, Log.WARNING);
		} else if (isVirtualFile(p) && !isVirtualName(p.getName())) {
			// A real child of that name found through Syxaw means the file is not an orphan.
			SyxawFile g = Syxaw.getChild(p, fname);
			if (g.exists()) {
				return false;
			} else if (fname.length() == 0) {
				Exception e = new Exception("Checking status of file with 0 length name: "+p+"/"+fname);
				Log.log(e.getMessage(), Log.WARNING, e);
				return false;
			} else if (fname.charAt(fname.length()-1) != ':') {
				// orphan!
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Detects whether words under the given dir should be stemmed.
	 * @param dir
	 * @return true It is in stemmableDirs.
	 */
	public static boolean isStemmable(String dir) {
		if(dir==null) {
			Log.log("asking about a null file in stemmable: dir="+dir,Log.WARNING);
			return false;
		}
		
		// Exact, case-sensitive match against Translations.stemmableDirs.
		for(int i=0; i<Translations.stemmableDirs.length; i++) {
			if(dir.equals(Translations.stemmableDirs[i]))
				return true;
		}
		return false;
	}

	/**
	 * @param s The string to check.
	 * @return true if s is among the virtual directory names.
	 */
	public static boolean isVirtualName(String s) {
		if (s==null) {
			Log.log( "Null string given to isvirtual_umbrella: s=" + s, Log.WARNING );
			return false;
		}
		// These two names are the only umbrella directories, matched exactly.
		return s.equals("virtual:") || s.equals("metadata:");
	}

}
