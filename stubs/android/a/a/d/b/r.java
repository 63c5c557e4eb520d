package a.a.d.b;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

/**
 * Stand-in for the support library's FragmentManager under the short names the app calls; it
 * hands on to android.app.FragmentManager.
 */
public class r {
    final FragmentManager manager;

    public r(FragmentManager manager) { this.manager = manager; }

    /** Begins a transaction. */
    public Transaction a() { return new Transaction(manager.beginTransaction()); }

    /** Finds a fragment by its id or its container's id. */
    public Fragment a(int id) { return manager.findFragmentById(id); }

    public static class Transaction {
        private final FragmentTransaction transaction;

        Transaction(FragmentTransaction transaction) { this.transaction = transaction; }

        /** Replaces the fragment in the container. */
        public Transaction a(int containerId, m fragment) {
            transaction.replace(containerId, fragment);
            return this;
        }

        /** Commits. */
        public int a() { return transaction.commit(); }
    }
}
