/*
 * Sets the placeholder on the calling thread, then starts a new background thread for each call.
 * That thread opens the contact's photo stream through the content resolver, decodes it and passes
 * the bitmap back to the view's own thread. Only the final locals captured by the thread are
 * shared, and nothing is cached between calls.
 */
package com.midetor.midetorApp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.midetor.midetorApp.models.CallerInfo;

import java.io.IOException;
import java.io.InputStream;

/** Loads a contact's photo off the main thread into an ImageView. */
public class ContactsAsyncHelper {

    private static final String THIS_FILE = "ContactsAsyncHelper";

    /**
     * Shows the placeholder at once, then the contact's photo when it has one. A contact URI with
     * the query parameter hiRes=1 asks for the large photo.
     */
    public static void updateImageViewWithContactPhotoAsync(final Context context, final ImageView imageView,
                                                            final CallerInfo callerInfo, int placeholderImageResource) {
        // Set first, so the placeholder stays when there is no caller info, no photo or an
        // undecodable one.
        imageView.setImageResource(placeholderImageResource);
        if (callerInfo == null || callerInfo.contactContentUri == null) {
            return;
        }
        final Uri contactUri = callerInfo.contactContentUri;
        new Thread() {
            public void run() {
                // The third argument is true only for the exact value "1", so hiRes=true still
                // gets the small photo.
                InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                        contactUri, "1".equals(contactUri.getQueryParameter("hiRes")));
                if (input == null) {
                    return;
                }
                // decodeStream returns null for data it cannot decode, and the check below then
                // keeps the placeholder.
                final Bitmap photo = BitmapFactory.decodeStream(input);
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(THIS_FILE, "Can't close the photo of " + contactUri, e);
                }
                if (photo != null) {
                    // post hands the bitmap to the view's UI thread, because views must not be
                    // changed from this worker.
                    imageView.post(new Runnable() {
                        public void run() {
                            imageView.setImageBitmap(photo);
                        }
                    });
                }
            }
        }.start();
    }
}
