/*
 * Screen for pitch shifting one mp3 with a bundled binary, built on the bitrate_changer layout
 * with its labels changed. The spinner writes the chosen factor into the pitch field. Select opens
 * Mp3List for a result, and a result with both codes equal to 2 stores path and reveals Next. Next
 * copies the ABI-matched binary out of assets, gets its path from validlib, builds the argument
 * array and a dated output name, and starts Editor with those plus the input length in seconds.
 * Next must stay hidden until path is set, since it reads path directly.
 */
package in.net.jalrevik.mp3toolkit;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Pitch extends Activity{
	Context context = this;
	String path;
	/**
	 * Stays 0 until PitchSelectListener reports a choice.
	 */
	float pitch ;
	TextView txtName,txtSpinner;
	Button btnSelect,btnNext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bitrate_changer);
		setTitle("Pitch Changer");
		// list is what the spinner shows and pList holds the matching factors in the same order,
		// so spinner index i maps to pList[i]; for example, index 4 gives 1.2f.
		String list[] = {"0.4","0.6","0.8","1.0","1.2","1.4","1.6","1.8"};
		final float pList[] = {0.4f,0.6f,0.8f,1f,1.2f,1.4f,1.6f,1.8f};

		btnNext=(Button)findViewById(R.id.bitratechangerButtonNext);
		// Hidden until onActivityResult has a path, because NextClickListener builds the command
		// from it.
		btnNext.setVisibility(View.GONE);
		txtSpinner=(TextView)findViewById(R.id.bitratechangerTextViewSpinner);
		txtSpinner.setText("Select Pitch");
		Spinner spinner = (Spinner) findViewById(R.id.bitratechangerSpinner);
		final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, list);
		spinner.setAdapter(spinnerArrayAdapter);
		spinner.setOnItemSelectedListener(new PitchSelectListener(pList));

		btnSelect=(Button)findViewById(R.id.bitratechangerButton);
		btnSelect.setOnClickListener(new SelectClickListener()); 
		btnNext.setOnClickListener(new NextClickListener());
	}
	public String fName(String p){
		File f = new File(p);
		return f.getName();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 2 matches the one SelectClickListener uses; both codes must be 2 before
		// data is read, so any other result leaves path and Next unchanged.
		if(requestCode==2 & resultCode==2){
			path = data.getStringExtra("path");
			btnNext.setVisibility(View.VISIBLE);
		}
	}
	public void toast(String t){
		Toast.makeText(context, t, Toast.LENGTH_SHORT).show();
	}
	/**
	 * MediaPlayer.create prepares the player from the path, and the length in milliseconds is cut
	 * to whole seconds; for example, 185400 gives 185.
	 */
	public int getDuration(String path){
		MediaPlayer mp = MediaPlayer.create(this,Uri.parse(path));
		// A file the player cannot open counts as 0 seconds.
		if(mp==null)return 0;
		int dur=mp.getDuration();
		mp.release();
		return dur/1000;
	}

	class NativeLibInstaller{
		public String loadBinary(Context ctx){
			copyAssets2("",ctx);
			return "u";
		}

		// Picks the bundled binary for the device ABI, falling back to libffmpeg.so
		public String validlib(Context ctx) {
			// When the ABI matches both "arm" and "x8", the later check wins; when it matches
			// neither, fName stays null, the path ends in "null", and the libffmpeg.so fallback
			// applies if no such file exists.
			String fName = null;
			String abi;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				abi = Build.CPU_ABI;
			} else {
				abi = Build.SUPPORTED_ABIS[0];
			}
			if (abi.contains("arm")) {
				fName = "ilib-a";
			}
			if (abi.contains("x8")) {
				fName = "ilib-b";
			}
			String mainLib = ""
				+ getApplicationInfo().nativeLibraryDir + "/" + fName;
			// The binary is marked executable only when it is there; a missing one switches the
			// result to libffmpeg.so in nativeLibraryDir.
			if ((new File(mainLib).exists())) {
				new File(mainLib).setExecutable(true);
			}
			if (!(new File(mainLib).exists())) {
				mainLib = ""
					+ getApplicationInfo().nativeLibraryDir + "/libffmpeg.so";
			}
			return mainLib;

		}

		/**
		 * Chooses the asset with the same ABI checks as validlib, so the copied name and the path
		 * validlib returns agree.
		 */
		private void copyAssets2(String folder, Context ctx) {
			String abi;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				abi = Build.CPU_ABI;
			} else {
				abi = Build.SUPPORTED_ABIS[0];
			}
			if (abi.contains("arm")) {
				copyFile("ilib-a", ctx);
			}
			if (abi.contains("x8")) {
				copyFile("ilib-b", ctx);
			}
		}

		/**
		 * Copies the named asset into nativeLibraryDir under the same name, in 1024-byte chunks,
		 * until read returns -1; any exception ends the copy silently, and finally closes
		 * whichever streams were opened.
		 */
		private void copyFile(String filename, Context ctx) {
			AssetManager assetManager = ctx.getAssets();
			InputStream in = null;
			OutputStream out = null;
			try {
				in = assetManager.open(filename);
				String path = ""
					+ getApplicationInfo().nativeLibraryDir + "/";
				String outpath = path + filename;
				out = new FileOutputStream(outpath);
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();
				out.flush();
				out.close();
			} catch (Exception e) {
			} finally { try { if (in != null) in.close(); if (out != null) out.close(); } catch (Exception e) {} }
		}

	}
	class PitchSelectListener implements AdapterView.OnItemSelectedListener{

		float pList [];
		PitchSelectListener(float plist[]){
			this.pList=plist;
		}
		public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
			// Writes the activity's pitch field, which NextClickListener reads when it builds the
			// command.
			pitch = pList[i];

		}
		public void onNothingSelected(AdapterView<?> p) {
			// With nothing selected, falls back to the first factor, 0.4.
			pitch = pList[0];
		}
	}
	class SelectClickListener implements View.OnClickListener{
		public void onClick(View p) {
			Intent in = new Intent(context, Mp3List.class);
			startActivityForResult(in, 2);
		}

	}
	class NextClickListener implements View.OnClickListener{
		public void onClick(View p) {
			Intent in = new Intent(context, Editor.class);
			NativeLibInstaller ni=new NativeLibInstaller();
			// The binary is copied before validlib checks whether it exists, so the ABI-specific
			// path can be found.
			ni.loadBinary(context);

			String currentDate = new SimpleDateFormat("dd-MM-yyyy",
				Locale.getDefault()).format(new Date());
			String currentTime = new SimpleDateFormat("HH-mm-ss",
				Locale.getDefault()).format(new Date());
			// For "song.mp3", output becomes mainDir + "/song_dd-MM-yyyy_HH-mm-ss.mp3". replace
			// removes every ".mp3" in the name, not only the suffix.
			String dateStamp = currentDate + "_" + currentTime;
			String output = MainActivity.mainDir + "/"
				+ fName(path).replace(".mp3", "") + "_"
				+ dateStamp + ".mp3";

			// ffmpeg arguments: resample the audio rate to shift the pitch
			String[] placeHolder = {ni.validlib(context), "-y", "-i", path, "-af", "asetrate=44100*" + pitch, output};
			// The filter carries the factor as text; for example, pitch 1.2 gives
			// "asetrate=44100*1.2". Editor also gets the input length in whole seconds, which is 0
			// if the file cannot be opened.
			in.putExtra("dur", getDuration(path));
			in.putExtra("output", output);
			in.putExtra("placeholder", placeHolder);
			startActivity(in);

		}


	}
}
