/*
 * Lists voice records as sent or unsent rows and plays a record when its row is tapped. A tap
 * starts an icon animation on a timer, downloads the record's .amr file on a background thread,
 * and posts the result to a handler that plays it from local storage. One shared MediaPlayer,
 * timer and animation handler serve every row, so a new tap resets the previous row's icon and
 * stops the old playback. playingPath remembers the file in play, so a second tap on the same row
 * stops it.
 */
package com.fw.gps.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fw.gps.model.RecordItem;
import com.fw.gps.xzz.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RecordListAdapter extends BaseAdapter {
	private static final String TAG = RecordListAdapter.class.getSimpleName();
	private Context context;
	private List<RecordItem> records;
	private LayoutInflater inflater;
	private MediaPlayer player = new MediaPlayer();
	Timer timer = null;
	TimerTask timerTask = null;
	/**
	 * Animation frame from 0 to 2, advanced by the timer task.
	 */
	int currentFrame = 1;
	AnimationHandler animationHandler = null;
	// amr file path playing by player
	String playingPath = "";

	public RecordListAdapter(Context context, List<RecordItem> records) {
		this.context = context;
		this.records = records;
		this.inflater = LayoutInflater.from(context);
	}

	public List<RecordItem> getRecords() {
		return records;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// 0 for sent and 1 for unsent, matching the two types getViewTypeCount reports.
		return records.get(position).isSent() ? 0 : 1;
	}
	
	@Override
	public int getViewTypeCount() {
	    return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecordItem record = records.get(position);
		boolean sent = record.isSent();
		View view = null;
		// Each call inflates a new view, so each row gets new listeners bound to its position.
		if (!sent) {
			view = inflater.inflate(R.layout.record_item_unsent,
					null);
		} else {
			view = inflater.inflate(R.layout.record_item_sent,
					null);
		}
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) view.findViewById(R.id.record_title);
		holder.icon = (ImageView) view.findViewById(R.id.record_icon);
		holder.container = (RelativeLayout) view.findViewById(R.id.record_container);
		holder.duration = (TextView)view.findViewById(R.id.record_duration);
		holder.isSent = sent;
		holder.title.setText(record.getTitle());
		if (!sent) {
			holder.icon.setImageResource(R.drawable.record_unsent);
		} else {
			holder.icon.setImageResource(R.drawable.record_sent);
		}
		holder.duration.setText(record.getDuration());

		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAnimation(holder.icon, holder.isSent);
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						// Blocks on the network, which is why it runs off the main thread; the
						// file is named after the record id.
						int ret = FileDownloader.downloadFile(records.get(position)
								.getUrl(), "TestRecord/", records.get(position)
								.getId()
								+ ".amr");
						// Only -1 counts as failure; 0 and the already-cached -2 both send the
						// record id, so a cached file plays without a new download. The id must
						// parse as an int.
						if(ret == -1) {
							msg.what = ret;
						}
						else {
							msg.what = Integer.valueOf(records.get(position).getId());
						}
						handler.sendMessage(msg);
					}
				}).start();

			}
		});
		holder.container.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
		return view;
	}
	
	public void removeRecord(int position) {
		records.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * start record playing animation
	 * 
	 */
	private void startAnimation(ImageView imageView, boolean sent) {
		// Cancels any running animation first, so two timers never drive frames at once.
		stopTimers();
		timer = new Timer();
		// Message 3 resets the previously animated row's icon to its static image.
		if (animationHandler != null) {
			Message msg = new Message();
			msg.what = 3;
			animationHandler.sendMessage(msg);
		}
		animationHandler = new AnimationHandler(imageView, sent);
		timerTask = new TimerTask() {

			// Until playback begins, as during the download, the task only keeps the icon static;
			// once it has seen playback end, it stops the timers.
			public boolean wasPlaying = false;

			@Override
			public void run() {
				if (player.isPlaying()) {
					wasPlaying = true;
					// Starting from 1, frames run 2, 0, 1, 2 and so on, one step every 500 ms.
					currentFrame = (currentFrame + 1) % 3;
					Message msg = new Message();
					msg.what = currentFrame;
					// The timer runs on its own thread, so frames reach the views through the
					// handler.
					animationHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 3;
					animationHandler.sendMessage(msg);
					if (wasPlaying) {
						stopTimers();
					}
				}
			}
		};
		timer.schedule(timerTask, 0, 500);
	}

	/**
	 * Animation handler control
	 */
	class AnimationHandler extends Handler {
		// is play the animation of not send list
		boolean notSend = false;

		ImageView imageView;

		public AnimationHandler(ImageView imageView, boolean sent) {
			this.imageView = imageView;
			this.notSend = !sent;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				imageView
						.setImageResource(notSend ? R.drawable.record_unsent_0
								: R.drawable.record_sent_0);
				break;
			case 1:
				imageView
						.setImageResource(notSend ? R.drawable.record_unsent_1
								: R.drawable.record_sent_1);
				break;
			case 2:
				imageView
						.setImageResource(notSend ? R.drawable.record_unsent_2
								: R.drawable.record_sent_2);
				break;
			// Any other value, 3 in practice, shows the row's static icon.
			default:
				if (notSend) {
					imageView.setImageResource(R.drawable.record_unsent);
				} else {
					imageView.setImageResource(R.drawable.record_sent);
				}
				break;
			}

		}

	}

	static class ViewHolder {
		public TextView title;
		public ImageView icon;
		public RelativeLayout container;
		public TextView duration;
		public boolean isSent = false;
	}

	/**
	 * Bound to the thread that created the adapter; what carries the record id, or -1 after a
	 * failed download.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what != -1) {
				playRecord(Application.getInstance().getExternalFilesDir("files").getPath() + "/TestRecord/" + msg.what 
						+ ".amr");
			} else {
				// the download failed: nothing will play, so the animation stops
				stopTimers();
			}
		}
	};

	/**
	 * Record play function
	 * 
	 * @param url
	 */
	private void playRecord(String url) {

		try {
			// A second tap on the record in play stops it; a finished record had playingPath
			// cleared on completion, so a tap plays it again.
			if (playingPath.equals(url)) {
				if (player.isPlaying()) {
					player.stop();
					playingPath = "";
				}
				return;
			} else {
				if (player.isPlaying()) {
					player.stop();
				}
				// reset returns the player to its idle state, so a new data source can be set
				// after a stop or a finished track.
				player.reset();
				player.setDataSource(url);
				player.prepare();
				player.start();
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						playingPath = "";
					}
				});
				playingPath = url;
			}
		} catch (Exception e) {
			// A failed prepare or start stops the animation, since nothing will play.
			e.printStackTrace();
			stopTimers();
		}
	}

	public void stopPlayback() {
		if (player.isPlaying()) {
			player.stop();
		}
		// so that the next tap on the same record plays it again
		playingPath = "";
	}

	/**
	 * stop animation timer
	 */
	private void stopTimers() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}
}
