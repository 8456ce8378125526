/*
 * Holds one searchable symptom with its lowercased words and its trimmed, lowercased, non-empty
 * categories, built from a CSV row (symptom first, categories after) or from a Data record's tag 3
 * and first collection.
 */
package com.cybetec.services.data.airdr.search;

import com.cybetec.model.data.Data;
import com.cybetec.util.text.StringUtils;
import com.cybetec.util.text.Word;

import java.util.ArrayList;
import java.util.List;

public class Keyword {
	public final String symptom;
	final Word[] words;
	public final List<String> categories = new ArrayList<String>();

	Keyword(String[] from) {
		// Unicode replacement characters become spaces before the words are split.
		this.symptom = from[0].replaceAll("\\uFFFD", " ");
		this.words = StringUtils.splitEnglishString(symptom.toLowerCase());
		for (int i = 1, length = from.length; i < length; i++) {
			String category = from[i].trim().toLowerCase();
			if (StringUtils.isNotEmpty(category)) {
				categories.add(category);
			}
		}
	}

	public Keyword(Data from) {
		this.symptom = from.getTagValue(3);
		this.words = StringUtils.splitEnglishString(symptom.toLowerCase());
		if (from.firstCollection != null) {
			String category = from.firstCollection.trim().toLowerCase();
			if (StringUtils.isNotEmpty(category)) {
				categories.add(category);
			}
		}
	}
}
