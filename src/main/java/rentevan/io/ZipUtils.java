package rentevan.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Utility methods for manipulating zip files.
 */
public final class ZipUtils {

    /**
     * List of illegal file names characters.
     */
    public static final char[] ILLEGAL_CHARACTERS = {
        '\n', '\r', '\t', '\u0000', '\f', '`', '?', '*', '<', '>', '|', '\"', ':',
        '~', '@', '!', '#', '[', ']', '=', '+', ';', ','
    };
    /**
     * Internal buffer size used by "in memory" file transfers.
     */
    private static final int BUFFER_SIZE = 2048;

    /**
     * Private constructor so this class can't be instantiated.
     */
    private ZipUtils() {
    }

    /**
     * This method cleans up "file names" by removing disallowed characters like
     * "?" and replacing them with underscore "_".
     *
     * @param name The file name to clean up.
     * @return The cleaned up version of the input name.
     */
    public static String cleanFileName(String name) {

        if (name.length() == 0) {
            return name;
        }

        for (char c : ILLEGAL_CHARACTERS) {
            name = name.replace(c, '_');
        }

        return name;
    }

    /**
     * This method checks for "illegal" characters in the input "name".
     *
     * @param name The file name to check.
     * @return True if some illegal characters were found in the passed in
     * "name".
     */
    public static boolean hasIllegalChars(String name) {

        if (name.length() == 0) {
            return false;
        }

        for (char c : ILLEGAL_CHARACTERS) {
            if (name.indexOf(c) >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Zips the given file or directory and writes it to the given output.
     *
     * @param fileOrDir The file to zip up, or directory to zip up all the files
     * that it contains.
     * @param out An output stream to write the zip file to.
     * @param zipLevel the compression level (0-9).
     * @throws java.io.IOException if a file I/O error occurs.
     */
    public static void writeZip(File fileOrDir, OutputStream out, int zipLevel) throws IOException {

        Objects.requireNonNull(fileOrDir, "fileOrDir == null");
        Objects.requireNonNull(out, "out == null");

        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            zos.setLevel(zipLevel);
            if (fileOrDir.isDirectory()) {
                addDir(null, fileOrDir, zos, new byte[BUFFER_SIZE]);
            } else {
                addFile(null, fileOrDir, zos, new byte[BUFFER_SIZE]);
            }
        }
    }

    /**
     * Zips the given file or directory and writes it to the given output.
     *
     * @param fileOrDir The file to zip up, or directory to zip up all the files
     * that it contains.
     * @param zipFile The name of the zip file to write.
     * @param zipLevel the compression level (0-9).
     * @throws java.io.IOException if a file I/O error occurs.
     */
    public static void writeZip(File fileOrDir, File zipFile, int zipLevel)
            throws IOException {

        Objects.requireNonNull(fileOrDir, "fileOrDir == null");
        Objects.requireNonNull(zipFile, "zipFile == null");

        try (OutputStream os = new FileOutputStream(zipFile)) {
            writeZip(fileOrDir, os, zipLevel);
        }
    }

/**
	 * Zips the given file or directory and writes it to the given output.
	 * @param fileOrDir The file to zip up, or directory to zip up all the files that it contains.
	 * @param zipFile The name of the zip file to write.
     * @throws java.io.IOException if a file I/O error occurs.
	 */
	public static void writeZip(File fileOrDir, File zipFile)
		throws IOException {
            
            Objects.requireNonNull(fileOrDir, "fileOrDir == null");
            Objects.requireNonNull(zipFile, "zipFile == null");

            writeZip(fileOrDir, zipFile, Deflater.DEFAULT_COMPRESSION);
	}


/**
	 * This method reads the input zip file's content from the input stream and extracts the files into the given output
     * directory.
	 * @param input The input stream to read the zip file from.
	 * @param outDir The directory to place the extracted files into.
     * @throws java.io.IOException if a file I/O error occurs.
	 */
	public static void extractZip(InputStream input, File outDir)
		throws IOException {
            
            Objects.requireNonNull(input, "input == null");
            Objects.requireNonNull(outDir, "outDir == null");

		ZipEntry entry;
		String name;

		try ( ZipInputStream zis = new ZipInputStream(input)) {

			while ((entry = zis.getNextEntry()) != null) {
				name = cleanFileName(entry.getName());

				if (entry.isDirectory()) {
					File d = resolveEntry(outDir, name);
					if (!d.exists()) {
						d.mkdirs();
					}
				} else {
					File file = resolveEntry(outDir, name);
					File dir = file.getParentFile();
					if (dir != null && !dir.exists()) {
						dir.mkdirs();
					}
					try ( FileOutputStream fos = new FileOutputStream(file)) {
						byte[] buffer = new byte[BUFFER_SIZE];
						int len;
						while ((len = zis.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
					}
				}
			}
		}

	}

	/**
	 * Resolves a zip entry name against the output directory, rejecting names that would
	 * place the entry outside of that directory.
	 * @param outDir The directory to place the extracted files into.
	 * @param name The cleaned up entry name.
	 * @return The file the entry should be written to.
     * @throws java.io.IOException if the entry lies outside of the output directory.
	 */
	private static File resolveEntry(File outDir, String name)
		throws IOException {

		File file = new File(outDir, name);
		String dirPath = outDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator)) {
			throw new IOException("Zip entry is outside of the target directory: " + name);
		}
		return file;
	}


/**
	 * This method reads the input zip file and extracts the files into the given output directory.
	 * @param zipFile The zip file to read from.
	 * @param outDir The directory to place the extracted files into.
     * @throws java.io.IOException if a file I/O error occurs.
	 */
	public static void extractZip(File zipFile, File outDir)
		throws IOException {
            
            Objects.requireNonNull(zipFile, "zipFile == null");
            Objects.requireNonNull(outDir, "outDir == null");

		try ( FileInputStream fis = new FileInputStream(zipFile)) {
			extractZip(fis, outDir);
		}

	}

	/**
	 * This method adds the contents of the given directory to the zip file being created.
	 * @param rootPath The path that is currently being added to the zip file.
	 * @param dir The directory to add.
	 * @param zos The zip output stream to add the given directory's contents to.
	 * @param buffer Some buffer to read data while the input directory is being read.
     * @throws java.io.IOException if a file I/O error occurs.
	 */
	private static void addDir(String rootPath, File dir, ZipOutputStream zos, byte[] buffer)
		throws IOException {

		if (rootPath == null)
			rootPath = "";

		File[] dirList = dir.listFiles();

		for (File f : dirList) {
			if (f.isDirectory()) {
				String subPath = rootPath + cleanFileName(f.getName()) + "/";
				ZipEntry anEntry = new ZipEntry(subPath);
				zos.putNextEntry(anEntry);
				addDir(subPath, f, zos, buffer);
			} else {
				addFile(rootPath, f, zos, buffer);
			}
		}
	}

	/**
	 * This method adds the given file to the zip file being created.
	 * @param rootPath The path that is currently being added to the zip file, or null.
	 * @param file The file to add.
	 * @param zos The zip output stream to add the given file to.
	 * @param buffer Some buffer to read data while the input file is being read.
     * @throws java.io.IOException if a file I/O error occurs.
	 */
	private static void addFile(String rootPath, File file, ZipOutputStream zos, byte[] buffer)
		throws IOException {

		if (hasIllegalChars(file.getName()))
			return;

            try ( FileInputStream fis = new FileInputStream(file)) {
                if (rootPath == null)
                    rootPath = "";
                ZipEntry anEntry = new ZipEntry(rootPath + file.getName());
                zos.putNextEntry(anEntry);
                int bytesIn;
                while ((bytesIn = fis.read(buffer)) != -1) {
                    zos.write(buffer, 0, bytesIn);
                }
            }
	}

}
