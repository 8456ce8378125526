/*
 * Holds a weekly availability schedule parsed from a token of rows and answers whether
 * appointments fit it. update() replaces everything: each row not starting with '!' becomes an
 * AvailabilityGroupItem holding a day range and its time ranges. refreshItems() then flattens the
 * groups into one AvailabilitySingleItem per time range for editing. addNewItem and removeItem
 * edit the items, and convertItemsToToken turns them back into rows. The checkAppointment methods
 * read the groups, not the items, so edits do not change their answers until update() parses a new
 * token.
 */
package com.cybetec.services.data.airdr.availability;

import com.cybetec.services.data.airdr.utils.AirDrUtils;
import com.cybetec.services.data.airdr.utils.DayRange;
import com.cybetec.services.data.airdr.utils.Time;
import com.cybetec.services.data.airdr.utils.TimeRange;
import com.cybetec.services.data.airdr.utils.TimeRanges;
import com.cybetec.util.text.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Availability
{
   /**
    * Parsed rows; every checkAppointment method reads these.
    */
   public List<AvailabilityGroupItem> groups = new ArrayList<AvailabilityGroupItem>();
   
   /**
    * Editable single-range items; convertItemsToToken serializes these, not the groups.
    */
   public List<AvailabilitySingleItem> items = new ArrayList<AvailabilitySingleItem>();
   public Availability(String availabilityToken, AvailabilityCallback callback)
   {
      this.callback = callback;
      update(availabilityToken);
   }
   /**
    * Each row is parsed on its own: an empty row or one that fails to parse is printed and
    * skipped, and a null split leaves both lists empty.
    */
   public void update(String availabilityToken)
   {
      destroy();
      String[] tokens = StringUtils.splitRowsString(availabilityToken);
      if (tokens == null)
         return;
      for (String token : tokens)
      {
         try
         {
            if (token.charAt(0) != '!')
            {
               AvailabilityGroupItem group = new AvailabilityGroupItem(this, token);
               groups.add(group);
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      refreshItems();
   };

   AvailabilityCallback callback;

   /**
    * Existing items are destroyed and replaced, so unsaved edits are lost; always returns true.
    */
   public boolean refreshItems()
   {
      for (AvailabilitySingleItem item : items)
      {
         item.destroy();
      }
      items.clear();
      for (AvailabilityGroupItem group : groups)
      {
         TimeRanges timeRanges = group.timeRanges;
         for (TimeRange range : timeRanges.getList())
         {
            AvailabilitySingleItem item = new AvailabilitySingleItem(this, group.dayRange, range);
            items.add(item);
         }
      }

      return true;
   }

   /**
    * Returns null when any item is invalid or two items intersect, and an empty string when there
    * are no items.
    */
   public String convertItemsToToken()
   {
      boolean validation = this.validateItems();
      if (!validation)
      {
         return null;
      }

      List<String> tokenItems = new ArrayList<String>();
      this.fillTokenItems(tokenItems);
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < tokenItems.size(); i++)
      {
         if (i > 0)
            sb.append("\n");
         sb.append(tokenItems.get(i));
      }

      return sb.toString();
   }

   /**
    * Days run Sunday to Saturday, and days whose combined ranges give the same time token share
    * one DayRange. Monday to Friday with equal hours plus a different Saturday thus yield two
    * rows, in order of their first day; days with no range are left out.
    */
   private void fillTokenItems(List<String> tokenItems)
   {
      Map<String, DayRange> map = new LinkedHashMap<String, DayRange>();
      for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++)
      {
         TimeRanges timeRanges = new TimeRanges();
         for (AvailabilitySingleItem item : items)
         {
            if (item.containsDay(i))
            {
               timeRanges.addTimeRange(item.timeRange);
            }
         }
         if (timeRanges.getList().size() > 0)
         {
            String timeToken = timeRanges.toToken();
            DayRange dayRange = map.get(timeToken);
            if (dayRange == null)
            {
               dayRange = new DayRange();
               map.put(timeToken, dayRange);
            }
            dayRange.addDay(i);
         }
      }

      for (Map.Entry<String, DayRange> entry : map.entrySet())
      {
         tokenItems.add(entry.getValue().toToken() + "=" + entry.getKey());
      }
   }

   /**
    * Every pair is compared once, so n items cost n(n-1)/2 intersect calls; 4 items make 6.
    */
   private boolean validateItems()
   {
      int itemCount = items.size();
      for (int i = 0; i < itemCount; i++)
      {
         if (!items.get(i).isValid())
            return false;
      }
      for (int i = 0; i < itemCount - 1; i++)
      {
         for (int j = i + 1; j < itemCount; j++)
         {
            if (items.get(i).intersect(items.get(j)))
            {
               return false;
            }
         }
      }
      return true;
   }

   public void destroy()
   {
      for (AvailabilityGroupItem item : groups)
      {
         item.destroy();
      }
      groups.clear();
      for (AvailabilitySingleItem item : items)
      {
         item.destroy();
      }
      items.clear();
   }

   /**
    * Only items changes; the parsed groups, and so the appointment checks, are untouched.
    */
   void removeItem(AvailabilityItem item)
   {
      item.destroy();
      items.remove(item);

   }

   public boolean addNewItem()
   {
      AvailabilitySingleItem item = new AvailabilitySingleItem(this);
      items.add(item);
      return true;
   }

   /**
    * visitDate 1 means tomorrow, 2 the day after, and any other value today.
    */
   public boolean checkAppointmentTime(int visitDate, int appointmentTime)
   {
      boolean ret = false;
      Calendar calendar = Calendar.getInstance();
      int dow = calendar.get(Calendar.DAY_OF_WEEK);
      int offset = visitDate == 1 ? 1 : (visitDate == 2 ? 2 : 0);
      dow += offset;
      dow = AirDrUtils.convertCalendarDayOfWeek(dow);
      TimeRange timeRange = AirDrUtils.getTimeRangeByConst(appointmentTime);
      if (timeRange.isValid())
      {
         Time currentTime = new Time(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
         // For today, a range whose end has already passed is rejected.
         if (visitDate != 0 || !timeRange.to.before(currentTime))
         {
            ret = checkAppointmentTime(dow, timeRange);
         }
      }
      else
      {
         // A range isValid rejects is split at midnight: for 22:00 to 02:00 this checks
         // 22:00–23:59 on dow and 00:00–02:00 on the next day, without the already-passed check
         // for today.
         TimeRange timeRange1 = new TimeRange(timeRange);
         timeRange1.to = new Time(23, 59);
         TimeRange timeRange2 = new TimeRange(timeRange);
         timeRange2.from = new Time(0, 0);

         int nextDow = AirDrUtils.checkDayOfWeek(dow + 1);
         ret = checkAppointmentTime(dow, timeRange1) || checkAppointmentTime(nextDow, timeRange2);
      }
      return ret;
   }

   /**
    * Checks whether any group on the given day intersects the time range.
    */
   private boolean checkAppointmentTime(int dayOfWeek, TimeRange timeRange)
   {
      boolean ret = false;
      for (AvailabilityGroupItem item : groups)
      {
         if (item.dayRange.containsDay(dayOfWeek))
         {
            for (TimeRange range : item.timeRanges.getList())
            {
               if (range.intersect(timeRange))
               {
                  ret = true;
                  break;
               }
            }
            if (ret)
               break;
         }
      }
      return ret;
   }

   /**
    * Unlike the overloads above, dayOffset is added as is, not limited to 0, 1 or 2; true when any
    * range on that day contains the time.
    */
   public boolean checkAppointmentTime(int dayOffset, Time time)
   {
      Calendar calendar = Calendar.getInstance();
      int currentDow = calendar.get(Calendar.DAY_OF_WEEK);
      currentDow = AirDrUtils.convertCalendarDayOfWeek(currentDow + dayOffset);
      boolean ret = false;
      for (AvailabilityGroupItem item : groups)
      {
         if (item.dayRange.containsDay(currentDow))
         {
            for (TimeRange timeRange : item.timeRanges.getList())
            {
               if (timeRange.contains(time))
               {
                  ret = true;
                  break;
               }
            }
            if (ret)
               break;
         }
      }
      return ret;
   }

   /**
    * Integer division cuts duration to whole minutes, so a value under 60 becomes 0, the loop
    * never runs and the result is false.
    */
   public boolean checkAppointmentTime(int duration)
   {
      duration = duration / 60;

      Calendar calendar = Calendar.getInstance();
      int currentDow = calendar.get(Calendar.DAY_OF_WEEK);
      int currentMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
      currentDow = AirDrUtils.convertCalendarDayOfWeek(currentDow);

      boolean ret = false;

      while (duration > 0 && !ret)
      {
         int to = currentMinutes + duration;
         // Each pass checks up to 23:59 and carries the rest into the next day from 00:00: at
         // 23:00 with 7200, 120 minutes remain, so it checks 23:00–23:59, then 00:00–01:01 of the
         // next day, stopping at the first hit.
         if (to > 23 * 60 + 59)
         {
            duration -= 23 * 60 + 59 - currentMinutes;
            to = 23 * 60 + 59;
         }
         else
         {
            duration = 0;
         }
         TimeRange timeRange = new TimeRange(new Time(currentMinutes), new Time(to));

         ret = checkAppointmentTime(currentDow, timeRange);
         currentMinutes = 0;
         currentDow++;
         currentDow = AirDrUtils.checkDayOfWeek(currentDow);
      }
      return ret;
   }

   /**
    * Days other than today count when any group covers them; today counts only if some range on it
    * has not yet ended, so a range ending exactly now still counts.
    */
   public boolean checkAppointmentDay(int dayOffset)
   {
      Calendar calendar = Calendar.getInstance();
      int currentDow = calendar.get(Calendar.DAY_OF_WEEK);
      int offset = dayOffset == 1 ? 1 : (dayOffset == 2 ? 2 : 0);
      currentDow += offset;
      currentDow = AirDrUtils.convertCalendarDayOfWeek(currentDow);
      Time currentTime = new Time(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
      boolean ret = false;
      for (AvailabilityGroupItem item : groups)
      {
         if (item.dayRange.containsDay(currentDow))
         {
            if (dayOffset == 0)
            {
               for (TimeRange range : item.timeRanges.getList())
               {
                  if (!range.to.before(currentTime))
                  {
                     return true;
                  }
               }
            }
            else
               return true;
         }
      }
      return ret;
   }
}
