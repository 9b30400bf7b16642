/*
 * Prefills the stored phone, and on sign-in strips the input to digits and '+' and requires at
 * least five digits. It then calls the repository in the lifecycle scope with the button disabled
 * and the progress shown, and restores both when the call returns. Success sets RESULT_OK and
 * finishes; warnings and errors are shown as the phone field's error.
 */
package com.caltatia.taxikip.ui.login

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.network.RequestResult
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.ui.base.MvpLocalizedCompatActivity
import com.caltatia.taxikip.util.ErrorUtils
import com.caltatia.taxikip.util.ui.hide
import com.caltatia.taxikip.util.ui.show
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * Signs the phone in on the server; a signed-in (authorized) profile ends it with RESULT_OK.
 */
class LoginActivity : MvpLocalizedCompatActivity(R.layout.activity_login) {

    private val profileRepository: ProfileRepository by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        et_phone.setText(profileRepository.profile.phone)
        btn_sign_in.setOnClickListener { signIn() }
    }

    private fun signIn() {
        // Formatting is dropped before the check: "+7 (900) 12" becomes "+790012", with six
        // digits, which passes; "+1 23" has three and is refused.
        val phone = et_phone.text.toString().filter { it.isDigit() || it == '+' }
        if (phone.count { it.isDigit() } < 5) {
            et_phone.error = getString(R.string.error_phone_required)
            return
        }
        btn_sign_in.isEnabled = false
        progress_login.show()
        lifecycleScope.launch {
            val result = profileRepository.signIn(phone)
            btn_sign_in.isEnabled = true
            progress_login.hide()
            when (result) {
                is RequestResult.Success -> {
                    setResult(RESULT_OK)
                    finish()
                }
                is RequestResult.Warning -> et_phone.error = getString(ErrorUtils.getErrorDescription(result.info))
                is RequestResult.Error -> et_phone.error = getString(ErrorUtils.getErrorDescription(result.throwable))
            }
        }
    }
}
