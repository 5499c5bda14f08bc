package com.landaria.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.landaria.utils.UString;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps remote images (the tab bar icons) as files, named by the hash of their url, so each is
 * downloaded once.
 */
public class HRemoteImageCache {

    private static final String TAG = UString.makeTag(HRemoteImageCache.class);

    public interface IRemoteImageCacheListener {
        void onFinished(Target target, File iconFile, String finalURL, boolean isSuccess);
    }

    /**
     * @return the file of the icon with that hash (it may not exist yet), null without storage
     */
    public static File getIconFilePath(Context ctx, String hash) {
        // Icons live in their own folder under internal storage. Null means that folder could
        // neither be found nor made.
        File dir = new File(ctx.getFilesDir(), "icons");
        if (!dir.isDirectory() && !dir.mkdirs())
            return null;
        // The same hash always gives the same file, so an existing file means the icon is already
        // cached.
        return new File(dir, hash + ".png");
    }

    /**
     * Downloads the image with Picasso and saves it to the file as PNG, then tells the listener.
     * Picasso holds the returned target weakly: the caller keeps it until told.
     */
    public static Target downloadAndCachedIcon(Context ctx, final String url, final File file, final IRemoteImageCacheListener listener) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                boolean saved = false;
                // With a null file the bitmap is only reported, never stored, and the listener
                // hears failure.
                if (file != null) {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // PNG is lossless, so the quality 100 has no effect on the output.
                        saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (IOException e) {
                        Log.e(TAG, "Could not save the icon of " + url + " :: " + e.getMessage());
                    }
                    if (!saved)
                        file.delete(); // no half written icon counts as cached
                }
                // The target is handed back so the caller can drop the strong reference it was
                // holding.
                listener.onFinished(this, file, url, saved);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                listener.onFinished(this, file, url, false);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        Picasso.with(ctx).load(url).into(target);
        return target;
    }
}
