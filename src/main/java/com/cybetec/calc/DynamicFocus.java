package com.cybetec.calc;

import com.cybetec.NewManager;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.media1.MediaManager;
import com.cybetec.model.data.Article;
import com.cybetec.module.application.Preferences;
import com.cybetec.services.push.PushWooshManager;
import com.cybetec.ui.Environment;
import com.cybetec.ui.SimplePageContainer;

import android.text.TextUtils;

/**
 * Focus of an article that follows a state outside the page, checked again whenever the state
 * with its id changes (see MagPageViewContainer.dynamicFocusChanged):
 * 0 favourite, 1 Hebrew, 2 pushes on, 3 linked dialog open, 4 PDF fit width, 5 PDF fit page,
 * 6 linked panel shown, 7 media playing, 8 media downloaded, 9 check box checked, 10 article
 * selected, 11 epub bookmark, 12 animation selected, 13 linked pop page open, 14 radio button
 * selected, 15 local currency.
 */
public class DynamicFocus {
	public final int id;
	private final Article mArticle;
	private final String mArticleId;

	public DynamicFocus(int id, Article article) {
		this.id = id;
		mArticle = article;
		// the article's id changes while duplicates are built
		mArticleId = article.id;
	}

	public boolean inFocus(SimplePageContainer page) {
		switch (id) {
		case 0:
			return mArticleId != null && mArticle.page.model.getFavorites().getItem(mArticleId) != null;
		case 1:
			return Preferences.getInstance().isHebrew();
		case 2:
			return PushWooshManager.arePushesEnabled();
		case 3:
		case 13:
			return Environment.getInstance().getPageStack().isPagePresented(mArticle.link);
		case 4:
			return page != null && page.isPdfFitWidth();
		case 5:
			return page != null && page.isPdfFitPage();
		case 6:
			return !mArticle.page.model.hiddenPanels.isHidden(mArticle.link, mArticle.b.linkedPanelArticle, null);
		case 7:
			return mArticleId != null && MediaManager.getInstance().isPlaying(mArticleId);
		case 8:
			return mArticleId != null && MediaManager.getInstance().isDownloaded(mArticleId);
		case 9:
			return mArticle.m.singleUserField instanceof FieldCheckBox
					&& ((FieldCheckBox) mArticle.m.singleUserField).isChecked();
		case 10:
			return mArticleId != null && mArticle.page.model.isArticleSelected(mArticleId);
		case 11:
			return mArticleId != null && NewManager.getInstance().getTemplateUIContainer() != null
					&& NewManager.getInstance().getTemplateUIContainer().getEpubBook() != null
					&& NewManager.getInstance().getTemplateUIContainer().getEpubBook().isInBookmarks(mArticleId);
		case 12:
			return TextUtils.equals(Preferences.getInstance().getSelectedAnimation(), mArticle.m.animationTap);
		case 14:
			return mArticle.m.singleUserField instanceof FieldRadioButton
					&& ((FieldRadioButton) mArticle.m.singleUserField).isSelected(mArticle.m.pageNumber);
		case 15:
			return Preferences.getInstance().isLocalCurrency();
		default:
			return false;
		}
	}
}
