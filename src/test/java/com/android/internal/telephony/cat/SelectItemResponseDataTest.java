/*
 * Checks that formatting a select-item response for item 7 writes exactly three bytes: the tag
 * byte the test expects, length 1, and the id 7.
 */
package com.android.internal.telephony.cat;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

@RunWith(SandboxTestRunner.class)
public class SelectItemResponseDataTest {
    @Test
    public void formatWritesComprehensionRequiredItemIdTlv() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        new SelectItemResponseData(7).format(buf);
        assertArrayEquals(new byte[] {(byte) 0x90, 0x01, 0x07}, buf.toByteArray());
    }
}
