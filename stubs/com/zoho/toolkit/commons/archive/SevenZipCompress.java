/* Stand-in for the 7-Zip archive toolkit (outside code, not available here): drives the 7z command of p7zip-full. */
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class SevenZipCompress {
    public enum Level {
        Store
    }

    final Builder builder;

    private SevenZipCompress(Builder builder) {
        this.builder = builder;
    }

    public static class Builder {
        Path archiveFile;
        Path baseDirectory;
        List<String> entriesToInclude = new ArrayList<>();
        List<String> entriesToExclude = new ArrayList<>();
        Level level;
        char[] password;
        boolean validateExtension = true;

        public Builder archiveFile(Path archiveFile) { this.archiveFile = archiveFile; return this; }
        public Builder baseDirectory(Path baseDirectory) { this.baseDirectory = baseDirectory; return this; }
        public Builder entriesToInclude(List<String> entries) { if (entries != null) { entriesToInclude = entries; } return this; }
        public Builder validateExtension(boolean validate) { this.validateExtension = validate; return this; }
        public Builder level(Level level) { this.level = level; return this; }
        public Builder password(char[] password) { this.password = password; return this; }
        public Builder baseDirInclusion(BaseDirInclusion inclusion) { return this; }
        public Builder entriesToExcludeRecursively(List<String> entries) { entriesToExclude = entries; return this; }

        public SevenZipCompress build() {
            if (archiveFile == null || baseDirectory == null) {
                throw new IllegalStateException("archive file and base directory are required");
            }
            if (validateExtension && !archiveFile.toString().endsWith(".7z")) {
                throw new IllegalStateException("archive file must end in .7z: " + archiveFile);
            }
            return new SevenZipCompress(this);
        }
    }
}
