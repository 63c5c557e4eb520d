package a.a.d.b;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's DialogFragment under the short names the app calls; it
 * hands on to android.app.DialogFragment.
 */
public class l extends android.app.DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) { c(savedInstanceState); }

    public void c(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public Dialog X() { return getDialog(); }

    public void W() { dismiss(); }

    public void a(r manager, String tag) { show(manager.manager, tag); }
}
