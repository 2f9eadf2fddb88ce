package com.microblink.detectors.document;

import android.os.Parcel;

import com.microblink.detectors.DetectorSettings;
import com.microblink.secured.NativeLibraryLoader;

/**
 * Settings for the {@link com.microblink.detectors.document.DocumentDetector} document detection
 * algorithm
 */
public class DocumentDetectorSettings extends DetectorSettings {

    private DocumentSpecification[] documentSpecifications;

    private static native long nativeConstruct();


    /**
     * Constructs settings for the {@link com.microblink.detectors.document.DocumentDetector} document detection
     * algorithm
     */
    public DocumentDetectorSettings(DocumentSpecification[] documents) {
        super();
        nativeContext = nativeConstruct();
        setDocumentSpecifications(documents);
    }

    /**
     * Minimum number of stable detections over the image stream needed to return the document detection result
     *
     * @param numStableDetections is the minimum number of stable detections over the image stream needed to
     *                            return the document detection result. Must be greater than 0.
     */
    public void setNumStableDetectionsThreshold(int numStableDetections) {
        if (numStableDetections <= 0) {
            throw new IllegalArgumentException("Minimum number of stable detections cannot be less than 1");
        }
        nativeSetNumStableDetectionsThreshold(nativeContext, numStableDetections);
    }

    private static native void nativeSetNumStableDetectionsThreshold(long nativeContext, int numStableDetections);

    /**
     * @return the minimum number of stable detections over the image stream needed to
     * return the document detection result
     */
    public int getNumStableDetectionsThreshold() {
        return nativeGetNumStableDetectionsThreshold(nativeContext);
    }

    private static native int nativeGetNumStableDetectionsThreshold(long nativeContext);

    /**
     * List of documents that need to be detected in the image.
     *
     * @param documents is the array of documents that need to be detected in the image. Must contain
     *                  at least one element.
     */
    public void setDocumentSpecifications(DocumentSpecification[] documents) {
        if (documents == null || documents.length == 0) {
            throw new IllegalArgumentException("Documents array must contain at least one element!");
        }
        // The Java array is kept so writeToParcel can write it again, since the native side only
        // receives handles.
        this.documentSpecifications = documents;
        long[] documentHandles = new long[documents.length];
        for (int i = 0; i < documents.length; ++i) {
            // Each specification must already hold its own native context; only these handles are
            // passed, in the same order as the array.
            documentHandles[i] = documents[i].nativeContext;
        }
        nativeSetDocuments(nativeContext, documentHandles);
    }

    private static native void nativeSetDocuments(long nativeContext, long[] documents);

    // ---------------------------------------------------------------
    //                     PARCELABLE IMPLEMENTATION
    // ---------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // The threshold is read back from the native object because no Java field mirrors it.
        dest.writeInt(nativeGetNumStableDetectionsThreshold(nativeContext));

        // The length is written before the elements so the reader can size the array that
        // readTypedArray fills.
        dest.writeInt(documentSpecifications.length);
        dest.writeTypedArray(documentSpecifications, 0);
    }

    /**
     * The native library must be loaded before nativeConstruct is called, because this path may
     * run before any other code in the library has been used.
     */
    protected DocumentDetectorSettings(Parcel in) {
        NativeLibraryLoader.ensureLoaded();

        nativeContext = nativeConstruct();

        // This skips the public setter's check for a value of at least 1 and passes the parceled
        // value straight to native code. The read order must match writeToParcel: threshold,
        // count, then the array.
        nativeSetNumStableDetectionsThreshold(nativeContext, in.readInt());

        int numDocuments = in.readInt();
        documentSpecifications = new DocumentSpecification[numDocuments];

        // readTypedArray fills the array that was sized from numDocuments above, so the count and
        // the elements must agree.
        in.readTypedArray(documentSpecifications, DocumentSpecification.CREATOR);

        // This repeats the handle collection done in setDocumentSpecifications but skips its
        // non-empty check, so a parceled empty array reaches native code as zero handles.
        long[] documentHandles = new long[documentSpecifications.length];
        for (int i = 0; i < documentSpecifications.length; ++i) {
            documentHandles[i] = documentSpecifications[i].nativeContext;
        }

        nativeSetDocuments(nativeContext, documentHandles);
    }

    public static final Creator<DocumentDetectorSettings> CREATOR = new Creator<DocumentDetectorSettings>() {
        @Override
        public DocumentDetectorSettings createFromParcel(Parcel in) {
            return new DocumentDetectorSettings(in);
        }

        @Override
        public DocumentDetectorSettings[] newArray(int size) {
            return new DocumentDetectorSettings[size];
        }
    };


}
