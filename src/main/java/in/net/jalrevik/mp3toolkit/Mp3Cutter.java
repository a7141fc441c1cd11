/*
 * Lets the user pick an MP3, preview a span of it and send an ffmpeg-style cut command to Editor.
 * Select starts Mp3List for a result. onActivityResult stores the returned path, opens a
 * MediaPlayer and sets the seekbar's maximum to the length in milliseconds. Dragging updates the
 * labels and the span length tot, releasing the thumbs stores the start in curr, and Play seeks
 * there. Cut releases the player, has FfmpegLibHelper copy and locate the binary for the device
 * ABI, and passes the arguments, output path and length in seconds on. Listeners that replace the
 * shared player release the old one first.
 */
package in.net.jalrevik.mp3toolkit;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Mp3Cutter extends Activity {


Context context=this;

Button btnSelect,btnPlay,btnCut;

CrystalRangeSeekbar seek;

TextView tvMin,tvMax,total,title;

 String path ;

	/**
	 * max and curr hold the chosen end and start in milliseconds, tot is their difference, and dur
	 * is the file length in milliseconds as reported by the player.
	 */
	int max,dur,curr=0,tot;


 /**
  * Shared by every listener and by onDestroy; it is null after Cut, so code that uses it checks
  * for null first or builds a new one.
  */
 MediaPlayer player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mp3_cutter);
		setTitle("Mp3 Cutter");

		
		//Initialise 
		
		btnSelect=(Button)findViewById(R.id.mp3cutterButtonSelect);
		btnPlay=(Button)findViewById(R.id.mp3cutterButtonPlay);
		
		seek=(CrystalRangeSeekbar)findViewById(R.id.rangeSeekbar1);
		
		
		tvMin=(TextView)findViewById(R.id.mp3cutterTextViewMin);
		tvMax=(TextView)findViewById(R.id.mp3cutterTextViewMax);
		
		total=(TextView)findViewById(R.id.mp3cutterTextViewTotal);

	btnCut = (Button)findViewById(R.id.mp3cutterButtonCut);
		
		//Set song name
		title=(TextView)findViewById(R.id.mp3cutterTextViewTitle);
		
		btnCut.setVisibility(View.GONE);
		
		btnPlay.setVisibility(View.GONE);
		
		//initialise media player
	player=new MediaPlayer();			
		
		//set seekbar disable
		
		seek.setEnabled(false);
	
		
		//Button select click listener
		
		btnSelect.setOnClickListener(
			new View.OnClickListener(){

				@Override
				public void onClick(View p1)
				{
					Intent in=new Intent(context,Mp3List.class);
				
					
					
					// Request code 2 must match the test in onActivityResult; Mp3List answers with
					// result code 2 and a "path" extra.
					startActivityForResult(in,2);
					
				}
				
			}
		);
		
		//Range Seekbar Value change listener
		
		seek.setOnRangeSeekbarChangeListener(
				
				new OnRangeSeekbarChangeListener(){

					@Override
					public void valueChanged(Number min, Number max)
					{
						tvMin.setText(formateMilliSeccond(min.intValue()));
						
						tvMax.setText(formateMilliSeccond(max.intValue()));
					
						
						// Span length in ms that Cut passes as the -t value, e.g. thumbs at 30000
						// and 95000 give 65000, shown as 1:05.
						tot=max.intValue()-min.intValue();
						
						total.setText(formateMilliSeccond(tot));
					}
				
					
				}
				
				);
		
		//Range Seekbar Final value Listener
		
		seek.setOnRangeSeekbarFinalValueListener(
				
				
			new	OnRangeSeekbarFinalValueListener(){

					@Override
					public void finalValue(Number min, Number max)
					{
					// Any playback is stopped and a fresh player is built, because a stopped
					// MediaPlayer cannot start again without being prepared; Play then starts from
					// the new start point.
					if(player!=null)
					{
						player.stop();
						player.release();
					}
					btnPlay.setText("Play");
					
					player=MediaPlayer.create(context,Uri.parse(path));
					
					
					// Start in ms, used both by Play's seekTo and by Cut's -ss value.
					curr=min.intValue();
					
					
						// Qualified with Mp3Cutter.this because the parameter max hides the field.
						Mp3Cutter.this.max =max.intValue();
						
						Log.d("CRS=>", String.valueOf(min) + " : " + String.valueOf(max));
					}
				
					
				});
				
		
		//Play button click listener
		
		btnPlay.setOnClickListener(
			new View.OnClickListener()
			{

				@Override
				public void onClick(View p1)
				{
					// Cut released the player; coming back, Play builds it again.
					if(player==null)player=MediaPlayer.create(context,Uri.parse(path));
					if(player.isPlaying())
					{
						
						// After stop the player cannot start without a new prepare, so it is
						// released and recreated at once, ready for the next Play.
						player.stop();
						player.release();
						btnPlay.setText("Play");
					
						player=MediaPlayer.create(context,Uri.parse(path));
					}else{
						
						btnPlay.setText("Stop");
						
						// Playback always restarts from the chosen start point, not from where it
						// was last stopped.
						player.seekTo(curr);
						player.start();
					}
					
				}
				
			});
			
			
			//Cut button Listener
			
			btnCut.setOnClickListener(
				
				new View.OnClickListener(){

					@Override
					public void onClick(View p1)
					{
						// The field is set to null so that onDestroy and Play can tell there is no
						// live player.
						player.stop();
						
						player.release();
						player=null;
			Intent in=new Intent(Mp3Cutter.this,Editor.class);
						FfmpegLibHelper helper=new FfmpegLibHelper();
						
						// Copies the binary for the device ABI from the assets into the native
						// library directory; the returned string is ignored.
						helper.loadBinary(context);
					
					//current time
					
					String date = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
					// Dashes replace slashes and colons so the stamp can sit inside a file name; a
					// slash would split the path.
					String time = new SimpleDateFormat("HH-mm-ss", Locale.getDefault()).format(new Date());
					// The output is written to MainActivity.mainDir, named after the input with
					// every ".mp3" removed plus this stamp, e.g. song.mp3 becomes
					// song_dd-MM-yyyy_HH-mm-ss.mp3.
					String timestamp = date + "_" + time;

					//result file
					
					String output = MainActivity.mainDir + "/" + fName(path).replace(".mp3","") + "_" + timestamp + ".mp3";
				
					
					//command
					
					String[] cmd={
helper.validlib(context),"-y","-i",path,"-ss",
formateMilliSeccond(curr)+"","-t",formateMilliSeccond(tot)+"",
"-async","1",output							
						};
						
				// In the arguments above, -y overwrites, -i names the input, and -ss and -t take
				// the start and length as formatted by formateMilliSeccond, in whole seconds, e.g.
				// curr 65800 gives 1:05. dur is counted in seconds by getDuration, which opens the
				// file a second time.
				in.putExtra("dur",getDuration(path));							
				in.putExtra("output",output);
					in.putExtra("placeholder",cmd);
						
					startActivity(in);
					}
					
				});
	}

	public void toast(String s)
	{
		Toast.makeText(context,s,Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Returns the length in whole seconds, truncated, e.g. 185400 ms gives 185. A separate
	 * MediaPlayer is created just to read it, then released.
	 */
	public int getDuration(String path)
	{		
		Uri uri = Uri.parse(path);
		MediaPlayer mp = MediaPlayer.create(context, uri);
		// A file the player cannot open counts as 0 seconds.
		if(mp==null)return 0;
		int dur = mp.getDuration();
		mp.release();
		return dur / 1000;
	}



	/**
	 * Last path element, e.g. /music/song.mp3 gives song.mp3; used for the title label and the
	 * output name.
	 */
	public String fName(String path)
	{
		return new File(path).getName();
	}
	
	
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a pick answering Select (request 2, result 2) is handled; a back press returns
		// RESULT_CANCELED and changes nothing.
		if(requestCode==2&&resultCode == 2)
		{
			path=data.getStringExtra("path");
			
			btnCut.setVisibility(View.VISIBLE);
			
			btnPlay.setVisibility(View.VISIBLE);
			
			seek.setEnabled(true);
			
			title.setText(fName( path));
			
			//Media player
			if(player!=null)player.release();
			player=MediaPlayer.create(context,Uri.parse(path));
			if(player==null)
			{
				// A file the player cannot open can be neither previewed nor cut.
				toast("Cannot open "+fName(path));
				btnCut.setVisibility(View.GONE);
				btnPlay.setVisibility(View.GONE);
				seek.setEnabled(false);
				return;
			}
				// The length in ms becomes the seekbar's upper bound and the right-hand label,
				// e.g. 185400 shows 3:05.
				dur=player.getDuration();
				
				
				tvMax.setText(formateMilliSeccond(dur));
				
				seek.setMaxValue(dur);
				
				
			
		}
		
	}

	
	/**
	 * Formats ms as m:ss, or h:m:ss from one hour up. Seconds are padded to two digits, minutes
	 * are not, and leftover ms are dropped, e.g. 3725000 gives 1:2:05 and 65800 gives 1:05.
	 */
	public static String formateMilliSeccond(long milliSeconds) {
		String finalTimerString = "";
		String secondsString = "";

		// Convert total duration into time
		int hours = (int)(milliSeconds / (1000 * 60 * 60));
		int minutes = (int)(milliSeconds % (1000 * 60 * 60)) / (1000 * 60);
		int seconds = (int)((milliSeconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
		// Add hours if there
		if(hours > 0){
			finalTimerString = hours + ":";
		}

		// Prepending 0 to seconds if it is one digit
		if(seconds < 10){
			secondsString = "0" + seconds;
		}else{
			secondsString = "" + seconds;}

		finalTimerString = finalTimerString + minutes + ":" + secondsString;

		// return timer string
		return finalTimerString;
	}
	
	
	@Override
	protected void onDestroy()
	{
		// The player is null after Cut, or when the picked file could not be opened.
		if(player!=null)
		{
			player.stop();
			player.release();
		}
		super.onDestroy();
	}
		
	

/**
 * Inner, non-static class, so it can call the activity's getApplicationInfo(); loadBinary copies
 * the binary and validlib returns the path to run.
 */
class FfmpegLibHelper{


public String loadBinary(Context context){
copyAssets2("",context);


return"u";
}


public  String validlib(Context context){
String lib=null;



String abi;



// SUPPORTED_ABIS exists only from Lollipop on; before that CPU_ABI gives the primary ABI. In both
// cases only the first, preferred ABI is checked.
if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.LOLLIPOP){

	abi=android.os.Build.CPU_ABI;
}    
       else{

	abi=android.os.Build.SUPPORTED_ABIS[0];
	
}        


// A name containing "arm" picks ilib-a and one containing "x8" picks ilib-b; the x8 test runs
// second, so it wins if both match.
if(abi.contains("arm")){

	lib="ilib-a";
}

if(abi.contains("x8")){

	lib="ilib-b";

}

// If no ABI matched, lib is null and this path ends in "null".
String libPath=getApplicationInfo().nativeLibraryDir+"/"+lib;

// The copied file has to be marked executable before it can be run as a program.
if(new File(libPath).exists()){

	new File(libPath).setExecutable(true);



}

String libffmpeg=getApplicationInfo().nativeLibraryDir+"/libffmpeg.so";


// When the ABI-specific file is absent, the libffmpeg.so in the same directory is used instead.
if(!new File(libPath).exists()){

	libPath=libffmpeg;
}







return  libPath;
}



/**
 * Applies the same ABI rules as validlib, so the file copied here is the one validlib looks for;
 * other ABIs copy nothing.
 */
private void  copyAssets2(String folder,Context context){



if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.LOLLIPOP){

String abi=android.os.Build.CPU_ABI;

if(abi.contains("arm")){


copyFile("ilib-a",context);

}


if(abi.contains("x8")){


	copyFile("ilib-b",context);

}


}                                                                           
   else{

String abi =android.os.Build.SUPPORTED_ABIS[0];

if(abi.contains("arm")){


	copyFile("ilib-a",context);

}


if(abi.contains("x8")){


	copyFile("ilib-b",context);

}

}                                                             







}

/**
 * Streams the asset named rs into nativeLibraryDir under the same name. Any exception is
 * swallowed, so the caller is not told; if no file was created, validlib falls back to
 * libffmpeg.so.
 */
private void copyFile(String rs,Context context)
{
AssetManager am=context.getAssets();
InputStream in=null;
OutputStream o=null;
	try
	{
in=am.open(rs);

String out=""+getApplicationInfo().nativeLibraryDir+"/"+rs+"";

o=new FileOutputStream(out);

byte[] b=new byte[1024];

int r;

// read returns -1 at the end and otherwise the number of bytes it filled, which can be below 1024,
// so only r bytes are written.
while ((r = in.read(b))	 != -1)
{

o.write(b,0,r);	

}




in.close();

o.flush();
o.close();




}catch(Exception g){

}finally{ try { if (in != null) in.close(); if (o != null) o.close(); } catch (Exception e) {} }

}

}
}
