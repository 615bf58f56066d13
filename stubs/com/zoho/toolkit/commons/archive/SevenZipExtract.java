/* Stand-in for the 7-Zip archive toolkit (outside code, not available here): drives the 7z command of p7zip-full. */
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class SevenZipExtract {
    final Builder builder;

    private SevenZipExtract(Builder builder) {
        this.builder = builder;
    }

    public static class Builder {
        Path archiveFile;
        Path destination;
        List<String> entriesToInclude = new ArrayList<>();
        String password;

        public Builder archiveFile(Path archiveFile) { this.archiveFile = archiveFile; return this; }
        public Builder destination(Path destination) { this.destination = destination; return this; }
        public Builder entriesToInclude(List<String> entries) { if (entries != null) { entriesToInclude = entries; } return this; }
        public Builder password(String password) { this.password = password; return this; }

        public SevenZipExtract build() {
            if (archiveFile == null || destination == null) {
                throw new IllegalStateException("archive file and destination are required");
            }
            return new SevenZipExtract(this);
        }
    }
}
