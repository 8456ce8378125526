/*
 * Matches a typed phrase against symptom keywords, combining the ones loaded once from the
 * keywords.csv asset with the ones passed in on each call. Each keyword is scored by comparing
 * sound-alike codes of its words with the lowercased query words. A keyword is kept when its score
 * reaches the query word count, and it gets highlight spans for literal substring hits. The
 * results come back best first.
 */
package com.cybetec.services.data.airdr.search;

import android.content.Context;

import com.cybetec.util.text.StringUtils;
import com.cybetec.util.text.Word;
import com.opencsv.CSVReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AirDrSearch {
	/**
	 * Highest score first, then more highlights.
	 */
	private static Comparator<ResultKeyword> comparator = new Comparator<ResultKeyword>() {
		@Override
		public int compare(ResultKeyword left, ResultKeyword right) {
			if (right.score != left.score) return right.score - left.score;
			return right.highlights.length - left.highlights.length;
		}
	};

	private List<Keyword> keywords = new ArrayList<Keyword>();

	/**
	 * A read failure is printed and leaves only the rows read before it.
	 */
	public AirDrSearch(Context context) {
		try {
			InputStream is = context.getAssets().open("keywords.csv");
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");
			CSVReader csv = new CSVReader(reader);
			String[] values;
			while ((values = csv.readNext()) != null) {
				keywords.add(new Keyword(values));
			}
			is.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public List<ResultKeyword> search(String string, List<Keyword> dbKeywords) {
		List<ResultKeyword> result = new ArrayList<ResultKeyword>();
		if (StringUtils.isNotEmpty(string)) {
			Word[] selected = StringUtils.splitEnglishString(string.toLowerCase());
			List<Keyword> both = new ArrayList<Keyword>();
			both.addAll(dbKeywords);
			both.addAll(keywords);
			for (Keyword keyword : both) {
				int score = getMatchScore(keyword, selected);
				// A keyword needs a score of at least the query word count, so with two query
				// words one exact sound match (2) is enough; an empty query never yields results.
				if (score > 0 && score >= selected.length) {
					Highlight[] highlights = getHighlights(keyword, selected);
					result.add(new ResultKeyword(score, keyword, highlights));
				}
			}
		}

		Collections.sort(result, comparator);
		return result;
	}

	private int getMatchScore(Keyword keyword, Word[] selected) {
		int score = 0;
		for (Word selectedWord : selected) {
			String selectedSoundEx1 = StringUtils.soundEx1(selectedWord.text);
			for (Word keywordWord : keyword.words) {
				String soundEx1 = StringUtils.soundEx1(keywordWord.text);
				// Equal codes add 2 and a keyword code containing the query code adds 1, for every
				// pair of query word and keyword word.
				if (soundEx1.equals(selectedSoundEx1)) {
					score += 2;
				} else if (soundEx1.contains(selectedSoundEx1)) {
					score++;
				}
			}
		}
		return score;
	}

	private Highlight[] getHighlights(Keyword keyword, Word[] selected) {
		List<Highlight> list = new ArrayList<Highlight>();
		for (Word selectedWord : selected) {
			for (Word keywordWord : keyword.words) {
				int index = keywordWord.text.indexOf(selectedWord.text);
				if (index >= 0) {
					// Marks the first literal hit in each keyword word, shifted by the word's
					// start so the span is an offset into the text the words were split from.
					int start = keywordWord.start + index;
					list.add(new Highlight(start, selectedWord.text.length()));
				}
			}
		}
		return list.toArray(new Highlight[list.size()]);
	}
}
