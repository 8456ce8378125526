package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.ExternalData;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.util.Utils;

import java.util.List;

public abstract class GMPlugInToothbrushTime extends GMPlugInToothbrush {

    /**
     * 86399, the last second of a day.
     */
    private static final int MAX_DAY_SECONDS = (23 * 60 * 60) + (59 * 60) + 59;

    /**
     * The slider's choices: the times of a day a quarter of an hour apart, 0:00 to 23:45.
     */
    private static final int SLIDER_STEP = 15 * 60;

    /** The time's key in the template preferences. */
    protected static final String KEY_TIME = "time";

    protected Time mTime;
    private ExternalData data;
    
    class Time {
        int hours;
        int minutes;
        int seconds;
        /**
         * Accepts "H:MM" or "H:MM:SS"; any parse failure, including a missing minutes part, resets
         * all three fields to 0.
         */
        Time(String time) {
            try {
                String[] pieces = time.split(":");
                hours = Integer.parseInt(pieces[0]);
                minutes = Integer.parseInt(pieces[1]);
                if(pieces.length > 2) {
                    seconds = Integer.parseInt(pieces[2]);
                }
            } catch(Exception e) {
                e.printStackTrace();
                seconds = minutes = hours = 0;
            }
        }

        public Time(int h, int m, int s) {
            this.hours = h;
            this.minutes = m;
            this.seconds = s;
        }

        /**
         * Splits a second count, for example 3725 into 1:02:05.
         */
        public Time(int s) {
            hours = s / (60 * 60);
            s -= hours *60*60;
            minutes = s / 60;
            seconds = s - minutes * 60;
        }

        int getSeconds() {
            return hours * 60 * 60 + minutes * 60 + seconds;
        }

        int getSecondsTo(Time t) {
            int s1 = getSeconds();
            int s2 = t.getSeconds();
            if (s2 >= s1) return s2 - s1;
            // Wraps past midnight, for example 23:00:00 to 01:00:00 gives 3600 + (86400 - 82800) =
            // 7200.
            return s2 + (MAX_DAY_SECONDS + 1 - s1);
        }
    }
    
    protected abstract Time getTime();

    /**
     * Sets the daily alarm while the reminder is on, and cancels it otherwise; text, when given,
     * is the reminder's new text.
     */
    public abstract void updateAlarm(String text);

    /**
     * The template's time (the slider article's parameter), taken while none is kept, so that a
     * time chosen on the slider stays when the template is read again.
     */
    @Override
    public void setDefault(String serializedData) {
        if (serializedData != null && !getPrefs().contains(formatPrefKey(KEY_TIME))) {
            setTime(serializedData);
        }
    }

    /**
     * Stores a new time ("H:MM") and moves the alarm to it.
     */
    protected void setTime(String time) {
        getPrefs().edit().putString(formatPrefKey(KEY_TIME), time).commit();
        mTime = getTime();
        updateAlarm(null);
    }

    @Override
    public int getSliderValuesCount() {
        return (MAX_DAY_SECONDS + 1) / SLIDER_STEP;
    }

    @Override
    public int getSliderCurrentIndex() {
        return getTime().getSeconds() / SLIDER_STEP;
    }

    /**
     * Sets the chosen time (the last one for a slider end past it) and shows its digits.
     */
    @Override
    public void sliderChanged(int index) {
        Time time = new Time(Math.min(index, getSliderValuesCount() - 1) * SLIDER_STEP);
        setTime(String.format("%d:%02d", time.hours, time.minutes));
        getUI().refreshAll();
    }

	@Override
	public GetArticlesResult getArticles(Article article) {

	    // The time is refreshed on every call, while the ExternalData is created and registered
	    // only once.
	    mTime = getTime();
	    
		if (data == null) {
			data = new ExternalData(ExternalManagers.getNextArticleId()) {

				@Override
				protected String getExternalTagData(int tag) {
					return GMPlugInToothbrushTime.this.getExternalTagData(tag);
				}
			};
			ExternalManagers.addExternalData(data);
		}
		List list = Utils.createList(data);
		return new GetArticlesResult(list);
	}
	
	/**
	 * Maps tags to single digits: 4/8 are the hour tens and units, 10/9 the minutes, 13/27 the
	 * seconds; any other tag gives "0". For example, 17:05 gives "1" for tag 4 and "7" for tag 8.
	 */
	protected String getExternalTagData(int type) {
		int value = 0;
		switch (type) {
		case 4: value = mTime.hours / 10;break;
		case 8: value = mTime.hours % 10;break;
		case 10: value = mTime.minutes / 10;break;
		case 9: value = mTime.minutes % 10;break;
		case 13: value = mTime.seconds / 10;break;
		case 27: value = mTime.seconds % 10;break;
		}
		return String.valueOf(value);
	}
}
