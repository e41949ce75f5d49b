package de.valdario.viewneo.serviceapp.services;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Files in the app's own storage: the log folder, writing text and deleting.
 */
public class FileSystemService {
    private static final String LOG_DIR = "logs";
    private final ContextService mContextService;

    public FileSystemService(ContextService contextService) {
        mContextService = contextService;
    }

    /**
     * The log folder, created when missing.
     */
    public File getLogDir() {
        File logDir = new File(mContextService.getApplicationContext().getFilesDir(), LOG_DIR);
        logDir.mkdirs();
        return logDir;
    }

    /**
     * Writes the text to the file, after its content when append is true. Failures are printed.
     */
    public void writeToFile(File file, String data, boolean append) {
        try (FileWriter writer = new FileWriter(file, append)) {
            writer.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
