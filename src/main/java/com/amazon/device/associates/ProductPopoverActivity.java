package com.amazon.device.associates;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/**
 * This class represents the Internal Activity, which is required to manage the
 * display of the Popovers.
 * 
 */
public final class ProductPopoverActivity extends Activity{

	private String productId;
	private String popoverType;

	// Request ID passed in with the intent.
	String requestId;

	private Rect clickedViewRect;
	private Rect rootViewRect;
	private Rect parentViewRect;

	boolean recreating = false;
	private WebView webView = null;

	final PopoverListener listener = new ProductPopoverListener(this);

	@Override
	protected void onCreate(final Bundle savedInstanceState) {			
		super.onCreate(savedInstanceState);	

		if (savedInstanceState != null && savedInstanceState.containsKey("doNotProceed") && savedInstanceState.getBoolean("doNotProceed")) {		
			// re-executing onCreate after pause.
			PopoverLogger.debug("ProductPopoverActivity", "Re-executing onCreate after pause.");
			recreating = true;
		}	
		else 
		{	
			// Read intent params
			if (!readIntentParams()) {
				return;
			}

			// Get a layout to render the global elements and to provide a context for Popover content 
			RelativeLayout baseLayout = new RelativeLayout(this);
			baseLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// set greyed whole screen. this greyed overlay will have height and width of screen.
			baseLayout.setBackgroundColor(0x962C3539);

			baseLayout.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					finish();
					return true;
				}
			});

			// launch correct Popover based on the requested type 
			if (popoverType.equals("PRODUCT_PREVIEW")) {
				PopoverLogger.debug("ProductPopoverActivity","Launching Product preview popover");
				launchPreview(baseLayout);
			} else if (popoverType.equals("PRODUCT_DETAIL")) {
				PopoverLogger.debug("ProductPopoverActivity","Launching Product detail popover");				
				launchDetail(baseLayout);
			} else {
				PopoverLogger.error("ProductPopoverActivity","Invalid popoverType recieved: " + popoverType + " Aborting launch.");
				listener.onResult(PopoverResult.FAILED);
				return;
			}

			setContentView(baseLayout);
		}
	}

	/**
	 * Read input values from {@link Intent} object
	 * @return false, after reporting the failure, when a required value is missing
	 */
	private boolean readIntentParams(){
		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();

		if(extras == null ||
				extras.getString("productId") == null ||
				extras.getString("popoverType") == null ||
				extras.getIntArray("clickeViewRect") == null ||
				extras.getIntArray("rootViewRect") == null ||
				extras.getIntArray("parentViewRect") == null ||
				extras.getString("requestId") == null) {
			PopoverLogger.error("ProductPopoverActivity","Required params are not found in Intent");
			listener.onResult(PopoverResult.FAILED);
			return false;
		}

		productId = extras.getString("productId");
		popoverType = extras.getString("popoverType");
		requestId = extras.getString("requestId");

		final int[] clickedViewRectArray = extras.getIntArray("clickeViewRect");
		clickedViewRect = new Rect(clickedViewRectArray[0], clickedViewRectArray[1], clickedViewRectArray[2], clickedViewRectArray[3]);

		final int[] rootViewRectArray = extras.getIntArray("rootViewRect");
		rootViewRect = new Rect(rootViewRectArray[0], rootViewRectArray[1], rootViewRectArray[2], rootViewRectArray[3]);

		final int[] parentViewRectArray = extras.getIntArray("parentViewRect");
		parentViewRect = new Rect(parentViewRectArray[0], parentViewRectArray[1], parentViewRectArray[2], parentViewRectArray[3]);
		return true;
	}

	/**
	 * Launch Product Preview popover
	 * @param baseLayout
	 * 		The layout which will contain the preview popover
	 */
	private void launchPreview(final RelativeLayout baseLayout){
		PreviewPopover pp = null;
		try {
			pp = new PreviewPopover(baseLayout, listener);
			pp.setPosition(parentViewRect, clickedViewRect);
			pp.show(productId);
		}  catch (Exception e) {
			// launch failed. fire callback.
			PopoverLogger.error("ProductPopoverActivity","Product Preview Popover launch failed", e);
			final ErrorMetric metric = new ErrorMetric("PreviewPopOverFailed", e.getClass().getSimpleName());
			metric.record();
			listener.onResult(PopoverResult.FAILED);
		}
	}
	
	/**
	 * Launch Product Detail popover
	 * @param baseLayout
	 * 		The layout which will contain the detail popover
	 */
	private void launchDetail(final RelativeLayout baseLayout){
		DetailPopover dp = null;
		try {
			dp = new DetailPopover(baseLayout, listener);
			dp.init(productId, rootViewRect);
			dp.build();
			dp.show(productId);
	
			if(dp.hasWebView())
				webView = dp.getWebView();
		} catch (Exception e) {
			// launch failed. fire callback.
			PopoverLogger.error("ProductPopoverActivity","Product Detail Popover launch failed", e);
			final ErrorMetric metric = new ErrorMetric("UDPPopoverFailed", e.getClass().getSimpleName());
			metric.record();
			listener.onResult(PopoverResult.FAILED);
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// onCreate must not launch the popover again when the activity is recreated.
		outState.putBoolean("doNotProceed", true);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if(webView != null){
			final ViewParent viewParent = webView.getParent();
			if (viewParent != null) {
				((ViewGroup) viewParent).removeView(webView);
				webView.destroy();
			}
		}

		if(!recreating)
			listener.onResult(PopoverResult.SUCCESS);
	}
	
}
