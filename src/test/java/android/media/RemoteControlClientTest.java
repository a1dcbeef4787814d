/*
 * Tests a RemoteControlClient registered through an AudioManager over AudioServiceStandIn, with a
 * display that records each call as "generation kind value". Registering client and display, in
 * either order, shows generation 1 with the client's state, flags, metadata and artwork at once.
 * Later changes are queued on the client's looper and reach the display only after a looper run,
 * and only while the display shows that client.
 */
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
 * test plays players, which register with the audio service, and a display registered there.
 */
@RunWith(SandboxTestRunner.class)
public class RemoteControlClientTest {
    /**
     * A new manager per test; the assertions rely on generations counting from 1 in each test.
     */
    private final AudioManager audio = new AudioManager(new AudioServiceStandIn());
    private final List<String> shown = new ArrayList<String>();
    private final IRemoteControlDisplay display = new IRemoteControlDisplay() {
        @Override
        public void setCurrentClientId(int clientGeneration, boolean clearing) {
            // Records !clearing, so "current true" means the client was set and "current false"
            // that it was cleared.
            shown.add(clientGeneration + " current " + !clearing);
        }

        @Override
        public void setPlaybackState(int generationId, int state) {
            shown.add(generationId + " state " + state);
        }

        @Override
        public void setMetadata(int generationId, Bundle metadata) {
            // Only the title is recorded; other keys stay in the client's metadata.
            shown.add(generationId + " metadata " + metadata.getString("title"));
        }

        @Override
        public void setTransportControlFlags(int generationId, int flags) {
            shown.add(generationId + " flags " + flags);
        }

        @Override
        public void setArtwork(int generationId, int width, int height) {
            // Artwork is recorded by size alone.
            shown.add(generationId + " artwork " + width + "x" + height);
        }
    };

    @Test
    public void informationRequestSendsStateToPluggedDisplay() {
        RemoteControlClient client = new RemoteControlClient(Loopers.mine());
        client.setPlaybackState(3);
        client.setTransportControlFlags(8);
        // The title is stored in the client before registration and sent when the display is
        // plugged.
        client.editMetadata().putString("title", "Song").apply();
        audio.registerRemoteControlClient(client);
        audio.registerRemoteControlDisplay(display);
        // Everything arrives with no looper run, in the order current, state, flags, metadata,
        // artwork; with no artwork set the size is -1x-1.
        assertEquals(List.of("1 current true", "1 state 3", "1 flags 8", "1 metadata Song",
                "1 artwork -1x-1"), shown);
    }

    @Test
    public void playerChangesGoToTheDisplayShowingIt() {
        RemoteControlClient client = new RemoteControlClient(Loopers.mine());
        audio.registerRemoteControlDisplay(display);
        audio.registerRemoteControlClient(client);
        // Drops what registration showed, so only the later changes are compared.
        shown.clear();
        client.setPlaybackState(2);
        client.setPlaybackState(3);
        client.setTransportControlFlags(8);
        client.editMetadata().putString("title", "Song").putString("artist", "Band").apply();
        client.editMetadata().putString("title", "Next").apply();
        Loopers.runUntilIdle();
        // State 2 and the first metadata edit never show: of the queued changes only the latest
        // state and latest metadata reach the display, each once.
        assertEquals(List.of("1 state 3", "1 flags 8", "1 metadata Next"), shown);
        // The second edit replaced only the title; the artist from the first edit remains in the
        // client's metadata.
        assertEquals("Band", client.mMetadata.getString("artist"));
    }

    @Test
    public void nothingShownUnpluggedOrForAnotherGeneration() {
        RemoteControlClient first = new RemoteControlClient(Loopers.mine());
        RemoteControlClient second = new RemoteControlClient(Loopers.mine());
        audio.registerRemoteControlDisplay(display);
        audio.registerRemoteControlClient(first);
        // The display now shows the second client, so the first one's change is not shown.
        audio.registerRemoteControlClient(second);
        shown.clear();
        first.setPlaybackState(3);
        Loopers.runUntilIdle();
        assertEquals(List.of(), shown);

        // The second player leaves: the first one's client shows again, under a new generation.
        audio.unregisterRemoteControlClient(second);
        // Unregistering clears generation 2 and shows the first client as generation 3 with its
        // earlier state 3; subList compares only the first three calls.
        assertEquals(List.of("2 current false", "3 current true", "3 state 3"), shown.subList(0, 3));
        audio.unregisterRemoteControlClient(first);
        shown.clear();
        // With no client registered, the first client's change reaches no display.
        first.setPlaybackState(2);
        Loopers.runUntilIdle();
        assertEquals(List.of(), shown);
    }

    @Test
    public void clientWithoutEventHandlerIgnoresCalls() {
        // A null looper gives the client no event handler: its state call is dropped, while
        // registering and unregistering still set and clear the display without a state.
        RemoteControlClient client = new RemoteControlClient(null);
        audio.registerRemoteControlDisplay(display);
        audio.registerRemoteControlClient(client);
        client.setPlaybackState(3);
        audio.unregisterRemoteControlClient(client);
        assertEquals(List.of("1 current true", "1 current false"), shown);
    }
}
