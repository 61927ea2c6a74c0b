/*
 * Common base for the app's fragments: a hook the loading activity calls once the model is ready,
 * and helpers that show or hide the soft keyboard for a given view. The keyboard helpers ignore a
 * null view and fall back to the view's own context when the fragment has none.
 */
package com.welderel.app.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * BaseFragment
 */
public abstract class BaseFragment extends Fragment {

    public BaseFragment() {
        // Required empty public constructor
    }

    /**
     * Called by the LoaderActivity once the model has been loaded.
     * Fragments restored before the model was ready (re)load their content here.
     */
    public void onLoadContent() {
    }

    // ------------------------------------
    // Keyboard
    // ------------------------------------

    public void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = getInputMethodManager(view);
        if (imm != null) {
            // Focus comes first because showSoftInput opens the keyboard only for the view that
            // has input focus.
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = getInputMethodManager(view);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private InputMethodManager getInputMethodManager(View view) {
        Context context = getContext();
        if (context == null) {
            context = view.getContext();
        }
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
