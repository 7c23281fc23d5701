package fr.elnobex.naturapass.syncadapter;

import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;

/** Runs the sync adapter once, as the system does after a requested sync (SyncService's adapter). */
public final class SyncDriver {
    private SyncDriver() {
    }

    public static void sync(Context context) {
        new SyncAdapter(context.getApplicationContext(), true)
                .onPerformSync(null, new Bundle(), PublishcationEntry.CONTENT_AUTHORITY, null, new SyncResult());
    }
}
