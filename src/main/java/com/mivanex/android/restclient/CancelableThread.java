/*
 * Starts a CancelableRunnable on its own thread and, when the runnable has a dialog, links the
 * dialog's cancel event to cancel.
 */
package com.mivanex.android.restclient;

import android.content.DialogInterface;

public class CancelableThread extends Thread
{
	CancelableRunnable<?> mRunnable;
	
	public CancelableThread(CancelableRunnable<?> _runnable)
	{
		super(_runnable);
		
		mRunnable = _runnable;

		if (mRunnable.mDialog != null)
		{
			mRunnable.mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				public void onCancel(DialogInterface dialog)
				{
					cancel();
				}
			});	
		}
	}
	
	/**
	 * Cancels the runnable first, which clears its owner and aborts the request, then interrupts
	 * the thread.
	 */
	public void cancel()
	{
		mRunnable.cancel();
		interrupt();
	}
}
