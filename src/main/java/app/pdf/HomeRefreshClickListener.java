/*
 * Click handler for the home refresh button; all the work is handed to HomeRefreshTask.
 */
package app.pdf;

import android.view.View;

import com.garsano.pdfview.MainActivity;

/**
 * Runs the refresh on a new thread so the click returns at once. Every click starts another
 * thread.
 */
public final class HomeRefreshClickListener implements View.OnClickListener {
    
    public HomeRefreshClickListener(MainActivity activity) {
        this.activity = activity;
    }
    
 public final void onClick(View view){
    // A new task is built on the UI thread for each click, then run on a plain thread; no handle
    // to that thread is kept.
    HomeRefreshTask homeRefreshTask=new HomeRefreshTask(activity);
    new Thread(homeRefreshTask).start();
        }
    public final MainActivity activity;
}
