/*
 * Lets the user pick an MP3 and a volume factor, then builds an ffmpeg command line that applies a
 * volume filter and opens Editor with it. The Select button starts Mp3List. onActivityResult
 * stores the returned path and reveals Next. Next copies an ABI-matched binary out of assets,
 * resolves its path, and puts the command, the output path and the duration into the Intent. The
 * listeners write the fields volume and path, and only the Next handler reads them.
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

public class Amplify extends Activity
{
	Context context = this;
	Button btnNext, btnSelect;
	TextView txtName, txtSpinner;
	float volume;
	String path;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bitrate_changer);
        setTitle("Amplifier");
        // Labels and factors are parallel arrays indexed by spinner position: label "3" is
        // position 2, so volume becomes 6.0 and the filter reads "volume=6.0".
        final String[] labels= {"1" , "2","3","4","5"};
		final float[] factors= {2 , 4,6,8,10};
		btnNext=(Button)findViewById(R.id.bitratechangerButtonNext);
		// Next stays hidden until onActivityResult receives a chosen file, so path is set before
		// the Next handler uses it.
		btnNext.setVisibility(View.GONE);
		txtSpinner = (TextView)findViewById(R.id.bitratechangerTextViewSpinner);
		txtSpinner.setText("Select Volume");
		Spinner s = (Spinner) findViewById(R.id.bitratechangerSpinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, labels);
		s.setAdapter(adapter);
		s.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			@Override
			public void onItemSelected (AdapterView <?> arg0, View arg1, int pos, long arg3)
			{
				volume = factors[pos];
			}

			@Override
			public void onNothingSelected (AdapterView <?> p1)
			{
				volume = factors[0];

			}
		});
		btnSelect =(Button)findViewById(R.id.bitratechangerButton);
		btnSelect.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View p1)
				{
					Intent intent = new Intent(context, Mp3List.class);
					// Request code 2 is the value onActivityResult checks for.
					Amplify.this.startActivityForResult(intent, 2);

				}
			});
		btnNext.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View p1)
				{
					Intent intent = new Intent(context, Editor.class);
					NativeLibInstaller util=new NativeLibInstaller();
					// The binary must be copied out of assets before validlib checks whether it
					// exists; the returned string is ignored.
					util.loadBinary(context);
					String date = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
					String time = new SimpleDateFormat("HH-mm-ss", Locale.getDefault()).format(new Date());

					String ts = date + "_" + time;
					// For /sdcard/song.mp3 this gives mainDir/song_Amplify_dd-MM-yyyy_HH-mm-ss.mp3
					// stamped with the current time; replace removes every ".mp3" in the name, not
					// only the suffix.
					String save=MainActivity.mainDir+"/"+fName(path).replace(".mp3","")+"_Amplify_"+ts+".mp3";
					// Element 0 is the executable path, -y lets ffmpeg overwrite save, and
					// -filter:a volume= multiplies the audio level by the chosen factor.
					String [] command= {"" + util.validlib(context) + "","-y","-i",path,"-filter:a","volume=" + volume + "",save};
					// Duration is passed in whole seconds, or 0 when the player cannot open the
					// file.
					intent.putExtra("dur",getDuration(path));
					intent.putExtra("output",save);
					intent.putExtra("placeholder", command);
					startActivity(intent);
				}
			});

    }
	public String fName(String f){
		File file = new File(f);
		return file.getName();
	}
	public int getDuration(String mUri){
		MediaPlayer mp = MediaPlayer.create(context, Uri.parse(mUri));
		// A file the player cannot open counts as 0 seconds.
		if(mp==null)return 0;
		int duration = mp.getDuration();
		mp.release();
		// Integer division drops the milliseconds, so 185400 ms gives 185.
		return duration/1000;
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==2){
			// Mp3List is expected to return code 2 with the chosen file under "path"; any other
			// result, including a cancel, leaves the screen unchanged.
			if(resultCode==2){
				path=data.getStringExtra("path");
				btnNext.setVisibility(View.VISIBLE);			
			}
		}
	}
		public void toast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Inner class so it can call the activity's getApplicationInfo; it writes the helper binary
	 * into the app's native library directory and finds it there again.
	 */
	class NativeLibInstaller {
	
		public String loadBinary(Context c) {
			copyAssets2("",c);
			return "u";

		}

		// Picks the ABI-specific binary, falling back to libffmpeg.so when it is missing.
		public String validlib(Context c) {
			String lib=null;
			String abi=null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				abi = Build.CPU_ABI;
			} else {
				// The first entry of SUPPORTED_ABIS is the device's most preferred ABI.
				abi = Build.SUPPORTED_ABIS[0];
			}

			if (abi.contains("arm"))
				lib = "ilib-a";
			// This test runs after the arm test, so a string matching both picks ilib-b;
			// "arm64-v8a" gives ilib-a and "x86_64" gives ilib-b.
			if (abi.contains("x8"))
				lib = "ilib-b";


			String result= "" + getApplicationInfo().nativeLibraryDir + "/" + lib + "";
			if (new File(result).exists())
				new File(result).setExecutable(true);

			if (new File(result).exists() == false) {
				result= "" + getApplicationInfo().nativeLibraryDir + "/libffmpeg.so";
			}
            return result;
		}

		private void copyAssets2(String path,Context c) {

			String abi=null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				abi = Build.CPU_ABI;
			} else {
				abi = Build.SUPPORTED_ABIS[0];
			}

			// Uses the same ABI tests as validlib, so the file copied here has the name validlib
			// looks up.
			if (abi.contains("arm"))
				copyFile("ilib-a",c);
			if (abi.contains("x8"))
				copyFile("ilib-b",c);


		}

		private void copyFile(String filename,Context c) {
			AssetManager assetManager = c.getAssets();

			InputStream in = null;
			OutputStream out = null;
			// Any exception, such as a missing asset or an unwritable target, is caught and
			// dropped, so validlib's existence check alone decides which binary runs.
			try {
				in = assetManager.open(filename);
				String newFileName = "" + getApplicationInfo().nativeLibraryDir + "/" + filename + "";
				out = new FileOutputStream(newFileName);

				byte[] buffer = new byte[1024];
				int read;
				// Copies in 1 KB chunks until read returns -1 at the end of the stream.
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
	}
