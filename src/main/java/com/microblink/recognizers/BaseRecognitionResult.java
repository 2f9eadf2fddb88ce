package com.microblink.recognizers;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base class of every recognition result. The values of a result are kept by key in its result
 * holder, which the recognizer fills and which is parcelled whole.
 */
public abstract class BaseRecognitionResult implements Parcelable {

    private final Bundle resultHolder;

    /**
     * Creates an empty result for the native result behind the given handle; the recognizer puts
     * its values into the result holder.
     */
    protected BaseRecognitionResult(long nativeHandle, boolean ownsNativeHandle, boolean multiSideResult) {
        // The handle and flags are not kept; the result starts with an empty holder.
        resultHolder = new Bundle();
    }

    /**
     * Creates a result whose values are those of the given result holder.
     */
    protected BaseRecognitionResult(Bundle resultHolder) {
        this.resultHolder = resultHolder;
    }

    protected BaseRecognitionResult(Parcel in) {
        // The subclass's class loader lets the bundle unparcel values of its classes.
        resultHolder = in.readBundle(getClass().getClassLoader());
    }

    /**
     * @return the values of this result, by key
     */
    public Bundle getResultHolder() {
        // Returns the holder itself, so changes show in this result and in its parcel.
        return resultHolder;
    }

    /**
     * @return title of this kind of result
     */
    public String getTitle() {
        return "Recognition result";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written whole; the Parcel constructor reads it back with readBundle.
        dest.writeBundle(resultHolder);
    }
}
