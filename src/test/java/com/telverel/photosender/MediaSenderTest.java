/*
 * Plays media from Function's Media button against a local receiver that fetches each file over
 * HTTP and records what it is told to play. open builds the whole setup: a new AppFlow, a
 * receiver, a folder of two media files and a text file, and the named file opened through the
 * picker. It must run first in every test, because tearDown closes the AppFlow it creates. playing
 * waits for a play to settle, then checks the fetched bytes, the status, the URL and the request
 * code.
 */
package com.telverel.photosender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telverel.stubs.ReceiverStandIn;
import com.telverel.wps.WPSClient.STATUS;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** MediaSender from Function's Media button, against a receiver stand-in that fetches the files. */
@RunWith(RobolectricTestRunner.class)
public class MediaSenderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppFlow app;
	private MediaSender ms;
	private ReceiverStandIn r;

	@After
	public void tearDown() throws Exception {
		app.close();
	}

	// A receiver whose phone-side media port is port, a folder of two media files and a text file,
	// and MediaSender with the named file opened.
	private void open(String address, int port, String name) throws Exception {
		app = new AppFlow(tmp.getRoot());
		// The two tests give their receivers different media ports.
		r = app.receiver(address, s -> s.videoPort = port);
		File dir = tmp.newFolder("media");
		Files.write(new File(dir, "a.mp4").toPath(), new byte[300000]);
		Files.write(new File(dir, "b.mp3").toPath(), new byte[70000]);
		// Prev from a.mp4 reaching b.mp3, and Next going back to a.mp4, show that the text file is
		// not treated as media.
		Files.write(new File(dir, "c.txt").toPath(), new byte[10]);
		Function f = app.toFunction(address, "1234");
		f.findViewById(R.id.ImageButtonMediaSender).performClick();
		ms = app.next(f, MediaSender.class);
		// The folder is stored after MediaSender opens but before Open is pressed, so the picker
		// lists these files.
		ms.getSharedPreferences(Global.PREF_NAME, 0).edit().putString("MediaFolder", dir.getPath()).commit();
		click(R.id.ImageButtonOpen);
		app.pickFile(ms, name);
		assertEquals(name, text(R.id.TextViewFileName));
	}

	private void click(int id) {
		ms.findViewById(id).performClick();
	}

	private String text(int id) {
		return ((TextView) ms.findViewById(id)).getText().toString();
	}

	// Waits for the worker that sends the file, until the receiver has fetched all of it; the
	// play request, PLAY_VIDEO 0xA0 or PLAY_AUDIO 0xAE, is the client's requests-th.
	private void playing(String name, int requests, int code) {
		// All four conditions must hold at once; the fetch, the request count, the Pause label and
		// the pending flag each settle at their own time.
		AppFlow.idleUntil(() -> r.httpDone && plays().size() == requests
				&& text(R.id.TextViewPlayPause).equals(ms.getString(R.string.STR_IDX_MEDIA_PAUSE))
				&& !Global.wpsClient.IsFuncPending());
		// The receiver must have fetched exactly the file's size: 300000 bytes for a.mp4, 70000
		// for b.mp3.
		assertEquals(new File(tmp.getRoot(), "media/" + name).length(), r.httpBytes.get());
		assertEquals(STATUS.STATUS_PLAY_FILE_STREAM, Global.wpsClient.GetStatus());
		assertTrue(r.playingMedia && r.lastUrl.endsWith(name.substring(1)));
		// The code of the last play tells video from audio; requests - 1 indexes the play just
		// made.
		assertEquals(code, (int) plays().get(requests - 1));
	}

	private List<Integer> plays() {
		// Keeps only the play requests among all commands the receiver received, in order of
		// arrival.
		return r.commands.stream().filter(c -> c == 0xA0 || c == 0xAE).collect(Collectors.toList());
	}

	@Test
	public void playsAVideoPausesSeeksSetsTheVolumeMutesAndStops() throws Exception {
		open("127.0.4.1", 24001, "a.mp4");
		click(R.id.ImageButtonPlayPause);
		playing("a.mp4", 1, 0xA0);

		// The file holds only zero bytes, so the 1:00 shown after a second comes from the
		// receiver.
		AppFlow.advance(1000);
		assertEquals("1:00", text(R.id.TextViewDuration));
		SeekBar bar = ms.findViewById(R.id.SeekBarMedia);
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		r.preBufferMs = 1000;
		l.onStartTrackingTouch(bar);
		// Half of the bar's maximum; once playing resumes, the position reads 0:3x, half of one
		// minute.
		bar.setProgress(bar.getMax() / 2);
		l.onStopTrackingTouch(bar);
		// The client refuses requests while the receiver pre-buffers after the seek.
		int volume = r.volume;
		click(R.id.ImageButtonVolUp);
		// The refused request shows the volume failure message and leaves the receiver's volume
		// unchanged.
		assertEquals(ms.getString(R.string.STR_IDX_FAIL_SET_VOL), AppFlow.message());
		AppFlow.idleUntil(() -> !Global.wpsClient.IsFuncPending());
		// Once nothing is pending and a second has passed, the same button raises the volume by
		// one step.
		AppFlow.advance(1000);
		assertTrue(text(R.id.TextViewPosition), text(R.id.TextViewPosition).startsWith("0:3"));
		click(R.id.ImageButtonVolUp);
		assertEquals(volume + 1, r.volume);

		// Play/Pause toggles: the first press pauses on the receiver and relabels the button Play,
		// and the second resumes.
		click(R.id.ImageButtonPlayPause);
		assertTrue(r.mediaPaused);
		assertEquals(STATUS.STATUS_PAUSE_FILE_STREAM, Global.wpsClient.GetStatus());
		assertEquals(ms.getString(R.string.STR_IDX_MEDIA_PLAY), text(R.id.TextViewPlayPause));
		click(R.id.ImageButtonPlayPause);
		assertFalse(r.mediaPaused);

		// Mute also toggles, and its icon switches between the enabled and the plain mute
		// drawable.
		ImageButton mute = ms.findViewById(R.id.ImageButtonMute);
		click(R.id.ImageButtonMute);
		assertTrue(r.muted);
		assertEquals(R.drawable.btn_mute_enable, shadowOf(mute.getDrawable()).getCreatedFromResId());
		click(R.id.ImageButtonMute);
		assertFalse(r.muted);
		assertEquals(R.drawable.btn_mute, shadowOf(mute.getDrawable()).getCreatedFromResId());

		// Stop ends the play on both sides, disables Stop and clears the duration.
		click(R.id.ImageButtonStop);
		assertFalse(r.playingMedia);
		assertEquals(STATUS.STATUS_STOP, Global.wpsClient.GetStatus());
		assertFalse(ms.findViewById(R.id.ImageButtonStop).isEnabled());
		assertEquals("", text(R.id.TextViewDuration));
	}

	@Test
	public void prevPlaysAudioThatLoopsUntilTheReceiverStopsItForItsFormatThenNextPlaysTheVideo() throws Exception {
		open("127.0.4.2", 24002, "a.mp4");
		// Prev from the first file wraps to the last media file, b.mp3, which is played with the
		// audio code 0xAE.
		click(R.id.ImageButtonPrev);
		playing("b.mp3", 1, 0xAE);

		shadowOf(ms).clickMenuItem(MediaSender.ID_MENU_LOOPING);
		// With looping on, the client plays the file again when the receiver reports its end with
		// sendStopVideo(0).
		assertTrue(Global.wpsClient.GetVideoFileRepeat());
		// Clearing httpDone lets the next fetch be seen, and the 3000 ms pre-buffer keeps the
		// second play pending while the error is sent.
		r.httpDone = false;
		r.preBufferMs = 3000;
		r.sendStopVideo(0);
		// played again; the receiver's format error comes while it pre-buffers
		AppFlow.idleUntil(() -> plays().size() == 2 && Global.wpsClient.IsFuncPending());
		assertEquals(0xAE, (int) plays().get(1));
		// Code 1 ends the loop: a Format error. dialog appears, Stop is disabled and the client is
		// stopped.
		r.sendStopVideo(1);
		AppFlow.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing() && !ms.findViewById(R.id.ImageButtonStop).isEnabled());
		assertEquals("Format error.", AppFlow.message());
		assertEquals(ms.getString(R.string.STR_IDX_MEDIA_PLAY), text(R.id.TextViewPlayPause));
		assertEquals(STATUS.STATUS_STOP, Global.wpsClient.GetStatus());

		r.preBufferMs = 0;
		r.httpDone = false;
		// Next from b.mp3 wraps to a.mp4, the third play request overall.
		click(R.id.ImageButtonNext);
		playing("a.mp4", 3, 0xA0);
	}
}
