/*
 * Abstract record whose tag values are read through getTagData, which subclasses implement over
 * their own storage. Each public getter goes through getTagValue, which returns null when Portal
 * reports the tag as secured for this record, except the EvenIfSecured variants. When local
 * storage has no value and queryCB is true, ExternalManagers supplies a plugin value. Title,
 * price, distance, pattern search and media lookup are all built on these reads, and the last two
 * also need model set so tags can be resolved to their types.
 */
package com.cybetec.model.data;

import android.text.TextUtils;

import com.cybetec.model.AppMessage;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.device.LocationUtils;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.text.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Data {

	public static final int DYNAMIC_RECORD = 0;
	public static final int CONTROL_RECORD = 1;
	public static final int STATIC_RECORD = 2;

	public String id;
	public String parentId;
	public String baseId;
	public String firstCollection;

	public List<String> collections = new ArrayList<String>();

	public Template model;
	public int type = DYNAMIC_RECORD;
	
	@Override
	public boolean equals(Object obj) {
		// Equality compares only id, so two records with null ids are equal.
		return obj instanceof Data && TextUtils.equals(((Data)obj).id, id);   
	}
	
	abstract protected Collection<Integer> getTagIds();
	abstract public ListData getListData(int listId);
	abstract public void putTagValue(int tagId, String tagValue);
	
	public static class SkuResponse {
		public String summary;
		public String value;
		
		// we have two variables below to have all possible info about
		// errors: either just AppMessage or even non-localized string
		public AppMessage errorMessage;
		public String errorExtra;
	}
	abstract public SkuResponse getSku();

	public String getTagValue(int tagId) {
		return getTagValue(tagId, true);
	}

	/**
	 * A secured tag yields null even when a value is stored, so callers can't tell it apart from a
	 * missing tag.
	 */
	public String getTagValue(int tagId, boolean queryCB) {
		if (Portal.getInstance().isDataSecured(tagId, this))
			return null;
		return getTagData(tagId, queryCB);
	}

	public String getTagValueEvenIfSecured(int tagId, boolean queryCB) {
		return getTagData(tagId, queryCB);
	}
	
	public String getTagValueEvenIfSecured(int tagId) {
		return getTagValueEvenIfSecured(tagId, true);
	}

	private String getTagData(int tagId, boolean queryCB) {
		String v = getTagData(tagId);
		// The plugin is asked only when the local value is null, so any stored value, even a blank
		// one, wins over the plugin.
		return (v == null && queryCB) ? ExternalManagers.getPluginTagValue(this, tagId) : v;
	}

	abstract protected String getTagData(int tagId);

	public float getTagFloatValue(int tagId) {
		String v = getTagValue(tagId);
		// A missing or secured tag gives 0 without calling the parser.
		return (v != null) ? ParseUtils.parseFloat(v, 0) : 0;
	}

	public String getTitle() {
		return getTagValueEvenIfSecured(Tag.MAIN_TITLE_ID);
	}

	public String getUrl() {
		return getTagValueEvenIfSecured(Tag.ARTICLE_URL);
	}

	public float getPrice() {
		float p = getTagFloatValue(Tag.SALE_PRICE_ID);
		// A sale price of 0, whether stored as 0, missing or secured, falls back to the retail
		// price; for example sale "0" and retail "9.5" give 9.5.
		return (p == 0) ? getTagFloatValue(Tag.RETAIL_PRICE_ID) : p;
	}

	/**
	 * Skipped nulls mean positions don't line up with tags; if the set iterates 1, 2, 3 and tag 2
	 * is secured, the result is [value3, value1].
	 */
	public List<String> getTagValues(Set<Integer> tagIds) {
		// get list of row values in reverse order of the given tags
		List<String> line = new ArrayList<String>();

		for (Iterator<Integer> itrTag = tagIds.iterator(); itrTag.hasNext();) {
			int tagId = itrTag.next();
			String val = getTagValue(tagId);
			if (val != null)
				line.add(val);
		}
		Collections.reverse(line);
		return line;
	}

	/**
	 * True when some tag of type 0 or 5 has a readable value in which every pattern finds a match
	 * anywhere; an empty pattern list returns false.
	 */
	public boolean isPatternMatched(List<Pattern> patterns) {
		boolean r = false;
		for (Iterator<Integer> itrTag = getTagIds().iterator(); itrTag.hasNext();) {
			int tagId = itrTag.next();
			Tag tag = model.findTagById(tagId);
			if (tag != null && (tag.type == 0 || tag.type == 5)) {
				String val = getTagValue(tagId);
				if (val != null) {
					for (Iterator<Pattern> itrPattern = patterns.iterator(); itrPattern.hasNext();) {
						Pattern pattern = itrPattern.next();
						Matcher m = pattern.matcher(val);
						// A failed pattern leaves r false and stops the inner loop, so r is true
						// after the loop only if all patterns matched this value.
						r = m.find();
						if (!r)
							break;
					}
					if (r)
						break;
				}
			}
		}
		return r;
	}

	public boolean belongsToCollection(List<String> collections) {
		return StringUtils.intersect(this.collections, collections);
	}

	public boolean belongsToCollection(String name) {
		return collections.contains(name);
	}

	/**
	 * Returns the first tag id, in getTagIds order, whose type is 2 or 3 and whose value is
	 * readable; -1 means none.
	 */
	public int getFirstMediaTag() {
		for (Iterator<Integer> iterator = getTagIds().iterator(); iterator.hasNext();) {
			int tagId = iterator.next();
			Tag tag = model.findTagById(tagId);
			if (tag != null && (tag.type == 3 || tag.type == 2) && getTagValue(tagId) != null) {
				return tagId;
			}
		}
		return -1;
	}

	public float getDistance(String itemId, boolean imperial) {
		// A null itemId falls back to the single-argument overload, which takes only the location
		// and the unit flag.
		if (itemId == null)
			return getDistance(imperial);
		return LocationUtils.distanceToObject(itemId, getTagValue(Tag.LOCATION_ID), imperial);
	}

	public float getDistance(boolean imperial) {
		return LocationUtils.distanceToObject(getTagValue(Tag.LOCATION_ID), imperial);
	}
}
