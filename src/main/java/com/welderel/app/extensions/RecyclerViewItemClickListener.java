/*
 * Turns raw touches on a RecyclerView into item taps and long presses, resolving the row under the
 * finger to its adapter position and passing both to the listener. The RecyclerView is stored on
 * each intercepted event, and the long-press callback, which the gesture detector fires later,
 * relies on that stored reference. Events are never consumed, so scrolling and the rows' own touch
 * handling go on as usual.
 */
package com.welderel.app.extensions;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.welderel.app.interfaces.OnRecyclerViewItemClickListener;

/**
 * RecyclerView.OnItemTouchListener which reports taps and long presses on the rows of a RecyclerView.
 */
public class RecyclerViewItemClickListener implements RecyclerView.OnItemTouchListener {

    private OnRecyclerViewItemClickListener mListener;
    private GestureDetector mGestureDetector;
    private RecyclerView mRecyclerView;

    public RecyclerViewItemClickListener(Context context, OnRecyclerViewItemClickListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector report true for the up event of a tap, which
                // is how onInterceptTouchEvent tells a tap from other events.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mRecyclerView == null || mListener == null) {
                    return;
                }
                View childView = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
                if (childView != null) {
                    int position = mRecyclerView.getChildAdapterPosition(childView);
                    // NO_POSITION comes back for a row that no longer maps to an adapter item,
                    // such as one animating out, so such touches are ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        mListener.onRecyclerViewItemLongClicked(childView, position);
                    }
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        mRecyclerView = rv;

        // the gesture detector sees every event, so that it cancels long presses properly
        boolean isTap = mGestureDetector.onTouchEvent(e);
        if (isTap && mListener != null) {
            View childView = rv.findChildViewUnder(e.getX(), e.getY());
            if (childView != null) {
                int position = rv.getChildAdapterPosition(childView);
                if (position != RecyclerView.NO_POSITION) {
                    mListener.onRecyclerViewItemClicked(childView, position);
                }
            }
        }
        // Returning false leaves every event with the RecyclerView, so the onTouchEvent below is
        // never handed these events and scrolling still works.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
