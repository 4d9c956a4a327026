/*
 * On session start, stores the first and last day of the current month in the session properties
 * as dd.MM.yyyy strings, under _date_beg and _date_end.
 */
package ServiceClass;

import zalratro.utils.HttpSessionUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

public class InitClass extends GInitClass
{
	@Override
	public void init(HttpSession session)
	{
		Hashtable<String,String> properties = HttpSessionUtils.getProperties(session);
		DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		Calendar cal = Calendar.getInstance();
		// Setting the day to the minimum keeps the calendar in the current month.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
		properties.put("_date_beg", dateFormat.format(cal.getTime()));
		// getActualMaximum follows the month's real length, so a 30-day month gives day 30 and a
		// leap-year February gives 29.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		properties.put("_date_end", dateFormat.format(cal.getTime()));
	}
}
