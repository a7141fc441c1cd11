/*
 * Lets the user pick an MP3 and a target audio bitrate, then builds an ffmpeg re-encode command
 * and opens Editor with it. Select starts Mp3List. Its result sets path, shows the file name and
 * reveals Next. Next installs the ABI-matched binary from assets, resolves its path and sends the
 * command, the output path and the duration in seconds. bitrate and path are fields filled in by
 * listeners and read only when Next is clicked.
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

public class BitRate extends Activity
{
	Context context = this;
	int bitrate;
	Button btnNext, btnSelect;
	TextView txtName, txtSpinner;
	String path;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(savedInstanceState);
	setContentView(R.layout.bitrate_changer);
	setTitle("Bitrate Changer");
	final String[] labels= {"64" , "96","128","196","256"};
	// Parallel to labels by spinner position: label "128" is position 2, which sets bitrate to 128
	// and produces "-b:a 128k".
	final int[] bitrates= {64 , 96,128,196,256};
	btnNext=(Button)findViewById(R.id.bitratechangerButtonNext);
	// Hidden until a file comes back from Mp3List, so path is never read before it is set.
	btnNext.setVisibility(View.GONE);
	txtName = (TextView)findViewById(R.id.bitratechangerTextViewName);
	txtSpinner = (TextView)findViewById(R.id.bitratechangerTextViewSpinner);
	txtSpinner.setText("Select Bitrate");
	Spinner s = (Spinner) findViewById(R.id.bitratechangerSpinner);
	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, labels);
	s.setAdapter(adapter);
	s.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
		@Override
		public void onItemSelected (AdapterView <?> arg0, View arg1, int pos, long arg3)
		{
			bitrate = bitrates[pos];
		}

		@Override
		public void onNothingSelected (AdapterView <?> p1)
		{
			// With nothing selected the first entry, 64 kbps, is used.
			bitrate = bitrates[0];

		}
	});
	btnSelect =(Button)findViewById(R.id.bitratechangerButton);
	btnSelect.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View p1)
		{
			Intent intent = new Intent(context, Mp3List.class);

			// Request code 2 is the value onActivityResult checks for.
			BitRate.this.startActivityForResult(intent, 2);

		}
	});
	btnNext.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View p1)
		{ 
			Intent intent = new Intent(context, Editor.class);
			NativeLibInstaller util=new NativeLibInstaller();
			// The copy must finish before validlib tests whether the binary exists; the returned
			// "u" is unused.
			util.loadBinary(context);
			String date = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
			String time = new SimpleDateFormat("HH-mm-ss", Locale.getDefault()).format(new Date());

			String ts = date + "_" + time;
			// For /sdcard/song.mp3 at 128 kbps this gives
			// mainDir/song_128kbps_dd-MM-yyyy_HH-mm-ss.mp3; replace removes every ".mp3" in the
			// name.
			String save= MainActivity.mainDir+"/"+fName(path).replace(".mp3","")+"_"+bitrate+"kbps_"+ts+".mp3";
			// -y overwrites an existing save file and -b:a sets the audio bitrate in kbit/s.
			String [] command= {"" + util.validlib(context) + "","-y","-i",path,"-b:a","" + bitrate + "k",save};
			intent.putExtra("placeholder",command);
			intent.putExtra("dur",getDuration(path));
			intent.putExtra("output",save);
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
		// Milliseconds are truncated to whole seconds, so 185400 gives 185; an unreadable file
		// yields 0.
		return duration/1000;
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==2){
			// Only result code 2 from Mp3List counts as a selection; the chosen file's name is
			// then shown in txtName.
			if(resultCode==2){
				path=data.getStringExtra("path");
				txtName.setText(fName(path));
				btnNext.setVisibility(View.VISIBLE);			
			}
		}
	}
	public void toast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Needs the enclosing activity for getApplicationInfo; both copying and lookup use the app's
	 * native library directory.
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
				// On API 21 and later the first of SUPPORTED_ABIS is the preferred ABI.
				abi = Build.SUPPORTED_ABIS[0];
			}

			if (abi.contains("arm"))
				lib = "ilib-a";
			// Evaluated after the arm test, so it wins if both substrings match; "x86" and
			// "x86_64" map to ilib-b.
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

			// Mirrors the ABI tests in validlib so the copied file name matches the one looked up.
			if (abi.contains("arm"))
				copyFile("ilib-a",c);
			if (abi.contains("x8"))
				copyFile("ilib-b",c);


		}

		private void copyFile(String filename,Context c) {
			AssetManager assetManager = c.getAssets();

			InputStream in = null;
			OutputStream out = null;
			// Exceptions from opening the asset or writing the target are caught and ignored; a
			// failed copy only means validlib falls back.
			try {
				in = assetManager.open(filename);
				String newFileName = "" + getApplicationInfo().nativeLibraryDir + "/" + filename + "";
				out = new FileOutputStream(newFileName);

				byte[] buffer = new byte[1024];
				int read;
				// Reads 1 KB at a time; -1 marks the end of the asset stream.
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
