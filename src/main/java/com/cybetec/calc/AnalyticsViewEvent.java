package com.cybetec.calc;

import com.cybetec.model.data.AnalyticsEventInfo;

/**
 * An analytics event to track when a panel or an article is shown, with its base article.
 */
public class AnalyticsViewEvent {
	public AnalyticsEventInfo event;
	public String baseArticleId;
}
