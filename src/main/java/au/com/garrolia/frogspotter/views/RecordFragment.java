/*
 * Records one survey's audio clip to an MPEG-4/AAC file in the app's private storage, then lets
 * the user play it back or delete it. Button clicks go through onClick, which starts or stops the
 * MediaRecorder or the MediaPlayer. While either runs, a Handler reposts a ticker each second to
 * update the timer text and to stop at the limit. setSurvey must be called after onCreate has
 * built audioDir, because loading an existing file uses both. Each change to the recording is
 * written back to the Survey and reported to the activity when it implements RecordingListener.
 */
package au.com.garrolia.frogspotter.views;

import android.app.Activity;
import android.app.Fragment;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import au.com.garrolia.frogspotter.AppPrefs;
import au.com.garrolia.frogspotter.R;
import au.com.garrolia.frogspotter.Survey;

import java.io.File;
import java.io.IOException;

public class RecordFragment extends Fragment implements View.OnClickListener {
	/**
	 * Forms the audio file name with audioDir, so each survey id maps to one file.
	 */
	private int recordId;

	private ImageButton recordButton;
	private ImageButton playButton;
	private ImageButton deleteButton;
	private Survey survey;
	private TextView timerText;
	/**
	 * Uptime in milliseconds when recording or playback began; both tickers measure elapsed time
	 * against it.
	 */
	private long startTime;
	/**
	 * In seconds: the five-minute cap while recording, then the recording's length once one is
	 * stopped or loaded, which the play ticker uses as its end point.
	 */
	private long timeLimit;

	private MediaRecorder recorder;
	private MediaPlayer player;
	/**
	 * Null when no recording exists; tapping the timer text starts recording only in that state.
	 */
	private String audioPath;
	private String audioDir;

	/**
	 * Built with the Looper of the thread that creates the fragment, so the tickers run on that
	 * thread and can update the views.
	 */
	private Handler handler = new Handler();

	public interface RecordingListener {
		void onRecordingChanged();
	}

	private RecordingListener listener;

	private Runnable recordTicker = new Runnable() {
		@Override
		public void run() {
			long millis = SystemClock.uptimeMillis() - startTime;
			long seconds = millis / 1000;
			timerText.setText(formatTime(seconds, timeLimit));

			// With the 300-second cap, a tick at 300.2 s gives seconds 300 and stops the
			// recording; otherwise the next tick is posted one second after this one on the uptime
			// clock.
			if (seconds >= timeLimit) {
				stopRecording();
			} else {
				handler.postAtTime(this, startTime + millis + 1000);
			}
		}
	};

	/**
	 * Whole minutes and zero-padded seconds, e.g. formatTime(75, 300) gives "1:15 / 5:00".
	 */
	public static String formatTime(long currentSeconds, long totalSeconds) {
		long currentMin = currentSeconds / 60;
		currentSeconds = currentSeconds % 60;

		long totalMin = totalSeconds / 60;
		totalSeconds = totalSeconds % 60;

		return String.valueOf(currentMin) + ":"
				+ String.format("%02d", currentSeconds) + " / "
				+ String.valueOf(totalMin) + ":"
				+ String.format("%02d", totalSeconds);
	}

	/**
	 * Ends playback and restores the playback buttons once the elapsed whole seconds reach
	 * timeLimit, the recording's length.
	 */
	private Runnable playTicker = new Runnable() {
		@Override
		public void run() {
			long millis = SystemClock.uptimeMillis() - startTime;
			long seconds = millis / 1000;
			timerText.setText(formatTime(seconds, timeLimit));

			if (seconds >= timeLimit) {
				player.stop();
				player.release();
				player = null;
				resetPlaybackUi();
			} else
				handler.postAtTime(this, startTime + millis + 1000);

		}
	};

	/**
	 * Returns to record mode with a 300-second cap; only the record button stays visible.
	 */
	private void resetUi() {
		timeLimit = 5 * 60;
		timerText.setText("Tap to record 3-5 mins");
		recordButton.setImageResource(R.mipmap.icon_record);
		recordButton.setVisibility(View.VISIBLE);
		playButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);
	}

	/**
	 * Reads the file's duration metadata in milliseconds and rounds up to whole seconds, e.g.
	 * 181200 ms gives 182; Long.parseLong throws if the duration entry is absent.
	 */
	public static long readDurationSeconds(String audioPath) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(audioPath);
		String timeString = retriever
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		try { retriever.release(); } catch (IOException ignore) { }
		return (long) Math.ceil(Long.parseLong(timeString) / 1000f);
	}

	/**
	 * Playback mode: the timer shows 0 against the recording's length, and delete is offered only
	 * for local surveys.
	 */
	private void resetPlaybackUi() {
		timerText.setText(formatTime(0, timeLimit));
		recordButton.setVisibility(View.GONE);
		playButton.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(survey.isLocal() ? View.VISIBLE : View.GONE);
		playButton.setImageResource(R.mipmap.icon_play);
	}

	/**
	 * The ticker is posted before prepare; if prepare or start throws, it is removed again and the
	 * in-progress flag is never set.
	 */
	private void startRecording() {
		final String audioFile = audioDir + recordId + ".mp4";
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setOutputFile(audioFile);
		recordButton.setImageResource(R.mipmap.icon_stop);
		timerText.setText(formatTime(0, timeLimit));
		startTime = SystemClock.uptimeMillis();
		handler.removeCallbacks(recordTicker);
		handler.postDelayed(recordTicker, 1000);
		audioPath = audioFile;
		try {
			recorder.prepare();
			recorder.start();
			AppPrefs.setRecordingInProgress(true);
		} catch (IOException e) {
			// A recorder that fails to prepare is dropped, and the screen goes back to no recording.
			handler.removeCallbacks(recordTicker);
			recorder.release();
			recorder = null;
			audioPath = null;
			resetUi();
			Toast.makeText(getActivity(),
					"There was an error starting the recording.",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The in-progress flag is cleared before the null check, so it is cleared even when no
	 * recorder is active.
	 */
	private void stopRecording() {
		AppPrefs.setRecordingInProgress(false);
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
			recordButton.setImageResource(R.mipmap.icon_record);
			handler.removeCallbacks(recordTicker);

			// From here on the limit is the length of the recording
			timeLimit = (SystemClock.uptimeMillis() - startTime) / 1000;

			// Elapsed time is truncated, e.g. 179.9 s gives 179, which is under 180 and shows the
			// warning; the short recording is still saved to the survey.
			if (timeLimit < 3 * 60) {
				Toast.makeText(getActivity(),
						"Minimum recording time for a submission is 3 minutes",
						Toast.LENGTH_LONG).show();
			}

			survey.setAudio(audioPath, (int) timeLimit);

			if (listener != null)
				listener.onRecordingChanged();

			resetPlaybackUi();
		}
	}

	/**
	 * Needs audioDir from onCreate and a non-null survey, because loading an existing file writes
	 * its path and length into the survey.
	 */
	public void setRecordId(int id) {
		recordId = id;
		loadRecording(audioDir + recordId + ".mp4");
	}

	/**
	 * The survey is stored before setRecordId so that loadRecording can update it.
	 */
	public void setSurvey(Survey survey) {
		this.survey = survey;
		setRecordId(survey.getId());
	}

	/**
	 * When the file is absent nothing changes: the screen stays in record mode and the survey
	 * keeps its audio.
	 */
	public void loadRecording(String audioPath) {
		File file = new File(audioPath);
		if (file.exists()) {
			timeLimit = readDurationSeconds(audioPath);
			this.audioPath = audioPath;
			survey.setAudio(this.audioPath, (int) timeLimit);
			resetPlaybackUi();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof RecordingListener)
			listener = (RecordingListener) activity;
	}

	@Override
	public void onClick(View v) {
		// Tapping the timer text starts a recording only when none is running and none exists yet;
		// the record button toggles between start and stop.
		if (v.getId() == R.id.text_count && recorder == null && audioPath == null)
			startRecording();
		else if (v.getId() == R.id.button_record) {
			if (recorder != null)
				stopRecording();
			else
				startRecording();
		} else if (v.getId() == R.id.button_play) {
			// A second press on play stops playback early and cancels the ticker.
			if (player != null) {
				handler.removeCallbacks(playTicker);
				player.stop();
				player.release();
				player = null;
				resetPlaybackUi();
			} else {
				try {
					player = new MediaPlayer();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.setDataSource(audioPath);
					player.prepare();

					startTime = SystemClock.uptimeMillis();
					handler.removeCallbacks(playTicker);
					handler.postDelayed(playTicker, 1000);

					// At the natural end of the file this does the same cleanup as pressing stop.
					player.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							handler.removeCallbacks(playTicker);
							player.stop();
							player.release();
							player = null;
							resetPlaybackUi();
						}
					});

					player.start();
					playButton.setImageResource(R.mipmap.icon_stop);
					// Delete stays hidden while playing; resetPlaybackUi shows it again for local
					// surveys.
					deleteButton.setVisibility(View.GONE);
				} catch (IOException e) {
					Toast.makeText(getActivity(),
							"There was an error playing back the recording.",
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (v.getId() == R.id.button_delete) {
			// The file is removed and the survey's audio is cleared with length 0 before the
			// screen returns to record mode.
			File recordFile = new File(audioPath);
			if (recordFile.exists())
				recordFile.delete();

			audioPath = null;

			survey.setAudio(audioPath, 0);

			if (listener != null)
				listener.onRecordingChanged();

			resetUi();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			recordId = getArguments().getInt("id");
			// onCreateView later calls resetUi, which sets timeLimit to 300.
			timeLimit = getArguments().getInt("time_limit");
		}

		// mkdirs creates the directory in private app storage so the recorder has somewhere to
		// write.
		audioDir = getActivity().getFilesDir().getAbsolutePath() + "/survey/audio/";
		new File(audioDir).mkdirs();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_record, container, false);

		timerText = (TextView) view.findViewById(R.id.text_count);
		recordButton = (ImageButton) view.findViewById(R.id.button_record);
		playButton = (ImageButton) view.findViewById(R.id.button_play);
		deleteButton = (ImageButton) view.findViewById(R.id.button_delete);

		recordButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		timerText.setOnClickListener(this);

		resetUi();

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// An active recording is stopped and released when the fragment leaves its activity,
		// without the survey being updated.
		if (recorder != null) {
			recorder.stop();
			recorder.reset();
			recorder.release();
			recorder = null;
		}
		// Playback and the tickers end with the fragment too.
		handler.removeCallbacks(recordTicker);
		handler.removeCallbacks(playTicker);
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
