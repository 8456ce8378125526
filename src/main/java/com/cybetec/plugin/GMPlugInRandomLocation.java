/*
 * Exposes one shared external item whose tags mirror the current article's, except tag 30, whose
 * location is swapped for a random one from LocationUtils based on the stored value. The item is
 * created and registered once. Each getArticles call stores the new article and location, and the
 * item's tag lookups then read them.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.util.Utils;
import com.cybetec.util.device.LocationUtils;

import java.util.List;

public class GMPlugInRandomLocation extends GMPlugIn {

	private ExternalData data;
	private String fixedLocation;
	private Data currentData; 
	
	@Override
	public GetArticlesResult getArticles(Article article) {
		currentData = mTemplate.getData(article.id);
		fixedLocation = fixLocation(currentData.getTagValue(30));
		if (data == null) {
			data = new ExternalData(ExternalManagers.getNextArticleId()) {
				@Override
				protected String getExternalTagData(int tag) {
					return getFixedTagData(tag);
				}
			};
			ExternalManagers.addExternalData(data);
		}
		List list = Utils.createList(data);
		return new GetArticlesResult(list);
	}

	private String getFixedTagData(int tag) {
		return (tag == 30) ? fixedLocation : 
			currentData.getTagValue(tag);
	}
	
	public String fixLocation(String location) {
		// A missing location stays null rather than being randomized.
		return (location != null) ? LocationUtils.getRandomLocation(location, 500.0) : null;
	}
}
