/*
 * Owns the filtered doctor list shown in the doctors panel and handles the buttons and form
 * controls that change its filters. The list is held in mDoctors, which synchronized methods
 * guard, and is rebuilt only when the records in its collection change. Filter changes re-run
 * filtering on the existing list, reset the panel's scroll position, and refresh the UI. Other
 * plug-ins reach the list through the package-private counters, getFirstClinic and filterDoctors.
 */
package com.cybetec.plugin;

import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeCheckBox;
import com.cybetec.calc.node.touch.TouchNodePick;
import com.cybetec.calc.node.touch.TouchNodeRadioButton;
import com.cybetec.calc.node.touch.TouchNodeSelectPageComboBox;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.services.data.airdr.FilteredDoctors;
import com.cybetec.services.data.airdr.filter.AirDrFilter;
import com.cybetec.services.data.airdr.filter.ClinicFilter;
import com.cybetec.services.data.airdr.filter.HomeVisitFilter;
import com.cybetec.services.data.airdr.filter.LocationFilter;
import com.cybetec.services.data.airdr.filter.VisitTimeFilter;
import com.cybetec.services.portal.Portal;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.text.StringUtils;

import java.util.List;

public class GMPlugInAirDoctorDoctors extends GMPlugIn {

	private FilteredDoctors mDoctors;

	@Override
	public void onApplicationOpen(final boolean viaNotification, final String source) {
		// Filters are kept when the app is opened from a notification and cleared on any other
		// open.
		if (!viaNotification) {
			// reset filter on application open
			AirDrFilter.resetFilter();
		}
	}

	@Override
	public synchronized GetArticlesResult getArticles(final Article article) {
		GetArticlesResult result = null;
		// An article id that is not in the template gives a null result.
		final Data data = mTemplate.getData(article.id);
		if (data != null) {
			result = new GetArticlesResult();
			// now prepare the article list
			updateDoctors(data.firstCollection);
			result.datas = mDoctors.getDoctors();
			
			result.collection = data.firstCollection;
		}
		return result;
	}
	
	synchronized int getFilteredDoctorsCount() {
		return (mDoctors != null) ? mDoctors.getDoctors().size() : 0;
	}
	
	synchronized int getFilteredUrgentDoctorsCount() {
		return (mDoctors != null) ? mDoctors.urgentCounts : 0;
	}
	
	@Override
	public boolean isButtonFocused(final String panel, final String id) {
		boolean focus = false;
		// Ids that do not parse as numbers become 0 and are never focused.
		switch (ParseUtils.parseInteger(id, 0)) {
		
		// focused during a VoIP call
		case 8:
			focus = GaiaApp.module().getVoIP().inCall();
			break;
		
		// focused while home visit filter is on and clinic filter is off
		case 3:
			final ClinicFilter clinicFilter = new ClinicFilter();
			final HomeVisitFilter homeVisitFilter = new HomeVisitFilter();
			focus = !clinicFilter.isEnabled() && homeVisitFilter.isEnabled();
			break;
		case 1:
			focus = true;
			break;
			
		// focused when urgent filter is on
		case 2:
			final VisitTimeFilter timeFilter = new VisitTimeFilter();
			focus = timeFilter.isUrgent();
			break;
		}
		return focus;
	}

	@Override
	public boolean overrideClickFocus() {
		return true;
	}
	
	@Override
	public void action(final String panel, final String id, final int fromPageId) {
		final AirDoctorManager externalManager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		// Filter buttons (2, 3, 4) change the shared filter state and then call filter(). Buttons
		// 5 to 7 handle navigation and the account.
		switch (ParseUtils.parseInteger(id, 0)) {
		
		case 2:
			final VisitTimeFilter timeFilter = new VisitTimeFilter();
			if (timeFilter.isUrgent()) {
				timeFilter.reset();
			}
			else {
				timeFilter.setUrgent();
			}
			filter();
			break;
			
		case 3:
			new HomeVisitFilter().toggle();
			filter();
			break;
			
		case 8:
			// The call button is passed on to the dialer plug-in.
			getPlugIn(GMPlugInDialer.class, true).action(panel, id, fromPageId);
			break;
			
		case 1:
			// A page built meanwhile (the page beneath, when the closed page was a normal one)
			// waits for the lock, so it reads the filtered list.
			synchronized (this) {
				getUI().closeClickedPage();
				filter();
			}
			break;
		case 4:
			AirDrFilter.resetFilter();
			filter();
			break;
			
		case 5:
			// select the tab matching the active filter and open the page
			final int filterActiveId;
			// The urgent filter is checked first, so it decides the tab (2) even when home visit
			// is also on.
			if (new VisitTimeFilter().isUrgent()) {
				filterActiveId = 2;
			}
			else if (new HomeVisitFilter().isEnabled()) {
				filterActiveId = 1;
			}
			else {
				filterActiveId = 0;
			}
			externalManager.selectTab(panel, filterActiveId);
			// The tip is shown only after the page has finished opening.
			getUI().openPage(fromPageId, panel, new CompleteListener() {
				@Override
				public void complete() {
					externalManager.showTip("!AirDrMessages-29-2");
				}
			});
			break;
			
		case 6:
			getUI().closeClickedPage();
			// The page is closed before the terms are accepted.
			externalManager.acceptTermsOfUse();
			break;
		case 7:
			getUI().portalLogout(new Portal.ActionListener() {
				@Override
				public void onFinished(final boolean ok) {
					// The page closes when logout finishes, whether or not it succeeded.
					getUI().closeClickedPage();
				}
			});
			break;
		}
	}
	
	synchronized Data getFirstClinic(final String doctorId) {
		// Returns null until getArticles has built the list at least once.
		return (mDoctors != null) ? mDoctors.getFirstClinic(doctorId) : null;
	}
	
	synchronized void filterDoctors() {
		if (mDoctors != null) {
			mDoctors.filter();
			
			// reset scroll placement
			final MainPageStackItem currentPage = getPageStack().getCurrentPage();
			// The saved scroll position of the doctors panel on the current page goes back to 0,
			// so the re-filtered list opens at the top.
			saveScroll(currentPage.pageId, 
					AirDrConstants.PANEL_DOCTORS, 
					currentPage.article, 
					0);
		}
	}
	
	/* Filter the filtered doctors list and refresh the UI */
	private void filter() {
		filterDoctors();
		// The dimmed waiting dialog is closed after 400 ms on a delayed post, while the page
		// refresh is requested straight away.
		getManager().showWaitingDialog(TaskRunMode.DIM);
		getUI().postDelayed(new Runnable() {
			@Override
			public void run() {
				getManager().closeWaitingDialog();
			}
		}, 400L);
		getUI().refreshOpenedPage();
	}
	
	synchronized void updateDoctors(final String collection) {
		final List<Data> found = mTemplate.getArticlesByCollection(collection, true, true);
		// needUpdate decides whether the existing list still fits this collection and these
		// records. A rebuild replaces the whole list.
		final boolean needBuild = (mDoctors == null) ? true : mDoctors.needUpdate(collection, found);
		if (needBuild) {
			mDoctors = new FilteredDoctors(mTemplate, collection, found);
		}
	}
	
	@Override
	public void onClick(final TouchNode node) {
		boolean needRecalc = false;
		final FieldBase field;
		// The controls listed below each trigger one re-filter and a full refresh. Other nodes do
		// nothing, and no waiting dialog is shown.
		if (node.fromPage.m.id == AirDrConstants.PAGE_TIME_RANGE 
				&& node instanceof TouchNodeSelectPageComboBox) {
			
			// this is the start date/end date page
			needRecalc = true;
			
		}
		else if (node instanceof TouchNodeRadioButton) {
			field = ((TouchNodeRadioButton)node).field;
			if (field.is(AirDrConstants.RADIO_SORT)) {
				needRecalc = true;
			}
			else if (field.is(AirDrConstants.RADIO_LOCATION) 
					|| field.is(AirDrConstants.RADIO_VISIT_PLACE)) {
				needRecalc = true;
			}
		}
		else if (node instanceof TouchNodeCheckBox) {
			field = ((TouchNodeCheckBox)node).field;
			if (field.is(AirDrConstants.CHECKBOX_TODAY) 
					|| field.is(AirDrConstants.CHECKBOX_TOMORROW) 
					|| field.is(AirDrConstants.CHECKBOX_AFTER_TOMORROW)) {
				needRecalc = true;
			}
		}
		else if (node instanceof TouchNodePick) {
			// this is the pick location field
			field = ((TouchNodePick)node).field;
			if (field.is(FieldName.ADDRESS_MULTI)) {
				// The location filter is switched on only when an address has been entered, but a
				// blank address still triggers a re-filter.
				if (StringUtils.isNotEmpty(((FieldCommon)field).getString())) {
					new LocationFilter().select();
				}
				needRecalc = true;
			}
		}

		if (needRecalc) {
			filterDoctors();
			getUI().refreshAll();
		}
	}
}
