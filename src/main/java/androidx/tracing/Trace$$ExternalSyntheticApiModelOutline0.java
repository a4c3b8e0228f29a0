/*
 * Static one-line helpers that build a video codec performance point or an audio track builder, or
 * forward styleable attribute data to a ViewPager2; each call passes its arguments straight
 * through, and two methods do nothing.
 */
package androidx.tracing;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.util.AttributeSet;

import androidx.viewpager2.widget.ViewPager2;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Arguments go in order to the platform constructor, which takes width, height and frame rate.
     */
    public static /* synthetic */ MediaCodecInfo.VideoCapabilities.PerformancePoint createPerformancePoint(int i, int i2, int i3) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(i, i2, i3);
    }

    /**
     * Arguments are forwarded unchanged and in order.
     */
    public static /* synthetic */ void saveStyleableAttributeData(ViewPager2 viewPager2, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        viewPager2.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    public static /* synthetic */ void noOp() {
    }

    public static /* synthetic */ void noOpAlternate() {
    }

    public static /* synthetic */ AudioTrack.Builder createAudioTrackBuilder() {
        return new AudioTrack.Builder();
    }
}
