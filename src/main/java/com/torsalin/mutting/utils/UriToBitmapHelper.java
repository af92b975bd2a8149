package com.torsalin.mutting.utils;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class UriToBitmapHelper {

    /**
     * Converts the URI of the contact's photo into a bitmap
     * @param context The context of use
     * @param photoUri The URI as a String
     * @return The bitmap
     */
    public static Bitmap getLargeContactImage(Context context, String photoUri) {
        // The flag does not change decoding, so this and the thumbnail variant return the same
        // bitmap.
        return getContactImage(context, photoUri, true);
    }

    /**
     * Converts the URI of the contact's photo into a bitmap
     * @param context The context of use
     * @param photoUri The URI as a String
     * @return The bitmap
     */
    public static Bitmap getThumbnailContactImage(Context context, String photoUri) {
        return getContactImage(context, photoUri, false);
    }

    /**
     * Converts the URI of the contact's photo into a bitmap
     * @param context The context of use
     * @param photoUri The URI as a String
     * @param largeSize Requested size; currently not used when decoding
     * @return The bitmap
     */
    private static Bitmap getContactImage(Context context, String photoUri, boolean largeSize) {
        Bitmap image = null;

        // A null URI gives a null bitmap without touching the content resolver.
        if (photoUri != null) {
            // The stream is closed once decoded, whatever the outcome.
            try (InputStream iStream = context.getContentResolver().openInputStream(
                        Uri.parse(photoUri))) {
                // decodeStream() returns null when the data is not a decodable image, so callers
                // must handle null.
                image = iStream == null ? null : BitmapFactory.decodeStream(iStream);
            } catch (SQLiteException | NullPointerException e) {
                image = null;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return image;

    }
}
