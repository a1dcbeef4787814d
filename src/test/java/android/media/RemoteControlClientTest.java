package android.media;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Loopers;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

/** Calls on the client's IRemoteControlClient, RemoteControlClient$1, reach its event handler. */
@RunWith(SandboxTestRunner.class)
public class RemoteControlClientTest {
    private final List<String> shown = new ArrayList<String>();
    private final IRemoteControlDisplay display = new IRemoteControlDisplay() {
        @Override
        public void setPlaybackState(int generationId, int state) {
            shown.add(generationId + " state " + state);
        }

        @Override
        public void setMetadata(int generationId, Bundle metadata) {
            shown.add(generationId + " metadata " + metadata.getString("title"));
        }

        @Override
        public void setTransportControlFlags(int generationId, int flags) {
            shown.add(generationId + " flags " + flags);
        }

        @Override
        public void setArtwork(int generationId, int width, int height) {
            shown.add(generationId + " artwork " + width + "x" + height);
        }
    };

    @Test
    public void informationRequestSendsStateToPluggedDisplay() {
        RemoteControlClient client = new RemoteControlClient(Loopers.mine());
        client.mPlaybackState = 3;
        client.mTransportControlFlags = 8;
        client.mMetadata.putString("title", "Song");
        IRemoteControlClient remote = client.getIRemoteControlClient();
        remote.plugRemoteControlDisplay(display);
        remote.setCurrentClientGenerationId(12);
        remote.onInformationRequested(12, 0, 64, 32);
        assertEquals(List.of("12 state 3", "12 flags 8", "12 metadata Song", "12 artwork 64x32"),
                shown);
    }

    @Test
    public void nothingShownUnpluggedOrForAnotherGeneration() {
        RemoteControlClient client = new RemoteControlClient(Loopers.mine());
        IRemoteControlClient remote = client.getIRemoteControlClient();
        remote.plugRemoteControlDisplay(display);
        remote.setCurrentClientGenerationId(5);
        remote.onInformationRequested(4, 0, 1, 1);
        remote.unplugRemoteControlDisplay(display);
        remote.onInformationRequested(5, 0, 1, 1);
        assertEquals(List.of(), shown);
    }

    @Test
    public void clientWithoutEventHandlerIgnoresCalls() {
        IRemoteControlClient remote = new RemoteControlClient(null).getIRemoteControlClient();
        remote.plugRemoteControlDisplay(display);
        remote.setCurrentClientGenerationId(1);
        remote.onInformationRequested(1, 0, 1, 1);
        remote.unplugRemoteControlDisplay(display);
        assertEquals(List.of(), shown);
    }
}
