/*
 * Checks the routing helpers MyAudioMangerHelper and AudioContrl against Robolectric's
 * AudioManager and Bluetooth shadows. A headset is simulated by setting shadow state and then
 * sending the system broadcast, followed by idling the main looper so registered receivers run.
 * The tests cover switching between speaker and earpiece, a wired headset taking the route,
 * Bluetooth SCO starting and dropping, audio focus being returned, and stop calls that must leave
 * no later route change to throw.
 */
package com.norbeza.android.audioHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.norbeza.android.AudioContrl;
import com.norbeza.android.VCS_EVENT_TYPE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.taldatec.doctor.app.TestHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(TestHost.Runner.class)
public class AudioRoutingTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

    private void plugHeadset() {
        // The flag is set before the broadcast, so anything that asks AudioManager during the
        // broadcast sees a wired headset.
        audio.setWiredHeadsetOn(true);
        // In ACTION_HEADSET_PLUG, a state extra of 1 means plugged in.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void bluetoothHeadset(int state) {
        // Enables the default adapter and sets the HEADSET profile to the given state; receivers
        // still need their broadcast to react.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, state);
    }

    private void assertOnTheSpeakerAfter(Intent broadcast) {
        activity.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        // After the broadcast and an idle, SCO must be off and the speaker on.
        assertFalse(audio.isBluetoothScoOn());
        assertTrue(audio.isSpeakerphoneOn());
    }

    /** Stops, then lets the route changes queued before it come due: none may throw, here or on a thread. */
    private static void assertNothingThrowsAfter(Runnable stop) throws InterruptedException {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Replacing the default handler catches exceptions from any thread the helper started, and
        // the finally block restores the old handler even if stop throws.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            stop.run();
            // 1.2 s of wall time lets work on other threads come due, then two seconds of looper
            // time runs any delayed work posted to the main thread.
            Thread.sleep(1200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertEquals(List.of(), thrown);
    }

    @Test
    public void switchRouterMovesBetweenSpeakerAndEarpieceUntilAHeadsetIsPlugged() {
        MyAudioMangerHelper helper = new MyAudioMangerHelper(activity, disable -> { });
        List<Integer> modes = new ArrayList<>();
        // Every mode the helper reports is collected, so the last two can be checked after the
        // switches.
        helper.getCurrentMode(modes::add);
        helper.StartAudioManager();
        helper.SwitchRouter(VCS_EVENT_TYPE.HEADSET_ROUTER);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isSpeakerphoneOn());
        // Routing to the earpiece also sets MODE_IN_COMMUNICATION.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        helper.SwitchRouter(VCS_EVENT_TYPE.SPEAKER_ROUTER);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isSpeakerphoneOn());
        // The last two reported values are expected to be 20481 then 20480, in the order of the
        // two switches.
        assertEquals(List.of(20481, 20480), modes.subList(modes.size() - 2, modes.size()));

        plugHeadset();
        assertFalse(audio.isSpeakerphoneOn());
        // the headset holds the route: the speaker isn't taken back by SwitchRouter
        helper.SwitchRouter(VCS_EVENT_TYPE.SPEAKER_ROUTER);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isSpeakerphoneOn());
        helper.StopAudioManger();
    }

    @Test
    public void audioContrlStartsOnTheSpeakerAndFollowsAPluggedHeadset() {
        AudioContrl contrl = new AudioContrl(activity, disable -> { });
        contrl.InitAudioContrl();
        shadowOf(Looper.getMainLooper()).idle();
        // After init and an idle, with no headset present, the speaker is on.
        assertTrue(audio.isSpeakerphoneOn());
        plugHeadset();
        assertFalse(audio.isSpeakerphoneOn());
        contrl.onStop();
    }

    @Test
    public void aDroppedScoLinkFallsBackToTheSpeaker() {
        bluetoothHeadset(BluetoothProfile.STATE_CONNECTED);
        MyAudioMangerHelper helper = new MyAudioMangerHelper(activity, disable -> { });
        helper.StartAudioManager();
        // With a Bluetooth headset connected when the helper starts, SCO is expected to be on at
        // once.
        assertTrue(audio.isBluetoothScoOn());
        // A SCO update reporting disconnected must move the route back to the speaker.
        assertOnTheSpeakerAfter(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        helper.StopAudioManger();
    }

    @Test
    public void audioContrlLeavesScoOffWhenItStopsOnABluetoothHeadset() {
        bluetoothHeadset(BluetoothProfile.STATE_CONNECTED);
        AudioContrl contrl = new AudioContrl(activity, disable -> { });
        // the call state, reported as the listener registers, has routed to the headset
        assertTrue(audio.isBluetoothScoOn());
        contrl.onStop();
        // onStop must turn SCO off even though only the constructor ran and InitAudioContrl never
        // did.
        assertFalse(audio.isBluetoothScoOn());
    }

    @Test
    public void audioContrlStopsTheScoItStartedWhenTheHeadsetGoes() throws InterruptedException {
        AudioContrl contrl = new AudioContrl(activity, disable -> { });
        bluetoothHeadset(BluetoothProfile.STATE_CONNECTED);
        contrl.InitAudioContrl();
        // SCO may start on another thread, so the test waits up to two seconds for it before
        // dropping the headset.
        for (int i = 0; i < 200 && !audio.isBluetoothScoOn(); i++) {
            Thread.sleep(10);
        }
        // The shadow state changes first, so the helper sees the headset gone when the broadcast
        // arrives.
        bluetoothHeadset(BluetoothProfile.STATE_DISCONNECTED);
        assertOnTheSpeakerAfter(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        contrl.onStop();
    }

    @Test
    public void audioContrlGivesBackTheFocusItTook() {
        AudioContrl contrl = new AudioContrl(activity, disable -> { });
        contrl.InitAudioContrl();
        contrl.onStop();
        // The listener given back must be the very one passed in the last focus request.
        assertSame(shadowOf(audio).getLastAudioFocusRequest().listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void aBluetoothConnectRightBeforeOnStopDoesNothingAfterIt() throws InterruptedException {
        AudioContrl contrl = new AudioContrl(activity, disable -> { });
        contrl.InitAudioContrl();
        // ACL_CONNECTED queues route work just before onStop, and assertNothingThrowsAfter lets
        // that work come due.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNothingThrowsAfter(contrl::onStop);
    }

    @Test
    public void aFocusChangeRightBeforeOnStopDoesNothingAfterIt() throws InterruptedException {
        AudioContrl contrl = new AudioContrl(activity, disable -> { });
        contrl.InitAudioContrl();
        // A focus gain goes straight to the registered listener, and onStop follows right after
        // it.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertNothingThrowsAfter(contrl::onStop);
    }
}
