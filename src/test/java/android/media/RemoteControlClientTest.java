package android.media;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Loopers;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

/**
 * Calls on the client's IRemoteControlClient, RemoteControlClient$1, reach its event handler; the
 * test plays the player, the audio service and a display.
 */
@RunWith(SandboxTestRunner.class)
public class RemoteControlClientTest {
    private final List<String> shown = new ArrayList<String>();
    private final IRemoteControlDisplay display = new IRemoteControlDisplay() {
        @Override
        public void setCurrentClientId(int clientGeneration, boolean clearing) {
            shown.add(clientGeneration + " current " + !clearing);
        }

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
        client.setPlaybackState(3);
        client.setTransportControlFlags(8);
        client.editMetadata().putString("title", "Song").apply();
        IRemoteControlClient remote = client.getIRemoteControlClient();
        remote.plugRemoteControlDisplay(display);
        remote.setCurrentClientGenerationId(12);
        remote.onInformationRequested(12, 0, 64, 32);
        assertEquals(List.of("12 state 3", "12 flags 8", "12 metadata Song", "12 artwork 64x32"),
                shown);
    }

    @Test
    public void playerChangesGoToTheDisplayShowingIt() {
        RemoteControlClient client = new RemoteControlClient(Loopers.mine());
        IRemoteControlClient remote = client.getIRemoteControlClient();
        remote.plugRemoteControlDisplay(display);
        remote.setCurrentClientGenerationId(12);
        remote.onInformationRequested(12, 0, 64, 32);
        shown.clear();
        client.setPlaybackState(2);
        client.setPlaybackState(3);
        client.setTransportControlFlags(8);
        client.editMetadata().putString("title", "Song").putString("artist", "Band").apply();
        client.editMetadata().putString("title", "Next").apply();
        Loopers.runUntilIdle();
        assertEquals(List.of("12 state 3", "12 flags 8", "12 metadata Next"), shown);
        assertEquals("Band", client.mMetadata.getString("artist"));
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
        RemoteControlClient client = new RemoteControlClient(null);
        IRemoteControlClient remote = client.getIRemoteControlClient();
        remote.plugRemoteControlDisplay(display);
        remote.setCurrentClientGenerationId(1);
        remote.onInformationRequested(1, 0, 1, 1);
        client.setPlaybackState(3);
        remote.unplugRemoteControlDisplay(display);
        assertEquals(List.of(), shown);
    }
}
