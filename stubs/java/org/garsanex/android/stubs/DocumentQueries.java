/*
 * STAND-IN for the device's ContentResolver query routing, for development runs and tests only.
 * Robolectric hands the selection forms of query() to a provider's own selection form, which a
 * DocumentsProvider refuses; a device sends them to the Bundle form, and so does this shadow.
 */
package org.garsanex.android.stubs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class DocumentQueries extends ShadowContentResolver {
  @Implementation @Override
  protected Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sortOrder) {
    return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, arguments, sortOrder), null);
  }

  @Implementation @Override
  protected Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sortOrder, CancellationSignal signal) {
    return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, arguments, sortOrder), signal);
  }
}
