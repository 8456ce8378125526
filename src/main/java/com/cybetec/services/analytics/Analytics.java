/*
 * Sends screen views, events and purchases to Google Analytics and AppsFlyer. update must run
 * first: it creates the GA tracker and stores the AppsFlyer ID, and a null ID switches that
 * backend off for all later calls. Screen, event and parameter strings are templates that
 * Template.formatStringWithFields expands with the magazine and page IDs before sending. GA and
 * AppsFlyer are handled independently, so either one, both or neither may receive a call.
 */
package com.cybetec.services.analytics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.cybetec.billing.utils.Purchase;
import com.cybetec.billing.utils.SkuDetails;
import com.cybetec.model.data.AnalyticsEventInfo;
import com.cybetec.model.data.AnalyticsScreenInfo;
import com.cybetec.model.data.Template;
import com.cybetec.util.LogSystem;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class Analytics {
	private Tracker gaTracker;
	private String appsFlyerId;

	public Analytics() {
	}

	public void destroy() {
	}

	/**
	 * Can be called again: each call replaces the tracker and ID, so a null gaId stops GA sends
	 * from then on.
	 */
	public void update(Activity activity, String gaId, String afId) {
		if (gaId != null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);
			gaTracker = analytics.newTracker(gaId);
		} else {
			gaTracker = null;
		}
		appsFlyerId = afId;
		if (appsFlyerId != null) {
			LogSystem.d("AppsFlyer: init " + afId);
			// Starts the AppsFlyer session for the application and records a launch, both under
			// the same ID.
			AppsFlyerLib.getInstance().startTracking(activity.getApplication(), appsFlyerId);
			AppsFlyerLib.getInstance().trackAppLaunch(activity, afId);
		}
	}

	public void trackScreen(Context context, Template template, AnalyticsScreenInfo info,
			String magazineId, String pageId) {
		if (gaTracker != null) {
			// The GA screen view is sent only when the screen template is non-empty; AppsFlyer is
			// checked separately below.
			if (!TextUtils.isEmpty(info.screen)) {
				String screen = template.formatStringWithFields(info.screen, magazineId, pageId, false);
				LogSystem.d(LogSystem.Tag.ANALYTICS, "track GA screen: " + screen);
				gaTracker.setScreenName(screen);
				gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
		}

		// AppsFlyer receives the screen as an event, and only needs a name or parameters.
		if (appsFlyerId != null && (info.afName != null || info.afParams != null)) {
			String screen = template.formatStringWithFields(info.afName, magazineId, pageId, false);
			Map<String, Object> data = new HashMap<>();
			if (info.afParams != null) {
				// Only values are expanded as templates; keys are sent unchanged.
				for (Map.Entry<String, String> entry : info.afParams.entrySet()) {
					String value = template.formatStringWithFields(entry.getValue(), magazineId, pageId, false);
					data.put(entry.getKey(), value);
				}
			}
			LogSystem.d(LogSystem.Tag.ANALYTICS, "track AF screen: " + screen + ", params = " + data);
			AppsFlyerLib.getInstance().trackEvent(context, screen, data);
		}
	}

	public void trackEvent(Context context, Template template, AnalyticsEventInfo info, String magazineId,
			String pageId) {
		// Unlike screens, a GA event is sent whenever the tracker exists; null fields are just
		// left unset.
		if (gaTracker != null) {
			String category = template.formatStringWithFields(info.category, magazineId, pageId, false);
			String action = template.formatStringWithFields(info.action, magazineId, pageId, false);
			String label = template.formatStringWithFields(info.label, magazineId, pageId, false);
			LogSystem.d(LogSystem.Tag.ANALYTICS, "track GA event: category = " + category + " action = " + action
					+ " label = " + label);
			trackGAEvent(category, action, label, info.gaValue);
		}

		if (appsFlyerId != null && (info.afName != null || info.afParams != null)) {
			String name = template.formatStringWithFields(info.afName, magazineId, pageId, false);
			Map<String, Object> data = new HashMap<>();
			if (info.afParams != null) {
				for (Map.Entry<String, String> entry : info.afParams.entrySet()) {
					String value = template.formatStringWithFields(entry.getValue(), magazineId, pageId, false);
					data.put(entry.getKey(), value);
				}
			}
			LogSystem.d(LogSystem.Tag.ANALYTICS, "track AF event: " + name + ", params = " + data);
			AppsFlyerLib.getInstance().trackEvent(context, name, data);
		}
	}

	/**
	 * Sets only the non-null fields, so a missing gaValue sends an event without a value.
	 */
	private void trackGAEvent(String category, String action, String label, Long value) {
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
		if (category != null) {
			builder.setCategory(category);
		}
		if (action != null) {
			builder.setAction(action);
		}
		if (label != null) {
			builder.setLabel(label);
		}
		if (value != null) {
			builder.setValue(value);
		}
		gaTracker.send(builder.build());
	}

	/**
	 * Purchases go only to AppsFlyer, never to GA.
	 */
	public void trackPurchase(Context context, Purchase purchase, SkuDetails skuDetails) {
		if (appsFlyerId != null) {
			Map<String, Object> data = new HashMap<>();
			// Without SKU details, only the SKU, the quantity and the order id are sent.
			if (skuDetails != null) {
				data.put("af_revenue", skuDetails.getPriceAmount());
				// Revenue and price both carry the same SKU price amount.
				data.put("af_price", skuDetails.getPriceAmount());
				data.put("af_currency", skuDetails.getCurrency());
				data.put("af_content_type", skuDetails.getTitle());
			}
			data.put("af_content_id", purchase.getSku());
			// Quantity is always 1, whatever the purchase.
			data.put("af_quantity", 1);
			data.put("af_order_id", purchase.getOrderId());
			AppsFlyerLib.getInstance().trackEvent(context, "af_purchase", data);
		}

	}
}
