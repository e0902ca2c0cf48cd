/*
 * Shows a grid of letter lessons and plays the chosen lesson's video in an embedded VideoView.
 * onViewCreated binds the views, sets up the player listeners and sends request type 136.
 * onResponse turns each JSON row into a ChapterInfo, builds the adapter and starts the first item.
 * Grid taps also go through playItem, which gates later items behind a purchase dialog, saves a
 * "studied" message and picks a cached file or a proxy URL. savedPosition carries the playback
 * position across pause and resume, and back from the full-screen player.
 */
package com.quaderel.gzyydct.columns.letter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.columns.video.FilmPlayOnActivity;
import com.quaderel.gzyydct.utilitis.AutoRowHeightGridView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.ChapterInfo;

public class LetterInduction extends BaseFragment {

	public VideoView videoView;
	public TextView titleView;
	
	public AutoRowHeightGridView gridView;
	public LetterAdapter adapter;
	public ArrayList<ChapterInfo> items;
	
	public String title;
	public String videoPath;
	public static final int initialPosition = 0;
	/**
	 * Stays 0 until the fragment pauses or the full-screen player returns; onResume only seeks and
	 * restarts when it differs from 0, so a first resume never auto-plays.
	 */
	public int savedPosition = initialPosition;
	public int selectedIndex = -1;

    public MediaController mediaController;
    public ProgressBar progressBar;
	
	@Override
	public void onPause() {
		super.onPause();
		
		videoView.pause();
		// Read after pausing, so onResume can seek back to the same millisecond.
		savedPosition = videoView.getCurrentPosition();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if(savedPosition != initialPosition){
			videoView.seekTo(savedPosition);
			videoView.start();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		tag = "LetterInduction";
		return inflater.inflate(R.layout.fragment_letterinduction,
				container, false);
	}

	@Override
	public void onResponse(int requestType, String msg, JSONArray array, String url, byte[] data) {
		switch (requestType) {
		// Matches the request type sent in onViewCreated.
		case 136:
			if(array != null){
				// The list is rebuilt only for a non-null array; otherwise the previous list, or
				// null, decides the check below.
				items = new ArrayList<ChapterInfo>();
		    	int size = array.length();
		        for (int i = 0; i < size; i++) {
		        	ChapterInfo item = new ChapterInfo();
		        	JSONArray itemData = array.optJSONArray(i);
		        	// Set before the add, so progress equals the item's index (first row 0, second
		        	// 1); getView compares it with selectedIndex to highlight the playing cell.
		        	item.progress = items.size();
		        	itemData.optInt(0, 0);
		        	// Only columns 1 (label), 8 (file name) and 9 (the string sent to the proxy)
		        	// are kept.
		        	item.note = itemData.optString(1, "");
		        	itemData.optString(3, "");
		        	itemData.optString(4, "");
		        	itemData.optString(5, "");
		        	itemData.optString(6, "");
		        	itemData.optString(7, "");
		        	item.url = itemData.optString(8, "");
		        	item.title = itemData.optString(9, "");
		        	itemData.optString(10, "");
		        	itemData.optString(11, "");
		        	itemData.optString(12, "");
		        	itemData.optString(13, "");
					items.add(item);
		        }
			}
			
			// An empty or missing list shows a toast instead of a grid.
			if(items != null && items.size() > 0){
				selectedIndex = 0;
				adapter = new LetterAdapter(activity, items);
				gridView.setAdapter(adapter);
				
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						playItem(position);
					}
				});
				
				// selectedIndex was just set to 0, so the first lesson starts playing as soon as
				// data arrives.
				playItem(selectedIndex);
			}else{
				Toast.makeText(activity, "数据整理中...", Toast.LENGTH_SHORT).show();
			}


			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 11 matches the full-screen launch below; the result code itself is taken as
		// the position to resume from.
		if (requestCode == 11) {
			savedPosition = resultCode;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity.logEvent(MainApp.currentBook.bookName, "字母入门");
		titleView = (TextView) rootView.findViewById(R.id.tt_tv);
		videoView = (VideoView) rootView.findViewById(R.id.video_view);
		gridView = (AutoRowHeightGridView) rootView.findViewById(R.id.gridView);
		progressBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
		Button btnFullPlay = (Button) rootView.findViewById(R.id.qp_bt);
		
		// Runs asynchronously; the result comes back through onResponse with type 136.
		RequestTask task = new RequestTask(activity);
		task.execute(String.valueOf(136), "13577");
		
        mediaController = new MediaController(activity);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        	//播放完成
    		@Override
    		public void onCompletion(MediaPlayer player) {
    			// Skips touching the controller once the fragment has been destroyed.
    			if (!destroyed) {
    				mediaController.show();
    			}
    		}
    	});
		
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer arg0) {
				// Hides the spinner that playItem shows before each new path is loaded.
				progressBar.setVisibility(View.GONE);
			}
		});
		
		btnFullPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// Pauses the embedded video first so both players do not sound at once, then
				// passes its current position as "time".
				videoView.pause();
				
				Intent intent = new Intent(activity, FilmPlayOnActivity.class);
				intent.putExtra("title", title);
				intent.putExtra("url", videoPath);
				intent.putExtra("time", videoView.getCurrentPosition());
				startActivityForResult(intent, 11);
			}
		});
	}

    public final void playItem(int position) {
    	// Set even when the purchase dialog is shown below, so the adapter's highlight can point
    	// at a locked item.
    	selectedIndex = position;
    	
		// Items at index 3 and above need the book purchased or autoNextPaused set; for example,
		// tapping index 3 of an unpurchased book only opens the dialog and changes no video.
		if (position >= 3 && !MainApp.currentBook.purchased && !MainApp.autoNextPaused) {
			
			//提示购买
			new BeforeMainDialog(activity).showDialog();
		}else{
			ChapterInfo item = items.get(position);
			titleView.setText(item.note);
			title = item.note;
			// The key gets activity.mode appended, so each mode keeps its own last-studied
			// message.
			SharedPreferences.Editor editor = ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", 0);
			editor.putString(ScreenUtils.builderOf("ItemStudied").append(activity.mode).toString(),
					ScreenUtils.builderOf("您学习了字母“").append(title).append("”").toString());
			editor.apply();
			
			if(videoView.isPlaying()){
				videoView.pause();
			}
						
			// Prefer a cached local copy, otherwise stream through the proxy
			String path = MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + item.url;
			File file = new File(path);
			// A zero-length file is treated as absent, so a partly written cache falls back to
			// streaming.
			if (file.exists() && file.isFile() && file.length() > 0) {
				videoPath = path;
			} else {
				// The title column and the file name are joined into one query string for the
				// proxy.
				videoPath = MainApp.getProxyServer().getProxyUrl(item.title + "&filename=" + item.url);
			}

			progressBar.setVisibility(View.VISIBLE);
			videoView.setVideoPath(videoPath);
			videoView.start();
			
			// Redraws the grid so the highlight follows the new selectedIndex.
			adapter.notifyDataSetChanged();
		}
    }
    
    public class LetterAdapter extends BaseAdapter {
    	public final ArrayList<ChapterInfo> items;
    	public LayoutInflater inflater;
    	
        public LetterAdapter(Context context, ArrayList<ChapterInfo> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

		@Override
        public int getCount() {
            // A null list reports zero cells instead of failing.
            return items != null ? items.size() : 0;
        }

		@Override
        public Object getItem(int position) {
            return items.get(position);
        }

		@Override
        public long getItemId(int position) {
            return position;
        }

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            // Inflates and caches child views only for new cells; recycled cells reuse the holder
            // stored in their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_letters, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.label = (TextView) convertView.findViewById(R.id.tv);
                viewHolder.container = (LinearLayout) convertView.findViewById(R.id.ll);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            
            // The overlay below uses the same condition as playItem, so exactly the cells that
            // would open the purchase dialog show it.
            ChapterInfo item = items.get(position);
            
            //识别提示购买
            viewHolder.container.setVisibility(position >= 3 && !MainApp.currentBook.purchased && !MainApp.autoNextPaused ? View.VISIBLE:View.GONE);
            viewHolder.label.setText(item.note);
            
            // Compares against progress, the item's list index, not the adapter position passed
            // in.
            if(selectedIndex == item.progress){
            	viewHolder.label.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            }else {
            	viewHolder.label.setBackgroundColor(Color.WHITE);
            }
            

            return convertView;
        }
		
        public class ViewHolder {
        	public TextView label;
        	public LinearLayout container;
        }
    }
}
