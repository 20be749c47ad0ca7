/*
 * StartAudioSender ends any earlier session and opens the recorder and connection on the caller's
 * thread. A new thread then copies recorded chunks to the socket until the flag clears or a read
 * fails, and releases the recorder and socket as it ends. The volatile fields pass the stop
 * request and the running state between threads.
 */
package com.telverel.wps;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Records the phone's sound as PCM and streams it over TCP to the receiver's audio port, until
 * StopAudioSender.
 */
public class AudioSender
{
	private volatile Thread m_SendThread;
	private volatile boolean m_bSending = false;

	public AudioSender() throws WPSException
	{
	}

	/**
	 * Starts streaming nBufferSize-byte chunks of nBitsPerSample-bit PCM. Returns 0, or a
	 * negative code when the recorder or the connection can't be had.
	 */
	public int StartAudioSender(String szIP, short usPort, int nSampleRate, int nChannels, int nBitsPerSample,
			int nBufferSize) throws WPSException
	{
		// Joins any running sender first, so a restart does not leave an earlier thread still
		// sending.
		StopAudioSender();
		// Any channel count but 2 records mono, and any depth but 8 records 16-bit; for example,
		// 24 bits gives 16-bit.
		int channel = nChannels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
		int encoding = nBitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		final AudioRecord recorder;
		final Socket socket = new Socket();
		try {
			int minSize = AudioRecord.getMinBufferSize(nSampleRate, channel, encoding);
			// The larger of the platform minimum and the request; for example, a minimum of 3584
			// with a request of 2048 gives 3584.
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, nSampleRate, channel, encoding,
					Math.max(minSize, nBufferSize));
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				recorder.release();
				return -1;
			}
			// Masking turns the signed short into 0..65535, for example (short)-1 into 65535;
			// connect waits 5000 ms at most.
			socket.connect(new InetSocketAddress(szIP, usPort & 0xFFFF), 5000);
		} catch (Exception e) {
			Log.e(Global.szLogTag, "AudioSender:: ", e);
			try {
				socket.close();
			} catch (Exception e2) {
			}
			return -1;
		}

		final byte[] buffer = new byte[nBufferSize];
		m_bSending = true;
		m_SendThread = new Thread("AudioSender") {
			public void run() {
				try {
					OutputStream out = socket.getOutputStream();
					recorder.startRecording();
					while (m_bSending) {
						int n = recorder.read(buffer, 0, buffer.length);
						if (n < 0)
							break;
						out.write(buffer, 0, n);
					}
				} catch (Exception e) {
					Log.e(Global.szLogTag, "AudioSender:: ", e);
				} finally {
					// Cleared here too, so IsAudioSending turns false when the thread ends on its
					// own.
					m_bSending = false;
					recorder.stop();
					recorder.release();
					try {
						socket.close();
					} catch (Exception e) {
					}
				}
			}
		};
		m_SendThread.start();
		return 0;
	}

	public void StopAudioSender()
	{
		m_bSending = false;
		Thread t = m_SendThread;
		m_SendThread = null;
		// There is no join on the sender thread itself, which would wait forever.
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		}
	}

	public boolean IsAudioSending()
	{
		return m_bSending;
	}
}
