/*
 * Clears the fullscreen flag on the Qt activity's window, then calls Fennotro.expandStatusBarImpl
 * once after a 100 ms delay. That call runs on the java.util.Timer's own thread, not on the thread
 * that ran run(). The task then cancels its timer, so the timer's thread ends after that single
 * run.
 */
package org.qtproject.qt5.android.bindings;

import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

import org.qtproject.qt5.android.QtNative;

class ExpandStatusBarTask implements Runnable{
        @Override
        public void run(){
  			WindowManager.LayoutParams params = QtNative.activity().getWindow().getAttributes();  
	    	params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);  
	    	QtNative.activity().getWindow().setAttributes(params);  
			
			final Timer t = new Timer();                
            t.schedule(new TimerTask() {                
                @Override                
                public void run() {                 
                	Fennotro.expandStatusBarImpl();
                	t.cancel();
                }                
            }, 100);      
        }
	}
