package com.appflood.notification;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.appflood.e.DeviceInfo;
import com.mivovel.kittyninjabeta3.Apps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationDialogTest {
	static Drawable touch(View button, int action) {
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		return button.getBackground();
	}

	@Test
	public void buttonsShowTheirImagesDismissAndCallTheirListener() throws Exception {
		AdServer server = new AdServer();
		NotificationDialog dialog = new NotificationDialog(Apps.start());
		List<Integer> clicks = new ArrayList<>();
		dialog.negativeListener = (d, which) -> clicks.add(which);
		dialog.positiveListener = (d, which) -> clicks.add(which);
		dialog.messageView.setText("Try it");
		dialog.show();
		float scale = Math.min(DeviceInfo.screenWidth, DeviceInfo.screenHeight) / 480f;
		View banner = dialog.findViewById(300);
		assertEquals((int) (457 * scale), ((View) banner.getParent()).getLayoutParams().width);
		assertTrue(dialog.messageView.isShown());
		Apps.waitFor(() -> ((ImageView) banner).getDrawable() != null);
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		for (int id : new int[] {401, 402}) {
			dialog.show();
			View button = dialog.findViewById(id);
			Apps.waitFor(() -> touch(button, MotionEvent.ACTION_DOWN) instanceof BitmapDrawable);
			Drawable pressed = button.getBackground();
			Drawable normal = touch(button, MotionEvent.ACTION_UP);
			assertTrue(normal instanceof BitmapDrawable && normal != pressed);
			Apps.waitFor(() -> !dialog.isShowing());
		}
		assertEquals(Arrays.asList(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE), clicks);
		server.http.stop(0);
	}
}
