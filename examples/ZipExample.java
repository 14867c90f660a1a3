import java.io.File;
import java.io.IOException;

import rentevan.io.ZipUtils;

/**
 * Zips a file or directory with ZipUtils, then extracts the zip into a directory.
 * Run after the build as: java -cp target/classes examples/ZipExample.java SOURCE ZIP OUTDIR
 */
public class ZipExample {

    /**
     * Zips SOURCE into ZIP, then extracts ZIP into OUTDIR.
     *
     * @param args SOURCE, ZIP and OUTDIR.
     * @throws IOException if a file I/O error occurs.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java -cp target/classes examples/ZipExample.java SOURCE ZIP OUTDIR");
            System.exit(2);
        }
        File source = new File(args[0]);
        File zip = new File(args[1]);
        File outDir = new File(args[2]);
        ZipUtils.writeZip(source, zip);
        ZipUtils.extractZip(zip, outDir);
        System.out.println("Zipped " + source + " into " + zip + " and extracted it into " + outDir);
    }
}
