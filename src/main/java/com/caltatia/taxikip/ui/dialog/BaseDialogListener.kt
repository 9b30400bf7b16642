/*
 * Empty marker type; BaseDialog keeps an optional instance of it.
 */
package com.caltatia.taxikip.ui.dialog

interface BaseDialogListener {}
