/*
 * Lets the user pick an audio file and a target format, then builds an ffmpeg-style argument list
 * and hands it to the Editor activity. The spinner listener stores the chosen extension in format,
 * and the Mp3List result stores the source file in path; both must be set before Next is pressed.
 * On Next, NativeLibInstaller first copies the ABI-specific executable from assets into the native
 * library directory, and validlib then resolves its path as the first argument. The output path
 * and the argument array reach Editor as the "output" and "placeholder" extras.
 */
package in.net.jalrevik.mp3toolkit;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Convertor extends Activity {
	String path,format;
	Button btnSelect,btnNext;
	/**
	 * The activity itself, used wherever a Context is needed, including inside the inner listener
	 * classes.
	 */
	Context context = this;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bitrate_changer);
		// Spinner positions index into this array, so its order decides which extension each
		// position yields.
		String[] formats = { "mp3","amr","wav"};
		btnNext = (Button)findViewById(R.id.bitratechangerButtonNext);
		Spinner spn = (Spinner)findViewById(R.id.bitratechangerSpinner);
		spn.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, formats));
		spn.setOnItemSelectedListener(new FormatSelectedListener(formats));
		btnSelect = (Button)findViewById(R.id.bitratechangerButton);
		btnSelect.setOnClickListener(new OpenListClickListener());
		btnNext.setOnClickListener(new EditorClickListener());
	}
	
	class FormatSelectedListener implements  AdapterView.OnItemSelectedListener{
		private final String[] formats;		
		FormatSelectedListener(String[] p1){
			super();
			formats = p1;
		}
		public void onItemSelected(AdapterView<?> p1, View p2, int p3, long p4) {
			// For example, position 2 yields "wav", which becomes the output file's extension.
			format = formats[p3];
		}
		public void onNothingSelected(AdapterView<?> p1) {
			format = formats[0];
		}
	}
	
	/**
	 * Returns only the last path segment, e.g. "/sdcard/Music/a.mp3" gives "a.mp3".
	 */
	public String fName(String path){
		return new File(path).getName();
	}
	
	class OpenListClickListener implements View.OnClickListener{
		public void onClick(View p1){
			// Request code 2 is checked again in onActivityResult.
			startActivityForResult(new Intent(context,Mp3List.class),2);
		}
	}	
	
	protected void onActivityResult(int p1, int p2, Intent p3){
		super.onActivityResult(p1, p2, p3);
		// Only a reply with request code 2 and result code 2 updates path; any other reply keeps
		// the file picked earlier.
		if(p1 == 2 && p2 == 2){
			path = p3.getStringExtra("path");
		}
	}

	class EditorClickListener implements View.OnClickListener{
		public void onClick(View p1){
			// Stops the argument array from being built with a null input file.
			if(path == null){
				toast("Select a file first");
				return;
			}
           Intent intent = new Intent(context,Editor.class);
			// The copy must run before validlib so that the executable already exists when its
			// path is checked.
			NativeLibInstaller ni = new NativeLibInstaller();
            ni.loadBinary(context);
		   	// "a.mp3" with wav becomes mainDir/a_<dd-MM-yyyy>_<HH-mm-ss>.wav. replace strips every
		   	// ".mp3" in the name, not only the extension.
		   	String dpath = MainActivity.mainDir + "/" +fName(path).replace(".mp3","") + "_" +new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date())+"_"+new SimpleDateFormat("HH-mm-ss", Locale.getDefault()).format(new Date())+"."+format;
            // For amr the output is resampled to 8000 Hz and one channel; other formats keep
            // ffmpeg's defaults, with the extension choosing the encoder. "-y" overwrites an
            // existing output file.
            String[]  placeholder =
                    format.equals("amr")?new String[]{ni.validlib(context),"-y","-i",path,"-ar","8000","-ac","1",dpath}:new String[]{ni.validlib(context),"-y","-i",path,dpath};
			intent.putExtra("placeholder",placeholder);
			intent.putExtra("output",dpath);
			startActivity(intent);
		}
	}
	
	public void toast(String text){
		Toast.makeText(context,text, Toast.LENGTH_SHORT).show();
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
			 	// Devices before Lollipop report a single ABI; later ones list their supported
			 	// ABIs with the preferred one first.
			 	String abi = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Build.CPU_ABI : Build.SUPPORTED_ABIS[0];

				if (abi.contains("arm")) {
					s = "ilib-a";
				}
				// This is checked after arm, so an ABI string containing both substrings gets
				// ilib-b. If neither matches, s stays null and the path ends in "/null", which
				// does not exist, so the libffmpeg.so fallback applies.
				if (abi.contains("x8")) {
					s = "ilib-b";
				} 
				s = getApplicationInfo().nativeLibraryDir + "/" + s;
					// Sets the execute bit on the copied file so that it can run as the command's
					// first argument.
					if(new File(s).exists()){new File(s).setExecutable(true);}
					if(!new File(s).exists()){s = getApplicationInfo().nativeLibraryDir + "/libffmpeg.so";}
			
				return s;
			}
		
		/**
		 * Uses the same ABI test as validlib, so the asset copied here is the one validlib looks
		 * for.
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
