/*
 * Supplies a plug-in's article list ordered by distance from an origin location. getArticles reads
 * the source article's plug-in parameter through parseFilter, which accepts a JSON object or a
 * plain "collection/article" string. It then loads either that article's children or a whole
 * collection from the template, optionally drops entries beyond a distance limit, and sorts the
 * rest ascending with DistanceComparator. mTemplate must already be set through onTemplateUpdated.
 */
package com.cybetec.plugin;

import android.text.TextUtils;

import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldBase;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.util.parser.ParseUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GMClosestArticles extends GMPlugIn {

	@Override
	public GetArticlesResult getArticles(Article sourceArticle) {

		Filter filter = parseFilter(sourceArticle.id, sourceArticle.m.plugInParameter);

		List<Data> datas;
		// When an article is set, only children of that article are taken; otherwise the
		// whole collection is used.
		if (filter.hasArticle()) {

			datas = mTemplate.getChildArticles(filter.collection, filter.article);
		}
		else {
			datas = mTemplate.getArticlesByCollection(filter.collection, true);
		}
		String originLocation;
		
		if (datas != null) {
			originLocation = filter.getLocation();
			// A limit of 0, which is also what a missing "D" yields, keeps every article,
			// including those without a distance.
			if(filter.distance > 0){
				// Drop articles without a distance or farther than the limit
				Iterator<Data> it=datas.iterator();
				while(it.hasNext()){
					float distance = it.next().getDistance(originLocation, false);
					// A distance of -1 means none could be computed; otherwise a distance of 1.2
					// becomes 1200 and is dropped when the limit is 1000.
					if(distance==-1 || distance*1000 > filter.distance){
						it.remove();
					}
				}
			}
			// Float.compare puts any -1 distances that survived ahead of all real distances.
			Collections.sort(datas, new DistanceComparator(originLocation));

		}
		GetArticlesResult result = new GetArticlesResult(datas);
		if(!TextUtils.isEmpty(filter.collection)){
			result.collection = filter.collection;
		}
		return result;
	}

	private Filter parseFilter(String articleId, String plugInParameter) {
		Filter filter = new Filter();

		if (TextUtils.isEmpty(plugInParameter)) {
			// No plug-in parameter, distances are based on parent article
			filter.article = articleId;
		}
		else {
			try {
				JSONObject object = new JSONObject(plugInParameter);
				filter.article = ParseUtils.optString(object, "A");
				if (!TextUtils.isEmpty(filter.article)) {
					filter.article = mTemplate.getArticleIdByBaseId(filter.article);
				}
				filter.collection = ParseUtils.optString(object, "C");
				if (!TextUtils.isEmpty(filter.collection)) {
					filter.collection = filter.collection.toLowerCase();
				}
				// optInt returns 0 when "D" is absent or not numeric.
				filter.distance = object.optInt("D");
				filter.location = ParseUtils.optString(object, "O");

			}
			catch (JSONException e) {
				// Plain format: "collection/article" or "article"
				if (plugInParameter.contains("/")) {
					// "news/123" gives collection "news" and article "123" resolved; "news/"
					// splits to one element because trailing empty strings are dropped, so only
					// the collection is set.
					String[] values = plugInParameter.split("/");
					filter.collection = values[0].toLowerCase();
					if (values.length > 1) {
						filter.article = mTemplate.getArticleIdByBaseId(values[1]);
					}
				}
				else {
					filter.article = mTemplate.getArticleIdByBaseId(plugInParameter);
				}
			}
		}
		return filter;
	}
	
	private class Filter {
		String article;
		String collection;
		int distance;
		String location;

		boolean hasArticle() {
			return !TextUtils.isEmpty(article);
		}

		boolean hasCollection() {
			return !TextUtils.isEmpty(collection);
		}

		/**
		 * "O" may name a field, whose current value is then used; otherwise the string is taken as
		 * the location itself.
		 */
		String getLocation() {
			if (TextUtils.isEmpty(location)) {
				return null;
			}
			FieldBase field = FieldManager.getInstance().getField(location);
			if (field != null) {
				return field.getValueString(null);
			}
			return location;
		}
	}

	private class DistanceComparator implements Comparator<Data> {

		String location;
		
		DistanceComparator(String originLocation) {
			location = originLocation;
		}

		@Override
		public int compare(Data lhs, Data rhs) {
			// Distances are recomputed on every comparison rather than cached.
			return Float.compare(lhs.getDistance(location, false), rhs.getDistance(location, false));
		}
	}
}
