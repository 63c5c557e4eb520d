package a.a.d.b;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's Fragment under the short names the app calls. The framework
 * lifecycle reaches the short names, and their default bodies hand on to android.app.Fragment.
 */
public class m extends android.app.Fragment {
    @Override
    public void onAttach(Activity activity) { a(activity); }

    public void a(Activity activity) { super.onAttach(activity); }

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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) { a(view, savedInstanceState); }

    public void a(View view, Bundle savedInstanceState) { super.onViewCreated(view, savedInstanceState); }

    @Override
    public void onResume() { J(); }

    public void J() { super.onResume(); }

    @Override
    public void onPause() { H(); }

    public void H() { super.onPause(); }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { a(requestCode, resultCode, data); }

    public void a(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); }

    public Activity b() { return getActivity(); }

    public Context h() { return getContext(); }

    public Bundle f() { return getArguments(); }

    public View w() { return getView(); }

    public r m() { return new r(getFragmentManager()); }

    public void a(Intent intent) { startActivity(intent); }

    public void a(Intent intent, int requestCode) { startActivityForResult(intent, requestCode); }
}
