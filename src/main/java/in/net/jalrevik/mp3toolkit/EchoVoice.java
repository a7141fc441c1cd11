/*
 * Adds an echo effect to a chosen audio file by building an ffmpeg aecho command and passing it to
 * the Editor activity. It reuses the bitrate-changer layout, relabels the spinner for echo
 * strengths and hides Next until Mp3List returns a file. The spinner listener keeps the chosen
 * strength in echo. On Next, NativeLibInstaller copies the ABI-specific executable from assets and
 * validlib supplies its path. The output path, the argument array and the input duration in
 * seconds then go to Editor as extras.
 */
package in.net.jalrevik.mp3toolkit;

import adrt.ADRTLogCatReader;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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

public class EchoVoice extends FragmentActivity {
	Button btnSelect,btnNext;
	TextView txtName,txtSpinner;
	/**
	 * Strength chosen in the spinner; EchoSelectedListener writes it and the aecho filter string
	 * reads it.
	 */
	float echo;
	String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bitrate_changer);
		setTitle("Echo Changer");
		// These strings are display labels only; the value actually used comes from the float
		// array given to the listener.
		String[] echos = {"0.1f", "0.2f", "0.3f", "0.4f", "0.5f", "0.7f", "0.8f"};
		btnNext = (Button)findViewById(R.id.bitratechangerButtonNext); 
		// Next stays hidden until onActivityResult accepts a pick, which is also where path gets
		// set.
		btnNext.setVisibility(View.GONE);
		txtSpinner = (TextView)findViewById(R.id.bitratechangerTextViewSpinner);
		txtSpinner.setText("Select Echo");
		Spinner spn = (Spinner)findViewById(R.id.bitratechangerSpinner);
		spn.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, echos));
		// Label position i maps to element i here, e.g. position 5 shows "0.7f" and sets echo to
		// 0.7f; the two arrays must keep the same order and length.
		spn.setOnItemSelectedListener(new EchoSelectedListener(new float[]{     0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.7f, 0.8f}));

		btnSelect = (Button)findViewById(R.id.bitratechangerButton);
		btnSelect.setOnClickListener(new OpenListClickListener());

		btnNext.setOnClickListener(new EditorClickListener());
	}

	class EchoSelectedListener implements  AdapterView.OnItemSelectedListener{
		private final float[] echos;		
		EchoSelectedListener(float[] p1){
			super();
			echos = p1;
		}
		public void onItemSelected(AdapterView<?> p1, View p2, int p3, long p4) {
			echo = echos[p3];
		}
		public void onNothingSelected(AdapterView<?> p1) {
			// Falls back to the first strength, 0.1.
			echo = echos[0];
		}
	}

	public String fName(String path){
		return new File(path).getName();
	}
	public int getDuration(String path){
		MediaPlayer mp = MediaPlayer.create(this, Uri.parse(path));
		// A file the player cannot open counts as 0 seconds.
		if(mp==null)return 0;
		int duration = mp.getDuration();
		mp.release();
		// Integer division drops the remainder, e.g. 65432 ms gives 65 seconds.
		return  duration/1000;
	}
	class OpenListClickListener implements View.OnClickListener{
		public void onClick(View p1){
			startActivityForResult(new Intent(EchoVoice.this,Mp3List.class),2);
		}
	}	

	protected void onActivityResult(int p1, int p2, Intent p3){
		super.onActivityResult(p1, p2, p3);
		// Only request code 2 with result code 2 reveals Next and sets path; any other reply
		// leaves both as they were.
		if(p1 == 2 && p2 == 2){
			btnNext.setVisibility(View.VISIBLE); 
			path = p3.getStringExtra("path");
		}
	}

	class EditorClickListener implements View.OnClickListener{
		public void onClick(View p1){
			Intent intent = new Intent(EchoVoice.this,Editor.class);
			NativeLibInstaller ni = new NativeLibInstaller();
			ni.loadBinary(EchoVoice.this);
			// For example, picking "a.mp3" gives mainDir/a_Echo_<dd-MM-yyyy>_<HH-mm-ss>.mp3; the
			// output is always mp3, whatever the input format.
			String dpath = MainActivity.mainDir + "/" +fName(path).replace(".mp3","")+"_Echo_"+ new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date())+"_"+new SimpleDateFormat("HH-mm-ss", Locale.getDefault()).format(new Date())+".mp3";
			// aecho takes in_gain:out_gain:delays:decays, so echo 0.3 gives
			// "aecho=0.3:0.3:1000:0.5": input gain 0.3, output gain 0.3, a 1000 ms delay and a
			// decay of 0.5.
			String[]  placeholder =
					new String[]{ni.validlib(EchoVoice.this),"-y","-i",path,"-af",  "aecho=" + echo+":0.3:1000:0.5",dpath};
			// The duration goes to Editor in whole seconds, next to the output path and the
			// argument array.
			intent.putExtra("dur",getDuration(path));  
			intent.putExtra("output",dpath);
			intent.putExtra("placeholder",placeholder);
			startActivity(intent);
		}
	}

	public void toast(String text){
		Toast.makeText(this,text, Toast.LENGTH_SHORT).show();
	}
	 class NativeLibInstaller {
		public String loadBinary(Context cxt){
			String p1="";


			copyAssets2(p1, cxt);
			return "u";

		}

		// path of the bundled ffmpeg binary for the primary ABI, or libffmpeg.so if it is missing
		public String validlib(Context cxt){ 
			String s=null;
			// Devices before Lollipop report a single ABI; later ones list their supported ABIs
			// with the preferred one first.
			String abi = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Build.CPU_ABI : Build.SUPPORTED_ABIS[0];

			if (abi.contains("arm")) {
				s = "ilib-a";
			}
			if (abi.contains("x8")) {
				// This is checked after arm, so an ABI string containing both substrings ends with
				// ilib-b. If neither matches, s stays null and the path ends in "/null", which
				// does not exist, so the libffmpeg.so fallback is used.
				s = "ilib-b";
			} 
			s = getApplicationInfo().nativeLibraryDir + "/" + s;
			// Sets the execute bit on the copied file so that it can run as the command's first
			// argument.
			if(new File(s).exists()){new File(s).setExecutable(true);}
			if(!new File(s).exists()){s = getApplicationInfo().nativeLibraryDir + "/libffmpeg.so";}

			return s;
		}

		/**
		 * Uses the same ABI test as validlib, so the asset copied here is the one validlib later
		 * looks for.
		 */
		private  void copyAssets2(String str,Context cxt) {   
			String abi = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Build.CPU_ABI : Build.SUPPORTED_ABIS[0];

			if (abi.contains("arm")) {
				copyFile("ilib-a",cxt);
			}
			if (abi.contains("x8")) {
				copyFile("ilib-b",cxt);
			} 
		}

		private  void copyFile(String filename,Context cxt) {   
			AssetManager assetManager = cxt.getAssets(); 
			InputStream in = null;   
			OutputStream out = null; 
			try {   
				in = assetManager.open(filename);   
				String newFileName = getApplicationInfo().nativeLibraryDir + "/" + filename; 

				out = new FileOutputStream(newFileName);  

				byte[] buffer = new byte[1024];   
				int read;   
				// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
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
