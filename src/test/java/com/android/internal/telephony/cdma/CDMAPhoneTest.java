/*
 * Reading the fields loads CDMAPhone$2, so the assertions see the arrays its static initialization
 * fills. Each array is indexed by the ordinal of a DctConstants constant, in the orders the
 * comments below give, and the Activity array maps every ordinal to itself.
 */
package com.android.internal.telephony.cdma;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

@RunWith(SandboxTestRunner.class)
public class CDMAPhoneTest {
    @Test
    public void staticInitializationFillsBothSwitchMaps() {
        // State order: IDLE, INITING, CONNECTING, SCANNING, CONNECTED, DISCONNECTING, FAILED.
        assertArrayEquals(new int[] {2, 5, 6, 7, 3, 4, 1},
                CDMAPhone$2.$SwitchMap$com$android$internal$telephony$DctConstants$State);
        // Activity order: NONE, DATAIN, DATAOUT, DATAINANDOUT, DORMANT.
        assertArrayEquals(new int[] {0, 1, 2, 3, 4},
                CDMAPhone$2.$SwitchMap$com$android$internal$telephony$DctConstants$Activity);
    }
}
