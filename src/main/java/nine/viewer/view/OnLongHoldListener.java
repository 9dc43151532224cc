/*
 * Turns a long press into repeated clicks. The long click sends a message that clicks the view and
 * reposts itself, until the owner passes a release event to onInterceptTouchEvent, which removes
 * pending messages.
 */
package nine.viewer.view;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

public class OnLongHoldListener implements View.OnLongClickListener {

	private HoldHandler holdHandler = new HoldHandler();

	private static class HoldHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			View v = (View) msg.obj;
			int interval = msg.arg1;
			if (v == null) return;

			v.performClick();

			// The current message's arg1 is the delay used here, and the new message carries 40.
			// So there is one click at once, the next after 300 ms, and then one every 40 ms.
			Message newMsg = Message.obtain(this, 1, 40, 0, v);
			sendMessageDelayed(newMsg, interval);

		}
	}


	@Override
	public boolean onLongClick(View v) {
		Message msg = Message.obtain(holdHandler, 1, 300, 0, v);
		holdHandler.sendMessage(msg);
		return true;
	}


	public void onInterceptTouchEvent(MotionEvent event) {
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				releaseHold();
				break;
		}
	}

	private void releaseHold() {
		holdHandler.removeMessages(1);
	}
}
