/*
 * Shows the image files of a directory chosen in preferences in a grid and lets the user add
 * camera photos to it. onCreate reads the directory path, and if it is not an existing directory a
 * yes/no dialog leads to a directory chooser; both choosing and cancelling store a path and
 * rebuild the grid through setImagesAdapter. Each capture writes into a temp file created in that
 * directory, whose path is kept in mCurrentPhotoPath across recreation. A successful capture is
 * passed to Tools.minimizeImageWithPicasso with this activity as the Handler callback and added to
 * the grid, while a cancelled one deletes the file.
 */
package pl.ralririo.pgo.activities;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.annotation.Nonnull;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.adapters.PhotoGalleryAdapter;
import pl.ralririo.pgo.utils.Preferences;
import pl.ralririo.pgo.utils.Tools;

/**
 * PhotoGalleryActivity
 * Activity pokazujaca aktualne zdjecia notatki
 */
public class PhotoGalleryActivity extends BaseActivity implements Handler.Callback, DirectoryChooserFragment.OnFragmentInteractionListener  {

    /**
     * Checked against photos.size() only in takePhotoButtonOnClick; the automatic capture in
     * onCreate does not check it.
     */
    public static final int MAX_IMAGES_NUMBER = 5;
    /**
     * Both request codes equal 1, so the pre-M capture started with REQUEST_IMAGE_CAPTURE is
     * handled by the REQUEST_TAKE_PHOTO branches of onActivityResult.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final String MY_CURRENT_PHOTO_PATH_KEY = "MY_CURRENT_PHOTO_PATH_KEY";
    private static final String TAG = "tag";
    /**
     * Set by createImageFile, saved and restored with the instance state, then read by
     * onActivityResult and handleMessage.
     */
    File mCurrentPhotoPath;
    /**
     * The list the adapter is built on, so adding to it and calling notifyDataSetChanged updates
     * the grid in place.
     */
    ArrayList<File> photos;
    private GridView photosGridView;
    private String saveButtonInitialText;
    private ImageButton ibSettings;
    private Button saveButton;
    private PhotoGalleryAdapter adapter;
    private DirectoryChooserFragment mTempDirDialog;
    private File imagesDir;
    private ProgressDialog processingImageDialog;
    /**
     * Every entry listed in imagesDir, including files that are not decodable images.
     */
    private ArrayList<File> imagePaths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_gallery);
        Tools.updateTheme(this);

        photosGridView = findViewById(R.id.photos_grid_view);
        saveButton = findViewById(R.id.saveButton);

        saveButtonInitialText = ((Button) findViewById(R.id.saveButton)).getText().toString();

        // Not cancelable, so it stays up from onActivityResult until handleMessage dismisses it.
        processingImageDialog = new ProgressDialog(this);
        processingImageDialog.setCancelable(false);
        processingImageDialog.setIndeterminate(true);
        processingImageDialog.setMessage(getString(R.string.processing_image));

        ibSettings = findViewById(R.id.ib_settings);
        ibSettings.setOnClickListener(v -> {
            Intent intent = new Intent(PhotoGalleryActivity.this, SettingsActivity.class);
            startActivity(intent);
        });

        imagesDir = new File(PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.pref_key_temporary_files_path), ""));
        // The adapter is only set here when the directory exists; otherwise it is set later by
        // onSelectDirectory or onCancelChooser. The camera opens at once when
        // Tools.getNotePhotosCount returns 0.
        if (checkImagesDir()) {
            setImagesAdapter();

            if (Tools.getNotePhotosCount(this) == 0) {
                dispatchTakePictureIntent();
            }
        }
    }

    /**
     * Returns true only for an existing directory; otherwise it shows the dialog and returns false
     * at once, and the outcome arrives later through the chooser callbacks.
     */
    private boolean checkImagesDir() {
        if (imagesDir.isDirectory()) {
            return true;
        }

        Tools.showYesNoDialog(this, R.string.path_doesnt_exist_title, R.string.path_doesnt_exist_message,
                (dialogInterface, i) ->  {
                    // The fragment reports back through OnFragmentInteractionListener, which this
                    // activity implements as onSelectDirectory and onCancelChooser.
                    mTempDirDialog = DirectoryChooserFragment.newInstance("iPGOTemp", null);
                    mTempDirDialog.show(getSupportFragmentManager(), null);
                }, (dialogInterface, i) -> onCancelChooser());
        return false;
    }

    @Override
    public void onSelectDirectory(@Nonnull String path) {
        // The path returned by Tools.setTempFilesPath becomes the new directory before the grid is
        // rebuilt.
        imagesDir = new File(Tools.setTempFilesPath(this, path));
        setImagesAdapter();
        if (mTempDirDialog != null) {
            mTempDirDialog.dismiss();
        }
        // Cleared so a later callback does not dismiss a fragment that is already gone.
        mTempDirDialog = null;
    }

    @Override
    public void onCancelChooser() {
        // Also reached from the negative dialog button, so declining falls back to the default
        // path as well.
        imagesDir = new File(Tools.setDefaultTempFilesPath(this, true));
        setImagesAdapter();
        if (mTempDirDialog != null) {
            mTempDirDialog.dismiss();
        }
        mTempDirDialog = null;
        Tools.makeToast(this, getString(R.string.default_path_was_set));
    }

    /**
     * Rebuilds both lists from a fresh directory listing and replaces the adapter.
     */
    private synchronized void setImagesAdapter() {
        imagePaths = new ArrayList<>(Arrays.asList(imagesDir.listFiles()));

        photos = new ArrayList<>();
        for (File f : imagePaths) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the image header is read; for a file that cannot be decoded outWidth and
            // outHeight stay -1, so such files are left out of photos.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), options);

            if (!(options.outWidth == -1 || options.outHeight == -1)) {
                photos.add(f);
            }
        }

        // The override refreshes the count text on every notifyDataSetChanged, such as the one in
        // onActivityResult.
        adapter = new PhotoGalleryAdapter(this, photos) {
            @Override
            public void notifyDataSetChanged() {
                setPhotoCountText();
                super.notifyDataSetChanged();
            }
        };

        photosGridView.setAdapter(adapter);
        setPhotoCountText();
    }

    private void setPhotoCountText() {
    }

    @Override
    public void onDestroy() {
        // Detaching the adapter releases its reference to the grid before the activity is
        // destroyed.
        if (photosGridView != null) {
            photosGridView.setAdapter(null);
        }
        adapter = null;
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onResume () {
        super.onResume();
        NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
        PendingIntent pi;

        // From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE is given
        // there and 0 before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        } else {
            pi = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }

        if (mAdapter != null) {
            // With null filters and tech lists, every NFC tag is delivered to this activity while
            // it is in the foreground, relaunched single-top.
            mAdapter.enableForegroundDispatch(this, pi, null, null);
        }
    }

    @Override
    public void onPause () {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restored because the activity can be recreated while the camera app runs, and
        // onActivityResult then needs the file path.
        mCurrentPhotoPath = (File) savedInstanceState.getSerializable(MY_CURRENT_PHOTO_PATH_KEY);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(MY_CURRENT_PHOTO_PATH_KEY, mCurrentPhotoPath);
        super.onSaveInstanceState(outState);
    }

    public void saveButtonOnClick(View view) {
        finish();
    }

    public void cancelButtonOnClick(View view) {
        onBackPressed();
    }

    public void takePhotoButtonOnClick(View view) {
        // Adding stops at the limit: with 5 photos shown, a toast appears and no camera is
        // started.
        if (photos.size() < MAX_IMAGES_NUMBER) {
            if (checkImagesDir()) {
                dispatchTakePictureIntent();
            }
        } else {
            Tools.makeToast(this, getString(R.string.message_cant_add_more_photos));
        }
    }

    private void dispatchTakePictureIntent() {
        // With the default width of 512 this is 512*512*4*2 = 2,097,152 bytes, shown in the toast
        // as 2 after integer division by 1024 twice.
        int maxPhotoWidth = getMaxPhotoWidth();
        // rough estimate: 4 bytes per pixel, doubled for processing
        long requiredSpace = maxPhotoWidth * maxPhotoWidth * 4 * 2;
        if (!Tools.isSpaceAvailable(this, requiredSpace)) {
            Tools.makeToast(this, String.format(getString(R.string.notEnoughSpace), requiredSpace / 1024 / 1024));
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // From Android 12 the intent is started without resolveActivity; from M to 11 it is
        // resolved first. Both pass a content Uri from FileProvider, whose authority string must
        // match a configured provider or getUriForFile throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File imageFile = null;

            try {
                imageFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.i(TAG, "IOException");
            }
            // Continue only if the File was successfully created
            if (imageFile != null) {
                Uri imageUri = FileProvider.getUriForFile(getApplicationContext(), "pl.ralririo.pgo.provider", imageFile);
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(takePhotoIntent, REQUEST_TAKE_PHOTO);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePhotoIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                File imageFile = null;
                try {
                    imageFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.i(TAG, "IOException");
                }
                // Continue only if the File was successfully created
                if (imageFile != null) {
                    Uri imageUri = FileProvider.getUriForFile(getApplicationContext(), "pl.ralririo.pgo.provider", imageFile);
                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(takePhotoIntent, REQUEST_TAKE_PHOTO);
                }
            }
        } else if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                mCurrentPhotoPath = photoFile;
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private File createImageFile() throws IOException {
        // File.createTempFile adds a generated part between prefix and suffix, so two photos in
        // the same second still get distinct names.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String imageFileName = "iPGO_NP_" + timeStamp;

        File out = File.createTempFile(imageFileName, ".jpg", imagesDir);

        // Recorded here so every branch of dispatchTakePictureIntent leaves the path for
        // onActivityResult.
        mCurrentPhotoPath = new File(out.getAbsolutePath());
        return out;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            processingImageDialog.show();
            // Processing runs asynchronously; the Handler created here on the main thread delivers
            // its result to handleMessage, while the file is added to the grid right away.
            Tools.minimizeImageWithPicasso(this, mCurrentPhotoPath, getMaxPhotoWidth(), new Handler(this));

            imagePaths.add(mCurrentPhotoPath);
            photos.add(mCurrentPhotoPath);
            adapter.notifyDataSetChanged();
        } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_CANCELED) {
            // The empty temp file is removed; result codes other than OK and CANCELED leave it on
            // disk.
            mCurrentPhotoPath.delete();
        }
    }

    /**
     * A stored width of 0 or less falls back to 512.
     */
    private int getMaxPhotoWidth() {
        Preferences pref = new Preferences(this);
        int mpw = pref.getInteger("cfg_photo_max_width");

        return mpw > 0 ? mpw : 512;
    }

    @Override
    public boolean handleMessage(Message msg) {
        processingImageDialog.dismiss();

        // A what of 1 is treated as failed compression: a toast is shown and the captured file is
        // deleted. Returning false lets the Handler's own handleMessage run too.
        if (msg.what == 1) {
            Tools.makeToast(this, getString(R.string.compressionFailed));
            if (mCurrentPhotoPath != null) {
                mCurrentPhotoPath.delete();
            }
        }
        return false;
    }
}
