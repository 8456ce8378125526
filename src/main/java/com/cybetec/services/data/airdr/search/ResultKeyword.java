package com.cybetec.services.data.airdr.search;

/**
 * A keyword that matched a search, with its score and the spans of its text that matched.
 */
public class ResultKeyword {
	public final int score;
	public final Keyword keyword;
	public final Highlight[] highlights;

	public ResultKeyword(int score, Keyword keyword, Highlight[] highlights) {
		this.score = score;
		this.keyword = keyword;
		this.highlights = highlights;
	}
}
