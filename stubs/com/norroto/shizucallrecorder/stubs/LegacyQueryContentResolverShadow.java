package com.norroto.shizucallrecorder.stubs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Part of the document-storage stand-in: Robolectric's resolver answers the legacy query form
 * (selection, arguments, sort order), which DocumentFile uses, without asking the provider. This
 * shadow forwards that form to the Bundle form, which reaches the registered provider.
 */
@Implements(ContentResolver.class)
public class LegacyQueryContentResolverShadow extends ShadowContentResolver {
    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
