/* Stand-in for the 7-Zip archive toolkit (outside code, not available here): drives the 7z command of p7zip-full. */
package com.zoho.toolkit.commons.archive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class SevenZipArchiver {
    private final String executable;

    SevenZipArchiver(Path baseDir) {
        File bundled = baseDir.resolve("7z").toFile();
        executable = bundled.canExecute() ? bundled.getPath() : "7z";
    }

    public void compress(SevenZipCompress compress) throws IOException, InterruptedException {
        SevenZipCompress.Builder b = compress.builder;
        List<String> cmd = new ArrayList<>(List.of(executable, "a", "-t7z", "-y"));
        if (b.level == SevenZipCompress.Level.Store) {
            cmd.add("-mx0");
        }
        if (b.password != null) {
            cmd.add("-p" + new String(b.password));
            cmd.add("-mhe=on");
        }
        for (String exclude : b.entriesToExclude) {
            cmd.add("-xr!" + exclude);
        }
        cmd.add(b.archiveFile.toAbsolutePath().toString());
        cmd.addAll(b.entriesToInclude.isEmpty() ? List.of("*") : b.entriesToInclude);
        // Exit code 1 is a warning, for example an entry to include that does not exist.
        run(cmd, b.baseDirectory.toFile(), 1);
    }

    public void extract(SevenZipExtract extract) throws IOException, InterruptedException {
        SevenZipExtract.Builder b = extract.builder;
        List<String> cmd = new ArrayList<>(List.of(executable, "x", "-y", "-o" + b.destination.toAbsolutePath()));
        if (b.password != null) {
            cmd.add("-p" + b.password);
        }
        cmd.add(b.archiveFile.toAbsolutePath().toString());
        cmd.addAll(b.entriesToInclude);
        run(cmd, null, 0);
    }

    /** True when the archive's entries or headers are password protected; an unreadable file throws. */
    public boolean isEncrypted(Path archive) throws IOException, InterruptedException {
        String output;
        try {
            output = run(List.of(executable, "l", "-slt", "-p", archive.toAbsolutePath().toString()), null, 0);
        } catch (IOException ex) {
            // Encrypted headers cannot be listed without the password.
            if (ex.getMessage().contains("Wrong password")) {
                return true;
            }
            throw ex;
        }
        return output.contains("Encrypted = +");
    }

    private static String run(List<String> cmd, File dir, int highestAcceptedExitCode) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectInput(new File("/dev/null")).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int exitCode = p.waitFor();
        if (exitCode > highestAcceptedExitCode) {
            throw new IOException("7z exited with " + exitCode + ": " + output);
        }
        return output;
    }
}
