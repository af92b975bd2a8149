package com.torsalin.mutting.request;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The app's Volley request queue, cached on disk and started as soon as it is built.
 */
public class CustomRequestQueue extends RequestQueue {

	public CustomRequestQueue( Context context ) {
		super(new DiskBasedCache(new File(context.getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
		start();
	}
}
