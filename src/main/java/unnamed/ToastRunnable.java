/*
 * Shows a short toast with the given message on the given context, but only while the app's UI is
 * flagged as in the foreground; otherwise the message is dropped.
 */
package unnamed;

import android.app.Activity;
import android.widget.Toast;

import com.norleno.catalistdigital.mobile.CatalistDigital;
import com.norleno.catalistdigital.mobile.TabbedContentDetailsActivity;

public final class ToastRunnable implements Runnable {

		final TabbedContentDetailsActivity activity;
		final Activity context;
		final String message;

		public ToastRunnable(TabbedContentDetailsActivity activity, Activity context, String message) {
	        super();
	        this.activity = activity;
	        this.context = context;
	        this.message = message;
        }

		public final void run(){
		  // The flag is read when run executes, not when the runnable is created.
		  if(CatalistDigital.uiInForeground){
        	Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			toast.show();
        	
		  }
        	
		}
	};
