/*
 * Keeps templating settings in step on two sides: a Java map from group name to DecodingInfo
 * arrays, and the native object behind nativeHandle, to which each set, remove and clear is
 * forwarded. The glare flag is held only natively and is read back when parcelling. writeToParcel
 * appends the glare byte and the decoding-info groups after the parent's parser groups, and
 * initFromParcel must read them back in that same order.
 */
package com.microblink.recognizers.templating;

import android.os.Parcel;

import com.microblink.detectors.DecodingInfo;
import com.microblink.recognizers.segment.SegmentRecognizerSettings;
import com.microblink.secured.SecuredSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for all templating recognizer settings.
 */

public abstract class TemplatingRecognizerSettings extends SegmentRecognizerSettings implements SecuredSettings{

    protected TemplatingRecognizerSettings() {
    }

    /**
     * Map: ParserDecodingInfo group name to array of belonging parser decoding infos.
     */
    private Map<String, DecodingInfo[]> parserDecodingInfos = new HashMap<String, DecodingInfo[]>();

    /**
     * Replaces any array already stored under the same group name, then passes the native side a
     * pointer array of the same length and order; for example, three infos give three native
     * contexts.
     */
    public void setParserDecodingInfos(DecodingInfo[] parserDecodingInfos, String parserDecodingInfoGroup) {
        this.parserDecodingInfos.put(parserDecodingInfoGroup, parserDecodingInfos);
        long[] parserDecodingInfosPointers = new long[parserDecodingInfos.length];
        for ( int i = 0; i < parserDecodingInfos.length; ++i ) {
            parserDecodingInfosPointers[i] = parserDecodingInfos[i].getNativeContext();
        }
        nativeSetParserDecodingInfos(nativeHandle, parserDecodingInfosPointers, parserDecodingInfoGroup);
    }

    public void removeParserDecodingInfoSet(String parserDecodingInfoGroup) {
        this.parserDecodingInfos.remove(parserDecodingInfoGroup);
        nativeRemoveParserDecodingInfoSet(nativeHandle, parserDecodingInfoGroup);
    }

    public void removeAllParserDecodingInfoSets() {
        this.parserDecodingInfos.clear();
        nativeRemoveAllParserDecodingInfoSets(nativeHandle);
    }

    /**
     * There is no Java field for glare, so shouldDetectGlare and writeToParcel both ask the native
     * object.
     */
    public void setDetectGlare(boolean detectGlare) {
        nativeSetDetectGlare(nativeHandle, detectGlare);
    }

    /**
     * Should document image glare be detected.
     *
     * @return if glare should be detected
     */
    public boolean shouldDetectGlare() {
        return nativeShouldDetectGlare(nativeHandle);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written as 1 or 0; initFromParcel treats only 1 as true.
        dest.writeByte(nativeShouldDetectGlare(nativeHandle) ? (byte)1 : (byte)0);
        
        dest.writeInt(parserDecodingInfos.size());
        for (String groupName : parserDecodingInfos.keySet()) {
            DecodingInfo[] infos = parserDecodingInfos.get(groupName);
            dest.writeString(groupName);
            // The count goes before the typed array so the reader can allocate an array of exactly
            // that size for readTypedArray.
            dest.writeInt(infos.length);
            dest.writeTypedArray(infos, 0);
        }
        
    }

    /**
     * Reads mirror writeToParcel step for step. Each group goes through setParserDecodingInfos, so
     * it is both stored in the map and registered natively, which needs nativeHandle to exist
     * already.
     */
    protected final void initFromParcel(Parcel source) {
        super.initFromParcel(source);
        nativeSetDetectGlare(nativeHandle, source.readByte() == 1);
        
        int groupCount = source.readInt();
        for (int i = 0; i < groupCount; ++i) {
            String groupName = source.readString();
            int infoNum = source.readInt();
            DecodingInfo[] infos = new DecodingInfo[infoNum];
            source.readTypedArray(infos, DecodingInfo.CREATOR);
            setParserDecodingInfos(infos, groupName);
        }
        
    }

    private static native void nativeSetParserDecodingInfos(long nativeContext, long[] parserDecodingInfos, String parserDecodingInfoGroup);

    private static native void nativeRemoveParserDecodingInfoSet(long nativeContext, String parserDecodingInfoGroup);

    private static native void nativeRemoveAllParserDecodingInfoSets(long nativeContext);

    private static native void nativeSetDetectGlare(long nativeContext, boolean detectGlare);

    private static native boolean nativeShouldDetectGlare(long nativeContext);



}
