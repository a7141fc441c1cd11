/*
 * Lets the user pick an MP3, shows its album, artist, title, year and embedded cover, and builds a
 * command that writes those tags into a new copy of the file. Picking a file through Mp3List fills
 * the edit fields from the file's metadata and reveals Next. On Next the current field text,
 * possibly edited, is read back into the tag strings. The binary for the device ABI is then copied
 * into the native library directory and its path heads the argument array. That array, the output
 * path and the duration in seconds go to Editor as extras.
 */
package in.net.jalrevik.mp3toolkit;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TagEditor extends Activity 
{
	int num=0;
	Context context=this;
	Button btnUploadPhoto,btnSelect,btnNext;
	EditText edTitle,edArtist,edAlbum,edYear;
	ImageView im;
	/**
	 * path is set in onActivityResult; the four tag strings are first filled from the file and
	 * then overwritten from the edit fields on Next.
	 */
	String path,title,album,artist,year;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{ ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_editor);
        setTitle("Tag Editor");
		
		btnUploadPhoto = (Button)findViewById(R.id.tageditorButtonUploadPhoto);
		btnSelect=(Button)findViewById(R.id.tageditorButtonUploadMp3);
		btnNext=(Button)findViewById(R.id.tageditorButtonNext);
		// Next stays hidden until a file has been chosen, so path is set whenever it can be
		// clicked.
		btnNext.setVisibility(View.GONE);
		edTitle=(EditText)findViewById(R.id.tageditorEditTextTitle);
		edArtist=(EditText)findViewById(R.id.tageditorEditTextArtist);
		edAlbum=(EditText)findViewById(R.id.tageditorEditTextAlbum);
		edYear=(EditText)findViewById(R.id.tageditorEditTextYear);
		im=(ImageView)findViewById(R.id.tageditorImageView);
		
		btnSelect.setOnClickListener(new BrowseClickListener());
		btnNext.setOnClickListener(new ProcessClickListener());
		
	}
	
	public String newFileName(String filename)
	{
		File f=new File(filename);
		if(f.exists())
		{
			num++;
			filename=filename+"("+num+")";
		}
		return filename;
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
		// getDuration is in milliseconds and integer division drops the remainder, so 61999 ms
		// gives 61.
		return duration/1000;
		
	}
	
	public void toast(String msg)
	{
		Toast.makeText(context,msg, Toast.LENGTH_SHORT).show();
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
		
		// Reads tags from the chosen file; extractMetadata returns null for any key the file
		// lacks.
		MediaMetadataRetriever mmr=new MediaMetadataRetriever();
		// A file that cannot be read leaves the fields empty instead of closing the app.
		try { mmr.setDataSource(path); } catch (RuntimeException e) { }
		album=mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		artist=mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		title=mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		year=mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		edTitle.setText(title);
		edArtist.setText(artist);
		edAlbum.setText(album);
		edYear.setText(year);
		// The cover is set only when the file embeds one, so otherwise the view keeps whatever
		// picture it showed before.
		byte[] im2=mmr.getEmbeddedPicture();
		if(im2!=null)
		{
			Bitmap bm=BitmapFactory.decodeByteArray(im2, 0, im2.length);
			im.setImageBitmap(bm);
		}
		// The catch covers only the checked IOException that release declares.
		try { mmr.release(); } catch (IOException e) { }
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
			// "song.mp3" becomes "song_dd-MM-yyyy_HH-mm-ss.mp3" under MainActivity.mainDir. Every
			// ".mp3" in the name is removed, not only the suffix.
			String output=MainActivity.mainDir+"/"+
				fName(path).replace(".mp3","")
				+"_"+filetime+".mp3";
			// Read at click time, so edits made in the fields replace the values loaded from the
			// file.
			album=edAlbum.getText().toString();
			artist=edArtist.getText().toString();
			title=edTitle.getText().toString();
			year=edYear.getText().toString();
			// "-c copy" copies the streams without re-encoding, and each "-metadata" pair sets one
			// tag, so an artist typed as "A" becomes "artist=A". "-y" overwrites an existing
			// output file.
			String placeholder[]={ni.validlib(context)+"","-y","-i",path,"-c","copy","-metadata","artist="+artist+"","-metadata","album="+album+"","-metadata","title="+title+"","-metadata","year="+year+"",output};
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
		 * Picks the binary by ABI name: "arm" selects ilib-a and "x8" selects ilib-b, with x8
		 * winning if both match. The name is joined to the native library directory, marked
		 * executable when present, and replaced by libffmpeg.so in that directory when absent.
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
		 * Streams the asset in 1024-byte chunks into a same-named file in the native library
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
