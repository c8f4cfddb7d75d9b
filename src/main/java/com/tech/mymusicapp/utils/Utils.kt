package com.tech.mymusicapp.utils

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

object Utils {

    /**
     * Reformats a date string from inputFormat to outputFormat; an unparsable date gives "".
     */
    fun formatDateFromString(inputFormat: String, outputFormat: String, inputDate: String): String {
        val date = SimpleDateFormat(inputFormat, Locale.getDefault()).parse(inputDate, ParsePosition(0))
            ?: return ""
        return SimpleDateFormat(outputFormat, Locale.getDefault()).format(date)
    }
}
