/*
 * A bottom sheet that collects a passenger's name and phone, either typed in or picked from the
 * device contacts, and hands the result to an OnPassengerSelectedListener. The two-argument
 * constructor stores the starting passenger and the listener. setupDialog then sets the lazily
 * inflated root as content, wires the field and button handlers and prefills the fields. A tap on
 * the phone field's end drawable starts a contact pick. onActivityResult passes the returned
 * Intent to contactPicked, which reads the number and display name and refills the fields. The
 * select button builds a Passenger from the field texts, stores it, notifies the listener and
 * dismisses the sheet.
 */
package com.caltatia.taxikip.ui.dialog.passenger

import android.app.Dialog
import android.content.ContentResolver
import android.content.Intent
import android.database.Cursor
import android.provider.ContactsContract
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Passenger
import com.caltatia.taxikip.ui.base.BottomSheetStyledDialog
import com.caltatia.taxikip.util.ui.UiUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlinx.android.synthetic.main.dialog_passenger.view.*

import timber.log.Timber

class SelectPassengerDialog : BottomSheetStyledDialog {

    /**
     * Inflated with a null parent on first access, which happens in setupDialog, so it gets layout
     * params only when setContentView attaches it.
     */
    override val root: ViewGroup by lazy {
        View.inflate(
            context,
            R.layout.dialog_passenger,
            null
        ) as ViewGroup
    }

    /**
     * Assigned only by the two-argument constructor. It must be set before the select button is
     * clicked, because reading an unset lateinit throws UninitializedPropertyAccessException.
     */
    lateinit var listener: OnPassengerSelectedListener

    var passenger: Passenger? = null

    constructor() : super()

    constructor(passenger: Passenger?, listener: OnPassengerSelectedListener) : this() {
        this.passenger = passenger
        this.listener = listener
    }

    override fun setupDialog(dialog: Dialog, style: Int) = with(root){

        dialog.setContentView(this)

        // A tap on the end drawable of the phone field opens the contact picker
        et_phone.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                 // Index 2 is the end drawable. The hit zone is twice its width from the right
                 // edge, so with a 600px field and a 48px drawable any touch at x >= 504 counts.
                 if (event.x >= (et_phone.width - et_phone.compoundDrawables[2].bounds.width() * 2)) {
                     val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                     // onActivityResult reacts to RESULT_OK without comparing it with this request
                     // code.
                     this@SelectPassengerDialog.startActivityForResult(intent, 65001)
                     // Consuming ACTION_DOWN keeps the EditText from handling the rest of that tap
                     // itself.
                     return@setOnTouchListener true
                 }
            }
            return@setOnTouchListener false
        }

        // Done hides the keyboard and clears focus. Returning true consumes the action, and other
        // actions fall through to default handling.
        et_phone.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                UiUtils.hideKeyboard(requireActivity(), et_phone)
                et_phone.clearFocus()
                true
            } else {
                false
            }
        }

        this.btn_select_passanger.setOnClickListener {
            // Built from the current field text, so untouched fields give empty strings.
            val selected = Passenger(et_name.text.toString(), et_phone.text.toString())
            passenger = selected
            listener.onSelected(selected)
            dismiss()
        }

        et_name.requestFocus()

        // Prefills the fields from the constructor's passenger, or leaves them empty when it is
        // null.
        fillPassenger(passenger)

        // Back dismisses on key-up only, and the event is consumed.
        dialog.setOnKeyListener { _, keyCode, event-> if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) { dismiss(); true } else false }

        // Looks up the sheet container by design_bottom_sheet and expands it fully each time the
        // dialog is shown.
        dialog.setOnShowListener { d ->
            val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from((d as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)!!)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

    }

    private fun fillPassenger(passenger: Passenger?) = with(root) {
        et_name.setText(passenger?.name ?: "")
        et_phone.setText(passenger?.phone ?: "")
    }

    /**
     * Reads only the first row of the picked contact. Any exception, such as an empty cursor
     * making getString throw, is printed, the fields keep their previous values, and the cursor is
     * always closed in finally.
     */
    private fun contactPicked(data: Intent) {
        var cursor: Cursor? = null
        try {
            val uri = data.data
            val cr: ContentResolver = requireActivity().contentResolver
            cursor = cr.query(uri!!, null, null, null, null)
            cursor!!.moveToFirst()
            val phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
            val phoneNumber = cursor.getString(phoneIndex)
            val name = cursor.getString(nameIndex)

            // This replaces the stored passenger but does not notify the listener, which hears of
            // it only when the select button is clicked.
            passenger = Passenger(name, phoneNumber)
            fillPassenger(passenger)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
    }

    interface OnPassengerSelectedListener {
        fun onSelected(passenger: Passenger?)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick is ignored, and an OK result without data is only logged.
        if (resultCode == AppCompatActivity.RESULT_OK) {
            if (data!=null){
                contactPicked(data)
            }
            else{
                Timber.e("onActivityResult error")
            }
        }
    }
}
