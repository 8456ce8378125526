/*
 * Narrows a doctor list to those matching the current AirDrFilter settings and keeps, per doctor,
 * the clinics that passed. The constructor builds a DoctorClinics entry for each doctor and runs
 * filter(). filter() rebuilds filteredDoctors, filteredClinicsMap and urgentCounts from scratch,
 * writes the cheapest passing clinic's values into the doctor's tags, sorts by the sort radio
 * field and drops repeated display names. needUpdate tells a caller whether these results are
 * stale by comparing the collection id, the list size and, when the last filter used the device
 * location, that location.
 */
package com.cybetec.services.data.airdr;

import android.location.Location;
import android.text.TextUtils;

import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.model.data.Currency;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Price;
import com.cybetec.model.data.Template;
import com.cybetec.plugin.GMPlugInAirDoctorCalcData;
import com.cybetec.plugin.GMPlugInRandomLocation;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.filter.AirDrFilter;
import com.cybetec.services.data.airdr.utils.AirDrUtils;
import com.cybetec.services.location.LocationService;
import com.cybetec.util.LogSystem;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.text.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilteredDoctors
{
   /**
    * Counts doctors that passed the language and rating checks and have an urgent clinic clearing
    * the availability, day, distance and price checks; the visit-time check does not affect it,
    * and the doctor need not end up listed.
    */
   public int urgentCounts;
   private final Template mTemplate;
   private final String   collection;
   private final List<Data>          allDoctors;
   /**
    * Built once in the constructor and keyed by doctor id, so a repeated id keeps only the last
    * doctor's clinics.
    */
   private final Map<String, DoctorClinics> allClinicsMap;
   private final List<Data>          filteredDoctors;
   /**
    * Rebuilt by each filter() run: doctor id to the clinic data that passed, in the order
    * sortClinics left.
    */
   private final Map<String, List<Data>> filteredClinicsMap;

   /**
    * Stops filter() from running again while a run is in progress; each return path of filter()
    * sets it back to false.
    */
   private boolean mIsFiltering;
   /**
    * True when the last filter() relied on the device location rather than the typed location;
    * only then does needUpdate compare userLocation.
    */
   private boolean byUserLocation;
   private Location userLocation;

   /**
    * allDoctors keeps the caller's list reference, so a later change the caller makes to that list
    * is what needUpdate's size check compares against.
    */
   public FilteredDoctors(Template templates, String colId, List<Data> doctors)
   {
      mTemplate = templates;
      collection = colId;
      allDoctors = doctors;
      filteredDoctors = new ArrayList<Data>();

      allClinicsMap = new HashMap<String, DoctorClinics>();
      for (Data doctor : doctors)
      {
         DoctorClinics clinics = new DoctorClinics(doctor);
         allClinicsMap.put(doctor.id, clinics);
      }
      filteredClinicsMap = new HashMap<String, List<Data>>();
      filter();
   }

   /**
    * Only the list sizes are compared, so a list with different doctors but the same count reads
    * as unchanged; a null current location never counts as a move.
    */
   public boolean needUpdate(String colId, List<Data> allDoctors)
   {
      boolean userLocChanged = false;
      if (byUserLocation)
      {
         Location loc = LocationService.getCurrentLocation();
         if (loc != null && !loc.equals(userLocation))
         {
            userLocChanged = true;
         }
      }

      return !TextUtils.equals(colId, collection) || allDoctors.size() != this.allDoctors.size() || userLocChanged;
   }

   /**
    * Returns a copy, so callers may sort or edit it without touching filteredDoctors.
    */
   public List<Data> getDoctors()
   {
      return new ArrayList<Data>(filteredDoctors);
   }

   /**
    * The first clinic follows the order sortClinics produced; null when the doctor was filtered
    * out.
    */
   public Data getFirstClinic(String doctorId)
   {
      List<Data> list = filteredClinicsMap.get(doctorId);
      return list == null || list.size() <= 0 ? null : list.get(0);
   }

   /**
    * Radio value 1 sorts by price; every other value, including 0, which sortDoctors uses for
    * rating, sorts by distance.
    */
   public void sortClinics(List<Data> items)
   {
      FieldManager fieldMgr = FieldManager.getInstance();
      FieldRadioButton radio = (FieldRadioButton) fieldMgr.getField(AirDrConstants.RADIO_SORT);

      @SuppressWarnings("rawtypes")
      Comparator comparator = radio.getSelectedValue() == 1 ? AirDrUtils.PRICE_COMPARATOR : AirDrUtils.DISTANCE_COMPARATOR;
      Collections.sort(items, comparator);
   }

   /**
    * Radio value 0 sorts by rating, 1 by price and any other value by distance.
    */
   public void sortDoctors(List<Data> items)
   {
      FieldManager fieldMgr = FieldManager.getInstance();
      FieldRadioButton radio = (FieldRadioButton) fieldMgr.getField(AirDrConstants.RADIO_SORT);

      int selection = radio.getSelectedValue();

      @SuppressWarnings("rawtypes")
      Comparator comparator = selection == 0 ? AirDrUtils.RATING_COMPARATOR : (selection == 1 ? AirDrUtils.PRICE_COMPARATOR
            : AirDrUtils.DISTANCE_COMPARATOR);
      Collections.sort(items, comparator);
   }

   /**
    * All results are cleared before any check, so an early return below leaves an empty list and
    * urgentCounts at 0.
    */
   public void filter()
   {
      if (mIsFiltering)
         return;

      mIsFiltering = true;
      filteredDoctors.clear();
      filteredClinicsMap.clear();
      urgentCounts = 0;

      AirDrFilter airDrFilter = new AirDrFilter();

      Currency displayCurrency = mTemplate.getDisplayCurrency();

      String myLocation = null;
      // With the location filter on, distances use the typed location string; otherwise the device
      // location must be known and is remembered for needUpdate.
      if (airDrFilter.location.isEnabled())
      {
         byUserLocation = false;
         userLocation = null;
         final FieldManager fieldMgr = FieldManager.getInstance();
         myLocation = fieldMgr.getCommonMultiField(AirDrConstants.FIELD_LOCATION, 1).getString();
         if (myLocation == null)
         {
            mIsFiltering = false;
            return;
         }
      }
      else
      {
         byUserLocation = true;
         userLocation = LocationService.getCurrentLocation();
         if (userLocation == null)
         {
            mIsFiltering = false;
            return;
         }
      }

      AirDoctorManager mgr = (AirDoctorManager) ExternalManagers.get(ExternalManagers.AIR_DOCTOR);
      GMPlugInRandomLocation rndplugin = ExternalManagers.getPlugIn(GMPlugInRandomLocation.class);
      String visitTimeValue = airDrFilter.visitTime.getValue();
      Data visitData = mTemplate.getDataByBaseId(visitTimeValue);
      // -1 when the chosen visit time has no template data, which turns the visit-time check off;
      // an unparsable tag gives 0, which is still checked.
      int visitDuration = visitData != null ? ParseUtils.parseInteger(visitData.getTagValue(4), 0) : -1;

      GMPlugInAirDoctorCalcData calcData = ExternalManagers
            .getPlugIn(GMPlugInAirDoctorCalcData.class);
      for (Data doctor : allDoctors)
      {
         DoctorClinics doctorClinics = allClinicsMap.get(doctor.id);
         List<Data> availableClinics = new ArrayList<Data>();
         String languages = calcData.calcLanguagesCodes(doctor);
         if (!airDrFilter.language.getPlugin().pass(languages))
            continue;

         float rating = calcData.calcRating(doctor);
         // A negative rating skips the rating filter, so such doctors are kept.
         if (rating >= 0 && !airDrFilter.rating.getPlugin().pass(rating))
            continue;

         boolean isUrgent = false;
         // Starts high so the first passing clinic priced below it becomes the cheapest.
         float minPriceByClinic = Integer.MAX_VALUE;
         for (DoctorClinic item : doctorClinics.list)
         {
            // Clinic mode drops home visits and home-visit mode drops clinics; with both off, both
            // kinds are kept.
            if (item.isValid() && !(airDrFilter.clinic.isEnabled() && item.isHomeVisit)
                  && !(airDrFilter.homeVisit.isEnabled() && item.isClinic))
            {
               boolean isAvailToday = mgr.checkAppointmentDay(item.getId(), 0);
               boolean isAvailTomorrow = mgr.checkAppointmentDay(item.getId(), 1);
               boolean isAvailAfterTomorrow = mgr.checkAppointmentDay(item.getId(), 2);

               // A clinic with no appointment in the next three days is dropped even when the day
               // filter is off.
               if (!isAvailToday && !isAvailTomorrow && !isAvailAfterTomorrow)
                  continue;

               // With the day filter on, at least one selected day must also be a day the clinic
               // has appointments.
               if (airDrFilter.day.isEnabled() && !(airDrFilter.day.isToday() && isAvailToday)
                     && !(airDrFilter.day.isTomorrow() && isAvailTomorrow)
                     && !(airDrFilter.day.isAfterTomorrow() && isAvailAfterTomorrow))
                  continue;

               float distance = AirDrUtils.getDistance(item.location, myLocation);
               if (!airDrFilter.distance.getPlugin().pass(distance))
                  continue;
               // Distance and price are written into the clinic data before the price check, so a
               // clinic rejected by price still carries them.
               item.data.putTagValue(1002, String.valueOf(distance));
               item.data.putTagValue(10002, String.valueOf(distance)); // the key that sortClinics orders by
               Price price = item.getPrice();
               float realPrice = price.getRatedValue();
               item.data.putTagValue(10001, String.valueOf(realPrice));
               // The limit is exclusive and uses the price converted to the display currency: with
               // a limit of 100, a price of 100 is rejected and 99.5 passes.
               if (airDrFilter.price.isEnabled() && airDrFilter.price.getValue() <= price.convertTo(displayCurrency))
                  continue;
               // Set before the visit-time check, so a clinic failing only that check still makes
               // the doctor urgent.
               if (item.urgent)
                  isUrgent = true;
               if (visitDuration < 0 || AirDrUtils.checkVisitTime(item.data, visitDuration))
               {
                  // check cheapest clinic by Min(price)
                  if (realPrice < minPriceByClinic)
                  {
                     // Only the cheapest passing clinic by rated price writes its currency,
                     // location, distance and price into the doctor; on a tie the earlier clinic
                     // stays.
                     doctor.putTagValue(33, item.currencyCode);
                     doctor.putTagValue(30, rndplugin.fixLocation(item.location));
                     doctor.putTagValue(10002, String.valueOf(distance));
                     doctor.putTagValue(1002, String.valueOf(distance));
                     doctor.putTagValue(10001, String.valueOf(realPrice));
                     minPriceByClinic = realPrice;
                  }
                  availableClinics.add(item.data);
               }
            }
         }
         if (isUrgent)
            urgentCounts++;
         if (availableClinics.size() != 0)
         {
            // hasUrgent looks at all of the doctor's clinics, not only the ones that passed;
            // otherwise null is stored.
            doctor.putTagValue(20, doctorClinics.hasUrgent() ? "1" : null);
            filteredDoctors.add(doctor);
            filteredClinicsMap.put(doctor.id, availableClinics);

            sortClinics(availableClinics);
         }
      }

      // Sorting comes before removing repeats, so for each name the doctor kept is the first one
      // in sort order.
      sortDoctors(filteredDoctors);

      // remove duplicate doctors
      Set<String> existedNames = new HashSet<String>();
      for (Iterator<Data> i = filteredDoctors.iterator(); i.hasNext();)
      {
         Data doctor = i.next();
         String displayName = doctor.getTagValue(1021);
         // Names are compared case-insensitively; doctors with an empty name are never treated as
         // repeats.
         if(StringUtils.isNotEmpty(displayName))
         {
            displayName = displayName.toLowerCase();
            if (existedNames.contains(displayName))
            {
               i.remove();
            }
            existedNames.add(displayName);
         }
      }
      // A removed doctor's clinics go too, unless a listed doctor shares the id.
      Set<String> listedIds = new HashSet<String>();
      for (Data doctor : filteredDoctors)
         listedIds.add(doctor.id);
      filteredClinicsMap.keySet().retainAll(listedIds);

      LogSystem.d("filter doctor finish");
      mIsFiltering = false;
   }
}
