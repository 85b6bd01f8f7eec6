/*
 * Turns a payment timestamp string into display text. The string is split into date and time
 * parts, the date is parsed to epoch milliseconds and shown as Today, Yesterday or a formatted
 * date, and the 24-hour time is reformatted as 12-hour time.
 */
@file:JvmName("PaymentHistoryAdapterKt")

package com.midetor.midetorApp.ui.view.kotlin.adapter

import android.text.format.DateFormat

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Splits on spaces. Input with no space gives a one-element array holding null.
 */
fun split_date_time(label: String): Array<String?>
{

    var i: Array<String?>
    i = arrayOfNulls(1)

    if (label.contains(" "))
    {
        i= label.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
        val date_str = i[0]
        val time_str = i[1]
    }
    return i
}

/**
 * Parses a yyyy-MM-dd date in the default time zone. Text that cannot be parsed gives 0.
 */
fun milliseconds(date: String?): Long
{
    val sdf = SimpleDateFormat("yyyy-MM-dd")
    try
    {
        val mDate = sdf.parse(date)
        return mDate.time

    }
    catch (e: ParseException)
    {
        e.printStackTrace()
    }

    return 0

}


/**
 * Yesterday is only found within the same year. For example, now on day 45 and the payment on day
 * 44 gives "Yesterday", but the last day of the previous year falls through to the formatted date.
 */
fun getFormattedDate(timeInMilliseconds: Long, dateFormat: String): String
{
    val sdf = SimpleDateFormat(dateFormat)
    val smsTime = Calendar.getInstance()
    smsTime.timeInMillis = timeInMilliseconds
    val now = Calendar.getInstance()
    val dateTimeFormatString = dateFormat
    val HOUR_MILLIS = (60 * 60 * 60).toLong()

    return if (now.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == smsTime.get(Calendar.DAY_OF_YEAR))
    {
        "Today"
    }
    else if (now.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) - smsTime.get(Calendar.DAY_OF_YEAR) == 1)
    {
        "Yesterday"
    }
    else if (now.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR))
    {
        android.text.format.DateFormat.format(dateTimeFormatString, smsTime).toString()
    }
    else
    {
        android.text.format.DateFormat.format(dateFormat, smsTime).toString()
    }

}


fun getFormatedTime(time: String?, hourFormat: String): String?
{
    // The input is the 24-hour time of the payment, e.g. "12:30:00" for half past noon.
    val sd = SimpleDateFormat("HH:mm:ss")
    // The hourFormat argument is not used; the output pattern is fixed here.
    val st = SimpleDateFormat("hh:mm aa")

    try
    {
        val date1 = sd.parse(time)
        return st.format(date1)


    }
    catch (e: ParseException)
    {
        // Input that cannot be parsed is returned unchanged.
        return time
    }

}
