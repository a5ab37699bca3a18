/*
 * Starts two background jobs when constructed: one restores earlier transactions from the server
 * through TransactionStorageManager, the other refreshes tariffs through UpdateTariffs. The
 * constructor only launches the threads and returns at once, so neither job has finished when it
 * returns. Failures inside either thread go to Monetization.errorLog and are not thrown to the
 * caller.
 */
package net.wellevo.lib;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Semaphore;

import net.wellevo.lib.db.UpdateTariffs;
import net.wellevo.lib.transactionstorage.TransactionStorageManager;

public class AsyncHttpSynchronizer {

    /**
     * Static lock shared by all instances, so concurrent constructors start their jobs one after
     * another.
     */
    private static final Object mutex = new Object();
    Context context;

    public AsyncHttpSynchronizer(Context context) {
        this.context = context;

        synchronized (mutex) {
            restorePreviousTransactionsOnFirstStartAsync();
            synchronizeTariffsAndSettings();
        }
    }

    /**
     * Fair single-permit semaphore, held only while a restore thread is created and started; a
     * call that finds the permit taken starts no thread.
     */
    private static Semaphore getTransactionsSemaphore = new Semaphore(1, true);

    private void restorePreviousTransactionsOnFirstStartAsync() {
        Log.d("MONETIZATION", "restorePreviousTransactionsOnFirstStartAsync");
        if (getTransactionsSemaphore.tryAcquire()) {
            try {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            restoreTransactionsFromServer(context);
                        } catch (Exception e) {
                            Monetization.errorLog(context, "restorePreviousTransactionsOnFirstStartAsync exception", e);
                        }
                    }
                };

                t.start();
            }

            finally {
                getTransactionsSemaphore.release();
            };
        }

    }

    /**
     * Builds a new storage manager with the given context for each restore.
     */
    private void restoreTransactionsFromServer(Context context) {

        TransactionStorageManager storage = new TransactionStorageManager(context);

        storage.restoreTransactionsFromServer();
    }


    private void synchronizeTariffsAndSettings() {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    UpdateTariffs updateTariffs = new UpdateTariffs(context);
                    updateTariffs.updateSuperTariffs();
                } catch (Exception e) {
                    Monetization.errorLog(context,
                            "synchronizeTariffsAndSettings.updateTariffs exception: " + e.toString(),
                            e);
                }

            }
        };

        t.start();
    }
}
