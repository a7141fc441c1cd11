/*
 * Runs an external command passed in through the launching Intent, shows its progress, and offers
 * playback of the result. onCreate first copies a binary chosen by the device ABI from assets into
 * the app's native library directory. It then starts DoShellScriptyThingsAsyncThread, which
 * executes the "placeholder" argument array and reads the process's error stream line by line.
 * Lines mentioning "time" go to onProgressUpdate on the UI thread, which turns the "time=" stamp
 * into a percentage. onPostExecute then shows either "Failed" or a Play button that opens Player
 * on the "output" path; the process, the read lines and the failed flag are fields shared by the
 * background work and the UI callbacks.
 */
package in.net.jalrevik.mp3toolkit;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Editor extends Activity
{
String selectedNameName;
	/**
	 * line and allLines are written by the background thread while reading; allLines holds every
	 * stderr line joined without separators, and it is the text the Duration pattern is searched
	 * in.
	 */
	String savepath,savefilename,line,allLines,output;
	TextView txtProgress;
	Spinner spinner;
	String selectedFile,selectedFileName,selectedName,giglow;
	String gopadura,gowgew;
	String[] placeHolder;
	/**
	 * Set by the background task once exec returns; the Stop button reads it, so it is null until
	 * the command has been started.
	 */
	Process process;
    Context context=this;
	private NativeLibInstaller ilibs;
	Button btnPlay,btnStop;
	ProgressBar pbar;
	int maudioDur;
	/**
	 * Written in doInBackground and read in onPostExecute, which runs after the task completes, to
	 * choose between the failure and success screens.
	 */
	boolean failed;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editor);
		ilibs = new NativeLibInstaller();  
		context = this;
		// The copy runs synchronously here, before the task is started, so it has finished by the
		// time the command is executed.
		ilibs.loadBinary(context);


			output=getIntent().getExtras().getString("output");
			String[] ph=getIntent().getExtras().getStringArray("placeholder");
		String sph=	Arrays.toString(ph);
			removeLastChar(sph).substring(1);
			 // Handed unchanged to Runtime.exec: the first element is the program and the rest are
			 // its arguments.
			 placeHolder=ph;
			 
			
 // The task starts before the views below are looked up, but its progress and completion callbacks
 // are posted to this main thread and cannot run until onCreate returns, so pbar, txtProgress and
 // the buttons are assigned by then.
 new DoShellScriptyThingsAsyncThread().execute();
		btnPlay=(Button)findViewById(R.id.editorButtonPlay);
		btnStop=(Button)findViewById(R.id.editorButtonStop);
		pbar=(ProgressBar)findViewById(R.id.editorProgressBar);
		txtProgress=(TextView)findViewById(R.id.editorTextViewPer);
		pbar.setMax(100);
		btnPlay.setVisibility(View.GONE);
		btnStop.setOnClickListener(new View.OnClickListener(){



										@Override
										public void onClick(View p1)
										{
											
											// Before the task has started the process there is nothing to stop yet.
											if(process!=null)
											{
												process.destroy();
												finish();
											}
											
										}
									});
		

	
		}
			public void toast(String txt){
			Toast.makeText(this,txt,Toast.LENGTH_SHORT).show();
		}
		
/**
 * Drops the final character, e.g. "[a, b]" becomes "[a, b"; null and empty input are returned as
 * they are.
 */
public String removeLastChar(String s) {
    if (s == null || s.length() == 0) {
        return s;
    }
    return s.substring(0, s.length()-1);
	}
	/**
	 * Chooses a binary by the device's primary ABI: an ABI containing "arm" maps to asset
	 * "ilib-a", one containing "x8" (x86, x86_64) to "ilib-b".
	 */
	class NativeLibInstaller {


		public String loadBinary(Context ctx){
			copyAssets2("",ctx);

			return  "u";
		}
		public String validlib(Context ctx){
			String reslim=null,vlib="ilib";
			// Below Lollipop only CPU_ABI exists; from Lollipop on, the first entry of
			// SUPPORTED_ABIS is the preferred ABI.
			String abi=(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) ? Build.CPU_ABI: Build.SUPPORTED_ABIS[0];
			if (abi.contains("arm")) {reslim = vlib+"-a";}
			if (abi.contains("x8")) {reslim = vlib+"-b";}
			String llib="";
			llib =(llib+(""+ getApplicationInfo().nativeLibraryDir))+"/";
			// If neither ABI test matched, reslim is still null and the path ends in "null", which
			// does not exist, so the fallback below is taken.
			llib =llib+reslim;

			File lib = new File(llib);
			if(lib.exists()){
				lib.setExecutable(true);
			}if(!(new File(llib).exists())){
				llib =""+ getApplicationInfo().nativeLibraryDir;
				llib =llib+"/"+"libffmpeg.so";
			}
			return llib;

		}
		private void copyAssets2(String fname,Context ctx){
			String abi=(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) ? Build.CPU_ABI: Build.SUPPORTED_ABIS[0];

			if (abi.contains("arm")) {copyFile("ilib-a",ctx);}
			if (abi.contains("x8")) {copyFile("ilib-b",ctx);}

		}/*copyassets()*/

		/**
		 * Copies an asset into the native library directory in 1 KB chunks; any exception is
		 * swallowed, so a caller can learn of a failure only by checking whether the file exists,
		 * as validlib does.
		 */
		private void copyFile(String filename,Context ctx) {
			AssetManager assetManager = ctx.getAssets();
			InputStream in = null;
			OutputStream out = null;
			try {  
				in = assetManager.open(filename);
				String llib="";
				llib =(llib+(""+ getApplicationInfo().nativeLibraryDir))+"/";
				llib=llib+filename;
				out = new FileOutputStream(llib);
				byte[] buffer = new byte[1024];
				int read;
				while((read = in.read(buffer)) != -1){
				out.write(buffer, 0, read);
				} 
				// Each stream is set to null after closing so the finally block does not close it
				// a second time.
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;
			} catch(Exception e){}/*try/catch*/
			finally { try { if (in != null) in.close(); if (out != null) out.close(); } catch (Exception e) {} }
		}/*copyfile()*/

	}
	private class DoShellScriptyThingsAsyncThread extends AsyncTask <Void, String, Void>
	{
	    /* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(Void[] p1) {
			try
			{
				
				process = Runtime.getRuntime().exec(placeHolder);
				
				// Only the error stream is read; the "Duration:", "size=" and "time=" text that
				// onProgressUpdate parses is looked for in these lines.
				InputStream stderr = process.getErrorStream();
				InputStreamReader isr = new InputStreamReader(stderr);
				BufferedReader br = new BufferedReader(isr);
				/*While loop iterates through the buffered reader read line function, null if there's nothing more to read*/ 
				while ((line = br.readLine()) != null)
				{
					allLines+= line;
					System.out.println(line);
					// Lines with "time" are forwarded; onProgressUpdate also requires "size=" and
					// "time=" before it changes anything.
					if(line.contains("time")){
						
					publishProgress(line);
					}
				}
				br.close();
				// A command that ends with an error has written no usable output.
				failed = process.waitFor() != 0;
			}
			catch (IOException | InterruptedException e)
			{
				e.printStackTrace();
				failed = true;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(final String[] values) {
			// The line that was read when the update was asked for; the field may already hold a later one.
			String line = values[0];
			if(line != null && allLines!=null)
			{
				String stdoutStr = line;
				
				if(line.contains("size=")){
					
					
					int durationInt=10;
					// Searches all lines read so far; when there are several matches, the last one
					// decides durationInt.
					Pattern durationRex = Pattern.compile("Duration: (.*?), start:");
					final Matcher durationMatch = durationRex.matcher(allLines);
					
					while(durationMatch.find())
					{
						final String durationStr = durationMatch.group(1);
						durationStr.replace(" ","");
						final String[] s = durationStr.split(":");
						/* hh:mm:ss */
						if(s.length == 3)
						{
							int hh = Integer.parseInt(s[0]);
						    int mm = Integer.parseInt(s[1]);
						    int ss = (int) Double.parseDouble(s[2]);
							
						    durationInt = (hh * 3600) + (mm * 60) + ss;
							String.valueOf(ss);
							// The divisor comes from the "dur" extra, or 60 when it is absent, and
							// replaces the seconds computed above; if no three-field Duration was
							// matched, durationInt stays at 10.
							durationInt=(getIntent().hasExtra("dur"))?getIntent().getExtras().getInt("dur"):60;
						}
					}
					if(stdoutStr.contains("time=")){
											
										// E.g. "size=  512kB time=00:00:30.00
										// bitrate=128.0kbits/s" gives progressTime "00:00:30.00",
										// the text between "time=" and " bitrate".
										int level =  stdoutStr.indexOf("time=");
											final int level2 = stdoutStr.indexOf(" bitrate");
						
										if (level != -1 && level2 != -1) {
											final String progressTime = stdoutStr.substring(
												level + 5
												, level2
												);
											
											if(progressTime != ""){

												final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
													"yyyy-MM-dd HH:mm:ss.SSS");
												mSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

												try {
													// Prefixing the epoch date and parsing in UTC makes
													// getTime() the elapsed milliseconds: "00:00:30.00"
													// is 30000 ms, i.e. 30 s, and with durationInt 60
													// that is 30*100/60 = 50 %.
													final Date durationDate = mSimpleDateFormat.parse("1970-01-01 " + progressTime);
													final int total_seconds = (int) durationDate.getTime() / 1000;
													// Math.max keeps a "dur" extra of 0 from causing a
													// division by zero.
													final int progressNow = total_seconds*100/Math.max(durationInt, 1);
													
													// update progress bar/text
													pbar.setProgress(progressNow);
													
													// Values of 100 or more still go to the bar, but the
													// text is capped at "100 %".
													if(progressNow < 100)
														txtProgress.setText( "" + progressNow + " %");
													else
														txtProgress.setText("100 %");
														
													
												} catch (ParseException e) {
												}
										
											}
											}
					}
					
				}
				
		}
	
		}
		
	
		
		private void doCopy(String textToCopy)
		{
		}
	    /* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void p1)
		{
			// After a nonzero exit or an exec or read error, Play is never shown and Stop is
			// hidden.
			if(failed)
			{
				txtProgress.setText("Failed");
				btnStop.setVisibility(View.GONE);
				return;
			}
			pbar.setProgress(100);
			
			txtProgress.setText("100 %");
			btnPlay.setVisibility(View.VISIBLE);
			btnStop.setVisibility(View.GONE);
			btnPlay.setOnClickListener(new View.OnClickListener(){



									@Override
									public void onClick(View p1) {
										
											// Passes the output path to Player with action "play",
											// then finishes this activity.
											Intent i = new Intent(Editor.this, Player.class);
										
											i.putExtra("action","play");
											i.putExtra("path",output);
											startActivity(i);
											finish();
										
										}
								});
		}
	}

}
