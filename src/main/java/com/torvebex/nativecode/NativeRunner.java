/*
 * Runs a command-line executable shipped in the app's assets and returns its output. Unless a file
 * of that name already sits in the app's files directory, the asset is copied there and marked
 * executable first. The file is then started with the given arguments, and its stdout and stderr
 * are read together into memory until the stream ends. A nonzero exit status becomes an
 * IOException carrying that output.
 */
package com.torvebex.nativecode;

import android.content.Context;

import com.ixratec.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NativeRunner {


    /**
     * The copy must finish before launch, since launchForResult runs the file in the files
     * directory, not the asset.
     */
    public String run(String fileName, Context context, String... args) throws IOException {
        final File launchFile = copyIfNeed(fileName, context);
        return launchForResult(launchFile, args);
    }

    private String launchForResult(File launchFile, String... args) throws IOException {
        String[] cmd = new String[args.length + 1];
        cmd[0] = launchFile.getAbsolutePath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        // Merging stderr into stdout leaves a single stream to drain, so the child cannot stall
        // writing to an unread error pipe.
        Process process = new ProcessBuilder().command(cmd)
                .redirectErrorStream(true)
                .start();
        InputStream in = null;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            in = process.getInputStream();
            byte[] buf = new byte[1024];
            int len;
            // All output is read before waitFor, because waiting first could block for good once
            // the child fills the pipe buffer.
            while ((len = in.read(buf)) > 0) {
                bout.write(buf, 0, len);
            }
            try {
                process.waitFor();
                // On InterruptedException this exit check is skipped, and the output read so far
                // is still returned.
                if (process.exitValue() != 0) {
                    throw new IOException("Error on process invocation: " + new String(bout.toByteArray()));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } finally {
            // Runs on every exit path, including the IOException above.
            IOUtils.closeQuietly(in);
            process.destroy();
        }
        // Bytes are decoded with the platform default charset.
        return new String(bout.toByteArray());
    }

    /**
     * Keeps only the last path component, so "bin/ssd" is stored as ssd directly inside
     * getFilesDir().
     */
    private File copyIfNeed(String fileName, Context context) throws IOException {
        File filesDir = context.getFilesDir();
        String name = new File(fileName).getName();
        File launchFile = new File(filesDir.getAbsolutePath() + File.separatorChar + name);
        // The copy is skipped whenever a file already exists; a failed copy deletes its partial
        // file, so the next call copies again.
        if (!launchFile.exists()) {
            InputStream runIn = null;
            FileOutputStream runOut = null;
            try {
                runIn = context.getAssets().open(fileName);
                runOut = new FileOutputStream(launchFile);
                byte[] buf = new byte[1024];
                int len;
                while ((len = runIn.read(buf)) > 0) {
                    runOut.write(buf, 0, len);
                }
            } catch (IOException e) {
                launchFile.delete();
                throw e;
            } finally {
                IOUtils.closeQuietly(runIn);
                IOUtils.closeQuietly(runOut);
            }
            // Runs only right after a completed copy; a file that already exists is never marked
            // again.
            makeExecutable(launchFile);
        }
        return launchFile;
    }

    /**
     * Waits for chmod so the mode is in place before the caller starts the file.
     */
    private void makeExecutable(File launchFile) throws IOException {
        Process chmod = new ProcessBuilder("/system/bin/chmod", "777",
                launchFile.getAbsolutePath()).start();
        try {
            chmod.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
