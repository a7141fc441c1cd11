/*
 * Lets the user pick a video and hands an ffmpeg-style command that re-encodes its audio to MP3
 * over to the Editor activity. The select button opens a chooser with request code 1.
 * onActivityResult stores the chosen file in the shared path field and only then shows the convert
 * button. On convert, NativeLibInstaller copies an ABI-specific binary from the assets into the
 * native library directory and picks the executable path. The listener then builds a timestamped
 * output name and starts Editor with the duration, the output path and the command.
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
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoToMp3 extends Activity {
	
	/**
	 * The activity itself, used as the Context by getDuration and by both listeners.
	 */
	Context context = this;
	Button btnSelect;
	TextView txtTitle;
	Button btnConvert;
	
	

	
	/**
	 * Set only in onActivityResult and read by ConvertClickListener, which is why the convert
	 * button stays hidden until a video is chosen.
	 */
	String path;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_to_mp3);
		
		setTitle("Video To Mp3");
		setTheme(android.R.style.Theme_Black);
		
		btnSelect = (Button)findViewById(R.id.videotomp3ButtonSelectVideo);
		txtTitle = (TextView)findViewById(R.id.videotomp3TextViewTitle);
		btnConvert = (Button)findViewById(R.id.videotomp3ButtonConvert);
		// Hidden so convert cannot be pressed while path is still null.
		btnConvert.setVisibility(View.GONE);
		
		btnSelect.setOnClickListener(new SelectVideoListener());
		btnConvert.setOnClickListener(new ConvertClickListener());
		
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the one SelectVideoListener passes, and cancelled or other
		// results are ignored.
		if(requestCode==1 && resultCode==RESULT_OK) {
			
			// Video file path
			Uri uri = data.getData();
			path = VideoFilePath.getPath(VideoToMp3.this, uri);
			
			btnConvert.setVisibility(View.VISIBLE);
			
			txtTitle.setText(fName(path));
		}
	}
	
	/**
	 * Returns the last path segment, so "/sdcard/Movies/clip.mp4" gives "clip.mp4".
	 */
	public String fName(String path) {
		
		File f = new File(path);
		return f.getName();
		
	}
	
	public void toast(String s) {
		
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
		
	}
	
	/**
	 * Parses the path as a Uri and reads the length through a temporary MediaPlayer, turning
	 * milliseconds into whole seconds, so 90500 ms gives 90.
	 */
	public int getDuration(String path) {
		
		Uri uri = Uri.parse(path);
		MediaPlayer mp = MediaPlayer.create(context, uri);
		// A file the player cannot open counts as 0 seconds.
		if(mp==null)return 0;
		int dur = mp.getDuration()/1000;
		// Frees the player once its duration has been read.
		mp.release();
		return dur;
		
	}
	
	
	
	/**
	 * Installs and locates the converter binary for the device's primary ABI.
	 */
	class NativeLibInstaller {
		public String loadBinary(Context context) {
			
			copyAssets2("", context);
			return "u";
			
		}
		
		public String validlib(Context context) {
			
			String lib = null;
			String abi;
			
			// SUPPORTED_ABIS exists from Lollipop onward, and CPU_ABI is used on older devices.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){abi = Build.SUPPORTED_ABIS[0];}else {abi = Build.CPU_ABI;}
			
			if(abi.contains("arm")) {lib = "ilib-a";}
			
			// Checked after "arm", so an ABI name containing both substrings picks ilib-b. With
			// neither match lib stays null and the path ends in "null", which falls back to
			// libffmpeg.so unless such a file exists.
			if(abi.contains("x8")){lib = "ilib-b";}
			
			String libPath = VideoToMp3.this.getApplicationInfo().nativeLibraryDir + "/" + lib;
			{ 
				// Marked executable because the path becomes the first element of the command
				// Editor receives.
				if(new File(libPath).exists()) {
					new File(libPath).setExecutable(true);
				}
				if(!new File(libPath).exists()) {
					return VideoToMp3.this.getApplicationInfo().nativeLibraryDir + "/libffmpeg.so";
				}
				return libPath;
			}
			
		}
		
		
		private void copyAssets2(String path, Context context) {
			
            
			String abi;
			// Uses the same ABI test as validlib so the copied file has the name validlib looks
			// for.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){abi = Build.SUPPORTED_ABIS[0];}else {abi = Build.CPU_ABI;}
			if(abi.contains("arm")) { copyFile("ilib-a", context);}
			if(abi.contains("x8")) { copyFile("ilib-b", context);}
			
        }
         
        private void copyFile(String filename, Context context) {
        	
            AssetManager assetManager = context.getAssets();
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(filename);
                // The copy keeps the asset's name inside nativeLibraryDir, where validlib checks
                // for it.
                String newFileName = VideoToMp3.this.getApplicationInfo().nativeLibraryDir + "/" + filename; 
                out = new FileOutputStream(newFileName);
                byte[] buffer = new byte[1024];
                int read;
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.flush();
                out.close();
			} catch(Exception e) {} finally { try { if (in != null) in.close(); if (out != null) out.close(); } catch (Exception e) {} }
                 
        }
	}
	
	class SelectVideoListener implements View.OnClickListener {
		
		private final VideoToMp3 activity;
		
		public SelectVideoListener() {
			
			activity = VideoToMp3.this;
			
		}
		
		public void onClick(View p1) {

			Intent intent = new Intent();
			intent.setType("video/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			activity.startActivityForResult(Intent.createChooser(intent, "Select Video"), 1);
			
		}

	}
	
	class ConvertClickListener implements View.OnClickListener {
		
		private final VideoToMp3 activity;
		
		public ConvertClickListener() {
			
			activity = VideoToMp3.this;
			
		}
		
		public void onClick(View p1) {
			
			
			Intent intent = new Intent(activity.context, Editor.class);
			
			// The binary is copied before validlib runs, so the existence check sees the fresh
			// copy.
			NativeLibInstaller ni = activity.new NativeLibInstaller();
			ni.loadBinary(activity.context);
			
			String lib = ni.validlib(activity.context);
			
			String date = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
			String time = new SimpleDateFormat("HH-mm-ss", Locale.getDefault()).format(new Date());
			String timestamp = date + "_" + time;


			// Builds mainDir/<name>_dd-MM-yyyy_HH-mm-ss.mp3. Only ".mp3" is removed from the name,
			// so "clip.mp4" keeps its extension, as in "clip.mp4_<date>_<time>.mp3".
			String output = MainActivity.mainDir + "/" + activity.fName(activity.path).replace(".mp3", "") + "_" + timestamp + ".mp3";
			
			
			// -y overwrites an existing output, -i names the input and -c:a libmp3lame sets the
			// audio encoder.
			String[] command = {lib, "-y", "-i", activity.path, "-c:a", "libmp3lame", output};
			
			// Duration goes as an int number of seconds under "dur".
			intent.putExtra("dur", activity.getDuration(activity.path));
			intent.putExtra("output", output);
			// The full command array travels under the "placeholder" key.
			intent.putExtra("placeholder", command);
			
			activity.startActivity(intent);
			
		}

	}

	
}
