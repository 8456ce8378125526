/*
 * Runs a keyword search and exposes the hits as articles. Action 1 reads the search field, turns
 * each child article of the "!Specialties" article into a Keyword, and passes both to the search
 * object of the AirDoctor manager. Each hit becomes an ExternalData registered with
 * ExternalManagers, whose tag 12 is the symptom text with its matched ranges wrapped in bold
 * coloured font tags. getArticles returns that list. Action 2 copies the chosen hit's symptom into
 * the search and notes fields and opens its page. Action 3 marks the search field for the keyboard
 * and opens the page.
 */
package com.cybetec.plugin;

import com.cybetec.field.FieldManager;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.services.data.airdr.search.Highlight;
import com.cybetec.services.data.airdr.search.Keyword;
import com.cybetec.services.data.airdr.search.ResultKeyword;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *  Search plugin.<br/>
 * <ul>
 * <li>get articles: search results</li>
 * <li>action: 1 = search, 2 = open selected result, 3 = open page with keyboard on the search field</li>
 * </ul>
 */
public class GMPlugInAirDoctorSearch extends GMPlugIn 
{
	/**
	 * Hits of the last search, in result order; each item's data stays registered with
	 * ExternalManagers until clearSearch removes it.
	 */
	private List<Item> items = new ArrayList<Item>();
	
	@Override
	public GetArticlesResult getArticles(Article article) 
	{
		List<Data> result = new ArrayList<Data>();
		
		for(Item item : items) result.add(item.data);
		
		return new GetArticlesResult(result);
	}
	
	@Override
	public void action(String selectedId, String plugInParameter, int windowId) 
	{
		// The fallback passed here is 0, which matches no case, so a missing or non-numeric
		// parameter does nothing.
		int actionValue = ParseUtils.parseInteger(plugInParameter, 0);
		
		switch(actionValue)
		{
			case 1:
			{
				// Clearing first unregisters the previous hits' data, so repeated searches do not
				// pile up items or registered articles.
				clearSearch();
				
				String text = FieldManager.getInstance().getCommonField(AirDrConstants.FIELD_SEARCH).getString();
				
				AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
				
				List<Data> symptoms = mTemplate.getChildArticles(mTemplate.getArticleIdByBaseId("!Specialties"));
				
				List<Keyword> keywords = new ArrayList<Keyword>();
				
				for(Data symptom : symptoms) keywords.add(new Keyword(symptom));
				
				initSearchData(manager.getSearch().search(text, keywords));
				
				// The refresh makes the UI read getArticles again, which now returns the new
				// items.
				getUI().refreshAll();
				
				break;
			}	
			
			case 2:
			{ 
				// A selected id that matches no item leaves both fields unchanged and opens no
				// page.
				for(Item item: items) if(item.data.id.equals(selectedId))
				{
					FieldManager.getInstance().getCommonField(AirDrConstants.FIELD_SEARCH).setValue(item.keyword.symptom);
					FieldManager.getInstance().getCommonField(AirDrConstants.FIELD_NOTES).setValue(item.keyword.symptom);
					
					getUI().openPage(windowId, selectedId); 
				}
				
				break;
			}
			
			case 3:
			{
				// This static field is set before the page opens, so the page can show the
				// keyboard on the search field.
				UIContainerView.sShowKeyboardForField = AirDrConstants.FIELD_SEARCH;
				
				getUI().openPage(windowId, selectedId); 
				
				break;
			}
		}
	}
	
	private void initSearchData(List<ResultKeyword> results)
	{
		for(ResultKeyword keyword : results)
		{
			Item item = new Item();
			
			item.keyword = keyword.keyword;
			
			// The highlighted text is built once per hit and captured as a final local by the
			// anonymous data class below.
			final String textSearch = highlightString(keyword.keyword.symptom, keyword.highlights);
			
			item.data = new ExternalData(ExternalManagers.getNextArticleId()) 
			{
				@Override protected String getExternalTagData(int tagCode) 
				{
					switch(tagCode)
					{
						// Tag 12 is the only tag this data answers; every other tag code yields
						// null.
						case 12: return textSearch;
					}
					
					return null;
				}
			};
			
			// Registering makes the item's id resolvable by the rest of the UI; clearSearch undoes
			// it.
			ExternalManagers.addExternalData(item.data);
			
			items.add(item);
		}
	}
	
	/**
	 * Walks the text one character at a time, treating end as exclusive. For example, "fever" with
	 * start 1 and end 3 gives f<b><font color="#3796D1">ev</font></b>er. Only one highlight is
	 * open at a time, so a highlight that starts inside another is skipped; one that starts
	 * exactly where another ends is opened.
	 */
	private String highlightString(String text, Highlight[] highlights)
	{
		StringBuilder builder = new StringBuilder();
		
		Highlight currentHighlight = null;
		
		for(int i = 0 ; i < text.length() ; i++)
		{
			char c = text.charAt(i);
			
			// The close is tested before the open search, so a range ending at i can be followed
			// at once by a range starting at i.
			if(currentHighlight != null && currentHighlight.end == i)
			{
				// FIXME: some hardcode
				builder.append("</font></b>");
				
				currentHighlight = null;
			}
			
			if(currentHighlight == null)
			{
				for(Highlight highlight : highlights)
				{
					if(highlight.start == i)
					{
						currentHighlight = highlight;
						break;
					}
				}
				
				if(currentHighlight != null)
				{ 
					// FIXME: some hardcode
					builder.append("<b><font color=\"#3796D1\">");
				}
			}
			
			builder.append(c);
		}
		
		// A highlight whose end is at or past the text length is still open here, so its tags are
		// closed after the last character.
		if(currentHighlight != null)
		{
			// FIXME: some hardcode
			builder.append("</font></b>");
		}
		
		return builder.toString();
	}
	
	
	/**
	 * Unregisters every item's data from ExternalManagers and then empties the list.
	 */
	public void clearSearch()
	{
		for(Item item : items) ExternalManagers.removeExternalData(item.data);
		
		items.clear();
	}
	
	List<Item> getItems() { return items; }
	
	@Override public boolean isSearch() { return true; }
	
	/**
	 * Pairs the registered article shown in the list with the keyword it matched; action 2 reads
	 * the keyword's symptom.
	 */
	class Item
	{
		ExternalData data;
		Keyword keyword;
	}
}
