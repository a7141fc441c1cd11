/*
 * Lets the user pick an MP3 and a speed factor, then builds a command line that changes the audio
 * tempo and passes it to Editor. The spinner listener keeps the chosen factor in the speed field.
 * The browse button opens Mp3List, whose result sets path and reveals the hidden Next button. On
 * Next, the bundled binary for the device ABI is copied into the native library directory and its
 * path heads the argument array. That array, the output path and the input duration in seconds go
 * to Editor as extras.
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

public class Speed extends Activity 
{
	Context context=this;
	/**
	 * Path of the chosen MP3, set only in onActivityResult.
	 */
	String path;
	/**
	 * Tempo factor last picked in the spinner; it feeds the atempo filter when Next is pressed.
	 */
	float speed;
	TextView txtName,txtSpinner;
	Button btnSelect,btnNext;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{ ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bitrate_changer);
        setTitle("Speed Changer");
		
		// Labels and factors share positions, so spinner position 2 shows "0.8" and sets speed to
		// 0.8f; both arrays must keep the same length and order.
		String[] speed={"0.4","0.6","0.8","1.0","1.2","1.4","1.6","1.8"};
		float[] _speed={0.4f,0.6f,0.8f,1f,1.2f,1.4f,1.6f,1.8f};
		
		btnNext=(Button)findViewById(R.id.bitratechangerButtonNext);
		// Next stays hidden until a file has been chosen, so path is set whenever it can be
		// clicked.
		btnNext.setVisibility(View.GONE);
		Spinner spinner = (Spinner) findViewById(R.id.bitratechangerSpinner);
		txtSpinner=(TextView)findViewById(R.id.bitratechangerTextViewSpinner);
		txtSpinner.setText("Select Speed");
		ArrayAdapter<String> adapter_subject= new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item,speed);
		spinner.setAdapter(adapter_subject);
        spinner.setOnItemSelectedListener(new SpeedSelectedListener(_speed));
		
		btnSelect=(Button)findViewById(R.id.bitratechangerButton);
		btnSelect.setOnClickListener(new BrowseClickListener());
		
		btnNext.setOnClickListener(new ProcessClickListener());
		
	}
	
	public String fName(String path)
	{
		File file=new File(path);
		return file.getName();
	}
	
	public int getDuration(String path)
	{
		MediaPlayer mediaPlayer;
		mediaPlayer = MediaPlayer.create(context, Uri.parse(path));
		// A file the player cannot open counts as 0 seconds.
		if(mediaPlayer==null)return 0;
		int duration=mediaPlayer.getDuration();
		mediaPlayer.release();
		// getDuration is in milliseconds and integer division drops the remainder, so 125400 ms
		// gives 125.
		return duration/1000;
		
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
		// Only a reply to request code 2 that also carries result code 2 is taken; the chosen file
		// arrives in the "path" extra.
		if(requestCode==2&&resultCode==2)
		{
			path=data.getStringExtra("path");
			btnNext.setVisibility(View.VISIBLE);
		}
	}
	
	public void toast(String msg)
	{
		Toast.makeText(context,msg, Toast.LENGTH_SHORT).show();
	}
	
	
	class SpeedSelectedListener implements AdapterView.OnItemSelectedListener
	{ float _speed[];
		SpeedSelectedListener(float[] speed)
		{
			_speed=speed;
		}
		@Override
		public void onItemSelected(AdapterView<?> parent, android.view.View view, int pos, long id)
		{
			speed=_speed[pos];
		}
        
		
			public void onNothingSelected(AdapterView<?> arg0) 
			{
				// With nothing selected the first factor, 0.4, is used.
				speed=_speed[0];
			}
			

	}
	
	class BrowseClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			Intent i= new Intent(context,Mp3List.class);
			// Request code 2 must match the check in onActivityResult.
			startActivityForResult(i,2);
			
		}
	}

	class ProcessClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			
			Intent i= new Intent(context,Editor.class);
			NativeLibInstaller ni=new NativeLibInstaller();
			// The asset copy has to run before validlib, which looks for the copied file and
			// otherwise falls back to libffmpeg.so.
			ni.loadBinary(context);
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
			String formattedDate = df.format(new Date()); 		
			SimpleDateFormat dft = new SimpleDateFormat("HH-mm-ss", Locale.getDefault());
			String formattedtime = dft.format(new Date());
			
			String filetime=formattedDate+"_"+formattedtime;
			// "song.mp3" becomes "song_dd-MM-yyyy_HH-mm-ss.mp3" under MainActivity.mainDir.
			// replace drops every ".mp3" in the name, not only the suffix.
			String output=MainActivity.mainDir+"/"+
				fName(path).replace(".mp3","")
				+"_"+filetime+".mp3";
			// The first element is the executable path and the rest are ffmpeg-style arguments. A
			// speed of 1.4f prints as "atempo=1.4"; atempo takes 0.5 at least, so 0.4f runs as
			// "atempo=0.5,atempo=0.8".
			String placeholder[]={ni.validlib(context)+"","-y","-i",path,"-filter:a",(speed<0.5f?"atempo=0.5,atempo="+speed/0.5f:"atempo="+speed)+"",output};
			i.putExtra("dur",getDuration(path));
			i.putExtra("output",output);
			i.putExtra("placeholder",placeholder);
			startActivity(i);
			
		}
	}
	
	
	class NativeLibInstaller 
	{
		
		public String loadBinary(Context mContext) 
		{
			 copyAssets2("",mContext);
			 return "u";

		}
		/**
		 * Picks the binary by ABI name: "arm64-v8a" contains "arm" and selects ilib-a, while
		 * "x86_64" contains "x8" and selects ilib-b. The x8 test runs second, so it wins if both
		 * match. The name is joined to the native library directory, marked executable when
		 * present, and replaced by libffmpeg.so in that directory when absent.
		 */
		public String validlib(Context context)
		{  String validLibPath = null;
			String cpuType;
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
			{
				cpuType=Build.CPU_ABI;
			}
			else
			{
				// On Lollipop and later the first supported ABI is the device's preferred one;
				// older releases only expose CPU_ABI.
				cpuType = Build.SUPPORTED_ABIS[0];
			}
			if (cpuType.contains("arm")) 
			{
				validLibPath="ilib-a";
			}
			if (cpuType.contains("x8")) 
			{
				validLibPath="ilib-b";
			}
			validLibPath=getApplicationInfo().nativeLibraryDir+"/"+validLibPath;
			if(new File(validLibPath).exists())
			{
				new File(validLibPath).setExecutable(true);
			}
			if(!new File(validLibPath).exists())
			{
				validLibPath=getApplicationInfo().nativeLibraryDir+"/libffmpeg.so";
			}
			return validLibPath;				
		}
		/**
		 * Copies the same asset that validlib will look for, chosen by the same ABI test.
		 */
		private void copyAssets2(String dirname,Context context) 
		{
			String cpuType ;
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
			{
				cpuType=Build.CPU_ABI;
			}
			else
			{
				cpuType = Build.SUPPORTED_ABIS[0];
			}
			if (cpuType.contains("arm")) {
				copyFile("ilib-a",context); }
			if (cpuType.contains("x8")) {
				copyFile("ilib-b",context); }


		}
		/**
		 * Streams the asset in 1024-byte chunks into a file of the same name in the native library
		 * directory, overwriting any earlier copy. Any failure ends the copy without a message,
		 * and the finally block closes whatever was opened.
		 */
		private void copyFile(String filename,Context context) {
			AssetManager assetManager =context.getAssets();
			InputStream in = null;
			OutputStream out = null;
			try
			{
				in = assetManager.open(filename);
				String newFileName = getApplicationInfo().nativeLibraryDir+"/"+filename;
				out = new FileOutputStream(newFileName);
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer,0,read);  }
				in.close();
				out.flush();
				out.close();
			}
			catch (Exception e) { 
			} finally { try { if (in != null) in.close(); if (out != null) out.close(); } catch (Exception e) {} }
		}
	}	
}
