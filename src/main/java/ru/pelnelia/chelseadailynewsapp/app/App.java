/*
 * Application subclass that keeps a static handle to itself, builds one shared Volley ImageLoader
 * on first use, and reads the signed-in account's name and photo address from the private account
 * preferences file. getInstance returns null until onCreate has run, so no caller may use it
 * before the application exists.
 */
package ru.pelnelia.chelseadailynewsapp.app;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class App extends Application {

    //sign-in is not part of this app: it leaves the signed-in account in this file, under "fullname" and "photoUrl"
    public static final String ACCOUNT_FILE_NAME = "account";
    private static App mInstance;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static App getInstance() {
        return mInstance;
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // LruCache counts entries here because sizeOf is not overridden, so at most 50 bitmaps
            // stay cached whatever their byte size.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(50);
            mImageLoader = new ImageLoader(Volley.newRequestQueue(this), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }

    public String getFullname() {
        // An empty string means no account is stored; the chat test opens a screen with an empty
        // name to check that the message form is hidden.
        return getSharedPreferences(ACCOUNT_FILE_NAME, MODE_PRIVATE).getString("fullname", "");
    }

    public String getPhotoUrl() {
        return getSharedPreferences(ACCOUNT_FILE_NAME, MODE_PRIVATE).getString("photoUrl", "");
    }
}
