package com.welderel.app.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.welderel.app.StartupAsyncTask;
import com.welderel.app.fragments.BaseFragment;
import com.welderel.app.helpers.AdHelper;
import com.welderel.app.interfaces.OnStartupAsyncTaskListener;
import com.welderel.app.models.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity that loads the model with a start-up task and lets restored fragments load their
 * content once the model is ready.
 */
public abstract class LoaderActivity extends AppCompatActivity implements OnStartupAsyncTaskListener {

	private Handler mHandler;

	private StartupAsyncTask mStartupTask;

	/**
	 * defined abstract methods
	 */

	// factory for the start-up task which loads the model
	protected abstract StartupAsyncTask NewStartupInstance(Context context);

	// sets the map size, factor and bounds of the model
	protected abstract void setupModel();

	// ads are not enabled, the key is declared only
	protected abstract String getAppodealAppKey();

	/**
	 * The handler is created on first use and bound to the main looper. onDestroy clears its
	 * pending callbacks.
	 */
	public Handler getHandler() {
		if (mHandler == null) {
			mHandler = new Handler(Looper.getMainLooper());
		}
		return mHandler;
	}

	/**
	 * Android Activity lifecycle
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// call parent
		super.onCreate(savedInstanceState);

		// the model needs its map size before the map and the start-up task
		setupModel();

		// advertisement helper: context and app startups
		AdHelper adHelper = AdHelper.getInstance();
		adHelper.setContext(getApplicationContext());
		// A saved state means the activity is being recreated, not launched, so a rotation neither
		// counts as a start nor resets the visible-since time.
		if (savedInstanceState == null) {
			adHelper.setAppStartups(adHelper.getAppStartups() + 1);
			adHelper.setAppVisibleSinceTimestamp(System.currentTimeMillis());
		}

		// load the model asynchronously
		mStartupTask = NewStartupInstance(this);
		// The factory may return null. Then no load runs and neither listener method is called.
		if (mStartupTask != null) {
			mStartupTask.execute(savedInstanceState);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// remove pending callbacks
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}

		// a load still pending or running must not reach this activity, its dialog or the next activity's model
		if (mStartupTask != null) {
			// With false, a running background step is not interrupted. The cancelled task skips
			// its result callback instead.
			mStartupTask.cancel(false);
		}
	}

	/**
	 * OnStartupAsyncTaskListener
	 */

	@Override
	public void onStartupAsyncTaskListenerFinished(Model model, Bundle argsToPass) {
		// Dropped so onDestroy does not cancel a task that has already finished.
		mStartupTask = null;

		// fragments restored before the model was ready load their content now
		List<Fragment> fragments = new ArrayList<>(getSupportFragmentManager().getFragments());
		// The list is copied, so loading content may add or remove fragments without disturbing
		// the loop.
		for (Fragment fragment : fragments) {
			// Only added fragments that already have a view are told to load.
			if (fragment instanceof BaseFragment && fragment.isAdded() && fragment.getView() != null) {
				((BaseFragment) fragment).onLoadContent();
			}
		}
	}

	@Override
	public void onStartupAsyncTaskListenerAborted(String msg) {
		mStartupTask = null;

		// A dialog shown on a finishing activity has no window left to attach to.
		if (isFinishing()) {
			return;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
		alertDialogBuilder.create().show();
	}
}
