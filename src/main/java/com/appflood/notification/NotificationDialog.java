/*
 * Builds a title-less, non-cancelable dialog entirely in code. Every size is scaled from the
 * smaller screen side against a 480 px base. The layout is a dark banner image on top and a white
 * body below it, holding a link-clickable message and two buttons whose normal and pressed
 * backgrounds are fetched from AdConfig.staticUrl. Callers fill messageView and set
 * positiveListener or negativeListener. A button click dismisses the dialog and forwards to the
 * matching listener with the DialogInterface button constant.
 */
package com.appflood.notification;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appflood.b.ImageRequest;
import com.appflood.b.ImageRequest.ImageCallback;
import com.appflood.d.AdConfig;
import com.appflood.d.UiThread;
import com.appflood.e.DeviceInfo;

public final class NotificationDialog extends Dialog implements View.OnClickListener {
    
    /**
     * Either listener may stay null; onClick then only dismisses.
     */
    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnClickListener negativeListener;
    
    private float dialogWidth = 0;
    private float dialogHeight = 0;
    /**
     * Multiplier applied to every pixel size below.
     */
    private float scale = 1;
    
    private RelativeLayout rootLayout;
    private ImageView bannerImage;
    private RelativeLayout bodyLayout;
    
    /**
     * Public so callers can set the ad text; LinkMovementMethod makes links in it clickable.
     */
    public TextView messageView;
    private Button positiveButton;
    private Button negativeButton;
    
    @SuppressWarnings("deprecation")
	public NotificationDialog(Context context) {
        super(context);
        
        int minDeviceSide = DeviceInfo.screenWidth < DeviceInfo.screenHeight? DeviceInfo.screenWidth : DeviceInfo.screenHeight;
        scale = (float)minDeviceSide / 480;
        dialogWidth = 457 * scale;
        dialogHeight = 368 * scale;
        
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        
        rootLayout = new RelativeLayout(context);
        
        bannerImage = new ImageView(context);
        bannerImage.setBackgroundColor(0xff222023);
        bannerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The ids exist so RelativeLayout rules can refer to views. The body is placed BELOW 300,
        // and both buttons BELOW 403.
        bannerImage.setId(300);
        // Right padding shifts the centered banner image left by 70*scale.
        bannerImage.setPadding(0, 0, (int)(70 * scale), 0);
        // The banner loads asynchronously into the ImageView. Until it arrives only the background
        // color shows.
        ImageRequest bannerReq = new ImageRequest(AdConfig.staticUrl + AdConfig.dialogBannerImage);
        bannerReq.loadInto(bannerImage, false, false);
        RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams((int)dialogWidth, (int)(53 * scale));
        bannerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rootLayout.addView(bannerImage, bannerParams);
        
        bodyLayout = new RelativeLayout(context);
        bodyLayout.setBackgroundColor(0xffffffff);
        // The body fills whatever space the content size leaves below the banner.
        RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        bodyParams.addRule(RelativeLayout.BELOW, bannerImage.getId());
        rootLayout.addView(bodyLayout, bodyParams);
        
        messageView = new TextView(context);
        messageView.setTextColor(0xff666666);
        messageView.setTextSize(12);
        messageView.setId(403);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setPadding((int)(10 * scale), (int)(7* scale), (int)(20* scale), 0);
        // Fixed message height keeps the buttons inside the dialog. 53 banner + 240 message + 20
        // margin + 34 button = 347 of the 368 base height.
        RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)(240 * scale));
        bodyLayout.addView(messageView, messageParams);
        
        negativeButton = new Button(context);
        negativeButton.setId(401);
        negativeButton.setOnClickListener(this);
        applyButtonBackground(negativeButton, AdConfig.negativeButtonImage, AdConfig.negativeButtonPressedImage);
        RelativeLayout.LayoutParams negativeParams = new RelativeLayout.LayoutParams((int)(205 * scale), (int)(34 * scale));
        negativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        negativeParams.addRule(RelativeLayout.BELOW, messageView.getId());
        negativeParams.leftMargin = (int)(12 * scale);
        negativeParams.topMargin = (int)(20 * scale);
        bodyLayout.addView(negativeButton, negativeParams);
        
        positiveButton = new Button(context);
        positiveButton.setId(402);
        positiveButton.setOnClickListener(this);
        applyButtonBackground(positiveButton, AdConfig.positiveButtonImage, AdConfig.positiveButtonPressedImage);
        RelativeLayout.LayoutParams positiveParams = new RelativeLayout.LayoutParams((int)(205 * scale), (int)(34 * scale));
        positiveParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        positiveParams.addRule(RelativeLayout.BELOW, messageView.getId());
        positiveParams.rightMargin = (int)(22 * scale);
        positiveParams.topMargin = (int)(20 * scale);
        bodyLayout.addView(positiveButton, positiveParams);
        
        setContentView(rootLayout, new ViewGroup.LayoutParams((int)dialogWidth, (int)dialogHeight));
    }
    
    /**
     * Starts two asynchronous loads, one for the normal and one for the pressed image. The normal
     * image is applied as soon as it arrives. The pressed one is only kept in drawables[1], so the
     * touch listener can swap between the two.
     */
    private static void applyButtonBackground(final View view, String normal, String pressed) {
    	
    	// A final array lets the anonymous callbacks and the touch listener share the loaded
    	// drawables.
    	final Drawable[] drawables = new BitmapDrawable[2];
    	
		ImageRequest req = new ImageRequest(AdConfig.staticUrl + normal);
		req.callback = new ImageCallback() {
			
			public final void onSuccess(ImageRequest req) {
		        Bitmap bitmap = req.getBitmap();
		        if (bitmap != null) {
		            final BitmapDrawable drawable = new BitmapDrawable(bitmap);
		            drawables[0] = drawable;
		            // Views may only be changed on the UI thread, so the background change is
		            // posted through UiThread.
		            UiThread.runOnUiThread(new Runnable(){
						public void run() {
			            	view.setBackgroundDrawable(drawable);
						}
		            });
		        }
			}
			
			public final void onFailure(int reason) {
			}
		};
		req.start();
    
		req = new ImageRequest(AdConfig.staticUrl + pressed);
		req.callback = new ImageCallback() {
			
			public final void onSuccess(ImageRequest req) {
		        Bitmap bitmap = req.getBitmap();
		        if (bitmap != null) {
		        	drawables[1] = new BitmapDrawable(bitmap);
		        }
			}
			
			public final void onFailure(int reason) {
			}
		};
		req.start();
		
		// Pressing shows drawables[1], and releasing restores drawables[0].
		view.setOnTouchListener(new View.OnTouchListener(){
			
			public boolean onTouch(View v, MotionEvent event) {
		            // An image not loaded yet leaves the background as it is.
		            if(event.getAction() == MotionEvent.ACTION_UP && drawables[0] != null){
		            	v.setBackgroundDrawable(drawables[0]);
		            } else if (event.getAction() == MotionEvent.ACTION_DOWN && drawables[1] != null){
		            	v.setBackgroundDrawable(drawables[1]);
		            }
		         // Returning false leaves the event unconsumed, so the button's normal click
		         // handling still reaches onClick.
		         return false;
		    }
		});
    	
	}
    
	@Override
	public final void onClick(View v) {
        // Dismissing first closes the dialog even when no listener is set for the clicked button.
        dismiss();
        if (v == negativeButton) {
            if (negativeListener != null) {
            	negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
            }
        } else if (v == positiveButton) {
            if (positiveListener != null) {
            	positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
            }
        }
    }
    
    @Override
    public final void show() {
        super.show();
    }
}
