/*
 * Shows a progress bar overlay for cache-only article fetches and high-priority image downloads.
 * Each panel registers with PageLoader and Downloader events, and every event goes to update.
 * Under the downloadTasks lock, update refreshes the static counters shared by all panels and
 * builds a status string. It then posts to the UI thread to fade the panel in, set the label and
 * bar, or schedule a fade-out. Overall progress weighs images 80% and articles 20%, and the bar is
 * smoothed so it does not move backwards until a reset.
 */
package net.galdevan.wiki.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.Downloader;
import net.galdevan.wiki.R;
import net.galdevan.wiki.browser.PageLoader;
import net.galdevan.wiki.color.WeakObserver;

public class ProgressPanel extends LinearLayout implements Observer {

	TextView progressLabel;
	ImageView progressImage;
	/**
	 * Set only when the context is an Activity; when null, update still updates the counters but
	 * never touches the views.
	 */
	Activity hostActivity = null;
	
	
	private void setupViews() {
		if (getContext() instanceof Activity) {
			hostActivity = (Activity) getContext();
		}
				
		setOrientation(LinearLayout.VERTICAL);
				
		progressLabel = new TextView(getContext());
		addView(progressLabel);
		// The label starts hidden; update writes text into it but never changes its visibility.
		progressLabel.setVisibility(View.GONE);
		
		
		progressImage = new ImageView(getContext());
		progressImage.setScaleType(ImageView.ScaleType.FIT_XY);
		
		
		if (AppSettings.isDarkTheme())	{
			progressImage.setImageResource(R.drawable.browndark_progress_primary_holo_dark);
			progressImage.setBackgroundResource(R.drawable.brownlight_modified_progress_bg_holo_light);
		} else {
			progressImage.setImageResource(R.drawable.brownlight_progress_primary_holo_light);
			progressImage.setBackgroundResource(R.drawable.brownlight_modified_progress_bg_holo_light);
		}
		addView(progressImage,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		// Before layout the image width is 0, so the offset is floor(0.5 * 0) = 0 and the bar
		// starts unclipped.
		setProgress(50);
		
		
		
		// Padding is 8 dp horizontally and 4 dp vertically, scaled to pixels by the stored
		// density.
		int pad = (int)(4*AppSettings.density);
		int padh = (int)(8*AppSettings.density);
		setPadding(padh,pad,padh,pad);
		
		if (AppSettings.isDarkTheme())	{
			progressLabel.setTextColor(0xFFFFFFFF);
			setBackgroundColor(0xFF222222);
		} else {
			progressLabel.setTextColor(0xFFFFFFFF);
			setBackgroundColor(0xBB000000);
		}
		
		setVisibility(View.GONE);
		
		
		
		PageLoader.observers.addObserver(new WeakObserver(this) );
		Downloader.events.addObserver(new WeakObserver(this) );
	}
	


	/**
	 * Shared by all instances. downloadTasks is locked on every access, and its lock also guards
	 * the other fields, which observers on several threads and the UI thread update and read.
	 */
	static  Set<Downloader.DownloadRequest> downloadTasks = new HashSet<Downloader.DownloadRequest>();
	static  Set<String> completedArticles = new HashSet<String>();
	
	static int imageCount = 0, pendingCount = 0, completedImages = 0, articleCount = 0, activeCount = 0;
	
	static double partialArticleProgress = 0; 
	
	static double smoothedProgress = 0;
	
	private double getTotalArticles() {
		return articleCount;
	}
	/**
	 * Example: 20 images seen, 5 articles with 1 still active gives 20 + 1 * (20 / 4) = 25 units
	 * of work; if every article is still active, each is guessed at 10 images.
	 */
	private double getTotalImageWork() {
		double result = imageCount;
		
		// images of articles still loading are estimated from the finished ones
		if (activeCount > 0) {
			if (articleCount - activeCount > 0) {
				 result += activeCount*(imageCount/((double)(articleCount - activeCount)));
			} else
				result += activeCount*(10);
		}
		return result;
	}
	
	/**
	 * Recounts active cache-only fetches while holding PageLoader.activeTasks' own lock; the
	 * article total is active tasks plus completed keys, and smoothing restarts whenever that
	 * total grows.
	 */
	private static void refreshArticleCounts() {
		int localActiveCount=0;
		
		double partialProgress = 0;		
		
		synchronized (PageLoader.activeTasks) {
			for (PageLoader.FetchTask p : PageLoader.activeTasks) {
				if (!p.cacheOnly)
					continue;
				// Only cache-only tasks count. A DONE task is finished, so it is not
				// active.
				if (p.state != PageLoader.DONE) localActiveCount++;
				
				// a task waiting to be parsed counts as a tenth of an article
				if (p.state == PageLoader.LOADING) {
					partialProgress+=0.1;
				}
			}
		}
		
		activeCount = localActiveCount;
		
		int newArticleCount = localActiveCount+completedArticles.size();
		
		// more articles than before: a new page load was requested
		if (newArticleCount > articleCount) {
			smoothedProgress = 0;
		}
		
		articleCount = newArticleCount;
		
		partialArticleProgress = partialProgress;
		
	}
	/**
	 * Only high-priority requests with a cacheKey count; each unseen cacheKey is added to
	 * completedArticles and triggers an article recount, and a request at stage 4 counts as
	 * completed while any other stage counts as pending.
	 */
	private static void refreshImageCounts() {
		int images = 0, pending = 0,completed = 0;
		synchronized (downloadTasks) {
			for (Downloader.DownloadRequest request : downloadTasks) {
				if (!request.highPriority || request.cacheKey == null)  continue;
				images++;
				if (request.cacheKey != null && !completedArticles.contains(request.cacheKey)) {
					completedArticles.add(request.cacheKey);
					refreshArticleCounts();
				}
				
				if (request.stage != 4)
					pending++;
				else completed++;
			}
		}
		
		imageCount=images; pendingCount = pending;completedImages = completed;
	}

	private double getProgressArticles() {
		return completedArticles.size() + partialArticleProgress ;
	}
	private double getProgressImages() {
		return completedImages;
	}
	
	private double getProgressPercent() {
		// images weigh 80%, articles 20%
		double imageWork = getTotalImageWork();
		// Example: 10 of 25 image units done and 3.1 of 5 articles gives 0.8 * 0.4 + 0.2 * 0.62 =
		// 0.444.
		double result = 0.8*(imageWork > 0 ? getProgressImages()/imageWork : 0) + 0.2*(getProgressArticles()/getTotalArticles());
		return result;
	}
	/**
	 * Returns the larger of the new value and the stored one, so the bar only grows until
	 * smoothedProgress is reset to 0.
	 */
	private double getProgressSmooth(){
		double progressPercent = getProgressPercent();
		
		if (progressPercent < smoothedProgress) //If shrink, keep smoothed progress like it is
			return smoothedProgress;
		smoothedProgress = progressPercent;
		return progressPercent;
	}
	/**
	 * Clips the drawable by padding its right edge; at 25% of a 200 px image the offset is
	 * floor(0.75 * 200) = 150 px.
	 */
	private void setProgress(int percent) {
		final double fraction = percent/100.0;
		double width = progressImage.getWidth(); 
		int offset = (int) Math.floor((1.0 - fraction) * width);
		
		progressImage.setPadding(0,0,offset,0);
	}
	
	
	public ProgressPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupViews();
	}
	public ProgressPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}
	public ProgressPanel(Context context) {
		super(context);
		setupViews();
	}
	
	
	/**
	 * May be called on any thread; all counter work happens under the lock, and view changes are
	 * posted to the UI thread.
	 */
	@Override
	public void update(Observable observable, final Object data) {
		final String progress;
		
		synchronized (downloadTasks) {
			if (data instanceof PageLoader.FetchTask) {
				PageLoader.FetchTask p = (PageLoader.FetchTask) data;
				if (p.cacheOnly) {
					if (p.state == PageLoader.DONE)
						 completedArticles.add(p.request.getUrl());
					refreshArticleCounts();
				}
			}
			if (data instanceof Downloader.DownloadRequest) {
				Downloader.DownloadRequest request = (Downloader.DownloadRequest) data;
				if (request.highPriority) {
					downloadTasks.add(request);
					refreshImageCounts();
				}
			}
		
			// Runs before the idle check, so a finished load clears its counters, and null is
			// chosen below when nothing is active and no images are left.
			resetIfIdle();
			if (activeCount == 0 && imageCount == 0) {
				progress = null;//Cancel the message display, it is irrelevant
			} else {
				double totalImages = getTotalImageWork();
				// Fields are overall percent; active/total articles; pending/total images; article
				// percent; image percent.
				progress = ""+(int)(getProgressPercent()*100.0) + "; "+activeCount+"/"+articleCount+" ; " + pendingCount + "/"+imageCount+" ;p: "+(int) (getProgressArticles() / getTotalArticles() * 100.0)+" ; " + (int) (getProgressImages() / totalImages * 100.0);
			}
		}

		
		if (hostActivity != null) {
			hostActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (progress == null) {
						
						// Only a visible panel schedules a fade-out; the bar is filled either way.
						if (getVisibility() == View.VISIBLE)
							hideAfterDelay();
						setProgress(100);
					} else {
						if (getVisibility() == View.GONE) {
							Animation animation = new AlphaAnimation(0.0f,1.0f);
							animation.setDuration(200);
							startAnimation(animation);
							setVisibility(View.VISIBLE);
						}
						
						progressLabel.setText(progress);
						// The counters are read again here on the UI thread, so the same lock is
						// taken.
						synchronized (downloadTasks) {
							setProgress((int)(getProgressSmooth()*100.0));
						}
					}
					
				}
				
			});
		}
	}
	/**
	 * After one second, the counters are checked again, so a load that starts during the delay
	 * keeps the panel visible.
	 */
	private void hideAfterDelay() {
		postDelayed(new Runnable(){
			@Override
			public void run() {
				
				if (imageCount == 0 && activeCount == 0 && getVisibility() == View.VISIBLE) {
					Animation animation = new AlphaAnimation(1.0f,0.0f);
					animation.setDuration(200);
					startAnimation(animation);
					setVisibility(View.GONE);
				}
			}			
		},1000);
	}

	/**
	 * Also called inside update's synchronized block; Java locks are reentrant, so the nested lock
	 * on downloadTasks does not block.
	 */
	private void resetIfIdle() {
		
		// articleCount is not cleared here; the next refreshArticleCounts recomputes it.
		if (pendingCount == 0 && activeCount == 0) {
			synchronized (downloadTasks) {
				downloadTasks.clear();
			}
			imageCount = 0;
			completedImages = 0;
			completedArticles.clear();
			smoothedProgress = 0;
			partialArticleProgress = 0;
			
		}
	}
	
	
}
