/*
 * Plays the file named by the "path" extra and drives a simple player screen. onCreate opens the
 * file through a descriptor, prepares and starts it, and finishes with a toast if any step fails.
 * Only after that does it bind views and start ProgressUpdater, which copies the playback position
 * into the seek bar and time label every 500 ms while refresh is true. The seek bar works in
 * milliseconds, the same unit as the player's position and duration. onDestroy clears refresh
 * before releasing the player.
 */
package in.net.jalrevik.mp3toolkit;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Player extends Activity  {
	MediaPlayer mp;
	String fileName ;
	String path;
	TextView title,current,dur;
	SeekBar seekbar;
	Button play,forward,backword;
	SeekBar seekPitch,seekSpeed;
	boolean refresh;
	long duration;
	Switch autoNext;
	String urlreq;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		Bundle bundle = getIntent().getExtras();
		// Set by the list screens; for example, MyFiles passes the tapped file's path here.
		path=bundle.getString("path");
		File f = new File(path);
		boolean started=false;
		if(f.exists()){
			mp = new MediaPlayer();
			try {
				f = new File(path);
				FileInputStream fis = new FileInputStream(f );
				try {
					// The stream is closed in finally right after setDataSource, whether or not
					// that call throws; each caught exception below leaves started false.
					mp.setDataSource(fis.getFD());
				} finally {
					fis.close();
				}
				mp.prepare();
				mp.start();
				started=true;
			} catch (IllegalStateException e) {
			} catch (IllegalArgumentException e) {
			} catch (SecurityException e) {
			} catch (IOException e) {
			}
		}
		if(!started){
			// A missing or unplayable file: say so and leave, rather than show a player that cannot play.
			Toast.makeText(this, "Cannot play " + new File(path).getName(), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		refresh=true;
		title=(TextView)findViewById(R.id.playerTextViewTitle);
		current=(TextView)findViewById(R.id.playerTextViewCurDur);
		dur=(TextView)findViewById(R.id.playerTextViewDur);
		seekbar=(SeekBar)findViewById(R.id.playerSeekBar1);
		play=(Button)findViewById(R.id.playerButtonPlay);
		forward=(Button)findViewById(R.id.playerButtonForward);
		backword=(Button)findViewById(R.id.playerButtonBackward);
		fileName=new File(path).getName();
		title.setText(fileName);
		duration=mp.getDuration();
		dur.setText(formateMilliSeccond(duration));
		// Max is in milliseconds, matching getCurrentPosition in ProgressUpdater and seekTo in
		// SeekListener.
		seekbar.setMax((int)duration);
		Handler seekbarHandler = new Handler();
		Runnable updateSeekBar = new ProgressUpdater(seekbarHandler);
		seekbarHandler.postDelayed(updateSeekBar, 500);
		seekbar.setOnSeekBarChangeListener(new SeekListener());
		play.setOnClickListener(new PlayClickListener());
		mp.setOnCompletionListener(new CompletionListener());
	}
	class ProgressUpdater implements Runnable {
		private final Handler handler;
		public void run() {
			// Reposts itself only while refresh is true, so once onDestroy clears it the loop ends
			// at the next tick.
			if(refresh==true){
				int currentPosition = mp.getCurrentPosition();
				seekbar.setProgress(currentPosition);
				current.setText(formateMilliSeccond(currentPosition));
				handler.postDelayed(this, 500);
			}
		}
		ProgressUpdater(Handler handler) {
			this.handler = handler;
		}
	}
	private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
		try {
			packageManager.getPackageInfo(packagename, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	public String fName(String p){
		File f = new File(p);
		return f.getName();
	}

	class PlayClickListener implements View.OnClickListener{
		public void onClick(View p) {
			// Toggles the play state; the button then shows the action the next tap will take.
			if(mp.isPlaying()){
				mp.pause();
				play.setBackgroundResource(R.drawable.ic_play);
			}
			else{
				mp.start();
				play.setBackgroundResource(R.drawable.ic_pause);
			}

		}
	}
	class SeekListener implements SeekBar.OnSeekBarChangeListener{
		public void onProgressChanged(SeekBar p1, int p2, boolean p3) {
		}
		public void onStartTrackingTouch(SeekBar p1) {
		}
		public void onStopTrackingTouch(SeekBar p2) {
			// Seeks only when the finger lifts, so dragging does not seek on every change.
			mp.seekTo(seekbar.getProgress());
		}
	}
	/**
	 * Splits milliseconds into hours, minutes and seconds; hours appear only when non-zero and
	 * only seconds are zero-padded, so 3725000 gives 1:2:05 and 65000 gives 1:05.
	 */
	public static String formateMilliSeccond(long milliSeconds) {
		String finalTimerString = "";

		int hours = (int)( milliSeconds / (1000*60*60));
		long millisec = milliSeconds % (1000*60*60);
		int minutes = (int) (millisec/ (1000 * 60));
		long millisec1 = millisec % (1000 * 60);
		int seconds = (int) (millisec1 / 1000);
		 if(hours > 0){
			finalTimerString = hours + ":";
		}
		String secondsString = "";
		if(seconds < 10){
			secondsString = "0" + seconds;
		}else{
			secondsString = "" + seconds;
		}
		finalTimerString = finalTimerString + minutes + ":" + secondsString;
		return finalTimerString;
	}
	@Override
	protected void onDestroy() {
		// Cleared first so a pending ProgressUpdater stops before reading mp. mp is null when the
		// file was missing, because onCreate then finishes without creating it.
		refresh=false;
		if(mp!=null&&mp.isPlaying()){
			mp.stop();
		}
		if(mp!=null)mp.release();
		super.onDestroy();
	}
	class CompletionListener implements MediaPlayer.OnCompletionListener{

		public void onCompletion(MediaPlayer p) {
			// At the end of playback the bar returns to the start and the button shows play again.
			seekbar.setProgress(0);
			play.setBackgroundResource(R.drawable.ic_play);

		}
	}
}
