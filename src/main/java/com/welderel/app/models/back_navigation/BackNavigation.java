/*
 * Base Parcelable action for back navigation whose execute() does nothing here. It holds an
 * Android Context only through a weak reference, so this object does not keep that Context alive.
 */
package com.welderel.app.models.back_navigation;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.WeakReference;

public class BackNavigation implements Parcelable{
    public static final String TAG = "BackNavigation";

    /*Context*/
    private WeakReference<Context> mContextReference = null;

    protected BackNavigation(){}

    protected BackNavigation(Context context){
        setContext(context);
    }

    public Context getContext(){
        // Returns null before setContext is called and after the referenced Context has been
        // garbage-collected.
        return mContextReference!=null ?
                mContextReference.get() : null;
    }

    public void setContext(Context value){
        mContextReference = new WeakReference<>(value);
    }

    public void execute(){}

    @Override
    public int describeContents() {
        return 0;
    }

    /*Parcelable methods*/
    protected BackNavigation(Parcel in) { }

    public static final Creator<BackNavigation> CREATOR = new Creator<BackNavigation>() {
        public BackNavigation createFromParcel(Parcel source) {
            return new BackNavigation(source);
        }

        public BackNavigation[] newArray(int size) {
            return new BackNavigation[size];
        }
    };

    /**
     * Nothing is written or read, so an instance rebuilt from a parcel has no Context until
     * setContext is called again.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
