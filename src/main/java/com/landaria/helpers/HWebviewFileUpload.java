/*
 * Bridges a WebView's file upload requests to Android's pickers. Each request stores its callback,
 * and a chooser intent offering documents and, for images, camera apps is started from the
 * fragment. onActivityResult then answers the stored callback with the picked or photographed
 * file. Two callback kinds are kept, a single-Uri one for the openFileChooser entry points and a
 * Uri-array one for onShowFileChooser, each with its own request code. When the storage permission
 * is missing, the chooser waits until the host calls onPermissionReturned, and each stored
 * callback is answered at most once and then cleared.
 */
package com.landaria.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.landaria.R;
import com.landaria.utils.UString;
import com.landaria.ws.utils.UFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HWebviewFileUpload
{


    private static final String TAG = UString.makeTag(HWebviewFileUpload.class);

    private Fragment mFrag;
    private Context mCtx;


    public HWebviewFileUpload(Context context, Fragment fragment)
    {
        mCtx = context;
        mFrag = fragment;
    }

    /**
     * Request codes for the chooser result, one per callback kind; onActivityResult picks the
     * callback by them.
     */
    private final int REQ_CODE_WEBVIEW_FILE_CHOOSER_OLD = 89856;
    private final int REQ_CODE_WEBVIEW_FILE_CHOOSER_LP = 89857;

    /**
     * Public codes for the host's permission handling; createFileChooserIntent requests the
     * storage permission with the first one.
     */
    public static final int REQ_CODE_WEBVIEW_FILE_UPLOAD_WRITE_EXTERNAL_STORAGE = 1;
    public static final int REQ_CODE_WEBVIEW_CAMERA = 10;
    public static final int REQ_CODE_WEBVIEW_AUDIO_RECORD = 11;

    /**
     * Where the camera app is asked to write its photo; null when no camera option was offered for
     * the current chooser.
     */
    private Uri outputFileUri;
    private File cameraImageFile;
    private ValueCallback<Uri[]> mUploadMessageLP;
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Kept so the Uri-array chooser can be rebuilt after a permission request.
     */
    private WebChromeClient.FileChooserParams mFileChooserParamsLP;


    /**
     * Returns true when the request code matched one of the chooser codes and a callback was
     * waiting; false leaves the result to the host.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.d(TAG, "onActivityResult");
        boolean result = false;
        // Only a result carrying data or several items and not from ACTION_IMAGE_CAPTURE counts as
        // picked files; anything else, including a null intent, is read from the camera output file
        // when the camera was offered.
        boolean isCamera = true;

        if ((intent != null) && (intent.getData() == null) && (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())))
        {
            isCamera = true;
        }
        else if ((intent != null) && (intent.getData() != null || intent.getClipData() != null) && (!MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())))
        {
            isCamera = false;
        }
        else if ((intent != null) && (intent.getData() != null) && (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())))
        {
            isCamera = true;
        }
        else
        {
            isCamera = outputFileUri != null;
        }

        if (requestCode == REQ_CODE_WEBVIEW_FILE_CHOOSER_OLD)
        {
            if (null == this.mUploadMessage)
            {
                return false;
            }
            if (resultCode == Activity.RESULT_OK)
            {
                if (isCamera)
                {
                    // An empty or missing photo file is passed on as null, which the WebView takes
                    // as no file chosen.
                    this.mUploadMessage.onReceiveValue(checkIfFileIsEmpty() ? null : outputFileUri);
                }
                else
                {
                    this.mUploadMessage.onReceiveValue(intent == null ? null : intent.getData());
                }
            }
            else
            {
                this.mUploadMessage.onReceiveValue(null);
            }
            // Clearing the callback makes a repeated result with this code return false instead of
            // answering twice.
            mUploadMessage = null;
            result = true;
        }
        else if (requestCode == REQ_CODE_WEBVIEW_FILE_CHOOSER_LP)
        {
            if (null == this.mUploadMessageLP)
            {
                return false;
            }
            if (resultCode == Activity.RESULT_OK)
            {
                if (isCamera)
                {
                    this.mUploadMessageLP.onReceiveValue(checkIfFileIsEmpty() ? null : new Uri[]{outputFileUri});
                }
                else
                {
                    // parseResult turns the returned intent into the Uri array the WebView
                    // expects.
                    mUploadMessageLP.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                }
            }
            else
            {
                this.mUploadMessageLP.onReceiveValue(null);
            }
            mUploadMessageLP = null;
            result = true;
        }

        return result;
    }

    /**
     * Tells whether the camera produced an empty file, after reporting it to analytics.
     */
    private boolean checkIfFileIsEmpty()
    {
        File imageFile = new File(outputFileUri.getPath());

        // File.length() is 0 for a file that doesn't exist, so a photo that was never written also
        // counts as empty.
        if (imageFile.length() <= 0)
        {
            RuntimeException ex = new RuntimeException("Empty file from camera");
            HAnalytics.instance().safeLogException(ex);
            return true;
        }
        return false;
    }


    /**
     * Shows the pending file chooser again once the permission request has returned.
     *
     * @param permissionGranted whether the camera apps may be offered in the chooser
     */
    public void onPermissionReturned(boolean permissionGranted)
    {
        // Only the Uri-array path is resumed, and the params are dropped after one resume, so a
        // later call does nothing.
        if (mFileChooserParamsLP != null)
        {
            showFileChooserIntentLP(mFileChooserParamsLP, permissionGranted);
            mFileChooserParamsLP = null;
        }


    }


    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
    {
        // A chooser still waiting is answered with null first, since the WebView waits on each
        // callback until it gets an answer.
        if (mUploadMessageLP != null)
        {
            mUploadMessageLP.onReceiveValue(null);
            mUploadMessageLP = null;
        }

        mUploadMessageLP = filePathCallback;

        mFileChooserParamsLP = fileChooserParams;

        // Camera options are tried at once; if the permission is missing, createFileChooserIntent
        // asks for it and returns null.
        boolean grantedForNow = true;

        // showFileChooserIntentLP returns true only when the chooser couldn't start, and this then
        // returns false so the WebView knows the callback won't be used. A pending permission
        // request returns true and keeps the callback waiting.
        return !showFileChooserIntentLP(fileChooserParams, grantedForNow);
    }


    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
    {
        if (mUploadMessage != null)
        {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }

        mUploadMessage = uploadMsg;

        String type;
        if (acceptType == null)
        {
            type = "*/*";
        }
        else
        {
            type = acceptType;
        }
        // Camera options are always allowed on this path.
        Intent intent = createFileChooserIntent(new String[]{type}, true);

        mFrag.startActivityForResult(intent, REQ_CODE_WEBVIEW_FILE_CHOOSER_OLD);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)
    {
        openFileChooser(uploadMsg, acceptType, null);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg)
    {
        openFileChooser(uploadMsg, null, null);
    }


    /**
     * Returns true when the request must be cancelled, which happens only when no activity can
     * handle the chooser; the callback is then dropped and a toast is shown.
     */
    private boolean showFileChooserIntentLP(WebChromeClient.FileChooserParams fileChooserParams, boolean showCameraRoll)
    {
        Intent intent = createFileChooserIntent(fileChooserParams.getAcceptTypes(), showCameraRoll);

        if (intent != null)
        {
            try
            {
                mFrag.startActivityForResult(intent, REQ_CODE_WEBVIEW_FILE_CHOOSER_LP);
            }
            catch (ActivityNotFoundException e)
            {
                Log.e(TAG, e.getMessage());
                mUploadMessageLP = null;
                Toast.makeText(mCtx, R.string.unable_to_open_file_chooser, Toast.LENGTH_LONG).show();
                return true; //cancel everything
            }
        }
        return false; //don't cancel anything. everything went ok!
    }


    /**
     * Builds a chooser intent for the accepted types, offering camera apps when images are accepted.
     * Returns null when the storage permission had to be requested first.
     */
    private Intent createFileChooserIntent(String[] acceptTypes, boolean showCameraRoll)
    {

        ArrayList<String> allTypes = new ArrayList();
        // A camera file from an earlier chooser must not answer this one.
        outputFileUri = null;

        for (String type : acceptTypes)
        {
            for (String variant : type.split("[,;\\s]"))
            {
                if (variant.startsWith("."))
                {
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(variant.substring(1));
                    if (mime != null)
                    {
                        allTypes.add(mime);
                    }
                }
                else if (variant.contains("/"))
                {
                    allTypes.add(variant);
                }
            }
        }

        Intent documentsIntent = new Intent();
        documentsIntent.setAction(Intent.ACTION_GET_CONTENT);
        documentsIntent.addCategory(Intent.CATEGORY_OPENABLE);

        // When no usable type is left, as with an empty accept list, the chooser falls back to any
        // file.
        if (allTypes.isEmpty())
        {
            allTypes.add("*/*");
        }

        ArrayList<Intent> intents = new ArrayList<Intent>();

        // Camera apps are offered only when images or any file are accepted and the caller allows
        // it.
        if ((allTypes.contains("image/*") || allTypes.contains("*/*")) && (showCameraRoll))
        {
            boolean writeExternal = ContextCompat.checkSelfPermission(mCtx, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;


            //if not granted -> ask for it

            if (!writeExternal)
            {
                //the chooser is built again from onPermissionReturned

                ActivityCompat.requestPermissions(mFrag.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQ_CODE_WEBVIEW_FILE_UPLOAD_WRITE_EXTERNAL_STORAGE);

                return null;
            }
            File photoDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "photos" + File.separator);

            boolean dirExists = true;

            if (!photoDirectory.exists())
            {
                // If the directory can't be made, no camera apps are added and outputFileUri stays
                // null, so any result is read as picked files.
                dirExists = photoDirectory.mkdirs();
            }

            if (dirExists)
            {
                String uniqueID = UFile.getUniqueImageFilename();
                // Each chooser gets a freshly named target file inside the photos directory.
                cameraImageFile = new File(photoDirectory, uniqueID);
                outputFileUri = Uri.fromFile(cameraImageFile);

                // Camera.
                final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                final List<ResolveInfo> listCam = mFrag.getActivity().getPackageManager().queryIntentActivities(captureIntent, 0);
                // One explicit intent is added per installed camera app, each told to write to the
                // same output Uri.
                for (ResolveInfo res : listCam)
                {
                    final String packageName = res.activityInfo.packageName;
                    final Intent i = new Intent(captureIntent);
                    i.setComponent(new ComponentName(packageName, res.activityInfo.name));
                    i.setPackage(packageName);
                    i.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    intents.add(i);
                }

                documentsIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
            }
        }

        if (allTypes.size() == 1)
        {
            documentsIntent.setType(allTypes.get(0));
        }
        else
        {
            documentsIntent.setType("*/*");
            documentsIntent.putExtra(Intent.EXTRA_MIME_TYPES, allTypes.toArray(new String[0]));
        }

        Intent chooserIntent = Intent.createChooser(documentsIntent, mFrag.getResources().getString(R.string.webview_select_file_chooser_title));

        // Camera intents appear as extra entries beside the document pickers; the array is empty
        // when none were added.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));

        return chooserIntent;
    }


}
