/*
 * Home screen that shows nine audio tools in a two-column grid and opens the matching activity
 * when a cell is tapped, with a separate My Files button. Every navigation first calls
 * checkPermission, which needs both external-storage read and write permissions; if either is
 * missing, the tap requests them instead of navigating. mainDir, the app folder on external
 * storage, is set in onCreate and is created there only when permission is already held.
 * CustomGrid is an inner adapter so its click handler can reach checkPermission, requestPermission
 * and toast of the enclosing activity.
 */
package in.net.jalrevik.mp3toolkit;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class MainActivity extends Activity
{
	Button btnMyFiles;
	/**
	 * Request code matched in onRequestPermissionsResult; any other code is ignored there.
	 */
	private static final int REQUEST_PERMISSION = 1; //unique id
	/**
	 * Static so other classes can read the folder path, but it is only assigned once this
	 * activity's onCreate has run.
	 */
	public static String mainDir;
	String[] web;
	GridView lv;
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
        ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
		lv=(GridView)findViewById(R.id.mainListView);
		lv.setNumColumns(2);
		lv.setHorizontalSpacing(10);
		lv.setVerticalSpacing(10);

        // The labels are also dispatch keys: CustomGrid's click handler compares them with equals,
        // so renaming one here needs the same change there.
        web = new String[9];
                web[0]="Bitrate Changer";
        web[1]="Echo Changer";
        web[2]="Pitch Changer";
        web[3]="Speed Changer";
        web[4]="Video To Mp3";
        web[5]="Amplifier";
        web[6]="Mp3 Cutter";
        web[7]="Tag Editor";
        web[8]="Format Convertor";
        mainDir=Environment.getExternalStorageDirectory()+"/"+"Mp3Toolkit";

        CustomGrid adapter = new CustomGrid(this, web);
		
		
		
		btnMyFiles=(Button)findViewById(R.id.mainButtonMyFiles);
		btnMyFiles.setOnClickListener(new View.OnClickListener(){

									@Override
									public void onClick(View p1) {
										
										if (checkPermission()) {
											// MyFiles receives action "main" and path "none".
											Intent i = new Intent(MainActivity.this, MyFiles.class);
											i.putExtra("action", "main");
											i.putExtra("path","none");
											startActivity(i);
										} else {
											
											requestPermission(); // Code for permission

										}
										
										
										
									}
								});
        lv.setAdapter(adapter);



		// Without permission the folder is not created here, and no request is made until the user
		// taps something.
		if(checkPermission())makeDir();
										
	}/*OnCreate*/
														
public void toast(String txt){
		Toast.makeText(this,txt,Toast.LENGTH_SHORT).show();
	}
/**
 * mkdir creates only the last path segment, so the external storage root must already exist; its
 * result is not checked.
 */
public void makeDir(){
		File f=new File(mainDir);
		if(!f.exists())f.mkdir();
		
	}		
								
public boolean checkPermission()
{
    int result = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    int result1 = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
    return result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED;
}

private void requestPermission(){

    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);

}
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
{
	switch (requestCode) {
		case REQUEST_PERMISSION:

			// Only the first result is checked, which is the write permission because of the order
			// used in requestPermission.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(getApplicationContext(), "Permission granted", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), "Permission denied", Toast.LENGTH_SHORT).show();
			}
			break;
	}
}
	/**
	 * Adapter over the label array; getItem returns null and getItemId returns 0 for every
	 * position, so position is the only key, and getView and its click handler look labels up by
	 * it.
	 */
	public class CustomGrid extends BaseAdapter{
	private Context mContext;
	private final String[] web;
	private Context context;

	public CustomGrid(Context c, String[] web) {
	mContext = c;
	this.web = web;
	}

	@Override
	public int getCount() {
	return web.length;
	}

	@Override
	public Object getItem(int position) {
	return null;
	}

	@Override
	public long getItemId(int position) {
	return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

	View grid;
	LayoutInflater inflater = (LayoutInflater) mContext
	.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	if (convertView == null) {

	convertView = inflater.inflate(R.layout.grid_single, parent,false);

	} else {
	grid = convertView;
	}

	// Each call inflates a new grid_single view and returns it, whatever convertView held; the
	// label at position sets the text, and the cell's RelativeLayout receives the clicks.
	grid = new View(mContext);
	grid = inflater.inflate(R.layout.grid_single, null);
	TextView textView = (TextView) grid.findViewById(R.id.grid_text);
	textView.setText(web[position]);

	RelativeLayout grid_c = (RelativeLayout) grid.findViewById(R.id.gridsingleLayout);
	grid_c.setOnClickListener(new View.OnClickListener(){

									@Override
									public void onClick(View p1)
									{
											
										// position is final and captured, so each cell's listener
										// dispatches on its own label; a label without a matching
										// branch does nothing.
										String select=web[position];
										if (checkPermission()) {
											if(select.equals("Mp3 Joiner")){
												toast("join");
											}else if (select.equals("Echo Changer")){
												
												Intent i = new Intent(MainActivity.this, EchoVoice.class);
												startActivity(i);
												
											}else if(select.equals("Bitrate Changer")){
												
												Intent i = new Intent(MainActivity.this, BitRate.class);
												startActivity(i);
											}else if(select.equals("Pitch Changer")){
												
												Intent i = new Intent(MainActivity.this, Pitch.class);
												startActivity(i);
											}else if(select.equals("Speed Changer")){
												
												Intent i = new Intent(MainActivity.this, Speed.class);
												startActivity(i);
											}else if(select.equals("Video To Mp3")){
												
												
												Intent i = new Intent(MainActivity.this, VideoToMp3.class);
												startActivity(i);
											}else if(select.equals("Amplifier")){
												Intent i = new Intent(MainActivity.this, Amplify.class);
												startActivity(i);
												
											}else if(select.equals("Mp3 Cutter")){
												Intent i = new Intent(MainActivity.this, Mp3Cutter.class);
												startActivity(i);
												
												
												
											}else if(select.equals("Tag Editor")){
												Intent i = new Intent(MainActivity.this, TagEditor.class);
												startActivity(i);
												
											
											}else if(select.equals("Format Convertor")){
												Intent i = new Intent(MainActivity.this, Convertor.class);
												startActivity(i);
												
												
												
											}

										} else {

											requestPermission(); // Code for permission

										}
										
									}

									
								});
	return grid;

	}

	}


}
