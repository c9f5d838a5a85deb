// Stands in for the Drive Android API's DriveResourceClient
// (com.google.android.gms.drive.DriveResourceClient), not served here. The app folder is a real
// local folder (context.getFilesDir()/drive-appfolder, see Drive): a Drive file is the file named
// by its title there, and its custom properties are kept beside it in ".<title>.properties"
// (hidden files are not listed). Unlike Drive, titles are unique: creating a file with a taken
// title replaces that file. New contents are written to a scratch file in the cache folder until
// createFile moves them in. The work is done at the call and each call returns a play-services
// Task that has already completed with the result, or failed with the IOException met.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DriveResourceClient {

    private final File appFolder;
    private final File scratchFolder;

    DriveResourceClient(File appFolder, File scratchFolder) {
        this.appFolder = appFolder;
        this.scratchFolder = scratchFolder;
    }

    public Task<DriveFolder> getAppFolder() {
        appFolder.mkdirs();
        DriveId driveId = new DriveId(appFolder);
        DriveFolder folder = () -> driveId;
        return Tasks.forResult(folder);
    }

    public Task<DriveContents> createContents() {
        try {
            scratchFolder.mkdirs();
            return Tasks.forResult(new DriveContents(File.createTempFile("drive-contents", null, scratchFolder)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        File file = new File(parent.getDriveId().file, changeSet.getTitle());
        Properties properties = new Properties();
        for (Map.Entry<CustomPropertyKey, String> entry : changeSet.getCustomPropertyChangeMap().entrySet()) {
            properties.setProperty(entry.getKey().getVisibility() + ":" + entry.getKey().getKey(), entry.getValue());
        }
        try {
            Files.move(contents.file.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            try (OutputStream out = new FileOutputStream(propertiesFile(file))) {
                properties.store(out, null);
            }
            return Tasks.forResult(new DriveId(file).asDriveFile());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * The open mode is ignored in this stub, unlike the real client, which opens the contents in
     * the mode given.
     */
    public Task<DriveContents> openFile(DriveFile file, int openMode) {
        File local = file.getDriveId().file;
        if (!local.isFile()) {
            return Tasks.forException(new FileNotFoundException(local.getPath()));
        }
        return Tasks.forResult(new DriveContents(local));
    }

    public Task<MetadataBuffer> listChildren(DriveFolder folder) {
        return queryChildren(folder, new Query.Builder().build());
    }

    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        File[] files = folder.getDriveId().file.listFiles();
        List<Metadata> found = new ArrayList<>();
        try {
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    if (file.isFile() && !file.getName().startsWith(".")) {
                        Metadata metadata = new Metadata(new DriveId(file), file.getName(), readCustomProperties(file));
                        if (query.getFilter().matches(metadata)) {
                            found.add(metadata);
                        }
                    }
                }
            }
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new MetadataBuffer(found));
    }

    public Task<Void> delete(DriveResource resource) {
        File file = resource.getDriveId().file;
        propertiesFile(file).delete();
        if (!file.delete()) {
            return Tasks.forException(new FileNotFoundException(file.getPath()));
        }
        return Tasks.forResult(null);
    }

    private static File propertiesFile(File file) {
        return new File(file.getParentFile(), "." + file.getName() + ".properties");
    }

    private static Map<CustomPropertyKey, String> readCustomProperties(File file) throws IOException {
        Map<CustomPropertyKey, String> customProperties = new HashMap<>();
        File propertiesFile = propertiesFile(file);
        if (propertiesFile.isFile()) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(propertiesFile)) {
                properties.load(in);
            }
            for (String name : properties.stringPropertyNames()) {
                String[] parts = name.split(":", 2);
                customProperties.put(new CustomPropertyKey(parts[1], Integer.parseInt(parts[0])), properties.getProperty(name));
            }
        }
        return customProperties;
    }
}
