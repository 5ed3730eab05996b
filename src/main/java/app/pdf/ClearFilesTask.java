/*
 * Posted to the UI thread by MergeTask after every run. It closes any progress dialog, empties the
 * selected paths and redraws the list to match.
 */
package app.pdf;

public final class ClearFilesTask implements Runnable {
    
    public ClearFilesTask(MergeTask owner) {
        this.owner = owner;
    }
    
 public final void run(){
    if(owner.activity.progressDialog !=null)
        owner.activity.progressDialog.dismiss();
    owner.activity.selectedPaths.clear();
    owner.activity.adapter.notifyDataSetChanged();
        }
    public final MergeTask owner;
}
