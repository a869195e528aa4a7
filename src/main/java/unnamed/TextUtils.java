/*
 * Splits and wraps strings with a device Font. wrapDelimited cuts the text at a breaker character
 * and passes each piece to wrapText, which starts a new line wherever the summed character widths
 * exceed the given width. timestamp formats the current local time.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextUtils {
	public static String[] wrapDelimited(String text, char breaker, int width, Font font){
		Vector list = new Vector();
		StringBuffer buffer = new StringBuffer();
		for(int i=0;i<text.length();i++){
			if(text.charAt(i)!=breaker){
				buffer.append(text.charAt(i));
			}
			// The final segment is flushed on the last character even without a trailing breaker.
			// Consecutive breakers yield empty segments, kept as blank lines.
			if(text.charAt(i)==breaker||i==text.length()-1){
				list.addElement(buffer.toString());
				buffer = new StringBuffer();
			}
		}
		String[] pieces = new String[list.size()];
		for(int i=0;i<pieces.length;i++) pieces[i] = (String) list.elementAt(i);
		// The emptied vector is reused to collect the wrapped output lines.
		list.removeAllElements();
		
		for(int i=0;i<pieces.length;i++){
			String[] wrapped = TextUtils.wrapText(pieces[i], width, font);
			// An empty segment still yields one blank line, so blank lines between breakers
			// survive.
			if(wrapped.length==0) list.addElement("");
			for(int j=0;j<wrapped.length;j++)	list.addElement(wrapped[j]);
		}
		
		String[] text_lines = new String[list.size()];
		for(int i=0;i<text_lines.length;i++) text_lines[i] = (String) list.elementAt(i);
		
		return text_lines;
	}
	public static String[] wrapText(String text, int width, Font font) {
		if(text!=null&&!text.equals("")){
			// The first pass only counts lines so that the arrays can be sized; the second pass
			// records where each line starts.
			int total_lines = 1;
			int total_width = 0;
			for(int i=0;i<text.length();i++){
				total_width+=font.charWidth(text.charAt(i));
				// For example, with width 10 and 4-pixel characters, "abcd" gives 4, 8 and then 12
				// > 10, so "cd" starts a second line and the running width resets to 4.
				if(total_width>width){
					total_lines+=1;
					total_width=font.charWidth(text.charAt(i));
				}
			}
			String[] lines = null;
			if(total_lines==1){
				lines = new String[1];
				lines[0] = text;
				return lines;
			}
			lines = new String[total_lines];
			// indexes[0] keeps its default 0, so the first line starts at the start of the text.
			int[] indexes = new int[total_lines];
			total_lines = 0;
			total_width = 0;
			for(int i=0;i<text.length();i++){
				total_width+=font.charWidth(text.charAt(i));
				if(total_width>width){
					total_lines+=1;
					indexes[total_lines]=i;
					total_width=font.charWidth(text.charAt(i));
				}
			}
			for(int i=0;i<lines.length-1;i++){
				lines[i]=text.substring(indexes[i], indexes[i+1]);
			}
			lines[lines.length-1]=text.substring(indexes[indexes.length-1]);
			return lines;
		} 
		// Null or empty input yields no lines.
		return new String[0];
	}
	public static String timestamp() {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
		if (month.length() < 2)
			month = "0" + month;
		String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		if (day.length() < 2)
			day = "0" + day;
		String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
		if (hour.length() < 2)
			hour = "0" + hour;
		String minute = String.valueOf(cal.get(Calendar.MINUTE));
		if (minute.length() < 2)
			minute = "0" + minute;
		// Produces "MM-DD  HH:MM" with two spaces; the month gets 1 added because Calendar.MONTH
		// counts from zero.
		return month + "-" + day + "  " + hour + ":" + minute;
	}
}
