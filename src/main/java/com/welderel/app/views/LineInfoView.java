/*
 * Shows one line entry as a tinted icon, a text and a close button, and keeps the shown values in
 * a LineInfoViewModel so they survive a save and restore of view state. Each constructor runs
 * init, which takes the listener from the Context, fills the model with defaults and inflates the
 * layout into this view. setContent and onRestoreInstanceState write the model and then call bind
 * to push it onto the child views. The close button reports to the listener until destroy clears
 * it.
 */
package com.welderel.app.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welderel.app.R;
import com.welderel.app.interfaces.OnInfoLineListener;
import com.welderel.app.viewmodels.LineInfoViewModel;

public class LineInfoView extends RelativeLayout {

    /**
     * Line Info Listener.
     */
    private OnInfoLineListener mListener;

    private ImageView mImageViewIcon;
    private ImageView mImageViewClose;
    private TextView mTextView;

    /**
     * Holds the values bind shows; onSaveInstanceState copies them out and onRestoreInstanceState
     * copies them back.
     */
    private LineInfoViewModel vm;

    public LineInfoView(Context context) {
        super(context);

        init(context);
    }
    public LineInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }
    public LineInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    public void init(Context context) {
        if (context instanceof OnInfoLineListener) {
            mListener = (OnInfoLineListener) context;
        }

        // ViewModel
        vm = new LineInfoViewModel();
        // init never calls bind, so these defaults are not drawn here. They are what
        // onSaveInstanceState saves if neither setContent nor a restore has replaced them.
        vm.iconResId = R.drawable.marker_icon_start;
        // iconColorId receives a resolved color value, not a resource ID, because bind passes it
        // straight to setBackgroundColor.
        vm.iconColorId = ContextCompat.getColor(context, R.color.colorAccent);
        vm.text = "111";

        // Inflating with attachToRoot true adds the layout as children of this RelativeLayout, so
        // the returned view is this view and the lookups below search it.
        View view = LayoutInflater.from(context).inflate(R.layout.view_line_info, this, true);

        mImageViewIcon = (ImageView)view.findViewById(R.id.lineInfoIcon);
        mTextView = (TextView)view.findViewById(R.id.lineInfoText);
        mImageViewClose = (ImageView)view.findViewById(R.id.lineInfoClose);

        mImageViewClose.setImageResource(R.drawable.close_icon);
        mImageViewClose.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
        mImageViewClose.setBackgroundColor(Color.TRANSPARENT);
        mImageViewClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onInfoLineCloseButtonClicked();
                }
            }
        });
    }

    /**
     * Pushes the model onto the children. The icon drawable is tinted white and drawn over a
     * background of vm.iconColorId, so setContent(R.drawable.marker_icon_start, Color.RED, "S1")
     * shows a white marker on red beside "S1". A missing child is skipped.
     */
    public void bind() {
        if (mImageViewIcon != null) {
            mImageViewIcon.setImageResource(vm.iconResId);
            mImageViewIcon.setColorFilter(Color.WHITE);
            mImageViewIcon.setBackgroundColor(vm.iconColorId);
        }
        if (mTextView != null) {
            mTextView.setText(vm.text);
        }
    }

    /**
     * After this the close button stays clickable but reports to no one.
     */
    public void destroy() {
        mListener = null;
    }

    /**
     * iconColor must be a color value, not a resource ID, because it reaches setBackgroundColor
     * unchanged.
     */
    public void setContent(int icon, int iconColor, String line) {
        vm.iconResId = icon;
        vm.iconColorId = iconColor;
        vm.text = line;

        bind();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.icon = vm.iconResId;
        ss.iconBackground = vm.iconColorId;
        ss.line = vm.text;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the SavedState built by onSaveInstanceState; any other Parcelable fails this
        // cast.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        vm.iconResId = ss.icon;
        vm.iconColorId = ss.iconBackground;
        vm.text = ss.line;
        bind();
    }

    /**
     * writeToParcel and the Parcel constructor must handle the fields in the same order (icon,
     * iconBackground, line), because a Parcel is read back in the order it was written.
     */
    private static class SavedState extends BaseSavedState {
        private int icon;
        private int iconBackground;
        private String line;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            this.icon = in.readInt();
            this.iconBackground = in.readInt();
            this.line = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.icon);
            out.writeInt(iconBackground);
            out.writeString(this.line);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
