/* Stand-in for the 7-Zip archive toolkit (outside code, not available here): drives the 7z command of p7zip-full. */
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;

public class SevenZip {
    public static SevenZipArchiver archiverBaseDir(Path baseDir) {
        return new SevenZipArchiver(baseDir);
    }

    public static SevenZipCompress.Builder compressBuilder() {
        return new SevenZipCompress.Builder();
    }

    public static SevenZipExtract.Builder extractBuilder() {
        return new SevenZipExtract.Builder();
    }
}
