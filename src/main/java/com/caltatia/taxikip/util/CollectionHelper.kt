package com.caltatia.taxikip.util

object CollectionHelper {

    /**
     * Joins the items with "," (", " when withSpace is set). A null list gives "".
     */
    fun convertListToString(list: List<String>?, withSpace: Boolean): String =
        list?.joinToString(if (withSpace) ", " else ",") ?: ""
}
