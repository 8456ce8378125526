/*
 * Auto-scrolls a horizontal scroll view by looping messages through its own Handler. start waits
 * startDelay seconds, then each message scrolls by speed pixels per second of elapsed time and
 * reposts itself 30 ms later. pauseTicker stops the loop, continueTicker restarts it, and onEnd
 * waits endDelay seconds before jumping to the start edge and resuming.
 */
package com.cybetec.ui.container.scroll;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.cybetec.model.data.TickerScroll;

class Ticker implements Handler.Callback {

	private HorizontalScrollView view;
	private TickerScroll params;
	private boolean inverse;
	private float distanceDiff;
	private Handler handler;
	private long time;
	private boolean isStarted;

	Ticker(HorizontalScrollView view, TickerScroll params, boolean inverse) {
		this.view = view;
		this.params = params;
		this.inverse = inverse;

		handler = new Handler(this);
	}

	void start() {
		if (!isStarted) {
			isStarted = true;
			handler.sendEmptyMessageDelayed(0, params.startDelay*1000);
		}
	}

	@Override
	public boolean handleMessage(Message message) {
		if (message.arg1 == 1) { // onEnd
			view.fullScroll(inverse ? View.FOCUS_RIGHT : View.FOCUS_LEFT);
		}

		long now = System.currentTimeMillis();
		if (time > 0) {
			// Example: 30 ms at speed 50 gives 1.5 px, so 1 px scrolls and 0.5 carries over; the
			// next tick reaches 1.0 in distanceDiff and scrolls 2.
			float distance = (int)(now - time) * params.speed / 1000F;
			int scroll = (int) distance;
			distanceDiff += distance - scroll;
			if (distanceDiff >= 1) {
				scroll++;
				distanceDiff--;
			}
			if (inverse) {
				scroll = -scroll;
			}
			view.scrollBy(scroll, 0);
		}
		time = now;

		handler.sendEmptyMessageDelayed(0, 30);

		return true;
	}

	void pauseTicker() {
		// Zero makes the next tick only record the time, so the pause is not scrolled as one big
		// jump.
		time = 0;
		handler.removeMessages(0);
	}

	void continueTicker() {
		pauseTicker();
		handler.sendEmptyMessage(0);
	}

	void onEnd() {
		pauseTicker();
		handler.sendMessageDelayed(handler.obtainMessage(0, 1, 0), params.endDelay*1000);
	}
}
