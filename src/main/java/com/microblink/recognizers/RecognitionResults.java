package com.microblink.recognizers;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.view.recognition.RecognitionType;

/**
 * Class for holding results from Recognition together with the type
 * of recognition that produced them.
 */
public class RecognitionResults implements Parcelable {

    /** 
     * Array of results for scanned items. Each must extend BaseRecognitionResult.
     * @see BaseRecognitionResult
     */
    private BaseRecognitionResult[] recognitionResults;
    
    /**
     * Type of the recognition that produced the results.
     */    
    private RecognitionType recognitionType;
    
    @Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Throws NullPointerException if this object was built with a null recognition type.
		dest.writeInt(recognitionType.ordinal());
		dest.writeParcelableArray(recognitionResults, 0);
	}
     
	public RecognitionResults(BaseRecognitionResult[] recognitionResults, RecognitionType recognitionType) {
		this.recognitionResults = recognitionResults;
		this.recognitionType = recognitionType;
	}

	/**
	 * Get the array of results.
	 * @return array of results for scanned items
	 */
	public BaseRecognitionResult[] getRecognitionResults() {
		return recognitionResults;
	}
	
	/**
	 * Get the type of recognition.
	 * @return type of the recognition that produced the results
	 */
	public RecognitionType getRecognitionType() {
		return recognitionType;
	}
	
    public static final Parcelable.Creator<RecognitionResults> CREATOR = new Parcelable.Creator<RecognitionResults>() {
		public RecognitionResults createFromParcel(Parcel in) {
			return new RecognitionResults(in);
		}

		public RecognitionResults[] newArray(int size) {
			return new RecognitionResults[size];
		}
	};
	
	protected RecognitionResults(Parcel in) {
		// The type is stored as its enum ordinal, so reordering or inserting RecognitionType
		// constants breaks parcels written by another build; an out-of-range value throws here.
		recognitionType = RecognitionType.values()[in.readInt()];
		// Must be read after the type, matching the write order in writeToParcel. If the array was
		// written as null, recognitionResults stays null.
		Parcelable[] parcelables = in.readParcelableArray(getClass().getClassLoader());
		if (parcelables != null) {
			recognitionResults = new BaseRecognitionResult[parcelables.length];
			for (int i = 0; i < parcelables.length; i++) {
				// Throws ClassCastException if any parcelled element is not a
				// BaseRecognitionResult.
				recognitionResults[i] = (BaseRecognitionResult) parcelables[i];
			}
		}
	}
	
}
