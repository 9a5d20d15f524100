/*
 * Manages a folder tree under the app's private data directory and copies asset files and streams
 * into it. getInstance(context, directories) creates a single shared instance; the constructor
 * stores the context, resolves the data directory, and creates one subfolder per listed object,
 * named by its toString. Later path, copy and delete methods resolve their targets relative to
 * that stored data directory. A boolean in the default shared preferences records whether
 * first-time setup has been marked done.
 */
package com.jb.smartkit.smartdatabase.directories;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Directories {

    private static final String TAG = "Directories";

    /**
     * Shared preferences key under which the initialized flag is stored.
     */
    private static final String INIT_TAG = "FIRST_INITIALIZE";

    /**
     * Elements can be any objects, because only their toString values are used as folder names.
     */
    private Object[] directories;
    private String applicationDir;

    /**
     * Set by the first getInstance(context, directories) call; later calls return it and ignore
     * their arguments.
     */
    private static Directories instance;
    private Context context;

    public void setDirectories(Object[] directories) {
        this.directories = directories;
    }

    /**
     * Needs context already set, because getApplicationDir reads it; the constructor calls this
     * last.
     */
    private void initialize() {
        applicationDir = getApplicationDir();
        if (directories == null) {
            Log.d("TAG", "No directories set");
            return;
        }
        File newDirectory;
        for (Object directory : directories) {
            // Folders that already exist are skipped, and mkdirs also creates missing parents, so
            // a name such as "a/b" works.
            newDirectory = new File(applicationDir, directory.toString());
            if (!newDirectory.exists()) {
                if (newDirectory.mkdirs()) {
                    Log.d("TAG", newDirectory.getAbsolutePath() + " Created");
                }
            }
        }
    }

    public String getApplicationDir() {
        try {
            // Reads the dataDir of the app's own package; if the lookup fails, null is returned
            // and stored as applicationDir.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies asset fileName to applicationDir/location/filePath, creating the folder first; any
     * exception is caught, so the caller gets no sign of whether the copy happened.
     */
    public void copyFileFromAssets(String fileName, String filePath, Object location) {
        OutputStream out;
        InputStream in;
        byte[] buffer = new byte[1024];
        int read;
        try {
            File file = new File(applicationDir, location.toString());
            if (!file.exists()) {
                file.mkdirs();
            }
            // Nothing is copied when the target folder is not writable.
            if (file.canWrite()) {
                file = new File(file, filePath);
                in = context.getAssets().open(fileName);
                out = new FileOutputStream(file);
                // Copies in chunks of up to 1024 bytes until read returns zero or less.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.close();
                out.flush();
                in.close();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Works like copyFileFromAssets but writes a caller-supplied stream, which it closes after
     * writing; returns true only after the file is written, and false when the folder is not
     * writable or an exception occurs.
     */
    public boolean saveInputStream(InputStream in, String filePath, Object location) {
        OutputStream out;
        byte[] buffer = new byte[1024];
        int read;
        try {
            File file = new File(applicationDir, location.toString());
            if (!file.exists()) {
                file.mkdirs();
            }
            if (file.canWrite()) {
                file = new File(file, filePath);
                out = new FileOutputStream(file);
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.close();
                out.flush();
                in.close();
                return true;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return false;
    }

    /**
     * Copies an asset folder recursively: entries whose names contain a dot are treated as files
     * and others as subfolders. res stays true only if every nested copy succeeds, and any
     * exception returns false.
     */
    public boolean copyAssetFolder(AssetManager assetManager,
                                   String fromAssetPath, Object toPath) {
        try {
            boolean res = true;
            String[] files = assetManager.list(fromAssetPath);
            new File(toPath.toString()).mkdirs();
            for (String file : files)
                if (file.contains("."))
                    res &= copyAsset(assetManager,
                            fromAssetPath + "/" + file,
                            toPath + "/" + file);
                else
                    res &= copyAssetFolder(assetManager,
                            fromAssetPath + "/" + file,
                            toPath + "/" + file);
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Resolves toPath under applicationDir, creates parent folders and the file if missing, then
     * overwrites its content because append is false.
     */
    private boolean copyAsset(AssetManager assetManager,
                              String fromAssetPath, String toPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(fromAssetPath);
            File file = new File(applicationDir, toPath);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            out = new FileOutputStream(file, false);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies until read returns -1 at the end of the stream.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Builds the path only; nothing checks whether the file exists.
     */
    public File getPath(String fileName, Object directory) {
        return new File(applicationDir + "/" + directory.toString(), fileName);
    }

    /**
     * Returns true only if File.delete removed the file.
     */
    public boolean removeFile(String fileName, Object directory) {
        File file = new File(applicationDir + "/" + directory.toString(), fileName);
        return file.delete();
    }

    public static Directories getInstance(Context context, Object[] directories) {
        if (instance == null) {
            instance = new Directories(context, directories);
        }
        return instance;
    }

    /**
     * Returns null until getInstance(context, directories) has run once.
     */
    public static Directories getInstance() {
        return instance;
    }

    /**
     * Constructing directly gives an object separate from the shared instance that getInstance
     * returns.
     */
    public Directories(Context context, Object[] directories) {
        this.context = context;
        this.setDirectories(directories);
        initialize();
    }

    public void setInitialized(boolean initialized) {
        // commit writes the preference synchronously and blocks until it is saved.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(INIT_TAG, initialized).commit();
    }

    public boolean isInitialized() {
        // Returns false until setInitialized(true) has been called.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(INIT_TAG, false);
    }

}
