/*
 * Checks that an EasyEditSpan adds no bytes to a freshly obtained Parcel, reports no special
 * contents and gives span type id 22.
 */
package android.text.style;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

@RunWith(SandboxTestRunner.class)
public class EasyEditSpanTest {
    @Test
    public void isSpanType22AndWritesNothing() {
        EasyEditSpan span = new EasyEditSpan();
        Parcel parcel = Parcel.obtain();
        span.writeToParcel(parcel, 0);
        assertEquals(0, parcel.dataSize());
        assertEquals(0, span.describeContents());
        assertEquals(22, span.getSpanTypeId());
    }
}
