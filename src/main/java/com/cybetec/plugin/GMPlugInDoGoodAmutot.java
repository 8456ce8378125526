/*
 * Lists the child articles for the ';'-separated keys in the plugin parameter. It drops children
 * that fail the rules set by the common number and checkbox fields, then sorts the rest by
 * distance, nearest first.
 */
package com.cybetec.plugin;

import android.text.TextUtils;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.util.parser.ParseUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class GMPlugInDoGoodAmutot extends GMPlugIn
{	
	/**
	 * Sorts by ascending getDistance(false).
	 */
	Comparator<Data> comparator = new Comparator<Data>()
	{
		@Override public int compare(Data data1, Data data2)
		{
			return Float.compare(data1.getDistance(false), data2.getDistance(false));
		}
	};
	
	@Override public GetArticlesResult getArticles(Article dataArticle)
	{
		GetArticlesResult result=new GetArticlesResult();
		
		List<String> keys = null;
		
		if (!TextUtils.isEmpty(dataArticle.m.plugInParameter))
		{
			String[] keysToAdd = dataArticle.m.plugInParameter.split(";");
			
			if (keysToAdd != null)
			{
				keys = Arrays.asList(keysToAdd);
			}
		}
		
		// When the parameter is empty, keys stays null.
		result.datas = mTemplate.getChildArticles(keys, dataArticle.id);
		
		//check if need to filter articles
		if (result.datas!=null)
		{
			Iterator<Data> iterator=result.datas.iterator();
			
			while(iterator.hasNext())
			{
				Data item=iterator.next();
				
				boolean remove=false;
				
				// The minimum is read again for every item, so one field value applies to all of
				// them.
				String minimum = FieldManager.getInstance().getCommonField(FieldName.NUMBER_1).getString();
				
				// Unparseable values count as -1. For example, a minimum of "50" and a tag 1000 of
				// "80" give 50 < 80, so the item is removed. A blank minimum (-1) removes every
				// item whose tag 1000 is 0 or more.
				if (ParseUtils.parseInteger(minimum, -1) < ParseUtils.parseInteger(item.getTagValue(1000), -1))
				{
					remove = true;
				}
				
				// An item with tag 1002 set to "1" is kept only while checkbox 3 is checked.
				if("1".equals(item.getTagValue(1002)) && !isChecked(FieldName.CHECKBOX_3))
				{
					remove = true;
				}
				
				// Checkbox 2 selects the rule: when checked it drops items with tag 1001 "0", and
				// when unchecked it drops items with tag 1003 "0".
				if("0".equals(item.getTagValue(1001)) && isChecked(FieldName.CHECKBOX_2))
				{
					remove = true;
				}
				
				if("0".equals(item.getTagValue(1003)) && !isChecked(FieldName.CHECKBOX_2))
				{
					remove = true;
				}
				
				if(remove)
				{
					iterator.remove();
				}
			}
			
			// Sorting happens after filtering, so only the kept items are ordered.
			Collections.sort(result.datas, comparator);
		}
		
		return(result);
	}
	
	/**
	 * The field must be a FieldCheckBox, or the cast throws.
	 */
	private boolean isChecked(FieldName field)
	{
		return ((FieldCheckBox) FieldManager.getInstance().getCommonField(field)).isChecked();
	}
}
